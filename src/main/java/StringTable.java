/**
 * Text table from a UTF-8 resource with one entry a line: line i is entry i. A missing resource
 * gives an empty table. Marks such as '~', "~!" and '*' are kept as written.
 */
public final class StringTable {

    private String[] lines;

    public StringTable(String path) {
        // A missing resource reads as "", which splits to no lines.
        lines = StringUtil.split(Config.readText(ResourceLoader.loadBytes(path)), '\n');
        for (int i = 0; i < lines.length; i++) {
            // Strips the '\r' of CRLF text, since the split is only at '\n'.
            if (lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
        }
    }

    /**
     * Line i, or "" when there is no such line.
     */
    public final String getString(int i) {
        return i >= 0 && i < lines.length ? lines[i] : "";
    }

    public final String getText(int i) {
        return getString(i);
    }

    /**
     * Line i split at each '|'.
     */
    public final String[] getStrings(int i) {
        return StringUtil.split(getString(i), '|');
    }
}
