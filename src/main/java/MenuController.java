/*
 * Builds and drives the game's menu system as a set of static screens. A setup message creates the
 * history stacks and, later, an init message builds every item list once from loaded strings.
 * `navigate` then draws a screen by number and records it in `GameController.phase`, while
 * `handleInput` reads that phase on each input message and picks the next screen. The history and
 * argument stacks are pushed in pairs (screen, focus index) before moving forward. Screen 8 pops
 * one pair to go back. Level unlocking is worked out from `ScoreTable` rows and refreshed into
 * `itemEnabled` whenever the level list is shown.
 */
import java.util.Stack;
import java.util.Vector;

public final class MenuController
{    
    /**
     * Screens to return to, kept in step with `argStack`: every push and pop touches both, so
     * entry n of one matches entry n of the other.
     */
    private static Stack historyStack;
    /**
     * Focus index to restore for the screen at the same depth of `historyStack`.
     */
    private static Stack argStack;
    /**
     * Boxed values 0..23 reused by `pushState`, so every screen id and focus index pushed must
     * fall in that range or the lookup overflows the array.
     */
    private static Integer[] intCache;
    /**
     * When false, the score screen clears the history and a submit there jumps to the main menu or
     * rebuilds the path to the level list, instead of allowing a back step.
     */
    public static boolean resumeAllowed = true;
    /**
     * Guards the one-time list building in the init message, so repeated init messages keep the
     * first lists.
     */
    private static boolean initialized = false;
    /**
     * Labels hidden in demo mode; stays null outside demo mode, which makes `isVisibleItem` return
     * false.
     */
    private static String[] hiddenItems = null;
    /**
     * Read only by the reset screen 2000000001: value 1 sends it to the score screen, anything
     * else to the main menu, and it is put back to 0 after that choice.
     */
    private static int state = 0;
    public static String[] mainMenuItems;
    public static String[] levelItems;
    public static String[] filteredItems;
    public static String[] difficultyNames;
    public static String[] itemTitles;
    public static String[] itemDescriptions;
    private static String creditsText;
    public static String helpText;
    public static String aboutText;
    /**
     * Row of `itemTitles`/`itemDescriptions` shown by screen 23; set from the focus index on
     * screen 6.
     */
    public static int selectedIndex;
    /**
     * One flag per entry of `levelItems`, indexed by position in whichever list `currentItems`
     * returns, so with the three-entry filtered list only the first three flags are used.
     */
    public static boolean[] itemEnabled;
    private static Thread  workerThread;
    public static String pageTitle;
    public static String pageMessage;
    public static String level1Name;
    public static String level2Name;
    /**
     * Last screen number passed to `navigate`, including the values 8 and sentinels after they are
     * resolved.
     */
    public static int currentScreen = 0;

    /**
     * True once any score in rows 0..2 is non-zero, or always in demo mode.
     */
    public static final boolean isLevelOneReady() {
        return anyStatAtLeast(0, 1) || GameController.demoMode;
    }

    /**
     * Needs a score of at least 5000 in group 0 or 20000 in group 2.
     */
    public static final boolean isLevelTwoReady() {
        return anyStatAtLeast(0, 5000) ||
               anyStatAtLeast(2, 20000);
    }

    /**
     * Needs 10000 in group 0, or 20000 in group 1 or group 2.
     */
    public static final boolean isLevelThreeReady() {
        return anyStatAtLeast(0, 10000) ||
               anyStatAtLeast(1, 20000) ||
               anyStatAtLeast(2, 20000);
    }

