/*
 * Drives a MIDP game. startGame reads the JAD attributes, builds the soft key commands, sizes the
 * canvas, sends an init event to the four state handlers, opens the record store, loads saved
 * settings and then enters state 0. runGameLoop ticks the current state's handler through
 * dispatchEvent with a clamped frame delta, runs the demo timer and the idle check, and asks for a
 * repaint that paint turns into a paint event. changeGameState moves gameState among 0..3 or ends
 * the application, sending leave and enter events around each switch. Nearly all state sits in
 * static fields shared with the handlers, so the loop, paint and key handling read and write the
 * same flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameController — top-level game class.
 *
 * Responsibilities:
 * - Owns GameCanvas instance
 * - Reads the MIDlet attributes, localized strings and save data
 * - Runs the game loop and paints through the canvas
 * - Dispatches events to GameFlow, MenuController, MenuFlow, StateMachine, DialogScreen, MenuScreen
 */
public final class GameController {

    // ---- Constants ----
    private static int slotCount = 3; // number of record store slots
    /**
     * Record store slot that saveSettings writes and loadSaveData reads, always as record 1.
     */
    public static final int saveSlot = 0; // record store slot for save data
    /**
     * Holds a single byte with the remaining lives, written by decrementLives and read back by
     * hasLives.
     */
    public static final int livesSlot = 2; // record store slot for lives data

    // ---- Static Fields ----
    public static boolean sfxLooping = false; // replace sound effects with looping sounds
    public static GameCanvas canvas;
    /**
     * dispatchEvent routes every event by this value, and after startGame only changeGameState
     * assigns it.
     */
    public static int gameState = -1; // -2 at launch, 0..3 select the event handler
    public static GameMIDletAsteroids midlet; // MIDlet instance
    public static int idleThreshold = 0;   // idle detection
    public static boolean ignoreNotify = false;  // Glu-Ignore-Notify attribute
    /**
     * Starts as a large positive number, so the loop's checks for zero and for negative values
     * stay false until a handler sets it; runGameLoop passes any negative value to changeGameState
     * as the event.
     */
    public static int phase = 2000000000;
    public static int threadMode;
    /**
     * Gates paint: the loop and requestRepaint set it just before serviceRepaints, and paint
     * clears it after drawing, so paints the platform starts on its own draw nothing.
     */
    private static boolean repaintRequested = false;
    public static boolean paused;
    public static Display display; // Display instance
    public static int screenWidth; // canvas width
    public static int screenHeight; // canvas height + canvasVariance
    public static Image offscreenImage = null; // double-buffer image (null = paint directly)
    public static String pendingUrl = null; // URL to open on exit
    public static BitmapFont defaultFont = new BitmapFont(Font.getDefaultFont(), 0xFFFFFF, 0x000000);  // default white-on-black font
    public static BitmapFont secondaryFont;
    public static long lastFrameTime;
    /**
     * While true, runGameLoop skips the update event and sleeps, and paint skips drawing;
     * setPlaying raises and lowers it around state switches.
     */
    private static boolean suspended;
    public static int frameDelay = 0;  // frame pacing: 0 = 2ms, otherwise 10ms
    /**
     * runGameLoop keeps looping only while this field is the thread it runs on, so setting it to
     * null or to a new thread makes the current loop finish its frame and exit.
     */
    public static Thread gameThread;
    /**
     * Thread currently inside runGameLoop, or null; a second caller waits until this is cleared,
     * so at most one loop updates the game at a time.
     */
    public static Thread loopThread;
    // ---- Demo fields ----
    public static boolean demoMode = false;
    public static boolean demoRunning = false;
    public static int demoLevel = 0;
    public static String demoUrl = null;
    public static String demoHeader;
    public static String demoTitle;
    public static String demoMessage;
    public static String demoPriceText;
    public static String demoButtonText;
    public static String demoHint;
    /**
     * Demo play time in milliseconds; loadStrings sets 60000 in demo mode, and 0 disables the
     * time-up check.
     */
    public static int demoTimeLimit = 0;
    /**
     * Milliseconds of demo play accumulated by runGameLoop, counted only in state 2 while phase is
     * 0.
     */
    public static int demoElapsed = 0;
    public static int demoRemaining = 0;
    public static FrameImage demoScreen;
    // ---- Upsell ----
    public static int upsellMode = 0;
    public static String upsellHeader;
    public static String upsellUrl = null;
    public static String upsellButton;
    public static boolean cheatsEnabled = false;
    public static boolean spareFlagA = false;
    public static boolean spareFlagB = false;
    public static boolean noSettings = false;
    public static boolean doubleBuffer = false; // double-buffering
    public static int canvasVariance = 0;           // canvas height variance
    // ---- Versions ----
    public static String midletVersion;
    // ---- Language & Keys ----
    public static int languageIndex;
    /**
     * Bit mask of pending input; soft keys set 0x400000 or 0x200000 through mapCommand, and
     * handlers test and clear bits with the helpers below.
     */
    public static int inputFlags = 0; // input flags
    /**
     * Replaced as a whole by setVisibleFlags and cleared on each state change and pause.
     */
    public static int visibleFlags = 0;
    // ---- Commands ----
    public static int leftSoftKeyCode;
    public static int rightSoftKeyCode;
    public static int backKeyCode;
    /**
     * These commands are never added to a screen; handleSoftkey picks one and mapCommand turns its
     * priority into an input flag.
     */
    private static Command plusCommand;
    private static Command minusCommand;
    /**
     * Filled by setSoftkeyLabels and drawn by paintSoftkeys; they point to the shared label arrays
     * instead of copies.
     */
    private static char[] leftLabel;
    private static char[] rightLabel;
    // ---- Menu priority flags ----
    public static int positivePriority;
    public static int negativePriority;
    // ---- Label strings ----
    public static String titleText;
    public static String subtitleText;
    public static char[] altLabel;
    public static char[] okLabel;
    public static char[] cancelLabel;
    public static char[] selectLabel;
    public static char[] startLabel;
    public static char[] pauseLabel;
    public static char[] quitLabel;

