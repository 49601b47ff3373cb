import javax.microedition.lcdui.Graphics;

/**
 * EffectSlots — a pool of ten animated sprites used for short one-shot effects.
 * An effect record is an int[4]: x, y (fixed point, 10 fractional bits),
 * slot index and an active flag.
 */
public final class EffectSlots {

    public static AnimatedSprite[] slots;

    static {
        slots = new AnimatedSprite[10];
    }

    /**
     * Binds a pool slot to an effect record and marks it inactive;
     * the first call fills the whole pool with fresh sprites.
     */
    public static void assignSlot(int[] spawn, int slotIndex) {
        // The pool is filled once, on the first call; slots[0] stands for the whole pool.
        if (slots[0] == null) {
            for (int i = 0; i < slots.length; i++) {
                slots[i] = GameWorld.createActor();
            }
        }

        // remember the slot and mark the record inactive
        spawn[2] = slotIndex;
        spawn[3] = 0;
    }

    private static void startEffect(int[] spawn, int[] position, int tileType) {

        spawn[3] = 1;

        // grab spawn position
        spawn[0] = position[0];
        spawn[1] = position[1];

        // pick the animation for this tile type
        slots[spawn[2]].setModel(
                GameWorld.mapTiles[tileType],
                1,
                false,
                0
        );
    }

    /**
     * Advances one active effect and marks it inactive once its animation has finished.
     */
    public static void updateEffect(int[] spawn, int timeDelta) {
        if (spawn[3] == 0) {
            return;
        }

        slots[spawn[2]].advance(timeDelta);

        // check whether animation is done
        if (slots[spawn[2]].frameState[0][0] == 0) {
            spawn[3] = 0;
        }
    }

    /**
     * Draws an active effect at its position converted to screen pixels.
     */
    public static void drawEffect(int[] spawn, Graphics g) {

        if (spawn[3] == 0) {
            return;
        }

        // convert position from fixed point to screen
        int px = spawn[0] >> 10;
        int py = spawn[1] >> 10;

        // render
        slots[spawn[2]].render(g, px, py);
    }

    /**
     * Starts the first inactive effect record at the given position with the
     * animation for the given tile type.
     */
    public static void playOnFreeSlot(int[] spawn, int tileType) {

        // Only the first ten effect records are scanned; when all are active the effect is dropped
        // silently.
        for (int i = 0; i < 10; i++) {

            if (GameWorld.effectData[i][3] == 0) {
                startEffect(GameWorld.effectData[i], spawn, tileType);
                return;
            }
        }
    }
}
