/*
 * Reads a binary map resource that begins with a fixed seven-byte header, then fills static tables
 * in file order: records, then groups of byte triples, then a grid of tile value and flag pairs.
 * loadLayers sizes the per-layer cell arrays and loads the file. setPageCount must then run for a
 * layer before refreshLayer or refreshTile. Those two match each actor entry to a record by
 * sub-kind and kind, copy the record's values into the cell and apply the tile state, which sets
 * the actor's value and flip. All state is static and shared by every caller. Position helpers
 * test body and attack boxes of actor entries for closeness.
 */
import java.io.IOException;

import game.world.Actor;
import engine.util.io.ResourceReader;

public class MapLoader {
    /**
     * Bounds the refreshLayer loop for each layer. It stays 0 until setPageCount runs for that
     * layer.
     */
    private static int[] pageCounts; // cell counts
    /**
     * params[3] is -1 when refresh found no record for the entry.
     */
    private static Cell[][] cells; // cells per layer; params[0] = slot, params[1] = mode, params[3] = record index

    private static int layerCount;
    /**
     * Read from the file. findRecord scans only this many records, so a rejected header leaves
     * earlier values in place.
     */
    private static int recordCount;
    private static MapRecord[] records;
    private static int groupCount;
    private static MapGroup[] groups;
    private static int columnCount;
    private static int rowCount;
    /**
     * Indexed first by a record's tileIndex, which selects a row, and then by slot, which selects
     * a column.
     */
    private static TileRow[] tiles;
    private static final byte NEWLINE = 10; // '\n'
    private static final String RESOURCE_PATH = "/rdataj.bin";
    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_GROUND = 1;
    public static final byte TYPE_WALL = 2;
    public static final byte TYPE_WATER = 3;
    public static final byte MODE_ONE = 1;
    public static final byte MODE_TWO = 2;
    public static final byte MODE_FOUR = 4;
    public static final byte MODE_EIGHT = 8;
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    public static final byte SLOT_ZERO = 0;
    public static final byte SLOT_ONE = 1;
    public static final byte SLOT_TWO = 2;
    public static final byte SLOT_THREE = 3;
    public static final byte LAYER_ZERO = 0;
    public static final byte LAYER_ONE = 1;
    public static final byte LAYER_TWO = 2;
    public static final byte LAYER_THREE = 3;

    
    /**
     * Layer cell arrays stay null until setPageCount. A read failure is swallowed, leaving
     * whatever sections were read before it.
     */
    public static void loadLayers(int layerCount) {

        MapLoader.layerCount = layerCount;
        
        /* init arrays for each map layer */
        pageCounts = new int[MapLoader.layerCount];
        cells = new Cell[MapLoader.layerCount][];

        for (int i = 0; i < MapLoader.layerCount; i++) {
            pageCounts[i] = 0;
            cells[i] = null;
        }
        
        try {
            loadResource(RESOURCE_PATH);
        } catch (IOException ioe) {
            // ignore
        }
    }

    /**
     * A header mismatch closes the reader and returns without touching the tables.
     */
    public static void loadResource(String filePath) throws IOException {

        byte[] buf = new byte[7];
        
        ResourceReader map = new ResourceReader(filePath);
		
        /* check header */
        {
            map.getStream().read(buf, 0, 7); // "SEROLE\n"
            if (buf[0] != 'S' || buf[1] != 'E' || buf[2] != 'R' ||
                buf[3] != 'O' || buf[4] != 'L' || buf[5] != 'E' || buf[6] != NEWLINE) {
                map.close();
                return;
            }
        }

        {
            // The sections lie back to back in the stream, so this order must match the file
            // layout.
            readRecords(map);
            readGroups(map);
            readTiles(map);
        }

        map.close();
    }

    /**
     * Each record is an int id, a byte kind, short code, short tileIndex, short groupId and short
     * valueCount, followed by that many unsigned shorts. A count of zero or less returns early and
     * leaves the previous array in place.
     */
    private static void readRecords(ResourceReader map) throws IOException {
        recordCount = map.readShort();
        if (recordCount <= 0) {
            return;
        }

        records = new MapRecord[recordCount];

        for (int i = 0; i < recordCount; i++) {
            records[i] = new MapRecord();
            records[i].id = map.readInt(); // id
			records[i].kind = map.readByte(); // kind
            records[i].code = map.readShort(); // code
            records[i].tileIndex = map.readShort(); // tileIndex
            records[i].groupId = map.readShort(); // groupId

            /* params */
            records[i].valueCount = map.readShort();
            // A negative valueCount makes this allocation throw NegativeArraySizeException.
            records[i].values = new int[records[i].valueCount];
            for (int j = 0; j < records[i].valueCount; j++) {
                records[i].values[j] = map.readUnsignedShort();
            }
        }
    }

