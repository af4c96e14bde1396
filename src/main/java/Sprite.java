/*
 * Each instance stores a position, a scale that starts at 1, a frame index and flags; the image
 * array is shared by all.
 */
import javax.microedition.lcdui.Image;

public final class Sprite {

	public int x;

	public int y;

	public int scale = 1;

	public int frameIndex;

	public int flags;

	public static Image[] images;
}
