/*
 * Runs the per-turn behaviour of the units this actor holds, choosing a handler by each unit's
 * kind in takeTurn. Depending on kind and state, a handler collects a pickup into the wallet,
 * gold, stats or the active Board entry; spawns hint and effect items through the status bar;
 * toggles paired movement states when the next map cell is 6; moves unit 0 of the hud layer onto
 * or out of a unit; or advances the unit with id 100 from state 1 to state 3 once Board conditions
 * hold. Handlers share static BattleUnit flags and the slotOffset field, which executeOrder resets
 * for kind 9.
 */
import lib.game.quest.Board;
import lib.game.item.data.Format;
import game.world.Actor;
import game.world.MapView;

public class Strategy extends Actor
{
   /**
    * Horizontal inset of the paired effects spawned by handleCase9. It grows by slotWidth on each
    * spawn and is set back to 0 only in executeOrder.
    */
   private int slotOffset;
   private MainCanvas game;
   /**
    * Both sizes are fixed at 40 by the constructor. slotHeight lifts the spawned effects above the
    * unit, and slotWidth is the step added to slotOffset.
    */
   private final int slotHeight;
   private final int slotWidth;
   
   /**
    * Keeps the canvas whose hudLayer, statusBar, unitTable, gameStage and scriptPlayer the
    * handlers below read and change. The enabled flag goes straight to Actor.
    */
   public Strategy(final boolean enabled, final MainCanvas game) {
      super(enabled);
      this.slotWidth = 40;
      this.slotHeight = 40;
      this.game = game;
   }
   
   /**
    * Left empty; the per-unit work of this class runs through takeTurn and executeOrder.
    */
   public void onEnter() {
   }
   
   public void onExit() {
   }
   
   public void onUpdate() {
   }
   
   /**
    * Kind 9 unit. State 0 only sends a hint. State 2 with a height of 1 spawns a mirrored pair of
    * effects. State 3 sends a hint and may advance the id-100 unit.
    */
   private void handleCase9(final int index) {
      if (this.getState(index) == 0) {
         this.sendHint(0, index);
         return;
      }
      if (this.getState(index) == 2) {
         if (this.getHeight(index) == 1) {
            // Both effects sit slotHeight above the unit, offset by the view origin. With
            // screenWidth 240 and a view x of 0, the first call places them at 0 and 240, and the
            // next at 40 and 200, so each pair closes in from both edges.
            this.game.statusBar.spawn(this.slotOffset + MapView.getViewX(), this.getY(index) - this.slotHeight, GameScreen.effectKind, (byte)0, (byte)0, false, "", (byte)0, (byte)0, (byte)2, (short)0);
            this.game.statusBar.spawn(MainCanvas.screenWidth - this.slotOffset + MapView.getViewX(), this.getY(index) - this.slotHeight, GameScreen.effectKind, (byte)0, (byte)0, true, "", (byte)0, (byte)0, (byte)2, (short)0);
            // Nothing resets this inset here. It keeps growing until executeOrder sees the unit in
            // state 2 and clears it.
            this.slotOffset += this.slotWidth;
            return;
         }
      }
      else if (this.getState(index) == 3) {
         this.sendHint(0, index);
         // The id-100 unit moves from 1 to 3 only when all of these hold: unit 0 of the hud layer
         // overlaps this unit, a Board entry is active, this unit's value is 17 and the level of
         // entry 0 is at least 17.
         if (this.getState(this.findById((short)100)) == 1 && MapLoader.sameTileState(this.game.hudLayer, 0, true, this, index, true) && Board.getActiveCount() > 0 && this.getValue(index) == 17 && Board.getLevel(0) >= 17) {
            this.setState(this.findById((short)100), 3, 0);
            return;
         }
      }
   }
   
