package app;

import static app.MidletHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The level's objects in the shipped levels: crates and a time warp (level 2, where the ball is
 * light), the heavy crate of level 21 (world 2 starts heavy), balls, converters and a time warp
 * (level 3). A crate pushed by a light ball is moved only when it is light itself (Avatar
 * collideSwept: drift for a narrow crate against a slow, i.e. light, pusher).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ObjectsCratesTest {
    static CrateSimulator s;

    @BeforeAll
    static void startGame() {
        start();
        toMainMenu();
        game.soundOn = false; // hints off
        game.savedLevel = 27;
    }

    /** Puts the ball at (x, y, z) and rolls it with key until cond holds. */
    private static void roll(int x, int y, int z, int key, String what, BooleanSupplier cond) {
        s.ballBody.setPosition(new Vector3D(x, y, z));
        pause(200);
        hold(key, what, cond, 6000);
    }

    private static void assertAt(int x, int y, int z, Vector3D p, String what) {
        assertEquals(x + "," + y + "," + z, p.x + "," + p.y + "," + p.z, what);
    }

    private static Avatar crate(int k) {
        return game.level.levers[k];
    }

    private static Avatar ball(int k) {
        return game.level.switches[k];
    }

    private static int deepest;

    /** Tracks how far the light crate got toward the heavy one; true once they touch. */
    private static boolean lightCrateTouchesHeavy() {
        deepest = Math.max(deepest, crate(1).body.position.z);
        return deepest > crate(0).body.position.z - 1440;
    }

    @Test
    @Order(1)
    void theLightBallPushesTheLightCrateButNotTheHeavyOneAndCratesStopEachOther() {
        s = playLevel(0, 1);
        s.minutes = 99;
        assertEquals(21, LevelLoader.objectTypes[game.level.leverIndices[0]], "crate 0 is the heavy one");
        assertEquals(1, s.mode, "world 0 starts light");
        Vector3D heavyAt = game.level.leverPositions[0];
        // into the heavy crate: the ball bounces back and the crate stays
        roll(0, 0, heavyAt.z, RIGHT, "bounced off the heavy crate",
                () -> s.ballBody.position.x > 1500 && s.ballBody.velocity.x < 0);
        pause(500);
        assertAt(heavyAt.x, heavyAt.y, heavyAt.z, crate(0).body.position, "the heavy crate");
        assertTrue(s.ballBody.position.x < heavyAt.x - 1280 + 150, "the ball stays in front of it");
        // into the light crate: it slides away and its model turns
        roll(0, 0, game.level.leverPositions[1].z, RIGHT, "light crate pushed", () -> crate(1).body.position.x > 3800);
        pause(500);
        assertEquals(0, crate(1).body.position.y, "still on its alcove");
        assertNotEquals(0, game.tileModels[game.level.leverIndices[1]].yaw, "the light crate rolled over");
        // the light crate pushed on into the heavy one: it is held off, the heavy one stays
        deepest = Integer.MIN_VALUE;
        roll(crate(1).body.position.x, 0, -11000, DOWN, "crates in contact", () -> {
            if (!lightCrateTouchesHeavy())
                return false;
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; pause(5))
                lightCrateTouchesHeavy(); // a second more of pushing
            return true;
        });
        pause(300);
        assertAt(heavyAt.x, heavyAt.y, heavyAt.z, crate(0).body.position, "the heavy crate");
        assertTrue(deepest < heavyAt.z - 720, "never half way into the heavy crate: " + deepest);
        assertTrue(crate(1).body.position.z < deepest, "the light crate is pushed back off the heavy one");
    }

    @Test
    @Order(2)
    void aCrateThatFellOffComesBackToItsStartWhenTheBallReachesTheTimeWarp() {
        Vector3D start = game.level.leverPositions[1];
        roll(crate(1).body.position.x - 2000, 0, crate(1).body.position.z, RIGHT, "over the edge",
                () -> crate(1).body.position.y < -500);
        waitFor("fallen", () -> s.crateFell && !s.visibleFlags[1], 4000);
        waitFor("the ball back in play", () -> s.ballBody.grounded && s.ballBody.position.y == 0, 8000);
        pause(500);
        assertTrue(crate(1).body.position.y < game.level.minHeight - 10000, "nothing brings it back before the warp");
        Vector3D warp = game.level.boxes[0].position;
        roll(warp.x, warp.y, warp.z - 3200, DOWN, "crate back", () -> s.visibleFlags[1]);
        assertFalse(s.crateFell);
        assertAt(start.x, start.y, start.z, crate(1).body.position, "the light crate at its start");
        assertEquals(0, game.tileModels[game.level.leverIndices[1]].yaw);
        assertAt(warp.x, warp.y, warp.z, s.animClose.offset, "the burst at the time warp");
        Vector3D heavyAt = game.level.leverPositions[0];
        assertAt(heavyAt.x, heavyAt.y, heavyAt.z, crate(0).body.position, "the heavy crate, which never fell");
        pause(300);
        assertAt(start.x, start.y, start.z, crate(1).body.position, "it rests there");
        assertTrue(s.activeFlags[game.level.leverIndices[1]], "and is drawn again");
    }

    @Test
    @Order(3)
    void theHeavyBallPushesAHeavyCrate() {
        quitLevel();
        s = playLevel(2, 0); // world 2 starts heavy
        s.minutes = 99;
        assertEquals(0, s.mode);
        assertEquals(21, LevelLoader.objectTypes[game.level.leverIndices[0]]);
        Vector3D start = game.level.leverPositions[0];
        roll(start.x + 3200, 0, start.z, LEFT, "heavy crate pushed", () -> crate(0).body.position.x < start.x - 400);
        assertEquals(start.z, crate(0).body.position.z, 100);
    }

    @Test
    @Order(4)
    void ballsArePushedAndRollPushEachOtherAndDropOutOfPlayBelowTheLevel() {
        quitLevel();
        s = playLevel(0, 2);
        s.minutes = 99;
        assertEquals(16, LevelLoader.objectTypes[game.level.switchIndices[0]], "ball 0 is the heavy one");
        // the player's ball pushes the light ball (+z) into the heavy ball, which gives way
        roll(-3200, 0, -7800, DOWN, "heavy ball pushed by the light one", () -> ball(0).body.position.z > -3000);
        pause(300);
        assertTrue(ball(1).body.position.z > -6400 + 1000, "the light ball moved");
        assertTrue(s.angles[0] > 0 && s.angles[1] > 0, "both rolled");
        assertTrue(s.crateActive[0] && s.crateActive[1]);
        // the heavy ball pushed over the west edge drops and is taken out of play
        roll(0, 0, ball(0).body.position.z, LEFT, "over the edge", () -> ball(0).body.position.y < -500);
        waitFor("out of play", () -> !s.crateActive[0] && s.padFell, 4000);
        waitFor("the ball back in play", () -> s.ballBody.grounded && s.ballBody.position.y == 0, 8000);
        Vector3D p = ball(0).body.position;
        int y = p.y;
        pause(300);
        assertEquals(y, p.y, "no longer stepped");
        assertTrue(y < game.level.minHeight - 15000);
        assertTrue(s.crateActive[1]);
    }

    @Test
    @Order(5)
    void eachConverterTurnsTheBallHeavyOrLightOncePerVisit() {
        int[] flips = { 0 };
        int[] flipX = new int[4];
        int[] last = { s.mode };
        boolean[] heavyState = { false };
        roll(0, 0, -9600, RIGHT, "past both converters", () -> {
            int m = s.mode;
            if (m != last[0]) {
                if (flips[0] < 4)
                    flipX[flips[0]] = s.ballBody.position.x;
                flips[0]++;
                last[0] = m;
                if (m == 0)
                    heavyState[0] = s.ballBody.airborne && s.ballBounds.type == 0;
            }
            return s.ballBody.position.x > 17200;
        });
        assertEquals(2, flips[0], "one flip per converter crossed");
        assertEquals(game.level.launchpads[0].position.x, flipX[0], 600 + 400, "heavy at the first converter");
        assertTrue(heavyState[0], "heavy: airborne body, vehicle type 0");
        assertEquals(game.level.launchpads[1].position.x, flipX[1], 600 + 400, "light at the second");
        assertEquals(1, s.mode);
        assertFalse(s.ballBody.airborne);
        assertEquals(1, s.ballBounds.type);
        Vector3D pad = game.level.launchpads[1].position;
        assertAt(pad.x, pad.y, pad.z, s.animOpen.offset, "the burst at the converter");
    }

    @Test
    @Order(6)
    void theTimeWarpBringsBackTheBallThatFellAndLeavesTheOtherWhereItWas() {
        Vector3D start = game.level.switchPositions[0];
        Vector3D lightAt = new Vector3D(ball(1).body.position.x, ball(1).body.position.y, ball(1).body.position.z);
        Vector3D warp = game.level.boxes[0].position;
        roll(warp.x, warp.y + 300, warp.z - 3200, DOWN, "ball back", () -> s.crateActive[0]);
        assertFalse(s.padFell);
        assertAt(start.x, start.y, start.z, ball(0).body.position, "the heavy ball at its start");
        assertEquals(0, s.angles[0]);
        assertAt(lightAt.x, lightAt.y, lightAt.z, ball(1).body.position, "the light ball stays where it was pushed");
    }

    /**
     * Rule test on the level-3 scene with the loop held: a ball whose body is in state 3749
     * (PhysicsBody.isFalling; Level.collideWalls sets it from a floor normal y of 3749, which no
     * shipped level has) for a second is put to sleep.
     */
    @Test
    @Order(7)
    void aBallHeldInTheFallingStateForASecondIsPutToSleep() {
        game.paused = true;
        pause(100);
        try {
            PhysicsBody b = ball(1).body;
            b.setActive(true);
            game.deltaMillis = 400;
            b.state = b.stateFalling;
            s.resolveStacking();
            s.resolveStacking();
            assertEquals(800, s.holdTimes[1]);
            assertTrue(b.isActive());
            s.resolveStacking();
            assertFalse(b.isActive(), "1200 ms falling");
            b.setActive(true);
            b.state = b.stateStanding;
            s.resolveStacking();
            assertEquals(0, s.holdTimes[1], "any other state starts the count again");
            assertTrue(b.isActive());
        } finally {
            game.paused = false;
        }
    }
}
