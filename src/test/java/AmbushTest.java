/*
 * Drives a real game to check an ambush area: the hero is placed near the area and walked in, then
 * the test reads the state of barrier item 300 and counts occupied unit slots. Moving about inside
 * the area afterwards must leave the count at four, with no second group.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** An ambush area: its group comes once a visit, the barriers close, and open again when it is beaten. */
public class AmbushTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Counts occupied slots among unit-table slots 0 to 29. Monsters and any other units all
     * count.
     */
    private int units() {
        int n = 0;
        for (int i = 0; i < 30; i++) {
            n += phone.canvas().unitTable.isEmpty(i) ? 0 : 1;
        }
        return n;
    }

    @Test
    public void theAreaSpawnsItsGroupOncePerVisit() throws Exception {
        phone = Phone.start(null, "PaidSmsNetwork");
        phone.newGame();
        phone.payTheGate();
        MainCanvas game = phone.canvas();
        game.hudLayer.setPosition(0, 740, 399);
        phone.walkTo(800);
        phone.waitFor(3);
        int barrier = game.itemTable.indexOf((short) 300);
        assertEquals(0, game.itemTable.getState(barrier));
        assertEquals(0, units());
        game.hudLayer.setPosition(0, 600, 300);
        phone.frames(3);
        assertEquals(4, units());
        assertEquals(2, game.itemTable.getState(barrier));
        game.hudLayer.setPosition(0, 700, 300);
        phone.frames(10);
        assertEquals(4, units());
    }
}
