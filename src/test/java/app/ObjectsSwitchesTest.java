package app;

import static app.MidletHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Floor switches, doors, jets and moving platforms in the shipped levels, as the level's own
 * loop runs them: the ball is only placed or rolled with the keys.
 */
class ObjectsSwitchesTest {

    @BeforeAll
    static void start_() {
        start();
        toMainMenu();
        game.soundOn = false; // hints off
        game.savedLevel = 27; // every level open
    }

    /** Level n (1-7, 11-17, 21-27) from the main menu, the ball in play. */
    static CrateSimulator play(int n) {
        CrateSimulator s = playLevel(n / 10, n % 10 - 1);
        assertEquals(n, s.level);
        return s;
    }

    /** Back on the start tile at rest, then quit through the pause menu to the main menu. */
    static void quit(CrateSimulator s) {
        s.ballBody.reset(new Vector3D(0, 300, 0));
        for (int i = 0; i < 20 && !(s.atRest && s.ballBody.grounded); i++)
            tap(DOWN); // wakes a ball that went to sleep in the air
        quitLevel();
    }

    /** A test that failed in a level leaves through the pause menu too. */
    @AfterEach
    void backToTheMenu() {
        game.paused = false;
        if (game.state == 3)
            quit(scene());
    }

    static void place(CrateSimulator s, int x, int y, int z) {
        s.ballBody.reset(new Vector3D(x, y, z));
    }

    static boolean atRest(Platform d) {
        return !d.moving && d.current.y == d.restPos.y;
    }

    static boolean raised(Platform d) {
        return !d.moving && d.current.y == d.raisedPos.y;
    }

    /** A looping door turns at the top and at the bottom and goes on. */
    static void cycles(Platform d, String name) {
        waitFor(name + " going up", () -> d.moving && d.rising, 6000);
        waitFor(name + " turning at the top", () -> !d.rising, 6000);
        assertTrue(d.current.y > d.raisedPos.y - 300, name + " turned at " + d.current.y);
        waitFor(name + " turning at the bottom", () -> d.rising, 6000);
        assertTrue(d.current.y < d.restPos.y + 300, name + " turned at " + d.current.y);
        assertTrue(d.moving, name + " goes on");
    }

    /** The loop holds between frames while the block runs, so what it reads is one frame. */
    static void betweenFrames(Runnable r) {
        game.paused = true;
        pause(60);
        try {
            r.run();
        } finally {
            game.paused = false;
        }
    }

    @Test
    void floorSwitchesOpenTheirDoorOnceOrWhileSomethingRestsOnThem() {
        // level 5: switch 0 opens door 1 (actors[0]: doors {1}), one shot
        CrateSimulator s = play(5);
        Platform door = game.level.doors[1];
        pause(300);
        assertEquals(door.startPos.y, door.current.y, "door 1 stays shut by itself");
        assertFalse(door.moving);
        hold(UP, "the ball on switch 0", () -> s.stageData.actors[0].active, 4000);
        waitFor("door 1 rising", () -> door.moving && door.current.y > door.startPos.y, 1000);
        waitFor("door 1 up", () -> raised(door), 5000);
        hold(DOWN, "the ball off the switch", () -> s.ballBody.position.z > -500, 4000);
        pause(300);
        assertTrue(raised(door), "a one-shot switch leaves its door open");
        assertTrue(s.stageData.actors[0].active);
        quit(s);

        // level 6: switch 0 is toggleable (actors[0].visible) and opens door 0 while pressed
        CrateSimulator s6 = play(6);
        Platform door0 = game.level.doors[0];
        assertTrue(s6.stageData.actors[0].active, "the heavy crate resting on switch 0 presses it");
        waitFor("door 0 held up by the crate", () -> raised(door0), 6000);
        game.level.levers[0].moveTo(new Vector3D(-6400, 0, 0)); // the crate taken off the switch
        waitFor("switch 0 released", () -> !s6.stageData.actors[0].active, 1000);
        waitFor("door 0 closes again", () -> atRest(door0), 6000);
        place(s6, 0, 0, -3200);
        hold(RIGHT, "the ball on switch 0", () -> s6.stageData.actors[0].active, 4000);
        waitFor("door 0 rising", () -> door0.moving && door0.rising, 1000);
        int y = door0.current.y;
        hold(LEFT, "the ball off switch 0", () -> !s6.stageData.actors[0].active, 4000);
        assertTrue(door0.moving && !door0.rising, "released: the door turns back down");
        waitFor("door 0 shut", () -> atRest(door0), 6000);
        assertTrue(y > door0.restPos.y);
        quit(s6);
    }

