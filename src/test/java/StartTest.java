import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A first start: the sound choice and the "press 5" panels, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Nothing listens there: the game starts all the same.
        Phone.boot("http://localhost:1/ranking");
    }

    @Test
    public void a_lowerChoiceIsSavedAsSoundOff() throws Exception {
        // The lower choice turns sound off and is saved as the single byte 0.
        Phone.chooseSound(Phone.DOWN, Phone.FIRE);
        assertEquals(0, Store.soundSetting);
        assertArrayEquals(new byte[] {0}, Phone.storedRecord("sound"));
    }

    @Test
    public void b_pressScreenMovesOnOnlyAfterFireOnceClosed() throws Exception {
        // Past the half-second fade, the panels are still closing: FIRE now is ignored.
        Thread.sleep(800);
        Phone.tap(Phone.FIRE);
        // Long enough for the glyphs to fly off, had the panels opened.
        Thread.sleep(3000);
        // Still state 4, so the early FIRE was dropped rather than kept for later.
        assertEquals(4, GameScreen.gameState);
        Phone.tap(Phone.FIRE);
        // At least 6 rather than exactly 6, since the loading may already have moved the game on.
        Phone.waitFor("the loading screen", () -> GameScreen.gameState >= 6);
    }
}
