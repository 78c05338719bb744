package app;

import static app.MidletHarness.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mascotcapsule.micro3d.v3.Vector3D;

import template.RailTrack;

/**
 * The level's objects in the shipped levels: wooden tiles, rails, diamonds, point barriers, spawn
 * probes and the hint panel, each played through its level with keys.
 */
class ObjectsTrackTest {

    @BeforeAll
    static void start_() {
        start();
        toMainMenu();
        game.savedLevel = 27; // every level in the list
    }

    /** Leaves a level still in play through its pause menu, then starts world w, level n. */
    static CrateSimulator play(int world, int n) {
        if (game.state == 3)
            quitLevel();
        return playLevel(world, n);
    }

    static void place(CrateSimulator s, int x, int z) {
        s.ballBody.setPosition(new Vector3D(x, 300, z));
        waitFor("on the floor", () -> s.ballBody.grounded && s.ballBody.position.y == 0, 3000);
    }

    /** Level 27's west alcove: the tile holds the ball for its time, breaks, falls, and the ball with it. */
    @Test
    void woodenTileBreaksAfterItsTimeAndTheBallFallsThroughIt() {
        game.soundOn = false;
        CrateSimulator s = play(2, 6);
        int k = 0;
        while (game.level.zonePositions[k].x != -3200 || game.level.zonePositions[k].z != -9600)
            k++;
        final int z = k;
        TriggerZone tile = game.level.zones[z];
        int baseY = game.level.zonePositions[z].y;
        int model = game.level.zoneIndices[z];
        assertEquals(26, LevelLoader.objectTypes[model]);

        place(s, 0, -9600); // the main path beside the alcove
        display().keyPressed(LEFT);
        waitFor("onto the wooden tile", () -> s.ballBody.position.x < -2700, 3000);
        display().keyReleased(LEFT);
        waitFor("its timer runs", () -> s.projectedIndex[z] > 300, 3000);
        assertEquals(0, s.ballBody.position.y, "the intact tile holds the ball");
        waitFor("the tile breaks", () -> tile.triggered, 3000);
        assertTrue(s.projectedIndex[z] > 650, "a world-2 ball breaks it only after 650");

        waitFor("the ball falls through", () -> s.ballBody.position.y < -2000, 3000);
        int x = s.ballBody.position.x;
        assertTrue(x < -1600 && x > -4800, "straight down over the alcove, x " + x);
        waitFor("the tile has fallen", () -> !s.projectedFlags[z], 3000);
        assertEquals(baseY - 30000, s.linkOffsets[z].y);
        assertEquals(baseY - 30000, game.tileModels[model].offsetY);

        // the respawn puts the ball on solid ground and the tile back
        waitFor("respawned on the floor", () -> s.ballBody.position.y == 0 && s.ballBody.grounded, 8000);
        pause(1000);
        assertEquals(0, s.ballBody.position.y);
        assertFalse(tile.triggered);
        assertTrue(s.projectedFlags[z]);
        assertEquals(baseY, s.linkOffsets[z].y);
    }

    /** Level 4: with only up held the ball takes the straight rail, then the curved one round the corner. */
    @Test
    void theBallOnARailFollowsItAndLeavesAtItsEnd() {
        game.soundOn = false;
        CrateSimulator s = play(0, 3);
        RailTrack rail = s.railTrack;
        display().keyPressed(UP);
        waitFor("on the straight rail", () -> rail.onRail && s.ballBody.onSlope, 6000);
        assertEquals(0, rail.segment);
        waitFor("off its end", () -> !rail.onRail, 5000);
        assertFalse(s.ballBody.onSlope);
        assertTrue(s.ballBody.position.z < -13900, "the straight rail ends at z -13946");

        waitFor("on the curved rail", () -> rail.onRail && rail.segment >= 10, 5000);
        waitFor("carried round to the east", () -> s.ballBody.position.x > 2000, 5000);
        assertTrue(rail.onRail && s.ballBody.onSlope);
        Vector3D v = new Vector3D(s.ballBody.velocity.x, 0, s.ballBody.velocity.z);
        Vector3D t = new Vector3D(rail.tangent.x, 0, rail.tangent.z);
        int cross = v.x * t.z - v.z * t.x;
        int dot = v.x * t.x + v.z * t.z;
        assertTrue(dot > 0 && Math.abs(cross) * 10 < dot, "moving along the rail: v " + v.x + "," + v.z + " rail " + t.x + "," + t.z);
        display().keyReleased(UP);
    }

