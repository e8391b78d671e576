/*
 * Runs the application: the constructor publishes the instance that static helpers and the screen
 * thread use, and startApp and pauseApp both put the shared GameScreen canvas on the display.
 * Static helpers fetch bytes over HTTP, show a name box whose answer lands in userInput, and draw
 * a loading animation. showLoading must run before drawFrame draws anything, since it supplies the
 * Graphics and the frames, and releaseResources stops drawFrame again by dropping them.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet implements CommandListener {
    private static byte frameIndex;
    private static Graphics screen;
    private static Image[] frames;
    public static GameMidlet instance;
    /**
     * Drawn through Store.drawSprite at 120,149 on each loading frame while not null.
     */
    static byte[] spriteData;
    public static GameScreen canvas = new GameScreen();
    /**
     * Stays null while the name box waits for a command, and commandAction then fills it.
     */
    static byte[] userInput;
    private static TextBox textBox;
    private static long nextFrameTime;

    public GameMidlet() {
        instance = this;
    }

    /**
     * Blocks until the whole body arrives or fails, and returns null on any failure or non-200
     * status. With no length in the response, getLength gives -1, the allocation throws, and the
     * result is null as well.
     */
    static final byte[] downloadBytes(String url) {
        HttpConnection connection = null;
        InputStream stream = null;
        byte[] data = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                stream = connection.openInputStream();
                int length = (int) connection.getLength();
                int offset = 0;
                data = new byte[length];
                int count = 0;
                while (offset != length && count != -1) {
                    // Each read waits 30 ms first, so a body that needs n reads takes at least n
                    // times 30 ms.
                    Thread.sleep(30);
                    count = stream.read(data, offset, length - offset);
                    offset += count;
                }
                // A stream that ends short of the length is a failed download, not a short answer.
                if (offset != length) {
                    data = null;
                }
            }
        } catch (Exception exception) {
            // A read that fails part way leaves data partly filled, so it is no answer either.
            data = null;
        } finally {
            // Errors while closing are swallowed so they cannot replace a result already decided.
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception exception) {
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception exception) {
            }
        }
        return data;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // OK yields the trimmed text, and Cancel an empty array.
        if (command.getCommandType() == Command.SCREEN) {
            userInput = textBox.getString().trim().getBytes();
        }
        if (command.getCommandType() == Command.CANCEL) {
            userInput = new byte[0];
        }
    }

    public final void destroyApp(boolean unconditional) {
    }

    static final void collectGarbage() {
        System.gc();
    }

    /**
     * Draws at most once per 30 ms and only between showLoading and releaseResources. Each image
     * stays for three calls: with 4 frames, counter 7 gives 7 / 3 = 2 and 2 % 4 = 2. The 0x7F mask
     * keeps the counter between 0 and 127 after the byte wraps.
     */
    public static final void drawFrame() {
        if (frames == null || nextFrameTime >= System.currentTimeMillis()) {
            return;
        }
        nextFrameTime = System.currentTimeMillis() + 30L;
        if (spriteData != null) {
            Store.drawSprite(spriteData, 120, 149, screen, 0);
        }
        Image frame = frames[(++frameIndex & 0x7F) / 3 % frames.length];
        screen.drawImage(frame, 239 - frame.getWidth(), 298 - frame.getHeight(), 0);
        GameScreen.drawFade(screen);
        canvas.flushGraphics();
    }

    public final void pauseApp() {
        // Pausing only makes the canvas current again, and nothing here stops the screen thread.
        startApp();
    }

    /**
     * Builds the box once, preset with the stored "cname" record if there is one and limited to 16
     * characters, then swaps it in and turns full screen off on the canvas, with 30 ms pauses
     * between the display changes.
     */
    static final void showMenu() {
        // Cleared first so that an earlier answer is not taken as this one.
        userInput = null;
        if (textBox == null) {
            byte[] savedData = Store.readRecord("cname");
            String savedName = savedData == null ? "" : new String(savedData);
            byte[][] texts = Store.loadTable("hmenu");
            textBox = new TextBox(Store.decodeText(Store.loadTable("enter")[0]), savedName, 16, TextField.ANY);
            textBox.addCommand(new Command(Store.decodeText(texts[0]), Command.SCREEN, 1));
            textBox.addCommand(new Command(Store.decodeText(texts[1]), Command.CANCEL, 1));
            textBox.setCommandListener(instance);
        }
        try {
            Display.getDisplay(instance).setCurrent(textBox);
            Thread.sleep(30);
            canvas.setFullScreenMode(false);
            Thread.sleep(30);
        } catch (Exception exception) {
        }
    }

    public final void startApp() {
        Display.getDisplay(instance).setCurrent(canvas);
    }

    static final void showLoading(Graphics graphics) {
        screen = graphics;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 299);
        frames = Store.loadSheet("load").toFrames();
        GameScreen.startFadeOut();
    }

    static final void releaseResources() {
        frames = null;
        spriteData = null;
        screen = null;
    }
}
