/*
 * Round-trips GameConfig through the RALLY_DATA record and checks how ProductStore sets itself up
 * from JAD properties. Each save test writes bytes with ResourceLoader.saveRecord, then calls the
 * rig's forgetSave so that GameConfig.getInstance returns a new instance built from the record.
 * Each store test builds a fresh ProductStore through store(), which first edits the shared jad
 * map.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** GameConfig's save written and read back, and ProductStore's JAD modes and product ids. */
public class SaveAndStoreTest extends GameRig {

    @Test
    public void saveIsWrittenAndReadBack() throws Exception {
        GameConfig save = GameConfig.getInstance();
        save.playerName = "MAX 2";
        save.currentChampionship = null;
        save.savedLocale = "ru";
        save.carStatus[0] = 0;
        save.bestLapTimes[1] = 61234;
        save.bestDistances[2] = 4321;
        save.championshipCupTypes[0][1] = 2;
        save.championshipCurPoints[1] = 16;
        // The text is taken before saving so the reread instance can be compared with it field for
        // field. The null championship must come back as null.
        String text = save.serialize();
        ResourceLoader.saveRecord("RALLY_DATA", save.toBytes());
        forgetSave();
        GameConfig read = GameConfig.getInstance();
        assertNotSame(save, read);
        assertEquals(text, read.serialize());
        assertEquals("MAX 2", read.playerName);
        assertNull(read.currentChampionship);
    }

    @Test
    public void saveOfAnotherVersionIsDropped() throws Exception {
        GameConfig save = GameConfig.getInstance();
        save.savedLocale = "ru";
        String text = save.serialize();
        // Keeps everything from the first '~' on but swaps the leading version text, so only the
        // version differs. The read must then fall back to defaults, seen as savedLocale "empty".
        ResourceLoader.saveRecord("RALLY_DATA", ("0.0.1" + text.substring(text.indexOf('~'))).getBytes("UTF-8"));
        forgetSave();
        assertEquals("empty", GameConfig.getInstance().savedLocale);
    }

    ProductStore store(String impl, String products) throws Exception {
        // Starts the midlet on first use. MG_Impl is removed before the optional put so that a
        // null impl tests the key being absent.
        if (midlet == null) {
            start();
        }
        jad.remove("MG_Impl");
        if (impl != null) {
            jad.put("MG_Impl", impl);
        }
        jad.put("MG_PRODUCTS", products);
        return new ProductStore(midlet);
    }

    @Test
    public void storeModesFromTheJad() throws Exception {
        assertEquals(1, store("static", "TETRIS").mode);
        assertEquals(2, store("WAP", "TETRIS").mode);
        assertEquals(3, store("wapstatic", "TETRIS").mode);
        assertTrue(store("static", "TETRIS").enabled);
        assertFalse(store("off", "TETRIS").enabled);
        assertFalse(store("bogus", "TETRIS").enabled);
        assertFalse(store(null, "TETRIS").enabled);
        jad.put("MG_Impl", "off");
        start();
        assertFalse("no More games entry", GameScreen.ready);
    }

    @Test
    public void storeKeepsKnownIdsOnce() throws Exception {
        // Unknown, duplicate and empty ids are dropped and first-seen order is kept. The six
        // entries give FIFA08, TETRIS, MONYHN, and catUris follows that order.
        ProductStore store = store("wap", "FIFA08,BOGUS,TETRIS,FIFA08,,MONYHN");
        assertArrayEquals(new String[]{"FIFA08", "TETRIS", "MONYHN"}, store.productIds);
        assertEquals(3, ProductStore.productCount);
        assertEquals("http://localhost/catalog/TETRIS", store.catUris[1]);
        assertEquals(3, store.productImages.length);
        assertFalse(store("wap", "BOGUS,").enabled);
        // Without MONYHN's buy and catalog URIs it is still listed but hasLinks is false. hasLinks
        // is indexed by position in the new list.
        jad.remove("MG_BUYURI_MONYHN");
        jad.remove("MG_CATURI_MONYHN");
        store = store("wap", "MONYHN,TETRIS");
        assertFalse("no links", ProductStore.hasLinks[0]);
        assertTrue(ProductStore.hasLinks[1]);
    }
}
