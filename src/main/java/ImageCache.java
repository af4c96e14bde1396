import javax.microedition.lcdui.Image;

public final class ImageCache {
    public static Image image;
    public static int frameIndex;
}
