import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * GameCanvas — the full-screen canvas; forwards keys, painting, visibility,
 * commands and resizes to GameController.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * Written through setPaused.
     */
    public static boolean paused = false;

    public GameCanvas() {
        super();
        setFullScreenMode(true);
    }

    public final void hideNotify() {
        // ignoreNotify suppresses pause and resume while the controller itself changes the
        // display.
        if (!GameController.ignoreNotify) {
            GameController.pauseGame();
        }
    }

    public final void showNotify() {
        if (!GameController.ignoreNotify) {
            GameController.resumeGame();
        }
    }

    public final void keyPressed(int keyCode) {
        //  softkeys are handled by the controller directly
        if (GameController.handleSoftkey(keyCode)) {
            return;
        }
        //  map keyCode to an input mask; 0 if unknown
        int key = mapKeyCode(keyCode);
        // The mask is set both as held (visible) and as a pending event that is consumed later.
        GameController.setVisibleFlags(key);
        GameController.setInputFlag(key);
    }

    public final void keyReleased(int keyCode) {
        //  map keyCode to an input mask; 0 if unknown
        int key = mapKeyCode(keyCode);
        GameController.clearVisibleFlag(key);
    }

    private int mapKeyCode(int keyCode) {
        // Checked first, so a back key whose code is also a digit code still maps to back.
        if (keyCode == GameController.backKeyCode) {
            return 0x2000000;
        }
        switch (keyCode) {
            case 42: // * key
                return 0x200;
            case 48: // 0 key
                return 0x100000;
            case 49: // 1 key
                return 0x80000;
            case 50: // 2 key
                // Some digits also carry a direction bit, so 2 acts as UP (0x100) and 5 as FIRE
                // (0x10) as well.
                return 0x40100;
            case 51: // 3 key
                return 0x20000;
            case 52: // 4 key
                return 0x10040;
            case 53: // 5 key
                return 0x8010;
            case 54: // 6 key
                return 0x4020;
            case 55: // 7 key
                return 0x2000;
            case 56: // 8 key
                return 0x1080;
            case 57: // 9 key
                return 0x800;
            case 35: // # key
                return 0x400;
            default:
                //  fall back to the platform's game action
                int scancode = 0;
                try {
                    // getGameAction may throw for codes the platform does not know; such keys map
                    // to 0.
                    scancode = getGameAction(keyCode);
                } catch (Exception e) {}
                switch (scancode) {
                    case 1:  return 0x100; // UP
                    case 6:  return 0x80;  // DOWN
                    case 2:  return 0x40;  // LEFT
                    case 5:  return 0x20;  // RIGHT
                    case 8:  return 0x10;  // FIRE
                    case 9:  return 0x8;   // GAME_A
                    case 10: return 0x4;   // GAME_B
                    case 11: return 0x2;   // GAME_C
                    case 12: return 0x1;   // GAME_D
                    default: return 0;
                }
        }
    }

    /** set pause state */
    public static void setPaused(boolean pause) {
        paused = pause;
    }

    /** open a platform URL and destroy app */
    public static void openLink(MIDlet midlet, String url) {
        // Failure to open the URL is ignored; the app is destroyed in either case.
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {}
        midlet.notifyDestroyed();
    }

    public final void run() {
        GameController.runGameLoop();
    }

    public final void paint(Graphics g) {
        // Exceptions are printed but not rethrown, so a failing frame does not end painting.
        try {
            GameController.paint(g);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void commandAction(Command c, Displayable d) {
        GameController.mapCommand(c);
    }

    public final void sizeChanged(int w, int h) {
        //  accept the new size only if it is at least the current screen size
        if (h < GameController.screenHeight || w < GameController.screenWidth) {
            setFullScreenMode(true);
        } else {
            GameController.setScreenSize(w, h);
        }
    }
}
