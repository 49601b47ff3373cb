/**
 * Plain per-frame arrays of animation parts: images, offsets, sizes, flags, ids, types and counts.
 */
public final class FrameGroup {

	public int[] partCount;

	public short[][] partX;

	public short[][] partY;

	public short[][] partW;

	public short[][] partH;

	public byte[][] partFlags;

	public FrameImage[][] partImages;

	public short[][] partIds;

	public byte[][] partTypes;
}