    /** Level 2: the diamond adds 20 to the time once, with its burst and the icon flight. */
    @Test
    void aDiamondAddsTwentyToTheTimeOnce() {
        game.soundOn = false;
        CrateSimulator s = play(0, 1);
        Vector3D diamond = s.stageData.targets[0];
        display().keyPressed(UP);
        waitFor("the clock starts", () -> s.idleCounted, 2000);
        s.minutes = 5;
        s.gravityTick = -60000; // holds the clock
        waitFor("the diamond", () -> s.flashing, 6000);
        assertFalse(s.backDone[0], "taken");
        assertTrue(s.buttonA.active);
        assertEquals(diamond.z, s.buttonA.offset.z, "the burst is at the diamond");
        waitFor("the icon flight", () -> !s.flashing, 2000);
        assertEquals(25, s.minutes);

        display().keyReleased(UP);
        display().keyPressed(DOWN);
        waitFor("back through the diamond", () -> s.ballBody.position.z > diamond.z + 2000, 6000);
        display().keyReleased(DOWN);
        assertFalse(s.flashing);
        assertEquals(25, s.minutes, "only once");
        s.gravityTick = 0;
    }

    /** Level 1's corner barrier pushes the ball back, so holding up never rolls it off the far edge. */
    @Test
    void thePointBarrierAtTheCornerHoldsTheBall() {
        game.soundOn = false;
        CrateSimulator s = play(0, 0);
        display().keyPressed(UP);
        waitFor("pushed back while up is held", () -> s.ballBody.velocity.z > 0 && s.ballBody.position.z < -10000, 6000);
        int minZ = 0;
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end;) {
            synchronized (game.frameLock) { // between frames, not halfway through one
                minZ = Math.min(minZ, s.ballBody.position.z);
                assertEquals(0, s.ballBody.position.y, "on the floor");
            }
            pause(10);
        }
        display().keyReleased(UP);
        assertTrue(minZ > -11200, "the floor ends at -11200, the ball got to " + minZ);
    }

    /** Level 16: the probe beyond the west edge beside the door cell throws back a ball rolling off there. */
    @Test
    void aSpawnProbeThrowsTheBallBack() {
        game.soundOn = false;
        CrateSimulator s = play(1, 5);
        place(s, -5000, -7800); // the switch cell: the respawn comes back to it, not to the closed door
        display().keyPressed(LEFT);
        waitFor("off the west edge", () -> s.ballBody.position.x < -8000 && s.ballBody.position.y < 0, 4000);
        int minX = 0;
        while (s.ballBody.velocity.x <= 0 && s.ballBody.position.y > -2000) {
            minX = Math.min(minX, s.ballBody.position.x);
            pause(2);
        }
        display().keyReleased(LEFT);
        assertTrue(s.ballBody.velocity.x > 0, "thrown back east");
        // the probe face is at x -9054, the ball's box reaches 560 past its centre
        assertTrue(minX > -8700, "got no further than the probe, x " + minX);
    }

    /** The panel's lines joined give text string id. */
    static boolean panelShows(int id) {
        MenuList m = game.slotGrid.menu;
        return m != null && FileStore.getString(id).equals(String.join(" ", m.scrollLines));
    }

    /** Level 1 with sound on: a hint box stops the ball under its panel, fire closes it; with sound off the box is skipped. */
    @Test
    void hintBoxesStopTheBallUnderTheirPanelUntilFireClosesIt() {
        game.soundOn = true;
        CrateSimulator s = play(0, 0);
        // box 0 is at the start
        waitFor("first hint", () -> s.gridVisible && panelShows(63), 2000);
        assertEquals(0, s.lastKey);
        int y = s.ballBody.position.y;
        tap(UP);
        tap(DOWN);
        assertTrue(s.gridVisible);
        assertEquals(0, game.slotGrid.menu.scrollTop, "one page");
        assertEquals(y, s.ballBody.position.y, "the ball waits in the air");
        tap(SOFT1);
        waitFor("closed", () -> !s.gridVisible, 2000);
        assertFalse(s.stageData.boxEnabled[0]);
        waitFor("landed", () -> s.ballBody.grounded && s.ballBody.position.y == 0, 3000);

        display().keyPressed(UP);
        waitFor("second hint", () -> s.gridVisible && panelShows(64), 4000);
        assertEquals(1, s.lastKey);
        int z = s.ballBody.position.z;
        pause(300);
        assertEquals(z, s.ballBody.position.z, "stopped with up still held");
        display().keyReleased(UP);
        tap(FIRE);
        waitFor("closed", () -> !s.gridVisible, 2000);
        assertFalse(s.stageData.boxEnabled[1]);

        // with sound off the third box at the corner is switched off instead
        game.soundOn = false;
        display().keyPressed(UP);
        waitFor("through the third box", () -> !s.stageData.boxEnabled[2], 4000);
        display().keyReleased(UP);
        assertFalse(s.gridVisible);
    }
}
