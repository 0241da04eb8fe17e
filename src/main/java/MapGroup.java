/** A loot group of /rdataj.bin: count triples (goods id, weight in percent, unused), stored flat. */
public class MapGroup {
    public int count;
    public int[] values;
}