   /**
    * Kind 7 unit. Every listed state sends a hint. States 10, 13, 15 and 16 may also advance the
    * id-100 unit, each with its own pairing of unit value and minimum Board level. Any other state
    * does nothing.
    */
   private void handleCase7(final int index) {
      if (this.getState(index) == 9) {
         this.sendHint(0, index);
         return;
      }
      if (this.getState(index) == 10) {
         this.sendHint(0, index);
         if (this.getState(this.findById((short)100)) == 1 && MapLoader.sameTileState(this.game.hudLayer, 0, true, this, index, true) && Board.getActiveCount() > 0 && this.getValue(index) == 14 && Board.getLevel(0) >= 8) {
            this.setState(this.findById((short)100), 3, 0);
            return;
         }
      }
      else if (this.getState(index) == 11) {
         this.sendHint(0, index);
         return;
      }
      else if (this.getState(index) == 13) {
         this.sendHint(0, index);
         // Under state 13, value 15 needs level 11 or more and value 16 needs level 13 or more.
         // Any other value leaves the id-100 unit unchanged.
         if (this.getState(this.findById((short)100)) == 1 && MapLoader.sameTileState(this.game.hudLayer, 0, true, this, index, true) && Board.getActiveCount() > 0) {
            if (this.getValue(index) == 15 && Board.getLevel(0) >= 11) {
               this.setState(this.findById((short)100), 3, 0);
               return;
            }
            if (this.getValue(index) == 16 && Board.getLevel(0) >= 13) {
               this.setState(this.findById((short)100), 3, 0);
               return;
            }
         }
      }
      else if (this.getState(index) == 15) {
         this.sendHint(0, index);
         if (this.getState(this.findById((short)100)) == 1 && MapLoader.sameTileState(this.game.hudLayer, 0, true, this, index, true) && Board.getActiveCount() > 0 && this.getValue(index) == 23 && Board.getLevel(0) >= 22) {
            this.setState(this.findById((short)100), 3, 0);
            return;
         }
      }
      else if (this.getState(index) == 16) {
         this.sendHint(0, index);
         if (this.getState(this.findById((short)100)) == 1 && MapLoader.sameTileState(this.game.hudLayer, 0, true, this, index, true) && Board.getActiveCount() > 0 && this.getValue(index) == 22 && Board.getLevel(0) >= 25) {
            this.setState(this.findById((short)100), 3, 0);
            return;
         }
      }
      else if (this.getState(index) == 14) {
         this.sendHint(0, index);
         return;
      }
      else if (this.getState(index) == 0) {
         this.sendHint(0, index);
      }
   }
   
   /**
    * Moves unit 0 of the hud layer out of this unit to whichever side its left edge already lies
    * on. When its facing points back into the unit, pendingJump is set.
    */
   private void pushHeroOut(final int index) {
      // The bitwise OR is zero only when width and height are both zero, so a unit with just one
      // zero dimension still pushes.
      if ((this.getWidth(index) | this.getHeight(index)) != 0 && MapLoader.sameTileState(this.game.hudLayer, 0, true, this, index, true)) {
         // Compares left edges computed as body offset plus position. A hero edge strictly to the
         // left of the unit's edge sends the hero out on the left.
         if (this.game.hudLayer.getBodyX(0) + this.game.hudLayer.getX(0) < this.getBodyX(index) + this.getX(index)) {
            if (!this.game.hudLayer.isFlipped(0)) {
               BattleUnit.pendingJump = true;
            }
            // Places the hero's x 8 pixels left of the unit's left edge. The other branch uses the
            // right edge, found by adding the unit width, plus 8.
            this.game.hudLayer.setX(0, this.getBodyX(index) + this.getX(index) - 8);
            return;
         }
         if (this.game.hudLayer.isFlipped(0)) {
            BattleUnit.pendingJump = true;
         }
         this.game.hudLayer.setX(0, this.getBodyX(index) + this.getX(index) + this.getWidth(index) + 8);
      }
   }
   
