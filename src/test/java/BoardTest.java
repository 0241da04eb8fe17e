/*
 * Exercises the static quest Board on its own. Each test resets it with Board.init(30, 5, 10).
 * take marks a quest, loads its data from /mission.dat and accepts it. The tests then feed events
 * (submit, talkTo, checkArrival) and read progress and states. Only the save test starts a Phone,
 * and it stops it in finally.
 */
import static org.junit.Assert.assertEquals;

import lib.game.quest.Board;

import org.junit.Before;
import org.junit.Test;

/** The quest board's rules, on the quests of /mission.dat: progress, completion, saving. */
public class BoardTest {
    @Before
    public void emptyBoard() throws Exception {
        Board.init(30, 5, 10);
    }

    private static void take(int questId) {
        // State is set to 1 before loading and accepting. The tests below see 1 while a quest runs
        // and 3 once its goal is met.
        Board.setState(questId, (byte) 1);
        Board.loadQuest("/mission.dat", questId);
        Board.accept(questId);
    }

    @Test
    public void killsCountUpToTheGoal() {
        take(8);
        // Submitting 3 changes nothing for quest 8, while each 4 adds one. The next two 4s reach
        // the goal and state 3, after which findEntry(0, 0, 4) gives 1 instead of 0.
        Board.submit(3);
        assertEquals(0, Board.getEntryProgress(0, 0));
        Board.submit(4);
        assertEquals(1, Board.getEntryProgress(0, 0));
        assertEquals(1, Board.getState(8));
        assertEquals(0, Board.findEntry(0, 0, 4));
        Board.submit(4);
        Board.submit(4);
        assertEquals(2, Board.getEntryProgress(0, 0));
        assertEquals(3, Board.getState(8));
        assertEquals(1, Board.findEntry(0, 0, 4));
        assertEquals(-1, Board.findEntry(0, 0, 5));
    }

    @Test
    public void talkingCountsOnlyForATalkQuestFirstAndDeliversAtThatNpc() {
        take(13);
        take(17);
        // Talking to 14 leaves quest 17 at state 1, whereas talking to 13 completes quest 13.
        // Delivery then counts only at 13.
        Board.talkTo(14);
        assertEquals(1, Board.getState(17));
        Board.talkTo(13);
        assertEquals(3, Board.getState(13));
        assertEquals(0, Board.checkDelivery(null, 0, 0, 14));
        assertEquals(1, Board.checkDelivery(null, 0, 0, 13));
        // Completing slot 0 removes quest 13, so quest 17 moves into slot 0 and slot 1 reads -1.
        Board.complete(0);
        assertEquals(17, Board.getLevel(0));
        assertEquals(1, Board.getActiveCount());
        assertEquals(-1, Board.getLevel(1));
    }

    @Test
    public void arrivingWithinATileOfThePlaceOnItsMap() {
        take(7);
        // Neither of the first two calls moves quest 7 on; only the call with (2, 0, 11, 23) does.
        Board.checkArrival(3, 0, 10, 24);
        Board.checkArrival(2, 0, 12, 24);
        assertEquals(1, Board.getState(7));
        Board.checkArrival(2, 0, 11, 23);
        assertEquals(3, Board.getState(7));
    }

    @Test
    public void aQuestOnTheBoardIsNotTakenTwice() {
        take(11);
        // Taking quest 11 a second time still leaves a single active entry.
        take(11);
        assertEquals(1, Board.getActiveCount());
        assertEquals("Tìm bùa", Board.getTitle(0));
        assertEquals("quest", Board.getScriptName(0));
        assertEquals("11", Board.getScriptKey(0));
    }

    @Test
    public void savedBoardLoadsBack() throws Exception {
        Phone phone = Phone.start();
        try {
            take(8);
            take(11);
            Board.submit(4);
            Board.setState(7, (byte) 3);
            Board.save(0);
            // Re-initialising wipes the board, so everything load(0) brings back must come from
            // what save(0) stored.
            Board.init(30, 5, 10);
            Board.load(0);
            assertEquals(2, Board.getActiveCount());
            assertEquals(11, Board.getLevel(1));
            assertEquals(1, Board.getEntryProgress(0, 0));
            assertEquals(3, Board.getState(7));
        } finally {
            phone.stop();
        }
    }
}
