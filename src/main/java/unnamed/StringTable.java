package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The game's texts: a UTF-8 resource with one string a line, read by line number.
 */
public final class StringTable {
    private String[] strings;

    public final void load(int id) throws IOException {
        String text = new String(new ResourceLoader(id).data, "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Only '\n' splits lines; a '\r' before it stays at the end of the string.
        while ((end = text.indexOf('\n', start)) != -1) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        // The text after the last newline is always added, so a trailing newline gives a last
        // empty string.
        lines.addElement(text.substring(start));
        strings = new String[lines.size()];
        lines.copyInto(strings);
    }

    public final String get(int index) {
        return strings[index];
    }
}
