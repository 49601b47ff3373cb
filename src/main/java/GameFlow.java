/*
 * Drives the startup sequence through GameController.phase, reached only through handleEvent: a
 * load event, an entry event, per-frame update and paint events, and an unload event. Phases run
 * in order: language list (0), string loading (1), a sound prompt (3) that is skipped when
 * noSettings is set, a three-step reveal of pageImage (4 to 6), loading of the page frames (7), a
 * striped wipe over pageImage (8), then each page frame in turn (9) until the phase becomes
 * -2000000000. processFrame picks the next phase, setState does the entry work for it, and
 * renderFrame draws from the scroll, step and frame fields they share.
 */
import javax.microedition.lcdui.Graphics;

/**
 * GameFlow — the startup state machine: language choice, sound prompt,
 * splash animation and the intro pages.
 */
public final class GameFlow {

    /**
     * Parallel to languageCodes: the index picked in the phase 0 list selects the code at the same
     * index, so both arrays must keep the same order and length.
     */
    private static final String[] languageNames = {
        "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL", "PORTUGU\u00caS"
    };
    private static final String[] languageCodes = {
        "en", "fr", "de", "it", "es", "pt"
    };
    /**
     * Text of the phase 3 dialog; it is read when that phase is entered, so it must be set before
     * then.
     */
    public static String message;

    /**
     * Returns true only for the -2000000004 event; every other event, known or not, returns false.
     */
    public static boolean handleEvent(int cmd, int arg1, Object arg2) {
        boolean result = false;
        switch (cmd) {
            case -2000000006:
                // Must run before the entry event, because phases 4, 7 and 8 read pageImage's size
                // or draw it.
                pageImage = ChunkLoader.loadResource(33554940);
                break;

            case -2000000007:
                frameIdx = 0;
                setState(2000000001);
                break;

            case -2000000009:
                processFrame(arg1);
                break;

            case -2000000010:
                renderFrame((Graphics) arg2);
                break;

            case -2000000008:
                // Drops every image reference and releases the page image id and each page frame
                // id, then requests garbage collection; frameArray and pageFrames have the same
                // length because phase 7 builds one from the other.
                pageImage = null;
                currentContentFrame = null;
                for (int i = 0; i < 3; i++) contentFrames[i] = null;
                ResourceLoader.releaseId(33554940);
                for (int i = 0; i < pageFrames.length; i++) {
                    ResourceLoader.releaseId(frameArray[i]);
                }
                pageFrames = null;
                System.gc();
                break;

            case -2000000004:
                result = true;
                break;
        }
        return result;
    }

    public static FrameImage pageImage;
    /**
     * Current draw position in phases 4 to 6 and the wipe origin in phase 8; processFrame resets
     * both to the resting position every frame before moving them.
     */
    private static int scrollX;
    private static int scrollY;
    private static int contentX;
    private static int contentY;
    /**
     * Elapsed milliseconds in phase 4, an index into contentFrames in phase 5, and elapsed
     * milliseconds again in phase 8.
     */
    private static int step;
    /**
     * startY holds the horizontal offset that centres pageImage and startX the vertical one; they
     * are always passed in that order as the first and second coordinates.
     */
    private static int startY;
    private static int startX;
    /**
     * Reveal stages for phase 5: pageImage cut to widths 60 and 79 at full height, then the whole
     * image.
     */
    private static FrameImage[] contentFrames;
    public static FrameImage currentContentFrame;
    public static String contentLabel;
    public static int frameIdx;
    /**
     * Resource ids of the page frames, loaded in phase 7; pageFrames holds the loaded images at
     * the same indices, and frameIdx picks the one shown in phase 9.
     */
    private static int[] frameArray;
    private static FrameImage[] pageFrames;

