import javax.microedition.lcdui.Image;

/** A missile: active 1 while it flies, timer counts its life, posX/posY place it, velX/velY move it. */
public final class Blade {
  public int active;
  public int timer;
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  public static Image sprite;
}