    /**
     * Each group is a short count followed by count*3 signed bytes. A count of 2 reads 6 bytes. A
     * group with count zero or less keeps null values.
     */
    private static void readGroups(ResourceReader map) throws IOException {
        int i, j, max;
        groupCount = map.readShort();
        if (groupCount <= 0) {
            return;
        }

        groups = new MapGroup[groupCount];

        /* groups */
        for (i = 0; i < groupCount; i++) {
            groups[i] = new MapGroup();
            groups[i].count = map.readShort(); // count

            if (groups[i].count > 0) {
                max = groups[i].count * 3;
                groups[i].values = new int[max];

                for (j = 0; j < max; j++) {
                    groups[i].values[j] = map.readByte();
                }
            }
        }
    }

    /**
     * Tiles are stored row by row with a value short and a flag short per column. With two columns
     * a row reads v0, f0, v1, f1. Either count at zero or less stops reading.
     */
    private static void readTiles(ResourceReader map) throws IOException {
        // tiles
        columnCount = map.readShort();
        rowCount = map.readShort();
        if (columnCount <= 0 || rowCount <= 0) {
            return;
        }
        tiles = new TileRow[rowCount];
        for (int i = 0; i < rowCount; i++) {
            tiles[i] = new TileRow();
            tiles[i].values = new int[columnCount];
            tiles[i].flags = new int[columnCount];

            /* tiles */
            for (int j = 0; j < columnCount; j++) {
                tiles[i].values[j] = map.readShort();
                tiles[i].flags[j] = map.readShort();
            }
        }
    }

    /**
     * Only references are dropped; recordCount and the other counts keep their values, so loading
     * must run again before other calls.
     */
    public static void clearAll() {
        pageCounts = null;
        cells = null;

        records = null;
        groups = null;
        tiles = null;
    }

    /**
     * Replaces any earlier cells for the layer with fresh ones that carry no data.
     */
    public static void setPageCount(int layerId, int cellCount) {

		pageCounts[layerId] = cellCount;

        cells[layerId] = new Cell[cellCount];

        for (int i = 0; i < pageCounts[layerId]; i++) {
            cells[layerId][i] = new Cell();
            cells[layerId][i].dataCount = 0;
            cells[layerId][i].data = null;
        }
    }

    /**
     * Linear scan in which the first match wins, so later duplicates of a (kind, code) pair are
     * never found. It returns -1 when nothing matches.
     */
    private static int findRecord(int kind, int code) {
        for (int i = 0; i < recordCount; i++) {
            if (records[i].kind == kind &&
                records[i].code == code) {
                return i;
            }
        }
        return -1;
    }
	
    /**
     * The record's tileIndex picks the tile row and slotIndex picks the column. The flag gives the
     * tile type and the value gives the base state. The cell must hold a matched record, because
     * params[3] = -1 would index out of bounds.
     */
    private static void applyTileState(Actor actor, int layerId, int actorIndex, int slotIndex, int modeId, boolean isForced) {

        boolean refreshed;
        int type = tiles[records[cells[layerId][actorIndex].params[3]].tileIndex].flags[slotIndex];
        int stateIndex = tiles[records[cells[layerId][actorIndex].params[3]].tileIndex].values[slotIndex];
        int value = stateIndex;

        refreshed = false;

        // Nothing happens when slot and mode equal the stored ones, even if isForced is true.
        if (cells[layerId][actorIndex].params[0] != slotIndex ||
            cells[layerId][actorIndex].params[1] != modeId) {

            cells[layerId][actorIndex].params[0] = slotIndex;
            cells[layerId][actorIndex].params[1] = modeId;

            // Type 0 offsets the base state by the mode: base 5 with mode 2 gives 7 and flips,
            // mode 1 gives 6, and mode 3 gives 7 without flipping. Other types keep the base
            // value.
            if (type == 0) {
                if (modeId == MODE_ONE) {
                    value = stateIndex + 1;
                } else if (modeId == MODE_TWO) {
                    value = stateIndex + 2;
                    refreshed = true;
                } else if (modeId == 3) {
                    value = stateIndex + 2;
                }
            } else if (type == 2) {
                if (modeId == MODE_TWO) {
                    refreshed = true;
                }
            } else if (type == 1) {
                if (modeId == MODE_TWO) {
                    refreshed = true;
                } else if (modeId == 0 || modeId == MODE_ONE) {
                    // For type 1 with mode 0 or 1, the actor's current flip is kept.
                    refreshed = actor.isFlipped(actorIndex);
                }
            }
            
            // Unforced calls skip setValue when the value already equals
            // actor.getType(actorIndex). The flip below is set in every case.
            if (isForced == true || value != actor.getType(actorIndex)) {
                actor.setValue(actorIndex, value, 0);
            }
            actor.setFlip(actorIndex, refreshed);
        }
    }
	
