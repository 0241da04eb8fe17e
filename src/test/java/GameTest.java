/*
 * Starts a fresh Phone for each test and drives the game by keys. It covers the menu route into a
 * new game, movement read through hero x, y and state (tile (3, 0, 0)), an exit west of map 0, and
 * the in-game menu. Polling loops have caps, so a stalled game fails an assertion instead of
 * hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.world.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A new game from the menu: the opening, the hero in the player's hands, exits, the in-game menu. */
public class GameTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private MainCanvas game() {
        return phone.canvas();
    }

    private int heroX() {
        return game().hudLayer.getX(0);
    }

    private int heroY() {
        return game().hudLayer.getY(0);
    }

    private static int heroState() {
        return MapLoader.getTileValue(3, 0, 0);
    }

    @Test
    public void newGamePlaysTheOpeningAndHandsOverTheHero() throws Exception {
        phone.toMenu();
        phone.key('5');
        phone.key(-6);
        boolean loading = false;
        // MainCanvas.state 1 must be seen at least once before any text is waiting.
        for (int i = 0; i < 60 && !CommandRunner.textWaiting; i++) {
            loading |= MainCanvas.state == 1;
            phone.frames(1);
        }
        assertTrue(loading);
        assertEquals(58, game().gameStage.currentMap);
        assertTrue(game().gameStage.showDialog);
        assertTrue(phone.text().toString().contains("Bóng tối"));
        // The right soft key sets skipFlag. Any text still shown is then dismissed with '5' until
        // play resumes.
        phone.key(-7);
        assertTrue(game().gameStage.skipFlag);
        for (int i = 0; i < 200 && !phone.playing(); i++) {
            if (CommandRunner.textWaiting) {
                phone.key('5');
            } else {
                phone.frames(1);
            }
        }
        assertTrue(phone.playing());
        assertEquals(0, game().gameStage.currentMap);
        assertEquals(16, heroX());
        // Pixel (46, BAR_BASE + 7) must show 0xED145B once the hero is handed over.
        assertEquals(0xED145B, phone.pixel(46, GameScreen.BAR_BASE + 7));
    }

    /** Holds a key for some frames; returns the lowest y (highest point) and the states seen. */
    private String hold(int key, int frames, int[] top) throws Exception {
        // Starts with a comma and follows each value with one, so callers can match ",n," without
        // hitting part of a longer number.
        StringBuffer states = new StringBuffer(",");
        phone.press(key);
        for (int i = 0; i < frames; i++) {
            phone.frames(1);
            top[0] = Math.min(top[0], heroY());
            states.append(heroState()).append(',');
        }
        phone.release(key);
        return states.toString();
    }

    @Test
    public void heroJumpsWalksFallsClimbsStopsAndFights() throws Exception {
        phone.newGame();
        int[] top = {heroY()};
        // Holding '5' must show state 2 and later state 3. Holding '2' then shows state 4, rises
        // above 351 and leaves the hero at 351.
        assertTrue(hold('5', 14, top).matches(".*,2,.*,3,.*"));
        phone.frames(6);
        assertTrue(hold('2', 12, top).contains(",4,"));
        assertTrue(top[0] < 351);
        assertEquals(351, heroY());
        // Walking east from 351 shows states 1 and 5, and eight frames later the hero is back at
        // 399.
        String states = hold('6', 16, top);
        assertTrue(states, states.contains(",1,") && states.contains(",5,"));
        phone.frames(8);
        assertEquals(399, heroY());
        top[0] = heroY();
        // From the ground, a 30-frame walk east peaks at exactly 383, passes through state 5 and
        // ends at 399.
        states = hold('6', 30, top);
        assertEquals(states, 383, top[0]);
        assertTrue(states.contains(",5,"));
        assertEquals(399, heroY());
        hold('6', 30, top);
        // Another 30 frames end at a wall before x 320. Five more frames must not move the hero,
        // and the view must have scrolled right.
        int wall = heroX();
        assertTrue(wall < 320);
        hold('6', 5, top);
        assertEquals(wall, heroX());
        assertTrue(MapView.getViewX() > 0);
    }

    @Test
    public void walkingIntoAnExitLoadsTheNextMap() throws Exception {
        phone.newGame();
        boolean fade = false;
        boolean loading = false;
        phone.press('4');
        // Holds '4' until map 0 is left, at most 60 frames.
        for (int i = 0; i < 60 && game().gameStage.currentMap == 0; i++) {
            phone.frames(1);
        }
        phone.release('4');
        for (int i = 0; i < 60 && !phone.playing(); i++) {
            // Mode 3 and MainCanvas.state 1 must each be seen during the change. The hero then
            // arrives at (608, 399) on map 58.
            fade |= GameScreen.screenMode == 3;
            loading |= MainCanvas.state == 1;
            phone.frames(1);
        }
        assertTrue(fade && loading);
        assertEquals(58, game().gameStage.currentMap);
        assertEquals(608, heroX());
        assertEquals(399, heroY());
    }

    @Test
    public void inGameMenuOpensItsScreensAndQuitsToTheMainMenu() throws Exception {
        phone.newGame();
        // The left soft key opens the menu, and '5' on its first entry resumes. '8' then '5' opens
        // mode 7, the next entry toggles music with the left soft key, and the one after opens
        // mode 29, whose left soft key returns to the main menu.
        phone.key(-6);
        assertTrue(phone.text().contains("继续游戏"));
        phone.key('5');
        assertEquals(0, GameScreen.screenMode);
        phone.key(-6);
        phone.key('8');
        phone.key('5');
        assertEquals(7, GameScreen.screenMode);
        phone.key(-7);
        phone.key('8');
        phone.key('5');
        boolean music = MainCanvas.musicEnabled;
        phone.key(-6);
        assertEquals(!music, MainCanvas.musicEnabled);
        phone.key(-7);
        phone.key('8');
        phone.key('5');
        assertEquals(29, GameScreen.screenMode);
        phone.key(-6);
        for (int i = 0; i < 40 && MainCanvas.state != 2; i++) {
            phone.frames(1);
        }
        // The first entry's colour at (88, 190) shows the main menu is back.
        assertEquals(MenuTest.NEW_GAME, phone.pixel(88, 190));
    }
}
