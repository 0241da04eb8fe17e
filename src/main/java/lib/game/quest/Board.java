package lib.game.quest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import lib.game.item.data.PlayerWallet;

/**
 * The quest board: a state per quest id (0 never taken, 1 taken, 3 objectives met) and the list of
 * active quests, slot 0 first. A quest has an objective type (0 kill, 1 collect, 2 talk, 3 reach a
 * place), entries of (id, goal, extra) with their progress, a title, a description and the script
 * entry its completion plays. The quest file is big-endian: u8 quest count, then per quest u8 id,
 * u8 type, UTF title, UTF description, UTF script name, UTF script key, u8 entry count of (i16 id,
 * i16 goal, i16 extra). A kill entry's id is a monster kind, a collect entry's the object's value,
 * a talk entry's the NPC id (goal 1); a place entry is (map, tile column, tile row).
 */
public class Board {
    private static byte[] states = new byte[0];
    private static Object[][] active = new Object[0][];
    private static int activeCount;
    private static Object[] loaded;
    private static String path = "/mission.dat";

    public static void init(int maxQuests, int maxActive, int maxEntries) throws IOException {
        states = new byte[maxQuests];
        active = new Object[maxActive][];
        activeCount = 0;
    }

    public static void clear() {
        states = new byte[0];
        active = new Object[0][];
        activeCount = 0;
        loaded = null;
    }

    public static int getActiveCount() {
        return activeCount;
    }

    private static Object[] quest(int slot) {
        return slot >= 0 && slot < activeCount ? active[slot] : null;
    }

    private static short[] entries(int slot) {
        Object[] q = quest(slot);
        return q == null ? new short[0] : (short[]) q[6];
    }

    private static int number(int slot, int field) {
        Object[] q = quest(slot);
        return q == null ? -1 : ((Integer) q[field]).intValue();
    }

    private static String text(int slot, int field) {
        Object[] q = quest(slot);
        return q == null ? "" : (String) q[field];
    }

    /** Id of the quest in a slot, -1 for an empty slot. */
    public static int getLevel(int slot) {
        return number(slot, 0);
    }

    public static int getType(int slot) {
        return number(slot, 1);
    }

    public static String getTitle(int slot) {
        return text(slot, 2);
    }

    public static String getDescription(int slot) {
        return text(slot, 3);
    }

    public static String getScriptName(int slot) {
        return text(slot, 4);
    }

    public static String getScriptKey(int slot) {
        return text(slot, 5);
    }

    public static int getState(int questId) {
        return questId >= 0 && questId < states.length ? states[questId] : 0;
    }

    public static void setState(int questId, byte state) {
        states[questId] = state;
    }

    /** Reads the definition of quest id from a quest file, ready for accept. */
    public static void loadQuest(String file, int id) {
        path = file;
        loaded = read(id);
    }

