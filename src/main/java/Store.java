/*
 * Loads resources from the JAR and caches the PNG sheets and text tables: images become Sheets,
 * text files become byte rows, and raw files come back as bytes or big-endian shorts. It draws
 * outlined system-font text, keeps record-store data in memory until persistSettings writes it,
 * and plays MIDI clips. It also runs the maze stage: loadStage reads the maze and sprite and puts
 * the player on 'S', tickStage moves the player and ends the stage at 'G' or when time runs out,
 * and drawStage paints it. Results reach GameScreen through gameState and overlayIndex. prepare
 * must run first, because it reads the ranking URL that run and drawEnding use.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Resources, text, records and sound, and the stage, ending and title states that GameScreen runs.
 */
final class Store implements Runnable {
    /**
     * When this is 0, startClip only closes the current player and plays nothing.
     */
    static int soundSetting;
    /**
     * Set on the first drawDemo call so the demo clip and overlay start only once, and cleared
     * when FIRE or key bit 1 << 24 leaves the demo.
     */
    static boolean demoPending;
    // True whenever no stage runs unpaused, so hideNotify marks wasHidden only during play.
    static boolean stateSaved = true;
    /**
     * Counts tickStage calls left before a held direction moves again; tickStage sets it to 6
     * after each move, and a negative value lets the next direction press move at once.
     */
    static int pendingKey;
    // About a minute of 30 ms steps.
    private static final int TIME_LIMIT = 2000;
    /**
     * Digits for the %XX escapes that drawEnding puts in the name parameter.
     */
    private static final String HEX = "0123456789ABCDEF";
    private static final Random random = new Random();
    private static final Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * Keyed by file name with its extension, so a sheet and a table of the same name do not
     * collide; it holds Sheets for .png and byte[][] for .txt.
     */
    private static final Hashtable cache = new Hashtable();
    /**
     * Record bytes by store name, filled by readRecord and saveRecord; unsaved lists the names
     * whose bytes persistSettings has not yet written.
     */
    private static final Hashtable records = new Hashtable();
    private static final Vector unsaved = new Vector();
    private static Player player;
    /**
     * Written by run on the download thread and read through checkStatus on the game thread; it
     * stays 0 until the first download has ended.
     */
    private static volatile int status;
    private static String rankingUrl;
    /**
     * One row per line of the last ranking reply; it stays empty while no reply has come.
     */
    static byte[][] ranking = new byte[0][];
    /**
     * Rows of stage.txt, where '#' is a wall, 'S' the start and 'G' the goal; flush drops it.
     */
    private static byte[][] maze;
    private static byte[] sprite;
    static int playerX;
    static int playerY;
    static int timeLeft;
    static int score;
    private static boolean paused;

    /**
     * Reads a whole resource, whose path is absolute from the JAR root; a missing resource or a
     * read error becomes a RuntimeException that carries the path.
     */
    private static final byte[] read(String path) {
        InputStream stream = Store.class.getResourceAsStream(path);
        if (stream == null) {
            throw new RuntimeException(path);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int count;
            while ((count = stream.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, count);
            }
            stream.close();
            return out.toByteArray();
        } catch (Exception exception) {
            throw new RuntimeException(path);
        }
    }

