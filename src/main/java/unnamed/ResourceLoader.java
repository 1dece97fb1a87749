package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one of the game's resources: a class-path file named after its numeric id.
 */
public final class ResourceLoader {
    /** The whole resource. */
    public byte[] data;

    /**
     * @param id resource id; the file is "/" followed by the id
     * @throws IOException if there is no such resource or it cannot be read
     */
    public ResourceLoader(int id) throws IOException {
        InputStream input = getClass().getResourceAsStream("/" + id);
        // getResourceAsStream returns null for a missing file, not an exception; this turns that
        // into the IOException callers handle.
        if (input == null) {
            throw new IOException("No resource " + id);
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int count;
        // read may return fewer bytes than asked, so chunks are copied until the end of the
        // stream.
        while ((count = input.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        input.close();
        data = buffer.toByteArray();
    }

    public final DataInputStream open() {
        return new DataInputStream(new ByteArrayInputStream(data));
    }
}