    @Test
    void doorsMoveByTheirGateStateBlockTheBallAndOpenInSequenceOnStage21() {
        // level 5: gate 0 is open (looping, moving), gate 1 shut
        CrateSimulator s = play(5);
        Platform loop = game.level.doors[0];
        Platform shut = game.level.doors[1];
        cycles(loop, "door 0");
        betweenFrames(() -> {
            int model = game.level.doorIndices[0];
            // set before the door's own step of the frame
            assertEquals(loop.current.y - 100, game.tileModels[model].offsetY, 100, "the door model follows the door");
            assertEquals(loop.current.y - 140, s.ballShadows[0].offsetY, 100, "and so does its inner frame");
            assertEquals(loop.startPos.z, s.backNodes[0].offsetZ, "the outer frame stays at the door");
        });
        // the shut door stops the ball rolling into it
        place(s, 0, 0, -11000);
        display().keyPressed(UP);
        int nearest = 0;
        for (int i = 0; i < 40; i++) {
            pause(40);
            nearest = Math.min(nearest, s.ballBody.position.z);
        }
        display().keyReleased(UP);
        assertTrue(nearest > shut.current.z + 200, "the ball never gets into door 1 (reached " + nearest + ")");
        assertTrue(nearest < -11500, "the ball did roll up to it");
        quit(s);

        // level 21: doors keys[0] = 1 and keys[1] = 2 open by themselves one after the other
        CrateSimulator s21 = play(21);
        assertFalse(s21.stageData.locked, "the sequence ran and ended after the second key");
        for (int i = 1; i <= 2; i++) {
            Platform d = game.level.doors[i];
            assertTrue(d.looping, "door " + i + " set going");
            cycles(d, "door " + i);
        }
        Platform d0 = game.level.doors[0];
        assertEquals(d0.startPos.y, d0.current.y, "door 0 waits for its switch");
        assertFalse(d0.moving);
        quit(s21);
    }

    @Test
    void theType18DoorOfLevelFourIsAStillModel() {
        CrateSimulator s = play(4);
        assertEquals(0, game.level.doorCount, "no moving door is built for it");
        int found = -1;
        for (int i = 0; i < LevelLoader.objectCount; i++)
            if (game.level.objectTypes[i] == 18)
                found = i;
        assertTrue(found >= 0);
        modelAt(found);
        pause(500);
        modelAt(found);
        quit(s);
    }

    static void modelAt(int i) {
        Vector3D p = game.level.positions[i];
        assertEquals(p.x, game.tileModels[i].offsetX);
        assertEquals(p.y, game.tileModels[i].offsetY);
        assertEquals(p.z, game.tileModels[i].offsetZ);
    }

