package app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** FileStore's language file and lookups, and MenuList's wrapping through them. */
class FileStoreTest {

    @Test
    void readsLanguageFileAndLooksUpEntries() throws Exception {
        // Before a language is loaded translate gives "", so MenuList wraps nothing.
        assertEquals("", FileStore.translate("PLAY"));

        FileStore.loadTranslations("/Ftest.txt");
        FileStore.loadKeys("/Ftest.txt");

        assertEquals("PLAY", FileStore.getString(0));
        assertEquals("THE QUICK BROWN FOX JUMPS", FileStore.getString(3));
        assertEquals("", FileStore.getString(4));
        assertEquals("PLAY", FileStore.translate("PLAY"));
        assertEquals("UNKNOWN", FileStore.translate("UNKNOWN"));
        // A formatted entry is found by its bare text and keeps its header.
        assertEquals("[ABCD HELLO", FileStore.translateText("HELLO", true));
        assertEquals("HELLO", FileStore.translateText("HELLO", false));

        MenuList menu = new MenuList(new String[] { FileStore.getString(3), "PLAY" }, null, "", null,
                0, 5, 5, null, null, false, 5, 10);
        assertEquals(4, menu.lines.size());
        assertEquals(3, menu.rowLength[0]);
        assertEquals(3, menu.rowStart[1]);
    }

    @Test
    void wrapsAtWordsAndAtEscapedNewlines() {
        assertArrayEquals(new String[] { "THE QUICK", "BROWN FOX", "JUMPS" },
                FileStore.wrapText("THE QUICK BROWN FOX JUMPS", 10));
        assertArrayEquals(new String[] { "LINE ONE", "LINE TWO" }, FileStore.wrapText("LINE ONE\\nLINE TWO", 20));
        // Twenty six-letter words at width 10 give a line each.
        String words = "ABCDEF";
        for (int i = 1; i < 20; i++) words += " ABCDEF";
        assertEquals(20, FileStore.wrapText(words, 10).length);
    }
}
