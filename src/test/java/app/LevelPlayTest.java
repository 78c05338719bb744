/*
 * Plays level 1 from the menus with key input and checks the scene's state. The tests run in order
 * on one shared scene s: the rolling test moves the ball, the fall test leaves the clock at 20,
 * and the pause-menu test ends by quitting to the main menu. For that reason the host-pause test
 * starts a fresh level of its own.
 */
package app;

import static app.MidletHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Level 1 started from the menus: loading, rolling, falling, the pause menu and the host pause. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelPlayTest {
    /**
     * Shared by every test and replaced by a new level in the host-pause test.
     */
    static CrateSimulator s;

    @BeforeAll
    static void startLevelOne() {
        start();
        toMainMenu();
        game.soundOn = false; // hints off (the settings job covers the switch)
        s = playLevel(0, 0);
    }

    @Test
    @Order(1)
    void levelIsBuiltFromItsFileAndTheBallRollsWithTheFollowCamera() {
        assertEquals(1, s.level);
        assertEquals(8, LevelLoader.objectCount, "level1.dat holds 8 records");
        assertNotNull(game.tileModels[7]);
        assertEquals(20, (int) s.goal);
        int startZ = s.ballBody.position.z;
        // Camera z minus ball z gives the follow distance, which must stay within 400 after the
        // roll.
        int camToBall = s.position.z - startZ;
        int minutes = s.minutes;
        display().keyPressed(UP);
        pause(700);
        display().keyReleased(UP);
        assertTrue(s.ballBody.position.z < startZ - 1000, "up rolls the ball along -z");
        assertEquals(0, s.ballBody.position.y, "on the floor");
        assertEquals(camToBall, s.position.z - s.ballBody.position.z, 400, "the camera keeps its distance");
        waitFor("timer", () -> s.minutes < minutes, 3000);
    }

    @Test
    @Order(2)
    void fallingOffRespawnsOnATileAndCostsTime() {
        int minutes = s.minutes;
        display().keyPressed(LEFT);
        // Holding LEFT rolls the ball off the side. Below -5000 counts as fallen, and the respawn
        // puts it back on a tile at x 0.
        waitFor("fall", () -> s.ballBody.position.y < -5000, 4000);
        display().keyReleased(LEFT);
        waitFor("respawn", () -> s.ballBody.position.y >= 0 && s.ballBody.grounded, 6000);
        assertEquals(0, s.ballBody.position.x);
        assertTrue(s.minutes < minutes, "a fall costs time");
        // with exactly one unit left a fall costs nothing
        int before = s.minutes;
        display().keyPressed(RIGHT);
        // Waiting for the clock to tick first means the second fall happens inside a running
        // attempt.
        waitFor("a new attempt", () -> s.idleCounted && s.minutes < before, 2000);
        s.minutes = 1;
        s.gravityTick = -60000; // holds the clock for the length of the fall
        waitFor("fall", () -> s.ballBody.position.y < -5000, 4000);
        display().keyReleased(RIGHT);
        waitFor("respawn", () -> s.ballBody.position.y >= 0 && s.ballBody.grounded, 6000);
        assertEquals(1, s.minutes);
        // Restores the clock and gravityTick so that later tests run with time left and a normal
        // tick.
        s.minutes = 20;
        s.gravityTick = 0;
    }

    @Test
    @Order(3)
    void pauseMenuResumesOpensSoundOptionsAndMusicAndQuitsAfterConfirm() {
        pause(2500); // the respawn camera settles
        tap(SOFT2);
        waitFor("paused", () -> s.paused2, 2000);
        tap(FIRE);
        waitFor("resumed", () -> !s.paused2, 2000);
        tap(SOFT2);
        waitFor("paused", () -> s.paused2, 2000);
        tap(DOWN);
        // The pause menu is walked by index: 1 is sound options, 3 the level tour, 4 music and 5
        // quit. Each wait checks the selection before FIRE is pressed.
        waitFor("sound options entry", () -> s.pauseMenu.getSelected() == 1, 2000);
        tap(FIRE);
        waitFor("sound options", () -> s.retired, 2000);
        tap(RIGHT);
        // RIGHT changes the sound setting to effects only, which reads as mediumMode on and
        // easyMode off.
        waitFor("effects only", () -> game.mediumMode && !game.easyMode, 2000);
        tap(DOWN);
        tap(FIRE);
        waitFor("back to the pause menu", () -> !s.retired && s.paused2, 2000);
        tap(DOWN);
        tap(DOWN);
        waitFor("level tour entry", () -> s.pauseMenu.getSelected() == 3, 2000);
        tap(FIRE);
        waitFor("the level tour", () -> s.ended && s.levelValid, 2000);
        display().keyPressed(UP);
        waitFor("up steps the camera along its path", () -> s.scriptFrame > 5, 3000);
        display().keyReleased(UP);
        tap(SOFT2);
        waitFor("back to the pause menu", () -> !s.ended && s.paused2, 2000);
        tap(DOWN);
        waitFor("music entry", () -> s.pauseMenu.getSelected() == 4, 2000);
        tap(FIRE);
        waitFor("music list", () -> game.state == 17, 2000);
        tap(SOFT2);
        // Leaving the music list returns to play state 3 with entry 4 still selected, so one DOWN
        // reaches quit.
        waitFor("back in the level", () -> game.state == 3, 2000);
        tap(DOWN);
        waitFor("quit entry", () -> s.pauseMenu.getSelected() == 5, 2000);
        tap(FIRE);
        waitFor("quit confirm", () -> s.debugView, 2000);
        tap(SOFT2);
        waitFor("back to the pause menu", () -> !s.debugView && s.paused2, 2000);
        // Cancelling keeps quit selected, so FIRE opens the confirm again and a second FIRE quits.
        tap(FIRE);
        waitFor("quit confirm", () -> s.debugView, 2000);
        tap(FIRE);
        waitFor("main menu", () -> game.state == 2, 15000);
        assertFalse(game.inGame);
    }

    @Test
    @Order(4)
    void hostPauseInPlayOpensThePauseMenuOnReturn() throws Exception {
        s = playLevel(0, 0);
        // One move puts the level in play before the host pauses the MIDlet.
        tap(UP);
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        assertTrue(game.paused);
        host.startApp();
        eventsRun();
        assertFalse(game.paused);
        assertTrue(s.paused2, "a level in play comes back paused");
        assertEquals(0, s.pauseMenu.getSelected());
        tap(FIRE);
        waitFor("resumed", () -> !s.paused2, 2000);
    }
}
