/*
 * Checks the save store from both ends. GameEngine.writeStore and openStore must round-trip a
 * QueryParams through a record store. A missing or bad record must read as an empty store.
 * QueryParams must parse and print its key=value pairs joined by '&'. Bad records are planted by
 * writing the record store directly with RecordStore.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveStoreTest {

    @Test
    public void storeRoundTripsAndTheSecondWriteReplacesTheFirst() throws Exception {
        Game.start();
        QueryParams store = new QueryParams("PF2=ABC1050009000000000&MG=42&G=0101");
        GameEngine.writeStore("T-round", store);
        QueryParams read = GameEngine.openStore("T-round");
        assertEquals("ABC1050009000000000", read.getValue("PF2"));
        assertEquals("42", read.getValue("MG"));
        assertEquals("0101", read.getValue("G"));

        store.setValue("MG", "43");
        GameEngine.writeStore("T-round", store);
        assertEquals("43", GameEngine.openStore("T-round").getValue("MG"));
        assertEquals("0101", GameEngine.openStore("T-round").getValue("G"));
        // Writing the same store name a second time must replace the record, not add one, so the
        // store holds exactly one record.
        RecordStore rs = RecordStore.openRecordStore("T-round", false);
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
    }

    @Test
    public void missingShortOrUnreadableRecordGivesAnEmptyStore() throws Exception {
        Game.start();
        assertEquals("", GameEngine.openStore("T-missing").toString());
        // A UTF length of 9 with one byte behind it.
        assertEquals("", storeOf("T-short", new byte[] {0, 9, 'M'}).toString());
        // The length is 2, but 0xC3 starts a two-byte sequence that 'M' does not continue, so the
        // bytes are not valid modified UTF-8.
        assertEquals("", storeOf("T-badutf", new byte[] {0, 2, (byte) 0xC3, 'M'}).toString());
        // Readable text whose last pair has no '=' also gives an empty store, not the one good
        // pair.
        assertEquals("", storeOf("T-nopair", utf("MG=42&PF1")).toString());
    }

    @Test
    public void queryParsesPairsAndABadPairClearsEverything() throws Exception {
        QueryParams query = new QueryParams();
        // A repeated key keeps its last value, and an empty key is allowed. An empty value and an
        // absent key both read as "".
        query.parseQuery("PF1=ABC&MG=7&MG=8&=x&G=");
        assertEquals("ABC", query.getValue("PF1"));
        assertEquals("8", query.getValue("MG"));
        assertEquals("x", query.getValue(""));
        assertEquals("", query.getValue("G"));
        assertEquals("", query.getValue("PF2"));

        // Printing the pairs and parsing them again gives the same value for every key.
        QueryParams copy = new QueryParams(query.toString());
        for (String key : new String[] {"PF1", "MG", "", "G"}) {
            assertEquals(query.getValue(key), copy.getValue(key));
        }

        // Each of these fails: a pair with no '=', a pair with two, a trailing '&', and empty
        // text. A failed parse leaves no pairs at all, not even the G set just before. The
        // constructor turns the same text into an empty QueryParams and does not throw.
        for (String bad : new String[] {"MG=7&PF1", "MG=7&PF1=A=B", "MG=7&", ""}) {
            query.setValue("G", "0000");
            try {
                query.parseQuery(bad);
                fail("accepted " + bad);
            } catch (Exception expected) {
                assertEquals(bad, "", query.toString());
            }
            assertEquals(bad, "", new QueryParams(bad).toString());
        }
        assertEquals("", new QueryParams().toString());
    }

    private static QueryParams storeOf(String name, byte[] record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        rs.addRecord(record, 0, record.length);
        rs.closeRecordStore();
        return GameEngine.openStore(name);
    }

    private static byte[] utf(String text) throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        new java.io.DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }
}
