import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Game arena controller: owns the world state and object pools, runs collision detection, steps the simulation, and renders.

public final class GameWorld {

    /* ----------------------------------------------------------------
       World State
       ---------------------------------------------------------------- */

    public static long lastSoundTime = 0L;

    /** Entity pool — 30 slots, 14 fields each. */
    public static int[][] entityData = new int[30][14];

    /** Effect pool — 10 slots, 4 fields each. */
    public static int[][] effectData = new int[10][4];

    /** Main level background image. */
    public static FrameImage background;

    /** Tile set of the current level. */
    public static FrameGroup[] mapTiles;

    /** Overlay tile set (mode 2). */
    public static FrameGroup[] overlayTiles;

    /** Extra tile set (mode 1). */
    public static FrameGroup[] hudTiles;

    // Difficulty scale percentages for [easy, normal, hard].
    public static final int[] difficultyPercents = new int[]{75, 100, 120};
    // Tile set index for each level.
    public static final int[] levelMapIndex = new int[]{0, 2, 1, 3};

    // Level background resource ids indexed by level (0 = no background).
    public static final int[] levelResIds = new int[]{0, 33554952, 33554950, 33554951};

    public static int gameMode;
    public static int difficulty;
    public static int stageNumber;
    public static int currentLevel;

    /** Track which level resources are currently cached. */
    public static int loadedLevel = -1;

    /** Map bounds for wrapping (in fixed-point pixel units). */
    public static int scrollMaxX;
    public static int scrollMaxY;

    /* ----------------------------------------------------------------
       Runtime State
       ---------------------------------------------------------------- */

    public static int savedMode;
    public static int savedDifficulty;

    public static int savedLevel;

    public static int largeAsteroidRadius;

    public static int mediumAsteroidRadius;

    public static int smallAsteroidRadius;
    public static int shipRadius;
    public static int shipCentreOffset;

    public static int shotRadius;
    public static int bigTurretRadius;
    public static int smallTurretRadius;

    // Virtual key state — updated each tick, consumed once per update.
    public static boolean[] keyPressed = new boolean[9];

    // All created actor sprites.
    public static Vector actors = new Vector();

    // Camera offset vector taken from the ship heading on every collision pass.
    public static int[] centreOffset = new int[2];

    // Pre-move and post-move positions for each homing shot.
    public static int[][][] entityPrevBounds = new int[30][2][2];

    // Player ship swept collision bounds (prev & cur position).
    public static int[][] playerBounds = new int[2][2];

    // Sweep start and end positions of the object being moved.
    public static int[] sweepStart = new int[2];
    public static int[] sweepEnd = new int[2];

    // Turret collision bounds: [0] = pre-move, [1] = post-move.
    public static int[][] companionBounds = new int[2][2];

    // Turret shot previous-position bounds.
    public static int[][][] companionPrevBounds = new int[3][2][2];

    /** Power-up type cycled by a debug key in mode 2. */
    public static int debugDropType = 0;

    // Pause countdown state.
    public static boolean pauseActive = false;
    public static int pauseTimer = 0;

    // Timeout countdown state.
    public static boolean countdownActive = false;
    public static int countdownTimer = 0;

    /* ----------------------------------------------------------------
       Vector Math Helpers (fixed-point 2D as int[2] arrays)
       ---------------------------------------------------------------- */

    /**
     * result[0..1] = a[0..1] + b[0..1]. Returns result.
     */
    private static int[] addVectors(int[] result, int[] a, int[] b) {
        result[0] = a[0] + b[0];
        result[1] = a[1] + b[1];
        return result;
    }

    /* ----------------------------------------------------------------
       Sound
       ---------------------------------------------------------------- */

    /** Play the sound unless the last one started a second ago or less. */
    private static void playThrottled(int soundId) {
        // A sound id of 0 or less plays nothing.
        if (soundId > 0) {
            long now = System.currentTimeMillis();
            // A sound plays only after strictly more than 1000 ms of wall time. Because
            // lastSoundTime starts at 0, the first call always plays.
            if (now - lastSoundTime > 1000L) {
                GameController.playSound(soundId, 1);
                lastSoundTime = now;
            }
        }
    }

