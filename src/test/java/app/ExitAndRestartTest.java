package app;

import static app.MidletHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Exit from the main menu, then a new start of the MIDlet reading what the last one saved. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExitAndRestartTest {

    @Test
    @Order(1)
    void exitAsksFirstThenSavesAndEndsTheMidlet() throws Exception {
        start();
        toMainMenu();
        // settings changed in this session: sound effects only, hints off
        game.mediumMode = true;
        game.easyMode = false;
        game.soundOn = false;
        MenuJobsTest.openItem(5, 13);
        tap(SOFT2);
        waitFor("back to the main menu", () -> game.state == 2, 2000);
        MenuJobsTest.openItem(5, 13);
        tap(FIRE);
        waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        assertEquals(2201, MenuJobsTest.header());
    }

    @Test
    @Order(2)
    void aNewStartReadsTheSavedSettings() {
        MainCanvas restarted = new Mobile3DevMIDlet().gameView;
        assertTrue(restarted.mediumMode);
        assertFalse(restarted.soundOn);
        assertEquals(1, restarted.savedLevel);
    }
}
