/**
 * Runs a short screen sequence in response to numeric events. stateTable lists next states, read
 * in order through stateIndex. stateArgs holds what each screen shows; its Integer entries are
 * resource ids that one event queues and another replaces with loaded objects. enterState resets
 * the screens, shows the screen for a state, sets the softkey mask and stores the state in
 * GameController.phase. updateState uses that phase and the input flags to choose the next state.
 */
public final class StateMachine {

	public static final int[] returnCodes = { 2, -2000000000 };

	// Resource ids are replaced by the loaded objects once loading runs
	private static Object[] stateArgs = {
		null, null, null,
		new Integer(1644102049)
	};

	// Next state ids, consumed in order
	private static int[] stateTable = returnCodes;

	private static int stateIndex;

	/**
	 * stateIndex is not reset here.
	 */
	public static void setState(int[] st, Object[] args) {
		stateTable = st;
		stateArgs = args;
	}

	public static Object[] getStateArgs() {
		return stateArgs;
	}

	public static boolean handleEvent(int eventId, int param, Object data) {
		boolean handled = false;
		switch (eventId) {
		case -2000000009:
			updateState();
			break;
		case -2000000008:
			setState(returnCodes, getStateArgs());
			break;
		case -2000000007:
			// State 2000000001 has no screen; the next update takes stateTable[0], which is 2 with
			// returnCodes.
			stateIndex = 0;
			enterState(2000000001);
			break;
		case -2000000006:
			// Replace resource ids in stateArgs with the loaded objects
			for (int i = 0; i < stateArgs.length; i++) {
				if (stateArgs[i] instanceof Integer) {
					stateArgs[i] = ResourceLoader.loadAny(((Integer) stateArgs[i]).intValue());
				}
			}
			break;
		case -2000000005:
			// Request the resources still referenced by id
			for (int i = 0; i < stateArgs.length; i++) {
				if (stateArgs[i] instanceof Integer) {
					ResourceLoader.pushPending(((Integer) stateArgs[i]).intValue());
				}
			}
			break;
		case -2000000004:
			setState(returnCodes, getStateArgs());
			handled = true;
			break;
		default:
			break;
		}
		return handled;
	}

	private static void enterState(int state) {
		MenuScreen.needsRepaint = true;
		MenuScreen.animating = false;
		DialogScreen.mode = -1;
		int softkeys = 2;
		// The mask becomes 3 instead of 2 when the next table entry is anything other than -1.
		if (stateTable[stateIndex] != -1)
			softkeys = 3;

		switch (state) {
		case 0:
			MenuScreen.showSprite((FrameImage) stateArgs[0], -1);
			break;
		case 1:
			MenuScreen.showMessage((String) stateArgs[1], null, null);
			break;
		case 2:
			try {
				// Falls back to a loaded string when stateArgs[3] is not a String, such as the
				// Integer it holds before loading, because the cast then throws.
				DialogScreen.navigate(2, (String) stateArgs[3], null);
			} catch (Exception e) {
				DialogScreen.navigate(2, ResourceLoader.loadString(1644102049), null);
			}
			break;
		case 3:
			MenuScreen.showSpriteChoice((FrameImage) stateArgs[3], GameController.demoTitle, GameController.demoHint,
					GameController.demoMessage, GameController.demoButtonText);
			if (GameController.demoLevel == 2)
				softkeys = 96;
			else
				softkeys = 32;
			break;
		case 4:
			MenuScreen.showMessage((String) stateArgs[1], ResourceLoader.loadString(1644102039), null);
			// Flips two bits: 2 becomes 16 and 3 becomes 17.
			softkeys ^= 0x12;
			break;
		default:
			break;
		}
		if (state != 2000000001)
			GameController.setSoftkeyLabels(softkeys);
		GameController.phase = state;
	}

	private static void updateState() {
		transition:
		{
			int newState;
			switch (GameController.phase) {
			case 0:
			case 1:
			case 4:
				// Advances only if an input flag was consumed and a pending URL exists. When the
				// first flag is consumed, short-circuiting leaves the second one untouched.
				if (!GameController.consumeInputFlag(4194304) && !GameController.consumeInputFlag(16)
						|| GameController.pendingUrl == null)
					break transition;
				newState = stateTable[stateIndex++];
				break;
			case 2:
				switch (DialogScreen.mode) {
				// Only dialog modes -2 and -1 lead to a new state; any other mode keeps the phase.
				case -2:
					newState = -2000000000;
					break;
				case -1:
					newState = -1;
					break;
				default:
					break transition;
				}
				break;
			case 3:
				if (!GameController.consumeInputFlag(4194304) && !GameController.consumeInputFlag(16)
						|| GameController.pendingUrl == null)
					break transition;
				// This phase ends through the demo URL without entering another state.
				GameController.exitToDemoUrl();
				break transition;
			case 2000000001:
				newState = stateTable[stateIndex++];
				break;
			default:
				break transition;
			}

			enterState(newState);
		}

		// Checked on every update, after the transition. Both targets fall into enterState's
		// default case, which only resets the screens, sets the softkeys and stores the phase.
		if (GameController.consumeInputFlag(2097152))
			enterState(GameController.phase == 4 ? -2000000001 : -1);
	}

}