    /* ----------------------------------------------------------------
       Frame / Resource Lifecycle
       ---------------------------------------------------------------- */

    /** Sound effect of play — heard on level 0 only. */
    public static void playEffect(int soundId) {
        // While sfxLooping is set, no effect is played.
        if (GameController.sfxLooping) {
            return;
        }
        switch (currentLevel) {
            case 0:
                playThrottled(soundId);
                return;
            case 1:
                return;
            default:
                return;
        }
    }

    /** Load the shared resource 622330373. */
    public static void initResources() {
        ResourceLoader.pushPending(622330373);
        ResourceLoader.flushPending();
        ResourceLoader.preload(622330373);
        ResourceLoader.releaseDeferred();
    }

    /**
     * Returns the difficulty percentage when {@code dummy} is true,
     * otherwise 100.
     */
    public static final int getScaledSize(boolean dummy) {
        if (dummy) {
            // Example: hard gives 100*120/100 = 120, and normal gives 100.
            return 100 * difficultyPercents[difficulty] / 100;
        }
        return 100;
    }

    /**
     * Clear the virtual key state array (called after each tick).
     */
    private static void clearKeyStates() {
        for (int i = 0; i < 9; i++) {
            // Clearing all nine flags stops a one-tick press from repeating on the next tick.
            keyPressed[i] = false;
        }
    }

    /**
     * Allocate a new AnimatedSprite actor and register it in the actors list.
     *
     * @return the newly created sprite
     */
    public static AnimatedSprite createActor() {
        AnimatedSprite a = new AnimatedSprite();
        actors.addElement(a);
        return a;
    }

    /* ----------------------------------------------------------------
       Level Loading / Unloading
       ---------------------------------------------------------------- */

    /** Release all level-specific resources (backgrounds, tile sets). */
    public static void unloadLevel() {
        mapTiles = null;
        hudTiles = null;

        // Clear the model of every actor sprite.
        int n = actors.size();
        for (int i = 0; i < n; i++) {
            AnimatedSprite a = (AnimatedSprite) actors.elementAt(i);
            // Dropping each actor's model releases its frames, while the actors stay registered
            // for reuse.
            a.setModel(null, 0, false, 0);
        }

        background = null;
        // currentLevel -1 means no level, and the table holds 0 for levels without a background,
        // so nothing is released in either case.
        if (currentLevel != -1 && levelResIds[currentLevel] != 0) {
            ResourceLoader.releaseId(levelResIds[currentLevel]);
        }
        // 4 is outside the level tables, so the next loadLevel always sees currentLevel !=
        // loadedLevel and reloads. The range check before release there skips this value, so
        // nothing is released twice.
        loadedLevel = 4; // force reload on next loadLevel
        System.gc();
    }

    /** Release the overlay tile set. */
    public static void unloadOverlay() {
        overlayTiles = null;
        System.gc();
    }