    private static Object[] read(int id) {
        try {
            InputStream in = Board.class.getResourceAsStream(path);
            if (in == null) {
                throw new IOException("no quest file " + path);
            }
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedByte();
            for (int q = 0; q < count; q++) {
                int questId = data.readUnsignedByte();
                Integer type = new Integer(data.readUnsignedByte());
                String[] texts = {data.readUTF(), data.readUTF(), data.readUTF(), data.readUTF()};
                short[] entries = new short[data.readUnsignedByte() * 4];
                for (int e = 0; e < entries.length; e += 4) {
                    entries[e] = data.readShort();
                    entries[e + 1] = data.readShort();
                    entries[e + 2] = data.readShort();
                }
                if (questId == id) {
                    data.close();
                    return new Object[]{new Integer(id), type, texts[0], texts[1], texts[2], texts[3], entries};
                }
            }
            data.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Puts the quest last read by loadQuest on the board, unless it is there already. */
    public static void accept(int questId) {
        if (loaded == null || getLevel(findSlot(questId)) == questId || activeCount >= active.length) {
            return;
        }
        active[activeCount++] = loaded;
        loaded = null;
    }

    private static int findSlot(int questId) {
        for (int slot = 0; slot < activeCount; slot++) {
            if (getLevel(slot) == questId) {
                return slot;
            }
        }
        return -1;
    }

    /** Takes the quest in a slot off the board. */
    public static void complete(int slot) {
        if (quest(slot) == null) {
            return;
        }
        for (int i = slot; i < activeCount - 1; i++) {
            active[i] = active[i + 1];
        }
        active[--activeCount] = null;
    }

    public static int getEntryCount(int slot) {
        return entries(slot).length / 4;
    }

    public static int getEntryId(int slot, int i) {
        return entries(slot)[i * 4];
    }

    public static int getEntryGoal(int slot, int i) {
        return entries(slot)[i * 4 + 1];
    }

    public static int getEntryProgress(int slot, int i) {
        return entries(slot)[i * 4 + 3];
    }

    /**
     * Whether quest slot has an entry for id from entry `from` on: -1 none, 0 not yet done, 1 done.
     */
    public static byte findEntry(int slot, int from, int id) {
        short[] e = entries(slot);
        for (int i = from * 4; i < e.length; i += 4) {
            if (e[i] == id) {
                return (byte) (e[i + 3] >= e[i + 1] ? 1 : 0);
            }
        }
        return -1;
    }

    /** Counts one more of id for the first quest; when every entry is done its state becomes 3. */
    public static void submit(int id) {
        short[] e = entries(0);
        boolean done = e.length > 0;
        for (int i = 0; i < e.length; i += 4) {
            if (e[i] == id && e[i + 3] < e[i + 1]) {
                e[i + 3]++;
            }
            done &= e[i + 3] >= e[i + 1];
        }
        if (done) {
            setState(getLevel(0), (byte) 3);
        }
    }

    /** Talking to an NPC counts for a talk quest first on the board. */
    public static void talkTo(int npcId) {
        if (getType(0) == 2) {
            submit(npcId);
        }
    }

    /** Arriving within a tile of a place entry's tile on its map meets a place quest. */
    public static void checkArrival(int mapId, int slot, int tileX, int tileY) {
        short[] e = entries(slot);
        for (int i = 0; i < e.length; i += 4) {
            if (e[i] == mapId && Math.abs(e[i + 1] - tileX) <= 1 && Math.abs(e[i + 2] - tileY) <= 1) {
                setState(getLevel(slot), (byte) 3);
            }
        }
    }

    /** 1 when the talk quest in slot has its objectives met and npcId is one of its NPCs, else 0. */
    public static int checkDelivery(PlayerWallet wallet, int slot, int from, int npcId) {
        return getType(slot) == 2 && getState(getLevel(slot)) == 3 && findEntry(slot, from, npcId) == 1 ? 1 : 0;
    }

    /** Stores the states and the active quests with their progress in record store "board" + slot. */
    public static void save(int slot) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(states);
        out.writeByte(activeCount);
        for (int s = 0; s < activeCount; s++) {
            short[] e = entries(s);
            out.writeByte(getLevel(s));
            out.writeByte(e.length / 4);
            for (int i = 3; i < e.length; i += 4) {
                out.writeShort(e[i]);
            }
        }
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore("board" + slot, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** Restores what save stored; the board stays as it is when nothing was saved. */
    public static void load(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("board" + slot, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            in.readFully(states);
            int count = in.readUnsignedByte();
            activeCount = 0;
            for (int s = 0; s < count; s++) {
                int id = in.readUnsignedByte();
                int n = in.readUnsignedByte();
                loadQuest(path, id);
                accept(id);
                short[] e = entries(activeCount - 1);
                for (int i = 0; i < n; i++) {
                    e[i * 4 + 3] = in.readShort();
                }
            }
        } catch (Exception e) {
            System.out.println("no saved quests: " + e);
        }
    }
}
