/*
 * Opening fails at once with IOException when the resource is missing, so a reader always has data
 * behind it; each read passes straight to DataInputStream, which throws EOFException past the end.
 */
package engine.util.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Big-endian reader over one resource; the stream and the read methods share one position. */
public class ResourceReader {
    private final DataInputStream data;

    public ResourceReader(String path) throws IOException {
        InputStream in = ResourceReader.class.getResourceAsStream(path);
        // getResourceAsStream returns null rather than throwing for an absent path, hence the
        // explicit check.
        if (in == null) {
            throw new IOException("no resource " + path);
        }
        data = new DataInputStream(in);
    }

    public InputStream getStream() {
        return data;
    }

    public short readShort() throws IOException {
        return data.readShort();
    }

    public int readInt() throws IOException {
        return data.readInt();
    }

    public byte readByte() throws IOException {
        return data.readByte();
    }

    /**
     * Yields 0 to 65535, where readShort gives the same two bytes as -32768 to 32767.
     */
    public int readUnsignedShort() throws IOException {
        return data.readUnsignedShort();
    }

    /**
     * Also closes the resource stream, so the stream from getStream is unusable afterwards.
     */
    public void close() throws IOException {
        data.close();
    }
}
