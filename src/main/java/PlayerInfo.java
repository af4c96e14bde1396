/*
 * Holds position, velocity, active flag and timer, sharing one static sprite.
 */
import javax.microedition.lcdui.Image;

public final class PlayerInfo {
  public int x;
  public int y;
  public int velX;
  public int velY;
  public int active;
  public int timer;
  public static Image sprite;
}
