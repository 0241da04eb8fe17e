/*
 * Runs the "rules" script's "main" entry through a Display for five ticks, with the test itself as
 * the listener whose runCommand and queryValue the script calls. Each command is logged with its
 * first two arguments, so the log shows which commands ran and in what order.
 */
import static org.junit.Assert.assertEquals;

import engine.core.ui.Display;
import engine.core.ui.DisplayListener;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The script engine: pending commands run again with their arguments, queries jump. */
public class ScriptTest implements DisplayListener {
    private final Display display = new Display(this, false, 3, 5, 5);
    private final StringBuffer log = new StringBuffer();
    private int pendingTicks;
    private int answer;

    public boolean runCommand(int command) {
        log.append(command).append(':').append(display.getValue(0)).append(display.getString(1)).append(' ');
        // Command 5 reports itself unfinished while the decremented counter stays at zero or
        // above. With 2 pending it returns false twice and true the third time, giving three
        // "5:7seven" entries.
        return command != 5 || --pendingTicks < 0;
    }

    public int queryValue(int query) {
        return query == 12 ? answer : -1;
    }

    public void paint(Graphics g) {
    }

    public void onTick(int ticks) {
    }

    private String run(int pending, int queryAnswer) throws Exception {
        pendingTicks = pending;
        answer = queryAnswer;
        display.loadScript("rules");
        display.startEntry("main");
        for (int i = 0; i < 5; i++) {
            display.tick();
        }
        return log.toString();
    }

    @Test
    public void pendingCommandRepeatsWithItsArgumentsThenTheScriptGoesOn() throws Exception {
        assertEquals("5:7seven 5:7seven 5:7seven 3:1 ", run(2, 0));
    }

    @Test
    public void queryJumpsAndGotoSkips() throws Exception {
        assertEquals("5:7seven 3:2 4:0 ", run(0, 1));
    }
}