    // ---- Internal State ----
    private static final char[] emptyLabel = " ".toCharArray();
    static {
        // Java runs static initializers in textual order, so emptyLabel is already set when this
        // block runs; loadStrings later overwrites startLabel.
        endLabelInit();
    }
    /**
     * Zero until setSoftkeyLabels first runs; paint draws the soft key bar only when this is
     * positive.
     */
    public static int softkeyBarHeight = 0;
    /**
     * Makes the next drawn frame clear the whole screen once before the paint event.
     */
    public static boolean needsFullRepaint = true;
    /**
     * Last frame delta below 1000 ms, starting at 100; runGameLoop substitutes it for long gaps.
     */
    private static int frameTimeCap = 100;
    /**
     * Set when the demo time runs out; runGameLoop then forces the demo end transition.
     */
    public static boolean timeUp = false;
    /**
     * Set when leaving state 3 back to state 1 in demo mode; the next loop pass clears it together
     * with timeUp so the time-up transition does not fire again at once.
     */
    public static boolean demoEnding = false;
    /**
     * When true and pendingUrl is set after the loop ends, runGameLoop opens that URL before
     * destroying the MIDlet.
     */
    public static boolean exitPending = false;
    /**
     * Set only by requestExit and exitToDemoUrl; after the loop ends it makes runGameLoop destroy
     * the MIDlet instead of just returning.
     */
    private static boolean stopRequested = false;
    // ---- Lives ----
    public static int livesLeft = 0;
    /**
     * Lives per purchase; zero or less means play is not limited, and demo mode sets 0.
     */
    public static int livesCount;

    // ========================================================================
    // startGame — create GameCanvas, init settings, set initial state to -2
    // ========================================================================

    public static GameCanvas startGame() {
        canvas = new GameCanvas();
        // The launch state, so the changeGameState call at the end takes the branch that leads to
        // state 0.
        gameState = -2;
        display = Display.getDisplay(midlet);
        // Nothing updates until resumeGame clears this and starts the loop thread.
        paused = true;

        // Must come before initCommands, which reads the GameCanvas paused flag set here, and
        // before setScreenSize, which needs doubleBuffer and canvasVariance.
        loadSettings();
        initCommands();

        // With a 240x300 canvas and a variance of 20, screenWidth becomes 240 and screenHeight
        // 320.
        setScreenSize(canvas.getWidth(), canvas.getHeight());

        // Send the init event to every state handler
        GameFlow.handleEvent(-2000000004, 0, null);
        MenuController.handleMessage(-2000000004, 0, null);
        MenuFlow.handleEvent(-2000000004, 0, null);
        StateMachine.handleEvent(-2000000004, 0, null);

        // Opens the record store slots before loadSaveData reads the save slot.
        RecordStorage.loadAllSlots(slotCount);     // record store init

        loadSaveData();
        // From -2 any event value leads to state 0; the switch sends the leave event, clears input
        // and runs the enter events through setPlaying(false).
        changeGameState(0);
        return canvas;
    }

    // ========================================================================
    // setScreenSize — sets canvas dimensions
    // ========================================================================

    public static void setScreenSize(int width, int height) {
        // Create offscreen image for double-buffering
        if (doubleBuffer && (height != screenHeight || width != screenWidth)) {
            // A new buffer is made only when double-buffering is on and the size changed, so
            // repeated calls with the same size keep the current image.
            offscreenImage = Image.createImage(width, height);
        }
        screenWidth = width;
        // Only the height carries the variance; paint clears and draws the soft keys against this
        // adjusted height.
        screenHeight = height + canvasVariance;  // add variance
    }

    // ========================================================================
    // startThread — create and start game thread
    // ========================================================================

    private static void startThread() {
        // Starting the clock fresh keeps the first frame delta after a resume from including the
        // paused time.
        lastFrameTime = System.currentTimeMillis();
        gameThread = new Thread(canvas);
        gameThread.start();
    }

    // ========================================================================
    // initCommands — create the soft key commands
    // ========================================================================

    private static void initCommands() {
        // Assign priorities based on pause state
        if (GameCanvas.paused) {
            // The priorities swap with the GameCanvas paused flag, which also swaps which soft key
            // maps to which command in handleSoftkey.
            positivePriority = 2;
            negativePriority = 1;
        } else {
            positivePriority = 1;
            negativePriority = 2;
        }

        // The priority is fixed here, and mapCommand later compares it with the priority fields
        // stored alongside.
        plusCommand = new Command("+", 1, positivePriority);
        minusCommand = new Command("-", 1, negativePriority);
    }

    // ========================================================================
    // loadSettings — read all MIDlet JAD attributes
    // ========================================================================

