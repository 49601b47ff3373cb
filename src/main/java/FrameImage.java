/*
 * Wraps an image, or a rectangle of an image, and draws it with an optional sprite transform and a
 * fixed draw offset. The region constructor shares the source image and marks the copy as clipped.
 * Clipped images are always drawn through drawRegion, and unclipped images use drawImage only
 * while no transform is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class FrameImage {

	public int width;
	public int height;
	public int srcX;
	public int srcY;
	private boolean clipped = false;
	private Image image;
	private int transform = Sprite.TRANS_NONE;
	public int offsetX;
	public int offsetY;

	/**
	 * srcX and srcY stay 0, so the region path covers the whole image once a transform is set.
	 */
	public FrameImage(byte[] data) {
		image = Image.createImage(data, 0, data.length);
		height = image.getHeight();
		width = image.getWidth();
		clipped = false;
	}

	public FrameImage(FrameImage source, int x, int y, int w, int h) {
		height = h;
		width = w;
		image = source.image;
		srcX = x;
		srcY = y;
		clipped = true;
	}

	// Maps the first set flag bit to a sprite transform; unknown flags leave it unchanged
	public final void setTransform(int p) {
		// Lower bits win when several are set: 6 fails the 1 test and passes the 2 test, so it
		// gives TRANS_MIRROR_ROT180.
		if (p == 0)
			transform = Sprite.TRANS_NONE;
		else if ((p & 1) != 0)
			transform = Sprite.TRANS_MIRROR;
		else if ((p & 2) != 0)
			transform = Sprite.TRANS_MIRROR_ROT180;
		else if ((p & 4) != 0)
			transform = Sprite.TRANS_ROT90;
		else if ((p & 8) != 0)
			transform = Sprite.TRANS_ROT180;
		else if ((p & 0x10) != 0)
			transform = Sprite.TRANS_ROT270;
		else
			return;
	}

	public final void draw(Graphics g, int x, int y, int anchor) {
		x += offsetX;
		y += offsetY;
		if (!clipped && transform == Sprite.TRANS_NONE)
			g.drawImage(image, x, y, anchor);
		else
			g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	/**
	 * Uses the caller's source rectangle together with the stored transform.
	 */
	public final void drawRegion(Graphics g, int sx, int sy, int sw, int sh, int x, int y, int anchor) {
		x += offsetX;
		y += offsetY;
		g.drawRegion(image, sx, sy, sw, sh, transform, x, y, anchor);
	}
}
