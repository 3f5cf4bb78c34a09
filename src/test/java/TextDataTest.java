/*
 * Exercises text parsing with in-memory input: Config reads key=value lines, StringTable reads
 * lines from a resource, and StringUtil.split cuts on a separator. The config helper wraps UTF-8
 * bytes in a stream, so each case states its own file text.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Config's key=value parsing, the string table and StringUtil.split. */
public class TextDataTest {

    /**
     * One unit of the fixed point that readLong returns is 2^20. For example, 2.5 reads as
     * 2621440.
     */
    static final long ONE = 1L << 20;

    static Config config(String text) throws Exception {
        return new Config(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void configKeysValuesAndMissingKeys() throws Exception {
        // Keys and values are trimmed, including the '\r'. Lines starting with '#' and lines with
        // no '=' are skipped. The value splits at the first '=' only.
        Config c = config("# car\n\n name = Sport Coupé \r\nurl=http://x/?a=b\n#skip=1\nbad line\nn=-12\n");
        assertEquals("Sport Coupé", c.getString("name"));
        assertEquals("split at the first '='", "http://x/?a=b", c.getString("url"));
        assertNull(c.getString("#skip"));
        assertNull(c.getString("bad line"));
        assertEquals(-12, c.getInt("n"));
        assertEquals(-12, c.getShort("n"));
        // Missing keys give different defaults: getInt and readLong give -911, getShort gives 0,
        // and strings and arrays give null.
        assertEquals(-911, c.getInt("missing"));
        assertEquals(0, c.getShort("missing"));
        assertNull(c.getString("missing"));
        assertNull(c.getIntArray("missing"));
        // A null stream gives an empty Config instead of failing.
        assertNull(new Config((InputStream) null).getString("n"));
    }

    @Test
    public void configArraysAndFixedPoint() throws Exception {
        Config c = config("names= coupe , buggy,x\nints=1, -2 ,3\nwhole=-3\nhalf=2.5\nsmall=-0.25\nfine=12.345\nlist=1.5, -0.5\n");
        assertArrayEquals(new String[]{"coupe", "buggy", "x"}, c.getStringArray("names"));
        assertArrayEquals(new int[]{1, -2, 3}, c.getIntArray("ints"));
        assertArrayEquals(new short[]{1, -2, 3}, c.readShortArray("ints"));
        assertEquals(-3 * ONE, c.readLong("whole"));
        assertEquals(5 * ONE / 2, c.readLong("half"));
        assertEquals(-ONE / 4, c.readLong("small"));
        // 12.345 has no exact binary form, so the result may be up to 2 units away from 12.345 *
        // 2^20.
        assertEquals(12.345 * ONE, c.readLong("fine"), 2);
        assertEquals(-911, c.readLong("missing"));
        assertArrayEquals(new long[]{3 * ONE / 2, -ONE / 2}, c.readLongs("list"));
        assertNull(c.readLongs("missing"));
    }

    @Test
    public void stringTableLines() {
        StringTable table = new StringTable("/table.ltp");
        assertEquals("zero", table.getString(0));
        // getText returns the raw line. getStrings splits it at '|', while '~' stays as plain
        // text.
        assertEquals("Bremse ~ gut|Быстро", table.getText(1));
        assertArrayEquals(new String[]{"Bremse ~ gut", "Быстро"}, table.getStrings(1));
        assertEquals("*marked~!", table.getString(2));
        assertEquals("", table.getString(3));
        // An out-of-range index and a missing resource both read as empty strings.
        assertEquals("", table.getString(-1));
        assertEquals("", new StringTable("/missing.ltp").getString(0));
    }

    @Test
    public void splitKeepsEmptyPartsButNotATrailingOne() {
        assertArrayEquals(new String[]{"a", "", "b"}, StringUtil.split("a,,b", ','));
        assertArrayEquals(new String[]{"Hills", "Canyon"}, StringUtil.split("Hills,Canyon,", ','));
        assertArrayEquals(new String[]{"", "a"}, StringUtil.split(",a", ','));
        assertEquals(0, StringUtil.split("", ',').length);
    }
}
