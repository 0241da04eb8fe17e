/*
 * Decodes a packed image resource into an array of images in file order; a missing pack or an I/O
 * error, including a truncated file, is printed and yields an empty array instead of an exception.
 */
package lib.map;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/** Unpacks an image pack: u16 count, then per image an i32 length and that many bytes of PNG. */
public class ImageLoader {
    public static Image[] loadImages(String path) {
        try {
            InputStream in = ImageLoader.class.getResourceAsStream(path);
            if (in == null) {
                throw new IOException("no image pack " + path);
            }
            DataInputStream data = new DataInputStream(in);
            Image[] images = new Image[data.readUnsignedShort()];
            for (int i = 0; i < images.length; i++) {
                // Each length prefix sizes a fresh buffer, and readFully fills it completely, so
                // the stream stays aligned on the next entry's length.
                byte[] png = new byte[data.readInt()];
                data.readFully(png);
                images[i] = Image.createImage(png, 0, png.length);
            }
            data.close();
            return images;
        } catch (IOException e) {
            e.printStackTrace();
            return new Image[0];
        }
    }
}
