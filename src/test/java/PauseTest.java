/*
 * Drives the pause grid through the phone harness and checks what each of its screens shows and
 * changes. Each test starts a new game, taps keys through Phone, and reads GameScreen's static
 * screenMode and the stage's fields, or the text and digits drawn on the next frame. The grid's
 * cells are reached from cell 0 by '8' and '6' presses after the right soft key. The save tests
 * check the record layout and restart the program on the same in-memory record store. Each test
 * leaves the phone for stop to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import lib.game.item.data.Format;
import lib.game.quest.Board;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

/** The pause grid (right soft key in the game) and its screens, the goods, saving and continuing. */
public class PauseTest {
    private static final int PANEL_X = 3;
    private static final int PANEL_Y = 10;
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    private GameScreen stage() {
        return phone.canvas().gameStage;
    }

    private void newGame() throws Exception {
        phone = Phone.start();
        phone.newGame();
    }

    /** Picks up the bag of 1000 gold by the healer in the town. */
    private void takeTheGold() throws Exception {
        // Two walks, not one, so the hero passes the healer's spot on the way back; the assertion
        // fixes the wallet at exactly 1000 afterwards, which later tests' prices rely on.
        phone.walkTo(176);
        phone.walkTo(260);
        assertEquals(1000, stage().playerWallet.getGold());
    }

    /** Opens cell row * 3 + col of the pause grid. */
    private void open(int row, int col) throws Exception {
        phone.key(-7);
        for (int i = 0; i < row; i++) {
            phone.key('8');
        }
        for (int i = 0; i < col; i++) {
            phone.key('6');
        }
        phone.key('5');
    }

    /**
     * The cell's sample point is 50 pixels apart across and 42 down; cell 5 is read at 152, 119
     * and compared with the highlight colour.
     */
    private boolean highlighted(int cell) throws Exception {
        return phone.pixel(52 + 50 * (cell % 3), 77 + 42 * (cell / 3)) == 0x8A5FD0;
    }

    @Test
    public void pauseGridCursorWrapsInItsRows() throws Exception {
        newGame();
        phone.key(-7);
        assertEquals(2, GameScreen.screenMode);
        // The trace shows each row wraps alone: three '6' presses return to cell 0, '4' from 0
        // goes to 2. Going down, column 2 wraps from cell 5 back to 2, while column 1 reaches cell
        // 7.
        assertTrue(highlighted(0));
        phone.key('6');
        assertTrue(highlighted(1));
        phone.key('6');
        phone.key('6');
        assertTrue(highlighted(0));
        phone.key('4');
        assertTrue(highlighted(2));
        phone.key('8');
        assertTrue(highlighted(5));
        phone.key('8');
        assertTrue(highlighted(2));
        phone.key('4');
        phone.key('8');
        phone.key('8');
        assertTrue(highlighted(7));
        phone.key(-7);
        assertEquals(0, GameScreen.screenMode);
    }

    @Test
    public void statusShowsLevelAndStats() throws Exception {
        newGame();
        open(0, 1);
        assertEquals(9, GameScreen.screenMode);
        // Digits are drawn with images 51 to 60, seven pixels apart, keyed by the last digit's
        // place, so each key below is a panel offset plus the panel's origin.
        Map<String, Integer> shown = phone.numbers(51, 7);
        assertEquals(Integer.valueOf(1), shown.get((PANEL_X + 143) + "," + (PANEL_Y + 9)));
        assertEquals(Integer.valueOf(MapLoader.getTileAt(3, 0, 1)), shown.get((PANEL_X + 76) + "," + (PANEL_Y + 52)));
        assertEquals(Integer.valueOf(MapLoader.getTileAt(3, 0, 3)), shown.get((PANEL_X + 76) + "," + (PANEL_Y + 74)));
    }

    @Test
    public void equipmentCostsItsPriceAndNeedsItsLevel() throws Exception {
        newGame();
        open(1, 0);
        assertEquals(11, GameScreen.screenMode);
        // Two taps of '5' pick the first piece and confirm; with no gold this shows the shortage
        // message.
        phone.key('5');
        phone.key('5');
        assertTrue(phone.text().contains("Vàng thiếu"));
        phone.key(-7);
        phone.key(-7);
        phone.key(-7);
        takeTheGold();
        int attack = MapLoader.getTileAt(3, 0, 4);
        open(1, 0);
        phone.key('5');
        phone.key('5');
        assertEquals(11, stage().unitSlots[0]);
        // The piece costs 200, so 1000 drops to 800 and attack rises by 5.
        assertEquals(800, stage().playerWallet.getGold());
        assertEquals(attack + 5, MapLoader.getTileAt(3, 0, 4));
        phone.key('5');
        phone.key('5');
        // A second purchase is refused for level, and slot 0 keeps the first piece.
        assertTrue(phone.text().contains("Không đủ mức"));
        assertEquals(11, stage().unitSlots[0]);
    }