    /**
     * One row a line, without the line ends; the newline after the last line makes no row.
     */
    private static final byte[][] splitRows(byte[] data) {
        // Example: "ab\r\ncd\n" gives the rows "ab" and "cd", and "ab\n\ncd" gives "ab", an empty
        // row and "cd". Empty input gives no rows.
        Vector rows = new Vector();
        int start = 0;
        for (int i = 0; i <= data.length; ++i) {
            // At the end of the data a row is cut only if bytes remain after the last newline.
            if (i == data.length ? i > start : data[i] == '\n') {
                // Drops the '\r' of a CRLF line end; the i > start check keeps the trimmed byte
                // inside the current row.
                int end = i > start && data[i - 1] == '\r' ? i - 1 : i;
                byte[] row = new byte[end - start];
                System.arraycopy(data, start, row, 0, row.length);
                rows.addElement(row);
                start = i + 1;
            }
        }
        byte[][] table = new byte[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    static final Sheet loadSheet(String name) {
        // Later calls return the same Sheet, so its frames are cut only once.
        Sheet sheet = (Sheet) cache.get(name + ".png");
        if (sheet == null) {
            byte[] data = read("/" + name + ".png");
            sheet = new Sheet(Image.createImage(data, 0, data.length));
            cache.put(name + ".png", sheet);
        }
        return sheet;
    }

    static final byte[][] loadTable(String name) {
        byte[][] table = (byte[][]) cache.get(name + ".txt");
        if (table == null) {
            table = splitRows(read("/" + name + ".txt"));
            cache.put(name + ".txt", table);
        }
        return table;
    }

    /**
     * Uncached: each call reads the resource again.
     */
    static final byte[] loadBytes(String name) {
        return read("/" + name);
    }

    static final short[] loadShorts(String name) {
        byte[] data = loadBytes(name);
        // Reads big-endian byte pairs, and an odd last byte is dropped. Example: 0x01 0xFF gives
        // 511, and 0xFF 0x00 gives -256, because the high byte keeps its sign and & 0xFF stops the
        // low byte from widening with one.
        short[] values = new short[data.length >> 1];
        for (int i = 0; i < values.length; ++i) {
            values[i] = (short) (data[i << 1] << 8 | data[(i << 1) + 1] & 0xFF);
        }
        return values;
    }

    static final void clearCaches() {
        cache.clear();
    }

    static final int lineHeight() {
        return systemFont.getHeight();
    }

    /**
     * The byte is read as an unsigned char from 0 to 255, as drawGlyph and decodeText read it.
     */
    static final int measureGlyph(byte glyph, int font) {
        return systemFont.charWidth((char) (glyph & 0xFF));
    }

    static final int measureRow(byte[] row, int font) {
        int width = 0;
        for (int i = 0; i < row.length; ++i) {
            width += measureGlyph(row[i], font);
        }
        return width;
    }

    static final void drawGlyph(byte glyph, int x, int y, Graphics g, int font) {
        char c = (char) (glyph & 0xFF);
        g.setFont(systemFont);
        // A black outline keeps the white glyph readable on yellow, on black and on the splash.
        g.setColor(0);
        g.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws each row centred on x 120, one line apart, and returns the y below the last.
     */
    private static final int drawRows(byte[][] rows, int y, Graphics g) {
        for (int row = 0; row < rows.length; ++row) {
            // Centres the row on x 120. Example: a row 60 pixels wide starts at x 90.
            int x = 120 - (measureRow(rows[row], 0) >> 1);
            for (int i = 0; i < rows[row].length; ++i) {
                drawGlyph(rows[row][i], x, y, g, 0);
                x += measureGlyph(rows[row][i], 0);
            }
            // Leaves a 2-pixel gap between lines.
            y += lineHeight() + 2;
        }
        return y;
    }

    static final String decodeText(byte[] row) {
        char[] chars = new char[row.length];
        for (int i = 0; i < row.length; ++i) {
            chars[i] = (char) (row[i] & 0xFF);
        }
        return new String(chars);
    }

    /**
     * data holds the width in byte 0, the height in byte 1, then one colour byte per pixel, row by
     * row; the sprite is drawn centred on x and y.
     */
    static final void drawSprite(byte[] data, int x, int y, Graphics g, int frame) {
        int width = data[0] & 0xFF;
        int height = data[1] & 0xFF;
        int[] pixels = new int[width * height];
        for (int i = pixels.length; --i >= 0;) {
            int p = data[i + 2] & 0xFF;
            // RGB 3-3-2 widened to 8 bits a channel; 0 stays fully transparent.
            pixels[i] = p == 0 ? 0 : 0xFF000000 | (p >> 5) * 255 / 7 << 16 | (p >> 2 & 7) * 255 / 7 << 8 | (p & 3) * 85;
        }
        g.drawRGB(pixels, 0, width, x - (width >> 1), y - (height >> 1), width, height, true);
    }

    static final int nextRandom() {
        return random.nextInt();
    }

    static final int nextValue() {
        // The unsigned shift clears the sign bit, so the result lies from 0 to Integer.MAX_VALUE.
        return random.nextInt() >>> 1;
    }

    /**
     * Only record id 1 is read. A record that is found is cached, and a missing one is not, so the
     * next call tries the store again; the result may be null.
     */
    static final byte[] readRecord(String name) {
        byte[] data = (byte[]) records.get(name);
        if (data == null) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, false);
                try {
                    data = store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
                records.put(name, data);
            } catch (Exception exception) {
                // No store under this name yet, or an empty one: nothing is held.
            }
        }
        return data;
    }

    /**
     * Changes only the in-memory copy, and a repeated name is listed once; persistSettings does
     * the writing.
     */
    static final void saveRecord(String name, byte[] data) {
        records.put(name, data);
        if (!unsaved.contains(name)) {
            unsaved.addElement(name);
        }
    }

    static final void persistSettings() {
        // Walks backwards, so that removeElementAt(i) does not shift the entries still to visit.
        for (int i = unsaved.size(); --i >= 0;) {
            String name = (String) unsaved.elementAt(i);
            byte[] data = (byte[]) records.get(name);
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                try {
                    // In a new store, addRecord gives record id 1, the id that readRecord reads
                    // and setRecord overwrites.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                } finally {
                    store.closeRecordStore();
                }
                unsaved.removeElementAt(i);
            } catch (Exception exception) {
                // Stays marked, so the next call tries again.
            }
        }
    }

