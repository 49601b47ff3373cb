/*
 * Runs the in-game part of the program through GameController.phase: play (0), results (1), the
 * pause menu (3), a help list (4) and one topic's text (11), two dialogs from the pause menu (5
 * and 8), a quit prompt (6), a tip screen (12) and a finishing state (13). handleEvent loads the
 * menu strings, enters 2000000001, forwards update and paint events, and opens the pause menu when
 * the pause event arrives during play. update reads input for the current phase and picks the next
 * one; setState resets shared UI state and does the entry work. nextState is where flag 2097152
 * leads from each state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * MenuFlow — gameplay and in-game menu state machine: running a game,
 * the pause menu, help, quit prompts and the results screen.
 */
public final class MenuFlow {

    /**
     * Final score of the last game, taken from GameScreen when the countdown runs out;
     * getSelection returns the same value.
     */
    private static int score;
    public static String titleText;
    public static String subtitleText;
    public static String levelLabel;
    public static String firstOptionText;
    public static String secondOptionText;
    public static String thirdOptionText;
    /**
     * Phase that input flag 2097152 leads to from the current one; 2000000000 means that flag does
     * nothing.
     */
    private static int nextState = 2000000000;
    /**
     * Set on entering phase 13; while it stays true phase 13 does not return to play, and
     * pendingResult makes that phase start thread 3 once.
     */
    public static boolean resultShown;
    public static boolean pendingResult;
    private static String[] menuItems;
    /**
     * Milliseconds counted during play; each 200 of them shrink softkeyBarHeight by one, so a bar
     * 16 high is gone after 3200 ms.
     */
    public static int textTimer = 0;

    /**
     * Message ids for the tip screen, indexed by GameWorld.currentLevel when gameMode is not 2.
     */
    public static final int[] stateCodes = {
        0, 1644102120, 1644102119, 1644102118
    };
    /**
     * Menu item whose unlock message was added to the results text, or null; when several qualify,
     * the last in menu order stays.
     */
    public static String selectedItem;

    /**
     * Resets the gameplay state for a fresh game and loads stage 0.
     */
    public static void resetGame() {
        // Stage 0 is loaded with true as second argument, while later stages in update pass false.
        GameScreen.init();
        GameWorld.pauseActive = false;
        GameWorld.countdownActive = false;
        GameWorld.stageNumber = 0;
        GameWorld.loadLevel(GameWorld.stageNumber, true);
    }