    /**
     * Full level initializer: loads map tiles, background, and optional
     * tile sets, then loads level data and sets up the entity slots.
     * <p>
     * If the level is already loaded, its tiles and background are reused.
     *
     * @param stageIndex offset into the per-level data tables (×11)
     * @param startGame  true = call startGame() after loading
     */
    public static void loadLevel(int stageIndex, boolean startGame) {
        int resId = 0;

        // Cache screen dimensions in fixed-point for bounds checking.
        scrollMaxX = GameController.screenWidth << 10;
        scrollMaxY = GameController.screenHeight << 10;

        // The tile table is read only before any level has been loaded.
        if (loadedLevel == -1) {
            LevelLoader.loadTileTable();
        }

        // Load or reuse map tiles + background.
        if (currentLevel != loadedLevel) {
            mapTiles = null;
            background = null;
            // Guards both the -1 "nothing loaded yet" state and the 4 set by unloadLevel, so only
            // a real cached level's background is released.
            if (loadedLevel >= 0 && loadedLevel < 4 && levelResIds[loadedLevel] != 0) {
                ResourceLoader.releaseId(levelResIds[loadedLevel]);
            }
            System.gc();
            // The old tiles and background are dropped and collected before the new set is loaded,
            // so both sets are never held at once.
            mapTiles = LevelLoader.loadLevel(levelMapIndex[currentLevel], -1);
            if (levelResIds[currentLevel] != 0) {
                background = ChunkLoader.loadResource(levelResIds[currentLevel]);
            }
            loadedLevel = currentLevel;
        }

        // Mode 2: load the overlay and init the actor slots.
        if (gameMode == 2) {
            if (overlayTiles == null) {
                overlayTiles = LevelLoader.loadLevel(4, -1);
            }
            ActorPool.initSlots();
        }

        SweepCollision.configure();
        loadLevelData(stageIndex);

        // Mode 1: load the extra tile set and reset combo state.
        if (gameMode == 1) {
            if (hudTiles == null) {
                hudTiles = LevelLoader.loadLevel(5, -1);
            }
            GameEngine.lastScoreKey = -1;
            GameEngine.comboLevel = 1;
        }

        // startGame runs after the stage data is read and before the effect pool and entity slots
        // are reset.
        if (startGame) {
            GameEngine.startGame();
        }

        // Mode 2: re-initialize effect pool.
        if (gameMode == 2) {
            EffectPool.initEffects();
        }

        // Reset every entity slot; the first GameStats.asteroidCount slots are spawned.
        for (int i = 0; i < 30; i++) {
            CarSprites.initSprite(entityData[i], i);
            if (i < GameStats.asteroidCount) {
                int variant = -1;
                if (gameMode == 1 && currentLevel == 2) {
                    // Only mode 1 level 2 passes a spawn variant; elsewhere it is -1.
                    variant = MathUtil.random(GameStats.colourCount);
                }
                CarSprites.placeSprite(entityData[i], 2, CarSprites.posBuffer, variant);
            }
        }

        // Initialize effect particle slots.
        for (int i = 0; i < 10; i++) {
            EffectSlots.assignSlot(effectData[i], i);
        }

        Turret.reset();
        if (gameMode == 1 && currentLevel == 3) {
            SpawnDirector.init();
        }
    }

    /* ----------------------------------------------------------------
       Level Data Loading
       ---------------------------------------------------------------- */

    private static int readInt(int resId) {
        // Integer.parseInt throws NumberFormatException on empty or non-numeric text, so every
        // level resource must hold a plain integer.
        return Integer.parseInt(ResourceLoader.loadString(resId));
    }

    /**
     * Load per-level field values from the text resources.
     * <p>
     * Layout (11 consecutive resource ids from {@code 1627455744 + stageIndex * 11}):
     * <pre>
     *   [0]    minAsteroids
     *   [1]    maxAsteroids
     *   [2-7]  3 × (minSpeed, maxSpeed)
     *   [8]    minTurretDelay
     *   [9]    maxTurretDelay
     *   [10]   turretVariantChance
     * </pre>
     * Each speed is shifted left by 10 for
     * fixed-point representation. In mode 1, colourCount and randomColour are
     * read from two more resources.
     *
     * @param stageIndex index of the stage to load
     */
    private static void loadLevelData(int stageIndex) {
        int field = 0;
        // Each stage owns 11 consecutive text ids. Stage 2 starts at 1627455744 + 22, and the
        // reads below must follow the same order as the layout above.
        int rid = 1627455744 + stageIndex * 11;
        int row = 0;

        // Load all 11 text resources into the resource buffer.
        for (int i = 0; i < 11; i++) {
            ResourceLoader.pushPending(rid + i);
        }
        ResourceLoader.flushPending();

        GameStats.minAsteroids = readInt(rid++);
        GameStats.maxAsteroids = readInt(rid++);
        int asteroidsValue = MathUtil.randomBetween(GameStats.minAsteroids, GameStats.maxAsteroids);
        // The spawned entity count is scaled by difficulty with integer division. Example: 10 at
        // hard gives 10*120/100 = 12, and at easy 10*75/100 = 7.
        GameStats.asteroidCount = asteroidsValue * difficultyPercents[difficulty] / 100;
        // At least one entity is always spawned, even when scaling rounds down to 0 or the text
        // value is 0 or negative.
        GameStats.asteroidCount = Math.max(1, GameStats.asteroidCount);

        // 3 min + max speed pairs (fixed-point << 10).
        for (int i = 0; i < 3; i++) {
            GameStats.minSpeeds[i] = (readInt(rid++)) << 10;
            // The shift binds looser than the addition, so the stage bonus is added before
            // converting to fixed point. Example: a text value of 2 at stageNumber 23 gives 2 +
            // 4*2 = 10, stored as 10 << 10 = 10240.
            GameStats.maxSpeeds[i] = (readInt(rid++)) + 4 * (stageNumber / 10) << 10;
        }

        GameStats.minTurretDelay = readInt(rid++);
        GameStats.maxTurretDelay = readInt(rid++);
        GameStats.turretVariantChance = readInt(rid);

        ResourceLoader.releaseDeferred();

        if (gameMode == 1) {
            // Mode 1 has two extra values per stage in a separate id range. Stage 3 uses base + 6
            // and base + 7.
            int base2 = 1627521390 + stageIndex * 2;
            for (int i = 0; i < 2; i++) {
                ResourceLoader.pushPending(base2 + i);
            }
            ResourceLoader.flushPending();
            GameStats.colourCount = readInt(base2++);
            // Only the exact text value 1 counts as random; any other number reads as false.
            GameStats.randomColour = readInt(base2) == 1;
            ResourceLoader.releaseDeferred();
        }
    }

