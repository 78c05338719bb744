package app;

import static app.MidletHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Time running out: the game-over card, then state 19 where fire retries and back leaves. */
class GameOverTest {

    static void runOutOfTime(CrateSimulator s) {
        tap(UP); // the first move starts the clock
        s.minutes = 0;
        waitFor("time up", () -> s.dead, 4000);
        tap(SOFT1);
        waitFor("retry prompt", () -> game.state == 19, 15000);
        assertFalse(game.inGame);
    }

    @Test
    void timeOutLeadsToTheRetryPromptWhereFireRetriesAndBackLeaves() {
        start();
        toMainMenu();
        game.soundOn = false; // hints off
        CrateSimulator first = playLevel(0, 0);
        runOutOfTime(first);
        tap(SOFT1);
        waitFor("the level again", () -> game.state == 3 && game.scenes[3] != first, 3000);
        assertEquals(1, scene().level);
        runOutOfTime(enterPlay());
        tap(SOFT2);
        waitFor("main menu", () -> game.state == 2, 3000);
    }
}
