/*
 * Checks the arenas end to end through the Phone harness. Helpers walk the hero to a master and
 * accept with the left soft key (-6), then wait for the arena's map. The tests then change game
 * state directly (wallet, tiles, a boss's bar) and assert screen modes, score values and where the
 * hero ends up. Each test starts its own Phone, and stop closes it after the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The arenas: their masters' offers, the rules inside, the bosses and the score screen. */
public class ArenaTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private GameScreen stage() {
        return phone.canvas().gameStage;
    }

    /** Talks to arena master npc (30, 31 or 32) in the town. */
    private void askMaster(int x) throws Exception {
        // Puts the hero 30 px west of the master at y 399, so walkTo has only a short way to go
        // before '5' talks.
        phone.canvas().hudLayer.setPosition(0, x - 30, 399);
        phone.walkTo(x);
        phone.key('5');
        phone.frames(2);
    }

    private void enterFirstArena() throws Exception {
        phone = Phone.start();
        phone.newGame();
        askMaster(640);
        // The first master gives mode 20, and the masters at 690 and 740 give 21 and 22, as the
        // test below expects.
        assertEquals(20, GameScreen.screenMode);
        phone.key(-6);
        phone.waitFor(59);
        assertEquals(59, stage().currentMap);
        assertTrue(phone.canvas().hudLayer.arenaMode);
    }

    /** Walks through the arena's maps to map. */
    private void onTo(int map) throws Exception {
        // Capped at ten passes, so a map that never changes ends the loop instead of hanging. Each
        // pass walks from x 350 to 383 and waits for the next map number.
        for (int i = 0; i < 10 && stage().currentMap < map; i++) {
            int next = stage().currentMap + 1;
            phone.canvas().hudLayer.setPosition(0, 350, 399);
            phone.walkTo(383);
            phone.waitFor(next);
        }
    }

    @Test
    public void mastersOfferTheirArenasAndTheRightSoftKeyDeclines() throws Exception {
        phone = Phone.start();
        phone.newGame();
        askMaster(690);
        assertEquals(21, GameScreen.screenMode);
        phone.key(-7);
        phone.frames(5);
        assertEquals(0, stage().currentMap);
        assertEquals(0, GameScreen.screenMode);
        askMaster(740);
        assertEquals(22, GameScreen.screenMode);
        phone.key(-6);
        phone.waitFor(71);
        assertEquals(71, stage().currentMap);
        // After accepting at the third master, the hero must stand at x 16 on map 71.
        assertEquals(16, phone.canvas().hudLayer.getX(0));
    }

    @Test
    public void insideTheWayBackIsShutAndPotionsScore() throws Exception {
        enterFirstArena();
        // Walking 50 px past the west edge must not change the map while inside an arena.
        phone.walkTo(-50);
        phone.frames(10);
        assertEquals(59, stage().currentMap);
        stage().playerWallet.add(0, 1);
        // One potion in the wallet and tile (3, 0, 0) lowered to 5 give the next frames something
        // to act on. The score must then read 30 with no extra ticks.
        MapLoader.setTileAt(3, 0, 0, 5);
        phone.frames(3);
        assertEquals(30, GameScreen.scoreValue);
        assertEquals(0, GameScreen.extraTicks);
    }

    @Test
    public void aBossKillPlaysItsScriptAndTheScoreScreenLeadsHome() throws Exception {
        enterFirstArena();
        onTo(64);
        phone.frames(5);
        assertTrue(GameScreen.extraTicks > 0);
        // The unit slot with id 0 is taken as the boss. Its current bar is set to 1, so a single
        // landed hit ends it.
        int boss = phone.canvas().unitTable.indexOf((short) 0);
        stage().barCurrent[boss] = 1;
        StringBuffer said = new StringBuffer();
        // Runs at most 60 rounds until mode 16. Waiting text is collected and dismissed with '5'.
        // A boss still present and not of tile value 13 is approached and struck. Otherwise the
        // game just advances one frame.
        for (int i = 0; i < 60 && GameScreen.screenMode != 16; i++) {
            if (CommandRunner.textWaiting) {
                said.append(phone.text());
                phone.key('5');
            } else if (!phone.canvas().unitTable.isEmpty(boss) && MapLoader.getTileValue(1, boss, 0) != 13) {
                // Face to face with the boss, 28 px off on the hero's side, and a strike played out.
                int x = phone.canvas().unitTable.getX(boss);
                // For example, with the boss at x 200 and the hero at 100, side is -1. The hero is
                // then placed at 172, unflipped. A boss to the west gives side 1 and a flipped
                // hero east of it.
                int side = x > phone.canvas().hudLayer.getX(0) ? -1 : 1;
                phone.canvas().hudLayer.setPosition(0, x + 28 * side, 399);
                phone.canvas().hudLayer.setFlip(0, side > 0);
                phone.key('5');
                phone.frames(6);
            } else {
                phone.frames(1);
            }
        }
        assertEquals(16, GameScreen.screenMode);
        assertEquals(1, stage().achievements[12]);
        assertEquals(1, stage().flags[7]);
        // 1210 is the expected final score, and the score screen must also show it as text.
        assertEquals(1210, GameScreen.scoreValue);
        assertTrue(said.toString(), said.toString().contains("Đã hạ trùm đấu trường!") && said.toString().contains("Hạng 2"));
        assertTrue(phone.text().contains("1210"));
        phone.key(-6);
        phone.waitFor(0);
        // The left soft key on the score screen leads back to map 0 with the hero at (976, 399).
        assertEquals(976, phone.canvas().hudLayer.getX(0));
        assertEquals(399, phone.canvas().hudLayer.getY(0));
    }
}
