package lib.map;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import game.world.MapView;

/**
 * Animation sets bound to sprite kinds. A set is read from "/ani/" + name + ".bin" (big-endian):
 * u8 frame count, each frame i16 x, y, width, height of its picture, i32 colour, then its body box
 * and attack box as i16 x, y, width, height relative to the sprite's anchor; then u8 animation
 * count, each a u8 step count of (u8 frame, u8 ticks, i8 dx, i8 dy). Pictures are flat-coloured
 * placeholders.
 */
public class ResourceLoader {
    public static final int FRAME = 0;
    public static final int DURATION = 1;
    public static final int DX = 2;
    public static final int DY = 3;
    private static final int SLOTS = 32;

    private static final short[] kinds = new short[SLOTS];
    private static final String[] names = new String[SLOTS];
    private static final int[][][] frames = new int[SLOTS][][];
    private static final byte[][][] animations = new byte[SLOTS][][];

    /** Loads animation set name into cache slot, for sprites of the given kind. */
    public static void register(short kind, String name, int slot) {
        kinds[slot] = kind;
        if (name.equals(names[slot])) {
            return;
        }
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream("/ani/" + name + ".bin");
            if (in == null) {
                throw new IOException("no animation set " + name);
            }
            DataInputStream data = new DataInputStream(in);
            int[][] f = new int[data.readUnsignedByte()][13];
            for (int i = 0; i < f.length; i++) {
                for (int j = 0; j < 13; j++) {
                    f[i][j] = j == 4 ? data.readInt() : data.readShort();
                }
            }
            byte[][] a = new byte[data.readUnsignedByte()][];
            for (int i = 0; i < a.length; i++) {
                a[i] = new byte[data.readUnsignedByte() * 4];
                data.readFully(a[i]);
            }
            data.close();
            frames[slot] = f;
            animations[slot] = a;
            names[slot] = name;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int find(short kind) {
        for (int i = 0; i < SLOTS; i++) {
            if (names[i] != null && kinds[i] == kind) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] animation(short kind, int anim) {
        int set = find(kind);
        if (set < 0 || anim < 0 || anim >= animations[set].length) {
            return null;
        }
        return animations[set][anim];
    }

    /** Number of steps in an animation; an unknown one holds a single still step. */
    public static int getStepCount(short kind, int anim) {
        byte[] a = animation(kind, anim);
        return a == null ? 1 : a.length / 4;
    }

    /** Field FRAME, DURATION, DX or DY of a step of an animation. */
    public static int getStep(short kind, int anim, int step, int field) {
        byte[] a = animation(kind, anim);
        if (a == null || step * 4 >= a.length) {
            return field == DURATION ? 1 : 0;
        }
        int v = a[step * 4 + field];
        return field == FRAME || field == DURATION ? v & 0xFF : v;
    }

    /** Box value k (0-3 body x, y, w, h; 4-7 attack x, y, w, h) of a frame of a kind's set. */
    public static int getBox(short kind, int frame, int k) {
        int set = find(kind);
        if (set < 0 || frame >= frames[set].length) {
            return 0;
        }
        return frames[set][frame][5 + k];
    }

    /** Draws a frame at a world position, mirrored when flip is set. */
    public static void drawFrame(Graphics g, int x, int y, short kind, byte frame, boolean flip) {
        int set = find(kind);
        if (set < 0 || (frame & 0xFF) >= frames[set].length) {
            return;
        }
        int[] f = frames[set][frame & 0xFF];
        int left = flip ? -f[0] - f[2] : f[0];
        g.setColor(f[4]);
        g.fillRect(x + left - MapView.getViewX(), y + f[1] - MapView.getViewY(), f[2], f[3]);
    }
}
