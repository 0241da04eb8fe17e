package game.world;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import lib.map.ResourceLoader;

/**
 * The current map: a grid of 16-pixel collision cells, its exits, the objects it places, and the
 * view (the world pixel at the screen's top-left corner, which the camera sets). A map is read from
 * "/map/m" + id + ".bin" (big-endian): u16 columns, u16 rows, i32 background colour, one u8 cell
 * code per cell row by row, u8 sprite count of (i16 kind, UTF name), u8 exit count of seven i16
 * (row, column, height, width, facing, destination map, destination exit), then for each of the
 * three object layers a u8 count of (i16 x, i16 y, i16 kind, i8 code, i8 aux, u8 flip, i8 slot,
 * i8 target, i8 animation, i16 value).
 * Cell codes: 0 air, 1 solid, 2 slope rising right, 3 one-way platform, 4 slope falling right,
 * 6 turn marker for moving objects, 55 walker fence.
 */
public class MapView {
    public static final int TILE = 16;
    private static final int[] CELL_COLOURS = {0, 0x6B4F2A, 0x8A6A3A, 0x9C7B4C, 0x8A6A3A};

    private static int columns;
    private static int rows;
    private static int background;
    private static byte[] cells = new byte[0];
    private static short[][] exits = new short[0][];
    private static short[][][] objects = new short[3][0][];

    private static int viewX;
    private static int viewY;
    static int viewWidth;
    static int viewHeight;

    public static void load(short mapId, byte flag) {
        try {
            InputStream in = MapView.class.getResourceAsStream("/map/m" + mapId + ".bin");
            if (in == null) {
                throw new IOException("no map " + mapId);
            }
            DataInputStream data = new DataInputStream(in);
            columns = data.readUnsignedShort();
            rows = data.readUnsignedShort();
            background = data.readInt();
            cells = new byte[columns * rows];
            data.readFully(cells);
            int sprites = data.readUnsignedByte();
            for (int i = 0; i < sprites; i++) {
                ResourceLoader.register(data.readShort(), data.readUTF(), 3 + i);
            }
            exits = new short[data.readUnsignedByte()][7];
            for (int i = 0; i < exits.length; i++) {
                for (int j = 0; j < 7; j++) {
                    exits[i][j] = data.readShort();
                }
            }
            for (int layer = 0; layer < 3; layer++) {
                int count = data.readUnsignedByte();
                objects[layer] = new short[count][10];
                for (int i = 0; i < count; i++) {
                    short[] o = objects[layer][i];
                    o[0] = data.readShort();
                    o[1] = data.readShort();
                    o[2] = data.readShort();
                    for (int j = 3; j < 9; j++) {
                        o[j] = data.readByte();
                    }
                    o[9] = data.readShort();
                }
            }
            data.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Empties the three layers and spawns the current map's objects into them. */
    public static void placeObjects(Actor items, Actor units, Actor front) {
        Actor[] layers = {items, units, front};
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i < layers[layer].size(); i++) {
                layers[layer].removeUnit(i, true);
            }
            for (int i = 0; i < objects[layer].length; i++) {
                short[] o = objects[layer][i];
                layers[layer].spawn(o[0], o[1], o[2], (byte) o[3], (byte) o[4], o[5] != 0,
                        "", (byte) o[6], (byte) o[7], (byte) o[8], o[9]);
            }
        }
    }

    /** Cell code at a world pixel. Left, right and bottom of the map are solid; above it is air. */
    public static int getCell(int px, int py) {
        if (px < 0 || px >= columns * TILE || py >= rows * TILE) {
            return 1;
        }
        if (py < 0) {
            return 0;
        }
        return cells[(py / TILE) * columns + px / TILE] & 0xFF;
    }

    public static int toTileIndex(int py) {
        return py / TILE;
    }

    public static int toTileX(int px) {
        return px / TILE;
    }

    public static int tileToPixelX(short tile) {
        return tile * TILE;
    }

    public static int tileToPixelY(short tile) {
        return tile * TILE;
    }

    public static int getPixelWidth() {
        return columns * TILE;
    }

    public static int getPixelHeight() {
        return rows * TILE;
    }

    /** Row, column, height, width and facing of exit i, in tiles. */
    public static short[] getExit(byte i) {
        return exits[i];
    }

    /**
     * Destination map and exit of the exit whose tiles (bounds included) hold the pixel, or -1 as
     * the map when there is none.
     */
    public static short[] findExit(int px, int py) {
        int tx = px / TILE;
        int ty = py / TILE;
        for (int i = 0; i < exits.length; i++) {
            short[] e = exits[i];
            if (ty >= e[0] && ty <= e[0] + e[2] && tx >= e[1] && tx <= e[1] + e[3]) {
                return new short[]{e[5], e[6]};
            }
        }
        return new short[]{-1, -1};
    }

    public static int getViewX() {
        return viewX;
    }

    public static int getViewY() {
        return viewY;
    }

    /** Puts the view's top-left corner at (x, y), kept inside the map where the map is larger. */
    public static void setView(int x, int y, int width, int height) {
        viewWidth = width;
        viewHeight = height;
        viewX = Math.max(0, Math.min(x, getPixelWidth() - width));
        viewY = Math.max(0, Math.min(y, getPixelHeight() - height));
    }

    /** Fills the screen with the background and the cells in view, in flat colours. */
    public static void paint(Graphics g) {
        g.setColor(background);
        g.fillRect(0, 0, viewWidth, viewHeight);
        int firstColumn = viewX / TILE;
        int firstRow = viewY / TILE;
        for (int r = firstRow; r <= firstRow + viewHeight / TILE + 1 && r < rows; r++) {
            for (int c = firstColumn; c <= firstColumn + viewWidth / TILE + 1 && c < columns; c++) {
                int cell = cells[r * columns + c] & 0xFF;
                if (cell > 0 && cell < CELL_COLOURS.length) {
                    g.setColor(CELL_COLOURS[cell]);
                    if (cell == 3) {
                        g.fillRect(c * TILE - viewX, r * TILE - viewY, TILE, 4);
                    } else {
                        g.fillRect(c * TILE - viewX, r * TILE - viewY, TILE, TILE);
                    }
                }
            }
        }
    }
}
