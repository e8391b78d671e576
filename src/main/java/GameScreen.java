/*
 * Drives the game from one thread: run loops at about 30 ms a frame through numbered states, from
 * the logo and loading, through a status wait, a two-line choice saved as the "sound" record and a
 * press-fire screen, into states that hand stage, ending, demo and title work to Store, and it
 * stops once gameState goes negative. Key events fill a 16-slot queue of bit masks that run drains
 * one entry per frame into pressedKeys. A black overlay, whose alpha drawFade moves over 512 ms,
 * covers every frame, and the blocking runFade hides state changes. Most state is static and
 * shared with GameMidlet and Store.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen
extends GameCanvas
implements Runnable {
    /**
     * Current overlay alpha, from 0 (clear) to 255 (opaque black).
     */
    private static int fadeAlpha;
    /**
     * One 240 by 19 strip of ARGB pixels, refilled with the current alpha on each frame.
     */
    private static int[] fadeBuffer;
    /**
     * 0 idle, 1 ramp to opaque, 2 ramp to half cover, 3 ramp back to clear.
     */
    private static int fadeState;
    /**
     * Start time for states 1 and 2; for state 3 it is the moment the alpha reaches 0.
     */
    private static long fadeStartTime;
    private static Image[] softImages;
    private static Image splashImage;
    /**
     * When false, drawFade forces the fade state to 0. It is set once in run from the platform
     * name.
     */
    private static boolean fadeEnabled;
    /**
     * Key mask for the current frame, taken from the queue once per pass of the loop.
     */
    public static int pressedKeys;
    /**
     * Raw code of the last key pressed, set back to 0 by any release.
     */
    public static int lastKey;
    // 16-slot ring buffer of key states
    private static int[] keyQueue;
    /**
     * Slot that new states go to. A direction or fire press ORs into it, while a release or a soft
     * key writes the next slot and moves keyTail there.
     */
    private static int keyTail;
    /**
     * Next slot pollKey hands out. When it equals keyTail nothing is queued, and the tail slot's
     * state is repeated.
     */
    private static int keyHead;
    public static boolean wasHidden;
    /**
     * Index into softImages of the image drawn in the bottom-right corner each frame; -1 draws
     * none.
     */
    static int overlayIndex;
    /**
     * Kept per glyph, as laid out in state 4. A value of 0 marks a glyph that has finished flying
     * off.
     */
    private static short[][] glyphTimers;
    /**
     * Offsets each glyph builds up while it flies off, added to its resting place.
     */
    private static short[][] glyphX;
    private static short[][] glyphY;
    private static boolean revealed;
    /**
     * Highlighted line of the choice: 0 is the second-last row and 1 the row below it.
     */
    private static int soundChoice;
    /**
     * Row the highlight bar heads toward; currentY is where it is now, and offsetX is the bar's
     * left edge as it slides in from 240.
     */
    private static int targetY;
    private static int offsetX;
    private static int currentY;
    /**
     * Vertical offsets for the entry wave. The last entry is where a glyph rests.
     */
    private static short[] waveTable;
    /**
     * Per-step change to a glyph's y while it flies off. Starting steps are picked among the
     * leading positive entries, which lift the glyph, since y is reduced by the entry.
     */
    private static byte[] waveDeltas;
    /**
     * Frames since the current glyph screen began; it drives the entry wave.
     */
    private static int frameCounter;
    private static byte[][] soundGlyphs;
    /**
     * Top of the block of rows on the current glyph screen.
     */
    private static int baseY;
    /**
     * Frames since the panels on the press screen began moving, at 24 px a frame.
     */
    private static int pressFrame;
    private static byte[][] pressGlyphs;
    /**
     * Screen loop state. It stays 0 until the canvas is first shown, and a negative value ends the
     * loop.
     */
    public static int gameState;

    public GameScreen() {
        // false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        this.setFullScreenMode(true);
    }

    /**
     * Drops the large screen assets, asks Store to clear and flush, runs a collection and waits 50
     * ms, so the next state loads into freed memory. Nulling pressGlyphs and soundGlyphs also
     * makes states 3 and 4 set up afresh on their next visit.
     */
    private static final void resetAssets() {
        try {
            splashImage = null;
            glyphTimers = null;
            glyphX = null;
            glyphY = null;
            waveTable = null;
            waveDeltas = null;
            soundGlyphs = null;
            pressGlyphs = null;
            Store.clearCaches();
            Store.flush();
            GameMidlet.collectGarbage();
            Thread.sleep(50);
        } catch (Exception exception) {
        }
    }

    /**
     * Moves the alpha by elapsed time and draws it. In state 1, 256 ms in gives 256 * 255 / 512 =
     * 127. State 0 returns before drawing, so no overlay appears. State 3 counts down the time
     * left: 128 ms before its end the alpha is 63, and at the end the state goes back to 0.
     */
    static final void drawFade(Graphics graphics) {
        if (!fadeEnabled) {
            fadeState = 0;
            return;
        }
        switch (fadeState) {
            case 0: {
                return;
            }
            case 1: {
                int elapsed = (int)(System.currentTimeMillis() - fadeStartTime);
                if (fadeAlpha >= 255 || elapsed >= 512) {
                    fadeAlpha = 255;
                    break;
                }
                fadeAlpha = elapsed * 255 / 512;
                break;
            }
            case 2: {
                int elapsed = (int)(System.currentTimeMillis() - fadeStartTime);
                if (fadeAlpha >= 127 || elapsed >= 512) {
                    fadeAlpha = 127;
                    break;
                }
                fadeAlpha = elapsed * 127 / 512;
                break;
            }
            case 3: {
                int remaining = (int)(fadeStartTime - System.currentTimeMillis());
                if (fadeAlpha <= 0 || remaining <= 0) {
                    fadeAlpha = 0;
                    fadeState = 0;
                    break;
                }
                fadeAlpha = remaining * 255 / 512;
            }
        }
        // Every pixel is black with only this alpha, so drawRGB with alpha on darkens the frame by
        // that much.
        int alphaMask = fadeAlpha << 24;
        // 240 * 19 pixels, one strip.
        int i = 4560;
        while (--i >= 0) {
            GameScreen.fadeBuffer[i] = alphaMask;
        }
        // cover the screen in 19-pixel strips, bottom to top
        int y = 299;
        // 16 strips of 19 rows cover y -5 to 298. The top one is cut at y 0, because drawRGB does
        // not clip on every host and MicroEmulator throws for rows above the screen.
        while (y >= 0) {
            y -= 19;
            graphics.drawRGB(fadeBuffer, 0, 240, 0, y < 0 ? 0 : y, 240, y < 0 ? 19 + y : 19, true);
        }
    }

    /**
     * Sets the end time so the fade back starts at the current alpha instead of jumping to full.
     * From alpha 127 the end is 512 - 256 = 256 ms away, which drawFade turns back into 256 * 255
     * / 512 = 127. From 255 the end is 512 ms away.
     */
    static final void startFadeOut() {
        fadeState = 3;
        fadeStartTime = System.currentTimeMillis() + 512 - (255 - fadeAlpha << 1);
    }

    /**
     * From any alpha below 255 the ramp restarts at 0. At 255 drawFade holds it there.
     */
    static final void startFadeIn() {
        fadeState = 1;
        fadeStartTime = System.currentTimeMillis();
    }

    static final void startDimFade() {
        fadeState = 2;
        fadeStartTime = System.currentTimeMillis();
    }

    /**
     * Blocks the caller, drawing and flushing the overlay every 30 ms until a fade-in reaches 255,
     * so the screen is black before the caller changes state. It returns at once in any other fade
     * state, and after one pass when fades are off, because drawFade then sets the state to 0.
     */
    static final void runFade(Graphics graphics) {
        try {
            while (fadeState == 1 && fadeAlpha != 255) {
                long frameEnd = System.currentTimeMillis() + 30L;
                GameScreen.drawFade(graphics);
                GameMidlet.canvas.flushGraphics();
                long waitMs = frameEnd - System.currentTimeMillis();
                if (waitMs > 0L) {
                    Thread.sleep(waitMs);
                    continue;
                }
                Thread.yield();
            }
        }
        catch (Exception exception) {
        }
    }

    /**
     * Returns the state at keyHead. If a newer state is queued, it also clears that slot and steps
     * on. With nothing queued it returns the tail state again without consuming it, so a held key
     * shows in pressedKeys on every frame.
     */
    public static final int pollKey() {
        int key = keyQueue[keyHead];
        if (keyHead != keyTail) {
            keyQueue[keyHead] = 0;
            keyHead = keyHead + 1 & 0xF;
        }
        return key;
    }

    @Override
    protected final void hideNotify() {
        // Marks the game hidden unless Store reports stateSaved. Store is closed either way.
        if (!Store.stateSaved) {
            wasHidden = true;
        }
        Store.close();
    }

    /**
     * Game actions are tried first, falling back to raw codes. Direction and fire bits are ORed
     * into the tail slot without advancing, so a press lasts until its release writes a new slot.
     * The two soft-key code groups instead write bit 24 or bit 25 into a fresh slot. Any press is
     * dropped while the slot after keyTail is keyHead.
     */
    @Override
    protected final void keyPressed(int keyCode) {
        lastKey = keyCode;
        // Store.pendingKey goes to -1 on every press, including ones the full queue drops.
        Store.pendingKey = -1;
        if ((keyTail + 1 & 0xF) == keyHead) {
            return;
        }
        try {
            // Each game action sets its GameCanvas bit. If getGameAction throws for an unmapped
            // code, handling falls through to the key code switch.
            int action = this.getGameAction(keyCode);
            switch (action) {
                case FIRE: {
                    // These codes go on to the raw switch below, so on hosts that map them to FIRE
                    // they give bit 24 or 25 instead of the fire bit.
                    switch (keyCode) {
                        case -8: 
                        case -7: 
                        case -6: 
                        case -4: 
                        case -1: {
                            break;
                        }
                        default: {
                            GameScreen.keyQueue[GameScreen.keyTail] |= FIRE_PRESSED;
                            return;
                        }
                    }
                    break;
                }
                case RIGHT: {
                    GameScreen.keyQueue[GameScreen.keyTail] |= RIGHT_PRESSED;
                    return;
                }
                case DOWN: {
                    GameScreen.keyQueue[GameScreen.keyTail] |= DOWN_PRESSED;
                    return;
                }
                case LEFT: {
                    GameScreen.keyQueue[GameScreen.keyTail] |= LEFT_PRESSED;
                    return;
                }
                case UP: {
                    GameScreen.keyQueue[GameScreen.keyTail] |= UP_PRESSED;
                    return;
                }
            }
        }
        catch (Exception exception) {
        }
        // Reached when the game action is not one of the five handled, or when getGameAction
        // threw. Number keys 2, 4, 5, 6 and 8 repeat the direction and fire bits.
        switch (keyCode) {
            case -23: 
            case -22: 
            case -20: 
            case -11: 
            case -8: 
            case -7: 
            case -4: 
            case 22: 
            case 23: 
            case KEY_NUM0: 
            case 57346: {
                // Bit 24 replaces the whole mask in the new slot, so held directions are not
                // carried into this entry.
                GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = 16777216;
                return;
            }
            case -21: 
            case -6: 
            case -1: 
            case 21: 
            case 57345: {
                // The same for bit 25.
                GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = 33554432;
                return;
            }
            case KEY_NUM2: {
                GameScreen.keyQueue[GameScreen.keyTail] |= UP_PRESSED;
                return;
            }
            case KEY_NUM6: {
                GameScreen.keyQueue[GameScreen.keyTail] |= RIGHT_PRESSED;
                return;
            }
            case KEY_NUM4: {
                GameScreen.keyQueue[GameScreen.keyTail] |= LEFT_PRESSED;
                return;
            }
            case KEY_NUM8: {
                GameScreen.keyQueue[GameScreen.keyTail] |= DOWN_PRESSED;
                return;
            }
            case KEY_NUM5: {
                GameScreen.keyQueue[GameScreen.keyTail] |= FIRE_PRESSED;
                return;
            }
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        try {
            lastKey = 0;
            int action = this.getGameAction(keyCode);
            switch (action) {
                case FIRE: {
                    // As in keyPressed, these codes are left to the raw switch.
                    switch (keyCode) {
                        case -8: 
                        case -7: 
                        case -6: 
                        case -4: 
                        case -1: {
                            break;
                        }
                        default: {
                            int released = GameScreen.keyQueue[GameScreen.keyTail] & ~FIRE_PRESSED;
                            GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                            return;
                        }
                    }
                    break;
                }
                case RIGHT: {
                    int released = GameScreen.keyQueue[GameScreen.keyTail] & ~RIGHT_PRESSED;
                    GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                    return;
                }
                case DOWN: {
                    int released = GameScreen.keyQueue[GameScreen.keyTail] & ~DOWN_PRESSED;
                    GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                    return;
                }
                case LEFT: {
                    int released = GameScreen.keyQueue[GameScreen.keyTail] & ~LEFT_PRESSED;
                    GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                    return;
                }
                case UP: {
                    int released = GameScreen.keyQueue[GameScreen.keyTail] & ~UP_PRESSED;
                    GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                    return;
                }
            }
        }
        catch (Exception exception) {
        }
        switch (keyCode) {
            case -23: 
            case -22: 
            case -20: 
            case -11: 
            case -8: 
            case -7: 
            case -4: 
            case 22: 
            case 23: 
            case KEY_NUM0: 
            case 57346: {
                // -16777217 is ~(1 << 24), so only bit 24 is cleared.
                int released = GameScreen.keyQueue[GameScreen.keyTail] & -16777217;
                GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                return;
            }
            case -21: 
            case -6: 
            case -1: 
            case 21: 
            case 57345: {
                // -33554433 is ~(1 << 25), so only bit 25 is cleared.
                int released = GameScreen.keyQueue[GameScreen.keyTail] & -33554433;
                GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                return;
            }
            case KEY_NUM2: {
                int released = GameScreen.keyQueue[GameScreen.keyTail] & ~UP_PRESSED;
                GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                return;
            }
            case KEY_NUM6: {
                int released = GameScreen.keyQueue[GameScreen.keyTail] & ~RIGHT_PRESSED;
                GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                return;
            }
            case KEY_NUM4: {
                int released = GameScreen.keyQueue[GameScreen.keyTail] & ~LEFT_PRESSED;
                GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                return;
            }
            case KEY_NUM8: {
                int released = GameScreen.keyQueue[GameScreen.keyTail] & ~DOWN_PRESSED;
                GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                return;
            }
            case KEY_NUM5: {
                int released = GameScreen.keyQueue[GameScreen.keyTail] & ~FIRE_PRESSED;
                GameScreen.keyQueue[GameScreen.keyTail = GameScreen.keyTail + 1 & 0xF] = released;
                return;
            }
        }
    }

    /**
     * Empties the queue and zeroes the current mask. A key held at this moment is then ignored
     * until it is pressed again, because its release only clears a bit that is already 0.
     */
    public static final void clearInput() {
        keyHead = 0;
        keyTail = 0;
        GameScreen.pressedKeys = 0;
        keyQueue[0] = 0;
    }

    @Override
    public final void run() {
        try {
            Graphics graphics;
            while ((graphics = this.getGraphics()) == null) {
                Thread.sleep(30L);
            }
            // Fades are off on platforms whose name holds the checked string. A null platform
            // property throws here, which ends the application through the catch below.
            fadeEnabled = System.getProperty("microedition.platform").toLowerCase().indexOf("nokia6600") < 0;
            this.setFullScreenMode(true);
            fadeBuffer = new int[4560];
            fadeState = 0;
            while (gameState >= 0) {
                long frameEnd = System.currentTimeMillis() + 30L;
                // Resets any narrower clip left by the previous frame's drawing.
                graphics.setClip(0, 0, 240, 299);
                this.setFullScreenMode(true);
                // A change of mode gives some hosts, MicroEmulator among them, a new buffer, so the
                // Graphics is fetched again.
                graphics = this.getGraphics();
                pressedKeys = GameScreen.pollKey();
                switch (gameState) {
                    case 1: {
                        // Shows the logo on white at once and keeps it up while Store prepares and
                        // the splash and soft images load. It then waits out the rest of 3 s
                        // unless this frame's mask is exactly fire, sleeping 1 to 32 ms per check.
                        Image logo = Store.loadSheet("logo").toImage();
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, 240, 299);
                        // >> binds after -, so this is (240 - width) / 2.
                        graphics.drawImage(logo, 240 - logo.getWidth() >> 1, 299 - logo.getHeight() >> 1, 0);
                        this.flushGraphics();
                        long waitUntil = System.currentTimeMillis() + 3000L;
                        Store.prepare();
                        splashImage = Store.loadSheet("splash").toImage();
                        softImages = Store.loadSheet("soft").toFrames();
                        while (waitUntil > System.currentTimeMillis() && pressedKeys != FIRE_PRESSED) {
                            Thread.sleep((Store.nextRandom() & 31) + 1);
                        }
                        // Fades fully to black, blocking, and only then starts the fade back, so
                        // state 2 appears as the overlay clears.
                        GameScreen.startFadeIn();
                        GameScreen.runFade(graphics);
                        GameScreen.startFadeOut();
                        gameState = 2;
                        break;
                    }
                    case 2: {
                        // Stays here until Store.checkStatus returns 1.
                        if (Store.checkStatus() != 1) break;
                        gameState = 3;
                        break;
                    }
                    case 3: {
                        // drawSoundChoice returns true only after the choice is made and every
                        // glyph has flown off.
                        if (!GameScreen.drawSoundChoice(graphics)) break;
                        gameState = 4;
                        GameScreen.startFadeIn();
                        GameScreen.runFade(graphics);
                        GameScreen.startFadeOut();
                        break;
                    }
                    case 4: {
                        int lineSpacing = Store.lineHeight();
                        // Set up once per visit; resetAssets nulls pressGlyphs, so the next visit
                        // rebuilds it. waveDeltas is loaded in drawSoundChoice, so state 3 must run
                        // first with no resetAssets in between.
                        if (pressGlyphs == null) {
                            pressGlyphs = Store.loadTable("press");
                            int risingSteps = 0;
                            // risingSteps becomes the first index after 0 that holds a value of 0 or
                            // less. waveDeltas must contain one, or this runs off the end.
                            while (waveDeltas[++risingSteps] > 0) {
                            }
                            int i = pressGlyphs.length;
                            GameScreen.glyphX = new short[i][];
                            GameScreen.glyphY = new short[i][];
                            GameScreen.glyphTimers = new short[i][];
                            while (--i >= 0) {
                                int j = GameScreen.pressGlyphs[i].length;
                                GameScreen.glyphX[i] = new short[j];
                                GameScreen.glyphY[i] = new short[j];
                                GameScreen.glyphTimers[i] = new short[j];
                                while (--j >= 0) {
                                    int drift;
                                    // Draws again until the remainder mod 8 is non-zero. Every
                                    // glyph therefore drifts sideways, and no timer is 0 before
                                    // its glyph finishes.
                                    while ((drift = Store.nextRandom() % 8) == 0) {
                                    }
                                    // The low byte is the starting step from nextValue() %
                                    // risingSteps. The high byte is the sideways drift per frame.
                                    GameScreen.glyphTimers[i][j] = (short)(Store.nextValue() % risingSteps | drift << 8);
                                }
                            }
                            frameCounter = 0;
                            revealed = false;
                            // Ends the block of rows half a line above the bottom: with 2 rows and
                            // a 14 px line, 299 - 28 - 7 = 264.
                            baseY = 299 - pressGlyphs.length * lineSpacing - (lineSpacing >> 1);
                            GameScreen.clearInput();
                        }
                        // Before the reveal the screen is not cleared, so the panels slide over
                        // whatever the previous state left.
                        if (revealed) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 299);
                        }
                        ++pressFrame;
                        boolean panelsClosed = true;
                        // Counting pressFrame from 0, each panel comes down from above before the
                        // reveal and stops at 0. Panel 0 arrives at frame 13, and panel 5, held
                        // back by 5 * 59 px, at frame 25; panelsClosed stays false until all have
                        // arrived. After the reveal they slide down from 0, and panelsClosed turns
                        // false once any panel is more than 299 px down, which panel 5 reaches
                        // first, at frame 13.
                        int panels = 6;
                        while (--panels >= 0) {
                            int spread = panels * 59;
                            int panelOffset = pressFrame * 24 - 299 + (revealed ? spread : -spread);
                            if (panelOffset > 0 && !revealed || panelOffset < 0 && revealed) {
                                panelOffset = 0;
                            } else if (!revealed || panelOffset > 299) {
                                panelsClosed = false;
                            }
                            // Panel 5 is the 51 px centre column from 84 to 135. Panels 0 to 4 are
                            // 21 px columns mirrored inward from both edges, so panel 4's left
                            // column, 84 to 105, lies under the centre one.
                            if (panels == 5) {
                                graphics.setClip(84, 0, 51, 299);
                                graphics.drawImage(GameScreen.splashImage, 0, panelOffset, 0);
                                continue;
                            }
                            graphics.setClip(panels * 21, 0, 21, 299);
                            graphics.drawImage(GameScreen.splashImage, 0, panelOffset, 0);
                            graphics.setClip(240 - (panels + 1) * 21, 0, 21, 299);
                            graphics.drawImage(GameScreen.splashImage, 0, panelOffset, 0);
                        }
                        graphics.setClip(0, 0, 240, 299);
                        int maxFrame = waveDeltas.length - 1;
                        // After the reveal, each glyph's step advances by one a frame until it
                        // reaches the last entry of waveDeltas. The glyph is then marked done with
                        // 0 and moved to x Short.MIN_VALUE, far off screen. finished stays true
                        // only when no glyph advanced this frame.
                        if (revealed) {
                            boolean finished = true;
                            int rows = glyphTimers.length;
                            while (--rows >= 0) {
                                int col = glyphTimers[rows].length;
                                while (--col >= 0) {
                                    short frame = glyphTimers[rows][col];
                                    if (frame == 0) continue;
                                    int step = frame & 255;
                                    if (step < maxFrame) {
                                        glyphTimers[rows][col]++;
                                        finished = false;
                                    } else {
                                        glyphTimers[rows][col] = 0;
                                        glyphX[rows][col] = Short.MIN_VALUE;
                                    }
                                    glyphY[rows][col] -= waveDeltas[step];
                                    glyphX[rows][col] += (byte)(frame >> 8);
                                }
                            }
                            // Moves to state 6 only when every glyph is done and a panel has slid
                            // fully off the bottom. It frees assets and starts the fade-in that
                            // state 6's runFade waits on.
                            if (finished && !panelsClosed) {
                                GameScreen.resetAssets();
                                gameState = 6;
                                GameScreen.startFadeIn();
                                break;
                            }
                        }
                        // Entry wave: each glyph drawn reads one frame less of waveTable than the
                        // one drawn before it, right to left along each row and row by row, which
                        // sends the text in as a ripple. At frame 2 with 4 glyphs the indices are
                        // 2, 1, 0, 0. Indices past the end read the last entry.
                        int frameIndex = GameScreen.frameCounter++;
                        int maxWaveIndex = waveTable.length - 1;
                        int rows = pressGlyphs.length;
                        for (int row = 0; row < rows; ++row) {
                            byte[] rowGlyphs = pressGlyphs[row];
                            // Starts at the right edge of a row centred on x 120 and subtracts
                            // each glyph's width before drawing it.
                            int col = 120 + (Store.measureRow(rowGlyphs, 0) >> 1);
                            int glyphIdx = rowGlyphs.length;
                            while (--glyphIdx >= 0) {
                                byte glyph = rowGlyphs[glyphIdx];
                                Store.drawGlyph(glyph, (col -= Store.measureGlyph(glyph, 0)) + glyphX[row][glyphIdx], baseY - waveTable[frameIndex > maxWaveIndex ? maxWaveIndex : frameIndex] + lineSpacing * row + glyphY[row][glyphIdx], graphics, 0);
                                if (frameIndex <= 0) continue;
                                --frameIndex;
                            }
                        }
                        // Fire, alone in the mask, starts the reveal only once every panel is in
                        // place.
                        if (panelsClosed && pressedKeys == FIRE_PRESSED && !revealed) {
                            GameScreen.clearInput();
                            revealed = true;
                            pressFrame = 0;
                        }
                        break;
                    }
                    case 6: {
                        // Waits on the fade-in started as state 4 ended, shows the loading
                        // animation while Store.loadStage runs, drops the loading assets, then
                        // fades through black into state 7.
                        GameScreen.resetAssets();
                        GameScreen.runFade(graphics);
                        GameMidlet.showLoading(graphics);
                        Store.loadStage();
                        gameState = 7;
                        GameMidlet.releaseResources();
                        GameScreen.startFadeIn();
                        GameScreen.runFade(graphics);
                        GameScreen.startFadeOut();
                        break;
                    }
                    case 7: {
                        // tickStage may change gameState, and the stage is drawn only if it did
                        // not.
                        Store.tickStage();
                        if (gameState != 7) break;
                        Store.drawStage(graphics);
                        break;
                    }
                    case 8: {
                        // Follows the same order as state 6, with Store.drawEnding as the work
                        // done under the loading animation.
                        GameScreen.resetAssets();
                        GameScreen.runFade(graphics);
                        GameMidlet.showLoading(graphics);
                        Store.drawEnding(graphics);
                        gameState = 9;
                        GameMidlet.releaseResources();
                        GameScreen.startFadeIn();
                        GameScreen.runFade(graphics);
                        GameScreen.startFadeOut();
                        break;
                    }
                    case 9: {
                        // drawTitle runs only if drawDemo left gameState at 9.
                        Store.drawDemo(graphics);
                        if (gameState != 9) break;
                        Store.drawTitle(graphics);
                    }
                }
                if (overlayIndex >= 0) {
                    Image softImage = softImages[overlayIndex];
                    graphics.drawImage(softImage, 240 - softImage.getWidth(), 299 - softImage.getHeight(), 0);
                }
                GameScreen.drawFade(graphics);
                this.flushGraphics();
                long waitFor = frameEnd - System.currentTimeMillis();
                if (waitFor > 0L) {
                    Thread.sleep(waitFor);
                    continue;
                }
                Thread.yield();
                // running late by a whole frame: run one extra logic step
                if (waitFor > -30L) continue;
                // The catch-up step polls one more key state and advances states 7 and 9 again
                // without drawing. Other states just go on to the next frame.
                pressedKeys = GameScreen.pollKey();
                switch (gameState) {
                    case 7: {
                        Store.tickStage();
                        break;
                    }
                    case 9: {
                        Store.drawDemo(graphics);
                    }
                }
            }
        }
        catch (Exception e) {
        }
        GameScreen.resetAssets();
        Store.close();
        // destroyApp does nothing here, and notifyDestroyed tells the platform that the
        // application has ended.
        GameMidlet.instance.destroyApp(true);
        GameMidlet.instance.notifyDestroyed();
        GameMidlet.instance = null;
    }

    @Override
    protected final void showNotify() {
        this.setFullScreenMode(true);
        if (gameState == 0) {
            gameState = 1;
            new Thread(this).start();
        }
        if (gameState == 7) {
            Store.close();
            Store.resume();
        }
        if (gameState == 9 && Store.demoPending) {
            Store.close();
            Store.startClip("demo", -1);
        }
    }

    private static final boolean drawSoundChoice(Graphics graphics) {
        // Draws one frame of the two-line choice and returns true once the choice is confirmed and
        // every glyph has flown off. The first call clears input, loads the tables, including the
        // wave tables state 4 also uses, and sets up glyph timers. Later calls ease and slide the
        // highlight bar, run the same entry wave and fly-off as state 4, and handle keys.
        graphics.setColor(0xFFD335);
        graphics.fillRect(0, 0, 240, 299);
        // The 2 px extra spaces the lines, and the highlight bar is this tall.
        int lineSpacing = Store.lineHeight() + 2;
        if (soundGlyphs == null) {
            GameScreen.clearInput();
            try {
                // A stored 0 gives soundChoice 1. A missing or empty record throws here and leaves
                // soundChoice unchanged.
                soundChoice = Store.readRecord("sound")[0] == 0 ? 1 : 0;
            }
            catch (Exception ex) {
            }
            // Preselects the stored choice by faking an up key. The switch below flips soundChoice
            // back to 1 and moves the highlight down one line.
            if (soundChoice != 0) {
                soundChoice = 0;
                pressedKeys = UP_PRESSED;
            }
            soundGlyphs = Store.loadTable("sound");
            waveTable = Store.loadShorts("sin.0.dat");
            waveDeltas = Store.loadBytes("sin.1.dat");
            frameCounter = 0;
            offsetX = 240;
            currentY = 0;
            revealed = false;
            int risingSteps = 0;
            while (waveDeltas[++risingSteps] > 0) {
            }
            int i = soundGlyphs.length;
            GameScreen.glyphX = new short[i][];
            GameScreen.glyphY = new short[i][];
            GameScreen.glyphTimers = new short[i][];
            while (--i >= 0) {
                int j = GameScreen.soundGlyphs[i].length;
                GameScreen.glyphX[i] = new short[j];
                GameScreen.glyphY[i] = new short[j];
                GameScreen.glyphTimers[i] = new short[j];
                while (--j >= 0) {
                    int drift;
                    while ((drift = Store.nextRandom() % 8) == 0) {
                    }
                    GameScreen.glyphTimers[i][j] = (short)(Store.nextValue() % risingSteps | drift << 8);
                }
            }
            baseY = 299 - soundGlyphs.length * lineSpacing - (lineSpacing >> 1);
        }
        int maxWaveIndex = waveTable.length - 1;
        // The bar sits on the second-last row for choice 0 and one line lower for choice 1.
        int bannerY = baseY + (soundGlyphs.length - 2) * lineSpacing;
        // currentY 0 marks a fresh setup, so the bar starts on its row without easing.
        if (currentY == 0) {
            targetY = bannerY;
            currentY = bannerY;
        }
        if (currentY != targetY) {
            // Eases by a quarter of the distance plus 1 px a frame: from 200 toward 216 it goes
            // 205, 208, 211, 213, 214, 215, 216.
            currentY += (targetY - currentY >> 2) + (currentY < targetY ? 1 : -1);
        }
        // The bar appears once the first glyph drawn has finished its entry wave. It slides in by
        // a fifth of offsetX plus 1 px, at most 30, so from 240 it moves 30 a frame down to 120,
        // then 25, 20 and so on until it stops at 0. After confirming, it leaves to the left at 30
        // px a frame.
        if (frameCounter > maxWaveIndex) {
            if (offsetX > 0 || revealed) {
                int step = offsetX / 5 + 1;
                if (step > 30) {
                    step = 30;
                }
                offsetX -= revealed ? 30 : step;
            }
            graphics.setColor(0xFFED7B);
            graphics.fillRect(offsetX, currentY - 1, 240, lineSpacing);
        }
        int maxFrame = waveDeltas.length - 1;
        // Same fly-off as state 4, except this screen ends as soon as no glyph advanced.
        if (revealed) {
            boolean finished = true;
            int rows = glyphTimers.length;
            while (--rows >= 0) {
                int col = glyphTimers[rows].length;
                while (--col >= 0) {
                    short frame = glyphTimers[rows][col];
                    if (frame == 0) continue;
                    int step = frame & 255;
                    if (step < maxFrame) {
                        glyphTimers[rows][col]++;
                        finished = false;
                    } else {
                        glyphTimers[rows][col] = 0;
                        glyphX[rows][col] = Short.MIN_VALUE;
                    }
                    glyphY[rows][col] -= waveDeltas[step];
                    glyphX[rows][col] += (byte)(frame >> 8);
                }
            }
            if (finished) {
                return true;
            }
        }
        int frameIndex = GameScreen.frameCounter++;
        int rows = soundGlyphs.length;
        for (int row = 0; row < rows; ++row) {
            byte[] rowGlyphs = soundGlyphs[row];
            int col = 120 + (Store.measureRow(rowGlyphs, 0) >> 1);
            int glyphIdx = rowGlyphs.length;
            while (--glyphIdx >= 0) {
                byte glyph = rowGlyphs[glyphIdx];
                Store.drawGlyph(glyph, (col -= Store.measureGlyph(glyph, 0)) + glyphX[row][glyphIdx], baseY - waveTable[frameIndex > maxWaveIndex ? maxWaveIndex : frameIndex] + lineSpacing * row + glyphY[row][glyphIdx], graphics, 0);
                if (frameIndex <= 0) continue;
                --frameIndex;
            }
        }
        // Matches only masks with exactly one of these bits set. Fire confirms once, and any
        // direction toggles between the two lines until then.
        switch (pressedKeys) {
            case FIRE_PRESSED: {
                GameScreen.clearInput();
                if (!revealed) {
                    revealed = true;
                    Store.reset();
                    // soundChoice 1 stores 0, which the next run reads back as soundChoice 1.
                    // soundChoice 0 stores 3.
                    Store.soundSetting = soundChoice == 0 ? 3 : 0;
                    Store.saveRecord("sound", new byte[]{(byte)Store.soundSetting});
                    Store.persistSettings();
                }
                break;
            }
            case UP_PRESSED: 
            case LEFT_PRESSED: 
            case RIGHT_PRESSED: 
            case DOWN_PRESSED: {
                if (revealed) break;
                soundChoice = soundChoice + 1 & 1;
                GameScreen.targetY = soundChoice == 0 ? bannerY : bannerY + lineSpacing;
                GameScreen.clearInput();
                break;
            }
        }
        return false;
    }

    static {
        // Sixteen slots to match the 0xF mask. overlayIndex starts at -1, so no soft-key image is
        // drawn at first.
        keyQueue = new int[16];
        overlayIndex = -1;
    }
}
