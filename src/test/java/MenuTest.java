/*
 * Each test starts a Phone, goes to the main menu and checks the first entry's colour at (88,
 * 190). The entry in focus is read from that pixel throughout. open moves right with '6' and opens
 * with '5'. The tests then read the screen's text lines and the Phone's quit and platform-request
 * records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu's entries, reached as a player reaches them (a later start opens on the menu). */
public class MenuTest {
    /** Colours of the entries' placeholder images, in menu order. */
    static final int NEW_GAME = 0x5080C0;
    static final int CONTINUE = 0x50A060;
    static final int MORE_GAMES = 0xA05080;
    static final int EXIT = 0xA04040;
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = Phone.start();
        phone.toMenu();
        assertEquals(NEW_GAME, phone.pixel(88, 190));
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * The tests below open 0 new game, 1 continue, 2 more games, 3 settings, 4 help, 5 game info
     * and 6 exit.
     */
    private void open(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            phone.key('6');
        }
        phone.key('5');
    }

    @Test
    public void stepsThroughTheEntriesAndWraps() throws Exception {
        // '4' from the first entry wraps to the last, and '6' wraps back. Keys -4 and -3 step
        // right and left the same way.
        phone.key('4');
        assertEquals(EXIT, phone.pixel(88, 190));
        phone.key('6');
        assertEquals(NEW_GAME, phone.pixel(88, 190));
        phone.key(-4);
        assertEquals(CONTINUE, phone.pixel(88, 190));
        phone.key(-3);
        assertEquals(NEW_GAME, phone.pixel(88, 190));
    }

    @Test
    public void continueWithoutSaveSaysSoAndGoesBack() throws Exception {
        open(1);
        assertTrue(phone.text().contains("Không lưu trữ"));
        phone.key(-7);
        // The right soft key returns to the menu with focus still on the entry that was opened.
        assertEquals(CONTINUE, phone.pixel(88, 190));
    }

    @Test
    public void settingsToggleTheMusic() throws Exception {
        open(3);
        boolean music = MainCanvas.musicEnabled;
        // The left soft key flips the setting and its label. The right soft key closes the screen,
        // so no text remains.
        assertTrue(phone.text().contains(music ? "Âm thanh: On" : "Âm thanh: Off"));
        phone.key(-6);
        assertTrue(phone.text().contains(music ? "Âm thanh: Off" : "Âm thanh: On"));
        phone.key(-7);
        assertTrue(phone.text().isEmpty());
    }

    @Test
    public void helpPagesWithTwoAndEight() throws Exception {
        open(4);
        List<String> first = phone.text();
        // The page line reads "1 / N". '8' goes forward a page and '2' goes back.
        assertTrue(first.toString(), first.contains("1 / " + pages(first)));
        phone.key('8');
        assertTrue(phone.text().contains("2 / " + pages(first)));
        phone.key('2');
        assertTrue(phone.text().contains("1 / " + pages(first)));
        phone.key(-7);
        assertTrue(phone.text().isEmpty());
    }

    /**
     * Finds the first line starting with "1 / " and parses the total after it. With no such line,
     * the result is -1 and the checks above fail.
     */
    private static int pages(List<String> text) {
        for (String s : text) {
            if (s.startsWith("1 / ")) {
                return Integer.parseInt(s.substring(4));
            }
        }
        return -1;
    }

    @Test
    public void gameInfoShowsItsText() throws Exception {
        open(5);
        List<String> text = phone.text();
        assertTrue(text.contains("Game On"));
        assertTrue(text.toString(), text.toString().contains("gameforum.example"));
        phone.key(-7);
        assertTrue(phone.text().isEmpty());
    }

    @Test
    public void moreGamesAsksForThePageAndQuits() throws Exception {
        // The right soft key declines the offer. Reopening and pressing the left soft key sends
        // one platform request and quits.
        open(2);
        assertTrue(phone.text().contains("Thêm Trò chơi"));
        phone.key(-7);
        assertEquals(MORE_GAMES, phone.pixel(88, 190));
        phone.key('5');
        phone.key(-6);
        assertEquals("[http://gameforum.example]", phone.platformRequests.toString());
        assertTrue(phone.quit());
    }

    @Test
    public void exitWarnsThenQuits() throws Exception {
        // The right soft key cancels without quitting, and the left soft key confirms the quit.
        open(6);
        assertTrue(phone.text().contains("Cho dù trong trò chơi vẫn thoát"));
        phone.key(-7);
        assertFalse(phone.quit());
        assertEquals(EXIT, phone.pixel(88, 190));
        phone.key('5');
        phone.key(-6);
        assertTrue(phone.quit());
    }

    @Test
    public void newGameWarnsAndGoesBack() throws Exception {
        open(0);
        assertTrue(phone.text().contains("Trò chơi sẽ bắt đầu lại"));
        phone.key(-7);
        assertEquals(NEW_GAME, phone.pixel(88, 190));
    }
}