    private static void loadSettings() {
        String attr;

        // Version
        midletVersion = AppUtils.getAttribute(midlet, "MIDlet-Version");
        // A missing version attribute falls back to a fixed string, so midletVersion is never null
        // afterwards.
        if (midletVersion == null) midletVersion = "0.0.0";

        // Key codes
        attr = AppUtils.getAttribute(midlet, "Glu-Left-Key-Code");
        // Soft key codes fall back to -6, -7 and -8 when the attribute is absent; a value that is
        // not a number makes Integer.parseInt throw out of loadSettings.
        leftSoftKeyCode = (attr == null) ? -6 : Integer.parseInt(attr);

        attr = AppUtils.getAttribute(midlet, "Glu-Right-Key-Code");
        rightSoftKeyCode = (attr == null) ? -7 : Integer.parseInt(attr);

        attr = AppUtils.getAttribute(midlet, "Glu-Back-Key-Code");
        backKeyCode = (attr == null) ? -8 : Integer.parseInt(attr);

        // Language
        String lang = AppUtils.getAttribute(midlet, "");
        // Maps the attribute value "1" to "true" and anything else, including absence, to "false"
        // before selecting the language.
        setLanguage(lang != null && lang.equals("1") ? "true" : "false");

        // Pause flag
        GameCanvas.setPaused(StringUtils.parseBoolean(lang));

        // Demo / upsell mode
        try {
            // A missing attribute gives Integer.parseInt a null, which throws
            // NumberFormatException; the catch below then turns demo mode off.
            demoLevel = Integer.parseInt(AppUtils.getAttribute(midlet, "ms-demoMode"));
            demoUrl = AppUtils.getAttribute(midlet, "ms-demoUrl");
            // The condition holds only when demoLevel is positive and a URL exists; for example
            // level 1 with no URL resets both to 0 and null.
            if ((demoUrl != null || demoLevel <= 0) && demoLevel > 0) {
                // valid demo config
            } else {
                demoLevel = 0;
                demoUrl = null;
            }
            // Demo mode follows the checked level, so demoMode is true only with a positive level
            // and a URL.
            if (demoLevel > 0) {
                demoMode = true;
            }
        } catch (Exception e) {
            // Any parse failure leaves the game in full mode with no demo URL.
            demoLevel = 0;
            demoUrl = null;
            demoMode = false;
        }

        // Ignore notify
        attr = AppUtils.getAttribute(midlet, "Glu-Ignore-Notify");
        // Absent or unparsable values give false through StringUtils.parseBoolean.
        ignoreNotify = StringUtils.parseBoolean(attr);

        // Canvas variance
        attr = AppUtils.getAttribute(midlet, "Glu-Canvas-Variance");
        // Added to every canvas height in setScreenSize; 0 when the attribute is absent.
        canvasVariance = (attr == null) ? 0 : Integer.parseInt(attr);

        // Upsell mode
        try {
            // A missing or non-numeric value throws and lands in the catch, leaving upsellMode at
            // 0.
            upsellMode = Integer.parseInt(AppUtils.getAttribute(midlet, ""));
            upsellUrl = AppUtils.getAttribute(midlet, "ms-upSellUrl");
            // An upsell mode without a URL is turned off, so loadStrings only loads upsell strings
            // when a URL exists.
            if (upsellUrl == null) {
                upsellMode = 0;
            }
        } catch (Exception e) {
            upsellMode = 0;
            upsellUrl = null;
        }

        noSettings = StringUtils.parseBoolean(AppUtils.getAttribute(midlet, "Glu-No-Settings"));
        doubleBuffer = StringUtils.parseBoolean(AppUtils.getAttribute(midlet, "Glu-Use-Double-Buffer"));

        // Once true, the flag is never cleared by a later read of the attribute.
        if (!sfxLooping) {
            sfxLooping = StringUtils.parseBoolean(AppUtils.getAttribute(midlet, "Glu-Replace-SFX-With-Looping"));
        }

        cheatsEnabled = StringUtils.parseBoolean(AppUtils.getAttribute(midlet, "Glu-Cheats-Enable"));
        // Switches ResourceLoader to its localisation test flag from the attribute.
        ResourceLoader.loading = StringUtils.parseBoolean(AppUtils.getAttribute(midlet, "Glu-Test-Localisation"));

        // Milliseconds; runGameLoop treats a frame gap longer than this as idle time and cycles
        // pause and resume.
        attr = AppUtils.getAttribute(midlet, "Glu-Idle-Threshold");
        if (attr != null) {
            idleThreshold = Integer.parseInt(attr);
        }

        // sound type is read but not used
        AppUtils.getAttribute(midlet, "Glu-Sound-Type");

        // Multi-language
        attr = AppUtils.getAttribute(midlet, "ms-multiLang");
        // The value "1" selects multi-language mode (index 7 in setLanguage); any other value, or
        // an absent attribute as "", is passed on as a language name.
        String langVal = (attr != null) ? attr : "";
        setLanguage(langVal.equals("1") ? "multi" : langVal);
    }

    // ========================================================================
    // loadStrings — load localized strings via ResourceLoader
    // ========================================================================

    public static void loadStrings() {
        // Preload and flushPending come before the lookups, and releaseDeferred at the end closes
        // the same bracket that setPlaying uses.
        ResourceLoader.preload(622330911); // strings bundle

        // Pending loads are completed here so the loadString calls below find their data.
        ResourceLoader.flushPending();

        titleText = ResourceLoader.loadString(1644102034);              // title
        subtitleText = ResourceLoader.loadString(1644102037);             // subtitle
        startLabel = ResourceLoader.loadString(1644102035).toCharArray();   // start
        altLabel = ResourceLoader.loadString(1644102036).toCharArray();     // alt
        okLabel = ResourceLoader.loadString(1644102038).toCharArray();            // ok
        selectLabel = ResourceLoader.loadString(1644102039).toCharArray();            // select
        cancelLabel = ResourceLoader.loadString(1644102040).toCharArray();            // back/cancel
        pauseLabel = ResourceLoader.loadString(570360266).toCharArray();            // pause
        quitLabel = ResourceLoader.loadString(570360255).toCharArray();            // quit

        // Upsell strings
        if (upsellMode > 0) {
            // upsellMode 2 picks one button text and any other positive mode picks the other.
            upsellButton = ResourceLoader.loadString(upsellMode == 2 ? 1644102072 : 1644102071);
            upsellHeader = ResourceLoader.loadString(1644102070);
        }

        // Demo strings
        if (demoMode) {
            // Fixes the demo at 60 seconds and sets livesCount to 0, so hasLives never limits demo
            // play.
            demoTimeLimit = 60000;
            demoRemaining = 0;
            livesCount = 0;

            // Build demo strings
            ResourceLoader.loadString(570360255);
            demoHeader = ResourceLoader.loadString(570360256);
            String titlePrefix = ResourceLoader.loadString(570360257);
            // The title joins the loaded prefix, a space and the game name, then is upper-cased
            // for display.
            demoTitle = new StringBuffer().append(titlePrefix).append(' ').append("Asteroids").toString();
            demoTitle = demoTitle.toUpperCase();
            ResourceLoader.loadString(570360258);
            demoMessage = ResourceLoader.loadString(570360259);

            String priceFormat = ResourceLoader.loadString(570360260);
            // The limit is shown in seconds: 60000 ms becomes the text "60" inserted into the
            // loaded format string.
            demoPriceText = StringUtils.replaceAll(priceFormat, "", new StringBuffer().append("").append(demoTimeLimit / 1000).toString());

            // demoLevel 2 selects a different button text than other demo levels.
            demoButtonText = ResourceLoader.loadString((demoLevel == 2) ? 570360261 : 570360262);
            demoHint = ResourceLoader.loadString(570360263);

            new StringBuffer().append(ResourceLoader.loadString(570360264)).append('?').toString();

            int sorryImgId = 33554937;
            // The image bytes are decoded into the FrameImage kept for the demo end screen.
            demoScreen = new FrameImage(ResourceLoader.loadBytes(sorryImgId));
        }

        // Set GameFlow messages
        GameFlow.message = ResourceLoader.loadString(1644102043);
        // Both GameFlow fields are set in every mode, after the optional demo and upsell strings.
        GameFlow.contentLabel = ResourceLoader.loadString(1644102042);

        // Ends the loading bracket opened by preload and flushPending at the top.
        ResourceLoader.releaseDeferred();
    }

