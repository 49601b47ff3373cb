/*
 * Reads size consecutive ints from a DataInput into a new array, in stream order.
 */
import java.io.DataInput;
import java.io.IOException;

public final class IntArrayReader {
  public static int[] readIntArray(DataInput in, int size)
      throws IOException {
    int[] arr = new int[size];

    for (int i = 0; i < size; i++) {
      arr[i] = in.readInt();
    }

    return arr;
  }
}
