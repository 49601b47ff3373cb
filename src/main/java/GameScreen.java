/*
 * Keeps the in-game HUD as static state (score, hit tallies, attempts and two timers that drive
 * blinking cues) and paints it each frame. init must run before update or draw, because it creates
 * the sprites, wraps the message text and sets hudFont; it also calls reset, which puts score,
 * attempts and timers back to their starting values. Game code reports hits through recordHit,
 * which turns score milestones into extra attempts, and nextAttempt restarts the message blink.
 * update advances the timers and sprites by the elapsed milliseconds, and draw reads all of this
 * state, branching on GameWorld.gameMode.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    public static int[] hitCounts = new int[3];
    /**
     * One color per progress-bar segment, left to right; the array length (4) sets the segment
     * count and the rounding used by drawProgressBar.
     */
    public static final int[] barColors = new int[]{
            16724736,
            16737792,
            16763904,
            16776960
    };
    public static AnimatedSprite comboSprite;
    public static FrameImage hudSprite;
    public static AnimatedSprite weaponSprite;
    public static BitmapFont hudFont;
    /**
     * Result of wrapText: row 0 holds the text's chars, and rows 1 to 3 hold each wrapped line's
     * start, length and width, one char per line.
     */
    public static char[][] messageLines;
    public static boolean messageShown = false;
    public static int retryCount;
    public static int score;
    public static int attemptsLeft;
    /**
     * Milliseconds since the extra-attempt cue began; 5000 or more means idle, so the 5001 set by
     * reset starts it idle, and blinkTimer follows the same rule for the message.
     */
    public static int cueTimer;
    public static int offsetX;
    public static int offsetY;
    public static int blinkTimer;

    public static void init() {
        if (weaponSprite == null) {
            weaponSprite = GameWorld.createActor();
        }

        // Wrapped once to screen width with the secondary font; later draws reuse the line table.
        if (messageLines == null) {
            String rawText = ResourceLoader.loadString(1644102117);
            messageLines = GameController.secondaryFont.wrapText(rawText, GameController.screenWidth);
        }

        if (comboSprite == null) {
            comboSprite = GameWorld.createActor();
        }

        reset();
        hudFont = GameController.defaultFont;
        if (hudSprite == null) {
            hudSprite = ChunkLoader.loadResource(1644364177);
        }
    }

    public static void nextAttempt() {
        retryCount++;
        int maxRetries = GameWorld.gameMode == 2 ? 3 : 1;
        // Retries clamp at the mode's maximum, and once clamped blinkTimer is left alone, so the
        // message is not shown again.
        if (retryCount > maxRetries) {
            retryCount = maxRetries;
        } else {
            blinkTimer = 0;
        }
    }

    private static void reset() {
        score = 0;

        for (int i = 0; i < 3; i++) {
            hitCounts[i] = 0;
        }

        messageShown = false;
        retryCount = 0;
        blinkTimer = 5001;
        // Mode 2 starts with one attempt and the other modes with three; the HUD shows
        // attemptsLeft - 1 as the remaining stock.
        attemptsLeft = GameWorld.gameMode == 2 ? 1 : 3;
        cueTimer = 5001;
        GameEngine.lastScoreKey = -1;
        GameEngine.comboLevel = 1;
        if (comboSprite != null) {
            comboSprite.setModel(null, 1, false, 0);
        }
    }

    public static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    public static void update(int deltaMs) {
        // Both timers count up only while below 5000, so they stop at the first value at or above
        // it, which ends the blinking.
        if ((GameWorld.gameMode == 2 || GameWorld.gameMode == 1) && blinkTimer < 5000) {
            blinkTimer += deltaMs;
        }

        if (cueTimer < 5000) {
            cueTimer += deltaMs;
        }

        if (GameWorld.gameMode == 1) {
            comboSprite.advance(deltaMs);
        }

        if (GameWorld.gameMode == 2 && GameEngine.currentWeapon != 7) {
            weaponSprite.advance(deltaMs);
        }

    }

    private static void drawProgressBar(Graphics g) {
        // Half the screen width, rounded down to a multiple of the segment count: a 240-pixel
        // screen gives 120, so each of the 4 segments is 30 pixels wide and covers 25 percent.
        int barLength = (GameController.screenWidth >> 1) - (GameController.screenWidth >> 1) % barColors.length;
        int barX = GameController.screenWidth >> 2;
        int barY = GameController.screenHeight - hudSprite.height - 8;
        int segmentSize = 100 / barColors.length;

        int cursorX = barX;
        for (int segmentIndex = 0; segmentIndex < barColors.length; segmentIndex++) {
            g.setColor(barColors[segmentIndex]);
            int segmentLength = barLength / barColors.length;
            // The first segment that health does not fill is drawn partly and the loop stops: at
            // 60 percent, two full segments are drawn, then (60 - 50) * 30 / 25 = 12 pixels, 72 in
            // total.
            if (GameEngine.healthPercent < (segmentIndex + 1) * segmentSize) {
                g.fillRect(cursorX, barY, (GameEngine.healthPercent - segmentIndex * segmentSize) * segmentLength / segmentSize, 8);
                break;
            }

            g.fillRect(cursorX, barY, segmentLength, 8);
            cursorX += segmentLength;
        }

        g.setColor(16777215);
        g.drawRect(barX, barY, barLength, 8);
        // The icon is centred horizontally on barX and vertically on the 8-pixel bar.
        hudSprite.draw(g, barX, barY - (hudSprite.height - 8 >> 1), Graphics.TOP | Graphics.HCENTER);
    }

    public static void draw(Graphics g) {
        Object hudCursor = null;
        BitmapFont hudRenderer = hudFont;
        if (GameWorld.countdownActive) {
            GameController.defaultFont.drawStringClipped(g, MenuFlow.subtitleText, GameController.screenWidth >> 1, GameController.screenHeight >> 1, 0, 0, GameController.screenWidth, GameController.screenHeight, Graphics.TOP | Graphics.HCENTER);
        }

        hudRenderer.drawStringClipped(g, String.valueOf(GameWorld.stageNumber + 1), GameController.screenWidth >> 1, 3, 0, 0, GameController.screenWidth, GameController.screenHeight, Graphics.TOP | Graphics.HCENTER);
        if (GameWorld.gameMode == 2) {
            int verticalOffset = (ActorPool.size >> 1) + 2;
            weaponSprite.render(g, verticalOffset + 2 - 2, verticalOffset);
            String levelLabel = String.valueOf(GameEngine.weaponLevels[GameEngine.currentWeapon] + 1);
            hudRenderer.drawStringClipped(g, levelLabel, ActorPool.size + 2 + 2, verticalOffset - (hudRenderer.lineHeight >> 1), 0, 0, GameController.screenWidth, GameController.screenHeight);
            drawProgressBar(g);
        } else if (GameWorld.gameMode == 1) {
            if (comboSprite.frameState != null && comboSprite.frameState[0][0] != 0) {
                comboSprite.render(g, offsetX, offsetY);
            }

            if (GameWorld.currentLevel == 1) {
                drawProgressBar(g);
            }
        }

        String scoreText = String.valueOf(score);
        // Right-aligned with a 2-pixel margin, measured with the same font that draws it.
        hudRenderer.drawStringClipped(g, scoreText, GameController.screenWidth - hudRenderer.stringWidth(scoreText) - 2, 3, 0, 0, GameController.screenWidth, GameController.screenHeight);
        if (GameWorld.gameMode != 2) {
            String stockText = String.valueOf(Math.max(0, attemptsLeft - 1));
            int digitWidth = hudRenderer.charWidth('9');
            int digitCount = stockText.length();
            int clusterWidth = 0;
            clusterWidth = 0;
            clusterWidth = 0;
            int stockOriginX = 2 + hudSprite.width + 2;
            // While the cue runs, the icon shows for 500 ms and hides for 500 ms; cueTimer 700
            // gives 1, so it is hidden.
            if (cueTimer >= 5000 || cueTimer / 500 % 2 == 0) {
                hudSprite.draw(g, 2, 2, Graphics.TOP | Graphics.LEFT);
            }

            hudRenderer.drawStringClipped(g, stockText, stockOriginX, 2 + (hudSprite.height - hudRenderer.lineHeight >> 1), 0, 0, GameController.screenWidth, GameController.screenHeight);
        }

        if ((GameWorld.gameMode == 2 || GameWorld.gameMode == 1) && blinkTimer < 5000) {
            messageShown = true;
            int y = messageLines[1].length;
            // Leaves one blank line height below the last wrapped line at the bottom of the
            // screen.
            int drawY = GameController.screenHeight - GameController.secondaryFont.lineHeight * y - GameController.secondaryFont.lineHeight;
            int alignGuide = 1;
            int anchor = 20;
            // When paused, anchor 24 (TOP | RIGHT) at the screen's right edge right-aligns the
            // lines; otherwise 20 (TOP | LEFT) draws them from x = 1.
            if (GameCanvas.paused) {
                alignGuide = GameController.screenWidth;
                anchor = 24;
            }

            if (blinkTimer / 500 % 2 == 0) {
                for (int lineIndex = 0; lineIndex < y; lineIndex++) {
                    GameController.secondaryFont.drawCharsClipped(g, messageLines[0], messageLines[1][lineIndex], messageLines[2][lineIndex], alignGuide, drawY, 0, 0, GameController.screenWidth, GameController.screenHeight, anchor);
                    drawY += GameController.secondaryFont.lineHeight;
                }
            }
        }

    }

    public static void recordHit(int awardPoints, int typeIndex) {
        hitCounts[typeIndex]++;
        addScore(awardPoints);
    }

    private static void addScore(int points) {
        int previousMilestone = score / 10000;
        score += points;
        int currentMilestone = score / 10000;
        // A bonus attempt is granted only when score crosses a multiple of 10000, and only once
        // per call: 9800 + 500 gives one, and 9000 + 12000 also gives just one.
        if (GameWorld.gameMode != 2 && currentMilestone > previousMilestone) {
            attemptsLeft++;
            cueTimer = 0;
        }

    }

    public static int getScore() {
        return score;
    }
}
