package engine.util.io;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Loads one image resource (a PNG file, whatever its name ends with). */
public class ImageResources {
    public static Image load(String path) throws IOException {
        return Image.createImage(path);
    }
}