    /* ----------------------------------------------------------------
       Vector Operations (delegates to VecMath static methods)
       ---------------------------------------------------------------- */

    /**
     * Wrap a 2D point around the map bounds (fixed-point).
     */
    public static void clampToBounds(int[] pos) {
        if (pos[0] > scrollMaxX) {
            // Wrapping adds or subtracts one span. Example: scrollMaxX 245760 and x 246000 give
            // 240, and x -100 gives 245660. Overshoots larger than one span are not fully wrapped.
            pos[0] = 0 + (pos[0] - scrollMaxX);
        }
        if (pos[0] < 0) {
            pos[0] = scrollMaxX + pos[0];
        }
        if (pos[1] > scrollMaxY) {
            pos[1] = 0 + (pos[1] - scrollMaxY);
        }
        if (pos[1] < 0) {
            pos[1] = scrollMaxY + pos[1];
        }
    }

    /** Set vec from angle, scale it by speed and flip its Y component. */
    public static void rotateVector(int[] vec, int angle, int speed) {
        VectorMath.fromAngle(vec, angle);
        VectorMath.scale(vec, vec, speed);
        // The Y component is negated to turn an upward angle into screen coordinates, where y
        // grows downward.
        vec[1] = -vec[1];
    }

    /* ----------------------------------------------------------------
       Core Update Pipeline
       ---------------------------------------------------------------- */

