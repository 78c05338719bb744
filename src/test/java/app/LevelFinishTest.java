/*
 * Drives the MIDlet through the end of a level and checks what the game saves. Both tests share
 * one started MIDlet with hints off, set up once in start_, and run in order. The first finishes
 * level 1 by key input, then leaves play so that the second can open level 27 from the menus with
 * the ball placed by the goal. Both go through finish, which walks the shared end sequence before
 * the checks.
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

import com.mascotcapsule.micro3d.v3.Vector3D;

/** Reaching the goal: the finish sequence, the name entry, the saved time and the next level. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelFinishTest {

    @BeforeAll
    static void start_() {
        start();
        toMainMenu();
        game.soundOn = false; // hints off
    }

    /** Confirms at the goal, watches the medal and rides the lift to the end of the level. */
    static void finish(CrateSimulator s) {
        // The confirm key is pressed only once the ball sits centred in the goal on both axes.
        waitFor("centred in the goal", () -> s.alignDx == 0 && s.alignDz == 0, 8000);
        tap(SOFT1);
        waitFor("result and medal", () -> s.medalShown, 5000);
        tap(SOFT1);
        // Any of three signs ends the wait: more than 50 jets emitting, a new scene in slot 3, or
        // a state other than play.
        waitFor("lift done", () -> s.jetsEmitting > 50 || game.scenes[3] != s || game.state != 3, 15000);
    }

    @Test
    @Order(1)
    void goalSavesTheTimeWithItsMedalUnlocksAndStartsTheNextLevel() throws Exception {
        CrateSimulator s = playLevel(0, 0);
        display().keyPressed(UP);
        // Holding UP until z passes -8600 brings the ball to the corner, where holding RIGHT takes
        // it into the goal; airTime rising above zero marks the entry.
        waitFor("corner", () -> s.ballBody.position.z < -8600, 6000);
        display().keyReleased(UP);
        pause(600);
        display().keyPressed(RIGHT);
        waitFor("in the goal", () -> s.airTime > 0, 6000);
        display().keyReleased(RIGHT);
        finish(s);
        assertTrue(s.menuOpen, "a best time asks for a name");
        String log = game.lifecycleLog;
        // A host pause and resume during the name entry must neither close it nor restart the
        // level music, checked only on the log text added since the pause.
        MIDletAccess host = MIDletBridge.getMIDletAccess(midlet);
        host.pauseApp();
        host.startApp();
        eventsRun();
        assertFalse(game.lifecycleLog.substring(log.length()).contains("2R"), "the level music stays off");
        assertTrue(s.menuOpen);
        tap(UP); // first letter A -> Z
        tap(SOFT1);
        waitFor("next level", () -> game.scenes[3] != s, 15000);
        assertEquals(2, scene().level);
        assertEquals(3, game.state);
        assertEquals(1102, MenuJobsTest.header(), "level 2 unlocked");
        long time = MenuJobsTest.time(0);
        // The saved time packs the medal above 100000 and the score below it, so 1xxxxx is gold
        // with a score under 1000 that must match the scene's own.
        assertEquals(1, time / 100000, "gold: a time under half the goal");
        assertTrue(time % 100000 > 0 && time % 100000 < 1000);
        assertEquals(time % 100000, s.score);
        enterPlay();
        quitLevel();
    }

    @Test
    @Order(2)
    void theLastLevelOfTheLastWorldEndsInTheFinalScreen() {
        // Unlocking up to 27 lets playLevel(2, 6) open the last level, and the ball is then set
        // next to the goal.
        game.savedLevel = 27;
        CrateSimulator s = playLevel(2, 6);
        assertEquals(27, s.level);
        s.ballBody.setPosition(new Vector3D(19200, 300, -16000));
        display().keyPressed(RIGHT);
        waitFor("in the goal", () -> s.airTime > 0, 6000);
        display().keyReleased(RIGHT);
        finish(s);
        if (s.menuOpen)
            tap(SOFT1);
        waitFor("final screen", () -> game.state == 8, 15000);
        tap(FIRE);
        waitFor("main menu", () -> game.state == 2, 2000);
    }
}
