/**
 * Shows one of three menu lists and turns confirm input into an action: mode 0 lists items, mode 1
 * lists the level row found by matching the current music path against the first column of
 * levelNames, and mode 2 offers the two title strings with the second preselected. navigate must
 * run before handleEvent, since advanceOrCancel acts on the mode it stored. In mode 1 confirming
 * the first entry steps to the next row and sets sound on or off from it, and in mode 2 the choice
 * is written back into mode as -2 or -1.
 */
public final class DialogScreen {
	public static String[] names;
	private static boolean initialized;
	public static int mode;
	public static boolean useAltLevels = false;
	private static boolean eventFlag = false;
	public static String[][] levelNames;
	public static String[][] altLevelNames;

	public static void navigate(int requestedMode, String topText, String bottomText) {
		if (!initialized) {
			names = new String[] { GameController.titleText, GameController.subtitleText };
			initialized = true;
		}
		switch (requestedMode) {
		case 0:
			MenuScreen.showSpriteList(MenuController.itemTitles, (FrameImage[]) null, topText, bottomText);
			break;
		case 1:
			if (useAltLevels) {
				MenuScreen.showSpriteList(altLevelNames[getCurrentLevelIndex()], (FrameImage[]) null, topText, bottomText);
				break;
			}
			MenuScreen.showSpriteList(levelNames[getCurrentLevelIndex()], (FrameImage[]) null, topText, bottomText);
			break;
		case 2:
			MenuScreen.showSpriteList(names, (FrameImage[]) null, topText, bottomText);
			MenuScreen.setSelectedIndex(1);
			break;
		}
		mode = requestedMode;
	}

	public static boolean handleEvent(int eventType, int value) {
		switch (eventType) {
		case -2000000009:
			advanceOrCancel();
			return false;
		case -2000000006:
			if (!eventFlag) {
				eventFlag = true;
			}
			return false;
		}
		return false;
	}

	private static void advanceOrCancel() {
		boolean accept = false;
		if (mode != 0) {
			// Mode 0 never reads input here, so its list is display only.
			accept = GameController.consumeInputFlag(4194304) || GameController.consumeInputFlag(16);
		}
		if (accept) {
			int selected = MenuScreen.getSelectedIndex();
			switch (mode) {
			case 0:
			default:
				break;
			case 1:
				if (selected == 0) {
					// Rows wrap, e.g. with 3 rows index 2 advances to 0; sound is enabled only
					// when the new row's first entry equals the string with resource id
					// 1644102044.
					int nextIndex = (getCurrentLevelIndex() + 1) % levelNames.length;
					String path = levelNames[nextIndex][0];
					boolean enableSound = false;
					if (path.equals(ResourceLoader.loadString(1644102044))) {
						enableSound = true;
					}
					if (!enableSound) {
						SoundPlayer.stopPlayback();
					}
					SoundPlayer.setSoundEnabled(enableSound);
					GameController.playSound(721748484, 1);
					MenuScreen.needsRepaint = true;
					MenuScreen.setItems((useAltLevels ? altLevelNames : levelNames)[nextIndex]);
				} else if (!GameController.demoMode) {
					MenuController.navigate(22);
				}
				break;
			case 2:
				// mode becomes -2 for the first option and -1 otherwise, a result for the caller
				// to read.
				mode = selected == 0 ? -2 : -1;
				break;
			}
		}
	}

	private static int indexOfLevel(String target) {
		int i = 0;
		while (i < levelNames.length) {
			if (target.equals(levelNames[i][0])) {
				return i;
			}
			i++;
		}
		return -1;
	}

	/**
	 * The lookup string depends on whether sound is on; if no row's first entry matches, the
	 * result is -1.
	 */
	private static int getCurrentLevelIndex() {
		String musicPath = ResourceLoader.loadString(1644102046);
		if (SoundPlayer.soundEnabled) {
			musicPath = ResourceLoader.loadString(1644102044);
		}
		return indexOfLevel(musicPath);
	}
}