    /**
     * Resets shared menu and dialog state, does the entry work of the given phase, then stores it
     * in GameController.phase and clears the input flags.
     */
    private static void setState(int nextPhase) {
        MenuScreen.needsRepaint = true;
        MenuScreen.animating = false;
        DialogScreen.mode = -1;
        int softkeyL = 0;

        switch (nextPhase) {
            case 0:
                MenuScreen.showSpriteList(
                    languageNames,
                    null, null, null
                );
                MenuScreen.setBounds(
                    GameController.screenWidth / 2,
                    GameController.screenHeight / 2,
                    0, 0, 240
                );
                softkeyL = 1;
                break;

            case 3:
                softkeyL = 1;
                DialogScreen.navigate(
                    2, message, null
                );
                break;

            case 4:
                MenuScreen.active = false;
                int imgH = pageImage.height;
                contentFrames = new FrameImage[3];
                contentFrames[0] = new FrameImage(
                    pageImage, 0, 0, 60, imgH
                );
                contentFrames[1] = new FrameImage(
                    pageImage, 0, 0, 79, imgH
                );
                contentFrames[2] = pageImage;
                step = 0;
                // Example with screen width 240 and image width 100: contentX is 170 and startY is
                // 70, the left edge that centres the image.
                contentX = (GameController.screenWidth + pageImage.width) >> 
                    1;
                contentY = (GameController.screenHeight - imgH) / 2;
                startY = (GameController.screenWidth - pageImage.width) / 
                    2;
                startX = contentY;
                GameController.playSound(721748477, 1);
                break;

            case 5:
                // The repeating 250 ms timer on slot 1 advances step by one per tick in phase 5.
                Timers.startRepeating(1, 250);
                step = 0;
                scrollX = startY;
                scrollY = startX;
                break;

            case 6:
                currentContentFrame = pageImage;
                Timers.start(1, 800);
                break;

            case 8:
                step = 0;
                // step restarts from 0 because renderFrame derives the stripe thickness from it;
                // the wipe lasts 1000 ms.
                Timers.start(1, 1000);
                break;

            case 7:
                SoundPlayer.stopPlayback();
                MenuScreen.loadResources();
                break;

            case 9:
                MenuScreen.showSprite(
                    pageFrames[frameIdx], 3000
                );
                MenuScreen.setBounds(
                    GameController.screenWidth / 2,
                    GameController.screenHeight / 2,
                    0, 0, 240
                );
                break;
        }

        // The entry phase 2000000001 leaves the soft key labels as they were; every other phase
        // sets them, to 0 when it has no case.
        if (nextPhase != 2000000001) {
            GameController.setSoftkeyLabels(softkeyL);
        }

        GameController.phase = nextPhase;
        GameController.clearInputFlags();
    }