	/**
	 * Keeps the cell's stored mode and switches only the slot, with a forced update.
	 */
	public static void applyTileDefault(Actor actor, int layerId, int actorIndex, byte slotIndex) {
		applyTileState(actor, layerId, actorIndex, slotIndex, cells[layerId][actorIndex].params[1], true);
	}
	
	public static void applyTileMode(Actor actor, int layerId, int actorIndex, byte slotIndex, byte modeId) {
		applyTileState(actor, layerId, actorIndex, slotIndex, modeId, true);
	}
	
	/**
	 * Keeps the stored slot, changes only the mode, and is not forced.
	 */
	public static void applyTileByIndex(Actor actor, byte layerId, int actorIndex, byte modeId) {
		applyTileState(actor, layerId, actorIndex, cells[layerId][actorIndex].params[0], modeId, false);
	}

    public static int getTileValue(int layerId, int actorIndex, int valueIndex) {
        return cells[layerId][actorIndex].params[valueIndex];
    }
     
    /**
     * The cells must have been sized by setPageCount for this layer first.
     */
    public static void refreshLayer(Actor TileActor, int layerId) {

        for (int i = 0; i < pageCounts[layerId]; i++) {
            cells[layerId][i].data = null;
            cells[layerId][i].dataCount = 0;
            // Empty entries lose their data but keep their old slot, mode and record index.
            if (TileActor.isEmpty(i)) continue;
			
            // Resetting mode to 0 makes the later applyTileMode with MODE_ONE see a change, so
            // every matched cell gets its state applied.
            cells[layerId][i].params[0] = 0;
            cells[layerId][i].params[1] = 0;

            cells[layerId][i].params[3] = findRecord(TileActor.subKind(i), TileActor.getKind(i));

            // An unmatched cell keeps -1 in params[3], so the tile, group and record getters must
            // not be used on it.
            if (cells[layerId][i].params[3] == -1) {
                cells[layerId][i].dataCount = 0;
                continue;
            } else {
                // copy record values to the cell
                cells[layerId][i].dataCount = records[cells[layerId][i].params[3]].valueCount;

                if (cells[layerId][i].dataCount > 0) {
                        
                    final int count = cells[layerId][i].dataCount;
                    cells[layerId][i].data = new int[count];
					
                    for (int j = 0; j < count; j++) {
                        cells[layerId][i].data[j] = records[cells[layerId][i].params[3]].values[j];
                    }
                }

                applyTileMode(TileActor, layerId, i, SLOT_ZERO, MODE_ONE);
            }

        }// END 'i' loop (cells)
    }

    /**
     * Single-cell form of refreshLayer. It skips the hidden check.
     */
    public static void refreshTile(Actor tileActor, int layerId, int actorIndex) {

        // Clearing here means the data array is always built anew below.
        cells[layerId][actorIndex].data = null;
        cells[layerId][actorIndex].dataCount = 0;

        // Zeroing slot and mode makes the later MODE_ONE call see a change and apply the state.
        cells[layerId][actorIndex].params[0] = 0;
        cells[layerId][actorIndex].params[1] = 0;

        cells[layerId][actorIndex].params[3] = findRecord(tileActor.subKind(actorIndex), tileActor.getKind(actorIndex));

        if (cells[layerId][actorIndex].params[3] == -1) {
            if (cells[layerId][actorIndex].dataCount > 0) {
                cells[layerId][actorIndex].data = null;
            }
            cells[layerId][actorIndex].dataCount = 0;
        } else {
            cells[layerId][actorIndex].dataCount = records[cells[layerId][actorIndex].params[3]].valueCount;

            if (cells[layerId][actorIndex].dataCount > 0) {
                final int count = cells[layerId][actorIndex].dataCount;
                if (cells[layerId][actorIndex].data == null) {
                    cells[layerId][actorIndex].data = new int[count];
                }
                for (int j = 0; j < count; j++) {
                    cells[layerId][actorIndex].data[j] = records[cells[layerId][actorIndex].params[3]].values[j];
                }
            }
            applyTileMode(tileActor, layerId, actorIndex, SLOT_ZERO, MODE_ONE);
        }

    }

    /**
     * Compares the doubled centre distance with the summed sizes to avoid halving. The test is
     * inclusive, so touching counts: a=0, aw=10, b=10, bw=10 gives |0+10-20-10| = 20 <= 20, which
     * is true.
     */
    public static boolean isNear(int actorAX, int actorAW, int actorBX, int actorBW) {
        if (GameUtil.absValue(
            actorAX + actorAX - actorBX - actorBX + actorAW - actorBW) <=
            (actorAW + actorBW)) {
            return true;
        }
        return false;
    }

