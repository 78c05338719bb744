/*
 * Drives the whole MIDlet through its menus with simulated key taps and checks the game's state,
 * its record store and the drawn screen. The MIDlet is started once for the class, and the tests
 * run in their declared order on that one instance. Each test relies on the previous one having
 * left the game in the main menu (state 2), and on the "Scores" record it wrote. Helpers read that
 * record directly: an int header followed by one long per score slot. openItem moves the menu
 * cursor, and pixel samples the emulated display.
 */
package app;

import static app.MidletHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

import template.RecordStorage;

/** The menu jobs, each driven by keys from the MIDlet's start; every test ends in the main menu. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuJobsTest {

    /**
     * One emulator run is shared by all tests, so the record store and game fields carry over from
     * test to test.
     */
    @BeforeAll
    static void startMidlet() {
        start();
    }

    static int header() throws Exception {
        return new DataInputStream(new ByteArrayInputStream(new RecordStorage("Scores").read())).readInt();
    }

    /**
     * Skips the int header and then slot longs, so time(0) is the first long after the header.
     */
    static long time(int slot) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(new RecordStorage("Scores").read()));
        in.readInt();
        for (int i = 0; i < slot; i++)
            in.readLong();
        return in.readLong();
    }

    /** Opens main-menu item n (0..5) with the arrows and fire. */
    static void openItem(int n, int state) {
        // Steps down one item at a time and waits for each step to register, because a tap sent
        // before the cursor moves could be lost or counted twice.
        while (game.mainMenu.getSelected() != n) {
            int before = game.mainMenu.getSelected();
            tap(DOWN);
            waitFor("menu step", () -> game.mainMenu.getSelected() != before, 2000);
        }
        tap(FIRE);
        // The wanted state differs per item, so the caller passes it in; the wait fails with the
        // current state if the item does not open.
        waitFor("state " + state, () -> game.state == state, 3000);
    }

    static int pixel(int x, int y) {
        int[] p = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so the result can be compared with plain 0xRRGGBB values.
        return p[0] & 0xFFFFFF;
    }

    @Test
    @Order(1)
    void startsThroughLanguageSoundPromptAndTitleToTheMainMenu() throws Exception {
        toMainMenu();
        assertTrue(game.easyMode, "fire at the sound prompt keeps sound on");
        assertEquals("Play", FileStore.getString(0), "the chosen language file is loaded");
        assertEquals(1101, header(), "a first start writes the default record");
        assertEquals(0, game.mainMenu.getSelected());
        // UP from the first item must wrap to the last of the six items (index 5), and DOWN must
        // wrap back to 0.
        tap(UP);
        waitFor("wrap to the last item", () -> game.mainMenu.getSelected() == 5, 2000);
        tap(DOWN);
        waitFor("back to the first item", () -> game.mainMenu.getSelected() == 0, 2000);
    }

    @Test
    @Order(2)
    void helpAndInfoListsScrollAndFireReturns() {
        openItem(1, 7);
        // Only the first wrapped line is compared, so the test holds whatever the line width is.
        assertTrue(FileStore.getString(25).startsWith(game.activeMenu.scrollLines[0]));
        // The key is held rather than tapped, so scrolling continues until scrollTop moves; the
        // matching release follows the wait.
        display().keyPressed(DOWN);
        waitFor("help scrolls", () -> game.activeMenu.scrollTop > 0, 2000);
        display().keyReleased(DOWN);
        tap(FIRE);
        waitFor("main menu", () -> game.state == 2, 2000);
        openItem(4, 4);
        assertTrue(FileStore.getString(40).startsWith(game.activeMenu.scrollLines[0]));
        tap(FIRE);
        waitFor("main menu", () -> game.state == 2, 2000);
    }

    @Test
    @Order(3)
    void levelListRefusesLockedLevelsAndShowsTheMedalOfTheBestTime() throws Exception {
        openItem(0, 5);
        tap(FIRE);
        waitFor("level list of world 0", () -> game.state == 6, 2000);
        LevelMenu levels = (LevelMenu) game.scenes[6];
        assertEquals(302000, levels.times[0], "best times come from the record store");
        // Level 1 is open (saved level 1), level 2 is not: fire on it keeps the list.
        tap(DOWN);
        waitFor("cursor on level 2", () -> levels.menu.getCursor() == 1, 2000);
        // Gives the list a moment to redraw its cursor before the cursor style is checked.
        pause(100);
        assertTrue(levels.menu.wideCursor);
        tap(FIRE);
        // Lets the fire key be handled, so the unchanged state and inGame show that the refusal
        // has already happened.
        pause(200);
        assertEquals(6, game.state);
        assertFalse(game.inGame);
        // The medal follows the time's hundred-thousands digit: 1 gold, 2 silver, 3 bronze.
        game.goldImage = Image.createRGBImage(new int[] { 0xFFFF0000 }, 1, 1, false);
        game.silverImage = Image.createRGBImage(new int[] { 0xFF00FF00 }, 1, 1, false);
        game.bronzeImage = Image.createRGBImage(new int[] { 0xFF0000FF }, 1, 1, false);
        tap(UP);
        waitFor("cursor on level 1", () -> levels.menu.getCursor() == 0, 2000);
        int y = MainCanvas.screenHeight - 40;
        // 302000 / 100000 = 3, which selects bronze, drawn here as pure blue.
        waitFor("bronze for 302000", () -> pixel(10, y) == 0x0000FF, 2000);
        // Changing the time in place relies on the scene redrawing from levels.times on every
        // frame; no key is needed.
        levels.times[0] = 112345;
        waitFor("gold for 112345", () -> pixel(10, y) == 0xFF0000, 2000);
        levels.times[0] = 212345;
        waitFor("silver for 212345", () -> pixel(10, y) == 0x00FF00, 2000);
        tap(SOFT2);
        waitFor("world list", () -> game.state == 5, 2000);
        tap(SOFT2);
        waitFor("main menu", () -> game.state == 2, 2000);
    }

    @Test
    @Order(4)
    void highScoresShowSevenStoredRowsPerWorld() {
        openItem(2, 5);
        tap(DOWN);
        waitFor("world 1", () -> game.activeMenu.getSelected() == 1, 2000);
        tap(FIRE);
        waitFor("high scores", () -> game.state == 15, 2000);
        MenuList rows = ((HighScores) game.scenes[15]).menu;
        // Seven rows are expected for world 1, one for each of score slots 7 to 13.
        assertEquals(7, rows.items.length);
        // World 1 shows slots 7..13; slot 7 holds 304000, shown as 40.0 seconds.
        assertEquals("0XXXX40.0", rows.items[0]);
        tap(FIRE);
        waitFor("main menu", () -> game.state == 2, 2000);
    }

    @Test
    @Order(5)
    void settingsCycleDifficultyToggleSoundPreviewMusicAndSaveOnBack() throws Exception {
        openItem(3, 9);
        // item 0: difficulty, cycled with left and right in state 23
        tap(FIRE);
        waitFor("difficulty", () -> game.state == 23, 2000);
        // RIGHT from easy (index 0) gives medium (1). Two LEFTs then go 1 to 0 to 2, which shows
        // that the index wraps below zero.
        tap(RIGHT);
        waitFor("medium", () -> game.difficultyIndex == 1, 2000);
        assertTrue(game.mediumMode);
        assertFalse(game.easyMode);
        tap(LEFT);
        tap(LEFT);
        waitFor("wraps to the last", () -> game.difficultyIndex == 2, 2000);
        assertFalse(game.mediumMode || game.easyMode);
        tap(LEFT);
        waitFor("medium again", () -> game.difficultyIndex == 1, 2000);
        tap(DOWN);
        waitFor("back entry", () -> game.rootMenu.getSelected() == 1, 2000);
        tap(FIRE);
        waitFor("settings", () -> game.state == 9, 2000);
        // item 2: sound on/off
        tap(DOWN);
        tap(DOWN);
        waitFor("sound entry", () -> game.soundMenu.getCursor() == 2, 2000);
        tap(FIRE);
        waitFor("sound off", () -> !game.soundOn, 2000);
        // The sound entry's mode changes together with soundOn; here it is expected to be 1 once
        // sound is off.
        assertEquals(1, game.soundMenu.mode);
        // item 3: music, previewed while moving, fire chooses
        tap(DOWN);
        waitFor("music entry", () -> game.soundMenu.getCursor() == 3, 2000);
        tap(FIRE);
        waitFor("music list", () -> game.state == 17, 2000);
        // Opening the music list starts a preview of the first track right away.
        assertTrue(game.musicTracks[0].playing);
        tap(DOWN);
        tap(DOWN);
        waitFor("third track", () -> game.activeMenu.getCursor() == 2, 2000);
        // Moving the cursor stops the previous preview and starts the track under the cursor.
        assertTrue(game.musicTracks[2].playing);
        assertFalse(game.musicTracks[0].playing);
        tap(FIRE);
        waitFor("settings", () -> game.state == 9, 2000);
        // The third track (cursor 2) maps to the path ending in " 3", which is one-based.
        assertEquals("/bg 3.mid", game.musicPath);
        assertTrue(game.easyMode, "choosing a track turns music back on");
        // item 4: back saves easy (1xxx) and sound off (x2xx), keeping level 01
        tap(DOWN);
        waitFor("back entry", () -> game.soundMenu.getCursor() == 4, 2000);
        tap(FIRE);
        waitFor("main menu", () -> game.state == 2, 2000);
        assertEquals(1201, header());
    }

    @Test
    @Order(6)
    void resetOfTheHighScoresAsksFirst() throws Exception {
        ((HighScores) game.scenes[15]).saveScore("ZZZZ", 112000, 1);
        // Checks that saveScore wrote 112000 into slot 0 before the reset is tried.
        assertEquals(112000, time(0));
        openItem(3, 9);
        tap(DOWN);
        waitFor("reset entry", () -> game.soundMenu.getCursor() == 1, 2000);
        tap(FIRE);
        waitFor("confirm", () -> game.state == 21, 2000);
        // SOFT2 cancels the reset, so slot 0 must still hold 112000 afterwards.
        tap(SOFT2);
        waitFor("back to settings", () -> game.state == 9, 2000);
        assertEquals(112000, time(0));
        tap(FIRE);
        waitFor("confirm", () -> game.state == 21, 2000);
        tap(FIRE);
        waitFor("main menu", () -> game.state == 2, 2000);
        // A confirmed reset puts slot 0 back to 302000, the same default best time that the
        // level-list test read.
        assertEquals(302000, time(0));
    }

    @Test
    @Order(7)
    void hostPauseStopsTheLoopAndResumeStartsIt() throws Exception {
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        assertTrue(game.paused);
        // Waits out a frame that may already be in progress before the frame count is taken.
        pause(100);
        long frames = MainCanvas.fpsCounter;
        pause(200);
        assertEquals(frames, MainCanvas.fpsCounter, "no frame is drawn while paused");
        host.startApp();
        // Lets the display events queued by startApp run before the test expects frames to be
        // drawn again.
        eventsRun();
        waitFor("frames again", () -> MainCanvas.fpsCounter > frames + 5, 2000);
        int at = game.mainMenu.getSelected();
        tap(DOWN);
        waitFor("the menu moves", () -> game.mainMenu.getSelected() != at, 2000);
        // Moves the cursor back, so the menu ends where it started for any later use.
        tap(UP);
        // another Displayable shown, then the canvas again
        Display.getDisplay(midlet).setCurrent(new Form("other"));
        eventsRun();
        assertTrue(game.paused);
        Display.getDisplay(midlet).setCurrent(game);
        eventsRun();
        assertFalse(game.paused);
        assertEquals(2, game.state);
    }
}
