/** MapLoader's per-layer entry: params 0 slot, 1 mode, 3 record index; data is its copy of the record's values. */
public class Cell {
    public int[] params = new int[4];
    public int[] data;
    public int dataCount;
}
