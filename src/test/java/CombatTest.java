/*
 * Plays fights on map 58 through the Phone harness. Setup starts a new game and walks west until
 * the map is 58, and each test then drives keys while reading or writing game state directly. The
 * hero's stats are tile row 3, slot 0 of MapLoader, which stat reads. Monsters are occupied
 * unit-table slots whose row-1 tile value is not 13, and drops are status-bar entries. Several
 * tests first pass barrier item 100. Where a test needs a certain outcome, it sets state outright,
 * such as a bar at 1 or a random source fixed at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lib.game.item.data.Format;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Fights, drops, potions, skills and map objects on the training ground west of the town (map 58). */
public class CombatTest {
    private Phone phone;

    @Before
    public void toTrainingGround() throws Exception {
        phone = Phone.start();
        phone.newGame();
        phone.walkTo(-100);
        // Waits at most 60 frames for the hero to be in play on map 58. The assertion after the
        // loop reports a failure instead of hanging.
        for (int i = 0; i < 60 && !(phone.playing() && game().gameStage.currentMap == 58); i++) {
            phone.frames(1);
        }
        assertEquals(58, game().gameStage.currentMap);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private MainCanvas game() {
        return phone.canvas();
    }

    /**
     * Stat i of the hero is tile (3, 0, i). The tests below use 0 and 12 as current and maximum
     * HP, 2 and 13 likewise for magic, and 4 as attack.
     */
    private static int stat(int i) {
        return MapLoader.getTileAt(3, 0, i);
    }

    private int monsters() {
        int n = 0;
        for (int i = 0; i < 30; i++) {
            // Empty slots and slots whose row-1 tile value is 13 are not counted.
            n += game().unitTable.isEmpty(i) || MapLoader.getTileValue(1, i, 0) == 13 ? 0 : 1;
        }
        return n;
    }

    private int nearestMonster() {
        int nearest = -1;
        for (int i = 0; i < 30; i++) {
            // Keeps the slot with the smallest horizontal distance to the hero. A tie keeps the
            // earlier slot, and -1 means no monster is present.
            if (!game().unitTable.isEmpty(i) && MapLoader.getTileValue(1, i, 0) != 13 && (nearest < 0
                    || Math.abs(game().unitTable.getX(i) - game().hudLayer.getX(0))
                    < Math.abs(game().unitTable.getX(nearest) - game().hudLayer.getX(0)))) {
                nearest = i;
            }
        }
        return nearest;
    }

    /** Whether the screen shows a colour within the rectangle. */
    private static boolean shows(int[] screen, int colour, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // The screen is row-major, so pixel (x, y) sits at y * width + x. The rectangle is
                // half-open: x1 and y1 are excluded.
                if (screen[y * Phone.width() + x] == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    private void throughTheBarrier() throws Exception {
        phone.walkTo(415);
        // At x 415, barrier item 100 must reach state 3 before the hero walks on to 330.
        assertEquals(3, game().itemTable.getState(game().itemTable.indexOf((short) 100)));
        phone.walkTo(330);
    }

    @Test
    public void enemiesFightBackAndKillsGiveExperienceAndLevels() throws Exception {
        throughTheBarrier();
        int hp = stat(0);
        // Walks to 20 px east of the nearest monster, repeatedly, until the hero's HP drops, at
        // most 300 times.
        for (int i = 0; i < 300 && stat(0) == hp; i++) {
            phone.walkTo(game().unitTable.getX(nearestMonster()) + 20);
        }
        assertTrue(stat(0) < hp);
        // 95 XP is set so that the kills in the loop below bring the hero to level 2.
        game().gameStage.playerXp = 95;
        int maxHp = stat(12);
        boolean bar = false;
        boolean numbers = false;
        boolean combo = false;
        int west = 999;
        int east = 0;
        // Stops when one monster is left. Each round stands 24 px on the hero's side of the
        // nearest monster and holds '5' for six frames, sampling the screen and every unit's x
        // after each frame.
        for (int round = 0; round < 60 && monsters() > 1; round++) {
            int m = nearestMonster();
            int x = game().unitTable.getX(m);
            phone.walkTo(x + (x > game().hudLayer.getX(0) ? -24 : 24));
            phone.press('5');
            for (int f = 0; f < 6; f++) {
                phone.frames(1);
                int[] screen = phone.screenshot();
                // Each of the three colours only has to appear once in any sampled frame for its
                // flag to end up true.
                bar |= shows(screen, 0xFF0000, 20, 10, 40, 15);
                numbers |= shows(screen, 0xFFF0A0, 0, 20, 176, GameScreen.BAR_BASE);
                combo |= shows(screen, 0xFFC040, 100, 50, 176, 100);
                for (int i = 0; i < 30; i++) {
                    if (!game().unitTable.isEmpty(i)) {
                        west = Math.min(west, game().unitTable.getX(i));
                        east = Math.max(east, game().unitTable.getX(i));
                    }
                }
            }
            phone.release('5');
        }
        assertEquals(1, monsters());
        assertTrue(bar && numbers && combo);
        // Every unit seen in any frame must have stayed within x 60 to 322.
        assertTrue(west + " " + east, west >= 60 && east <= 322);
        assertEquals(2, game().gameStage.playerLevel);
        // Reaching level 2 adds 10 plus Format.getValue(84, 7) to maximum HP.
        assertEquals(maxHp + 10 + Format.getValue(84, 7), stat(12));
    }

    @Test
    public void aHitTakesTheAttackLessTheDefencePlusAChance() throws Exception {
        throughTheBarrier();
        int m = nearestMonster();
        // Strikes until the monster's bar first drops, so damage is read after the first round
        // that landed a hit.
        for (int round = 0; round < 60 && game().gameStage.barCurrent[m] == game().gameStage.barMax[m]; round++) {
            int x = game().unitTable.getX(m);
            phone.walkTo(x + (x > game().hudLayer.getX(0) ? -24 : 24));
            phone.key('5');
            phone.frames(3);
        }
        // base is attack (stat 4) minus the monster's tile (1, m, 3). A hit must fall in base to
        // base + 9, or 2 * base to 2 * base + 37. For example, attack 20 against 8 gives base 12,
        // so a hit is 12 to 21 or 24 to 61.
        int base = stat(4) - MapLoader.getTileAt(1, m, 3);
        int damage = game().gameStage.barMax[m] - game().gameStage.barCurrent[m];
        assertTrue(damage + " of " + base, damage >= base && damage <= base + 9 || damage >= 2 * base && damage <= 2 * base + 37);
    }

    @Test
    public void potionsAreDrunkByKeyAndByThemselvesWhenHpIsLow() throws Exception {
        // Walking to x 570 picks up one potion of each of kinds 0 and 1.
        phone.walkTo(570);
        assertEquals(1, game().gameStage.playerWallet.getCount(0));
        assertEquals(1, game().gameStage.playerWallet.getCount(1));
        MapLoader.setTileAt(3, 0, 2, 10);
        phone.key('3');
        // Key '3' uses potion 1, adding 30% of stat 13 to magic. With stat 13 at 50, magic goes
        // from 10 to 25. With none left, a second press changes nothing.
        assertEquals(10 + stat(13) * 30 / 100, stat(2));
        assertEquals(0, game().gameStage.playerWallet.getCount(1));
        phone.key('3');
        assertEquals(10 + stat(13) * 30 / 100, stat(2));
        MapLoader.setTileAt(3, 0, 0, stat(12) / 2);
        // Key '1' uses potion 0, adding 30% of maximum HP to the half set above.
        phone.key('1');
        assertEquals(stat(12) / 2 + stat(12) * 30 / 100, stat(0));
        assertEquals(0, game().gameStage.playerWallet.getCount(0));
        game().gameStage.playerWallet.add(0, 1);
        // At 10 HP, with one potion in hand, the game uses it by itself within three frames.
        MapLoader.setTileAt(3, 0, 0, 10);
        phone.frames(3);
        assertEquals(10 + stat(12) * 30 / 100, stat(0));
        assertEquals(0, game().gameStage.playerWallet.getCount(0));
    }

    @Test
    public void skillsCostMagicAndNeedTheirLine() throws Exception {
        int mp = stat(2);
        phone.key('*');
        // '*' puts the hero in state 37 and costs offsetForLevel(stat 3, 1) * 55 / 100 + 6 magic.
        assertEquals(37, game().hudLayer.getState(0));
        int cost = mp - stat(2);
        assertEquals(BattleUnit.offsetForLevel(stat(3), 1) * 55 / 100 + 6, cost);
        phone.frames(20);
        // '#' with too little magic shows a message and takes no magic.
        phone.key('#');
        assertTrue(phone.text().contains("Magic giá trị thấp hơn"));
        assertEquals(mp - cost, stat(2));
        MapLoader.setTileAt(3, 0, 2, mp);
        // With upgradeLevels[3] at 0, '9' spends nothing, while '7' still spends magic.
        game().gameStage.upgradeLevels[3] = 0;
        phone.key('9');
        assertEquals(mp, stat(2));
        phone.key('7');
        assertTrue(stat(2) < mp);
    }

    @Test
    public void pickupsChestSwitchSignAndPlatformDoWhatTheirKindDoes() throws Exception {
        // x 556 holds 100 gold. At 544, chest item 200 is in state 5, and '5' moves it to state 4.
        phone.walkTo(556);
        assertEquals(100, game().gameStage.playerWallet.getGold());
        assertTrue(phone.text().contains("Nhận100Vàng"));
        phone.walkTo(544);
        int chest = game().itemTable.indexOf((short) 200);
        assertEquals(5, game().itemTable.getState(chest));
        phone.key('5');
        phone.frames(4);
        assertEquals(4, game().itemTable.getState(chest));
        // x 500 brings the gold to 300, and x 488 must leave a status-bar entry in state 23.
        phone.walkTo(500);
        assertEquals(300, game().gameStage.playerWallet.getGold());
        phone.walkTo(488);
        boolean icon = false;
        for (int i = 0; i < 100; i++) {
            icon |= !game().statusBar.isEmpty(i) && game().statusBar.getState(i) == 23;
        }
        assertTrue(icon);
        throughTheBarrier();
        phone.walkTo(150);
        int platform = game().itemTable.indexOf((short) 60);
        // Waits at most 300 frames for platform item 60 to be in state 3 and within 6 px of the
        // hero. Only then does '2' set pendingMove and carry the hero along.
        for (int i = 0; i < 300 && (game().itemTable.getState(platform) != 3
                || Math.abs(game().itemTable.getX(platform) - game().hudLayer.getX(0)) > 6); i++) {
            phone.frames(1);
        }
        phone.key('2');
        for (int i = 0; i < 20 && !BattleUnit.pendingMove; i++) {
            phone.frames(1);
        }
        assertTrue(BattleUnit.pendingMove);
        int x = game().hudLayer.getX(0);
        phone.frames(5);
        assertTrue(game().hudLayer.getX(0) != x);
    }

    @Test
    public void moneyAndPotionsStopAtTheirCaps() throws Exception {
        // With gold at MAX_GOLD and 99 potions, the pickup at 556 adds neither.
        game().gameStage.playerWallet.setGold(GameScreen.MAX_GOLD);
        game().gameStage.playerWallet.add(0, 99);
        phone.walkTo(556);
        assertEquals(GameScreen.MAX_GOLD, game().gameStage.playerWallet.getGold());
        assertEquals(99, game().gameStage.playerWallet.getCount(0));
    }

    /** A drop lying on the ground (kind 20, not yet picked up), or -1. */
    private int lyingDrop() {
        for (int i = 0; i < 100; i++) {
            // A kind-20 entry counts as lying on the ground while its state is 4 or less.
            if (!game().statusBar.isEmpty(i) && game().statusBar.getKind(i) == 20 && game().statusBar.getState(i) <= 4) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void killedEnemiesDropTheirLoot() throws Exception {
        throughTheBarrier();
        int gold = game().gameStage.playerWallet.getGold();
        int potions = game().gameStage.playerWallet.getCount(0);
        int before = monsters();
        int drop = -1;
        // Strikes until a monster dies, polling for a lying drop after each frame. Once a drop is
        // found, the polling stops, but the rounds go on until the count falls.
        for (int round = 0; round < 60 && monsters() == before; round++) {
            int x = game().unitTable.getX(nearestMonster());
            phone.walkTo(x + (x > game().hudLayer.getX(0) ? -24 : 24));
            phone.press('5');
            for (int f = 0; f < 6 && drop < 0; f++) {
                phone.frames(1);
                drop = lyingDrop();
            }
            phone.release('5');
        }
        assertTrue(monsters() < before);
        assertTrue(drop >= 0);
        phone.walkTo(game().statusBar.getX(drop));
        phone.frames(3);
        assertTrue(game().statusBar.isEmpty(drop));
        // The drop must have given either 20 gold or one potion 0.
        assertTrue(game().gameStage.playerWallet.getGold() == gold + 20 || game().gameStage.playerWallet.getCount(0) == potions + 1);
    }

    @Test
    public void lootThatWouldLieInTheWallIsTakenAway() throws Exception {
        throughTheBarrier();
        int monster = nearestMonster();
        int before = monsters();
        // Every roll 0: the first drop group's gold, 16 px west of the monster, in the west wall.
        MainCanvas.random = new java.util.Random() {
            public int nextInt() {
                return 0;
            }
        };
        // The monster at x 8 has 1 left in its bar. The hero at 32 is flipped, as it is when a
        // target lies to the west, so one '5' kills it.
        game().unitTable.setPosition(monster, 8, 399);
        game().gameStage.barCurrent[monster] = 1;
        game().hudLayer.setPosition(0, 32, 399);
        game().hudLayer.setFlip(0, true);
        phone.key('5');
        phone.frames(5);
        assertEquals(before - 1, monsters());
        assertEquals(-1, lyingDrop());
    }

    private void die() throws Exception {
        // HP set to 0 and two frames must lead to screen mode 19.
        MapLoader.setTileAt(3, 0, 0, 0);
        phone.frames(2);
        assertEquals(19, GameScreen.screenMode);
    }

    private void toTheMenu() throws Exception {
        // Waits at most 40 frames for MainCanvas.state 2, then fails if it was not reached.
        for (int i = 0; i < 40 && MainCanvas.state != 2; i++) {
            phone.frames(1);
        }
        assertEquals(2, MainCanvas.state);
    }

    @Test
    public void deathOffersRevivalWithTheLeftSoftKey() throws Exception {
        die();
        // From mode 19, the left soft key gives state 4 with dialogArg 2, and the right soft key
        // then leads to the menu.
        phone.key(-6);
        assertEquals(4, MainCanvas.state);
        assertEquals(2, game().gameStage.dialogArg);
        phone.key(-7);
        toTheMenu();
    }

    @Test
    public void deathLeavesTheGameWithTheRightSoftKey() throws Exception {
        die();
        phone.key(-7);
        toTheMenu();
        // Leaving after death returns to the menu without quitting the application.
        assertFalse(phone.quit());
    }
}