    @Test
    public void skillLinesCostMoreEachLevelAndLockedOnesSaySo() throws Exception {
        newGame();
        open(0, 2);
        assertEquals(12, GameScreen.screenMode);
        phone.key('5');
        assertTrue(phone.text().contains("Vàng thiếu"));
        stage().playerWallet.setGold(20000);
        for (int i = 0; i < 5; i++) {
            phone.key('5');
        }
        assertEquals(5, stage().upgradeLevels[0]);
        // The first tap with 20000 gold only confirms, so five taps charge four rising costs,
        // 19000 in all, leaving 1000 at level 5.
        assertEquals(20000 - 1000 - 3000 - 5000 - 10000, stage().playerWallet.getGold());
        // Clearing the next line's level makes it locked, so pressing on it gives the locked
        // message.
        stage().upgradeLevels[1] = 0;
        phone.key('8');
        phone.key('5');
        assertTrue(phone.text().contains("Không phải học các kỹ năng"));
    }

    @Test
    public void potionSkillsShowTheirLevelAndRiseForGold() throws Exception {
        newGame();
        takeTheGold();
        open(1, 1);
        assertEquals(4, GameScreen.screenMode);
        assertTrue(phone.text().contains("Hồi 30% máu"));
        phone.key('5');
        phone.key('5');
        assertEquals(2, GameScreen.skillLevels[0]);
        // The whole 1000 goes on one rise, so a second try shows the shortage message.
        assertEquals(0, stage().playerWallet.getGold());
        assertTrue(phone.text().contains("Hồi 40% máu"));
        phone.key('5');
        phone.key('5');
        assertTrue(phone.text().contains("Vàng thiếu"));
    }

    @Test
    public void bagAndAchievementsListTheirGoods() throws Exception {
        newGame();
        open(1, 2);
        assertEquals(10, GameScreen.screenMode);
        assertTrue(phone.text().contains("Huy hiệu 1"));
        assertTrue(phone.text().contains(Format.getText(83, 2)));
        // Four '8' presses move from badge 1 to badge 5, whose name is text 87, four past text 83.
        for (int i = 0; i < 4; i++) {
            phone.key('8');
        }
        assertTrue(phone.text().contains("Huy hiệu 5"));
        assertTrue(phone.text().contains(Format.getText(87, 2)));
        phone.key(-7);
        phone.key(-7);
        open(2, 1);
        assertEquals(14, GameScreen.screenMode);
        assertTrue(phone.text().contains("Thành tựu 1"));
    }

    @Test
    public void recordsKeepTheirLayout() throws Exception {
        newGame();
        // The sizes are pinned so older saves still read; record 1 of store 2 must hold exactly
        // the 40 data bytes.
        assertEquals(40, stage().dataSize());
        assertEquals(177, stage().stateSize());
        stage().flags[2] = 1;
        stage().save();
        assertEquals(40, ByteUtil.readRecord((byte) 2, 1).length);
        // Clearing the flag before load proves the value comes back from the record, not from
        // memory.
        stage().flags[2] = 0;
        assertTrue(stage().load());
        assertEquals(1, stage().flags[2]);
    }

    @Test
    public void savedGameContinuesAfterTheProgramStartsAgain() throws Exception {
        newGame();
        takeTheGold();
        stage().playerWallet.add(0, 5);
        phone.walkTo(300);
        // The rest of the test depends on this tap at x 300 having stored the game, since the
        // restarted phone must bring back every value read below.
        phone.key('5');
        int x = phone.canvas().hudLayer.getX(0);
        int level = stage().playerLevel;
        int hp = MapLoader.getTileAt(3, 0, 0);
        int maxHp = MapLoader.getTileAt(3, 0, 12);
        MemoryRecordStoreManager records = phone.records;
        phone.stop();
        // The same record store carries the save into a fresh MIDlet, as a phone keeps it between
        // runs.
        phone = Phone.start(records, "SmsNetwork");
        phone.toMenu();
        // The second menu entry is the one that resumes; frames then run until the hero can move,
        // up to 60.
        phone.key('6');
        phone.key('5');
        for (int i = 0; i < 60 && !phone.playing(); i++) {
            phone.frames(1);
        }
        assertEquals(0, stage().currentMap);
        assertEquals(x, phone.canvas().hudLayer.getX(0));
        assertEquals(level, stage().playerLevel);
        assertEquals(1000, stage().playerWallet.getGold());
        assertEquals(5, stage().playerWallet.getCount(0));
        assertEquals(7, Board.getLevel(0));
        assertEquals(hp, MapLoader.getTileAt(3, 0, 0));
        assertEquals(maxHp, MapLoader.getTileAt(3, 0, 12));
    }
}
