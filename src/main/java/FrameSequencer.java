/**
 * Plays a frame animation stored in a two-row int array, where row 0 is the metadata block
 * described in createFrameSet and row 1 holds the per-frame durations. init fills the block and
 * rewinds to the start for the chosen direction. advance moves the clock and dispatches event 200
 * to GameController. When a play-once run ends, speed (slot 0) becomes 0, and callers poll that
 * slot to detect completion.
 */
public final class FrameSequencer {
  public static int[][] createFrameSet() {
    int[][] set = new int[2][];

    // frame metadata
    //  0: speed
    //  1: 1 = loop, 0 = play once
    //  2: event mode: 0 none, 1 on last frame, 2 every frame
    //  3: direction
    //  4: animTime
    //  5: currentBaseTime
    //  6: nextBaseTime
    //  7: frameCount
    //  8: frameIndex
    //  9: currentFrameTime (relative)
    // 10: frameDuration (relative)
    // 11: totalDuration
    set[0] = new int[12];

    return set;
  }

  public static int[][] init(
      int[][] set, int[] framesDurations, int speed,
      int direction, boolean loop, int eventMode) {
    if (set == null) {
      set = createFrameSet();
    }

    int[] meta = set[0];

    set[1] = framesDurations;
    meta[7] = framesDurations.length;
    meta[11] = 0;
    for (int i = 0; i < meta[7]; i++) {
      meta[11] += framesDurations[i];
    }

    meta[1] = loop ? 1 : 0;
    meta[0] = speed;
    meta[2] = eventMode;

    rewind(set, direction);

    return set;
  }

  private static int[][] rewind(int[][] set, int direction) {
    int[] meta = set[0];

    resetPosition(set, direction);

    meta[4] = meta[5];
    meta[3] = direction;
    updateFrameState(set);

    return set;
  }

  public static int[][] seekFrames(int[][] set, int frameTo) {
    int[] meta = set[0];
    int direction = meta[3];

    // Events are muted during the replay so that skipping frames fires nothing, and the caller's
    // mode is restored afterwards.
    int oldEventMode = meta[2];
    meta[2] = 0;
    rewind(set, direction);

    int framesCounter = 0;
    int start = direction > 0 ? 0 : meta[7] - 1;

    // Sums the durations of the frames from the start up to frameTo; going forward with frameTo 2
    // this is durations[0] + durations[1].
    for (int j = 0;
         j < direction * (frameTo - start);
         j++) {
      framesCounter += set[1][direction * (j - start)];
    }

    advance(set, framesCounter);

    meta[2] = oldEventMode;

    return set;
  }

  public static void advance(int[][] set, int dt) {
    int[] meta = set[0];
    int direction = meta[3];
    int dt1;

    // Time is scaled by direction and speed, so a stopped animation (speed 0) or a dt of 0 changes
    // nothing.
    if ((dt1 = dt * (direction * meta[0])) != 0) {
      meta[4] += dt1;

      // Each pass crosses one frame boundary, so a large dt can step through several frames. For
      // example, with durations {100, 200}, forward at speed 1 and dt 150, the clock at 150
      // reaches the boundary at 100, frame 1 begins with bounds 100 and 300, and the loop stops;
      // updateFrameState then gives a relative time of 50 and a duration of 200.
      do {
        if (direction > 0) {
          if (meta[4] < meta[6]) {
            break;
          }
        } else if (direction >= 0 ||
                   meta[4] > meta[6]) {
          break;
        }

        boolean last = meta[8] == (direction > 0 ?
          meta[7] - 1 : 0);

        if (meta[2] == 2 || // every frame
            (meta[2] == 1 && last)) { // last frame only
          GameController.dispatchEvent(200,
                             1,
                             set);
        }

        if (last) {
          if (meta[1] == 1) {
            // Looping moves the clock back by the total duration, which carries any overshoot into
            // the next cycle.
            meta[4] -= direction * meta[11];
            resetPosition(set, direction);

            if (meta[2] == 2) {
              GameController.dispatchEvent(200,
                                 0,
                                 set);
            }
          } else {
            // Play-once clamps the clock to the end and sets speed to zero, which stops later
            // advances.
            meta[4] = direction > 0 ? meta[11] : 0;
            meta[0] = 0;
            break;
          }
        } else {
          meta[8] += direction;
          meta[5] = meta[6];

          meta[6] += direction *
              set[1][meta[8]];

          if (meta[2] == 2) {
            GameController.dispatchEvent(200,
                               0,
                               set);
          }
        }
      }
      while (true);

      updateFrameState(set);
    }
  }

  private static void resetPosition(int[][] set, int direction) {
    int[] meta = set[0];

    if (direction == 1) {
      meta[8] = 0;
      meta[5] = 0;
      meta[6] = set[1][0];
    } else {
      meta[8] = meta[7] - 1;
      meta[5] =
        meta[11];
      meta[6] = meta[11] -
          set[1][meta[7] - 1];
    }
  }

  private static void updateFrameState(int[][] set) {
    int[] meta;
    meta = set[0];

    // Relative time is measured from the frame's lower bound, which is currentBase going forward
    // and nextBase going backward.
    meta[9] =
        meta[3] > 0 ?
          meta[4] - meta[5] :
            meta[4] - meta[6];

    meta[10] = set[1][meta[8]];
  }
}
