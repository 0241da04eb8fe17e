/*
 * Runs the behaviour of enemy units, each addressed by an index on layer 1 and sorted by kindOf
 * into kinds 1 to 6. executeOrder is the decision step: it picks a new state (read with
 * MapLoader.getTileValue(..., 0)) and a facing from where the hero stands. takeTurn then acts on
 * that state by moving, spawning projectiles, taking hits from the hero and striking back. Hit
 * points live in game.gameStage.barCurrent by unit index, and the hero is read as layer 3, index
 * 0. A defeat runs takeHeroHit and then resolveStrike, which starts the field-6 timer and hands
 * out loot, quest progress, experience and score; tickDeathTimer later removes the unit.
 */
import lib.game.quest.Board;
import lib.game.item.data.Format;
import game.world.Actor;
import game.world.MapView;

public class CombatUnitAi extends Actor
{

	//#mapend
	//#enemystart
	private MainCanvas game;
	/**
	 * These four values match the hero box that seekTarget and approachEnemy build with literals
	 * (hero x - 12, hero y - 40, 24 wide, 40 tall). The methods do not read these fields, so
	 * editing them does not move that box.
	 */
	private final byte originX = -12;
	private final byte originY = -40;
	private final byte cellWidth = 24;
	private final byte cellHeight = 40;
	/**
	 * seekTarget tests the unit against the hero box twice, first with nearReachHeight (22) and
	 * then with this taller 43-pixel height. Both boxes start at the unit's y with the same x and
	 * width, so the near box lies inside the far one.
	 */
	private final byte farReachHeight = 43;
	private final byte nearReachHeight = 22;
	private final byte reachBase = 50;
	private final byte tileRange = 40;
	private final byte edgeMargin = 10;
	private final byte attackRange = 60;
	private final byte sightRange = 90;
	private final byte spawnLimit = 110;
	private final byte moveCost = 100;
	private final byte stepSize = 6;
	private final byte defenseBonus = 37;
	private final byte armorBase = 34;
	private final byte strikeReach = 45;
	private final byte guardRadius = 53;
	private final byte maxHealth = 100;
	private final byte maxEnergy = 100;
	private final byte maxMorale = 80;
	private final byte repelDistance = 30;
	private final byte retreatLimit = 50;
	private final byte pursuitRange = 60;

	//#enemyend
	//#mapstart

	public CombatUnitAi(boolean enabled, MainCanvas game)
	{
		super(enabled);
		this.game = game;
	}

	@Override
	public void onIdle()
	{
	}

	@Override
	public void onStart()
	{
	}

	@Override
	public void onFinish()
	{
	}

	/**
	 * Acts once per turn on unit index of layer 1. Movement and firing by kind come first, then
	 * the death timer, then hits from the hero, then the unit's own strike, and refreshState last.
	 * Because tickDeathTimer runs before the hit checks, a unit killed this turn has its timer set
	 * to 1 and first counts it up on the next turn. Kinds outside 2 to 6 skip the first step but
	 * still go through the rest.
	 */
	@Override
	public void takeTurn(int index)
	{

		if (kindOf(index) == 2)
		{
			clampVelocity(1, index);
		}
		else if (kindOf(index) == 3)
		{
			game.hudLayer.walkPath(this, 1, index, true);
		}
		else if (kindOf(index) == 4)
		{
			game.hudLayer.walkPath(this, 1, index, true);
		}
		else if (kindOf(index) == 5)
		{
			shootArrows(1, index);
		}
		else if (kindOf(index) == 6)
		{
			fireMissiles(1, index);
		}

		tickDeathTimer(1, index);
		checkHeroHit(1, index);

		// While the hero's state is 10 and hudLayer.getHeight(0) is 1, each visible unit whose
		// turn runs takes a normal hit without any overlap test.
		if (MapLoader.getTileValue(3, 0, 0) == 10 && isVisible(index)
				&& game.hudLayer.getHeight(0) == 1)
		{
			takeHeroHit(1, index, false);
		}

		// When item 115 in game.itemTable is present, non-empty, of kind 9, in state 2 and with
		// height 1, the unit is struck with forceKill set. resolveStrike then treats the kill as
		// silent, so no loot, quest progress, tokens, experience or score follow. A kind-3 unit
		// with cooldown 0 is revived instead.
		if (game.itemTable.indexOf((short) 115) != -1
				&& !game.itemTable.isEmpty(game.itemTable
						.indexOf((short) 115))
				&& game.itemTable.getKind(game.itemTable
						.indexOf((short) 115)) == 9
				&& game.itemTable.getState(game.itemTable
						.indexOf((short) 115)) == 2
				&& game.itemTable.getHeight(game.itemTable
						.indexOf((short) 115)) == 1)
		{
			takeHeroHit(1, index, true);
		}

		// Passing this as the actor makes performAttack read the attack box and stats of this unit
		// itself on layer 1.
		performAttack(1, index, this);

		refreshState(index);
	}

	/**
	 * Decision step for unit index on layer 1. Each kind from 1 to 6 has its own chooser, and any
	 * other kind keeps its current state.
	 */
	@Override
	/* Completes every attack mode */
	public void executeOrder(int index)
	{
		if (kindOf(index) == 1)
		{
			seekTarget(1, index);
		}
		else if (kindOf(index) == 2)
		{
			approachEnemy(1, index);
		}
		else if (kindOf(index) == 3)
		{
			advanceAndAttack(1, index);
		}
		else if (kindOf(index) == 4)
		{
			flankAttack(1, index);
		}
		else if (kindOf(index) == 5)
		{
			defensiveAttack(1, index);
		}
		else if (kindOf(index) == 6)
		{
			rangedAttack(1, index);
		}
	}

