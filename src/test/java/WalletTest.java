/*
 * Fills a wallet with goods from /goods.bin, filters it to one category, and checks the rows it
 * lists and how the cursor moves a window over them.
 */
import static org.junit.Assert.assertEquals;

import lib.game.item.data.Format;
import lib.game.item.data.PlayerWallet;

import org.junit.Before;
import org.junit.Test;

/** The wallet's filtered list: the owned goods of a category, shown a window of rows at a time. */
public class WalletTest {
    private final PlayerWallet wallet = new PlayerWallet(226, 2);

    @Before
    public void ownSomeGoods() throws Exception {
        Format.load("/goods.bin");
        // Owning 83 to 89 and 103, then dropping 85, leaves category 1 with six rows: 83, 84, 86,
        // 87, 88 and 89. Item 103 is in category 2.
        for (int id = 83; id < 90; id++) {
            wallet.add(id, 1);
        }
        wallet.add(103, 1);
        wallet.remove(85, 1);
        wallet.setFilter(1, 3, false);
        wallet.setCategory(1);
    }

    @Test
    public void listHoldsTheOwnedGoodsOfTheCategoryInOrder() {
        assertEquals(6, wallet.getRowCount());
        assertEquals(83, wallet.getItemAt(0, 0));
        assertEquals(84, wallet.getItemAt(0, 1));
        assertEquals(86, wallet.getItemAt(0, 2));
    }

    @Test
    public void cursorScrollsTheWindowAndStopsAtTheEnds() {
        wallet.moveUp(1);
        assertEquals(83, wallet.getSelected());
        wallet.moveDown(1);
        // Three steps down from 83 select 87, the fourth row, on cursor row 2, so the window now
        // starts at 84. Five more stop at 89, and four up return to 84 on the top row.
        wallet.moveDown(1);
        wallet.moveDown(1);
        assertEquals(87, wallet.getSelected());
        assertEquals(2, wallet.getCursorRow());
        assertEquals(3, wallet.getScrollRow());
        assertEquals(84, wallet.getItemAt(0, 0));
        wallet.moveDown(5);
        assertEquals(89, wallet.getSelected());
        wallet.moveUp(4);
        assertEquals(84, wallet.getSelected());
        assertEquals(0, wallet.getCursorRow());
    }

    @Test
    public void windowIsNoTallerThanTheList() {
        wallet.setFilter(1, 3, false);
        wallet.setCategory(2);
        // Category 2 holds only 103, so the window shrinks to one row. Once 103 is cleared, both
        // the selection and the cell read -1.
        assertEquals(1, wallet.rows);
        assertEquals(103, wallet.getSelected());
        wallet.clearItem(103);
        wallet.setCategory(2);
        assertEquals(-1, wallet.getSelected());
        assertEquals(-1, wallet.getItemAt(0, 0));
    }
}
