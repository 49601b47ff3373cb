/*
 * Updates and draws the five ActorPool slots in index order, and holds tipIndex, the type last set
 * by a pickup or weapon change, and shotSpacing, the gap between shots in a volley.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteLayers
{

	public SpriteLayers()
	{
	}

	public static void updateAll(int delta)
	{
		for (int i = 0; i < 5; i++)
		{
			ActorPool.updateSlot(i, delta);
		}

	}

	public static void paintAll(Graphics g)
	{
		for (int i = 0; i < 5; i++)
		{
			ActorPool.drawSlot(i, g);
		}

	}

	/**
	 * Entries are picked by the type value used as tipIndex.
	 */
	public static final int spriteIds[] =
	{
		1644102121, 1644102122, 1644102125, 1644102127, 1644102126, 1644102123, 1644102124
	};
	public static int tipIndex;
	public static int shotSpacing;
}
