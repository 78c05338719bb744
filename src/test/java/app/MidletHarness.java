package app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts app.Mobile3DevMIDlet in MicroEmulator inside the test JVM and sends it keys. */
final class MidletHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

    static Mobile3DevMIDlet midlet;
    static MainCanvas game;

    private MidletHarness() {
    }

    /** Returns once startApp has run; the record store lives in memory for this JVM. */
    static MainCanvas start() {
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "app.Mobile3DevMIDlet" });
        midlet = (Mobile3DevMIDlet) MIDletBridge.getCurrentMIDlet();
        game = midlet.gameView;
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Returns once the display events queued so far, and those they queue, have run. */
    static void eventsRun() {
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(done::countDown);
            try {
                if (!done.await(2, TimeUnit.SECONDS))
                    throw new AssertionError("display events did not run");
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A press and release, as a player taps a key. */
    static void tap(int code) {
        DisplayAccess d = display();
        d.keyPressed(code);
        pause(60);
        d.keyReleased(code);
        pause(60);
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + game.state + ")");
            pause(10);
        }
    }

    /** The level scene in play. */
    static CrateSimulator scene() {
        return (CrateSimulator) game.scenes[3];
    }

    /** From the main menu: Play, world w, level n of it (0..6); waits until the ball is in play. */
    static CrateSimulator playLevel(int world, int n) {
        MenuJobsTest.openItem(0, 5);
        while (game.activeMenu.getSelected() != world)
            tap(DOWN);
        tap(FIRE);
        waitFor("level list", () -> game.state == 6, 2000);
        LevelMenu levels = (LevelMenu) game.scenes[6];
        while (levels.menu.getCursor() != n)
            tap(DOWN);
        tap(FIRE);
        waitFor("level scene", () -> game.state == 3, 2000);
        return enterPlay();
    }

    /** Loading card, a key, then the fly-through skipped: the ball is in play. */
    static CrateSimulator enterPlay() {
        waitFor("loaded", () -> MainCanvas.playTicks == 100, 15000);
        tap(FIRE);
        waitFor("3D scene", () -> MainCanvas.playTicks >= 103, 3000);
        while (scene().levelValid)
            tap(SOFT1);
        return scene();
    }

    /** Holds a key down until cond holds. */
    static void hold(int key, String what, BooleanSupplier cond, long ms) {
        display().keyPressed(key);
        try {
            waitFor(what, cond, ms);
        } finally {
            display().keyReleased(key);
        }
    }

    /** Taps a key until cond holds (a busy machine may drop a tap). */
    static void press(int key, String what, BooleanSupplier cond) {
        for (int i = 0; i < 4 && !cond.getAsBoolean(); i++) {
            tap(key);
            long end = System.currentTimeMillis() + 1000;
            while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
                pause(10);
        }
        waitFor(what, cond, 1000);
    }

    /** Leaves the level in play through its pause menu: quit (offered with the ball at rest), confirm. */
    static void quitLevel() {
        CrateSimulator s = scene();
        waitFor("ball at rest", () -> s.ballBody.grounded && s.atRest && !s.cameraFollowing, 15000);
        press(SOFT2, "paused", () -> s.paused2);
        while (s.pauseMenu.getSelected() != 5) {
            int entry = s.pauseMenu.getSelected();
            press(DOWN, "next entry", () -> s.pauseMenu.getSelected() != entry);
        }
        press(FIRE, "quit confirm", () -> s.debugView);
        // The level starts to leave (release2 clears inGame) at once; freeing it may take seconds.
        press(FIRE, "the level leaving", () -> !game.inGame);
        waitFor("main menu", () -> game.state == 2, 15000);
    }

    /** Splash, language, sound prompt and title: ends in the main menu (state 2). */
    static void toMainMenu() {
        waitFor("language screen", () -> game.state == 16, 10000);
        tap(FIRE);
        waitFor("sound prompt", () -> game.state == 12, 3000);
        tap(FIRE);
        waitFor("title", () -> game.state == 1, 3000);
        tap(FIRE);
        waitFor("main menu", () -> game.state == 2, 3000);
    }
}
