import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Key/value settings from UTF-8 text: one "key = value" a line, split at the first '=', with key
 * and value trimmed. Blank lines and lines starting with '#' are skipped. Array values are
 * comma-separated with each item trimmed. Numbers read by readLong and readLongs are decimals
 * (2.5, -3) turned into 20-bit fixed point.
 */
public final class Config {

    /**
     * Holds each key's value string; a later line with the same key replaces the earlier value.
     */
    private Hashtable values = new Hashtable();

    /**
     * Throws IllegalArgumentException when the resource does not exist.
     */
    public Config(String path) {
        InputStream in = ResourceLoader.openStream(path);
        if (in == null) {
            throw new IllegalArgumentException(path);
        }
        parse(in);
    }

    /**
     * A null stream gives an empty config.
     */
    public Config(InputStream in) {
        parse(in);
    }

    private void parse(InputStream in) {
        String text = readText(ResourceLoader.readAll(in));
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // trim also drops the '\r' of CRLF text, since lines are split only at '\n'.
            String line = text.substring(start, end).trim();
            start = end + 1;
            int split = line.indexOf('=');
            // split > 0 skips lines with no '=' and lines whose key would be empty, such as "= 3".
            if (split > 0 && line.charAt(0) != '#') {
                values.put(line.substring(0, split).trim(), line.substring(split + 1).trim());
            }
        }
    }

    /**
     * UTF-8 text of the bytes; "" for null.
     */
    static final String readText(byte[] data) {
        if (data == null) {
            return "";
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding.
            return new String(data);
        }
    }

    /**
     * Null when the key is missing.
     */
    public final String getString(String key) {
        return (String) values.get(key);
    }

    /**
     * -911 when the key is missing.
     */
    public final int getInt(String key) {
        String value = getString(key);
        return value == null ? -911 : Integer.parseInt(value);
    }

    /**
     * 0 when the key is missing.
     */
    public final short getShort(String key) {
        String value = getString(key);
        // Keeps only the low 16 bits, so 70000 reads as 4464.
        return value == null ? 0 : (short) Integer.parseInt(value);
    }

    /**
     * Null when the key is missing.
     */
    public final String[] getStringArray(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        // A trailing comma adds no empty item, so "1,2," gives two items.
        String[] items = StringUtil.split(value, ',');
        for (int i = 0; i < items.length; i++) {
            items[i] = items[i].trim();
        }
        return items;
    }

    public final int[] getIntArray(String key) {
        String[] items = getStringArray(key);
        if (items == null) {
            return null;
        }
        int[] result = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = Integer.parseInt(items[i]);
        }
        return result;
    }

    public final short[] readShortArray(String key) {
        String[] items = getStringArray(key);
        if (items == null) {
            return null;
        }
        short[] result = new short[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = (short) Integer.parseInt(items[i]);
        }
        return result;
    }

    /**
     * The decimal value times 2^20; -911 (raw, not -911.0) when the key is missing.
     */
    public final long readLong(String key) {
        String value = getString(key);
        return value == null ? -911L : toFixed(value);
    }

    public final long[] readLongs(String key) {
        String[] items = getStringArray(key);
        if (items == null) {
            return null;
        }
        long[] result = new long[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = toFixed(items[i]);
        }
        return result;
    }

    /**
     * The fraction digits are added from the last one: f = (digit + f) / 10.
     */
    private static long toFixed(String text) {
        // An empty whole part counts as 0, so ".5" and "-.5" are read.
        boolean negative = text.charAt(0) == '-';
        int dot = text.indexOf('.');
        String whole = text.substring(negative ? 1 : 0, dot < 0 ? text.length() : dot);
        long fraction = 0;
        if (dot >= 0) {
            for (int i = text.length() - 1; i > dot; i--) {
                // Truncates at each digit. Example "2.5": fraction = (5 << 20) / 10 = 524288, plus
                // 2 << 20 gives 2621440, which is 2.5 * 2^20.
                fraction = (((long) (text.charAt(i) - '0') << 20) + fraction) / 10L;
            }
        }
        long value = (whole.length() == 0 ? 0 : Long.parseLong(whole) << 20) + fraction;
        // The sign applies to whole and fraction together: "-2.5" is -(2 + 0.5), not -2 + 0.5.
        return negative ? -value : value;
    }
}
