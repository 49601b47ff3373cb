/*
 * Runs one roaming enemy that enters from a random side edge, wanders across the screen, keeps up
 * to three shots in flight through HomingShots, and explodes when it hits a target. update counts
 * down to each appearance and sets its speed and shot stats, while tickMove steers, moves and
 * fires every frame. offerTarget collects the nearest hit candidate and fire resolves it.
 * Positions are fixed point with 10 fraction bits, and render draws only while active.
 */
import javax.microedition.lcdui.Graphics;

public final class Turret {
  /**
   * Three headings per side, one picked at random on each turn: 0 ± 45 for side 0 and 180 ± 45 for
   * side 1, matching the entry heading set in launch.
   */
  public static final int[][] headings = {
    {45, 0, 315}, {225, 180, 135}
  };
  public static final int[] hitScores = {200, 1000};
  /**
   * Indexed by level and then by variant to pick a mapTiles model.
   */
  public static final int[][] variantGroups = {
    {2, 3}, {2, 3}, {2, 3}, {2, 3}};
  public static final int[] explosionGroups = {5, 5, 5, 5};

  public static AnimatedSprite sprite;
  public static int variant = 0;
  public static int side; // 0: entered from the left edge, 1: from the right

  public static boolean finished;
  public static int[] position = new int[2];
  public static int angle;
  public static boolean active;
  public static int speed;
  public static int[] velocity = new int[2];
  public static int[] delta = new int[2];
  public static int aimAngle;
  /**
   * Three shot slots of 16 ints each; a nonzero element 6 marks a shot in flight.
   */
  public static int[][] projectiles = new int[3][16];
  public static int fireTimer;
  public static int shotPower;
  public static int shotSpeed;
  public static int shotDelay;
  public static int nextEventTime;
  public static int elapsed;
  public static int turnTimer;
  public static int turnInterval;
  public static int[] target;
  /**
   * A value of -1 means there is no candidate yet, so the next offer is always taken.
   */
  public static int targetDistance;
  public static int targetType;

  public static void reset() {
    if (sprite == null) {
      sprite = GameWorld.createActor();
    }

    nextEventTime = MathUtil.randomBetween(GameStats.minTurretDelay,
                                    GameStats.maxTurretDelay);

    turnInterval = MathUtil.random(2500);

    elapsed = turnTimer = fireTimer = 0;
    finished = active = false;
  }

  private static void launch() {
    finished = false;
    active = true;
    turnTimer = elapsed = 0;

    if (MathUtil.random(2) == 0) {
      angle = 0;
      side = 0;

      position[0] = angle;
    } else {
      angle = 180;
      side = 1;

      position[0] = GameController.screenWidth << 10;
    }

    position[1] = MathUtil.random(GameController.screenHeight) << 10;

    sprite.setModel(GameWorld.mapTiles[variantGroups[GameWorld.currentLevel][variant]],
                    1, true, 0);

    for (int i = 0; i < 3; i++) {
      // reset each projectile slot
      HomingShots.initShot(projectiles[i], i);
    }

    fireTimer = 0;
  }

  public static void update(int dt) {
    if (GameWorld.gameMode == 1 &&
        GameWorld.currentLevel == 1) {
      return;
    }

    if (GameEngine.active &&
        !GameWorld.pauseActive &&
        !active) {
      elapsed += dt;

      // launch resets elapsed, so each appearance waits out a fresh random delay.
      if (elapsed > nextEventTime) {
        // The chance of variant 0 rises with GameStats.turretVariantChance as a percent.
        variant = MathUtil.random(100) < GameStats.turretVariantChance ? 0 : 1;

        GameWorld.playEffect(721748484);

        launch();

        if (variant == 0) {
          speed = GameEngine.tuning[8] << 10;

          shotDelay = GameEngine.tuning[11];
          shotPower = GameEngine.tuning[9];
          shotSpeed = GameEngine.tuning[10];

          aimAngle = MathUtil.random(360);
        } else {
          speed = GameEngine.tuning[12] << 10;

          shotDelay = GameEngine.tuning[15];
          shotPower = GameEngine.tuning[13];
          shotSpeed = GameEngine.tuning[14];
        }

        // Both values scale by a percent: a tuning speed of 3 becomes 3 << 10 = 3072, and a scale
        // of 80 gives 3072 * 80 / 100 = 2457.
        speed = speed *
            GameWorld.getScaledSize(true) / 100;

        shotPower = shotPower *
            GameWorld.getScaledSize(true) / 100;

        nextEventTime = MathUtil.randomBetween(GameStats.minTurretDelay,
                                        GameStats.maxTurretDelay);
      }
    }
  }

