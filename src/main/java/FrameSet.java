/*
 * Holds one frame's offset and size, plus shared static frame images.
 */
import javax.microedition.lcdui.Image;

public final class FrameSet {

	public static Image[] frames;

	int xOffset;

	int yOffset;
	int width;
	int height;

}