    /**
     * Always returns false. The pause event acts only during play, phase 0, where it opens the
     * pause menu.
     */
    public static boolean handleEvent(int cmd, int arg1, Object arg2) {
        int state;
        switch (cmd) {
            case -2000000010:
                paintScene((Graphics) arg2);
                return false;
            case -2000000009:
                update(arg1);
                return false;
            case -2000000007:
                state = 2000000001;
                break;
            case -2000000006:
                // Loads the results and unlock texts, then builds the pause menu; the 1644102054
                // entry is added only without noSettings, so the menu has five items or four.
                titleText = ResourceLoader.loadString(1644102074);
                subtitleText = ResourceLoader.loadString(1644102075);
                levelLabel = ResourceLoader.loadString(1644102073);
                firstOptionText = ResourceLoader.loadString(1644102101);
                secondOptionText = ResourceLoader.loadString(1644102103);
                thirdOptionText = ResourceLoader.loadString(1644102102);
                Vector items;
                (items = new Vector()).addElement(ResourceLoader.loadString(1644102056));
                items.addElement(ResourceLoader.loadString(1644102050));
                if (!GameController.noSettings) {
                    items.addElement(ResourceLoader.loadString(1644102054));
                }
                items.addElement(ResourceLoader.loadString(1644102053));
                items.addElement(ResourceLoader.loadString(1644102057));
                menuItems = new String[items.size()];
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = (String) items.elementAt(i);
                }
                return false;
            case -2000000001:
                if (GameController.phase == 0) {
                    state = 3;
                    break;
                }
                return false;
            default:
                return false;
        }
        setState(state);
        return false;
    }

    private static int getSelection() {
        return score;
    }

    /**
     * Shared UI state, input flags, soft key bar height and textTimer are reset first, the case
     * does its entry work and sets nextState, and the soft key labels and GameController.phase are
     * written last.
     */
    private static void setState(int state) {
        int softkeyL = 0;
        MenuScreen.needsRepaint = true;
        MenuScreen.animating = false;
        DialogScreen.mode = -1;
        GameController.clearInputFlags();
        GameController.visibleFlags = 0;
        GameController.softkeyBarHeight = GameController.defaultFont.lineHeight;
        textTimer = 0;
        switch (state) {
            case 0:
                // Sound restarts only when play resumes from the pause menu, the finishing state
                // or the tip screen, and only if sfxLooping is set or the level is not 0; levels 0
                // and 3 share one sound, and other level numbers start none.
                if ((GameController.phase == 3 ||
                    GameController.phase == 13 ||
                    GameController.phase == 12
                ) && (GameController.sfxLooping ||
                    GameWorld.currentLevel != 0)) {

                    int soundType;
                    switch (GameWorld.currentLevel) {
                        case 1:
                            soundType = 721748478;
                            GameController.playSound(
                                    soundType, 0
                            );
                            break;
                        case 0:
                        case 3:
                            soundType = 721748479;
                            GameController.playSound(
                                    soundType, 0
                            );
                            break;
                        case 2:
                            soundType = 721748480;
                            GameController.playSound(
                                    soundType, 0
                            );
                            break;
                    }
                }
                GameController.visibleFlags = 0;
                GameController.inputFlags = 0;
                MenuScreen.active = false;
                // During play flag 2097152 opens the pause menu, yet the back bit 2 is never added
                // to the labels for state 0.
                nextState = 3;
                softkeyL = 8;
                break;
            case 3:
                SoundPlayer.stopPlayback();
                // From the pause menu the same flag returns to play.
                nextState = 0;
                softkeyL = 1;
                MenuScreen.showSpriteList(
                        menuItems,
                        null,
                        ResourceLoader.loadString(1644102060),
                        null
                );
                break;
            case 4:
                nextState = 3;
                DialogScreen.navigate(
                        0,
                        ResourceLoader.loadString(1644102053),
                        null
                );
                softkeyL = 1;
                break;
            case 5:
                nextState = 3;
                DialogScreen.navigate(
                        1,
                        ResourceLoader.loadString(1644102054),
                        null
                );
                softkeyL = 4;
                break;
            case 8:
            case 6:
                nextState = 3;
                MenuScreen.showSpriteList(
                        DialogScreen.names,
                        null,
                        ResourceLoader.loadString(
                                state == 8 ? 1644102062 : 1644102061
                        ),
                        null
                );
                // The dialog opens in mode 2 with item 1 selected; phases 6 and 8 in update wait
                // until the mode becomes -1 or -2.
                DialogScreen.mode = 2;
                MenuScreen.setSelectedIndex(1);
                softkeyL = 1;
                break;
            case 12:
                nextState = 2000000000;
                GameController.clearInputFlags();
                GameController.visibleFlags = 0;
                int[] idTable = null;
                int idIndex;
                // In gameMode 2 the tip id comes from SpriteLayers at tipIndex, otherwise from
                // stateCodes by level; with nextState at 2000000000 only select or fire leave this
                // screen.
                if (GameWorld.gameMode == 2) {
                    idTable = SpriteLayers.spriteIds;
                    idIndex = SpriteLayers.tipIndex;
                } else {
                    idTable = MenuFlow.stateCodes;
                    idIndex = GameWorld.currentLevel;
                }
                String msgText = ResourceLoader.loadString(
                        idTable[idIndex]
                );
                MenuScreen.showMessage(msgText, null, null);
                softkeyL = 1;
                break;
            case 13:
                MenuScreen.unloadResources();
                // Mode, difficulty and level are stored before phase 13 starts thread 3.
                GameWorld.savedMode = GameWorld.gameMode;
                GameWorld.savedDifficulty = GameWorld.difficulty;
                GameWorld.savedLevel = GameWorld.currentLevel;
                resultShown = true;
                MenuScreen.active = true;
                MenuScreen.showChoice();
                MenuScreen.setBounds(
                        GameController.screenWidth / 2,
                        GameController.screenHeight / 2 + 0,
                        GameController.screenWidth / 2,
                        6,
                        16
                );
                pendingResult = true;
                nextState = 2000000000;
                break;
            case 11:
                nextState = 4;
                String description = MenuController.itemDescriptions[
                        MenuController.selectedIndex
                ];
                // Every topic except the first gets a further paragraph after a blank line.
                if (MenuController.selectedIndex > 0) {
                    description = new StringBuffer().append(description)
                            .append("\n\n")
                            .append(ResourceLoader.loadString(1644102111))
                            .toString();
                }
                MenuScreen.showMessage(
                        description,
                        MenuController.itemTitles[
                                MenuController.selectedIndex
                        ],
                        null
                );
                break;
            case 1:
                SoundPlayer.stopPlayback();
                nextState = 2000000000;
                // Leaving play: the level, and in gameMode 2 the overlay, are unloaded and menu
                // resources loaded before the summary is built.
                GameWorld.unloadLevel();
                if (GameWorld.gameMode == 2) {
                    GameWorld.unloadOverlay();
                }
                MenuScreen.loadResources();
                String msg2 = "";
                selectedItem = null;
                if (ScoreTable.qualifies(MenuFlow.score)) {
                    ScoreTable.insertScore(getSelection());
                    // One best-score slot per mode and difficulty, three difficulties per mode:
                    // mode 1 with difficulty 2 gives slot 5.
                    ScoreTable.bestIndex = GameWorld.gameMode * 3 +
                        GameWorld.difficulty;
                    GameController.saveSettings();
                    String[] items = MenuController.currentItems();
                    // Compares each current menu item with three unlock texts; an item still
                    // disabled whose readiness check passes appends its message to msg2 and
                    // becomes selectedItem.
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].equals(
                                ResourceLoader.loadString(1644102092)
                        )) {
                            if (!MenuController.itemEnabled[i] &&
                                MenuController.isLevelThreeReady()
                            ) {
                                selectedItem = items[i];
                                msg2 = new StringBuffer().append(msg2)
                                        .append(firstOptionText)
                                        .toString();
                            }
                        } else if (items[i].equals(
                                ResourceLoader.loadString(1644102093)
                        )) {
                            if (!MenuController.itemEnabled[i] &&
                                MenuController.isLevelTwoReady()
                            ) {
                                selectedItem = items[i];
                                msg2 = new StringBuffer().append(msg2)
                                        .append(secondOptionText)
                                        .toString();
                            }
                        } else if (items[i].equals(
                                ResourceLoader.loadString(1644102094)
                            ) &&
                            !MenuController.itemEnabled[i] &&
                            MenuController.isLevelOneReady()
                        ) {
                            selectedItem = items[i];
                            msg2 = new StringBuffer().append(msg2)
                                    .append(thirdOptionText)
                                    .toString();
                        }
                    }
                }
                // Builds the label, " : " and the score, then one "label: count" line per hit
                // count; labels has three entries, so hitCounts must not be longer. A score of
                // 1200 gives a first line ending in " : 1200".
                String summary = new StringBuffer().append(levelLabel)
                        .append(" : ")
                        .append(MenuFlow.score)
                        .toString();
                String[] labels = {
                        ResourceLoader.loadString(1644102076),
                        ResourceLoader.loadString(1644102077),
                        ResourceLoader.loadString(1644102078),
                };
                for (int i = 0; i < GameScreen.hitCounts.length; i++) {
                    summary = new StringBuffer().append(summary)
                            .append("\n")
                            .append(labels[i])
                            .append(": ")
                            .append(GameScreen.hitCounts[i])
                            .toString();
                }
                MenuScreen.showMessage(
                        new StringBuffer().append(summary)
                                .append(msg2)
                                .toString(),
                        titleText,
                        null
                );
                softkeyL = 1;
                break;
        }
        // Bit 2 of the soft key labels is added whenever a back target exists, except during play.
        if (nextState != 2000000000 && state != 0) {
            softkeyL |= 2;
        }
        if (state != 2000000001) {
            GameController.setSoftkeyLabels(softkeyL);
        }
        GameController.phase = state;
    }

    private static void update(int dt) {
        int dlgResult = 0;
        // Flag 2097152 is handled before any phase logic; leaving phase 9 or 5 through it saves
        // settings first.
        if (nextState != 2000000000 &&
            GameController.consumeInputFlag(2097152)
        ) {
            if (GameController.phase == 9 ||
                GameController.phase == 5
            ) {
                GameController.saveSettings();
            }
            setState(nextState);
            return;
        }

        switch (GameController.phase) {
            case 0:
                // Frame time is capped at 300 ms, so a stall advances the game at most that far.
                int clampedDt = Math.min(300, dt);
                if (GameController.softkeyBarHeight > 0) {
                    textTimer += clampedDt;
                    if (textTimer > 200) {
                        textTimer -= 200;
                        GameController.softkeyBarHeight--;
                    }
                }
                if (GameWorld.gameMode == 2 ||
                    GameWorld.gameMode == 1
                ) {
                    // In game modes 1 and 2, flag 524288 opens the tip screen only while
                    // GameScreen.messageShown; otherwise the flag is cleared so an early press is
                    // not kept. This case keeps running after setState(12), so the world still
                    // updates once this frame.
                    if (GameScreen.messageShown &&
                        GameController.consumeInputFlag(524288)
                    ) {
                        SoundPlayer.stopPlayback();
                        setState(12);
                        GameScreen.blinkTimer = 5001;
                    } else {
                        GameController.clearInputFlag(524288);
                    }
                }
                GameWorld.updateGame(clampedDt);
                // A countdown timeout ends the game: score and stage count are stored and phase 1
                // shows results. A pause timeout moves to the next stage, cycling through ten
                // levels, so stage 12 loads level 2; in demo mode timeUp is set once stageNumber +
                // 1 exceeds demoRemaining, e.g. stage 3 with demoRemaining 3.
                if (GameWorld.checkCountdownTimeout(clampedDt)) {
                    score = GameScreen.getScore();
                    GameScreen.hitCounts[2] = GameWorld.stageNumber + 1;
                    dlgResult = 1;
                } else if (GameWorld.checkPauseTimeout(clampedDt)) {
                    GameWorld.stageNumber++;
                    if (GameController.demoMode &&
                        GameController.demoRemaining != 0 &&
                        GameWorld.stageNumber + 1 >
                            GameController.demoRemaining
                    ) {
                        GameController.timeUp = true;
                    }
                    GameWorld.loadLevel(
                            GameWorld.stageNumber %
                                    10,
                            false
                    );
                    return;
                } else {
                    return;
                }
                break;
            case 1:
                // Both the fire and select flags are consumed here before either is tested; in
                // phases 4 and 12 the && stops at the select flag and leaves fire set when both
                // were pressed.
                boolean skipInput = GameController.consumeInputFlag(16);
                if (!GameController.consumeInputFlag(4194304) &&
                    !skipInput
                ) {
                    return;
                }
                if (GameController.demoMode) {
                    GameController.timeUp = true;
                    MenuScreen.loadResources();
                    dlgResult = -2000000003;
                    break;
                }
                // -1 when the score qualifies for the score table, else -2000000000; demo mode
                // ends with -2000000003 instead. setState has no case for these and stores them as
                // the phase after its resets.
                dlgResult = ScoreTable.qualifies(MenuFlow.score) ? -
                        1 : -2000000000;
                break;
            case 3:
                skipInput = GameController.consumeInputFlag(16);
                if (!GameController.consumeInputFlag(4194304) &&
                    !skipInput
                ) {
                    return;
                }
                boolean demoBlocked = false;
                // The action is found by comparing the selected text with the strings used to
                // build menuItems, so both must come from the same ids; in demo mode the
                // 1644102050 item does nothing, and an unmatched item resumes play.
                String selector = MenuScreen.getSelectedItem();
                int nextPhase = 0;
                if (selector.equals(
                        ResourceLoader.loadString(1644102056)
                )) {
                    nextPhase = 0;
                } else if (selector.equals(
                        ResourceLoader.loadString(1644102050)
                )) {
                    if (GameController.demoMode) {
                        demoBlocked = true;
                    } else {
                        nextPhase = 8;
                    }
                } else if (selector.equals(
                        ResourceLoader.loadString(1644102053)
                )) {
                    nextPhase = 4;
                } else if (selector.equals(
                        ResourceLoader.loadString(1644102054)
                )) {
                    nextPhase = 5;
                    DialogScreen.useAltLevels = true;
                } else if (selector.equals(
                        ResourceLoader.loadString(1644102057)
                )) {
                    nextPhase = 6;
                }
                if (!demoBlocked) {
                    setState(nextPhase);
                }
                GameController.resetVisibleFlags();
                return;
            case 4:
                if (!GameController.consumeInputFlag(4194304) &&
                    !GameController.consumeInputFlag(16)
                ) {
                    return;
                }
                // The help list's selected index picks the topic that phase 11 shows.
                MenuController.selectedIndex =
                    MenuScreen.getSelectedIndex();
                dlgResult = 11;
                break;
            case 6:
                // -1 returns to the pause menu; -2 leaves the game with -2000000000 after
                // unloading, or -2000000003 in demo mode; any other mode keeps waiting.
                switch (DialogScreen.mode) {
                    case -1:
                        dlgResult = nextState;
                        break;
                    case -2:
                        if (GameController.demoMode) {
                            GameController.timeUp = true;
                            MenuScreen.loadResources();
                            dlgResult = -2000000003;
                            break;
                        }
                        GameWorld.unloadLevel();
                        if (GameWorld.gameMode == 2) {
                            GameWorld.unloadOverlay();
                        }
                        MenuScreen.loadResources();
                        dlgResult = -2000000000;
                        break;
                    default:
                        return;
                }
                break;
            case 8:
                switch (DialogScreen.mode) {
                    case -1:
                        dlgResult = nextState;
                        break;
                    case -2:
                        // Confirming goes through 2000000001, whose next update enters phase 13.
                        dlgResult = 2000000001;
                        break;
                    default:
                        return;
                }
                break;
            // Phases 9 and 10 do nothing here; only the flag 2097152 check above can leave them.
            case 9:
                return;
            case 10:
                return;
            case 12:
                if (!GameController.consumeInputFlag(4194304) &&
                    !GameController.consumeInputFlag(16)
                ) {
                    return;
                }
                GameController.clearInputFlags();
                GameController.visibleFlags = 0;
                // Closing the tip returns to play with input and visible flags cleared.
                dlgResult = 0;
                break;
            case 13:
                // Each update in phase 13 requests a repaint; play resumes, with lastFrameTime
                // reset to now, only once resultShown is false.
                if (!resultShown) {
                    setState(0);
                    GameController.lastFrameTime =
                            System.currentTimeMillis();
                } else if (pendingResult) {
                    GameController.launchThread(3, null);
                    pendingResult = false;
                }
                MenuScreen.needsRepaint = true;
                return;
            case 2000000001:
                dlgResult = 13;
                break;
            default:
                return;
        }
        setState(dlgResult);
    }

    /**
     * Only play and phase 13 draw here; phase 13 fills the screen with ScreenFill using argument
     * 0.
     */
    private static void paintScene(Graphics g) {
        switch (GameController.phase) {
            case 0:
                GameWorld.render(g);
                return;
            case 13:
                ScreenFill.fillScreen(g, 0);
                return;
            default:
                return;
        }
    }
}