    /**
     * Scans the three rows of one score group, rows group*3 to group*3+2, five columns each, and
     * returns on the first value reaching the threshold. For example group 2 checks rows 6, 7 and
     * 8. Each row is assumed to hold at least five entries.
     */
    private static boolean anyStatAtLeast(int group, int threshold) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 5; col++) {
                int[] rowData = ScoreTable.getRow(group * 3 + row);
                if (rowData[col] >= threshold) return true;
            }
        }
        return false;
    }

    /**
     * Game mode 0 uses the full level list and modes 1 and 2 use the list without the first level.
     * Any other mode returns null, which callers index without a check, so the mode must be 0, 1
     * or 2 here.
     */
    public static String[] currentItems()
    {
        String[] items = null;
        if (GameWorld.gameMode == 0)
            items = levelItems;
        else if (GameWorld.gameMode == 1 || GameWorld.gameMode == 2)
            items = filteredItems;
        return items;
    }

    /**
     * Matches each label of the current list against the four level labels. The cheat pair unlocks
     * everything, the first level is always on, and the others follow the three readiness tests. A
     * label that matches nothing keeps its previous flag.
     */
    private static void updateItemFlags()
    {
        String[] items = currentItems();
        for (int i = 0; i < items.length; i++)
        {
            if (GameController.cheatsEnabled && GameController.spareFlagA)
                itemEnabled[i] = true;
            else if (items[i].equals(ResourceLoader.loadString(1644102091)))
                itemEnabled[i] = true;
            else if (items[i].equals(ResourceLoader.loadString(1644102092)))
                itemEnabled[i] = isLevelThreeReady();
            else if (items[i].equals(ResourceLoader.loadString(1644102093)))
                itemEnabled[i] = isLevelTwoReady();
            else if (items[i].equals(ResourceLoader.loadString(1644102094)))
                itemEnabled[i] = isLevelOneReady();
        }
    }

    /**
     * Dispatches lifecycle messages. The stack setup message must come before any navigation or
     * input message, since those push and pop the stacks. Only that message returns true.
     */
    public static boolean handleMessage(int msgId, int param, Object data)
    {
        boolean result = false;
        switch (msgId)
        {
            case -2000000004:
                historyStack = new Stack();
                argStack = new Stack();
                // The cache survives repeated setup messages; only the stacks are replaced.
                if (intCache == null)
                {
                    intCache = new Integer[24];
                    for (int i = 0; i < intCache.length; i++)
                    {
                        intCache[i] = new Integer(i);
                    }
                }
                result = true;
                break;
            case -2000000006:
                if (!initialized)
                {
                    pageTitle = ResourceLoader.loadString(1644102095);
                    // One vector is reused for each list and emptied between lists; `descList` is
                    // filled only for the info screen, in step with `itemList`.
                    Vector itemList = new Vector();
                    Vector descList = new Vector();
                    // Demo and full builds order the first entries differently; the upsell entry
                    // appears only when a header string exists.
                    if (GameController.demoMode)
                    {
                        if (GameController.demoLevel == 2)
                        {
                            itemList.addElement(GameController.demoHeader);
                        }
                        itemList.addElement(ResourceLoader.loadString(570360258));
                        if (GameController.upsellHeader != null)
                        {
                            itemList.addElement(GameController.upsellHeader);
                        }
                        itemList.addElement(ResourceLoader.loadString(1644102051));
                    }
                    else
                    {
                        itemList.addElement(ResourceLoader.loadString(1644102051));
                        if (GameController.upsellHeader != null)
                        {
                            itemList.addElement(GameController.upsellHeader);
                        }
                        itemList.addElement(ResourceLoader.loadString(1644102104));
                    }
                    itemList.addElement(ResourceLoader.loadString(1644102105));
                    itemList.addElement(ResourceLoader.loadString(1644102107));
                    itemList.addElement(ResourceLoader.loadString(1644102052));
                    if (!GameController.noSettings)
                    {
                        itemList.addElement(ResourceLoader.loadString(1644102054));
                    }
                    itemList.addElement(ResourceLoader.loadString(1644102053));
                    itemList.addElement(ResourceLoader.loadString(1644102055));
                    if (GameController.cheatsEnabled)
                    {
                        // Literal label matched again by `handleInput` to toggle the cheat unlock
                        // flag.
                        itemList.addElement("UNLOCK");
                    }
                    itemList.addElement(ResourceLoader.loadString(1644102039));
                    // Copies the vector into a fixed array. For a full build with no upsell,
                    // settings shown and no cheats, this yields nine items.
                    mainMenuItems = new String[itemList.size()];
                    for (int i = 0; i < mainMenuItems.length; i++)
                    {
                        mainMenuItems[i] = (String)itemList.elementAt(i);
                    }
                    itemList.removeAllElements();
                    itemList.addElement(ResourceLoader.loadString(1644102064));
                    itemList.addElement(ResourceLoader.loadString(1644102065));
                    itemList.addElement(ResourceLoader.loadString(1644102066));
                    difficultyNames = new String[itemList.size()];
                    for (int i = 0; i < difficultyNames.length; i++)
                    {
                        difficultyNames[i] = (String)itemList.elementAt(i);
                    }
                    itemList.removeAllElements();
                    // The order fixes level numbers in `handleInput`, where each label maps to its
                    // own `currentLevel`, independent of this position.
                    itemList.addElement(ResourceLoader.loadString(1644102091));
                    itemList.addElement(ResourceLoader.loadString(1644102094));
                    itemList.addElement(ResourceLoader.loadString(1644102093));
                    itemList.addElement(ResourceLoader.loadString(1644102092));
                    levelItems = new String[itemList.size()];
                    // Sized from the full level list so it also covers the shorter filtered list.
                    itemEnabled = new boolean[itemList.size()];
                    for (int i = 0; i < levelItems.length; i++)
                    {
                        levelItems[i] = (String)itemList.elementAt(i);
                    }
                    // every level except the first one
                    filteredItems = new String[levelItems.length - 1];
                    // Copies every label except the first-level one, keeping order. The array has
                    // exactly one fewer slot, so the first-level label must appear exactly once or
                    // the copy overflows or leaves a null.
                    int idx = 0;
                    for (int i = 0; i < levelItems.length; i++)
                    {
                        if (!levelItems[i].equals(ResourceLoader.loadString(1644102091)))
                        {
                            filteredItems[idx] = levelItems[i];
                            idx++;
                        }
                    }

                    helpText = ResourceLoader.loadString(1644102109);
                    itemList.removeAllElements();
                    // Builds five title/description pairs side by side; the first description is
                    // the help text also shown on screen 11.
                    itemList.addElement(ResourceLoader.loadString(1644102069));
                    descList.addElement(helpText);
                    itemList.addElement(ResourceLoader.loadString(1644102051));
                    descList.addElement(ResourceLoader.loadString(1644102110));
                    itemList.addElement(ResourceLoader.loadString(1644102104));
                    descList.addElement(ResourceLoader.loadString(1644102112));
                    itemList.addElement(ResourceLoader.loadString(1644102105));
                    // The fourth description joins three strings separated by blank lines.
                    String missionInfo = "";
                    missionInfo = missionInfo + ResourceLoader.loadString(1644102113);
                    missionInfo = missionInfo + "\n\n" + ResourceLoader.loadString(1644102114);
                    missionInfo = missionInfo + "\n\n" + ResourceLoader.loadString(1644102115);
                    descList.addElement(missionInfo);
                    itemList.addElement(ResourceLoader.loadString(1644102107));
                    descList.addElement(ResourceLoader.loadString(1644102116));
                    itemTitles = new String[itemList.size()];
                    itemDescriptions = new String[itemList.size()];
                    for (int i = 0; i < itemTitles.length; i++)
                    {
                        itemTitles[i] = (String)itemList.elementAt(i);
                        itemDescriptions[i] = (String)descList.elementAt(i);
                    }
                    if (GameController.demoMode)
                    {
                        // Entries may be null, since the upsell header can be missing;
                        // `isVisibleItem` skips nulls.
                        hiddenItems = new String[]
                        {
                            GameController.upsellHeader,
                            ResourceLoader.loadString(1644102064),
                            ResourceLoader.loadString(1644102053),
                            ResourceLoader.loadString(1644102069),
                            ResourceLoader.loadString(1644102104),
                            ResourceLoader.loadString(1644102091),
                            ResourceLoader.loadString(1644102094),
                            ResourceLoader.loadString(1644102054),
                            ResourceLoader.loadString(1644102055),
                            ResourceLoader.loadString(1644102039),
                            ResourceLoader.loadString(570360258),
                            ResourceLoader.loadString(1644102044),
                            ResourceLoader.loadString(1644102045),
                            ResourceLoader.loadString(1644102046),
                            ResourceLoader.loadString(1644102034),
                            ResourceLoader.loadString(1644102037),
                            ResourceLoader.loadString(570360256),
                            ResourceLoader.loadString(1644102056),
                            ResourceLoader.loadString(1644102057)
                        };
                    }
                    creditsText = ResourceLoader.loadString(1644102058);
                    // About text: upper-cased name, version line, upper-cased studio name, then
                    // the credits, separated by line breaks.
                    aboutText = "Asteroids".toUpperCase() + "\n\n" + "V " + GameController.midletVersion + "\n" + "Sample Studio".toUpperCase() + "\n\n" + creditsText;
                    if (!GameController.noSettings)
                    {
                        itemList.removeAllElements();
                        itemList.addElement(ResourceLoader.loadString(1644102044));
                        itemList.addElement(ResourceLoader.loadString(1644102046));
                        // Two rows for the settings dialog: each holds a label plus one shared
                        // second string, and the alternate table holds the label alone.
                        DialogScreen.levelNames = new String[itemList.size()][2];
                        DialogScreen.altLevelNames = new String[itemList.size()][1];
                        for (int i = 0; i < DialogScreen.levelNames.length; i++)
                        {
                            DialogScreen.levelNames[i][0] = (String)itemList.elementAt(i);
                            DialogScreen.levelNames[i][1] = ResourceLoader.loadString(1644102047);
                            DialogScreen.altLevelNames[i][0] = (String)itemList.elementAt(i);
                        }
                    }
                    // Fills the flags once here; `navigate(9)` refreshes them each time the level
                    // list is shown.
                    updateItemFlags();
                    initialized = true;
                }
                break;
            case -2000000009:
                handleInput();
                break;
            // Reset: empties both stacks and goes to the sentinel screen, whose input step then
            // picks the score screen or the main menu from `state`.
            case -2000000007:
                historyStack.removeAllElements();
                argStack.removeAllElements();
                navigate(2000000001);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Returns true only in demo mode, once the hidden list exists, for a non-null label not found
     * in that list. Outside demo mode every label gives false.
     */
    public static boolean isVisibleItem(String item)
    {
        boolean result = false;
        if (GameController.demoMode && hiddenItems != null && item != null)
        {
            boolean visible = true;
            for (int i = 0; i < hiddenItems.length && visible; i++)
            {
                if (hiddenItems[i] != null && hiddenItems[i].equals(item))
                {
                    visible = false;
                }
            }
            result = visible;
        }
        return result;
    }

    public static void setState(int newState)
    {
        state = newState;
    }

    /**
     * Resets shared screen flags, resolves the back value, draws the target screen and builds a
     * softkey mask, then stores the screen in `GameController.phase` so the next input message is
     * handled for it. Input flags and visibility flags are cleared last, so a key press is not
     * carried into the new screen.
     */
    public static void navigate(int targetScreen)
    {
        int softkeyMask = 0;
        int focusIndex = 0;
        MenuScreen.needsRepaint = true;
        MenuScreen.animating = false;
        DialogScreen.mode = -1;
        // Screens -1 and 0 start a fresh path, so no back step leads out of them.
        if (targetScreen == -1 || targetScreen == 0)
        {
            clearStacks();
        }
        // 8 returns to the previous screen on the history stack
        if (targetScreen == 8)
        {
            // Pops one (screen, focus) pair, so the stack must not be empty: java.util.Stack
            // throws on pop when empty. `handleInput` checks this before asking for 8.
            targetScreen = popStateValue();
            focusIndex = popArgValue();
        }
        currentScreen = targetScreen;
        switch (targetScreen)
        {
            case 0:
                MenuScreen.showSpriteList(mainMenuItems, null, ResourceLoader.loadString(1644102057), GameController.demoMode ? GameController.demoHint : null);
                softkeyMask = 17;
                break;
            case 2:
                {
                    // `bestIndex` runs 0..8 and holds a group and a difficulty: for example index
                    // 7 gives group 7/3 = 2 and difficulty name 7%3 = 1.
                    int scoreGroup = ScoreTable.bestIndex / 3;
                    String groupHeader = null;
                    if (scoreGroup == 0) groupHeader = ResourceLoader.loadString(1644102091) + " " + ResourceLoader.loadString(1644102068);
                    else if (scoreGroup == 1) groupHeader = ResourceLoader.loadString(1644102106) + " " + ResourceLoader.loadString(1644102068);
                    else if (scoreGroup == 2) groupHeader = ResourceLoader.loadString(1644102108) + " " + ResourceLoader.loadString(1644102068);
                    String difficulty = "" + difficultyNames[ScoreTable.bestIndex % 3] + "";
                    MenuScreen.showValueList(null, ScoreTable.getRow(ScoreTable.bestIndex), groupHeader, difficulty);
                    // Clearing here removes any pair pushed just before, so this screen then shows
                    // no back bit.
                    if (!resumeAllowed)
                    {
                        softkeyMask = 1;
                        clearStacks();
                    }
                    break;
                }
            case 5:
                DialogScreen.navigate(1, ResourceLoader.loadString(1644102054), null);
                softkeyMask = 4;
                break;
            case 6:
                DialogScreen.navigate(0, ResourceLoader.loadString(1644102053), null);
                softkeyMask = 1;
                break;
            case 7:
                MenuScreen.showMessage(aboutText, ResourceLoader.loadString(1644102055), null);
                break;
            case 9:
                {
                    String[] items = currentItems();
                    MenuScreen.showSpriteList(items, null, ResourceLoader.loadString(1644102063), null);
                    // Puts focus on the label in `MenuFlow.selectedItem` and consumes it, starting
                    // the list animation from time zero.
                    for (int i = 0; i < items.length; i++)
                    {
                        if (MenuFlow.selectedItem != null && MenuFlow.selectedItem.equals(items[i]))
                        {
                            focusIndex = i;
                            MenuFlow.selectedItem = null;
                            MenuScreen.animating = true;
                            MenuScreen.animTime = 0;
                            break;
                        }
                    }
                    updateItemFlags();
                    // Shares the same array, so later flag updates are seen by the screen without
                    // another assignment.
                    MenuScreen.itemEnabled = itemEnabled;
                    softkeyMask = 1;
                    break;
                }
            case 10:
                MenuScreen.showSpriteList(difficultyNames, null, ResourceLoader.loadString(1644102067), null);
                softkeyMask = 1;
                break;
            case 11:
                MenuScreen.showMessage(helpText, ResourceLoader.loadString(1644102069), null);
                softkeyMask = 1;
                break;
            case 12:
                MenuScreen.showMessage(GameController.upsellButton, GameController.upsellHeader, null);
                break;
            case 19:
                {
                    String playMessage = ResourceLoader.loadString(570360265);
                    MenuScreen.showMessage(playMessage, null, null);
                    softkeyMask = 2;
                    break;
                }
            case 20:
                MenuScreen.showSpriteChoice(GameController.demoScreen, GameController.demoTitle, GameController.demoHint, null, GameController.demoPriceText);
                softkeyMask = 3;
                break;
            case 21:
                MenuScreen.showMessage(pageMessage, pageTitle, null);
                break;
            case 22:
                MenuScreen.showMessage(ResourceLoader.loadString(1644102048), ResourceLoader.loadString(1644102047), null);
                softkeyMask = 3;
                break;
            case 23:
                {
                    String infoText = itemDescriptions[selectedIndex];
                    // Every row except the first gets one extra loaded string appended after a
                    // blank line.
                    if (selectedIndex > 0)
                    {
                        infoText = infoText + "\n\n" + ResourceLoader.loadString(1644102111);
                    }
                    MenuScreen.showMessage(infoText, itemTitles[selectedIndex], null);
                    break;
                }
            default:
                break;
        }
        // Applied for every screen, so a popped focus index or the one matched on the level list
        // wins over the default 0.
        MenuScreen.setSelectedIndex(focusIndex);
        GameController.phase = targetScreen;
        // Only checks the history; nothing is removed. Bit 2 is added to the mask whenever a back
        // entry exists.
        if (popHistoryFlag())
        {
            softkeyMask |= 2;
        }
        // The sentinel screen draws nothing, so its softkeys are left as they were.
        if (targetScreen != 2000000001)
        {
            GameController.setSoftkeyLabels(softkeyMask);
        }
        GameController.clearInputFlags();
        GameController.visibleFlags = 0;
    }

    /**
     * Handles one input message for the screen in `GameController.phase`. Up and down flags are
     * consumed at the start on every screen, so they are dropped on screens that ignore them. A
     * left-softkey press takes priority over submit handling.
     */
    private static void handleInput()
    {
        int currentScreen = GameController.phase;
        boolean softkeyLeftPressed = GameController.consumeInputFlag(2097152);
        int focusIndex = MenuScreen.getSelectedIndex();
        boolean upPressed = GameController.consumeInputFlag(64);
        boolean downPressed = GameController.consumeInputFlag(32);
        if (softkeyLeftPressed)
        {
            // Screen 5 saves settings and then still goes back if history exists; screen 22 goes
            // to screen 5 instead of popping.
            if (currentScreen == 5)
            {
                GameController.saveSettings();
            }
            else if (currentScreen == 22)
            {
                navigate(5);
                return;
            }
            if (!historyStack.empty())
            {
                navigate(8);
                return;
            }
            if (currentScreen == 0)
            {
                // Reached only on the main menu with an empty history; the same value is used by
                // the last main menu item.
                navigate(-2000000000);
                return;
            }
        }
        else
        {
            int nextScreen;
            switch (currentScreen)
            {
                case 0:
                case 1:
                case 6:
                case 9:
                case 10:
                case 20:
                case 22:
                    {
                        // Submit is either flag; if flag 16 is set the second flag is not consumed
                        // in this call.
                        boolean submitPressed = GameController.consumeInputFlag(16) || GameController.consumeInputFlag(4194304);
                        if (!submitPressed) return;
                        // Reads as (demo and screen 20) or screen 22: those screens have no label
                        // to match, and the empty string matches none of the checks below.
                        String selectedLabel = GameController.demoMode && currentScreen == 20 || currentScreen == 22 ?
                            "" : MenuScreen.getSelectedItem();
                        // Pushed before the choice, so a later back step returns here with the
                        // same focus. Branches that leave without navigating still keep this
                        // entry.
                        pushState(currentScreen, focusIndex);
                        switch (currentScreen)
                        {
                            case 0:
                                // An unmatched label, or the cheat toggle, redraws the main menu.
                                nextScreen = 0;
                                if (selectedLabel.equals(ResourceLoader.loadString(1644102051)))
                                {
                                    if (GameController.demoMode)
                                    {
                                        nextScreen = 19;
                                    }
                                    else
                                    {
                                        // Resume restores the saved mode, difficulty and level,
                                        // then screen -1 clears the history.
                                        GameWorld.gameMode = GameWorld.savedMode;
                                        GameWorld.difficulty = GameWorld.savedDifficulty;
                                        GameWorld.currentLevel = GameWorld.savedLevel;
                                        nextScreen = -1;
                                    }
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(GameController.demoMode ?
                                    570360258 : 1644102104)))
                                {
                                    GameWorld.gameMode = 0;
                                    nextScreen = 10;
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(1644102105)))
                                {
                                    if (GameController.demoMode)
                                    {
                                        nextScreen = 19;
                                    }
                                    else
                                    {
                                        GameWorld.gameMode = 1;
                                        nextScreen = 10;
                                    }
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(1644102107)))
                                {
                                    if (GameController.demoMode)
                                    {
                                        nextScreen = 19;
                                    }
                                    else
                                    {
                                        GameWorld.gameMode = 2;
                                        nextScreen = 10;
                                    }
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(1644102052)))
                                {
                                    if (GameController.demoMode)
                                    {
                                        nextScreen = 19;
                                    }
                                    else
                                    {
                                        // Screen 1 when scores are online, else the local score
                                        // screen starting at index 0 with back allowed.
                                        nextScreen = ScoreTable.online ? 1 : 2;
                                        ScoreTable.bestIndex = 0;
                                        resumeAllowed = true;
                                    }
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(1644102054)))
                                {
                                    nextScreen = 5;
                                    DialogScreen.useAltLevels = false;
                                }
                                else if (GameController.cheatsEnabled && selectedLabel.equals("UNLOCK"))
                                {
                                    GameController.spareFlagA = !GameController.spareFlagA;
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(1644102053)))
                                {
                                    nextScreen = 6;
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(1644102055)))
                                {
                                    nextScreen = 7;
                                }
                                else if (selectedLabel.equals(GameController.upsellHeader))
                                {
                                    if (GameController.upsellUrl != null && GameController.upsellMode == 2)
                                    {
                                        // Leaves the phase at -2 and skips `navigate`, so softkeys
                                        // and input flags stay untouched.
                                        GameController.phase = -2;
                                        return;
                                    }
                                    nextScreen = 12;
                                }
                                else if (selectedLabel.equals(GameController.demoHeader))
                                {
                                    GameController.exitToDemoUrl();
                                    nextScreen = 18;
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(1644102039)))
                                {
                                    nextScreen = -2000000000;
                                }
                                // Screen 18 is never drawn here; the demo link call is the only
                                // action.
                                if (nextScreen == 18) return;
                                navigate(nextScreen);
                                return;
                            case 1:
                                return;
                            case 6:
                                // Stored before navigating, since screen 23 reads its title and
                                // text from this row.
                                selectedIndex = focusIndex;
                                navigate(23);
                                return;
                            case 9:
                                if (selectedLabel.equals(ResourceLoader.loadString(1644102091)))
                                {
                                    GameWorld.currentLevel = 0;
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(1644102092)))
                                {
                                    GameWorld.currentLevel = 1;
                                    if (level1Name == null)
                                    {
                                        // Built from two strings on first use and cached for later
                                        // selections; the level-2 name below works the same way.
                                        level1Name = ResourceLoader.loadString(1644102099) + ResourceLoader.loadString(1644102100);
                                    }
                                    pageMessage = level1Name;
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(1644102093)))
                                {
                                    GameWorld.currentLevel = 2;
                                    if (level2Name == null)
                                    {
                                        level2Name = ResourceLoader.loadString(1644102097) + ResourceLoader.loadString(1644102098);
                                    }
                                    pageMessage = level2Name;
                                }
                                else if (selectedLabel.equals(ResourceLoader.loadString(1644102094)))
                                {
                                    GameWorld.currentLevel = 3;
                                    pageMessage = ResourceLoader.loadString(1644102096);
                                }
                                // Uses the focus index, not the matched label, so the flags must
                                // be in the same order as the list on screen. Locked levels show
                                // screen 19 in demo mode, or screen 21 with the message set above.
                                if (!itemEnabled[focusIndex])
                                {
                                    nextScreen = GameController.demoMode ? 19 : 21;
                                    navigate(nextScreen);
                                    return;
                                }
                                if (GameController.demoMode)
                                {
                                    // In demo mode play is offered while lives remain or when no
                                    // lives are counted at all; otherwise time runs out.
                                    if (GameController.livesLeft > 0 || GameController.livesCount == 0)
                                    {
                                        nextScreen = 20;
                                    }
                                    else
                                    {
                                        GameController.timeUp = true;
                                        nextScreen = -2000000003;
                                    }
                                    navigate(nextScreen);
                                    return;
                                }
                                nextScreen = 11;
                                navigate(nextScreen);
                                return;
                            case 10:
                                // Demo mode allows only the first difficulty.
                                if (GameController.demoMode && focusIndex != 0)
                                {
                                    nextScreen = 19;
                                }
                                else
                                {
                                    GameWorld.difficulty = focusIndex;
                                    nextScreen = 9;
                                }
                                navigate(nextScreen);
                                return;
                            case 20:
                                navigate(11);
                                return;
                            case 22:
                                // Wipes scores and saved progress and stores the change, then pops
                                // the pair pushed above so back from screen 5 leads where it did
                                // before this dialog.
                                ScoreTable.clear();
                                GameWorld.savedLevel = 0;
                                GameWorld.savedDifficulty = 0;
                                GameWorld.savedMode = 0;
                                GameController.saveSettings();
                                popStateValue();
                                popArgValue();
                                navigate(5);
                                return;
                            default:
                                return;
                        }
                    }
                case 2:
                    {
                        // Without a back step, submit either returns to the main menu or, when a
                        // level label is pending, rebuilds the path main menu (focus 1) then
                        // difficulty list, ending on the level list. Handling then continues into
                        // the up/down step.
                        if (!resumeAllowed && (GameController.consumeInputFlag(16) || GameController.consumeInputFlag(4194304)))
                        {
                            int returnScreen;
                            if (MenuFlow.selectedItem == null)
                            {
                                returnScreen = 0;
                            }
                            else
                            {
                                clearStacks();
                                pushState(0, 1);
                                GameWorld.gameMode = 0;
                                pushState(10, GameWorld.difficulty);
                                returnScreen = 9;
                            }
                            navigate(returnScreen);
                        }
                        if (!upPressed && !downPressed)
                        {
                            return;
                        }
                        if (upPressed)
                        {
                            ScoreTable.bestIndex--;
                        }
                        else if (downPressed)
                        {
                            ScoreTable.bestIndex++;
                        }
                        // Adding 9 before the modulo wraps both ends: -1 becomes 8 and 9 becomes
                        // 0.
                        ScoreTable.bestIndex = (ScoreTable.bestIndex + 9) % 9;
                        navigate(2);
                        return;
                    }
                case 3:
                    // Waits until the worker thread has ended, then resumes the game and shows
                    // screen 4 while scores are being sent, else screen 3. With no thread it
                    // stays.
                    if (workerThread != null && !workerThread.isAlive())
                    {
                        workerThread = null;
                        GameController.setSuspended(false);
                        nextScreen = ScoreTable.sendingScores ? 4 : 3;
                        navigate(nextScreen);
                        return;
                    }
                    return;
                case 11:
                    if (!GameController.consumeInputFlag(16) && !GameController.consumeInputFlag(4194304))
                    {
                        return;
                    }
                    // In demo mode each start spends one life, or marks time up when lives are
                    // counted and none remain; the demo timer restarts either way.
                    if (GameController.demoMode)
                    {
                        if (GameController.livesLeft > 0)
                        {
                            GameController.decrementLives();
                        }
                        else if (GameController.livesCount != 0)
                        {
                            GameController.timeUp = true;
                        }
                        GameController.demoElapsed = 0;
                    }
                    navigate(-1);
                    return;
                case 2000000001:
                    {
                        int targetScreen;
                        // Value 1 pushes the main menu and turns off back on the score screen; the
                        // state then drops to 0 so the next reset defaults to the main menu.
                        switch (state)
                        {
                            case 1:
                                pushState(0, 0);
                                resumeAllowed = false;
                                targetScreen = 2;
                                break;
                            default:
                                targetScreen = 0;
                                break;
                        }
                        navigate(targetScreen);
                        state = 0;
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Both values index `intCache`, so each must be 0..23.
     */
    private static void pushState(int screenId, int arg)
    {
        historyStack.push(intCache[screenId]);
        argStack.push(intCache[arg]);
    }

    private static int popStateValue()
    {
        return ((Integer)historyStack.pop()).intValue();
    }

    private static int popArgValue()
    {
        return ((Integer)argStack.pop()).intValue();
    }

    private static void clearStacks()
    {
        while (!historyStack.empty())
        {
            historyStack.pop();
        }
        while (!argStack.empty())
        {
            argStack.pop();
        }
    }

    /**
     * Checks only; the history stays intact.
     */
    private static boolean popHistoryFlag()
    {
        return !historyStack.empty();
    }
}
