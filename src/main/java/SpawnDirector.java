/*
 * Runs a timed spawn event. After a random 5–10 s delay an actor appears at a random point and
 * flags nearby qualifying entities; 10 s after the first flag it moves them to its own position,
 * then plays a one-shot animation before rearming. All state is static: active means the event is
 * running, paused means the closing animation is playing, and elapsed and cooldown time each
 * stage. update is the per-tick entry point and calls tick, flagNearby and spawnUnits.
 */
import javax.microedition.lcdui.Graphics;

public final class SpawnDirector {
  public static int[] spawnPos = new int[2];
  public static AnimatedSprite actor;
  
  public static boolean active;
  public static boolean paused;
  public static int spawnDelay;
  public static int elapsed;
  public static int cooldown;

  public static void init() {
    if (actor == null) {
      actor = GameWorld.createActor();
    }
    spawnDelay = MathUtil.randomBetween(5000, 10000);
    active = false;
    paused = false;
  }

  private static void start() {
    int i = 0;
    do {
      if (i >= 30) {
        break;
      }

      int[] entity = GameWorld.entityData[i];
      entity[11] = 0;
      entity[13] = 0;
    } while (++i < 50);

    GameScreen.nextAttempt();
    active = true;
    paused = false;
    elapsed = cooldown = 0;

    // Shift binds looser than +, so the whole pixel value, kept 35 pixels from each edge, becomes
    // fixed point with 10 fraction bits; for example, width 240 and a draw of 100 give 135 << 10 =
    // 138240.
    spawnPos[0] = 35 + MathUtil.random(GameController.screenWidth - 70) << 10;
    spawnPos[1] = 35 + MathUtil.random(GameController.screenHeight - 70) << 10;

    actor.setModel(
      GameWorld.mapTiles[17], 1, true, 0);
  }

  public static void launch() {
    paused = true;
    actor.setModel(
      GameWorld.mapTiles[CarSprites.offsets[GameWorld.currentLevel]], 1, false, 0);
  }

  private static void reset() {
    elapsed = cooldown = 0;
    spawnDelay = MathUtil.randomBetween(5000, 10000);
    active = paused = false;
  }

  public static void spawnUnits() {
    int totalToSpawn = 0;
    for (int i = 0; i < 30; i++) {
      int[] entity = GameWorld.entityData[i];
      if (entity[8] == 1 && entity[7] == 0) {
        if (entity[11] == 1 ||
            entity[13] == 1) {
          totalToSpawn++;

          // Flagged entities past the eighth get slot 8 cleared, so the placement pass below moves
          // at most eight of them.
          if (totalToSpawn > 8) {
            entity[8] = 0;
          }
        }
      }
    }

    if (totalToSpawn > 0) {
      totalToSpawn = Math.min(totalToSpawn, 8);
      int i;
      int spawned = 0;
      int count = 0;
      for (i = 0; i < 30; i++) {
        int[] entity = GameWorld.entityData[i];
        if (entity[8] == 1 && entity[7] == 0) {
          if (entity[11] == 1 ||
              entity[13] == 1) {
            spawned++;

            // Slot 6 gets 0, 45, 90 and so on in placement order, up to 315 for the eighth entity.
            entity[6] = (spawned - 1) * 45;
            entity[5] = 35840;

            entity[11] = 0;
            entity[13] = 0;

            entity[0] = spawnPos[0];
            entity[1] = spawnPos[1];
          }
        }
      }
    }
  }

  private static void tick(int dt) {
    if (GameEngine.active &&
        !GameEngine.dying) {
      elapsed += dt;
      
      if (active) {
        // If no entity has been flagged after 10 s, the actor leaves without spawning anything.
        if (cooldown == 0 && elapsed > 10000) {
          launch();
        }
      } else if (elapsed > spawnDelay) {
        start();
      }
    }
  }

  public static void update(int dt) {
    if (paused) {
      actor.advance(dt);

      // The sequencer sets speed to zero when the play-once animation ends, which ends the event
      // and draws a new delay.
      if (actor.frameState[0][0] == 0) {
        reset();
      }
    } else {
      tick(dt);
      
      if (active) {
        if (cooldown > 0 &&
            (cooldown -= dt) <= 0) {
          spawnUnits();

          launch();
        }

        // Checked again because launch above sets paused.
        if (active && !paused) {
          flagNearby();
          actor.advance(dt);
        }
      }
    }
  }

  public static void render(Graphics g) {
    if (active) {
      actor.render(g,
                   spawnPos[0] >> 10,
                   spawnPos[1] >> 10);
    }
  }

  private static void flagNearby() {
    int i = 0;
    do {
      if (i >= 30) {
        break;
      }

      int[] entity = GameWorld.entityData[i];
      if (entity[8] == 1 && entity[7] == 0) {
        if (entity[11] != 1 &&
            entity[13] != 1) {
          if (SweepCollision.distanceSq(spawnPos, entity) < 1254400) {
            entity[13] = 1;
            entity[12] = 0;

            if (cooldown == 0) {
              cooldown = 10000;
            }
          }
        }
      }
    } while (++i < 50);
  }
}
