package lib.game.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Panel frames composed of images. The file is u8 frame count, then per frame a u8 part count of
 * (u8 image index, i16 x, i16 y) relative to the frame's top-left corner.
 */
public class SpriteSet {
    private final Image[] images;
    private final short[][] frames;

    public SpriteSet(Image[] images, String path) throws IOException {
        this.images = images;
        InputStream in = SpriteSet.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("no sprite set " + path);
        }
        DataInputStream data = new DataInputStream(in);
        frames = new short[data.readUnsignedByte()][];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = new short[data.readUnsignedByte() * 3];
            for (int p = 0; p < frames[f].length; p += 3) {
                frames[f][p] = (short) data.readUnsignedByte();
                frames[f][p + 1] = data.readShort();
                frames[f][p + 2] = data.readShort();
            }
        }
        data.close();
    }

    /** Draws frame with its top-left corner at (x, y). */
    public void draw(Graphics g, int frame, Object unused, int x, int y) {
        short[] parts = frames[frame];
        for (int p = 0; p < parts.length; p += 3) {
            g.drawImage(images[parts[p]], x + parts[p + 1], y + parts[p + 2], Graphics.TOP | Graphics.LEFT);
        }
    }
}
