import javax.microedition.lcdui.Image;

public final class PlayerInfo {
  public int kind;
  public int flag;
  public int active;
  public int posX;
  public int posY;
  public int velX;
  public static Image sprite;
}
