package lib.game.item.data;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The goods table, one row per goods id. Read from a big-endian file: u16 row count, u8 column
 * count, one u8 type per column (0 an i32, 1 a UTF text), then the rows column by column.
 * Columns: 1 name, 2 description, 4 pickup state, 5 category, 7-12 the six stats, 13 grade,
 * 14 id after an upgrade, 15 price, 16 required level.
 */
public class Format {
    private static Object[][] rows = new Object[0][];

    public static void load(String path) throws IOException {
        InputStream in = Format.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no goods table " + path);
        }
        DataInputStream data = new DataInputStream(in);
        Object[][] table = new Object[data.readUnsignedShort()][];
        int[] types = new int[data.readUnsignedByte()];
        for (int c = 0; c < types.length; c++) {
            types[c] = data.readUnsignedByte();
        }
        for (int r = 0; r < table.length; r++) {
            table[r] = new Object[types.length];
            for (int c = 0; c < types.length; c++) {
                table[r][c] = types[c] == 1 ? (Object) data.readUTF() : new Integer(data.readInt());
            }
        }
        data.close();
        rows = table;
    }

    private static Object cell(int id, int column) {
        return id >= 0 && id < rows.length && column < rows[id].length ? rows[id][column] : null;
    }

    /** Number in a column of goods id; 0 for a text column or an id outside the table. */
    public static int getValue(int id, int column) {
        Object v = cell(id, column);
        return v instanceof Integer ? ((Integer) v).intValue() : 0;
    }

    /** getValue, as the hero's skills name it. */
    public static int scaleByLevel(int id, int column) { return getValue(id, column); }

    /** Text in a column of goods id; "" for a number column or an id outside the table. */
    public static String getText(int id, int column) {
        Object v = cell(id, column);
        return v instanceof String ? (String) v : "";
    }
}