    /**
     * Always closes the current player first, so no more than one clip plays; loops -1 repeats the
     * clip until it is closed.
     */
    static final void startClip(String name, int loops) {
        close();
        if (soundSetting == 0) {
            return;
        }
        try {
            player = Manager.createPlayer(Store.class.getResourceAsStream("/" + name + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception exception) {
            // A machine that cannot play MIDI runs the game silent.
            close();
        }
    }

    /**
     * Errors while closing are ignored, and the player is dropped either way.
     */
    static final void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception exception) {
            }
            player = null;
        }
    }

    /**
     * Restarts the stage music from its start, but not while the stage is paused.
     */
    static final void resume() {
        if (!paused) {
            startClip("stage", -1);
        }
    }

    static final void prepare() {
        random.setSeed(System.currentTimeMillis());
        rankingUrl = GameMidlet.instance.getAppProperty("Ranking-URL");
        // The ranking loads behind the logo; state 2 waits for checkStatus.
        new Thread(new Store()).start();
    }

    /**
     * Runs on the thread that prepare starts. status becomes 1 whether or not the download worked;
     * a failed one leaves ranking empty.
     */
    public final void run() {
        byte[] answer = GameMidlet.downloadBytes(rankingUrl);
        if (answer != null) {
            ranking = splitRows(answer);
        }
        status = 1;
    }

    static final int checkStatus() {
        return status;
    }

    static final void reset() {
        score = 0;
    }

    /**
     * Drops the stage data; loadStage reads it again.
     */
    static final void flush() {
        maze = null;
        sprite = null;
    }

    /**
     * Keeps the loading screen animating for at least the given time.
     */
    private static final void showLoading(long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (until > System.currentTimeMillis()) {
            GameMidlet.drawFrame();
            Thread.sleep(10L);
        }
    }

    /**
     * Calling drawFrame between the loads keeps the loading screen moving. The backward scan
     * assigns 'S' last at its first place in reading order, so that place wins when the maze holds
     * several.
     */
    static final void loadStage() throws InterruptedException {
        maze = loadTable("stage");
        GameMidlet.drawFrame();
        sprite = loadBytes("player.spr");
        GameMidlet.spriteData = sprite;
        GameMidlet.drawFrame();
        for (int row = maze.length; --row >= 0;) {
            for (int col = maze[row].length; --col >= 0;) {
                if (maze[row][col] == 'S') {
                    playerX = col;
                    playerY = row;
                }
            }
        }
        timeLeft = TIME_LIMIT;
        paused = false;
        GameScreen.wasHidden = false;
        // From here on, hideNotify can set wasHidden, and the next tick pauses.
        stateSaved = false;
        GameScreen.overlayIndex = 0;
        // Loading takes no time here; a second lets the player see the screen.
        showLoading(1000L);
        startClip("stage", -1);
    }

    /**
     * Sets score to the given points and stops the music, then hands control back by setting
     * gameState 8 and overlayIndex -1.
     */
    private static final void endStage(int points) {
        score = points;
        close();
        stateSaved = true;
        GameScreen.overlayIndex = -1;
        GameScreen.gameState = 8;
    }

    /**
     * Keys are compared with ==, so a direction moves only when it is held alone. A blocked move
     * still restarts the repeat countdown.
     */
    static final void tickStage() {
        int keys = GameScreen.pressedKeys;
        // While paused, the clock does not run: FIRE resumes, key bit 1 << 24 ends the stage with
        // 0, and any other key is ignored.
        if (paused) {
            if (keys == GameCanvas.FIRE_PRESSED) {
                GameScreen.clearInput();
                paused = false;
                stateSaved = false;
                GameScreen.startFadeOut();
                resume();
                GameScreen.overlayIndex = 0;
            } else if (keys == 1 << 24) {
                GameScreen.clearInput();
                endStage(0);
            }
            return;
        }
        if (GameScreen.wasHidden || keys == 1 << 24) {
            GameScreen.wasHidden = false;
            GameScreen.clearInput();
            paused = true;
            close();
            GameScreen.startDimFade();
            stateSaved = true;
            GameScreen.overlayIndex = 1;
            return;
        }
        int dx = keys == GameCanvas.LEFT_PRESSED ? -1 : keys == GameCanvas.RIGHT_PRESSED ? 1 : 0;
        int dy = keys == GameCanvas.UP_PRESSED ? -1 : keys == GameCanvas.DOWN_PRESSED ? 1 : 0;
        // A fresh press (-1) moves at once; a held direction moves again each time the countdown
        // runs out. Directions are not consumed, so that holding one repeats.
        if ((dx != 0 || dy != 0) && (pendingKey < 0 || --pendingKey <= 0)) {
            pendingKey = 6;
            if (maze[playerY + dy][playerX + dx] != '#') {
                playerX += dx;
                playerY += dy;
            }
        }
        // The goal is checked before the countdown, so the score is the time left on arrival.
        // Example: arriving with 1500 left scores 1500, and a tick that starts at 1 drops to 0 and
        // scores 0.
        if (maze[playerY][playerX] == 'G') {
            endStage(timeLeft);
        } else if (--timeLeft <= 0) {
            endStage(0);
        }
    }

    static final void drawStage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 299);
        // Cells are square and one text line high. Example: 10 columns and 12 rows of 16 pixels
        // give left 40 and top 150 - 96 + 8 = 62.
        int cell = lineHeight();
        // The maze is centred below the line that shows the time left.
        int left = 120 - maze[0].length * cell / 2;
        int top = 150 - maze.length * cell / 2 + (cell >> 1);
        for (int row = 0; row < maze.length; ++row) {
            for (int col = 0; col < maze[row].length; ++col) {
                byte glyph = maze[row][col];
                if (glyph != ' ' && glyph != 'S') {
                    // Each glyph is centred in its cell; spaces and 'S' are skipped, and the
                    // sprite is drawn on the centre of the player's cell.
                    drawGlyph(glyph, left + col * cell + (cell - measureGlyph(glyph, 0) >> 1), top + row * cell, g, 0);
                }
            }
        }
        drawSprite(sprite, left + playerX * cell + (cell >> 1), top + playerY * cell + (cell >> 1), g, 0);
        drawRows(new byte[][] {Integer.toString(timeLeft).getBytes()}, 2, g);
    }

    /**
     * Blocks the calling thread. It shows the score for a second, and a score of 0 returns without
     * asking for a name; otherwise it polls GameMidlet.userInput every 30 ms after showMenu. An
     * empty name saves and sends nothing.
     */
    static final void drawEnding(Graphics g) throws InterruptedException {
        drawRows(new byte[][] {Integer.toString(score).getBytes()}, 100, g);
        showLoading(1000L);
        if (score <= 0) {
            return;
        }
        GameMidlet.showMenu();
        while (GameMidlet.userInput == null) {
            GameMidlet.drawFrame();
            Thread.sleep(30L);
        }
        GameMidlet.instance.startApp();
        byte[] name = GameMidlet.userInput;
        if (name.length == 0) {
            return;
        }
        // The name is written to the record store at once, not at the next persistSettings call.
        saveRecord("cname", name);
        persistSettings();
        // Letters and digits go as they are, every other byte as %XX.
        StringBuffer url = new StringBuffer().append(rankingUrl).append("?name=");
        for (int i = 0; i < name.length; ++i) {
            int c = name[i] & 0xFF;
            if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
                url.append((char) c);
            } else {
                // Example: a space, 0x20, becomes %20, so "Ann Lee" is sent as Ann%20Lee.
                url.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        // A failed upload keeps the previous ranking.
        byte[] answer = GameMidlet.downloadBytes(url.append("&score=").append(score).toString());
        if (answer != null) {
            ranking = splitRows(answer);
        }
    }

    static final void drawDemo(Graphics g) {
        if (!demoPending) {
            demoPending = true;
            startClip("demo", -1);
            GameScreen.overlayIndex = 1;
        }
        int keys = GameScreen.pressedKeys;
        // FIRE clears the score and sets gameState 6, key bit 1 << 24 sets gameState -1, and any
        // other key only blanks the screen.
        if (keys == GameCanvas.FIRE_PRESSED || keys == 1 << 24) {
            GameScreen.clearInput();
            close();
            demoPending = false;
            if (keys == GameCanvas.FIRE_PRESSED) {
                reset();
                GameScreen.gameState = 6;
            } else {
                GameScreen.gameState = -1;
            }
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, 240, 299);
    }

    static final void drawTitle(Graphics g) {
        // The ranking rows start one empty line below the title rows.
        int y = drawRows(loadTable("title"), 40, g);
        drawRows(ranking, y + lineHeight(), g);
    }
}
