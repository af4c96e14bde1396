/*
 * Holds only two static fields, an image and an int state, with no methods.
 */
import javax.microedition.lcdui.Image;

public final class SplashScreen {
    public static Image lg;
    public static int state;
}
