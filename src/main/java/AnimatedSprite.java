/*
 * Draws a multi-part sprite whose frames come from a FrameGroup model, with the timing handled by
 * FrameSequencer. setModel builds the frame-state arrays and advance moves their clock. render
 * reads the current frame index from that state, then places, mirrors and draws each part.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {
  public FrameGroup model;
  public int[][] frameState;
  public int direction;

  public final void setModel(FrameGroup model,
                             int direction,
                             boolean loop,
                             int mode) {
    this.frameState = null;

    // A null model leaves frameState null and keeps the old direction, and render and advance then
    // do nothing. The sequencer always runs forward at speed 1, so direction here only mirrors the
    // drawing.
    if ((this.model = model) != null) {
      this.frameState =
          FrameSequencer.init(FrameSequencer.createFrameSet(),
                                    model.partCount,
                                    1, 1, loop, mode);

      this.direction = direction;
    }
  }

  public final void render(Graphics g, int x, int y) {
    if (model != null) {
      int frameIndex = frameState[0][8];
      int partsCount = model.partFlags[frameIndex].length;

      for (int i = 0; i < partsCount; i++) {
        // Facing left mirrors each part about the anchor, so x 4 with width 10 becomes -(4 + 9) =
        // -13.
        int px = direction == 1 ?
            model.partX[frameIndex][i] :
              -(model.partX[frameIndex][i] +
                (model.partW[frameIndex][i] - 1));

        short py = model.partY[frameIndex][i];

        int mapX = x + px;
        int mapY = y + py;

        if (!FeatureFlags.isLowMemory()) {
          // The flag value 2 marks a part as flipped, and facing left (-1) inverts that; in
          // low-memory mode no parts are drawn.
          boolean flip =
              (model.partFlags[frameIndex][i] & 2) != 0 ^
                (direction == -1);

          FrameImage frame;
          if ((frame = model.partImages[frameIndex][i]) !=
                null) {
            frame.setTransform(flip ? 1 : 0);

            frame.drawRegion(g, 0, 0,
                                     model.partW[frameIndex][i],
                                     model.partH[frameIndex][i],
                                     mapX, mapY, Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }
  }

  public final void advance(int dt) {
    if (model != null) {
      FrameSequencer.advance(frameState, dt);
    }
  }
}
