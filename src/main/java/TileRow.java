/** A row of /rdataj.bin's tile table: per state slot, the animation and how the facing changes it. */
public class TileRow {
    public int[] values;
    public int[] flags;
}
