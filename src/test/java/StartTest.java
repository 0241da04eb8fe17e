/*
 * Starts the program fresh and follows it screen by screen through pixels and shown text. It
 * checks the splash colour, waits up to 80 frames for the music question, accepts it with -6, and
 * reaches the main menu with '3'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The first start of the program: splash, music question, title, main menu. */
public class StartTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void splashThenMusicQuestionThenTitleThenMenu() throws Exception {
        phone = Phone.start();
        assertEquals(0xF0F0F0, phone.pixel(88, 110));
        for (int i = 0; i < 80 && !phone.text().contains("Không"); i++) {
            phone.frames(1);
        }
        assertTrue(phone.text().contains("Có"));
        phone.key(-6);
        assertTrue(MainCanvas.musicEnabled);
        assertTrue(phone.text().isEmpty());
        assertEquals(0x203050, phone.pixel(2, 2));
        phone.key('3');
        assertEquals(MenuTest.NEW_GAME, phone.pixel(88, 190));
    }
}
