package lib.game.item.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The hero's goods: a count per goods id and the gold, with a filtered list (the owned goods of
 * one category, in id order) shown as a grid of columns by rows with a cursor that scrolls it.
 */
public class PlayerWallet {
    private final int[] counts;
    private int gold;
    private int[] list = new int[0];
    private int cursor;
    private int scrollTop;
    private int visibleRows;
    private boolean wrap;
    public int columns;
    public int rows;

    public PlayerWallet(int goodsCount, int columns) {
        counts = new int[goodsCount];
        this.columns = columns;
    }

    public int getCount(int id) {
        return counts[id];
    }

    public void add(int id, int n) {
        counts[id] += n;
    }

    public void remove(int id, int n) {
        counts[id] = Math.max(0, counts[id] - n);
    }

    public void clearItem(int id) {
        counts[id] = 0;
    }

    public int getGold() {
        return gold;
    }

    public void setGold(int gold) {
        this.gold = gold;
    }

    public void setFilter(int columns, int rows, boolean wrap) {
        this.columns = columns;
        this.visibleRows = rows;
        this.rows = rows;
        this.wrap = wrap;
    }

    /** Lists the owned goods whose category is cat and puts the cursor on the first. */
    public void setCategory(int cat) {
        int n = 0;
        int[] ids = new int[counts.length];
        for (int id = 0; id < counts.length; id++) {
            if (counts[id] > 0 && Format.getValue(id, 5) == cat) {
                ids[n++] = id;
            }
        }
        list = new int[n];
        System.arraycopy(ids, 0, list, 0, n);
        cursor = 0;
        scrollTop = 0;
        rows = Math.min(visibleRows, getRowCount());
    }

    /** Goods id under the cursor, or -1 when the list is empty. */
    public int getSelected() {
        return list.length == 0 ? -1 : list[cursor];
    }

    public void moveUp(int step) {
        move(-step);
    }

    public void moveDown(int step) {
        move(step);
    }

    private void move(int step) {
        if (list.length == 0) {
            return;
        }
        cursor += step;
        if (cursor < 0) {
            cursor = wrap ? list.length - 1 : 0;
        } else if (cursor >= list.length) {
            cursor = wrap ? 0 : list.length - 1;
        }
        int row = cursor / columns;
        if (row < scrollTop) {
            scrollTop = row;
        } else if (row >= scrollTop + rows) {
            scrollTop = row - rows + 1;
        }
    }

    /** Goods id in a visible cell, or -1 past the end of the list. */
    public int getItemAt(int col, int row) {
        int index = (scrollTop + row) * columns + col;
        return index < list.length ? list[index] : -1;
    }

    public int getCursorRow() {
        return cursor / columns - scrollTop;
    }

    public int getCursorColumn() {
        return cursor % columns;
    }

    /** The cursor's row in the whole list. */
    public int getScrollRow() {
        return cursor / columns;
    }

    public int getRowCount() {
        return (list.length + columns - 1) / columns;
    }

    /** Stores the counts and the gold in the record store "wallet" + slot. */
    public void save(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(gold);
            for (int i = 0; i < counts.length; i++) {
                out.writeInt(counts[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("wallet" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Restores what save stored; throws when nothing was saved in that slot. */
    public void load(int slot) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore("wallet" + slot, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            gold = in.readInt();
            for (int i = 0; i < counts.length; i++) {
                counts[i] = in.readInt();
            }
        } catch (IOException e) {
            throw new RecordStoreException(e.getMessage());
        }
    }
}
