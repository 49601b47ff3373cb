/*
 * Keeps nine rows of five high scores, one row per mode * 3 + difficulty, each ordered from best
 * at slot 0 down to slot 4. qualifies and insertScore work on the current row.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScoreTable {
  private static int[][] scores = new int[9][5];

  public static int bestIndex;
  private static String host = "msdev";

  static {
    new StringBuffer()
        .append("http://")
        .append(host)
        .append(".scores.example/connectx/in")
        .toString();
    
    entryCount = 0;
    online = false;
  }

  public static int entryCount;
  
  public static boolean sendingScores;
  public static boolean online;

  public static void load(DataInputStream in)
      throws IOException {
    entryCount = in.readInt();

    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 5; j++) {
        scores[i][j] = in.readInt();
      }
    }
  }

  /**
   * Writes in the same order that load reads: the count first, then 45 ints row by row.
   */
  public static void save(DataOutputStream out)
      throws IOException {
    out.writeInt(entryCount);

    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 5; j++) {
        out.writeInt(scores[i][j]);
      }
    }
  }

  public static void clear() {
    for (int i = 0; i < 9; i++) {
      for (int j = 0; j < 5; j++) {
        scores[i][j] = 0;
      }
    }
  }

  public static boolean qualifies(int score) {
    int scoreIndex =
        (GameWorld.gameMode *
         3 +
         GameWorld.difficulty);

    // require beating last score
    if (score > scores[scoreIndex][4]) {
      return true;
    }

    return false;
  }

  public static void insertScore(int score) {
    int scoreIndex =
        (GameWorld.gameMode *
         3 +
         GameWorld.difficulty);

    int index = findInsertIndex(score);

    // Shifting from slot 4 down to index drops the old slot 4. For example, inserting 600 into the
    // row {900,700,500,300,100} gets index 2 from findInsertIndex, and the row becomes
    // {900,700,600,500,300}.
    for (int i = 4; i > index; i--) {
      scores[scoreIndex][i] =
          scores[scoreIndex][i != 0 ? i - 1 : 0];
    }

    scores[scoreIndex][index] = score;
  }

  private static int findInsertIndex(int score) {
    int scoreIndex =
        (GameWorld.gameMode *
         3 +
         GameWorld.difficulty);

    for (int i = 4; i > 0; i--) {
      // A score equal to an existing one goes below it, because it must be strictly greater than
      // the lower slot and no more than the upper one.
      if ((score > scores[scoreIndex][i]) &&
          (score <= scores[scoreIndex][i != 0 ? i - 1 : 0])) {
        return i;
      }
    }

    return 0;
  }

  /**
   * Returns the row array itself, so writes through it change the table.
   */
  public static int[] getRow(int mode) {
    return scores[mode];
  }
}