   /**
    * Dispatches on unit kind. Kinds 15 and 14 attack through unitTable and return early. Every
    * kind reaches refreshState exactly once, and unlisted kinds do nothing else.
    */
   public void takeTurn(final int index) {
      // tryMove runs before the attack, so any state toggle or carry of the hero is already
      // applied when performAttack reads the unit.
      if (this.getKind(index) == 15) {
         this.tryMove(0, index);
         this.game.unitTable.performAttack(0, index, this);
         this.refreshState(index);
         return;
      }

      if (this.getKind(index) == 14) {
         this.game.unitTable.performAttack(0, index, this);
         this.refreshState(index);
         return;
      }

      if (this.getKind(index) == 20) {
         this.handlePickup(0, index);
      }
      else if (this.getKind(index) == 9) {
         this.handleCase9(index);
      }
      else if (this.getKind(index) == 8) {
         this.sendHint(0, index);
      }
      else if (this.getKind(index) == 7) {
         this.handleCase7(index);
      }
      else if (this.getKind(index) == 17) {
         this.pushHeroOut(index);
      }
      else if (this.getKind(index) == 11) {
         // Kind 11 reads only its own state 12 and the overlap. No Board condition is checked
         // before the id-100 unit advances.
         if (this.getState(index) == 12 && this.getState(this.findById((short)100)) == 1 && MapLoader.sameTileState(this.game.hudLayer, 0, true, this, index, true)) {
            this.setState(this.findById((short)100), 3, 0);
         }
      }
      else if (this.getKind(index) == 10) {
         this.sendHint(0, index);
      }
      else if (this.getKind(index) == 18) {
         // Kind 18 always ends in sendHint. Only the gate differs: values 26 and 40 need level 8,
         // 27 and 41 need 17, 28 and 42 need 22, and 29 and 43 need 26. Each gate also needs an
         // active Board entry. Every other value sends the hint with no gate.
         if (this.getValue(index) == 26) {
            if (Board.getActiveCount() > 0 && Board.getLevel(0) >= 8) {
               this.sendHint(0, index);
            }
         }
         else if (this.getValue(index) == 27) {
            if (Board.getActiveCount() > 0 && Board.getLevel(0) >= 17) {
               this.sendHint(0, index);
            }
         }
         else if (this.getValue(index) == 28) {
            if (Board.getActiveCount() > 0 && Board.getLevel(0) >= 22) {
               this.sendHint(0, index);
            }
         }
         else if (this.getValue(index) == 29) {
            if (Board.getActiveCount() > 0 && Board.getLevel(0) >= 26) {
               this.sendHint(0, index);
            }
         }
         else if (this.getValue(index) == 30) {
            this.sendHint(0, index);
         }
         else if (this.getValue(index) == 31) {
            this.sendHint(0, index);
         }
         else if (this.getValue(index) == 32) {
            this.sendHint(0, index);
         }
         else if (this.getValue(index) == 40) {
            if (Board.getActiveCount() > 0 && Board.getLevel(0) >= 8) {
               this.sendHint(0, index);
            }
         }
         else if (this.getValue(index) == 41) {
            if (Board.getActiveCount() > 0 && Board.getLevel(0) >= 17) {
               this.sendHint(0, index);
            }
         }
         else if (this.getValue(index) == 42) {
            if (Board.getActiveCount() > 0 && Board.getLevel(0) >= 22) {
               this.sendHint(0, index);
            }
         }
         else if (this.getValue(index) == 43) {
            if (Board.getActiveCount() > 0 && Board.getLevel(0) >= 26) {
               this.sendHint(0, index);
            }
         }
         else {
            this.sendHint(0, index);
         }
      }
      else if (this.getKind(index) == 12) {
         // This is the only branch that checks findById for -1 before reading the state of the
         // id-100 unit.
         if (this.getState(index) == 1 && this.findById((short) 100) != -1 && this.getState(this.findById((short) 100)) == 1 && MapLoader.sameTileState(this.game.hudLayer, 0, true, this, index, true)) {
            this.setState(this.findById((short)100), 3, 0);
         }
      }
      else if (this.getKind(index) == 19 && this.game.gameStage.flags[4] == 0) {
         if (GameScreen.freeMode) {
            if (this.game.gameStage.flags[15] == 1) {
               this.sendHint(0, index);
            }
         }
         else {
            this.sendHint(0, index);
         }
      }
      // Shared by every branch that did not return early above.
      this.refreshState(index);
   }
   
   /**
    * The only place that resets slotOffset. This is done just for a kind 9 unit in state 2, which
    * also drops back to state 0.
    */
   public void executeOrder(final int index) {
      if (this.getKind(index) == 9 && this.getState(index) == 2) {
         this.setState(index, 0, 0);
         this.slotOffset = 0;
      }
   }
   