	/* Returns true when the unit must not choose a new action this tick */
	private boolean shouldSkipTurn(int layer, int index)
	{
		// Modes read by getMode: 0 acts normally, 1 marks a unit already reset during a script,
		// and 2 keeps the unit skipped for as long as it holds. A screen transition resets the
		// state to 0 on every call and skips.
		if (GameScreen.transitionActive)
		{
			MapLoader.applyTileDefault(this, layer, index, (byte) 0);
			return true;
		}
		// During a script the state is reset to 0 only once, because the mode moves to 1. When the
		// script ends, the next call puts the mode back to 0 and returns false, so the unit
		// chooses an action in that same call.
		if (CommandRunner.scriptRunning)
		{
			if (getMode(index) == 0)
			{
				MapLoader.applyTileDefault(this, layer, index, (byte) 0);
				setMode(index, (byte) 1);
			}
			return true;
		}
		if (getMode(index) == 1)
		{
			setMode(index, (byte) 0);
		}
		else if (getMode(index) == 2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Stance 0 maps to state 0 facing 2, 1 to state 0 facing 3, 2 to state 1 facing 2, and 3 to
	 * state 1 facing 3. Stance 4 gives state 1, facing 2 when the hero's x is smaller than the
	 * unit's and 3 otherwise, the same facing rule the choosers use. Any other stance value leaves
	 * the unit unchanged.
	 */
	private void chooseAttackStance(int layer, int index, int stance)
	{
		if (stance == 0)
		{
			MapLoader.applyTileMode(this, layer, index, (byte) 0, (byte) 2);
		}
		else if (stance == 1)
		{
			MapLoader.applyTileMode(this, layer, index, (byte) 0, (byte) 3);
		}
		else if (stance == 2)
		{
			MapLoader.applyTileMode(this, layer, index, (byte) 1, (byte) 2);
		}
		else if (stance == 3)
		{
			MapLoader.applyTileMode(this, layer, index, (byte) 1, (byte) 3);
		}
		else if (stance == 4)
		{
			if (game.hudLayer.getX(0) < posX(index))
			{
				MapLoader.applyTileMode(this, layer, index, (byte) 1,
						(byte) 2);
			}
			else
			{
				MapLoader.applyTileMode(this, layer, index, (byte) 1,
						(byte) 3);
			}
		}
	}

	/**
	 * Kind 1 chooser. States 2 and 3 return to 0 on the next call. From state 0 the unit enters 3
	 * or 2 when the hero box touches it, and stays in 0 when nothing overlaps. Any other state is
	 * left as it is.
	 */
	private void seekTarget(int layer, int index)
	{
		if (MapLoader.getTileValue(layer, index, 0) == 2
				|| MapLoader.getTileValue(layer, index, 0) == 3)
		{
			MapLoader.applyTileDefault(this, layer, index, (byte) 0);
		}
		else if (MapLoader.getTileValue(layer, index, 0) == 0)
		{
			if (shouldSkipTurn(layer, index))
			{
				return;
			}
			// The 22-pixel box is tested first; since it lies inside the 43-pixel one, checking it
			// first gives state 3 priority. Example: a hero standing 30 pixels below the unit's y
			// has a box spanning posY - 10 to posY + 30. That overlaps both boxes, so state 3
			// wins.
			if (GameUtil.rectsOverlap(game.hudLayer.getX(0) - 12,
					game.hudLayer.getY(0) - 40, 24, 40,
					posX(index) + getBodyX(index), posY(index), getWidth(index),
					nearReachHeight))
			{
				MapLoader.applyTileDefault(this, layer, index, (byte) 3);
			}
			else if (GameUtil.rectsOverlap(game.hudLayer.getX(0) - 12,
					game.hudLayer.getY(0) - 40, 24, 40,
					posX(index) + getBodyX(index), posY(index), getWidth(index),
					farReachHeight))
			{
				MapLoader.applyTileDefault(this, layer, index, (byte) 2);
			}
		}
	}

	/**
	 * Kind 2 chooser. States 2 and 14 end after one call, and every other state, not just 0, goes
	 * through the skip check and may be replaced. Close to the hero, the unit sometimes faces it
	 * in state 2. When visible but farther away, it sometimes faces it in state 11. Otherwise it
	 * takes a state from GameUtil.approach(7, 12) and a facing from GameUtil.approach(2, 4).
	 */
	private void approachEnemy(int layer, int index)
	{
		if (MapLoader.getTileValue(layer, index, 0) == 2
				|| MapLoader.getTileValue(layer, index, 0) == 14)
		{
			MapLoader.applyTileDefault(this, layer, index, (byte) 0);
		}
		else
		{
			if (shouldSkipTurn(layer, index))
			{
				return;
			}
			// The close box spans 50 pixels on each side of the unit's x and runs from posY - 30
			// to posY + 10. It is tested against the same 24 by 40 hero box as seekTarget.
			if (GameUtil.rectsOverlap(game.hudLayer.getX(0) - 12,
					game.hudLayer.getY(0) - 40, 24, 40,
					posX(index) - 50, posY(index) - 40 + 10, 100, 40))
			{
				if (GameUtil.approach(0, 5) == 0)
				{

					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 2,
								(byte) 2);
					}
					else
					{

						MapLoader.applyTileMode(this, layer, index, (byte) 2,
								(byte) 3);
					}
				}
				else
				{
					MapLoader.applyTileMode(this, layer, index,
							(byte) GameUtil.approach(7, 12),
							(byte) GameUtil.approach(2, 4));
				}
			}
			else if (isVisible(index))
			{

				if (GameUtil.approach(0, 5) == 0)
				{
					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 11,
								(byte) 2);
					}
					else
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 11,
								(byte) 3);
					}
				}
				else
				{
					MapLoader.applyTileMode(this, layer, index,
							(byte) GameUtil.approach(7, 12),
							(byte) GameUtil.approach(2, 4));

				}
			}
			else
			{
				MapLoader.applyTileMode(this, layer, index,
						(byte) GameUtil.approach(7, 12),
						(byte) GameUtil.approach(2, 4));
			}
		}
	}

	/**
	 * Kind 3 chooser. The revive chain runs before shouldSkipTurn, so it keeps advancing during
	 * transitions and scripts. When state 8 turns into 0, the second block sees 0 and picks an
	 * action in the same call. The 9 and 8 that the chain sets match no case there and wait for
	 * the next call.
	 */
	private void advanceAndAttack(int layer, int index)
	{
		// This chain moves state 7 to 9, then 9 to 8, then 8 to 0, one step per call. Leaving 8
		// clears the cooldown, so the next defeat in takeHeroHit revives the unit again.
		if (MapLoader.getTileValue(layer, index, 0) == 8)
		{
			MapLoader.applyTileDefault(this, layer, index, (byte) 0);

			game.gameStage.initEnemyBar(index);
			setCooldown(index, (byte) 0);
		}
		else if (MapLoader.getTileValue(layer, index, 0) == 9)
		{
			MapLoader.applyTileDefault(this, layer, index, (byte) 8);
		}
		else if (MapLoader.getTileValue(layer, index, 0) == 7)
		{
			MapLoader.applyTileDefault(this, layer, index, (byte) 9);
		}

		if (MapLoader.getTileValue(layer, index, 0) == 14
				|| MapLoader.getTileValue(layer, index, 0) == 2
				|| MapLoader.getTileValue(layer, index, 0) == 3)
		{
			MapLoader.applyTileDefault(this, layer, index, (byte) 0);
		}
		else if (MapLoader.getTileValue(layer, index, 0) == 0
				|| MapLoader.getTileValue(layer, index, 0) == 1)
		{
			if (shouldSkipTurn(layer, index))
			{
				return;
			}

			// The three tests use boxes centred on the unit's x, each running from posY - 40 to
			// posY + 20, with half-widths 30, 80 and 100. Example: a hero 50 pixels to the left
			// misses the first box and falls in the second. The unit then turns toward it in state
			// 3 when GameUtil.approach(0, 10) is below 3, and picks a stance otherwise.
			if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 30,
					posY(index) - 60 + 20, 60, 60))
			{
				if (GameUtil.approach(0, 3) == 0)
				{

					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 2,
								(byte) 2);
					}
					else
					{

						MapLoader.applyTileMode(this, layer, index, (byte) 2,
								(byte) 3);
					}
				}
				else
				{
					chooseAttackStance(layer, index, GameUtil.approach(0, 5));
				}
			}
			else if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 80,
					posY(index) - 60 + 20, 160, 60))
			{
				if (GameUtil.approach(0, 10) < 3)
				{
					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 3,
								(byte) 2);
					}
					else
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 3,
								(byte) 3);
					}
				}
				else
				{
					chooseAttackStance(layer, index, GameUtil.approach(0, 5));
				}
			}
			else if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 100,
					posY(index) - 60 + 20, 200, 60))
			{
				chooseAttackStance(layer, index, GameUtil.approach(0, 5));
			}
			else
			{
				chooseAttackStance(layer, index, GameUtil.approach(0, 4));
			}
		}
	}

	/**
	 * Kind 4 chooser. It follows the pattern of advanceAndAttack without the revive chain, using
	 * two bands with half-widths 50 and 100 before the far fallback. States 14 and 2 are cleared
	 * here; 3 is not in that list, so a unit in state 3 keeps it until something else changes it.
	 */
	private void flankAttack(int layer, int index)
	{
		if (MapLoader.getTileValue(layer, index, 0) == 14
				|| MapLoader.getTileValue(layer, index, 0) == 2)
		{
			MapLoader.applyTileDefault(this, layer, index, (byte) 0);
		}
		else if (MapLoader.getTileValue(layer, index, 0) == 0
				|| MapLoader.getTileValue(layer, index, 0) == 1)
		{
			if (shouldSkipTurn(layer, index))
			{
				return;
			}

			if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 50,
					posY(index) - 60 + 20, 100, 60))
			{
				if (GameUtil.approach(0, 3) == 0)
				{

					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 2,
								(byte) 2);
					}
					else
					{

						MapLoader.applyTileMode(this, layer, index, (byte) 2,
								(byte) 3);
					}
				}
				else
				{
					chooseAttackStance(layer, index, GameUtil.approach(0, 5));
				}
			}
			else if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 100,
					posY(index) - 60 + 20, 200, 60))
			{
				chooseAttackStance(layer, index, GameUtil.approach(0, 5));
			}
			else
			{
				chooseAttackStance(layer, index, GameUtil.approach(0, 4));
			}
		}
	}

	/**
	 * Kind 5 chooser. The roll for state 11 comes before any distance test. A visible unit can
	 * therefore switch to 11, which shootArrows turns into arrows, even with the hero right beside
	 * it.
	 */
	private void defensiveAttack(int layer, int index)
	{
		if (MapLoader.getTileValue(layer, index, 0) == 2
				|| MapLoader.getTileValue(layer, index, 0) == 3
				|| MapLoader.getTileValue(layer, index, 0) == 11)
		{
			MapLoader.applyTileDefault(this, layer, index, (byte) 0);
		}
		else if (MapLoader.getTileValue(layer, index, 0) == 0
				|| MapLoader.getTileValue(layer, index, 0) == 1)
		{
			if (shouldSkipTurn(layer, index))
			{
				return;
			}
			if ((GameUtil.approach(0, 10) < 2) && isVisible(index))
			{
				MapLoader.applyTileDefault(this, layer, index, (byte) 11);
			}
			else if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 50,
					posY(index) - 60 + 20, 100, 60))
			{
				if (GameUtil.approach(0, 3) == 0)
				{

					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 2,
								(byte) 2);
					}
					else
					{

						MapLoader.applyTileMode(this, layer, index, (byte) 2,
								(byte) 3);
					}
				}
				else
				{
					chooseAttackStance(layer, index, GameUtil.approach(0, 5));
				}
			}
			else if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 100,
					posY(index) - 60 + 20, 200, 60))
			{
				if (GameUtil.approach(0, 3) == 0)
				{
					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 3,
								(byte) 2);
					}
					else
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 3,
								(byte) 3);
					}
				}
				else
				{
					chooseAttackStance(layer, index, GameUtil.approach(0, 5));
				}
			}
			else if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 100,
					posY(index) - 60 + 20, 200, 60))
			{
				chooseAttackStance(layer, index, GameUtil.approach(0, 5));
			}
			else
			{
				chooseAttackStance(layer, index, GameUtil.approach(0, 4));
			}
		}
	}

	/**
	 * Kind 6 chooser. It has the layout of defensiveAttack, with three bands (half-widths 60, 90
	 * and 110) and state 12 as the roll outcome. fireMissiles, run for kind 6 in takeTurn, turns
	 * state 12 into a three-missile row. It turns state 11, chosen here in the outer band, into a
	 * single shot.
	 */
	private void rangedAttack(int layer, int index)
	{
		if (MapLoader.getTileValue(layer, index, 0) == 2
				|| MapLoader.getTileValue(layer, index, 0) == 3
				|| MapLoader.getTileValue(layer, index, 0) == 11
				|| MapLoader.getTileValue(layer, index, 0) == 12)
		{
			MapLoader.applyTileDefault(this, layer, index, (byte) 0);
		}
		else if (MapLoader.getTileValue(layer, index, 0) == 0
				|| MapLoader.getTileValue(layer, index, 0) == 1)
		{
			if (shouldSkipTurn(layer, index))
			{
				return;
			}
			if ((GameUtil.approach(0, 10) < 3) && isVisible(index))
			{
				MapLoader.applyTileDefault(this, layer, index, (byte) 12);
			}
			else if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 60,
					posY(index) - 60 + 20, 120, 60))
			{
				if (GameUtil.approach(0, 3) == 0)
				{

					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 2,
								(byte) 2);
					}
					else
					{

						MapLoader.applyTileMode(this, layer, index, (byte) 2,
								(byte) 3);
					}
				}
				else
				{
					chooseAttackStance(layer, index, GameUtil.approach(0, 5));
				}
			}
			else if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 90,
					posY(index) - 60 + 20, 180, 60))
			{
				if (GameUtil.approach(0, 3) == 0)
				{
					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 3,
								(byte) 2);
					}
					else
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 3,
								(byte) 3);
					}
				}
				else
				{
					chooseAttackStance(layer, index, GameUtil.approach(0, 5));
				}
			}
			else if (MapLoader.rectOverlaps(game.hudLayer.getX(0),
					game.hudLayer.getY(0), posX(index) - 110,
					posY(index) - 60 + 20, 220, 60))
			{
				if (GameUtil.approach(0, 3) == 0)
				{
					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 11,
								(byte) 2);
					}
					else
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 11,
								(byte) 3);
					}
				}
				else
				{
					chooseAttackStance(layer, index, GameUtil.approach(0, 5));
				}
			}
			else
			{
				chooseAttackStance(layer, index, GameUtil.approach(0, 4));
			}
		}
	}

	/**
	 * Spawns drops in a row that starts 16 pixels left of the unit and moves 16 pixels right per
	 * group. Kind 2 drops nothing. Kinds 5 and 6 and bonus targets spawn one item for every group.
	 * Other units walk the groups with a running chance total and spawn at most one item. Group 0
	 * passes 4 in the type slot, later groups pass Format.getValue(id, 4). A drop landing on a
	 * cell of value 1 is removed at once.
	 */
	private void dropLoot(int layer, int index)
	{
		int groupCount = MapLoader.getGroupCount(layer, index);
		int effectX = posX(index) - 16;
		int effectY = posY(index);
		int roll = GameUtil.approach(0, 100);
		int chance = 0;

		if (kindOf(index) == 2)
		{
			return;
		}

		for (int group = 0; group < groupCount; group++)
		{
			if (kindOf(index) != 5 && kindOf(index) != 6
					&& !isBonusTarget(layer, index))
			{
				// Field 1 of each group is added to chance, so the groups cover consecutive bands
				// of roll. Example: chances of 20 and 30 give bands below 20 and from 20 to 49. A
				// roll of 35 fails group 0 and passes group 1, which spawns its item, while a roll
				// of 60 spawns nothing.
				chance += MapLoader.getGroupValue(layer, index, group, 1);

				if (group == 0)
				{
					if (roll < chance)
					{
						int id = game.statusBar.spawn(effectX, effectY,
								(short) 20, (byte) 0, (byte) 0, false, "",
								(byte) 0, (byte) 0, (byte) 4,
								(short) MapLoader.getGroupValue(layer, index,
										group, 0));
						if (MapView.getCell(effectX, effectY) == 1)
						{
							game.statusBar.removeUnit(id, true);
						}
						break;
					}
				}
				else if (roll < chance)
				{
					int id = game.statusBar.spawn(effectX, effectY,
							(short) 20, (byte) 0, (byte) 0, false, "",
							(byte) 0, (byte) 0, (byte) Format.getValue(
									MapLoader.getGroupValue(layer, index, group,
											0), 4),
							(short) MapLoader.getGroupValue(layer, index, group,
									0));
					if (MapView.getCell(effectX, effectY) == 1)
					{
						game.statusBar.removeUnit(id, true);
					}
					break;
				}
			}
			else if (group == 0)
			{
				int id = game.statusBar.spawn(effectX, effectY,
						(short) 20, (byte) 0, (byte) 0, false, "", (byte) 0,
						(byte) 0, (byte) 4, (short) MapLoader.getGroupValue(
						layer, index, group, 0));
				if (MapView.getCell(effectX, effectY) == 1)
				{
					game.statusBar.removeUnit(id, true);
				}
			}
			else
			{
				int id = game.statusBar.spawn(effectX, effectY,
						(short) 20, (byte) 0, (byte) 0, false, "", (byte) 0,
						(byte) 0, (byte) Format.getValue(MapLoader
								.getGroupValue(layer, index, group, 0), 4),
						(short) MapLoader.getGroupValue(layer, index, group, 0));
				if (MapView.getCell(effectX, effectY) == 1)
				{
					game.statusBar.removeUnit(id, true);
				}
			}
			// This also advances when a weighted group fails, so a group-1 drop appears at the
			// unit's x rather than 16 pixels left of it.
			effectX += 16;
		}
	}

	/**
	 * Counts a kill toward board entry 0, but only when a board entry is active, arena mode is off
	 * and entry 0 has type 0. If the level's state is then 3, the entry's script starts, the entry
	 * completes and message 41 shows. Otherwise each goal that matches this kind updates message
	 * 42.
	 */
	private void reportQuestKill(int layer, int index)
	{
		if (Board.getActiveCount() > 0 && !game.hudLayer.arenaMode
				&& Board.getType(0) == 0)
		{
			Board.submit(kindOf(index));
			if (Board.getState(Board.getLevel(0)) == 3)
			{
				game.scriptPlayer.startScript(Board.getScriptName(0), Board.getScriptKey(0));
				Board.complete(0);
				GameScreen.showMessage(41);
			}
			else
			{
				for (int slot = 0; slot < Board.getEntryCount(0); slot++)
				{
					if (Board.getEntryId(0, slot) == kindOf(index))
					{
						// Example: a goal at progress 3 of 10 sets the text to "3/10".
						GameScreen.itemNames[42] = new StringBuffer().append(
								Board.getEntryProgress(0, slot)).append("/").append(
								Board.getEntryGoal(0, slot)).toString();
						GameScreen.showMessage(42);
					}
				}
			}
		}
	}

	/**
	 * While roomDone is set, each defeated unit whose getValue is 91 lowers roomPhase by one. When
	 * roomPhase reaches 0, field 3 of items 300 and 301 is set to 0. It stops at 0, so further
	 * kills change nothing.
	 */
	private void tickCountdown(int layer, int index)
	{
		if (game.gameStage.roomDone && game.gameStage.roomPhase != 0
				&& getValue(index) == 91)
		{
			game.gameStage.roomPhase--;
			if (game.gameStage.roomPhase == 0)
			{
				game.itemTable.setValue(game.itemTable
						.indexOf((short) 300), 3, 0);
				game.itemTable.setValue(game.itemTable
						.indexOf((short) 301), 3, 0);
			}
		}
	}

	/**
	 * Marks the sub-kinds that get every loot group in dropLoot (kind 2 still drops nothing) and
	 * the larger arena score in resolveStrike. These are 11 and 12 of kind 2, 11 to 14 of kind 3,
	 * and 5 of kind 4.
	 */
	private boolean isBonusTarget(int layer, int index)
	{
		if (kindOf(index) == 2)
		{
			if (subKind(index) == 11 || subKind(index) == 12)
			{
				return true;
			}
		}
		else if (kindOf(index) == 3)
		{
			if (subKind(index) == 11 || subKind(index) == 12
					|| subKind(index) == 13 || subKind(index) == 14)
			{
				return true;
			}
		}
		else if (kindOf(index) == 4)
		{
			if (subKind(index) == 5)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Experience needed to leave a level, 50 * level * (level + 1). Example: level 1 needs 100,
	 * level 2 needs 300, level 10 needs 5500, and level 98 needs 485100, well within int.
	 */
	public int totalExpFor(int level)
	{
		return (level + 1) * (50 * level);
	}

	/**
	 * Does nothing while hp is above 0. On a defeat it zeroes the bar, shows effect 6, sets state
	 * 13 and starts the removal timer, then updates the room and tutorial counters. Loot, quest
	 * progress, tokens, experience, boss rewards and arena score follow only when silent is false.
	 * takeHeroHit passes forceKill as silent.
	 */
	private void resolveStrike(int layer, int index, int hp, boolean silent)
	{
		if (hp <= 0)
		{
			game.gameStage.barCurrent[index] = 0;
			game.statusBar.spawn(0, 0, GameScreen.effectKind, (byte) 0,
					(byte) 0, GameUtil.approach(0, 2) != 0, "", (byte) layer,
					(byte) index, (byte) 6, (short) 0);
			MapLoader.applyTileDefault(this, layer, index, (byte) 13);
			// Starts the field-6 timer at 1. tickDeathTimer raises it each turn and marks the unit
			// dead when it reaches 6, which is five turns later.
			MapLoader.setTileAt(layer, index, 6, 1);
			tickCountdown(layer, index);
			if (game.gameStage.tutorialStep != 0 && getValue(index) == 92)
			{
				game.gameStage.tutorialStep--;
			}
			if (!silent)
			{
				dropLoot(layer, index);
				reportQuestKill(layer, index);
				// Tokens stop at 1000. Each achievement fires when the count lands exactly on 100,
				// 500 or 1000, which this code reaches once per climb because it raises the count
				// one at a time.
				if (game.gameStage.tokens < 1000)
				{
					game.gameStage.tokens++;
					if (game.gameStage.tokens == 100)
					{
						game.gameStage.unlockAchievement(6);
					}
					else if (game.gameStage.tokens == 500)
					{
						game.gameStage.unlockAchievement(7);
					}
					else if (game.gameStage.tokens == 1000)
					{
						game.gameStage.unlockAchievement(8);
					}
				}
				if (game.gameStage.playerLevel < 99)
				{
					// Field 4 of the unit supplies the gain, multiplied by flags[2] + 1. Example:
					// at level 1 with xp 80, a gain of 15 and flags[2] of 1 give 110. That meets
					// the 100 needed, so the level becomes 2 and xp restarts at 0, dropping the
					// extra 10.
					int gained = game.gameStage.playerXp
							+ MapLoader.getTileAt(layer, index, 4)
									* (game.gameStage.flags[2] + 1 + 0);
					if (gained >= totalExpFor(game.gameStage.playerLevel))
					{
						GameScreen.showMessage(11);
						game.gameStage.playerXp = 0;
						game.gameStage.playerLevel++;
						if (game.gameStage.playerLevel == 2)
						{
							game.gameStage.unlockAchievement(1);
						}
						else if (game.gameStage.playerLevel == 10)
						{
							game.gameStage.unlockAchievement(2);
						}
						else if (game.gameStage.playerLevel == 50)
						{
							game.gameStage.unlockAchievement(3);
						}
						else if (game.gameStage.playerLevel == 99)
						{
							game.gameStage.unlockAchievement(4);
						}
						game.gameStage.recomputeStats(game.gameStage.playerLevel);
						game.gameStage.refill();
					}
					else
					{
						game.gameStage.playerXp = gained;
					}
				}
				if (kindOf(index) == 5)
				{
					if (subKind(index) == 0)
					{
						game.gameStage.unlockAchievement(10);
					}
					else if (subKind(index) == 2)
					{
						game.gameStage.unlockAchievement(12);
						GameScreen.scoreValue += 200;
						game.gameStage.flags[7] = 1;
						game.gameStage.save();
						game.scriptPlayer.startScript("jjc", "jjc0");
						// extraTicks sets the time bonus: 2400 or less adds 1000, 4800 or less
						// adds 300, and anything above adds nothing.
						if (GameScreen.extraTicks <= 2400)
						{
							GameScreen.scoreValue += 1000;
						}
						else if (GameScreen.extraTicks <= 4800)
						{
							GameScreen.scoreValue += 300;
						}
					}
					else if (subKind(index) == 3)
					{
						game.gameStage.unlockAchievement(13);
						GameScreen.scoreValue += 200;
						game.gameStage.flags[8] = 1;
						game.gameStage.save();
						game.scriptPlayer.startScript("jjc", "jjc1");
					}
				}
				else if (kindOf(index) == 6)
				{
					if (subKind(index) == 0)
					{
						game.gameStage.unlockAchievement(11);
					}
					else if (subKind(index) == 1)
					{
						game.gameStage.unlockAchievement(14);
						GameScreen.scoreValue += 3000;
						game.gameStage.flags[9] = 1;
						game.gameStage.save();
						game.scriptPlayer.startScript("jjc", "jjc2");
					}
				}
				// Arena score depends on the map range. Maps 59 to 64 give 50 for a bonus target
				// and 10 otherwise; maps 65 to 70 and 71 to 76 give 5 and 1.
				if (game.hudLayer.arenaMode)
				{
					if (game.gameStage.currentMap >= 59 && game.gameStage.currentMap <= 64)
					{
						if (isBonusTarget(layer, index))
						{
							GameScreen.scoreValue += 50;
						}
						else
						{
							GameScreen.scoreValue += 10;
						}
					}
					else if (game.gameStage.currentMap >= 65 && game.gameStage.currentMap <= 70)
					{
						if (isBonusTarget(layer, index))
						{
							GameScreen.scoreValue += 5;
						}
						else
						{
							GameScreen.scoreValue++;
						}
						// On maps 65 to 70, roundTimer counts kills up to 40, adding 300 at the
						// 20th kill and 800 at the 40th, and stops counting after that.
						if (GameScreen.roundTimer < 40)
						{
							GameScreen.roundTimer++;
							if (GameScreen.roundTimer == 20)
							{
								GameScreen.scoreValue += 300;
							}
							else if (GameScreen.roundTimer == 40)
							{
								GameScreen.scoreValue += 800;
							}
						}
					}
					else if (game.gameStage.currentMap >= 71 && game.gameStage.currentMap <= 76)
					{
						if (isBonusTarget(layer, index))
						{
							GameScreen.scoreValue += 5;
						}
						else
						{
							GameScreen.scoreValue++;
						}
					}
				}
			}
		}
	}

	/**
	 * Applies one hero strike to unit index. Damage starts from the hero's field 4 and crit chance
	 * from field 10, both scaled by the upgrade tables for the hero's state. The unit's field 3 is
	 * subtracted and GameUtil.approach(0, 10) is added. The new hp goes to resolveStrike, except
	 * that a kind-3 unit with cooldown 0 is revived instead. A unit with no hp left is ignored.
	 */
	private void takeHeroHit(int layer, int index, boolean forceKill)
	{
		int hp = game.gameStage.barCurrent[index];
		int baseDamage = MapLoader.getTileAt(3, 0, 4);
		int critChance = MapLoader.getTileAt(3, 0, 10);
		int crit = 0;

		if (hp <= 0)
		{
			return;
		}

		game.statusBar.spawn(0, 0, GameScreen.effectKind, (byte) 0,
				(byte) 0, GameUtil.approach(0, 2) != 0, "", (byte) layer,
				(byte) index, (byte) 5, (short) 0);

		// The tables hold percentages indexed by upgrade level. Example: a base of 40 with an
		// entry of 25 becomes 40 + 40 * 25 / 100 = 50.
		if (MapLoader.getTileValue(3, 0, 0) == 7)
		{
			baseDamage += baseDamage * game.gameStage.stageCostB[game.gameStage.upgradeLevels[0]] / 100;
			critChance += critChance * game.gameStage.stageCostA[game.gameStage.upgradeLevels[0]] / 100;
		}
		else if (MapLoader.getTileValue(3, 0, 0) == 8
				|| MapLoader.getTileValue(3, 0, 0) == 15
				|| MapLoader.getTileValue(3, 0, 0) == 16)
		{
			baseDamage += baseDamage * game.gameStage.stageCostC[game.gameStage.upgradeLevels[1]] / 100;
		}
		else if (MapLoader.getTileValue(3, 0, 0) == 10)
		{
			// State 10 also heals the hero, capped at field 12. Example: field 12 of 200 and a
			// levelPoints entry of 10 give a bonus of 20, so hp of 190 would reach 210 and is held
			// at 200.
			int bonus = (MapLoader.getTileAt(3, 0, 12)
					* game.gameStage.levelPoints[game.gameStage.upgradeLevels[3]])
					/ 100;
			int healed = MapLoader.getTileAt(3, 0, 0) + bonus;
			if (healed > MapLoader.getTileAt(3, 0, 12))
			{
				healed = MapLoader.getTileAt(3, 0, 12);
			}
			MapLoader.setTileAt(3, 0, 0, healed);
			baseDamage += baseDamage * game.gameStage.levelCosts[game.gameStage.upgradeLevels[3]] / 100;
		}

		if (!CommandRunner.scriptRunning)
		{
			game.gameStage.barIndex = index;
			GameScreen.barTimer = 0;
			GameScreen.barVisible = true;
		}

		// Example: a base of 50 against field 3 of 45, plus 3, gives 8. A base of 30 would give
		// -12, which is replaced by GameUtil.approach(1, 6). A crit doubles the result and adds
		// GameUtil.approach(0, 20), so the first case becomes 16 plus that.
		int damage = baseDamage - MapLoader.getTileAt(layer, index, 3)
				+ GameUtil.approach(0, 10);
		if (damage <= 0)
		{
			damage = GameUtil.approach(1, 6);
		}
		if (GameUtil.approach(0, 100) < critChance)
		{
			damage = (damage << 1) + GameUtil.approach(0, 20);
			game.startShake(2);
			crit = 1;
		}

		// forceKill overrides everything with 9999 and clears the crit flag. Otherwise, a running
		// script limits damage to GameUtil.approach(1, 6), even after a crit roll.
		if (forceKill)
		{
			damage = 9999;
			crit = 0;
		}
		else if (CommandRunner.scriptRunning)
		{
			damage = GameUtil.approach(1, 6);
		}

		game.gameStage.addDamageNumber(damage, crit == 1 ? 1 : 0, index, layer, this);

		// On map 56 while a script runs, the damage number is still shown but hp stays as it was.
		if (game.gameStage.currentMap == 56 && CommandRunner.scriptRunning)
		{
			hp += 0;
		}
		else
		{
			hp -= damage;
		}

		game.gameStage.addCombo();

		// A kind-3 unit has to be beaten during its revive chain. With cooldown 0, a lethal hit
		// sets state 7 after the stagger state 14, resets hp to 100 and sets cooldown 1.
		// advanceAndAttack clears the cooldown when it leaves state 8, so only hits landing
		// between the revive and that point reach resolveStrike.
		if (kindOf(index) == 3)
		{
			if (getCooldown(index) == 0)
			{
				if (MapLoader.getTileValue(layer, index, 0) == 0
						|| MapLoader.getTileValue(layer, index, 0) == 1
						|| MapLoader.getTileValue(layer, index, 0) == 14)
				{
					if (game.hudLayer.getX(0) < posX(index))
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 14,
								(byte) 2);
					}
					else
					{
						MapLoader.applyTileMode(this, layer, index, (byte) 14,
								(byte) 3);
					}
				}
				if (hp <= 0)
				{
					MapLoader.applyTileDefault(this, layer, index, (byte) 7);
					hp = 100;
					setCooldown(index, (byte) 1);
				}
			}
			else
			{
				resolveStrike(layer, index, hp, forceKill);
			}
		}
		else if (kindOf(index) == 4)
		{
			if (MapLoader.getTileValue(layer, index, 0) == 0
					|| MapLoader.getTileValue(layer, index, 0) == 1
					|| MapLoader.getTileValue(layer, index, 0) == 14)
			{
				if (game.hudLayer.getX(0) < posX(index))
				{
					MapLoader.applyTileMode(this, layer, index, (byte) 14,
							(byte) 2);
				}
				else
				{
					MapLoader.applyTileMode(this, layer, index, (byte) 14,
							(byte) 3);
				}
			}
			resolveStrike(layer, index, hp, forceKill);
		}
		else if (kindOf(index) == 2)
		{
			if ((MapLoader.getTileValue(layer, index, 0) >= 7
					&& MapLoader.getTileValue(layer, index, 0) <= 11)
					|| MapLoader.getTileValue(layer, index, 0) == 14)
			{
				if (game.hudLayer.getX(0) < posX(index))
				{
					MapLoader.applyTileMode(this, layer, index, (byte) 14,
							(byte) 2);
				}
				else
				{
					MapLoader.applyTileMode(this, layer, index, (byte) 14,
							(byte) 3);
				}
			}
			resolveStrike(layer, index, hp, forceKill);
		}
		else
		{
			resolveStrike(layer, index, hp, forceKill);
		}

		// Stores hp after resolveStrike, so a defeated unit keeps its zero or negative hp and the
		// check at the top ignores later hits.
		game.gameStage.barCurrent[index] = hp;
	}

	/**
	 * Hits the unit when the hero has a non-zero attack width and height, the unit has a non-zero
	 * width and height, and MapLoader.sameTileState matches the hero's attack against this unit.
	 */
	private void checkHeroHit(int layer, int index)
	{
		if (game.hudLayer.getAttackWidth(0) != 0
				&& game.hudLayer.getAttackHeight(0) != 0
				&& getWidth(index) != 0
				&& getHeight(index) != 0
				&& MapLoader.sameTileState(game.hudLayer, 0, false, this,
						index, true))
		{
			takeHeroHit(layer, index, false);
		}
	}

	/**
	 * Counts the removal timer up while it is non-zero. A gameCounter of 1 adds an effect on each
	 * tick and, for kind 5, spawns a unit with id 103 at removal. Removal clears gameCounter. The
	 * timer is written back after removal, so it stays at 6.
	 */
	private void tickDeathTimer(int layer, int index)
	{
		int timer = MapLoader.getTileAt(layer, index, 6);
		if (timer != 0)
		{
			timer++;
			if (game.gameStage.gameCounter == 1)
			{
				game.statusBar.spawn(0, 0, GameScreen.effectKind,
						(byte) 0, (byte) 0,
						GameUtil.approach(0, 2) != 0, "", (byte) layer,
						(byte) index, (byte) 5, (short) 0);
			}
			if (timer >= 6)
			{
				removeUnit(index, true);
				if (game.gameStage.gameCounter == 1 && kindOf(index) == 5)
				{
					game.statusBar.spawn(posX(index), posY(index),
							(short) 5, (byte) 0, (byte) 0,
							true, "", (byte) 0, (byte) 0, (byte) 9,
							(short) 103);
				}
				game.gameStage.gameCounter = 0;
			}
			MapLoader.setTileAt(layer, index, 6, timer);
		}
	}

	/**
	 * True while the hero is in state 7, 8, 9 or 10 past hudLayer state 37, 34, 45 or 53
	 * respectively, and in states 15 and 16 at any point. performAttack does not hurt the hero
	 * during these states.
	 */
	private boolean isHeroInSkill()
	{
		if (MapLoader.getTileValue(3, 0, 0) == 7
				&& game.hudLayer.getState(0) >= 37)
		{
			return true;
		}
		if (MapLoader.getTileValue(3, 0, 0) == 8
				&& game.hudLayer.getState(0) >= 34)
		{
			return true;
		}
		if (MapLoader.getTileValue(3, 0, 0) == 9
				&& game.hudLayer.getState(0) >= 45)
		{
			return true;
		}
		if (MapLoader.getTileValue(3, 0, 0) == 10)
		{
			if (game.hudLayer.getState(0) >= 53)
			{
				return true;
			}
		}
		else if (MapLoader.getTileValue(3, 0, 0) == 15
				|| MapLoader.getTileValue(3, 0, 0) == 16)
		{
			return true;
		}
		return false;
	}

	/**
	 * Applies a strike to the hero, whose hp is field 0 of layer 3, index 0, and whose defence is
	 * field 6. Nothing happens when the hero is in a skill, gameStage.cooldown is non-zero or
	 * sameTileState does not match. Example: field 2 of 30, an extra 4 and a defence of 20 cost
	 * the hero 14 hp, and hp is held at 0 at the lowest.
	 */
	@Override
	public void performAttack(int layer, int index, Actor actor)
	{
		if (actor.getAttackWidth(index) != 0 && actor.getAttackHeight(index) != 0)
		{
			if (!isHeroInSkill() && game.gameStage.cooldown == 0
					&& MapLoader.sameTileState(actor, index, false,
							game.hudLayer, 0, true))
			{
				int remaining = MapLoader.getTileAt(3, 0, 0);
				int damage;
				game.statusBar.spawn(0, 0, GameScreen.effectKind, (byte) 0,
						(byte) 0,
						GameUtil.approach(0, 2) != 0, "", (byte) 3,
						(byte) 0,
						(byte) 5, (short) 0);
				// On layer 4, index names a statusBar unit. Its damage comes from field 2 of the
				// unit it points to through getSlot and getTargetId. A statusBar unit of kind 5 in
				// state 6 or 7 is removed when it hits.
				if (layer == 4)
				{
					int rawDamage = MapLoader.getTileAt(game.statusBar.getSlot(index),
							game.statusBar.getTargetId(index), 2);
					if (game.statusBar.getKind(index) == 5
							&& (game.statusBar.getState(index) == 6
									|| game.statusBar.getState(index) == 7))
					{
						game.statusBar.removeUnit(index, true);
					}
					damage = rawDamage + GameUtil.approach(0, 10)
							- MapLoader.getTileAt(3, 0, 6);
				}
				else if (actor.kindOf(index) == 15
						|| actor.kindOf(index) == 14)
				{
					damage = 100 + GameUtil.approach(0, 10);
				}
				else
				{
					damage = MapLoader.getTileAt(layer, index, 2)
							+ GameUtil.approach(0, 10)
							- MapLoader.getTileAt(3, 0, 6);
				}
				if (damage <= 0)
				{
					damage = GameUtil.approach(1, 6);
				}
				game.gameStage.addDamageNumber(damage, 0, 0, 3, game.hudLayer);
				if (CommandRunner.scriptRunning)
				{
					remaining += 0;
				}
				else
				{
					remaining -= damage;
				}
				if (remaining <= 0)
				{
					remaining = 0;
				}
				MapLoader.setTileAt(3, 0, 0, remaining);
			}

			// On map 56 during a script, a strike that also matches item 115 shows effect 5 on
			// that item. This runs even when the hero check above failed.
			if (game.gameStage.currentMap == 56 && CommandRunner.scriptRunning
					&& game.itemTable.indexOf((short) 115) != -1
					&& MapLoader.sameTileState(actor, index, false,
							game.itemTable, game.itemTable
									.indexOf((short) 115), true))
			{
				game.statusBar.spawn(0, 0, GameScreen.effectKind,
						(byte) 0, (byte) 0, GameUtil.approach(0, 2) != 0,
						"", (byte) 0, (byte) game.itemTable
								.indexOf((short) 115),
						(byte) 5, (short) 0);
			}
		}
	}

	/* Cancels any velocity component that would leave the map or enter a blocked tile */
	private void clampVelocity(int layer, int index)
	{
		// Horizontal limits use the body edges, with left at posX + getBodyX and right one width
		// further. Example: a right edge of 470, a dx of 5 and a map 472 wide give 475, so dx
		// becomes 0.
		int dx = getDirX(index);
		int dy = getDirY(index);
		int px = posX(index);
		int py = posY(index);
		int left = px + getBodyX(index);
		int right = left + getWidth(index);
		if (dx > 0)
		{
			if ((right + dx) > MapView.getPixelWidth())
			{
				dx = 0;
			}
		}
		else
		{
			if ((left + dx) < 0)
			{
				dx = 0;
			}
		}
		// Only downward moves test tiles, at the left and right edges at the new y. Upward moves
		// check only the top of the map, and horizontal moves check no tiles.
		if (dy > 0)
		{
			if ((py + dy) > MapView.getPixelHeight())
			{
				dy = 0;
			}
			else if ((MapView.getCell(left, py + dy)) == 1
					|| (MapView.getCell(right, py + dy)) == 1)
			{
				dy = 0;
			}
		}
		else
		{
			if ((py + dy) < 0)
			{
				dy = 0;
			}
		}
		setDirection(index, (byte) dx, (byte) dy);
	}

	//shoot arrows
	private void shootArrows(int layer, int index)
	{
		// Arrows spawn only in state 11 and while getAttackHeight(index) equals 1, but the unit
		// walks its path on every call.
		if (MapLoader.getTileValue(layer, index, 0) == 11)
		{
			if (getAttackHeight(index) == 1)
			{
				int count = GameUtil.approach(1, 4);
				boolean facing = isFlipped(index);
				// Unflipped, the x range runs from half a screen left of the view to half a screen
				// right of it. Flipped, it runs from half a screen right to a screen and a half
				// right. Example: a 240-wide screen gives viewX - 120 to viewX + 120, or viewX +
				// 120 to viewX + 360.
				int startX = !facing ? MainCanvas.screenWidth / 2
						: -MainCanvas.screenWidth / 2;
				int endX = !facing ? MainCanvas.screenWidth / 2
						: MainCanvas.screenWidth / 2 + MainCanvas.screenWidth;
				for (int shot = 0; shot < count; shot++)
				{//generate arrows
					game.statusBar.spawn(GameUtil.approach(
									MapView.getViewX() - startX,
									MapView.getViewX() + endX),
									MapView.getViewY() + GameUtil.approach(10, 20),
									(short) 5, (byte) 0, (byte) 0, facing, "", (byte) layer,
									(byte) index, (byte) GameUtil.approach(6, 8), (short) 0);
				}
			}
		}
		game.hudLayer.walkPath(this, layer, index, true);
	}
	//fire missiles

	private void fireMissiles(int layer, int index)
	{
		// State 12 drops a row of three missiles across the view at posY, and state 11 fires one
		// from 10 pixels above the unit, facing the unit's way. Both wait for
		// getAttackHeight(index) to equal 1.
		if (MapLoader.getTileValue(layer, index, 0) == 12)
		{
			if (getAttackHeight(index) == 1)
			{
				int shot = 0;
				// Missiles sit a quarter screen apart, starting a quarter screen in. Example: a
				// 240-wide screen places them at viewX + 60, viewX + 120 and viewX + 180.
				int x = MapView.getViewX() + (MainCanvas.screenWidth / 2 >> 1);
				while (shot < 3)
				{//generate missiles
					game.statusBar.spawn(x, posY(index), (short) 6,
							(byte) 0, (byte) 0, false, "", (byte) layer,
							(byte) index, (byte) 7, (short) 0);
					shot++;
					x += MainCanvas.screenWidth / 2 >> 1;
				}
			}
		}
		else if (MapLoader.getTileValue(layer, index, 0) == 11)
		{
			if (getAttackHeight(index) == 1)
			{
				game.statusBar.spawn(posX(index),
						posY(index) - 10, (short) 6, (byte) 0,
						(byte) 0, isFlipped(index), "", (byte) layer,
						(byte) index, (byte) 6, (short) 0);
			}
		}
		game.hudLayer.walkPath(this, layer, index, true);
	}
}
