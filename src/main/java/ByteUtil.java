import javax.microedition.rms.RecordStore;

/**
 * The game's save records in the phone's record store: a write buffer filled big-endian, and
 * records 1 and 2 of the store named after the game code.
 */
public class ByteUtil {
    private static byte[] buffer;
    private static int position;

    public static void reset() {
        buffer = null;
        position = 0;
    }

    public static void begin(int size) {
        buffer = new byte[size];
        position = 0;
    }

    public static void writeByte(byte value) {
        buffer[position++] = value;
    }

    public static void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            buffer[position++] = (byte) (value >> shift);
        }
    }

    public static byte[] getData() {
        return buffer;
    }

    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    /** Writes record slot, adding empty records before it where the store has none yet. */
    public static void saveRecord(byte[] data, byte slot) {
        try {
            RecordStore store = RecordStore.openRecordStore(GameScreen.GAME_CODE, true);
            while (store.getNextRecordID() <= slot) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(slot, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Record slot, padded to at least length bytes; its first byte is -1 when there is none. */
    public static byte[] readRecord(byte slot, int length) {
        byte[] record = null;
        try {
            RecordStore store = RecordStore.openRecordStore(GameScreen.GAME_CODE, true);
            if (store.getNextRecordID() > slot) {
                record = store.getRecord(slot);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] result = new byte[Math.max(length, record == null ? 1 : record.length)];
        if (record == null || record.length == 0) {
            result[0] = -1;
        } else {
            System.arraycopy(record, 0, result, 0, record.length);
        }
        return result;
    }
}
