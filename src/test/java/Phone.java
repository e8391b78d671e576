import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone, as the emulator does, and plays it through the
 * canvas's own key handlers. The game's state is static, so each test class boots it once in a
 * JVM of its own.
 */
final class Phone {
    // MicroEmulator's key codes.
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int RIGHT_SOFT = -7;

    private Phone() {
    }

    /** Starts the MIDlet with the JAD attribute Ranking-URL set to the given URL. */
    static void boot(String rankingUrl) throws Exception {
        // Store.prepare reads Ranking-URL from this JAD through getAppProperty.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Name: Game\nMIDlet-Vendor: Game\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-1: Game, , GameMidlet\nRanking-URL: " + rankingUrl + "\n");
        }
        // The 240 by 299 screen matches the fixed sizes the game draws at; the system class loader
        // lets the tests read the same static fields the game runs on.
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "299",
            "--propertiesjad", jad.getPath(), "GameMidlet"});
        waitFor("the logo", () -> GameScreen.gameState >= 1);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Each wait gets 20 seconds, then fails with what it waited for and the game state.
        long until = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameScreen.gameState + ")");
            }
            Thread.sleep(10);
        }
    }

    static void press(int key) {
        GameMidlet.canvas.keyPressed(key);
    }

    static void release(int key) {
        GameMidlet.canvas.keyReleased(key);
    }

    /** Presses and releases a key, with a few frames between, so the game polls it once. */
    static void tap(int key) throws Exception {
        press(key);
        // 70 ms spans at least two 30 ms steps, so the press is seen before the release.
        Thread.sleep(70);
        release(key);
        Thread.sleep(70);
    }

    static byte[] storedRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            // Record 1, the only one Store writes.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static Displayable current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    /** On the sound screen, presses the given keys in turn and waits for the press screen. */
    static void chooseSound(int... keys) throws Exception {
        waitFor("the sound screen", () -> GameScreen.gameState == 3);
        // The screen clears the keys as it comes up.
        Thread.sleep(300);
        for (int key : keys) {
            tap(key);
        }
        waitFor("the press screen", () -> GameScreen.gameState == 4);
    }

    /** Boots and chooses sound off, then opens the "press 5" panels: the stage is loading after. */
    static void startStage(String rankingUrl) throws Exception {
        boot(rankingUrl);
        // DOWN then FIRE picks the lower choice, sound off, so no MIDI plays during tests.
        chooseSound(DOWN, FIRE);
        // FIRE counts only once the panels have closed.
        while (GameScreen.gameState == 4) {
            tap(FIRE);
            Thread.sleep(300);
        }
        // stateSaved turns false before the one-second loading screen, so the sleep lets most of
        // that screen pass before play.
        waitFor("the stage", () -> GameScreen.gameState == 7 && !Store.stateSaved);
        Thread.sleep(800);
    }

    /** Walks the shortest way from S to G in the maze that src/main/resources/stage.txt holds. */
    static void walkToGoal() throws Exception {
        // Held as {x, y}, starting where the S lies.
        int[] cell = {1, 1};
        for (char step : "DDDDRRRRDDRRDDDDRRRR".toCharArray()) {
            // D raises the row and R the column, matching the expected player position.
            cell[step == 'D' ? 1 : 0]++;
            // Held until the game has moved, so that no press is lost to the repeat countdown.
            press(step == 'D' ? DOWN : RIGHT);
            waitFor("a step", () -> Store.playerX == cell[0] && Store.playerY == cell[1]);
            release(step == 'D' ? DOWN : RIGHT);
        }
    }

    /** Answers the name box with a name, or cancels it when the name is null. */
    static void answerName(String name) throws Exception {
        waitFor("the name box", () -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        if (name == null) {
            GameMidlet.instance.commandAction(new Command("Cancel", Command.CANCEL, 1), box);
        } else {
            box.setString(name);
            GameMidlet.instance.commandAction(new Command("OK", Command.SCREEN, 1), box);
        }
    }
}