    /**
     * Advance all moving objects by one timestep and run the swept
     * collision checks between them:
     * <ol>
     *   <li>Store pre-move and post-move bounds of homing shots</li>
     *   <li>Update ship + centre offset</li>
     *   <li>Update turret + its shots</li>
     *   <li>Mode 2: iterate actor slots with collision sweeps</li>
     *   <li>Iterate entities with collision checks</li>
     *   <li>Turret collisions</li>
     * </ol>
     *
     * @param dt timestep in ms
     */
    private static void updateCollisions(int dt) {
        int shipHitRadius = 0;
        int timeOverride = 0;
        int turretHitRadius = 0;

        // shotHitRadius is passed as the shot-side parameter in every sweep test involving a homing
        // or turret shot.
        int shotHitRadius = HomingShots.getShotRadius();

        // ---- Store pre-move bounds + run homing shots ----
        for (int i = 0; i < 30; i++) {
            int[] entity;
            int[] gameEvent = GameEngine.shots[i];
            HomingShots.unregisterShot(gameEvent, true);
            entity = gameEvent;
            if (entity[6] != 0) {
                // Store pre-move position pair.
                IntPairBuffer.saveCoords(entity);
                // Homing shots are moved here only to record their swept path. The position is
                // restored afterwards, and the real move happens later in updateShot.
                VectorMath.copy(entityPrevBounds[i][0], entity);
                // Move shot.
                HomingShots.moveShot(entity, dt, true);
                // Store post-move position pair.
                VectorMath.copy(entityPrevBounds[i][1], entity);
                // Restoring the coordinates keeps this pass free of side effects on shot
                // positions.
                IntPairBuffer.restoreCoords(entity);
            }
        }

        // ---- Update ship + centre offset ----
        GameEngine.clearEvent();
        // The ship position is saved in velocity so steer() can be run tentatively; it is restored
        // after the post-move bounds are taken.
        VectorMath.copy(GameEngine.velocity, GameEngine.shipPosition);

        // Compute the centre offset from the ship heading vector.
        centreOffset = GameEngine.getShipHeadingVector();

        // shipHitRadius is passed as the ship's own parameter in every sweep test against the ship
        // below.
        shipHitRadius = GameEngine.getShipRadius();
        VectorMath.copy(playerBounds[0], GameEngine.shipPosition);
        GameEngine.steer(dt);
        VectorMath.copy(playerBounds[1], GameEngine.shipPosition);

        // Compute ship velocity direction.
        VectorMath.subtract(GameEngine.shipVelocity, playerBounds[1], playerBounds[0]);
        // The ship is put back where it started. The move is replayed later by the event or update
        // code, with shipVelocity holding the displacement.
        VectorMath.copy(GameEngine.shipPosition, GameEngine.velocity);

        // Apply the centre offset to both player bounds.
        addVectors(playerBounds[0], playerBounds[0], centreOffset);
        addVectors(playerBounds[1], playerBounds[1], centreOffset);

        // ---- Update turret + shots ----
        if (Turret.active) {
            Turret.clearTarget();
            VectorMath.copy(Turret.velocity, Turret.position);
            turretHitRadius = Turret.getRadius();
            VectorMath.copy(companionBounds[0], Turret.position);
            Turret.moveBy(dt);
            VectorMath.copy(companionBounds[1], Turret.position);
            // The same save, move and restore pattern as the ship: the turret keeps its position
            // and only the bounds record the motion.
            VectorMath.copy(Turret.position, Turret.velocity);
            addVectors(companionBounds[0], companionBounds[0], centreOffset);
            addVectors(companionBounds[1], companionBounds[1], centreOffset);

            for (int i = 0; i < 3; i++) {
                int[] firedWeapon = Turret.projectiles[i];
                HomingShots.unregisterShot(firedWeapon, false);
                // Skip dead shots.
                if (firedWeapon[6] != 0) {
                    // Store pre-move position pair.
                    IntPairBuffer.saveCoords(firedWeapon);
                    VectorMath.copy(companionPrevBounds[i][0], firedWeapon);
                    // Move shot.
                    HomingShots.moveShot(firedWeapon, dt, false);
                    // Store bounds pair.
                    VectorMath.copy(companionPrevBounds[i][1], firedWeapon);
                    IntPairBuffer.restoreCoords(firedWeapon);
                }
            }
        }

        // ---- Mode 2: iterate actor slots ----
        if (gameMode == 2) {
            for (int i = 0; i < 5; i++) {
                if (ActorPool.slotActive[i]) {
                    // Move the slot, recording sweep start and end, then restore its position.
                    VectorMath.copy(ActorPool.slotVel[i], ActorPool.slotPos[i]);
                    VectorMath.copy(sweepStart, ActorPool.slotPos[i]);
                    ActorPool.moveSlot(i, dt);
                    VectorMath.copy(sweepEnd, ActorPool.slotPos[i]);
                    VectorMath.copy(ActorPool.slotPos[i], ActorPool.slotVel[i]);
                    boolean hit = SweepCollision.sweepCollide(playerBounds[0], playerBounds[1],
                            sweepStart, sweepEnd, shipHitRadius, ActorPool.radius, dt);
                    int hitTime = SweepCollision.hitFraction;
                    if (hit) {
                        GameEngine.scheduleEvent(hitTime, 4, ActorPool.slotIndex[i]);
                        // After the first actor slot hits the ship, the loop stops, so at most one
                        // slot event is scheduled per pass.
                        break;
                    }
                }
            }
        }

        // ---- Iterate entities ----
        for (int i = 0; i < 30; i++) {
            int[] entity;
            // Field 8 marks an entity slot as live; slots with 0 take no part in collisions.
            if ((entity = entityData[i])[8] == 0) {
                continue;
            }
            // In mode 1 levels 1 and 3, entities with field 11 set to 1 are excluded from all
            // collision tests.
            if (gameMode == 1 && (currentLevel == 1 || currentLevel == 3) && entity[11] == 1) {
                continue;
            }

            // Move the entity, recording sweep start and end.
            IntPairBuffer.saveCoords(entity);
            VectorMath.copy(sweepStart, entity);
            CarSprites.moveSprite(entity, dt);
            VectorMath.copy(sweepEnd, entity);
            IntPairBuffer.restoreCoords(entity);

            int radius = CarSprites.radiusOf(entity);

            // -- Ship vs entity --
            boolean hit = SweepCollision.sweepCollide(playerBounds[0], playerBounds[1],
                    sweepStart, sweepEnd, shipHitRadius, radius, dt);
            int hitTime = SweepCollision.hitFraction;
            if (hit) {
                GameEngine.scheduleEvent(hitTime, 0, entity);
                // This break leaves the whole entity loop, so after a ship hit no later entity is
                // tested against shots or the turret in this pass.
                break;
            }

            // -- Homing shot vs entity --
            for (int j = 0; j < 30; j++) {
                int[] otherEntity;
                // Only shots whose field 15 is -1 are tested against entities. In the mode 2
                // cleanup below, that value marks a shot with no parent.
                if ((otherEntity = GameEngine.shots[j])[6] != 0 && otherEntity[15] == -1) {
                    hit = SweepCollision.sweepCollide(entityPrevBounds[j][0], entityPrevBounds[j][1],
                            sweepStart, sweepEnd, shotHitRadius, radius, dt);
                    hitTime = SweepCollision.hitFraction;
                    if (hit) {
                        HomingShots.registerShot(otherEntity, hitTime, 0, entity, true);
                        // Each entity registers at most one homing-shot hit per pass.
                        break;
                    }
                }
            }

            // -- Turret vs entity --
            if (Turret.active) {
                hit = SweepCollision.sweepCollide(companionBounds[0], companionBounds[1],
                        sweepStart, sweepEnd, turretHitRadius, radius, dt);
                hitTime = SweepCollision.hitFraction;
                if (hit) {
                    Turret.offerTarget(hitTime, 0, entity);
                    // A turret hit on an entity also ends the entity loop for this pass.
                    break;
                }

                // -- Turret shot vs entity --
                for (int k = 0; k < 3; k++) {
                    int[] firedWeapon;
                    if ((firedWeapon = Turret.projectiles[k])[6] != 0) {
                        hit = SweepCollision.sweepCollide(companionPrevBounds[k][0], companionPrevBounds[k][1],
                                sweepStart, sweepEnd, shotHitRadius, radius, dt);
                        hitTime = SweepCollision.hitFraction;
                        if (hit) {
                            HomingShots.registerShot(firedWeapon, hitTime, 0, entity, false);
                            break;
                        }
                    }
                }
            }
        }

        // ---- Turret collisions ----
        if (!Turret.finished && Turret.active) {
            boolean hitTurret = false;
            int hitT = 0;

            // Ship vs turret.
            if (!GameEngine.dying && GameEngine.active) {
                // Ship tests run only while the ship is active and not dying, so a dying ship
                // cannot collide again.
                hitTurret = SweepCollision.sweepCollide(playerBounds[0], playerBounds[1],
                        companionBounds[0], companionBounds[1], shipHitRadius, turretHitRadius, dt);
                hitT = SweepCollision.hitFraction;
            }
            if (hitTurret) {
                GameEngine.scheduleEvent(hitT, 1, Turret.position);
                Turret.offerTarget(hitT, 3, GameEngine.shipPosition);
                // When the ship hits the turret, both sides are notified and the remaining turret
                // checks are skipped this pass.
                return;
            }

            // Homing shot vs turret.
            for (int i = 0; i < 30; i++) {
                int[] asteroid;
                if ((asteroid = GameEngine.shots[i])[6] != 0 && asteroid[15] == -1) {
                    hitTurret = SweepCollision.sweepCollide(entityPrevBounds[i][0], entityPrevBounds[i][1],
                            companionBounds[0], companionBounds[1], shotHitRadius, turretHitRadius, dt);
                    hitT = SweepCollision.hitFraction;
                    if (hitTurret) {
                        Turret.offerTarget(hitT, 2, asteroid);
                        HomingShots.registerShot(asteroid, hitT, 1, Turret.position, true);
                        break;
                    }
                }
            }

            // Turret shot vs ship.
            if (!GameEngine.dying && GameEngine.active) {
                for (int i = 0; i < 3; i++) {
                    int[] firedWeapon;
                    if ((firedWeapon = Turret.projectiles[i])[6] != 0) {
                        hitTurret = SweepCollision.sweepCollide(companionPrevBounds[i][0], companionPrevBounds[i][1],
                                playerBounds[0], playerBounds[1], shotHitRadius, shipHitRadius, dt);
                        hitT = SweepCollision.hitFraction;
                        if (hitTurret) {
                            GameEngine.scheduleEvent(hitT, 2, firedWeapon);
                            HomingShots.registerShot(firedWeapon, hitT, 3, GameEngine.shipPosition, false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /* ----------------------------------------------------------------
       Main Game Update — called every tick
       ---------------------------------------------------------------- */

    /**
     * Tick the entire game world at the given timestep.
     * <p>
     * Reads the input flags into the key-state array, handles the
     * debug keys, then runs the full update pipeline and clears the
     * key states.
     *
     * @param dtMs delta time in milliseconds since last tick
     */
    public static void updateGame(int dtMs) {
        // ---- Read input flags → key-state array ----
        keyPressed[0] = GameController.consumeInputFlag(16) || GameController.consumeInputFlag(0x8000);
        // Index 0 combines two input flags; indices 1-4 consume one-shot presses, while 5-8 read
        // flags that stay visible.
        keyPressed[1] = GameController.consumeInputFlag(64);
        keyPressed[2] = GameController.consumeInputFlag(32);
        keyPressed[3] = GameController.consumeInputFlag(256);
        keyPressed[4] = GameController.consumeInputFlag(128);
        keyPressed[5] = GameController.hasVisibleFlag(64);
        keyPressed[6] = GameController.hasVisibleFlag(32);
        keyPressed[7] = GameController.hasVisibleFlag(256);
        keyPressed[8] = GameController.hasVisibleFlag(128);

        // ---- Toggle and debug keys ----
        if (GameController.consumeInputFlag(512)) {
            // Each press flips fireHeld; it does not hold while the key is down.
            GameEngine.fireHeld = !GameEngine.fireHeld;
        }
        if (GameController.cheatsEnabled && GameController.consumeInputFlag(1024)) {
            GameController.spareFlagB = true;
        }
        if (GameController.cheatsEnabled && GameController.consumeInputFlag(0x20000)) {
            GameController.spareFlagB = false;
        }
        if (GameController.cheatsEnabled && GameController.spareFlagB && GameController.consumeInputFlag(2048)) {
            // Purge all entities.
            for (int i = 0; i < 30; i++) {
                // Setting field 8 to 0 deactivates every entity slot at once.
                entityData[i][8] = 0;
            }
        }
        if (GameController.cheatsEnabled && GameController.spareFlagB && gameMode == 2) {
            // Cycle the debug power-up type and trigger the radial shot.
            if (GameController.consumeInputFlag(0x100000)) {
                // debugDropType cycles through the seven power-up types.
                debugDropType = (debugDropType + 1) % 7;
            }
            if (GameController.consumeInputFlag(8192)) {
                GameEngine.activateRadial();
            }
        }

        // ---- Update all effect slots ----
        for (int i = 0; i < 10; i++) {
            EffectSlots.updateEffect(effectData[i], dtMs);
        }

        // ---- Core pipeline ----
        updateCollisions(dtMs);
        GameEngine.handleEvents(dtMs);
        Turret.fire(dtMs);
        if (gameMode == 2) {
            SpriteLayers.updateAll(dtMs);
            EffectPool.updateEffects(dtMs);
        }
        for (int i = 0; i < 30; i++) {
            HomingShots.updateShot(GameEngine.shots[i], dtMs, HomingShots.slotSprite[i], true);
        }
        GameEngine.update(dtMs);

        // Mode 2: inactivate shots whose parent is inactive.
        if (gameMode == 2 && GameEngine.currentWeapon == 1) {
            for (int i = 0; i < 30; i++) {
                int parentIdx = GameEngine.shots[i][15];
                int[] child = GameEngine.shots[i];
                // Field 15 is used directly as an index into asteroids, so any value other than -1
                // must lie in 0..29.
                if (parentIdx != -1 && GameEngine.shots[parentIdx][6] == 0) {
                    // Clearing field 6 removes the child from the next collision pass, which tests
                    // field 6 first.
                    child[6] = 0;
                }
            }
        }

        // ---- Update entities ----
        for (int i = 0; i < 30; i++) {
            CarSprites.updateSprite(entityData[i], dtMs);
        }
        for (int i = 0; i < 3; i++) {
            HomingShots.updateShot(Turret.projectiles[i], dtMs, HomingShots.companionSprites[i], false);
        }
        Turret.update(dtMs);
        Turret.tickMove(dtMs);
        if (gameMode == 1 && currentLevel == 3) {
            SpawnDirector.update(dtMs);
        }
        GameScreen.update(dtMs);

        // ---- Clear virtual keys ----
        clearKeyStates();
    }

    /* ----------------------------------------------------------------
       Main Game Render — called every tick
       ---------------------------------------------------------------- */

    /**
     * Render the game world to the screen.
     * <p>
     * Draws the background (or a fill), then in order: the director
     * overlay, game engine, entity pool, effect slots, turret, mode 2
     * sprite layers and effects, and the screen overlay.
     *
     * @param g graphics context
     */
    public static void render(Graphics g) {
        if (background != null) {
            background.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Without a background, the screen is filled instead so the previous frame never shows
            // through.
            ScreenFill.fillScreen(g, 0);
        }

        // Mode 1 level 3: director overlay.
        if (gameMode == 1 && currentLevel == 3) {
            SpawnDirector.render(g);
        }

        int x = 0;

        // Game engine.
        GameEngine.render(g);

        // Entity pool.
        for (int i = 0; i < 30; i++) {
            CarSprites.drawSprite(entityData[i], g);
        }

        // Effect particles.
        for (int i = 0; i < 10; i++) {
            EffectSlots.drawEffect(effectData[i], g);
        }

        // Turret effects.
        for (int i = 0; i < 2; i++) {
            Turret.render(g);
        }

        // Mode 2: sprite layers + effects.
        if (gameMode == 2) {
            SpriteLayers.paintAll(g);
            EffectPool.drawEffects(g);
        }

        // Screen overlay.
        GameScreen.draw(g);
    }

    /* ----------------------------------------------------------------
       Timeouts
       ---------------------------------------------------------------- */

    /**
     * Start a 3-second countdown once no entity slot is active; the
     * countdown waits while the turret is active. Returns true when done.
     *
     * @param dtMs elapsed milliseconds since last tick
     * @return true when the pause countdown completes
     */
    public static boolean checkPauseTimeout(int dtMs) {
        if (!pauseActive) {
            for (int i = 0; i < 30; i++) {
                // The countdown starts only once no slot has field 8 equal to 1.
                if (entityData[i][8] == 1) {
                    return false;
                }
            }
            pauseActive = true;
            pauseTimer = 0;
        }
        // While the turret is active the countdown is held, and pauseTimer does not advance.
        if (pauseActive && Turret.active) {
            return false;
        }

        pauseTimer += dtMs;
        // The check is strictly greater than, so the countdown ends on the first tick past 3000
        // ms. pauseActive is reset so a new countdown can start.
        if (pauseTimer > 3000) {
            pauseActive = false;
            return true;
        }
        return false;
    }

    /**
     * Timeout countdown: starts when GameScreen has no attempts left
     * and ship is not dying. Returns true when 3 seconds elapse.
     */
    public static boolean checkCountdownTimeout(int dtMs) {
        // A dying ship freezes the countdown without resetting it.
        if (GameEngine.dying) {
            return false;
        }
        if (!countdownActive) {
            // The countdown starts only when attemptsLeft is 0 or below.
            if (GameScreen.attemptsLeft >= 1) {
                return false;
            }
            countdownActive = true;
            countdownTimer = 0;
        }

        countdownTimer += dtMs;
        if (countdownTimer > 3000) {
            countdownActive = false;
            return true;
        }
        return false;
    }
}
