import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One stage played with no ranking server on this machine: moving, pausing, and quitting.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {
    @BeforeClass
    public static void start() throws Exception {
        // Nothing listens on port 1, so the ranking stays empty, which d checks.
        Phone.startStage("http://localhost:1/ranking");
    }

    private static void assertAt(int x, int y) {
        assertEquals("x", x, Store.playerX);
        assertEquals("y", y, Store.playerY);
    }

    @Test
    public void a_heldDirectionRepeatsUntilWallAndTapsMoveOneCell() throws Exception {
        assertAt(1, 1);
        // Column 1 is open down to row 5, with a wall below it.
        Phone.press(Phone.DOWN);
        Phone.waitFor("the held key to reach row 5", () -> Store.playerY == 5);
        // Held longer, to show the player stops at the wall.
        Thread.sleep(500);
        Phone.release(Phone.DOWN);
        Thread.sleep(100);
        assertAt(1, 5);
        // A single tap moves one cell, with no repeat.
        Phone.tap(Phone.RIGHT);
        assertAt(2, 5);
        // A wall lies above (2, 5), so UP leaves the player there.
        Phone.tap(Phone.UP);
        assertAt(2, 5);
    }

    @Test
    public void b_pausedStageIgnoresMovesUntilFire() throws Exception {
        // The first press pauses the stage.
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause", () -> GameScreen.overlayIndex == 1);
        // While paused, moves are ignored.
        Phone.tap(Phone.RIGHT);
        assertAt(2, 5);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the stage again", () -> GameScreen.overlayIndex == 0);
        Phone.tap(Phone.RIGHT);
        assertAt(3, 5);
    }

    @Test
    public void c_hiddenStageComesBackPaused() throws Exception {
        // Another screen made current, as an incoming call does, then the game again.
        Display.getDisplay(GameMidlet.instance).setCurrent(new Form("call"));
        Phone.waitFor("the call", () -> Phone.current() instanceof Form);
        // Called directly, as the emulator would on coming back from the call.
        GameMidlet.instance.startApp();
        // The emulator makes a screen current on its event thread, so the canvas comes back later.
        Phone.waitFor("the game again, paused",
            () -> Phone.current() == GameMidlet.canvas && GameScreen.overlayIndex == 1);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the stage again", () -> GameScreen.overlayIndex == 0);
    }

    @Test
    public void d_rightSoftKeyTwiceQuitsWithNoScoreAndNoRanking() throws Exception {
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the pause", () -> GameScreen.overlayIndex == 1);
        // A second press, while paused, ends the stage with score 0.
        Phone.tap(Phone.RIGHT_SOFT);
        Phone.waitFor("the title", () -> GameScreen.gameState == 9);
        assertEquals(0, Store.score);
        // A score of 0 opens no name box, so the canvas stays current.
        assertSame(GameMidlet.canvas, Phone.current());
        assertEquals(0, Store.ranking.length);
    }

    @Test
    public void e_fireOnTitleStartsAnewAndTimeOutEndsTheStage() throws Exception {
        Phone.tap(Phone.FIRE);
        Phone.waitFor("a new stage", () -> GameScreen.gameState == 7 && !Store.stateSaved);
        assertAt(1, 1);
        // The last few steps of the time limit.
        Store.timeLeft = 5;
        Phone.waitFor("the title", () -> GameScreen.gameState == 9);
        assertEquals(0, Store.score);
        assertSame(GameMidlet.canvas, Phone.current());
    }
}
