/*
 * Plays the game end to end through a Phone harness. Each test starts a phone with a named SMS
 * network implementation, presses keys, advances frames and walks the hero, then checks the static
 * quest Board, the wallet, map tiles and the text that scripts show. The phone field is set by
 * newGame or payTheGate at the start of every test and stopped after it. said() drains a running
 * script by gathering and answering each page until the game is playing again, so the next step
 * starts from a hero that can move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lib.game.quest.Board;

import org.junit.After;
import org.junit.Test;

/** NPCs, their scripts, and the quest board, played from a new game. */
public class QuestTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private MainCanvas game() {
        return phone.canvas();
    }

    private void newGame(String smsNetwork) throws Exception {
        phone = Phone.start(null, smsNetwork);
        phone.newGame();
        // Every test relies on a new game opening with quest 7 first on the board.
        assertEquals(7, Board.getLevel(0));
    }

    /** Talks (5) and pages through the script's text with 5 until it lets the hero go. */
    private String talk() throws Exception {
        phone.key('5');
        return said();
    }

    private String said() throws Exception {
        StringBuffer said = new StringBuffer();
        // The 40-step cap ends the loop even if a script never hands control back. Text is
        // appended on every step, so a page that stays up for several frames appears several
        // times.
        for (int i = 0; i < 40 && !phone.playing(); i++) {
            said.append(phone.text());
            // A waiting page needs 5 to go on; otherwise one frame lets the script advance by
            // itself.
            if (CommandRunner.textWaiting) {
                phone.key('5');
            } else {
                phone.frames(1);
            }
        }
        return said.toString();
    }

    @Test
    public void talkingPlaysTheScriptPagedWithFiveAndSkippedWithTheRightSoftKey() throws Exception {
        newGame("SmsNetwork");
        phone.walkTo(165);
        phone.key('5');
        phone.frames(3);
        assertTrue(CommandRunner.textWaiting && game().gameStage.showDialog);
        String first = phone.text().toString();
        assertTrue(first, first.contains("Game:"));
        phone.key('5');
        String second = phone.text().toString();
        assertFalse(second.equals(first));
        // -7 ends the script without paging. The hero must then walk past its old x, which proves
        // control came back.
        phone.key(-7);
        phone.frames(3);
        assertTrue(phone.playing());
        int x = game().hudLayer.getX(0);
        assertTrue(phone.walkTo(x + 20) > x);
    }

    @Test
    public void theSaveNpcSaves() throws Exception {
        newGame("SmsNetwork");
        phone.walkTo(176);
        phone.walkTo(300);
        phone.walkTo(300);
        // Record 1 of store 1 starts with -1 before any save, and holds something else once the
        // NPC at 300 is spoken to.
        assertEquals(-1, ByteUtil.readRecord((byte) 1, 1)[0]);
        phone.key('5');
        assertTrue(phone.text().contains("Lưu trữ thành công"));
        assertFalse(ByteUtil.readRecord((byte) 1, 1)[0] == -1);
    }

    @Test
    public void theHealerWantsAThousandGoldThenHealsForIt() throws Exception {
        newGame("SmsNetwork");
        phone.walkTo(176);
        phone.walkTo(228);
        assertEquals(0, game().gameStage.playerWallet.getGold());
        assertTrue(talk().contains("Cần 1000 vàng."));
        phone.walkTo(256);
        assertEquals(1000, game().gameStage.playerWallet.getGold());
        // Puts tile 10 at layer 3, cell (0, 0) so the heal can be seen: declining with -7 leaves
        // it at 10, while accepting with -6 makes it equal to the tile at (0, 12) and takes all
        // 1000 gold.
        MapLoader.setTileAt(3, 0, 0, 10);
        phone.key('5');
        phone.frames(2);
        assertEquals(27, GameScreen.screenMode);
        phone.key(-7);
        assertTrue(said().contains("Hẹn gặp lại."));
        assertEquals(10, MapLoader.getTileAt(3, 0, 0));
        phone.key('5');
        phone.frames(2);
        phone.key(-6);
        assertTrue(said().contains("Đã hồi phục!"));
        assertEquals(MapLoader.getTileAt(3, 0, 12), MapLoader.getTileAt(3, 0, 0));
        assertEquals(0, game().gameStage.playerWallet.getGold());
    }

    /** Fights the monsters of layer 1 until the first quest on the board is no longer questId. */
    private void killFor(int questId) throws Exception {
        for (int round = 0; round < 40 && Board.getLevel(0) == questId; round++) {
            int nearest = -1;
            // Among the 30 unit slots, picks the occupied one nearest the hero on x whose layer 1
            // tile value is not 13. The strict comparison keeps the first match on ties.
            for (int i = 0; i < 30; i++) {
                if (!game().unitTable.isEmpty(i) && MapLoader.getTileValue(1, i, 0) != 13
                        && (nearest < 0 || Math.abs(game().unitTable.getX(i) - game().hudLayer.getX(0))
                        < Math.abs(game().unitTable.getX(nearest) - game().hudLayer.getX(0)))) {
                    nearest = i;
                }
            }
            int target = game().unitTable.getX(nearest);
            // Stops 24 pixels short on the near side: a target at 400 with the hero at 300 gives
            // walkTo(376).
            phone.walkTo(target + (target > game().hudLayer.getX(0) ? -24 : 24));
            // Holding 5 for 12 frames attacks; said() then drains any script the hit started.
            phone.press('5');
            phone.frames(12);
            phone.release('5');
            said();
        }
    }

    /** Pays for the way east at map 0's gate (the SMS network paid, for this test alone), to map 2. */
    private void payTheGate() throws Exception {
        newGame("PaidSmsNetwork");
        phone.payTheGate();
        assertEquals(1, game().gameStage.flags[15]);
        assertEquals(2, game().gameStage.currentMap);
    }

    private String waitFor(int map) throws Exception {
        String said = phone.waitFor(map);
        assertEquals(map, game().gameStage.currentMap);
        return said;
    }

    @Test
    public void aQuestOfEachKindIsTakenShowsItsProgressCompletesAndLeavesTheBoard() throws Exception {
        payTheGate();
        phone.walkTo(170);
        // Walking to 170 on map 2 puts quest 8 on the board as the only active quest; killing its
        // monsters moves the board to quest 11, whose progress reads "1/2" at x 700.
        assertTrue(said().contains("Vùng đất phía đông"));
        assertEquals(8, Board.getLevel(0));
        assertEquals(1, Board.getActiveCount());
        killFor(8);
        assertEquals(11, Board.getLevel(0));
        phone.walkTo(700);
        assertTrue(phone.text().contains("1/2"));
        int potions = game().gameStage.playerWallet.getCount(0);
        phone.walkTo(720);
        // 6 stays held, frame by frame for up to 20 frames, until the completion text appears.
        phone.press('6');
        boolean done = false;
        for (int i = 0; i < 20 && !done; i++) {
            phone.frames(1);
            done = phone.text().contains("Nhiệm vụ hoàn tất");
        }
        phone.release('6');
        assertTrue(done);
        said();
        assertEquals(13, Board.getLevel(0));
        // Completing quest 11 gives three more of wallet item 0 and makes quest 13 next.
        assertEquals(potions + 3, game().gameStage.playerWallet.getCount(0));
        phone.walkTo(300);
        assertTrue(talk().contains("Lữ khách"));
        // The NPC at 300 takes the hero to map 0, where quest 17 is the single active quest.
        waitFor(0);
        assertEquals(17, Board.getLevel(0));
        assertEquals(1, Board.getActiveCount());
    }

    @Test
    public void theNpcsOfTheWayHomeTakeTheHeroHome() throws Exception {
        payTheGate();
        phone.walkTo(40);
        phone.key('5');
        waitFor(0);
        assertEquals(16, game().hudLayer.getX(0));
    }

    /** Plays a quest's completion script, as the game does when the quest is done. */
    private void complete(int questId) throws Exception {
        CommandRunner.scriptRunning = true;
        game().scriptPlayer.startScript("quest", String.valueOf(questId));
    }

    @Test
    public void storyScenesMoveTheHeroToTheirMapsAndPlaces() throws Exception {
        newGame("SmsNetwork");
        // The first quest is marked done on the board before its completion script plays.
        Board.complete(0);
        complete(13);
        waitFor(0);
        // Quest 13's script puts the hero at x 448 on map 0 with upgrade 0 still at zero. Quest
        // 19's moves the hero to (64, 383) on map 31 and raises that upgrade to 1.
        assertEquals(448, game().hudLayer.getX(0));
        assertEquals(0, game().gameStage.upgradeLevels[0]);
        assertEquals(17, Board.getLevel(0));
        Board.complete(0);
        complete(19);
        assertTrue(waitFor(31).contains("Vách đá"));
        assertEquals(64, game().hudLayer.getX(0));
        assertEquals(383, game().hudLayer.getY(0));
        assertEquals(1, game().gameStage.upgradeLevels[0]);
        complete(26);
        StringBuffer scenes = new StringBuffer();
        // Quest 26 plays several scenes. Each waiting page is logged as map@x, e.g. "54@400 ", for
        // up to 200 steps or until MainCanvas.state becomes 4.
        for (int i = 0; i < 200 && MainCanvas.state != 4; i++) {
            if (CommandRunner.textWaiting) {
                scenes.append(game().gameStage.currentMap).append('@').append(game().hudLayer.getX(0)).append(' ');
                phone.key('5');
            } else {
                phone.frames(1);
            }
        }
        assertTrue(scenes.toString(), scenes.toString().contains("54@400 ") && scenes.toString().contains("58@192 "));
        assertEquals(1, game().gameStage.dialogArg);
        phone.key(-7);
        phone.frames(3);
        assertEquals(21, Board.getLevel(Board.getActiveCount() - 1));
    }

    @Test
    public void queriesAnswerFromTheGame() throws Exception {
        newGame("SmsNetwork");
        CommandRunner scripts = game().scriptPlayer;
        // Query 12 follows skipFlag and query 20 follows flags[0], each answering 0 or 1.
        assertEquals(0, scripts.queryValue(12));
        game().gameStage.skipFlag = true;
        assertEquals(1, scripts.queryValue(12));
        assertEquals(0, scripts.queryValue(20));
        game().gameStage.flags[0] = 1;
        assertEquals(1, scripts.queryValue(20));
        // Each row is {map, score, expected answer of query 24}. On map 64 a score of 500 gives 0
        // and 501 gives 1. Map 70 reaches 4 at 4001, and map 76 goes from 4 at 6000 to 5 at 6001.
        // Map 31 gives 0 even at 9000.
        int[][] brackets = {{64, 500, 0}, {64, 501, 1}, {64, 2500, 2}, {64, 4000, 3}, {64, 9000, 4},
            {70, 1000, 1}, {70, 4001, 4}, {76, 6000, 4}, {76, 6001, 5}, {31, 9000, 0}};
        for (int i = 0; i < brackets.length; i++) {
            game().gameStage.currentMap = brackets[i][0];
            GameScreen.scoreValue = brackets[i][1];
            assertEquals(brackets[i][0] + "/" + brackets[i][1], brackets[i][2], scripts.queryValue(24));
        }
    }

    @Test
    public void theQuestScreenShowsTheQuest() throws Exception {
        newGame("SmsNetwork");
        // -7, then 8, 8 and 5, opens screen mode 13 with the current quest's text.
        phone.key(-7);
        phone.key('8');
        phone.key('8');
        phone.key('5');
        assertEquals(13, GameScreen.screenMode);
        String shown = phone.text().toString();
        assertTrue(shown, shown.contains("Phía đông") && shown.contains("Hãy đi đến vùng đất"));
    }
}