  public static void tickMove(int dt) {
    if (!active) {
      return;
    }

    sprite.advance(dt);

    if (finished) {
      // After a hit the explosion plays once, and when the sequencer sets its speed to zero the
      // turret goes idle.
      if (sprite.frameState[0][0] == 0) {
        active = finished = false;
      }
    } else {
      if (variant == 1) {
        // Variant 1 aims at the ship every frame, with y negated so the angle is measured with y
        // pointing up. The aim is read from delta before moveBy overwrites delta with the movement
        // step.
        VectorMath.subtract(delta, GameEngine.shipPosition,
                        position);
        delta[1] = -delta[1];

        aimAngle = VectorMath.angleOf(delta);
      }

      moveBy(dt);

      if (position[0] > GameWorld.scrollMaxX ||
          position[0] < 0) {
        active = false;
      }

      GameWorld.clampToBounds(position);

      turnTimer += dt;

      // After each random interval under 2.5 s, the heading switches to one of its side's three
      // headings.
      if (turnTimer > turnInterval) {
        turnInterval = MathUtil.random(2500);
        turnTimer = 0;

        angle = headings[side][MathUtil.random(3)];
      }

      // fireTimer stops growing once it passes shotDelay, so when all three slots are busy the
      // next shot goes out as soon as one frees up.
      if (fireTimer <= shotDelay) {
        fireTimer += dt;
      }

      if (fireTimer > shotDelay) {
        int index = 0;

        while (index < 3 &&
               projectiles[index][6] != 0) {
          index++;
        }

        if (index < 3) {
          fireTimer = 0;

          HomingShots.launchShot(projectiles[index],
                                             position,
                                             shotPower,
                                             shotSpeed,
                                             aimAngle,
                                             0,
                                             HomingShots.companionSprites[index],
                                             false);
        }
      }
    }
  }

  public static void render(Graphics g) {
    if (!active) {
      return;
    }

    for (int i = 0; i < 3; i++) {
      HomingShots.drawShot(projectiles[i], g,
                                       HomingShots.companionSprites[i]);
    }

    sprite.render(g,
                  position[0] >> 10,
                  position[1] >> 10);
  }

  public static void moveBy(int dt) {
    if (finished || !active) {
      return;
    }

    if (GameWorld.gameMode == 2 &&
        GameEngine.clockActive) {
      // With the clock on in mode 2, time slows by the clock's slowdown percent, e.g. 40 turns
      // 50 ms into 30 ms.
      dt -= dt *
          GameEngine.clockSlowdown / 100;
    }

    // speed is fixed-point distance per second, so 2457 at dt 50 moves 122 units, about 0.12
    // pixel.
    int trackDistance = speed * dt / 1000;

    GameWorld.rotateVector(delta, angle,
                                       trackDistance);

    VectorMath.add(position, position, delta);
  }

  public static void fire(int dt) {
    if (finished || !active) {
      return;
    }

    if (target == null) {
      for (int i = 0; i < 3; i++) {
        HomingShots.renderShot(projectiles[i], false);
      }
    } else {
      // The turret steps by targetDistance through moveBy. Its sprite then switches to the level's
      // play-once explosion model, and finished makes tickMove wait for that model to end.
      moveBy(targetDistance);

      int spriteIndex = explosionGroups[GameWorld.currentLevel];
      sprite.setModel(GameWorld.mapTiles[spriteIndex],
                      1, false, 0);

      finished = true;

      if (targetType == 0) {
        CarSprites.hitSprite(target, false, null);
      }

      clearTarget();
    }
  }

  public static int getRadius() {
    return variant == 0 ?
        GameWorld.bigTurretRadius : GameWorld.smallTurretRadius;
  }

  public static void offerTarget(int distance, int type, int[] target) {
    // Keeps the closest candidate offered since the last clearTarget.
    if (Turret.targetDistance == -1 ||
        distance < Turret.targetDistance) {
      Turret.targetDistance = distance;
      Turret.target = target;
      Turret.targetType = type;
    }
  }

  public static void clearTarget() {
    target = null;
    targetDistance = -1;
    targetType = 5;
  }
}