    @Test
    void jetsPushTheBallWhileOnAndSwitchesAndStage27TurnThemOnAndOff() {
        // level 6: jet 0 on from the start, jet 1 off until switch 1 (actors[1]: jets {1})
        CrateSimulator s = play(6);
        Jet jet0 = game.level.lifts[0], jet1 = game.level.lifts[1];
        assertTrue(jet0.getActive());
        assertTrue(s.jetEmitters[0].active, "a jet that is on blows particles");
        assertFalse(jet1.getActive());
        assertFalse(s.jetEmitters[1].active);
        place(s, jet0.origin.x, jet0.origin.y, jet0.origin.z);
        waitFor("the ball thrown up by jet 0", () -> s.ballBody.position.y > 3000, 2000);
        place(s, jet1.origin.x, jet1.origin.y, jet1.origin.z);
        pause(500);
        assertTrue(s.ballBody.position.y < 1000, "jet 1 is off: no push");
        assertFalse(s.contactFlags[1]);
        place(s, 0, 0, -4800);
        hold(UP, "the ball on switch 1", () -> s.stageData.actors[1].active, 4000);
        assertTrue(jet1.getActive(), "switch 1 turns jet 1 on");
        waitFor("its particles", () -> s.jetEmitters[1].active, 1000);
        place(s, jet1.origin.x, jet1.origin.y, jet1.origin.z);
        waitFor("the ball thrown up by jet 1", () -> s.ballBody.position.y > 3000, 2000);

        // StageData.paths[0] gives jet 0 a reach of 4000 (5000 without it) for this ball
        assertEquals(1, s.mode, "the light ball uses the alternative spans");
        game.paused = true;
        pause(60);
        try {
            game.deltaMillis = 30;
            place(s, jet0.origin.x, jet0.origin.y + 4500, jet0.origin.z);
            s.update();
            assertFalse(s.contactFlags[0], "4500 above the jet is out of its reach");
            place(s, jet0.origin.x, jet0.origin.y + 2500, jet0.origin.z);
            s.update();
            assertTrue(s.contactFlags[0], "2500 above it is pushed");
            assertTrue(s.ballBody.impulse.y > 0, "up");
        } finally {
            game.paused = false;
        }
        quit(s);

        // level 27: jets 0 and 2 alternate with 1 and 3 every 40 frames, jet 4 stays on
        CrateSimulator s27 = play(27);
        Jet[] j = game.level.lifts;
        for (int round = 0; round < 2; round++) {
            waitFor("jets 1 and 3 on", () -> j[1].getActive(), 3000);
            assertTrue(j[3].getActive() && !j[0].getActive() && !j[2].getActive() && j[4].getActive());
            waitFor("jets 0 and 2 on", () -> j[0].getActive(), 3000);
            assertTrue(j[2].getActive() && !j[1].getActive() && !j[3].getActive() && j[4].getActive());
            waitFor("particles follow", () -> s27.jetEmitters[0].active && !s27.jetEmitters[1].active, 1000);
        }
        quit(s27);
    }

    @Test
    void aMovingPlatformStartsOnItsSwitchFollowsItsScriptAndCarriesTheBall() {
        CrateSimulator s = play(5);
        ObjectState seg = s.hudOverlay.segments[0];
        Vector3D a = seg.points[0], b = seg.points[1];
        assertEquals(0, a.x);
        assertEquals(-19200, a.z, 70, "point A is the marker's place");
        assertEquals(-22400, b.z, 70, "point B one cell on");
        int z0 = seg.center.z;
        assertEquals(a.z, z0, 70);
        pause(500);
        assertEquals(z0, seg.center.z, "still until its switch");
        // switch 1 (actors[1]: platforms {0})
        place(s, 0, 0, -8000);
        hold(UP, "the ball on switch 1", () -> s.stageData.actors[1].active, 4000);
        waitFor("moving to B", () -> seg.center.z < a.z - 800, 2000);
        betweenFrames(() -> {
            Vector3D c = seg.center;
            Vector3D corner = s.levelMesh.vertices[s.levelMesh.baseIndexCopy];
            assertEquals(c.x + 1600, corner.x, "its floor moves with it");
            assertEquals(c.z - 1600, corner.z);
            assertEquals(c.y, corner.y);
            assertEquals(c.z, game.tileModels[game.level.markerIndices[0]].offsetZ, "and its model");
        });
        waitFor("at B, on the leg back", () -> seg.count == 1, 5000);
        assertEquals(b.z, seg.center.z, 300);
        waitFor("back at A, on the first leg again", () -> seg.count == 0, 5000);
        assertEquals(a.z, seg.center.z, 300);
        // the ball standing on it rides along
        place(s, seg.center.x, seg.center.y, seg.center.z);
        int from = seg.center.z;
        waitFor("carried", () -> seg.center.z < from - 1500, 4000);
        betweenFrames(() -> {
            assertEquals(seg.center.z, s.ballBody.position.z, 100, "the ball keeps its place on the platform");
            assertEquals(seg.center.x, s.ballBody.position.x, 100);
        });
        quit(s);
    }
}