    private static void processFrame(int dt) {
        // Flag 16 lets the player skip ahead in phases 4 to 9; it is only read here, not consumed.
        boolean menuItem = GameController.hasInputFlag(
            16
        );
        int menuIdx = MenuScreen.getSelectedIndex();
        int input = MenuScreen.mode;
        // Reset every frame, so any phase that does not move the image draws it centred.
        scrollX = startY;
        scrollY = startX;
        int nextPhase;

        switch (GameController.phase) {
            case 0:
                // both flags are consumed, whichever of them is set
                boolean selectPressed = GameController.consumeInputFlag(4194304);
                boolean firePressed = GameController.consumeInputFlag(16);
                if (!selectPressed && !firePressed) {
                    return;
                }
                GameController.setLanguage(languageCodes[menuIdx]);
                nextPhase = 1;
                break;

            case 1:
                GameController.loadStrings();
                nextPhase = 2;
                break;

            case 2:
                // With noSettings set, the sound prompt is skipped and sound is turned off; both
                // paths init the world resources before phase 4.
                if (!GameController.noSettings) {
                    nextPhase = 3;
                } else {
                    SoundPlayer.setSoundEnabled(false);
                    GameWorld.initResources();
                    nextPhase = 4;
                }
                break;

            case 3:
                int dlgResult = DialogScreen.mode;
                // The prompt stays open while DialogScreen.mode is zero or more; any negative
                // result closes it, only -2 turns sound on, and then vibration is turned off.
                if (dlgResult >= 0) {
                    return;
                }
                SoundPlayer.setSoundEnabled(
                    dlgResult == -2
                );
                if (SoundPlayer.soundEnabled) {
                    SoundPlayer.setVibrationEnabled(false);
                }
                GameController.clearInputFlags();
                GameWorld.initResources();
                nextPhase = 4;
                break;

            case 4:
                // Each frame adds at most 200 ms, so one long stall cannot skip most of the slide.
                step += Math.min(dt, 200);
                if (menuItem) {
                    nextPhase = 7;
                } else if (step > 1500) {
                    nextPhase = 5;
                } else {
                    // wave runs from -250 to 249 every 500 ms, so wave squared over 62500 falls
                    // from 1 to 0 and rises again: scrollY is contentY at steps 0 and 500 and 0 at
                    // step 250, a bounce.
                    int wave = (step % 500) - 250;
                    scrollY = contentY * (wave * wave) / 62500;
                    // Slides linearly from screenWidth at step 0 to screenWidth minus contentX at
                    // step 1500; with the numbers above, 240, then 155 at step 750, then 70.
                    scrollX = GameController.screenWidth - contentX + 
                        ((contentX * (1500 - step)) / 1500);
                    currentContentFrame = contentFrames[0];
                    return;
                }
                break;

            case 5:
                if (menuItem) {
                    nextPhase = 7;
                } else {
                    if (Timers.tick(1, dt)) {
                        step++;
                    }
                    // After the third tick step reaches the array length and the full image holds
                    // for phase 6.
                    if (step < contentFrames.length) {
                        currentContentFrame = contentFrames[step];
                        return;
                    }
                    nextPhase = 6;
                }
                break;

            case 6:
                if (!menuItem && !Timers.tick(1, dt)) {
                    return;
                }
                nextPhase = 7;
                break;

            case 7:
                // Loads the id list, then each page frame; this phase calls setState(8) itself and
                // sets lastFrameTime to the current time after the loads.
                ResourceLoader.preload(622330360);
                ResourceLoader.flushPending();
                frameArray = ResourceLoader.loadIntArray(622330360);
                pageFrames = new FrameImage[frameArray.length];
                for (int i = 0; i < frameArray.length; i++) {
                    pageFrames[i] = ChunkLoader.loadResource(
                        frameArray[i]
                    );
                }
                ResourceLoader.releaseDeferred();
                GameController.playSound(721748479, 1);
                setState(8);
                GameController.lastFrameTime = System.currentTimeMillis();
                return;

            case 8:
                MenuScreen.active = false;
                if (menuItem || Timers.tick(1, dt)) {
                    nextPhase = 9;
                } else {
                    // step grows by the raw frame time while the wipe runs; the timer or flag 16
                    // moves on to the page frames.
                    step += dt;
                    return;
                }
                break;

            case 9:
                if (menuItem) {
                    input = -2000000000;
                }
                // Flag 16 acts like the -2000000000 result from MenuScreen and advances to the
                // next frame; after the last one the phase becomes -2000000000, which processFrame
                // and renderFrame ignore.
                if (input == -2000000000) {
                    frameIdx++;
                    nextPhase = frameIdx < frameArray.length ? 
                        9 : -2000000000;
                } else {
                    return;
                }
                break;

            case 10:
                return;

            case 2000000001:
                if (GameController.demoMode) {
                    GameController.hasLives();
                }
                // The language list is shown only when languageIndex equals 7; otherwise strings
                // load directly.
                nextPhase = GameController.languageIndex == 7 ? 0 : 1;
                break;

            default:
                return;
        }

        setState(nextPhase);
    }

    /**
     * Phases without a case here, including 0 to 3 and 9, draw nothing.
     */
    private static void renderFrame(Graphics g) {
        switch (GameController.phase) {
            case 0:
                return;

            case 4:
            case 5:
            case 6:
                GameController.needsFullRepaint = true;
                if (currentContentFrame != null) {
                    currentContentFrame.draw(
                        g, scrollX, scrollY, 0x14
                    );
                    g.setClip(
                        0, 0,
                        GameController.screenWidth,
                        GameController.screenHeight
                    );
                }
                return;

            case 7:
                GameController.needsFullRepaint = true;
                pageImage.draw(
                    g, startY, startX, 0
                );
                return;

            case 8:
                GameController.needsFullRepaint = true;
                g.setColor(0);
                pageImage.draw(
                    g, startY, startX, 0
                );
                // Each of ten bands, a tenth of the image height apart, gets this many black lines
                // from its top. With height 120, step 500 gives 120*500*4/1000/10/3 + 1 = 9 of a
                // band's 12 rows, and from step 750 on 13 lines cover it.
                int scanlines = (
                    (pageImage.height * step * 4 / 1000 / 10 / 3)
                ) + 1;
                for (int sy = 0; sy < 10; sy++) {
                    int w = pageImage.width;
                    int py = scrollY +
                        (pageImage.height * sy) / 10;
                    for (int l = 0; l < scanlines; l++) {
                        g.drawLine(
                            scrollX, py + l,
                            scrollX + w, py + l
                        );
                    }
                }
                return;
        }
    }
}
