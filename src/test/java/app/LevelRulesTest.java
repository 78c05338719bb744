/*
 * Checks level rules by calling scene methods directly on scenes built in the test. The game loop
 * is held by pausing the game once for the class. The timer steps and the name-entry commit
 * therefore run only when a test calls them, and the saved slot values are read back afterwards.
 */
package app;

import static app.MidletHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mascotcapsule.micro3d.v3.Vector3D;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The timer, the medal bands and the score slot of a level, on scenes the game loop leaves alone, and
 * the push a body gets when it rolls slowly off a ledge.
 */
class LevelRulesTest {

    @BeforeAll
    static void startAndHoldTheLoop() {
        start();
        toMainMenu();
        game.paused = true;
        pause(100);
    }

    @Test
    void timerCountsHundredthsOfEachUnitAndEndsBelowZero() {
        CrateSimulator s = new CrateSimulator(game, 1);
        s.minutes = 1;
        game.deltaMillis = 750;
        // At 750 ms per step and 1500 ms per unit, each step is half a unit. The first step shows
        // 50 hundredths, the second reaches a full unit, and the third takes the unit off and
        // shows 99.
        s.updateTimer();
        assertEquals(50, s.countdown);
        assertEquals(1, s.minutes);
        s.updateTimer();
        assertEquals(0, s.countdown, "readings of 7 or less show as 0");
        s.updateTimer();
        assertEquals(99, s.countdown);
        assertEquals(0, s.minutes, "one unit per 1500 ms, the rest carried over");
        assertFalse(s.dead, "0 still allows one full unit");
        s.updateTimer();
        s.updateTimer();
        assertEquals(-1, s.minutes);
        assertTrue(s.dead);
    }

    /** The name entry after a level: fire saves score plus medal bonus into the level's slot. */
    static long commit(int level, long score, float goal, int slotIndex) throws Exception {
        CrateSimulator s = new CrateSimulator(game, level);
        // Sets the scene up as it is after the finish lift, with the name entry open and more than
        // 50 jets emitting. Fire with this name then commits the score and the medal.
        MainCanvas.playTicks = 103;
        s.idleCounted = true;
        s.menuOpen = true;
        s.jetsEmitting = 51;
        s.score = score;
        s.goal = goal;
        game.playerName = "ABCD";
        game.keyStates[MainCanvas.keyFire] = true;
        s.update();
        assertEquals(0, MainCanvas.playTicks, "the next level loads");
        return MenuJobsTest.time(slotIndex);
    }

    @Test
    void medalBandsFollowTheShareOfTheGoalAndEachLevelHasItsSlot() throws Exception {
        game.state = 2;
        // With a goal of 40, a full goal is a score of 4000, so 2000 is half of it. That gives
        // medal 1 and a saved value of 1*100000 + 2000.
        assertEquals(102000, commit(5, 2000, 40, 4), "50 % of the goal is gold");
        assertEquals(202600, commit(11, 2600, 40, 7), "65 % is silver; level 11 is slot 8");
        assertEquals(302601, commit(21, 2601, 40, 14), "above 65 % is bronze; level 21 is slot 15");
        assertEquals(302000, MenuJobsTest.time(0), "other slots keep their times");
    }

    @Test
    void bodyRollingSlowlyOffALedgeIsPushedAlongItsMainAxis() {
        PhysicsBody body = new PhysicsBody(-8384, new Vector3D(0, 0, 0), 185, false, true);
        body.landed = true;
        body.velocity = new Vector3D(30, 0, -10);
        body.updateStanding();
        // For a velocity of (30, 0, -10), x is the main axis and keeps the full 30, while z
        // shrinks to -3.
        assertEquals(30, body.impulse.x);
        assertEquals(-3, body.impulse.z);
    }
}
