public final class ChunkLoader {
  /**
   * Builds a frame image straight from the raw resource bytes.
   */
  private static FrameImage fromBytes(byte[] data) {
    return new FrameImage(data);
  }

  /**
   * The patch is spliced in at byte 41 only while the image is decoded, then the caller's array is
   * put back unchanged.
   */
  private static FrameImage fromBytesPatched(byte[] data, byte[] patch) {
    byte[] overlay = new byte[patch.length];

    // back up the original bytes at offset 41
    System.arraycopy(data, 41,
      overlay, 0,
      patch.length);

    // replace with patch
    System.arraycopy(patch, 0,
      data, 41,
      patch.length);

    FrameImage img = fromBytes(data);
    
    // restore the original bytes
    System.arraycopy(overlay, 0,
      data, 41,
      patch.length);
    
    return img;
  }

  public static FrameImage loadResource(int id) {
    // ids of this type name a pair: base image and patch
    if (ResourceLoader.typeOf(id) == 100663296) {
      int rId = ResourceLoader.indexOf(id);
      return loadResourcePair(
        StringUtils.readIntAt("\0\0", rId),
        StringUtils.readIntAt("\0\0", rId + 1));
    }

    return fromBytes(ResourceLoader.loadBytes(id));
  }

  private static FrameImage loadResourcePair(int id, int id1) {
    return fromBytesPatched(ResourceLoader.loadBytes(id), ResourceLoader.loadBytes(id1));
  }
}