    // ========================================================================
    // loadSaveData — read save slot from record store
    // ========================================================================

    private static void loadSaveData() {
        boolean loaded = false;

        // Without a stored record the method falls through to the defaults below.
        if (RecordStorage.slotHasData(saveSlot)) {
            try {
                // Read order must match saveSettings exactly: a boolean, the score table only
                // outside demo mode, then three ints.
                byte[] data = RecordStorage.readRecord(saveSlot, 1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

                SoundPlayer.vibrationEnabled = dis.readBoolean();

                // A demo saves no score table.
                if (!demoMode) {
                    // Because the table is present only when not in demo mode, a record written in
                    // one mode and read in the other would misalign the ints that follow.
                    ScoreTable.load(dis);
                }

                // These three ints follow the score table and restore GameWorld's saved mode,
                // difficulty and level.
                GameWorld.savedMode = dis.readInt();
                GameWorld.savedDifficulty = dis.readInt();
                GameWorld.savedLevel = dis.readInt();

                dis.close();
                loaded = true;
            } catch (IOException e) {
                // A record that fails to read is deleted before the exception, so the next launch
                // starts from the defaults.
                RecordStorage.deleteSlot(saveSlot);
                throw new RuntimeException();
            }
        }

        // Runs only when no record exists, because a read error has already thrown.
        if (!loaded) {
            // defaults
            SoundPlayer.vibrationEnabled = false;

            // Only vibration and the score table get defaults; the GameWorld saved fields keep
            // whatever values they already hold.
            ScoreTable.clear();
        }
    }

    // ========================================================================
    // saveSettings — write settings to record store (512 bytes)
    // ========================================================================

    public static void saveSettings() {
        try {
            // The initial capacity matches the fixed record size of 512 bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            DataOutputStream dos = new DataOutputStream(baos);

            dos.writeBoolean(SoundPlayer.vibrationEnabled);

            // Mirrors loadSaveData: the score table is written only outside demo mode.
            if (!demoMode) {
                ScoreTable.save(dos);
            }

            // Written after the score table so loadSaveData can read them in the same order.
            dos.writeInt(GameWorld.savedMode);
            dos.writeInt(GameWorld.savedDifficulty);
            dos.writeInt(GameWorld.savedLevel);

            // Pad to 512 bytes with zeros
            int written = baos.size();
            // Pads to a fixed record size; with 1 boolean byte, S score bytes and 12 int bytes,
            // 512 - (13 + S) zeros follow.
            int remaining = 512 - written;
            // If the data already exceeds 512 bytes, remaining is negative and no padding is
            // written, so the record is just longer.
            while (remaining-- > 0) {
                baos.write(0);
            }

            // Always rewrites record 1 of the save slot with the full padded buffer.
            RecordStorage.writeRecord(saveSlot, 1, baos.toByteArray());
        } catch (IOException e) {
            // Write failures surface as an unchecked exception, which dispatchEvent's catch logs
            // if it happens during an event.
            throw new RuntimeException();
        }
    }

    // ========================================================================
    // endLabelInit — initialize the start softkey label
    // ========================================================================

    private static void endLabelInit() {
        // startGame calls loadStrings later, which replaces this label with the localized start
        // text.
        startLabel = "".toCharArray();
    }

    // ========================================================================
    // setLanguage — set language for resource loading
    // ========================================================================

    public static void setLanguage(String lang) {
        int langIndex;
        // Multi-language mode uses index 7 and skips the lookup and the ResourceLoader slot
        // change.
        if ("multi".equals(lang)) {
            langIndex = 7; // multi-language mode
        } else {
            // Look for matching language in preference list
            int result = 0;
            int searchFrom = 0;
            int commaPos;

            while ((commaPos = "".indexOf(0, searchFrom)) != -1) {
                String entry = "".substring(searchFrom, commaPos);
                if (entry.equals(lang)) {
                    break;
                }
                searchFrom = commaPos + 1;
                result++;
            }

            // When no entry matched, the first entry (index 0) is used.
            if (commaPos == -1) {
                result = 0;
            }

            // The same index picks both the ResourceLoader slot and the stored languageIndex from
            // tables read by StringUtils.readIntAt.
            int langId = StringUtils.readIntAt("\0\0", result);
            ResourceLoader.setCurrentSlot(langId);
            langIndex = StringUtils.readIntAt("\0\0", result);
        }
        // Both branches end here, so languageIndex is always assigned.
        languageIndex = langIndex;
    }

    // ========================================================================
    // run — game loop with demo timer and idle detection
    // ========================================================================

    public static void runGameLoop() {
        // The loop compares this against gameThread on every pass to know when it has been
        // replaced.
        Thread mythread = Thread.currentThread();
        // Wait for a previous loop to finish; give up if this thread was replaced
        while (GameController.loopThread != null) {
            // Polls every 50 ms until an earlier loop clears loopThread.
            AppUtils.sleep(50L);
            // If pause or resume replaced gameThread while waiting, this thread is stale and
            // leaves without looping.
            if (GameController.gameThread != mythread) return;
        }

        // Claims the loop, so a later caller waits above until this one clears the field.
        GameController.loopThread = mythread;

        // Pause, an exception in dispatchEvent or paint, and the exit paths all break this by
        // changing gameThread.
        while (GameController.gameThread == GameController.loopThread) {
            long current = System.currentTimeMillis();
            // Elapsed wall time since the previous frame, taken before the demo, idle and cap
            // checks use it.
            int deltaTime = (int) (current - GameController.lastFrameTime);
            // A floor of 10 ms keeps very short frames from reaching the handlers as near-zero
            // steps.
            if (deltaTime < 10) deltaTime = 10;
            GameController.lastFrameTime = current;

            // Demo timer
            if (GameController.demoMode) {
                // The demo clock runs only in state 2 while phase is 0, so menus and other phases
                // do not use up demo time.
                if (GameController.gameState == 2 && GameController.phase == 0) {
                    // For example, with 60000 ms allowed, about 3750 frames of 16 ms pass before
                    // timeUp is set.
                    GameController.demoElapsed += deltaTime;
                    if (GameController.demoElapsed > GameController.demoTimeLimit && GameController.phase != 1 && GameController.demoTimeLimit != 0) {
                        GameController.timeUp = true;
                    }
                }
                // If the player has just returned from state 3 in demo mode, the pending time-up
                // is dropped once so it does not send the game straight back.
                if (GameController.timeUp && GameController.demoEnding) {
                    GameController.demoEnding = false;
                    GameController.timeUp = false;
                }
                // Forces the demo end transition, except in state 3, which is already the end and
                // exit state.
                if (GameController.timeUp && GameController.gameState != 3) {
                    MenuScreen.loadResources();
                    GameController.changeGameState(-2000000003);
                }
            }

            // Idle detection
            if (GameController.idleThreshold > 0 && deltaTime > GameController.idleThreshold && GameController.phase == 0) {
                // A gap longer than idleThreshold, for example 4000 ms against a 3000 ms
                // threshold, pauses and resumes; resume starts a new thread, so this loop exits
                // after the current frame and the new one takes over.
                GameController.pauseGame();
                GameController.resumeGame();
            }

            // Delta time cap
            if (deltaTime >= 1000) {
                // Long gaps reuse the last normal delta: after frames of 16 ms, a 2500 ms stall is
                // passed on as 16 ms so the game does not jump.
                deltaTime = frameTimeCap;
            } else {
                // Only deltas below one second update the stored cap.
                frameTimeCap = deltaTime;
            }

            // Update game
            if (!GameController.paused && !GameController.suspended) {
                // The tick event carries the frame delta as its int argument.
                GameController.dispatchEvent(-2000000009, deltaTime, null);
                // A handler asks for a transition by setting phase negative; that value is passed
                // as the event to changeGameState.
                if (GameController.phase < 0) {
                    GameController.changeGameState(GameController.phase);
                }
            } else {
                // While paused or suspended the loop still repaints but sleeps 50 ms instead of
                // updating.
                AppUtils.sleep(50L);
            }

            // repaint queues a paint, and serviceRepaints below makes it run before the loop goes
            // on.
            canvas.repaint();
            // Set before serviceRepaints so that the paint it forces passes paint's
            // repaintRequested check.
            GameController.repaintRequested = true;
            canvas.serviceRepaints();

            // frameDelay 0 sleeps 2 ms per frame and any other value 10 ms.
            int sleepTime = (frameDelay == 0) ? 2 : 10;
            if (sleepTime > 0) {
                AppUtils.sleep(sleepTime);
            }
        }

        // Releases the loop so a waiting newer thread can claim it.
        GameController.loopThread = null;

        // After the loop: open the pending URL or quit
        if (GameController.exitPending && GameController.pendingUrl != null) {
            // An exit with a stored URL opens it first, then falls through to notifyDestroyed.
            GameCanvas.openLink(GameController.midlet, GameController.pendingUrl);
        } else if (!GameController.stopRequested) {
            // A loop ended by pause or replacement returns without ending the MIDlet.
            return;
        }
        // Reached on an exit with a URL or on a stop request.
        GameController.midlet.notifyDestroyed();
    }

    // ========================================================================
    // dispatchEvent — route an event to the current state's handler
    // ========================================================================

    public static synchronized boolean dispatchEvent(int event, int intArg, Object objArg) {
        // Stays false if the state handler throws, since the catch does not touch it.
        boolean handled = false;
        try {
            // States outside 0..3 reach no state handler and go straight to the fallback below.
            switch (gameState) {
                case 0:
                    handled = GameFlow.handleEvent(event, intArg, objArg);
                    break;
                case 1:
                    handled = MenuController.handleMessage(event, intArg, objArg);
                    break;
                case 2:
                    handled = MenuFlow.handleEvent(event, intArg, objArg);
                    break;
                case 3:
                    handled = StateMachine.handleEvent(event, intArg, objArg);
                    break;
            }

            // Fall back to the dialog and menu screens
            if (!handled) {
                // The non-short-circuit OR sends the event to both DialogScreen and MenuScreen,
                // even when the first reports it handled.
                handled = DialogScreen.handleEvent(event, intArg) | MenuScreen.handleEvent(event, intArg, objArg);
            }
        } catch (Exception e) {
            Throwable error = e;
            e.printStackTrace();
            DebugLog.log(new StringBuffer().append("Ex in Control.event() [").append(DebugLog.getTrace())
                    .append("] (trace=\"").append(DebugLog.getLastTrace())
                    .append("").append(error.toString()).toString(), true);
            // Any handler exception is logged and then ends the game loop by clearing gameThread.
            gameThread = null;
        }
        return handled;
    }

    // ========================================================================
    // changeGameState — state transitions
    // ========================================================================

    private static void changeGameState(int event) {
        // -1 means no transition; events a state does not handle leave gameState unchanged.
        int nextState = -1;
        switch (gameState) {
            // The launch state always moves to state 0, and state 0 always to state 1, whatever
            // the event.
            case -2:
                nextState = 0;
                break;

            case 0:
                nextState = 1;
                break;

            case 1:
                // From state 1, event -1 clears input, stops sound, releases one sound resource
                // and enters state 2.
                if (event == -1) {
                    clearInputFlags();
                    visibleFlags = 0;
                    SoundPlayer.stopPlayback();
                    SoundPlayer.release(721748477);
                    nextState = 2;
                } else {
                    // Event -2 stores the upsell URL and requests exit, but the switch still moves
                    // to state 3 below.
                    if (event == -2) {
                        pendingUrl = upsellUrl;
                        requestExit();
                    }
                    nextState = 3;
                }
                break;

            case 2:
                switch (event) {
                    case -1:
                        // Event -1 also resets MenuController to its state 1 before falling
                        // through to the same return to state 1 as -2000000000.
                        MenuController.setState(1);
                        // fallthrough
                    case -2000000000:
                        nextState = 1;
                        break;
                    // This is the event runGameLoop sends when demo time is up; it shows the demo
                    // end dialog through sendMessage and enters state 3.
                    case -2000000003:
                        demoRunning = true;
                        GameController.sendMessage(demoLevel, demoUrl, 33554937, null, null);
                        nextState = 3;
                        break;
                }
                break;

            case 3:
                // From state 3, event -1 returns to state 1 and drops any pending URL; in demo
                // mode it also sets demoEnding so the expired timer does not fire again at once.
                if (event == -1) {
                    pendingUrl = null;
                    exitPending = false;
                    if (demoMode) demoEnding = true;
                    nextState = 1;
                } else {
                    // Any other event in state 3 ends the game.
                    exitPending = true;
                    nextState = -3;
                }
                break;
        }

        if (nextState == -3) {
            // Exit request
            gameThread = null;
            boolean exit = true;
            // Event -2000000001 exits without opening a URL.
            if (event == -2000000001) {
                pendingUrl = null;
                exit = false;
            }
            // requestExit may set exitPending again, but only when pendingUrl is still non-null.
            exitPending = exit;
            requestExit();
        } else if (nextState != -1) {
            // The leave event goes to the old state's handler, since gameState is not yet changed.
            dispatchEvent(-2000000008, 0, null);
            System.gc();
            // From here on, dispatchEvent reaches the new state's handler.
            gameState = nextState;
            clearInputFlags();
            visibleFlags = 0;
            // Sends the three enter events to the new state and then clears suspension.
            setPlaying(false);
        }
    }

    // ========================================================================
    // sendMessage — configure StateMachine buttons and arguments
    // ========================================================================

    private static void sendMessage(int returnCode, String url, int dialogId, String debugMsg, String message) {
        // Only return code 2 stores the URL; changeGameState passes demoLevel here, so demo level
        // 2 sets pendingUrl.
        if (returnCode == 2) {
            pendingUrl = url;
        }

        // Build sendMessage button codes
        int[] buttons = new int[10];
        // The argument array comes from StateMachine and is changed in place before setState
        // passes it back.
        Object[] args = StateMachine.getStateArgs();

        // Add standard buttons based on current state
        if (pendingUrl == null) {
            // Without a URL the buttons are 2 then -1; the remaining slots stay 0.
            buttons[0] = 2;
            buttons[1] = -1;
        } else if (phase == -2) {
            buttons[0] = -2000000000;
        } else {
            buttons[0] = 2;
            buttons[1] = -2000000000;
        }

        // A dialog id overrides the first button: 3 with the id in args[3] while demoRunning,
        // otherwise 0 with the id in args[0].
        if (dialogId != 0) {
            // changeGameState sets demoRunning just before calling here, so its call takes the 3
            // branch.
            if (demoRunning) {
                buttons[0] = 3;
                args[3] = new Integer(dialogId);
            } else {
                buttons[0] = 0;
                args[0] = new Integer(dialogId);
            }
        } else if (debugMsg != null) {
            if (demoRunning) {
                buttons[0] = 4;
            } else {
                buttons[0] = 1;
            }
            String expanded = BitmapFont.expandEscapes(debugMsg);
            // The debug text has its escapes expanded and then gets the URL, or an empty string
            // when there is none, put in.
            args[1] = StringUtils.replaceAll(expanded, "", url == null ? "" : url);
        } else if (message != null) {
            args[2] = message;
        } else if (phase != -2) {
            // With no dialog, debug text or message, and phase not -2, the whole button list is
            // replaced by StateMachine.returnCodes.
            buttons = StateMachine.returnCodes;
        }

        // Hands the final buttons and arguments to StateMachine.
        StateMachine.setState(buttons, args);
    }

    /**
     * true suspends updates and starts a worker thread in mode 2; false runs the enter sequence
     * and unsuspends.
     */
    public static void setPlaying(boolean playing) {
        if (playing) {
            // Suspension is set before the worker starts, so the loop stops updating before the
            // worker runs.
            setSuspended(true);
            launchThread(2, null);

        } else {
            // Three events go to the current handler, with pending resource loads flushed after
            // the first and deferred releases run after the second.
            dispatchEvent(-2000000005, 0, null);
            ResourceLoader.flushPending();
            dispatchEvent(-2000000006, 0, null);
            ResourceLoader.releaseDeferred();
            dispatchEvent(-2000000007, 0, null);
            setSuspended(false);
        }
    }
    // ========================================================================
    // requestExit — request exit from game
    // ========================================================================

    private static void requestExit() {
        // Clearing gameThread ends the loop, and stopRequested makes it destroy the MIDlet instead
        // of returning.
        stopRequested = true;
        gameThread = null;
        // exitPending is raised only when a URL is waiting, so runGameLoop opens a link only in
        // that case.
        if (pendingUrl != null) {
            exitPending = true;
        }
    }

    // ========================================================================
    // exitToDemoUrl — exit with URL (demo upgrade)
    // ========================================================================

    public static void exitToDemoUrl() {
        // Unlike requestExit, this always stores the demo URL and marks it for opening when the
        // loop ends.
        stopRequested = true;
        gameThread = null;
        pendingUrl = demoUrl;
        exitPending = true;
    }

    // ========================================================================
    // handleSoftkey — map soft keys to commands
    // ========================================================================

    public static boolean handleSoftkey(int keyCode) {
        Command command = null;

        // Both the key code and its negation are accepted for each soft key.
        if (keyCode == leftSoftKeyCode || keyCode == -leftSoftKeyCode) {
            command = GameCanvas.paused ? minusCommand : plusCommand;
        } else if (keyCode == rightSoftKeyCode || keyCode == -rightSoftKeyCode) {
            command = GameCanvas.paused ? plusCommand : minusCommand;
        } else {
            // Keys other than the two soft keys are left to the caller.
            return false;
        }

        if (command != null || command.getLabel().trim().equals(" ")) {
            // mapCommand turns the chosen command into input flag 0x400000 or 0x200000.
            mapCommand(command);
        }

        // Every soft key press reports true, whether or not a flag was set.
        return true;
    }

    // ========================================================================
    // paint — render the game, through offscreenImage when double-buffering,
    // then blit it to the screen
    // ========================================================================

    public static void paint(Graphics g) {
        // Paints the platform starts on its own, without a prior request, leave the screen as it
        // is.
        if (!repaintRequested) {
            return;
        }
        try {
            // Without double-buffering, drawing goes straight to the screen Graphics.
            Graphics target = g;
            if (offscreenImage != null) {
                target = offscreenImage.getGraphics();
            }

            // While paused or suspended nothing new is drawn; with an offscreen buffer, the last
            // frame is copied again below.
            if (!paused && !suspended) {
                // Clears the full screen once before the paint event when a full repaint was
                // requested.
                if (needsFullRepaint) {
                    target.setClip(0, 0, screenWidth, screenHeight);
                    ScreenFill.fillScreen(target, 0);
                    needsFullRepaint = false;
                }
                // The target Graphics goes to the current state's handler as the object argument.
                dispatchEvent(-2000000010, 0, target); // paint event
                if (softkeyBarHeight > 0) {

                    target.setClip(0, 0, screenWidth, screenHeight);
                    // The clip is reset first so the bar can draw outside whatever clip the
                    // handler left; with softkeyBarHeight equal to the line height, the offset is
                    // 0.
                    paintSoftkeys(target, defaultFont.lineHeight - softkeyBarHeight);
                }
            }

            // The finished buffer is copied to the screen at the origin.
            if (offscreenImage != null) {
                g.drawImage(offscreenImage, 0, 0, 0);
            }
            // Cleared only on success; an exception leaves it set and stops the loop.
            repaintRequested = false;
        } catch (Exception e) {
            Throwable error = e;
            e.printStackTrace();
            DebugLog.log(new StringBuffer().append("Ex in Control.paint() (trace=\"")
                    .append(DebugLog.getLastTrace())
                    .append("")
                    .append(error.toString()).toString(), true);
            // A paint failure is logged and ends the game loop the same way as an event failure.
            gameThread = null;
        }
    }

    // ========================================================================
    // requestRepaint — signal that a repaint should occur
    // ========================================================================

    public static void requestRepaint() {
        // Sets the flag before forcing the paint so paint does not skip it.
        repaintRequested = true;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static void setSuspended(boolean sus) {
        suspended = sus;
    }

    // ========================================================================
    // pause — stops game thread and releases state
    // ========================================================================

    public static void pauseGame() {
        // Does nothing if already paused, so repeated pause calls send the event only once.
        if (!paused) {
            // The pause event goes to the current handler before resources are locked and sound
            // stops.
            dispatchEvent(-2000000001, 0, null);
            // ResourceLoader stays locked until resumeGame unlocks it.
            ResourceLoader.setLocked(true);
            resetVisibleFlags();
            // Stop sound
            SoundPlayer.stopPlayback();
            // Stop the game thread
            gameThread = null;
            // Marks the menu screen for a full redraw when play comes back.
            MenuScreen.needsRepaint = true;
            paused = true;
        }
    }

    // ========================================================================
    // resume — resumes game, starts thread, re-initializes state
    // ========================================================================

    public static void resumeGame() {
        // The menu redraw is requested even if the game was not paused.
        MenuScreen.needsRepaint = true;
        if (paused) {
            paused = false;
            // Starts a new loop thread; any earlier loop still running exits because gameThread no
            // longer matches it.
            startThread();
            ResourceLoader.setLocked(false);
            // The resume event is sent after the thread starts and resources are unlocked.
            dispatchEvent(-2000000002, 0, null);
        }
    }

    // ========================================================================
    // Input flags
    // ========================================================================

    public static boolean hasVisibleFlag(int flag) {
        // Every bit of flag must be set; a flag of 0 always matches.
        if ((visibleFlags & flag) == flag) {
            return true;
        }
        return false;
    }

    /**
     * Every bit of flag must be set; for example, with 0x400000 set, asking for 0x600000 returns
     * false.
     */
    public static boolean hasInputFlag(int flag) {
        if ((inputFlags & flag) == flag) {
            return true;
        }
        return false;
    }

    /**
     * Returns the state before clearing, so each press is reported once.
     */
    public static boolean consumeInputFlag(int flag) {
        boolean pressed = hasInputFlag(flag);
        // Clears the bits even when only some of them were set.
        inputFlags &= ~flag;
        return pressed;
    }

    public static void clearInputFlag(int flag) {
        inputFlags &= ~flag;
    }

    /**
     * Bits accumulate until consumed or cleared; state changes and setPlaying clear them all.
     */
    public static void setInputFlag(int flag) {
        inputFlags |= flag;
    }

    /**
     * Called on every state change so input does not carry over into the next state.
     */
    public static void clearInputFlags() {
        inputFlags = 0;
    }

    // ========================================================================
    // Visible flags
    // ========================================================================

    public static void setVisibleFlags(int flag) {
        // Filter out 0x400000 and 0x200000 before setting
        if (flag == 0x400000 || flag == 0x200000) {
            // The two soft key input flag values are ignored here, so the visible mask never holds
            // exactly one of them.
            return;
        }
        // Replaces the whole mask instead of adding bits.
        visibleFlags = flag;
    }

    public static void clearVisibleFlag(int flag) {
        visibleFlags &= ~flag;
    }

    public static void resetVisibleFlags() {
        visibleFlags = 0;
    }

    // ========================================================================
    // Softkey handling
    // ========================================================================

    public static void mapCommand(Command command) {
        // A null command sets no flag.
        if (command == null) {
            return;
        }

        // map priority to input flag
        int priority = command.getPriority();
        int flag = -1;

        // The positive priority maps to 0x400000 and the negative one to 0x200000; any other
        // priority is ignored.
        if (priority == positivePriority) {
            flag = 0x400000;
        } else if (priority == negativePriority) {
            flag = 0x200000;
        } else {
            return;
        }

        setInputFlag(flag);
    }

    private static void paintSoftkeys(Graphics g, int yOffset) {
        BitmapFont font;
        font = defaultFont;
        // The bar is one line of the default font, drawn at the bottom of the adjusted screen
        // height.
        int barH = font.lineHeight;

        // paint left softkey
        char[] leftChars = GameCanvas.paused ? rightLabel : leftLabel;
        // Only the shared emptyLabel instance hides the left key, because the comparison is by
        // reference.
        if (leftChars != emptyLabel) {
            g.setColor(0);
            // A black box two pixels wider than the text sits behind the white label in the bottom
            // left corner.
            g.fillRect(0, screenHeight - barH + yOffset, font.charsWidth(leftChars) + 2, barH);
            g.setColor(0xFFFFFF);
            font.drawChars(g, leftChars, 0, screenHeight + yOffset, Graphics.BOTTOM | Graphics.LEFT);
        }

        // paint right softkey
        char[] rightChars = GameCanvas.paused ? leftLabel : rightLabel;
        // When the GameCanvas paused flag is set, the two labels swap sides, matching the swap in
        // handleSoftkey.
        if (rightChars != emptyLabel) {
            g.setColor(0);
            int textW = font.charsWidth(rightChars);
            // The box starts two pixels left of the text's width from the right edge; drawing past
            // the edge is cut by the clip set in paint.
            g.fillRect(screenWidth - (textW + 2), screenHeight - barH + yOffset, screenWidth, barH);
            g.setColor(0xFFFFFF);
            font.drawChars(g, rightChars, screenWidth, screenHeight + yOffset, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    // ========================================================================
    // Softkey label setup (paired commands)
    // ========================================================================

    /**
     * Set softkey labels based on button flags.
     */
    public static void setSoftkeyLabels(int flags) {
        // Left softkey
        char[] left;
        // Only one of the bits 0x01, 0x04 and 0x40 alone picks a label; for example 0x41 matches
        // no case and leaves the left key empty.
        switch (flags & 0x45) {
            case 1:
                left = startLabel;
                break;
            case 4:
                left = altLabel;
                break;
            case 64:
                left = quitLabel;
                break;
            default:
                left = emptyLabel;
                break;
        }
        leftLabel = left;

        // Right softkey
        char[] right;
        // The right key uses bits 0x02, 0x08, 0x10 and 0x20 the same way: flags 0x09 give the
        // start label on the left and the cancel label on the right.
        switch (flags & 0x3A) {
            case 2:
                right = okLabel;
                break;
            case 8:
                right = cancelLabel;
                break;
            case 16:
                right = selectLabel;
                break;
            case 32:
                right = pauseLabel;
                break;
            default:
                right = emptyLabel;
                break;
        }
        rightLabel = right;

        // Setting the height enables the bar in paint; the labels change with each call.
        softkeyBarHeight = defaultFont.lineHeight;
    }

    // ========================================================================
    // Thread & option updates
    // ========================================================================

    public static void playSound(int id, int value) {
        // Passes straight through to SoundPlayer.
        SoundPlayer.play(id, value);
    }

    /**
     * The worker runs the MIDlet's run method; the target argument is not passed on.
     */
    public static Thread launchThread(int type, Object[] target) {
        // Stored in a shared static before start so the new thread can read which mode to run.
        threadMode = type;
        Thread worker = new Thread(midlet);
        worker.start();
        return worker;
    }

    // ========================================================================
    // Lives system
    // ========================================================================

    public static boolean hasLives() {
        // A non-positive livesCount means unlimited play, so the record store is not touched.
        if (livesCount <= 0) {
            return true;
        }
        // With no stored record, the full allowance is used: livesCount 3 gives livesLeft 3.
        if (!RecordStorage.slotHasData(livesSlot)) {
            livesLeft = livesCount;
        } else {
            byte[] data = RecordStorage.readRecord(livesSlot, 1);
            // The stored byte is signed, so it holds values from -128 to 127.
            livesLeft = data[0];
        }
        if (livesLeft > 0) {
            return true;
        }
        return false;
    }


    /**
     * Works on the in-memory livesLeft, so hasLives must have loaded it first.
     */
    public static void decrementLives() {
        if (livesCount <= 0) {
            return;
        }
        // For example, 3 lives stored become 2, written back as a single byte.
        livesLeft--;
        byte[] data = {(byte) livesLeft};
        RecordStorage.writeRecord(livesSlot, 1, data);
    }
}
