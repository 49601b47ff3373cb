/*
 * Plays one sound resource at a time through the Mobile Media API and forwards vibration requests
 * to the display. `play` builds or reuses a player and records it as current, and the shared
 * listener instance clears that record and releases the player when playback stops, ends or fails.
 * The record blocks new sounds until then. Sound and vibration each have their own switch.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private static Player currentPlayer            = null;
    private static Hashtable playerCache          = null;
    /**
     * Single listener registered on every player created here.
     */
    private static SoundPlayer instance           = new SoundPlayer();
    public static  boolean    soundEnabled        = true;
    public static  boolean    vibrationEnabled    = true;

    private SoundPlayer() { }

    public static void setSoundEnabled(boolean v)     { soundEnabled = v; }
    public static void setVibrationEnabled(boolean v) { vibrationEnabled = v; }

    /**
     * Picks a MIME type from the resource's format code, defaulting to WAV for any other code, and
     * turns any creation failure into an unchecked exception.
     */
    private static Player createPlayer(int soundRes) {
        Player player = null;
        int format = ResourceLoader.typeOf(soundRes);
        String mime;
        if (format == 184549376)      mime = "audio/midi";
        else if (format == 167772160) mime = "audio/mpeg";
        else                          mime = "audio/x-wav";
        try {
            InputStream in = ResourceLoader.openStream(soundRes);
            player = Manager.createPlayer(in, mime);
            player.addPlayerListener(instance);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return player;
    }

    public static void play(int soundRes, int loops) {
        if (!soundEnabled || soundRes == 0) return;
        // A sound already playing makes this request do nothing.
        if (currentPlayer != null) return;
        stopPlayback();
        Player player = null;
        if (playerCache != null) {
            Integer key = new Integer(soundRes);
            player = (Player)playerCache.get(key);
        }
        if (player == null) {
            player = createPlayer(soundRes);
        }
        try {
            // A count of 1 keeps the player's default single play.
            if (loops != 1) {
                // a loop count of 0 means loop forever
                if (loops == 0) loops = -1;
                player.setLoopCount(loops);
            }
            player.start();
            currentPlayer = player;
        } catch (Exception ex) {
            // On a start failure the player is closed and not recorded, so later sounds can still
            // play.
            player.close();
            return;
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // Matches the listener event constants, which are these same string literals.
        if (event == "stopped" || event == "endOfMedia" || event == "error") {
            if (player == currentPlayer) currentPlayer = null;
            try {
                player.deallocate();
                player.close();
            } catch (Exception ex) {}
        }
    }

    public static void stopPlayback() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
                currentPlayer.close();
                currentPlayer = null;
            } catch (Exception ex) {}
        }
    }

    public static void vibrate(int durationMs) {
        if (vibrationEnabled) {
            GameController.display.vibrate(durationMs);
        }
    }

    /**
     * Ignores id 0 or a missing cache; otherwise removes the cached player and closes it.
     */
    public static void release(int soundRes) {
        if (soundRes == 0 || playerCache == null) return;
        Integer key = new Integer(soundRes);
        Player player;
        if ((player = (Player)playerCache.remove(key)) != null) {
            player.close();
        }
    }
}
