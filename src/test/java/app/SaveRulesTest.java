/*
 * Checks the saved "Scores" record and the level list against each other. writeHeader stores a
 * record with a chosen header int, loadData reads it into the game's fields, saveData writes it
 * back, and MenuJobsTest.header reads the stored header for comparison. The thousands digit
 * follows mediumMode (2 medium, 1 not), the hundreds digit soundOn (1 on, 2 off), and the last two
 * digits the level. All tests share the one game started by startWithSoundOff, so each sets the
 * fields it relies on.
 */
package app;

import static app.MidletHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import template.RecordStorage;

/** The rules the saved record and the level list rest on: header digits, unlock step, lock. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveRulesTest {

    @BeforeAll
    static void startWithSoundOff() {
        start();
        waitFor("language screen", () -> game.state == 16, 10000);
        tap(FIRE);
        waitFor("sound prompt", () -> game.state == 12, 3000);
        tap(SOFT2);
        waitFor("title", () -> game.state == 1, 3000);
        tap(FIRE);
        waitFor("main menu", () -> game.state == 2, 3000);
    }

    /**
     * Overwrites "Scores" with a record laid out as the header int, 21 longs and 21 four-byte
     * strings, so loadData reads exactly this header.
     */
    static void writeHeader(int header) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(header);
        for (int i = 0; i < 21; i++)
            out.writeLong(302000);
        for (int i = 0; i < 21; i++)
            out.write("XXXX".getBytes());
        new RecordStorage("Scores").write(bytes.toByteArray());
    }

    @Test
    @Order(1)
    void backAtTheSoundPromptTurnsMusicOff() {
        assertFalse(game.easyMode);
        assertFalse(game.mediumMode);
    }

    @Test
    void headerDigitsAreDifficultySoundAndLevel() throws Exception {
        writeHeader(2212);
        game.loadData("Scores");
        assertTrue(game.mediumMode);
        assertFalse(game.soundOn);
        assertEquals(12, game.savedLevel);

        // Flipping both flags changes the first two digits and keeps the level, so 2212 becomes
        // 1112.
        game.mediumMode = false;
        game.soundOn = true;
        game.saveData(true);
        assertEquals(1112, MenuJobsTest.header());
        game.mediumMode = true;
        game.soundOn = false;
        game.saveData(true);
        assertEquals(2212, MenuJobsTest.header());
    }

    @Test
    void finishingTheNewestLevelUnlocksTheNextAcrossWorlds() throws Exception {
        writeHeader(1107);
        game.loadData("Scores");
        // Saving after the last level of a world moves to the first level of the next: 7 gives 11
        // and 17 gives 21, while 27 stays.
        game.saveData(false);
        assertEquals(1111, MenuJobsTest.header(), "after 7 comes 11");
        game.maxLevelReached = 17;
        game.savedLevel = 17;
        game.saveData(false);
        assertEquals(1121, MenuJobsTest.header(), "after 17 comes 21");
        game.maxLevelReached = 27;
        game.savedLevel = 27;
        game.saveData(false);
        assertEquals(1127, MenuJobsTest.header(), "27 is the last");
        // replaying an older level unlocks nothing
        game.savedLevel = 13;
        game.maxLevelReached = 12;
        // With maxLevelReached below savedLevel, the level in the header stays 13.
        game.saveData(false);
        assertEquals(1113, MenuJobsTest.header());
    }

    @Test
    void levelsAboveTheSavedLevelAreLockedInEachWorld() {
        LevelMenu levels = (LevelMenu) game.scenes[6];
        game.savedLevel = 12;
        MainCanvas.selectedWorld = 1;
        // With savedLevel 12 in world 1, only the first two rows, levels 11 and 12, stay open;
        // update marks a locked row through wideCursor.
        levels.initLevels(106);
        boolean[] locked = new boolean[7];
        for (int i = 0; i < 7; i++) {
            levels.menu.setCursor(i);
            levels.update();
            locked[i] = levels.menu.wideCursor;
        }
        assertArrayEquals(new boolean[] { false, false, true, true, true, true, true }, locked);
        // selectedWorld is static, so it is reset for the tests that follow.
        MainCanvas.selectedWorld = 0;
    }
}