   /**
    * Toggles the unit between paired states when the cell one step ahead in its direction is 6. It
    * then may carry unit 0 of the hud layer. The itemType argument is not read.
    */
   private void tryMove(final int itemType, final int index) {
      // Vertical movement is tested first. The x direction is looked at only when dirY is exactly
      // 0.
      if (this.getDirY(index) > 0) {
         if (MapView.getCell(this.getX(index), this.getY(index) + this.getDirY(index)) == 6) {
            // States come in pairs spaced 5 apart. Moving down turns 2, 7, 12 and so on into the
            // number one lower, and moving up reverses that.
            if (this.getState(index) == 2) {
               this.setState(index, 1, 0);
            }
            else if (this.getState(index) == 7) {
               this.setState(index, 6, 0);
            }
            else if (this.getState(index) == 12) {
               this.setState(index, 11, 0);
            }
            else if (this.getState(index) == 17) {
               this.setState(index, 16, 0);
            }
            else if (this.getState(index) == 22) {
               this.setState(index, 21, 0);
            }
            else if (this.getState(index) == 27) {
               this.setState(index, 26, 0);
            }
            else if (this.getState(index) == 32) {
               this.setState(index, 31, 0);
            }
         }
      }
      else if (this.getDirY(index) < 0) {
         if (MapView.getCell(this.getX(index), this.getY(index) + this.getDirY(index)) == 6) {
            if (this.getState(index) == 1) {
               this.setState(index, 2, 0);
            }
            else if (this.getState(index) == 6) {
               this.setState(index, 7, 0);
            }
            else if (this.getState(index) == 11) {
               this.setState(index, 12, 0);
            }
            else if (this.getState(index) == 16) {
               this.setState(index, 17, 0);
            }
            else if (this.getState(index) == 21) {
               this.setState(index, 22, 0);
            }
            else if (this.getState(index) == 26) {
               this.setState(index, 27, 0);
            }
            else if (this.getState(index) == 31) {
               this.setState(index, 32, 0);
            }
         }
      }
      else if (this.getDirX(index) > 0) {
         if (MapView.getCell(this.getX(index) + this.getDirX(index), this.getY(index)) == 6) {
            // Moving right turns 4, 9, 14 and so on into the number one lower, and moving left
            // raises 3, 8, 13 and so on by one.
            if (this.getState(index) == 4) {
               this.setState(index, 3, 0);
            }
            else if (this.getState(index) == 9) {
               this.setState(index, 8, 0);
            }
            else if (this.getState(index) == 14) {
               this.setState(index, 13, 0);
            }
            else if (this.getState(index) == 19) {
               this.setState(index, 18, 0);
            }
            else if (this.getState(index) == 24) {
               this.setState(index, 23, 0);
            }
            else if (this.getState(index) == 29) {
               this.setState(index, 28, 0);
            }
            else if (this.getState(index) == 34) {
               this.setState(index, 33, 0);
            }
         }
      }
      else if (this.getDirX(index) < 0 && MapView.getCell(this.getX(index) + this.getDirX(index), this.getY(index)) == 6) {
         if (this.getState(index) == 3) {
            this.setState(index, 4, 0);
         }
         else if (this.getState(index) == 8) {
            this.setState(index, 9, 0);
         }
         else if (this.getState(index) == 13) {
            this.setState(index, 14, 0);
         }
         else if (this.getState(index) == 18) {
            this.setState(index, 19, 0);
         }
         else if (this.getState(index) == 23) {
            this.setState(index, 24, 0);
         }
         else if (this.getState(index) == 28) {
            this.setState(index, 29, 0);
         }
         else if (this.getState(index) == 33) {
            this.setState(index, 34, 0);
         }
      }
      // The carry happens only when the hero overlaps the unit, is not below it, is not moving up,
      // and no other unit has already claimed the move. The pendingMove check stops two units from
      // claiming it in the same pass.
      if (MapLoader.sameTileState(this.game.hudLayer, 0, true, this, index, true) && this.game.hudLayer.getY(0) <= this.getY(index) && this.game.hudLayer.getDirY(0) >= 0 && !BattleUnit.pendingMove) {
         BattleUnit.pendingMove = true;
         BattleUnit.moveIndex = index;
         // Sets the hero's y to the unit's y plus body offset plus 3 and clears its direction.
         // moveIndex records which unit holds it.
         this.game.hudLayer.setY(0, this.getY(index) + this.getBodyY(index) + 3);
         this.game.hudLayer.setDirection(0, (byte)0, (byte)0);
         if (MapLoader.getTileValue(3, 0, 0) != 0) {
            MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte)0);
         }
      }
   }
   
   /**
    * Collects a kind 20 unit when unit 0 of the hud layer overlaps it. Even states such as 0, 1,
    * 2, 3 and 4 remove the unit. The paired states 6 to 10, like state 11, instead set its slot's
    * unlock flag and switch it to state 12.
    */
   private void handlePickup(final int slot, final int index) {
      // Unlike pushHeroOut, one zero dimension is enough to skip the unit, including the state-5
      // check at the end.
      if (this.getWidth(index) == 0 || this.getHeight(index) == 0) {
         return;
      }
      if (MapLoader.sameTileState(this.game.hudLayer, 0, true, this, index, true)) {
         final int state = this.getState(index);
         if (state == 0 || state == 6) {
            // Stops at 99 of wallet entry 0 and shows message 15 instead. Entry 1 below uses
            // message 16. The unit stays in place in both cases.
            if (this.game.gameStage.playerWallet.getCount(0) < 99) {
               this.game.gameStage.playerWallet.add(this.getValue(index), 1);
               GameScreen.itemNames[42] = Format.getText(this.getValue(index), 1);
               GameScreen.showMessage(42);
               if (state == 0) {
                  this.removeUnit(index, true);
               }
               else {
                  this.game.gameStage.unlockFlags[this.getSlot(index)] = 1;
                  this.setState(index, 12, 0);
               }
            }
            else {
               GameScreen.showMessage(15);
            }
         }
         else if (state == 1 || state == 7) {
            if (this.game.gameStage.playerWallet.getCount(1) < 99) {
               this.game.gameStage.playerWallet.add(this.getValue(index), 1);
               GameScreen.itemNames[42] = Format.getText(this.getValue(index), 1);
               GameScreen.showMessage(42);
               if (state == 1) {
                  this.removeUnit(index, true);
               }
               else {
                  this.game.gameStage.unlockFlags[this.getSlot(index)] = 1;
                  this.setState(index, 12, 0);
               }
            }
            else {
               GameScreen.showMessage(16);
            }
         }
         else if (state == 2 || state == 3 || state == 8 || state == 9) {
            GameScreen.itemNames[42] = Format.getText(this.getValue(index), 2);
            GameScreen.showMessage(42);
            this.game.gameStage.addBaseStats(this.getValue(index));
            if (state == 2 || state == 3) {
               this.removeUnit(index, true);
            }
            else {
               this.game.gameStage.unlockFlags[this.getSlot(index)] = 1;
               this.setState(index, 12, 0);
            }
         }
         else if (state == 4 || state == 10) {
            // Gold is capped at 99999999. With 99999990 held, a value of 10 and flags[3] set, the
            // sum 100000020 is cut to 99999999, while the message still reports 30.
            if (this.game.gameStage.playerWallet.getGold() < 99999999) {
               // Flag 3 triples the collected amount
               int multiplier;
               if (this.game.gameStage.flags[3] == 1) {
                  multiplier = 3;
               }
               else {
                  multiplier = 1;
               }
               int newGold = this.game.gameStage.playerWallet.getGold() + this.getValue(index) * multiplier;
               if (newGold > 99999999) {
                  newGold = 99999999;
               }
               GameScreen.itemNames[42] = GameScreen.itemNames[12] + this.getValue(index) * multiplier + GameScreen.itemNames[13];
               GameScreen.showMessage(42);
               this.game.gameStage.playerWallet.setGold(newGold);
               if (state == 4) {
                  this.removeUnit(index, true);
               }
               else {
                  this.game.gameStage.unlockFlags[this.getSlot(index)] = 1;
                  this.setState(index, 12, 0);
               }
               // The running total is added to only while it is below 100000, so it can pass
               // 100000 once and then stops. Achievements 15, 16 and 17 fire at 1000, 10000 and
               // 100000.
               if (this.game.gameStage.totalGoldEarned < 100000) {
                  this.game.gameStage.totalGoldEarned += this.getValue(index) * multiplier;
                  if (this.game.gameStage.totalGoldEarned >= 1000) {
                     this.game.gameStage.unlockAchievement(15);
                  }
                  if (this.game.gameStage.totalGoldEarned >= 10000) {
                     this.game.gameStage.unlockAchievement(16);
                  }
                  if (this.game.gameStage.totalGoldEarned >= 100000) {
                     this.game.gameStage.unlockAchievement(17);
                  }
               }
            }
            else {
               GameScreen.showMessage(14);
            }
         }
         else if (state == 11) {
            // State 11 submits its value to the active Board entry, but only when entry 0 is of
            // type 1. When the entry reaches state 3, the hero's tile is reset, a script starts
            // and the entry is completed. Otherwise the progress of each matching entry is shown
            // as progress/goal.
            if (Board.getActiveCount() > 0 && Board.getType(0) == 1) {
               Board.submit(this.getValue(index));
               if (Board.getState(Board.getLevel(0)) == 3) {
                  if (MapLoader.getTileValue(3, 0, 0) == 1) {
                     MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte)0);
                  }
                  else {
                     MapLoader.applyTileDefault(this.game.hudLayer, 3, 0, (byte)18);
                  }
                  BattleUnit.holding = false;
                  GameScreen.showMessage(41);
                  CommandRunner.scriptRunning = true;
                  this.game.scriptPlayer.startScript(Board.getScriptName(0), Board.getScriptKey(0));
                  Board.complete(0);
               }
               else {
                  for (int i = 0; i < Board.getEntryCount(0); ++i) {
                     if (Board.getEntryId(0, i) == this.getValue(index)) {
                        GameScreen.itemNames[42] = Board.getEntryProgress(0, i) + "/" + Board.getEntryGoal(0, i);
                        GameScreen.showMessage(42);
                     }
                  }
               }
            }
            // Runs whether or not the Board accepted the value, so the unit is spent either way.
            this.game.gameStage.unlockFlags[this.getSlot(index)] = 1;
            this.setState(index, 12, 0);
         }
      }
      // This check uses the hero's attack box, passing false to the overlap test. A unit in state
      // 5 is then restored to the state kept in its stored value.
      if (this.game.hudLayer.getAttackWidth(0) != 0 && this.game.hudLayer.getAttackHeight(0) != 0 && MapLoader.sameTileState(this.game.hudLayer, 0, false, this, index, true) && this.getState(index) == 5) {
         this.setState(index, this.getStoredValue(index), 0);
      }
   }
   
   /**
    * Shows at most one hint item per unit, keyed on its stored value, and makes this unit the
    * BattleUnit target while that is unset.
    */
   private void sendHint(final int itemType, final int targetIndex) {
      // Looked up before the range check. Only values from 10 to 51 go on.
      final byte entryState = Board.findEntry(0, 0, this.getValue(targetIndex));
      if (this.getValue(targetIndex) < 10 || this.getValue(targetIndex) > 51) {
         return;
      }
      // Setting the stored value to 1 makes this spawn run once per unit, and only when the Board
      // has an entry for the value.
      if (this.getStoredValue(targetIndex) == 0 && entryState != -1) {
         this.setStoredValue(targetIndex, (byte)1);
         // Variant 14 is used for a type 2 Board or an entry state of 0. Any other state found
         // uses variant 15.
         if (Board.getType(0) == 2) {
            this.game.statusBar.spawn(0, 0, (short)20, (byte)0, (byte)0, false, "", (byte)itemType, (byte)this.getValue(targetIndex), (byte)14, (short)0);
         }
         else if (entryState == 0) {
            this.game.statusBar.spawn(0, 0, (short)20, (byte)0, (byte)0, false, "", (byte)itemType, (byte)this.getValue(targetIndex), (byte)14, (short)0);
         }
         else {
            this.game.statusBar.spawn(0, 0, (short)20, (byte)0, (byte)0, false, "", (byte)itemType, (byte)this.getValue(targetIndex), (byte)15, (short)0);
         }
      }
      // Claimed only while no target is set (-1) and the hero overlaps this unit.
      if (BattleUnit.targetIndex != targetIndex && BattleUnit.targetIndex == -1 && MapLoader.sameTileState(this.game.hudLayer, 0, true, this, targetIndex, true)) {
         BattleUnit.targetIndex = targetIndex;
         // At this point the stored value is still 0 only when findEntry returned -1, so variant
         // 23 appears just for values with no Board entry.
         if (this.getStoredValue(targetIndex) == 0) {
            this.game.statusBar.spawn(0, 0, (short)20, (byte)0, (byte)0, false, "", (byte)itemType, (byte)this.getValue(targetIndex), (byte)23, (short)0);
         }
      }
   }
}