    /* checks if two actors are touching */
    public static boolean areClose(int actorAX, int actorAY,
                                   int actorAW, int actorAH,
                                   int actorBX, int actorBY,
                                   int actorBW, int actorBH) {
        if (isNear(actorAX, actorAW, actorBX, actorBW) &&
            isNear(actorAY, actorAH, actorBY, actorBH)) {
            return true;
        }
        return false;
    }

    /* checks if value is within bounds */
	public static boolean isBetween(int curValue, int minValue, int maxValue) {
		// The range is half-open, so maxValue itself is outside.
		return (curValue >= minValue && curValue < maxValue);
	}

    /* checks if point x,y is inside actor a */
    public static boolean rectOverlaps(int x, int y, int actorAX, int actorAY, int actorAW, int actorAH) {
        // A point on the right or bottom edge is outside, because isBetween excludes the upper
        // bound.
        return (isBetween(x, actorAX, actorAX + actorAW) &&
                isBetween(y, actorAY, actorAY + actorAH));
    }

    /**
     * A true flag uses the entry's body box and a false flag its attack box, each offset from the
     * entry's position. The two boxes then go through the inclusive areClose test.
     */
    public static boolean sameTileState(Actor actorA, int actorIndexA, boolean actorATypeFlag, Actor actorB, int actorBIndex, boolean actorBTypeFlag) {
        int actorAX = 0;
        int actorAY = 0;
        int actorAW = 0;
        int actorAH = 0;
        int actorBX = 0;
        int actorBY = 0;
        int actorBW = 0;
        int actorBH = 0;
		
        if (actorATypeFlag == true) {
            actorAX = actorA.getX(actorIndexA) + actorA.getBodyX(actorIndexA);
            actorAY = actorA.getY(actorIndexA) + actorA.getBodyY(actorIndexA);
            actorAW = actorA.getWidth(actorIndexA);
            actorAH = actorA.getHeight(actorIndexA);
        } else {
            actorAX = actorA.getX(actorIndexA) + actorA.getAttackX(actorIndexA);
            actorAY = actorA.getY(actorIndexA) + actorA.getAttackY(actorIndexA);
            actorAW = actorA.getAttackWidth(actorIndexA);
            actorAH = actorA.getAttackHeight(actorIndexA);
        }

        if (actorBTypeFlag == true) {
            actorBX = actorB.getX(actorBIndex) + actorB.getBodyX(actorBIndex);
            actorBY = actorB.getY(actorBIndex) + actorB.getBodyY(actorBIndex);
            actorBW = actorB.getWidth(actorBIndex);
            actorBH = actorB.getHeight(actorBIndex);
        } else {
            actorBX = actorB.getX(actorBIndex) + actorB.getAttackX(actorBIndex);
            actorBY = actorB.getY(actorBIndex) + actorB.getAttackY(actorBIndex);
            actorBW = actorB.getAttackWidth(actorBIndex);
            actorBH = actorB.getAttackHeight(actorBIndex);
        }
        return areClose(actorAX, actorAY, actorAW, actorAH, actorBX, actorBY, actorBW, actorBH);
    }
	
	/**
	 * Reads the cell's copy of the record values, which only exists after a refresh matched a
	 * record.
	 */
	public static int getTileAt(int layerId, int actorIndex, int arrayIndex) {
		return cells[layerId][actorIndex].data[arrayIndex];		
	}
	
	/**
	 * Changes only the cell's copy. The next refresh overwrites it from the record.
	 */
	public static void setTileAt(int layerId, int actorIndex, int arrayIndex, int value) {
		cells[layerId][actorIndex].data[arrayIndex] = value;		
	}
	
	public static int getGroupCount(int layerId, int actorIndex) {
		return groups[records[cells[layerId][actorIndex].params[3]].groupId].count;
	}

	/**
	 * Groups store triples, so entry groupIndex starts at groupIndex*3. Group 2 with valueIndex 1
	 * reads values[7].
	 */
	public static int getGroupValue(int layerId, int actorIndex, int groupIndex, int valueIndex) {
		return groups[records[cells[layerId][actorIndex].params[3]].groupId].values[(groupIndex*3)+valueIndex];
	}

	/**
	 * Reads the record itself, not the cell copy, so setTileAt changes do not show here.
	 */
	public static int getRecordValue(int layerId, int actorIndex, int valueIndex) {
		return records[cells[layerId][actorIndex].params[3]].values[valueIndex];
	}
}
