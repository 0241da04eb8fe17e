/** One record of /rdataj.bin: the sprite kind and code it serves, its tile row, its loot group and its values. */
public class MapRecord {
    public int id;
    public int kind;
    public int code;
    public int tileIndex;
    public int groupId;
    public int valueCount;
    public int[] values;
}
