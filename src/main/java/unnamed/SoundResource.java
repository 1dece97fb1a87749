package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A sound resource: three bytes naming its format ("wav", "mid", "mp3" or "ton"), then the sound.
 */
public final class SoundResource {
    public byte[] formatBytes = new byte[3];
    private byte[] data;

    public SoundResource(int id) throws IOException {
        data = new ResourceLoader(id).data;
        // A resource shorter than three bytes throws here.
        System.arraycopy(data, 0, formatBytes, 0, formatBytes.length);
    }

    public final InputStream open() {
        // The sound starts after the format bytes; a 1003-byte resource gives a 1000-byte stream.
        return new ByteArrayInputStream(data, formatBytes.length, data.length - formatBytes.length);
    }
}
