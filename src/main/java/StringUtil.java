import java.util.Vector;

public final class StringUtil {

    /**
     * Empty parts between separators are kept, but a separator at the end gives no empty last
     * part: "a,,b" is {"a", "", "b"} and "a,b," is {"a", "b"}.
     */
    public static final String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        // Each separator closes one part, so ",a" gives {"", "a"}.
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        // "" or text ending at a separator adds no last part. "" gives an empty array.
        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
