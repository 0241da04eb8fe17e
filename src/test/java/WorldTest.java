/*
 * Checks the world rules with no game running: an Actor table steps one sprite through an
 * animation, and MapView answers cell and exit lookups for map 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import game.world.Actor;
import game.world.MapView;
import lib.map.ResourceLoader;

import org.junit.Test;

/** The rules under the hero's moves: animation steps and their end, map cells and exits. */
public class WorldTest {
    private int ends;

    /** A sprite of the hero's kind in its jump (animation 4: seven one-tick steps, 3 across, 56 up). */
    private int[] jump(boolean facingLeft) {
        ResourceLoader.register((short) 200, "hero", 0);
        // Counting executeOrder calls tells how many times the animation reported its end.
        Actor table = new Actor(false) {
            public void executeOrder(int i) {
                ends++;
            }
        };
        int i = table.spawn(100, 200, (short) 200, (byte) 0, (byte) 0, facingLeft, "", (byte) 0, (byte) 0, (byte) 4, (short) 1);
        for (int tick = 0; tick < 7; tick++) {
            table.takeTurn(i);
        }
        return new int[]{table.getX(i), table.getY(i), table.getState(i)};
    }

    @Test
    public void animationMovesTheSpriteAndEndsOnce() {
        // Seven steps move the sprite 21 right (7 × 3) and 56 up, from (100, 200) to (121, 144),
        // with the state still 4. Facing left gives 100 − 21 = 79.
        assertArrayEquals(new int[]{121, 144, 4}, jump(false));
        assertEquals(1, ends);
    }

    @Test
    public void mirroredSpriteMovesTheOtherWay() {
        assertEquals(79, jump(true)[0]);
    }

    @Test
    public void cellsOfTheMapAndOutsideIt() {
        MapView.load((short) 0, (byte) 0);
        assertEquals(3, MapView.getCell(40, 355));
        assertEquals(2, MapView.getCell(130, 390));
        assertEquals(1, MapView.getCell(150, 390));
        assertEquals(0, MapView.getCell(100, 390));
        // Left of the map and below it read as cell 1; y 480 is past 30 rows of 16 pixels. Above
        // the map reads as 0.
        assertEquals(1, MapView.getCell(-1, 100));
        assertEquals(0, MapView.getCell(100, -5));
        assertEquals(1, MapView.getCell(100, 30 * 16));
    }

    @Test
    public void exitsHoldTheirTilesBoundsIncluded() {
        MapView.load((short) 0, (byte) 0);
        assertArrayEquals(new short[]{21, 0, 3, 0, 3, 58, 1}, MapView.getExit((byte) 0));
        // Exit bounds are inclusive. x 15 is the last pixel of column 0 and y 336 the first of row
        // 21, while x 16 or y 335 falls outside, where findExit's first value is -1.
        assertArrayEquals(new short[]{58, 1}, MapView.findExit(15, 399));
        assertArrayEquals(new short[]{58, 1}, MapView.findExit(0, 21 * 16));
        assertEquals(-1, MapView.findExit(16, 399)[0]);
        assertEquals(-1, MapView.findExit(5, 21 * 16 - 1)[0]);
    }
}
