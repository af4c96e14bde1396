/*
 * Plain data: one image array shared by all instances, plus each instance's offset and size.
 */
import javax.microedition.lcdui.Image;

public final class Frame {

	public static Image[] images;

	int xOffset;

	int yOffset;
	int width;
	int height;

}
