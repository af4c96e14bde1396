/*
 * Holds, as static state, a four-racer side-scrolling race on a looping tile track together with
 * its menus. The course loaders fill the obstacle, pickup and theme data, computeViewport sizes
 * the camera, updateGame steps one race frame and paintGame draws that frame in back-to-front
 * layers. A race passes through phase -1 (waiting), phase 0 (countdown) and phase 1 (racing); in
 * phase 1 each racer takes input from the keys or from the built-in driver, and then projectiles,
 * lap wrapping, effects and obstacles advance. The update and paint methods for each menu screen
 * share menuX, the selection indexes, gameMode and the career values money, selectedChar and
 * maxCourse. The mode field decides whether state changes go out through the server, go out
 * through the client transport, or are not sent at all.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceGame
{

    /**
     * Left edge of the drawn tile span, in tiles. computeViewport, updateCameraSmooth and
     * centerCamera each recompute it from cameraX.
     */
    public static int firstCol;

    /**
     * Top tile row of the drawn span, taken from cameraY and never below 0.
     */
    public static int firstRow;

    /**
     * Number of tile columns the screen covers, plus two spare columns, plus one more when the
     * width is not a whole number of tiles. lastCol is firstCol plus this value.
     */
    private static int visibleCols;

    /**
     * Number of tile rows the scene area covers, plus two spare rows.
     */
    private static int visibleRows;

    /**
     * Column bound of the drawn span, firstCol + visibleCols. It is not clamped to the map width.
     */
    public static int lastCol;

    /**
     * Row bound of the drawn span, firstRow + visibleRows. Each camera method caps it so it never
     * goes past the map's row count.
     */
    public static int lastRow;

    /**
     * Scene width in pixels, copied from the canvas by computeViewport.
     */
    private static int screenWidth;

    /**
     * Scene height: the canvas height minus a 20-pixel strip at the bottom. paintGame keeps that
     * strip out of the scene clip, and the soft-key labels are drawn inside it.
     */
    private static int screenHeight;

    /**
     * Half of screenWidth. Subtracting it from the player's x would centre the player on screen
     * before cameraOffsetX moves the view.
     */
    public static int halfScreenWidth;

    public static int sectionHeight;

    /**
     * Distance between the top of the view and the player's y: three quarters of the scene height,
     * so the player sits about three quarters of the way down.
     */
    private static int cameraOffsetY;

    /**
     * Look-ahead of one sixth of the screen width. It is multiplied by the player's facing, so
     * with facing 1 the player stands left of centre and more of the track ahead is visible.
     */
    private static int cameraOffsetX;

    /**
     * Left edge the camera is heading for, set by updateRacers from the player's position.
     * updateCameraSmooth eases cameraX toward it.
     */
    private static int targetCameraX;

    /**
     * Top edge the camera is heading for, set in the same way from the player's y.
     */
    private static int targetCameraY;

    /**
     * Pull toward the target for this frame, in sixteenths of a pixel: twice the remaining gap.
     */
    private static int cameraVelX;

    /**
     * Vertical counterpart of cameraVelX.
     */
    private static int cameraVelY;

    /**
     * Sub-pixel remainder, 0 to 15 sixteenths, carried between frames so that small gaps still add
     * up to whole-pixel moves.
     */
    private static int cameraFracX;

    /**
     * Vertical counterpart of cameraFracX.
     */
    private static int cameraFracY;

    /**
     * Left edge of the view in world pixels, kept between 0 and maxCameraX.
     */
    private static int cameraX;

    /**
     * Top edge of the view in world pixels, kept between 0 and maxCameraY.
     */
    private static int cameraY;

    /**
     * Largest cameraX that keeps the view inside the map: the map width less one tile, minus the
     * screen width. On a map narrower than the screen it is negative, and because the upper clamp
     * runs last, cameraX then ends up negative.
     */
    private static int maxCameraX;

    /**
     * Largest cameraY, computed from the map height and the scene height in the same way.
     */
    private static int maxCameraY;

    /**
     * Strip image tiled every 128 px across the screen at horizonY. Its height also fixes horizonY
     * and groundY.
     */
    private static Image skyImage;

    /**
     * Image that drifts right to left under updateWave and is drawn at waveX, waveY, between the
     * far layer and the near layer.
     */
    private static Image waveImage;

    /**
     * Images for the far parallax layer, chosen by treeSpots[i][0].
     */
    private static Image[] backImages;

    /**
     * Images for the near parallax layer. hillSpots always chooses index 0.
     */
    private static Image[] treeImages;

    /**
     * One avatar per character image index, drawn beside each row of the standings list.
     */
    public static Image[] avatarImages;

    /**
     * Large character pictures. showMainMenu loads them once; the character, course and upgrade
     * screens draw them.
     */
    private static Image[] logoImages;

    /**
     * Top of the tiled skyImage strip. The scene above it is filled with groundColor.
     */
    private static int horizonY;

    /**
     * Frame clock read here to drive animations, blinking, scrolling backgrounds and the height of
     * each new wave.
     */
    public static int frameCounter;

    /**
     * Number of laps needed to finish. Each forward wrap compares the racer's lap counter with it,
     * and the remaining-distance readout multiplies it by the loop length.
     */
    private static int lapCount = 3;

    /**
     * Race step chosen by updateGame: -1 waits for players, 0 runs the countdown, 1 is the race
     * itself.
     */
    public static int phase;

    /**
     * Frames spent in the current phase. The countdown shows its banners at 20, 40, 60 and 80. In
     * phase -1 on the host it only serves as a done flag.
     */
    public static int phaseTimer;

    private static Image cloudImage;

    private static Image rainImage;

    private static Image hillImage;

    /**
     * Seat number of each finisher by place, -1 for places still open. setupRacers fills it with
     * -1.
     */
    public static int[] finishOrder;

    /**
     * When true, paintGame draws moving rain over the back layers and clouds over the whole scene.
     * Themes 4 and 8 turn it on and all other themes turn it off.
     */
    private static boolean showDecor = true;

    /**
     * Fill colour for everything below groundY.
     */
    private static int skyColor;

    /**
     * Bottom of the skyImage strip. Below it skyColor fills down to the scene bottom, and the hill
     * strip is drawn 60 px above it.
     */
    private static int groundY;

    /**
     * Vertical position of the drifting wave image. It is picked again each time the wave
     * restarts.
     */
    private static int waveY;

    /**
     * Horizontal position of the drifting wave image. It starts at the right edge and moves left.
     */
    private static int waveX;

    /**
     * Set when the local player finishes. It switches the standings display from live distance
     * order to finishOrder.
     */
    public static boolean raceOver;

    /**
     * Whether hillImage is tiled above groundY. Every theme in loadCourseTheme sets it to true.
     */
    private static boolean hasHill;

    /**
     * Network role for the race. MODE_LOCAL sends changes through CMidlet.server, MODE_REMOTE
     * sends them through the client transport, and MODE_TRAINING sends nothing. The value also
     * decides whether the built-in driver dodges and uses items, and whether finishes are recorded
     * on this device.
     */
    public static int mode;

    /**
     * Value of mode on the hosting device, which broadcasts hits, finishes and computer racers to
     * every session.
     */
    public static int MODE_LOCAL = 0;

    /**
     * Value of mode on a joining device, which sends its own racer and its item requests to the
     * host.
     */
    public static int MODE_REMOTE = 1;

    /**
     * Value of mode for single-device races. Both the practice path and startRace use it.
     */
    public static int MODE_TRAINING = 2;

    /**
     * Dogs on the current course. loadCourseObstacles fills it and leaves it empty when the course
     * has none, so the update and paint loops can always iterate it.
     */
    public static Tile[] dogs;

    /**
     * Elephants on the current course, handled like dogs.
     */
    public static Actor[] elephants;

    /**
     * Ostriches on the current course, handled like dogs.
     */
    public static Sprite[] ostriches;

    /**
     * Pickups on the current course. width holds the item kind, used as an index into
     * FrameSet.frames, and height is a countdown while the pickup stays hidden.
     */
    public static FrameSet[] items;

    /**
     * Pool of four bomb records. active 0 marks a free slot.
     */
    public static PlayerInfo[] bombs;

    /**
     * Pool of four blade records, handled like the bomb pool.
     */
    public static Blade[] blades;

    /**
     * The only explosion effect. xOffset and yOffset are its centre, height is 1 while it plays,
     * and width is the current frame from 0 to 6.
     */
    private static Frame explosion;

    /**
     * Horizontal lag between camera and target, saved by centerCamera so the view keeps the same
     * offset after the player jumps across the loop.
     */
    private static int deltaX;

    /**
     * Vertical counterpart of deltaX.
     */
    private static int deltaY;

    /**
     * Set when the local player starts moving right. updateGame sends one more state update when
     * the right key is released, then clears this flag.
     */
    private static boolean rightPressed;

    /**
     * Left-key counterpart of rightPressed.
     */
    private static boolean leftPressed;

    /**
     * Fill colour for the area above horizonY.
     */
    private static int groundColor;

    /**
     * Current x of each menu line. Each menu update moves every line halfway toward the screen
     * centre, which makes the lines slide in.
     */
    private static int[] menuX;

    /**
     * Main menu entries. Index 4 is the sound toggle, and paintMainMenu appends an on or off word
     * to it.
     */
    private static String[] mainMenuLabels = {
            "t\u1eadp luy\u1ec7n", "thi \u0111\u1ea5u", "t\u1ea1o m\u1ea1ng",
                    "v\u00e0o m\u1ea1ng", "\u00e2m thanh: "
    };

    /**
     * Highlighted main menu entry. It wraps around at both ends.
     */
    private static int menuIndex;

    /**
     * Names for the four character images. They also become racer labels in the standings.
     */
    private static String[] charNames = {
            "mike", "king", "ronaldo", "bugod"
    };

    /**
     * Character shown on the selection screen, 0 to 3, wrapping at both ends.
     */
    private static int charIndex;

    /**
     * Labels for the five stat bars. Label i belongs to the bar drawn by case i of the stat
     * switches: flat, rough, mud, water, jump.
     */
    private static String[] statLabels = {
            "\u0111\u01b0\u1eddng t\u1ed1t:", "\u0111\u01b0\u1eddng x\u1ea5u:", "\u0111\u01b0\u1eddng l\u1ea7y:", "l\u1ed9i n\u01b0\u1edbc:",
                    "nh\u1ea3y cao:"
    };

    /**
     * Shorter stat labels for the course and upgrade screens, in the same order as statLabels.
     */
    private static String[] statShortLabels = {
            "\u0111.t\u1ed1t:", "\u0111.x\u1ea5u:", "\u0111.l\u1ea7y:", "l.n\u01b0\u1edbc:", "nh\u1ea3y:"
    };

    /**
     * The two entries handled by updateOptions: index 0 goes to course selection, index 1 opens
     * the upgrade screen.
     */
    private static String[] upgradeLabels = {
            "\u0111ua ngay!", "n\u00e2ng c\u1ea5p xe"
    };

    /**
     * Highlighted entry of upgradeLabels, wrapping at both ends.
     */
    private static int upgradeIndex;

    /**
     * Stat row highlighted on the upgrade screen, 0 to 4. It also decides which stat
     * updateUpgradeMenu prices.
     */
    public static int statIndex;

    /**
     * The nine course names. Choosing course index i loads level i + 1.
     */
    private static String[] courseNames = {
            "s\u00e0i g\u00f2n 1", "h\u1ea1 long", "hu\u1ebf", "h\u00e0 n\u1ed9i", "b\u1ebfn tre",
                    "ninh thu\u1eadn", "\u0111\u00e0 l\u1ea1t", "b\u00ecnh d\u01b0\u01a1ng", "s\u00e0i g\u00f2n 2"
    };

    /**
     * Selected course, 0 to 8. It also indexes entryFees and prizes.
     */
    public static int courseIndex;

    /**
     * Index of the first of the four course rows on screen.
     */
    private static int courseScroll;

    /**
     * Active main menu path: 0 for entry 0, 1 for the career path with money, 2 for the path that
     * ends at the name input with StartClientAction. Back and select on the shared screens branch
     * on it.
     */
    private static int gameMode;

    /**
     * Entries of the new-or-continue screen: 0 starts over after a confirm dialog, 1 loads the
     * saved career.
     */
    private static String[] modeNames = {
            "ch\u01a1i m\u1edbi", "ch\u01a1i ti\u1ebfp"
    };

    /**
     * Highlighted entry of modeNames.
     */
    private static int modeIndex;

    /**
     * Price of the upgrade being offered. updateUpgradeMenu leaves it here after asking for
     * confirmation.
     */
    static int upgradeValue;

    /**
     * Career character. startRace also uses it as the player's seat number.
     */
    static int selectedChar;

    /**
     * Career money. Entry fees are subtracted from it, and it is saved by pushStats.
     */
    static int money;

    /**
     * Highest unlocked career course index. The course menu refuses any course above it.
     */
    static int maxCourse;

    /**
     * Entry fee per course index. Course 0 costs nothing and starts without a confirm dialog.
     */
    private static int[] entryFees;

    /**
     * Prize per course index, quoted in the win dialog and on the course selection screen.
     */
    static int[] prizes;

    /**
     * Racers by seat, 0 to 3. A seat of type 1 stays null.
     */
    static Hero[] racers;

    /**
     * The same racers, reordered by distance every frame for the standings list.
     */
    private static Hero[] rankedRacers;

    /**
     * Seat controlled by this device. Camera, wave, banners and markers all follow this racer.
     */
    static int playerIndex;

    /**
     * Start tile column per course number (index 0 is empty) and per seat.
     */
    private static int[][] startCols;

    /**
     * Start tile row per course number (index 0 is empty) and per seat.
     */
    private static int[][] startRows;

    /**
     * Pixel x of each of the 20 particle slots.
     */
    private static int[] particleX;

    /**
     * Pixel y of each particle slot. The particle rises one pixel per frame.
     */
    private static int[] particleY;

    /**
     * Animation frame of each particle, 0 to 4, or -1 when the slot is free.
     */
    private static int[] particleFrame;

    /**
     * Drift direction of each particle: 0 moves left and 1 moves right. It is also the image row.
     */
    private static int[] particleKind;

    /**
     * Particle images by kind and by frame.
     */
    private static Image[][] particleImages;

    /**
     * x of each of the 10 skid mark slots.
     */
    private static int[] skidX;

    /**
     * y of each skid mark slot.
     */
    private static int[] skidY;

    /**
     * Frame of each skid mark, 0 to 3, or -1 when the slot is free.
     */
    private static int[] skidFrame;

    /**
     * The four skid mark frames.
     */
    private static Image[] skidImages;

    /**
     * Far layer entries, each [image index, x in layer space, bottom y].
     */
    private static int[][] treeSpots;

    /**
     * Near layer entries, each [image index, x in layer space, bottom y].
     */
    private static int[][] hillSpots;

    /**
     * Loads the seven explosion frames the first time it is called, then replaces the explosion
     * record with a new Frame.
     */
    public static void initExplosion()
    {
        if(Frame.images == null)
        {
            Frame.images = new Image[7];
            try
            {
                // The try wraps the whole loop, so the first missing frame stops loading and
                // leaves that frame and every later one null.
                for(int i = 0; i < 7; i++)
                    Frame.images[i] = Image.createImage((new StringBuffer()).append("/explosion_").append(i).append(".png").toString());

            }
            catch(IOException ex) { }
        }
        explosion = new Frame();
    }

    /**
     * Starts the single explosion at frame 0 with (x, y) as its centre. A second call before it
     * finishes moves the effect instead of adding another.
     */
    public static void startExplosion(int x, int y)
    {
        explosion.xOffset = x;
        explosion.yOffset = y;
        explosion.height = 1;
        explosion.width = 0;
    }

    /**
     * Loads the bomb image the first time, then replaces the pool with four new records. Any bombs
     * in flight are discarded.
     */
    public static void initBombs()
    {
        if(PlayerInfo.sprite == null)
            try
            {
                PlayerInfo.sprite = Image.createImage("/bomb.png");
            }
            catch(IOException ex) { }
        bombs = new PlayerInfo[4];
        for(int i = 0; i < 4; i++)
            bombs[i] = new PlayerInfo();

    }

    /**
     * Loads the blade image the first time, then replaces the pool with four new blade records.
     */
    public static void initBlades()
    {
        if(Blade.sprite == null)
            try
            {
                Blade.sprite = Image.createImage("/bl.png");
            }
            catch(IOException ex) { }
        blades = new Blade[4];
        for(int i = 0; i < 4; i++)
            blades[i] = new Blade();

    }

    /**
     * Claims the first free bomb slot and returns its index, or -1 when all four are in use. The
     * timer restarts at 0, so the fuse in updateGame fires 100 frames later. The bomb starts with
     * no vertical speed and gravity pulls it down.
     */
    public static int addBomb(int x, int y, int xv, int yv)
    {
        for(int i = 0; i < 4; i++)
            if(bombs[i].active == 0)
            {
                bombs[i].timer = 0;
                bombs[i].active = 1;
                bombs[i].x = x;
                bombs[i].y = y;
                bombs[i].velX = xv;
                bombs[i].velY = 0;
                return i;
            }

        return -1;
    }

    /**
     * Fills slot i directly without checking whether it is free, so any bomb already in that slot
     * is replaced. i must be 0 to 3.
     */
    public static void setBomb(int i, int x, int y, int xv, int yv)
    {
        bombs[i].active = 1;
        bombs[i].timer = 0;
        bombs[i].x = x;
        bombs[i].y = y;
        bombs[i].velX = xv;
        bombs[i].velY = yv;
    }

    /**
     * Claims the first free blade slot and returns its index, or -1 when none is free. velY starts
     * at 1 and updateGame flips its sign every frame, so the blade wobbles one pixel up and down
     * as it flies.
     */
    public static int addBlade(int x, int y, int xv)
    {
        for(int i = 0; i < 4; i++)
            if(blades[i].active == 0)
            {
                blades[i].timer = 0;
                blades[i].active = 1;
                blades[i].posX = x;
                blades[i].posY = y;
                blades[i].velX = xv;
                blades[i].velY = 1;
                return i;
            }

        return -1;
    }

    /**
     * Fills blade slot i directly, as setBomb does for bombs. velY keeps whatever value the slot
     * already had.
     */
    public static void setBlade(int i, int x, int y, int xv)
    {
        blades[i].active = 1;
        blades[i].timer = 0;
        blades[i].posX = x;
        blades[i].posY = y;
        blades[i].velX = xv;
    }

    /**
     * Places the nine pickups of course i, where i is 1 to 9, from tile coordinates. Any other i
     * leaves items empty. Pickup images are loaded only once.
     */
    public static void loadCourseItems(int i)
    {
        if(FrameSet.frames == null)
        {
            FrameSet.frames = new Image[4];
            items = new FrameSet[0];
            for(int j = 0; j < 4; j++)
                try
                {
                    FrameSet.frames[j] = Image.createImage((new StringBuffer()).append("/item_").append(j).append(".png").toString());
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }

        }
        // Tile columns and rows of the pickups. They stay empty when no course branch matches.
        int xs[] = new int[0];
        int ys[] = new int[0];
        if(i == 1)
        {
            int xs1[] = {
                    67, 68, 69, 117, 118, 119, 212, 213, 214
            };
            int ys1[] = {
                    6, 6, 6, 9, 9, 9, 
                    8, 8, 8
            };
            xs = xs1;
            ys = ys1;
        }
        if(i == 2)
        {
            int xs2[] = {
                    37, 39, 42, 134, 135, 136, 198, 199, 200
            };
            int ys2[] = {
                    9, 9, 9, 9, 9, 9, 
                    9, 9, 9
            };
            xs = xs2;
            ys = ys2;
        }
        if(i == 3)
        {
            int xs3[] = {
                    33, 34, 35, 131, 135, 139, 192, 198, 204
            };
            int ys3[] = {
                    9, 9, 9, 9, 9, 9, 6, 
                    6, 6
            };
            xs = xs3;
            ys = ys3;
        }
        if(i == 4)
        {
            int xs4[] = {
                    29, 30, 31, 107, 108, 109, 185, 186, 187
            };
            int ys4[] = {
                    7, 7, 7, 8, 8, 8, 8, 
                    8, 8
            };
            xs = xs4;
            ys = ys4;
        }
        if(i == 5)
        {
            int xs5[] = {
                    47, 53, 67, 69, 95, 172, 174, 178, 180
            };
            int ys5[] = {
                    9, 9, 9, 8, 8, 8, 
                    8, 8, 8
            };
            xs = xs5;
            ys = ys5;
        }
        if(i == 6)
        {
            int xs6[] = {
                    85, 87, 90, 139, 143, 199, 228, 232, 235
            };
            int ys6[] = {
                    8, 8, 8, 9, 9, 9, 9, 
                    9, 9
            };
            xs = xs6;
            ys = ys6;
        }
        if(i == 7)
        {
            int xs7[] = {
                    28, 29, 30, 76, 77, 78, 148, 149, 150
            };
            int ys7[] = {
                    6, 5, 6, 8, 7, 8, 7, 
                    7, 7
            };
            xs = xs7;
            ys = ys7;
        }
        if(i == 8)
        {
            int xs8[] = {
                    41, 44, 52, 153, 154, 155, 221, 223, 225
            };
            int ys8[] = {
                    6, 9, 8, 8, 9, 8, 9, 8, 
                    8
            };
            xs = xs8;
            ys = ys8;
        }
        if(i == 9)
        {
            int xs9[] = {
                    40, 41, 42, 97, 98, 99, 192, 193, 194
            };
            int ys9[] = {
                    9, 9, 9, 8, 7, 6, 10, 10, 10
            };
            xs = xs9;
            ys = ys9;
        }
        // Each pickup is centred 12 px into its tile column at the top of its row, and paintGame
        // draws it bottom-anchored at that point.
        items = new FrameSet[xs.length];
        for(int j = 0; j < xs.length; j++)
        {
            items[j] = new FrameSet();
            // Item kind cycles from 1. With four kinds the sequence is 1, 2, 3, 0, 1…; with three
            // it is 1, 2, 0…. So kind 3 only appears in MODE_TRAINING, which both single-device
            // paths use. Example: j = 5 gives 6 % 4 = 2 or 6 % 3 = 0.
            if(mode == MODE_TRAINING)
                items[j].width = (j + 1) % 4;
            else
                items[j].width = (j + 1) % 3;
            items[j].xOffset = xs[j] * TileMap.tileSize + 12;
            items[j].yOffset = ys[j] * TileMap.tileSize;
        }

    }

    /**
     * Builds the dog, elephant and ostrich lists for course i. Only courses 1 to 4 define any, and
     * a course may leave a kind empty. Animal images load once per kind.
     */
    public static void loadCourseObstacles(int i)
    {
        if(Tile.images == null)
        {
            Tile.images = new Image[2];
            for(int j = 0; j < 2; j++)
                try
                {
                    Tile.images[j] = Image.createImage((new StringBuffer()).append("/dog_").append(j).append(".png").toString());
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }

        }
        if(Actor.images == null)
        {
            Actor.images = new Image[3];
            for(int j = 0; j < 3; j++)
                try
                {
                    Actor.images[j] = Image.createImage((new StringBuffer()).append("/elephant_").append(j).append(".png").toString());
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }

        }
        if(Sprite.images == null)
        {
            Sprite.images = new Image[2];
            for(int j = 0; j < 2; j++)
                try
                {
                    Sprite.images[j] = Image.createImage((new StringBuffer()).append("/dadieu_").append(j).append(".png").toString());
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }

        }
        // Reset every list to empty first, so a course without a kind never keeps the previous
        // course's animals and never leaves a null array.
        dogs = new Tile[0];
        elephants = new Actor[0];
        ostriches = new Sprite[0];
        int xs1[] = null;
        int ys1[] = null;
        int xs2[] = null;
        int ys2[] = null;
        int xs3[] = null;
        int ys3[] = null;
        if(i == 1)
        {
            xs1 = new int[] {
                    30, 87, 116
            };
            ys1 = new int[] {
                    9, 9, 9
            };
            xs2 = new int[] {
                    71, 181, 252
            };
            ys2 = new int[] {
                    9, 9, 8
            };
            xs3 = new int[] {
                    38, 107, 218
            };
            ys3 = new int[] {
                    9, 9, 9
            };
        }
        if(i == 2)
        {
            xs1 = new int[] {
                    204
            };
            ys1 = new int[] {
                    9
            };
            xs2 = new int[] {
                    26, 30, 153, 234
            };
            ys2 = new int[] {
                    9, 9, 10, 10
            };
            xs3 = new int[] {
                    62, 202, 169, 49
            };
            ys3 = new int[] {
                    10, 9, 9, 9
            };
        }
        if(i == 3)
        {
            xs1 = new int[] {
                    27, 65, 182, 212, 270
            };
            ys1 = new int[] {
                    9, 9, 9, 9, 7
            };
            xs2 = new int[] {
                    127, 167, 247
            };
            ys2 = new int[] {
                    9, 9, 9
            };
            xs3 = null;
            ys3 = null;
        }
        if(i == 4)
        {
            xs1 = new int[] {
                    86, 96, 218, 248, 272, 172
            };
            ys1 = new int[] {
                    9, 9, 7, 8, 8, 8
            };
            xs2 = null;
            ys2 = null;
            xs3 = null;
            ys3 = null;
        }
        // Tile coordinates become pixels: x = column × tileSize, and y is the top of the row plus
        // 2, which lowers the animal a little.
        if(xs1 != null)
        {
            dogs = new Tile[xs1.length];
            for(int j = 0; j < xs1.length; j++)
            {
                dogs[j] = new Tile();
                dogs[j].x = xs1[j] * TileMap.tileSize;
                dogs[j].y = ys1[j] * TileMap.tileSize + 2;
            }

        }
        if(xs2 != null)
        {
            elephants = new Actor[xs2.length];
            for(int j = 0; j < xs2.length; j++)
            {
                elephants[j] = new Actor();
                elephants[j].x = xs2[j] * TileMap.tileSize;
                elephants[j].y = ys2[j] * TileMap.tileSize + 2;
            }

        }
        if(xs3 != null)
        {
            ostriches = new Sprite[xs3.length];
            for(int j = 0; j < xs3.length; j++)
            {
                ostriches[j] = new Sprite();
                ostriches[j].x = xs3[j] * TileMap.tileSize;
                ostriches[j].y = ys3[j] * TileMap.tileSize + 2;
            }

        }
    }

    /**
     * Computes the screen-based sizes and camera limits, clamps the current camera and sets the
     * drawn tile span. It reads TileMap.mapWidth and mapHeight, and it must run before
     * loadCourseTheme, which uses screenWidth and screenHeight.
     */
    public static final void computeViewport()
    {
        screenHeight = GameCanvas.screenHeight - 20;
        screenWidth = GameCanvas.screenWidth;
        halfScreenWidth = screenWidth >> 1;
        sectionHeight = screenHeight / 3;
        // Integer maths: a scene height of 200 gives cameraOffsetY 150; a width of 240 gives
        // cameraOffsetX 40.
        cameraOffsetY = 3 * screenHeight / 4;
        cameraOffsetX = screenWidth / 6;
        visibleCols = screenWidth / TileMap.tileSize + 2;
        visibleRows = screenHeight / TileMap.tileSize + 2;
        // Add a column for a partial tile at the edge. Example: width 100 over 16-pixel tiles
        // gives 6 + 2 + 1 = 9 columns.
        if(screenWidth % TileMap.tileSize != 0)
            visibleCols++;
        maxCameraX = (TileMap.mapWidth - 1) * TileMap.tileSize - screenWidth;
        maxCameraY = (TileMap.mapHeight - 1) * TileMap.tileSize - screenHeight;
        if(cameraX < 0)
            cameraX = 0;
        if(cameraX > maxCameraX)
            cameraX = maxCameraX;
        if(cameraY < 0)
            cameraY = 0;
        if(cameraY > maxCameraY)
            cameraY = maxCameraY;
        // Here the span starts one column left of the camera, clamped at 0. The per-frame camera
        // methods start at the camera's own column instead.
        firstCol = cameraX / TileMap.tileSize - 1;
        if(firstCol < 0)
            firstCol = 0;
        firstRow = cameraY / TileMap.tileSize;
        lastCol = firstCol + visibleCols;
        lastRow = firstRow + visibleRows;
        if(firstRow < 0)
            firstRow = 0;
        if(lastRow > TileMap.mapHeight - 1)
            lastRow = TileMap.mapHeight - 1;
    }

    public static void loadAvatars()
    {
        if(avatarImages == null)
        {
            avatarImages = new Image[4];
            for(int i = 0; i < 4; i++)
                try
                {
                    avatarImages[i] = Image.createImage((new StringBuffer()).append("/character_avatar_").append(i).append(".png").toString());
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }

        }
    }

    /**
     * Eases the camera toward the target with 4-bit fixed-point steps, clamps it to the map, then
     * rebuilds the tile span. The span is rebuilt even when the camera did not move.
     */
    private static void updateCameraSmooth()
    {
        if(cameraX != targetCameraX || cameraY != targetCameraY)
        {
            // The pull is twice the gap in sixteenths, so each frame covers about an eighth of the
            // remaining distance. Example: a gap of 100 adds 200 to a remainder of 0, moves 12 px
            // and keeps 8; the next gap of 88 adds 176, making 184, moves 11 px and keeps 8.
            cameraVelX = (targetCameraX - cameraX) << 1;
            cameraVelY = (targetCameraY - cameraY) << 1;
            cameraFracX += cameraVelX;
            cameraX += cameraFracX >> 4;
            // Keep only the fraction. For a negative pull the arithmetic shift rounds down and the
            // mask still leaves 0 to 15. Example: -200 moves -13 px and keeps 8, since -13 × 16 +
            // 8 = -200.
            cameraFracX &= 0xf;
            cameraFracY += cameraVelY;
            cameraY += cameraFracY >> 4;
            cameraFracY &= 0xf;
            if(cameraX < 0)
                cameraX = 0;
            if(cameraX > maxCameraX)
                cameraX = maxCameraX;
            if(cameraY < 0)
                cameraY = 0;
            if(cameraY > maxCameraY)
                cameraY = maxCameraY;
        }
        firstCol = cameraX / TileMap.tileSize;
        lastCol = firstCol + visibleCols;
        firstRow = cameraY / TileMap.tileSize;
        if(firstRow < 0)
            firstRow = 0;
        lastRow = firstRow + visibleRows;
        if(lastRow > TileMap.mapHeight)
            lastRow = TileMap.mapHeight;
    }

    /**
     * Advances a race by one frame. A press of key 12 leaves the race at once, going back to the
     * career screen (gameMode 1) or the main menu, and closes the network link for the current
     * mode. Otherwise phase decides what runs. Every phase moves the camera, racers, ranking and
     * particles, so the scene is alive before the start.
     */
    public static void updateGame()
    {
        if(GameCanvas.keys[12])
        {
            System.out.println("here");
            GameCanvas.clearKeys();
            if(gameMode == 1)
                initRaceMenu();
            else
                showMainMenu();

            // Leaving as host drops every connection, leaving as client resets the transport, and
            // a single-device race needs neither.
            if(mode == MODE_LOCAL)
                CMidlet.server.connectionServer.disconnectAll();
            else if(mode == MODE_REMOTE)
                CMidlet.client.transport.reset();
            return;
        }
        switch(phase)
        {
            case -1:
                updateCameraSmooth();
                updateWave();
                updateRacers();
                sortRacers();
                updateParticles();
                // Waiting phase. The host calls checkAllReady only once, using phaseTimer as a
                // done flag. A client counts frames and sends message 8 once, when the count
                // reaches 20.
                if(mode == MODE_LOCAL)
                {
                    if(phaseTimer == 0)
                    {
                        CMidlet.server.checkAllReady();
                        phaseTimer = 1;
                    }
                } else
                {
                    if(phaseTimer == 20 && mode == MODE_REMOTE)
                    {
                        Message p = new Message(8);
                        CMidlet.client.transport.enqueue(p);
                    }
                    phaseTimer++;
                }
                return;

            case 0:
                phaseTimer++;
                // Countdown banners appear at 20, 40, 60 and 80 frames. The last one switches to
                // phase 1 and resets the timer. No racer gets any input before phase 1.
                if(phaseTimer == 20)
                    MessageBanner.show("Chu\u1EA9n b\u1ECB", "3", 1000);
                else
                if(phaseTimer == 40)
                    MessageBanner.show("Chu\u1EA9n b\u1ECB", "2", 1000);
                else
                if(phaseTimer == 60)
                    MessageBanner.show("Chu\u1EA9n b\u1ECB", "1", 1000);
                else
                if(phaseTimer == 80)
                {
                    MessageBanner.show("Chu\u1EA9n b\u1ECB", "b\u1EAFt \u0111\u1EA7u", 40);
                    phase = 1;
                    phaseTimer = 0;
                }
                updateCameraSmooth();
                updateRacers();
                sortRacers();
                updateParticles();
                MessageBanner.update();
                return;

            case 1:
                phaseTimer++;
                // Wrap the frame count so it cannot grow without bound during a long race.
                if(phaseTimer > 200000)
                    phaseTimer = 0;
                for(int i = 0; i < 4; i++)
                {
                    if(racers[i] == null)
                        continue;
                    // The local player's racer is driven by GameCanvas.prevKeys as held keys and
                    // GameCanvas.keys as one-shot presses. A fresh press sends a full update with
                    // manual true. Releasing a direction that was started sends one more update
                    // with manual false, so other devices see the racer stop.
                    if(playerIndex == i)
                    {
                        if(updateRacerAI(GameCanvas.prevKeys, GameCanvas.keys, playerIndex))
                            sendPlayerState(true);
                        else
                        if(rightPressed && !GameCanvas.prevKeys[6])
                        {
                            sendPlayerState(false);
                            rightPressed = false;
                        } else
                        if(leftPressed && !GameCanvas.prevKeys[4])
                        {
                            sendPlayerState(false);
                            leftPressed = false;
                        }
                    } else
                    if(racers[i].seatType == 0)
                    {
                        // computer-controlled racer: always runs forward, jumps at obstacles
                        boolean in[] = new boolean[14];
                        // dt holds this frame's one-shot presses, where dt[5] uses the held item.
                        // in holds the held keys, and in[6] is held every frame so the racer
                        // always runs right.
                        boolean dt[] = new boolean[14];
                        in[6] = true;
                        // Jump when the tile 16 px ahead, one pixel above the racer's y, has flag
                        // 4.
                        if(TileMap.hasFlag(racers[i].x + 16, racers[i].y - 1, 4))
                            in[2] = true;
                        // Dodging and item use run only when this device is not a client. On a
                        // client the driver only gets the wall jump.
                        if(mode != MODE_REMOTE)
                        {
                            for(int j = 0; j < dogs.length; j++)
                            {
                                // Jump when any dog is 1 to 19 px ahead.
                                int dist = dogs[j].x - racers[i].x;
                                if(dist > 0 && dist < 20)
                                {
                                    in[2] = true;
                                    break;
                                }
                            }

                            // Choose when to use the held item. Kind 0 is dropped behind, so it
                            // waits until a player-driven racer (seatType 2) is 51 to 199 px
                            // behind. Kind 1 is thrown forward, so it waits until such a racer is
                            // that far ahead. Kinds 2 and 3 are used at once.
                            if(racers[i].pendingHit == 0)
                            {
                                for(int k = 0; k < 4; k++)
                                {
                                    if(racers[k] == null || k == i || racers[k].seatType != 2)
                                        continue;
                                    int dist = racers[i].x - racers[k].x;
                                    if(dist > 50 && dist < 200)
                                    {
                                        dt[5] = true;
                                        break;
                                    }
                                }

                            } else
                            if(racers[i].pendingHit == 1)
                            {
                                for(int k = 0; k < 4; k++)
                                {
                                    if(racers[k] == null || k == i || racers[k].seatType != 2)
                                        continue;
                                    int dist = racers[k].x - racers[i].x;
                                    if(dist > 50 && dist < 200)
                                    {
                                        dt[5] = true;
                                        break;
                                    }
                                }

                            } else
                            if(racers[i].pendingHit == 2)
                                dt[5] = true;
                            else
                            if(racers[i].pendingHit == 3)
                                dt[5] = true;
                        }
                        // On the host, a computer racer's state is broadcast whenever its input
                        // changed this frame.
                        if(updateRacerAI(in, dt, i) && mode == MODE_LOCAL)
                            CMidlet.server.broadcastSlot(i, true);
                    }
                }

                updateWave();
                updateCameraSmooth();
                updateRacers();
                sortRacers();
                // Bomb physics: horizontal wrap across the map, x speed decaying toward ±1,
                // gravity adding up to 20 per frame. A wall (flag 4 or 8 two pixels up) reverses
                // the x speed. Ground (flag 2) bounces it, and its y goes through
                // TileMap.snapToTile.
                for(int k = 0; k < 4; k++)
                {
                    PlayerInfo o = bombs[k];
                    if(o.active == 1)
                    {
                        o.timer++;
                        if(o.timer > 100)
                            o.timer = 0;
                        o.x += o.velX;
                        o.y += o.velY;
                        // A bomb that falls below the map just disappears, with no explosion.
                        if(o.y >= TileMap.pixelHeight)
                            o.active = 0;
                        if(o.y < 0)
                            o.y = 0;
                        if(o.x <= 0)
                            o.x = TileMap.pixelWidth - 1;
                        if(o.x >= TileMap.pixelWidth)
                            o.x = 0;
                        if(o.velX > 1)
                            o.velX--;
                        if(o.velX < -1)
                            o.velX++;
                        if(o.velY < 20)
                            o.velY++;
                        if(TileMap.hasFlag(o.x, o.y - 2, 4) || TileMap.hasFlag(o.x, o.y - 2, 8))
                            o.velX = -o.velX;
                        else
                        if(TileMap.hasFlag(o.x, o.y, 2))
                        {
                            // The bounce keeps about half the speed, rounded down: 9 becomes -9 >>
                            // 1 = -5.
                            o.velY = -o.velY >> 1;
                            o.y = TileMap.snapToTile(o.y);
                        }
                    }
                    // Fuse and contact are checked in the same frame. A racer within 5 px on both
                    // axes is knocked into state 5, with x speed 16 against its facing and y speed
                    // -10. The host sends message 13 (racer, bomb slot, racer x, y) to every
                    // session.
                    if(bombs[k].active > 0)
                    {
                        if(bombs[k].timer == 100)
                        {
                            startExplosion(bombs[k].x, bombs[k].y - 8);
                            bombs[k].active = 0;
                        }
                        for(int j = 0; j < 4; j++)
                            if(racers[j] != null && absValue(racers[j].x - bombs[k].x) < 6 && absValue(racers[j].y - bombs[k].y) < 6)
                            {
                                startExplosion(bombs[k].x, bombs[k].y - 8);
                                bombs[k].active = 0;
                                racers[j].state = 5;
                                racers[j].velocityX = -racers[j].facing << 4;
                                racers[j].velocityY = -10;
                                if(mode == MODE_LOCAL)
                                {
                                    Message p = new Message(13);
                                    MessageCodec.writeInt(j, p);
                                    MessageCodec.writeInt(k, p);
                                    MessageCodec.writeInt(racers[j].x, p);
                                    MessageCodec.writeInt(racers[j].y, p);
                                    // send the hit to every connected client
                                    Enumeration peers = CMidlet.server.sessions.keys();
                                    while(peers.hasMoreElements())
                                        ConnectionServer.queuePacket((BtSession) peers.nextElement(), p);
                                }
                            }

                    }
                }

                // Blades move like bombs but without gravity or speed decay, and they explode on
                // any wall instead of reversing.
                for(int k = 0; k < 4; k++)
                {
                    Blade bld = blades[k];
                    if(bld.active == 1)
                    {
                        bld.timer++;
                        if(bld.timer > 100)
                            bld.timer = 0;
                        bld.posX += bld.velX;
                        bld.posY += bld.velY;
                        if(bld.posY >= TileMap.pixelHeight)
                            bld.active = 0;
                        if(bld.posY < 0)
                            bld.posY = 0;
                        if(bld.posX <= 0)
                            bld.posX = TileMap.pixelWidth - 1;
                        if(bld.posX >= TileMap.pixelWidth)
                            bld.posX = 0;
                        bld.velY = -bld.velY;
                        if(TileMap.hasFlag(bld.posX, bld.posY - 2, 4) || TileMap.hasFlag(bld.posX, bld.posY - 2, 8))
                        {
                            startExplosion(bld.posX, bld.posY - 8);
                            bld.active = 0;
                        } else
                        if(TileMap.hasFlag(bld.posX, bld.posY, 2))
                        {
                            bld.velY = -bld.velY >> 1;
                            bld.posY = TileMap.snapToTile(bld.posY);
                        }
                    }
                    if(blades[k].active > 0)
                    {
                        // Leave a skid mark one step behind the blade every other frame. If all
                        // ten skid slots are busy the mark is dropped.
                        if(blades[k].timer % 2 == 0)
                            addSkid(blades[k].posX - blades[k].velX, blades[k].posY);
                        if(blades[k].timer == 100)
                        {
                            startExplosion(blades[k].posX, blades[k].posY - 8);
                            blades[k].active = 0;
                        }
                        // Blades use a wider hit box than bombs: under 12 px across and under 16
                        // px up or down. Hits go out as message 16.
                        for(int j = 0; j < 4; j++)
                            if(racers[j] != null && absValue(racers[j].x - blades[k].posX) < 12 && absValue(racers[j].y - blades[k].posY) < 16)
                            {
                                startExplosion(blades[k].posX, blades[k].posY - 8);
                                blades[k].active = 0;
                                racers[j].state = 5;
                                racers[j].velocityX = -racers[j].facing << 4;
                                racers[j].velocityY = -10;
                                if(mode == MODE_LOCAL)
                                {
                                    Message p = new Message(16);
                                    MessageCodec.writeInt(j, p);
                                    MessageCodec.writeInt(k, p);
                                    MessageCodec.writeInt(racers[j].x, p);
                                    MessageCodec.writeInt(racers[j].y, p);
                                    // send the hit to every connected client
                                    Enumeration peers = CMidlet.server.sessions.keys();
                                    while(peers.hasMoreElements())
                                        ConnectionServer.queuePacket((BtSession) peers.nextElement(), p);
                                }
                            }

                    }
                }

                // the track loops: crossing either end moves the racer to the other side
                for(int k = 0; k < 4; k++)
                    if(racers[k] != null)
                        if(racers[k].x > 6864)
                        {
                            // Forward wrap: subtracting 6864 and adding 384 moves the racer back
                            // by the loop length of 6480, so 6870 becomes 390. One lap is counted.
                            racers[k].x -= 6864;
                            racers[k].x += 384;
                            racers[k].lap++;
                            // Only the wrap that brings lap up to lapCount ends the race. On the
                            // host and on a single device the racer stops and takes the first open
                            // place. On a client this block only counts the lap.
                            if(racers[k].lap == lapCount)
                            {
                                System.out.println((new StringBuffer()).append("len:").append(racers[k].distance).toString());
                                int rank;
                                if(mode != MODE_REMOTE)
                                {
                                    racers[k].stopped = true;
                                    // If all four places are already taken, the loop ends with
                                    // rank 4 and finishOrder is left unchanged.
                                    for(rank = 0; rank < 4; rank++)
                                        if(finishOrder[rank] == -1)
                                        {
                                            finishOrder[rank] = k;
                                            System.out.println((new StringBuffer()).append("RANK ").append(rank).append("=char").append(k).toString());
                                            break;
                                        }

                                    // The host announces the finishing seat and its place to
                                    // clients.
                                    if(mode == MODE_LOCAL)
                                        CMidlet.server.broadcastGoal(k, rank);
                                    if(k == playerIndex)
                                    {
                                        MessageBanner.show("", "v\u1EC1 \u0111\u00EDch", 500);
                                        raceOver = true;
                                        // Career mode. A win at place 0 sets disabled, so
                                        // updateRacerAI keeps holding right and jump for the
                                        // racer; clears stopped so it keeps moving; and shows the
                                        // win dialog with the course prize, whose OK runs
                                        // NextLevelAction. Any other place shows a loss message
                                        // instead.
                                        if(mode == MODE_TRAINING && gameMode == 1)
                                            if(rank == 0)
                                            {
                                                racers[k].disabled = true;
                                                racers[k].stopped = false;
                                                GameCanvas.showDialog((new StringBuffer("Ch\u00FAc m\u1EEBng! B\u1EA1n l\u00E0 ng\u01B0\u1EDDi th\u1EAFng cu\u1ED9c. B\u1EA1n nh\u1EADn \u0111\u01B0\u1EE3c ")).append(prizes[courseIndex]).append(" ti\u1EC1n th\u01B0\u1EDFng.").toString(), null, new LabeledAction("OK", new NextLevelAction()), null);
                                            } else
                                            {
                                                GameCanvas.showMessage("Thua r\u1ED3i, ch\u00FAc b\u1EA1n may m\u1EAFn l\u1EA7n sau!");
                                            }
                                    }
                                }
                            } else
                            if(k == playerIndex)
                                MessageBanner.show("V\u00F2ng", (new StringBuffer()).append(racers[k].lap + 1).append("/").append(lapCount).toString(), 100);
                            // The view jumps with the player across the wrap, and centerCamera
                            // keeps the lag it had before.
                            if(k == playerIndex)
                                centerCamera();
                        } else
                        if(racers[k].x < 384)
                        {
                            // Backward wrap adds the loop length of 6480 and takes a lap away. The
                            // lap banner only appears while lap stays at 0 or above.
                            racers[k].x -= 384;
                            racers[k].x += 6864;
                            racers[k].lap--;
                            if(k == playerIndex && racers[k].lap >= 0)
                                MessageBanner.show("V\u00F2ng", (new StringBuffer()).append(racers[k].lap + 1).toString(), 100);
                            centerCamera();
                        }

                updateParticles();
                updateSkids();
                // The explosion shows frames 0 to 6, one per race frame, and then goes idle.
                if(explosion.height == 1)
                {
                    explosion.width++;
                    if(explosion.width == 7)
                    {
                        explosion.width = 0;
                        explosion.height = 0;
                    }
                }
                updateItems();
                updateObstacles();
                MessageBanner.update();
                return;
        }
    }

    /**
     * Moves the wave left by half the player's x speed plus 2 px each frame. Example: speed 8
     * moves it 6 px, while speed -8 moves it 2 px right. Once it passes x = -147 it restarts at
     * the right edge at a height of 30 to 89, taken from frameCounter.
     */
    private static void updateWave()
    {
        waveX -= (racers[playerIndex].velocityX >> 1) + 2;
        if(waveX < -147)
        {
            waveX = screenWidth;
            waveY = 30 + frameCounter % 60;
        }
    }

    /**
     * Orders rankedRacers by distance, largest first, by swapping each pair that is out of order.
     * Null seats are skipped and never move. It runs every frame, so overtakes show in the
     * standings straight away.
     */
    private static void sortRacers()
    {
        for(int i = 0; i < 3; i++)
        {
            if(rankedRacers[i] == null)
                continue;
            for(int j = i; j < 4; j++)
            {
                if(rankedRacers[j] == null)
                    continue;
                if(rankedRacers[i].distance < rankedRacers[j].distance)
                {
                    Hero temp = rankedRacers[i];
                    rankedRacers[i] = rankedRacers[j];
                    rankedRacers[j] = temp;
                }
            }

        }

    }

    /**
     * Aims the camera at the player after the player jumps across the loop. The new target is
     * computed, then the camera is placed at the same offset from it as before. Example: a lag of
     * 30 px before the wrap is still 30 px after it. The result is clamped and the tile span is
     * rebuilt.
     */
    private static void centerCamera()
    {
        deltaX = cameraX - targetCameraX;
        deltaY = cameraY - targetCameraY;
        targetCameraX = racers[playerIndex].x - halfScreenWidth + cameraOffsetX * racers[playerIndex].facing;
        targetCameraY = racers[playerIndex].y - cameraOffsetY;
        // Target and camera first go to the new spot, then the saved lag is added back.
        targetCameraX = cameraX = targetCameraX;
        targetCameraY = cameraY = targetCameraY;
        cameraX = targetCameraX + deltaX;
        cameraY = targetCameraY + deltaY;
        if(cameraX < 0)
            cameraX = 0;
        if(cameraX > maxCameraX)
            cameraX = maxCameraX;
        if(cameraY < 0)
            cameraY = 0;
        if(cameraY > maxCameraY)
            cameraY = maxCameraY;
        firstCol = cameraX / TileMap.tileSize;
        lastCol = firstCol + visibleCols;
        firstRow = cameraY / TileMap.tileSize;
        if(firstRow < 0)
            firstRow = 0;
        lastRow = firstRow + visibleRows;
        if(lastRow > TileMap.mapHeight)
            lastRow = TileMap.mapHeight;
    }

    /**
     * Publishes the local racer. The host broadcasts its slot through the server. A client sends
     * message 10 with slot, state, facing, x, y, x speed, y speed, distance, animTick and the
     * manual flag; the receiver must read these fields in exactly this order. Single-device races
     * send nothing.
     */
    public static void sendPlayerState(boolean manual)
    {
        if(mode == MODE_LOCAL)
        {
            CMidlet.server.broadcastSlot(playerIndex, manual);
            return;
        }
        if(mode == MODE_REMOTE)
        {
            int x = playerIndex;
            Message p = new Message(10);
            MessageCodec.writeInt(x, p);
            MessageCodec.writeInt(racers[x].state, p);
            MessageCodec.writeInt(racers[x].facing, p);
            MessageCodec.writeInt(racers[x].x, p);
            MessageCodec.writeInt(racers[x].y, p);
            MessageCodec.writeInt(racers[x].velocityX, p);
            MessageCodec.writeInt(racers[x].velocityY, p);
            MessageCodec.writeInt(racers[x].distance, p);
            MessageCodec.writeInt(racers[x].animTick, p);
            MessageCodec.writeBoolean(manual, p);
            CMidlet.client.transport.enqueue(p);
        }
    }

    /**
     * Applies one frame of input to the racer in slot. The first array holds the held keys; the
     * second holds one-shot presses, of which 6, 4 and 5 are consumed and 2 is not. Returns true
     * when other devices should be told: a new direction or jump press, a jump started from the
     * ground, or a mid-air jump.
     */
    private static boolean updateRacerAI(boolean prevKeys[], boolean keys[], int slot)
    {
        // A disabled racer is driven as if right and jump were held. This writes into the caller's
        // array.
        if(racers[slot].disabled)
        {
            prevKeys[6] = true;
            prevKeys[2] = true;
        }
        boolean finish = false;
        if(keys[6] || keys[4] || keys[2])
        {
            finish = true;
            keys[6] = false;
            keys[4] = false;
        }
        // Item use, where pendingHit -1 means no item is held. A client clears the item and sends
        // message 14 with its slot, applying nothing locally. Otherwise the host first broadcasts
        // the slot and the effect is then applied here.
        if(keys[5])
        {
            keys[5] = false;
            if(racers[slot].pendingHit >= 0)
                if(mode == MODE_REMOTE)
                {
                    racers[slot].pendingHit = -1;
                    Message p = new Message(14);
                    MessageCodec.writeInt(slot, p);
                    CMidlet.client.transport.enqueue(p);
                } else
                {
                    if(mode == MODE_LOCAL)
                        CMidlet.server.broadcastSlot(slot, true);
                    if(racers[slot].pendingHit == 0)
                    {
                        racers[slot].pendingHit = -1;
                        // The bomb is dropped 8 px behind the racer and rolls backwards at 4 px
                        // per frame.
                        int bx = racers[slot].x - (racers[slot].facing << 3);
                        int by = racers[slot].y - 10;
                        int bxv = -(racers[slot].facing << 2);
                        int byv = 0;
                        int bomb = addBomb(bx, by, bxv, byv);
                        System.out.println("bom");
                        if(slot == playerIndex)
                            MessageBanner.show("V\u1EEBa", Hero.attackNames[0], 10);
                        if(bomb >= 0 && mode == MODE_LOCAL)
                            CMidlet.server.broadcastBomb(slot, bomb, bx, by, bxv, byv);
                    } else
                    if(racers[slot].pendingHit == 1)
                    {
                        racers[slot].pendingHit = -1;
                        // The blade starts 16 px ahead of the racer and flies forward at 16 px per
                        // frame.
                        int x = racers[slot].x + (racers[slot].facing << 4);
                        int y = racers[slot].y - 10;
                        int xv = racers[slot].facing << 4;
                        int blade = addBlade(x, y, xv);
                        System.out.println("gun");
                        if(slot == playerIndex)
                            MessageBanner.show("V\u1EEBa", Hero.attackNames[1], 10);
                        if(blade >= 0 && mode == MODE_LOCAL)
                            CMidlet.server.broadcastBlade(slot, blade, x, y, xv);
                    } else
                    if(racers[slot].pendingHit == 2)
                    {
                        System.out.println("fast");
                        racers[slot].pendingHit = -1;
                        // Kind 2 gives 50 frames of boost and is announced to clients on the host.
                        racers[slot].boostTimer = 50;
                        if(slot == playerIndex)
                            MessageBanner.show("V\u1EEBa", Hero.attackNames[2], 10);
                        if(mode == MODE_LOCAL)
                            CMidlet.server.broadcastBoost(slot);
                    } else
                    if(racers[slot].pendingHit == 3)
                    {
                        System.out.println("speed up");
                        racers[slot].pendingHit = -1;
                        // Kind 3 gives 15 frames of boost with a 15-frame flash, during which
                        // updateRacers knocks down any racer it touches. There is no separate
                        // broadcast for it.
                        racers[slot].boostTimer = 15;
                        racers[slot].flashTimer = 15;
                        if(slot == playerIndex)
                            MessageBanner.show("V\u1EEBa", Hero.attackNames[3], 10);
                    }
                }
        }
        // States 1 and 2 continue to the block after the switch. States 3 and 4 are handled inside
        // the switch and return. Any other state, such as 5 after a hit, ignores all movement
        // keys.
        switch(racers[slot].state)
        {
            case 1:
                if(prevKeys[2])
                {
                    racers[slot].bounced = false;
                    racers[slot].state = 3;
                    // Jumping clears bounced. A further jump while in state 3 or 4 needs bounced
                    // to be set again.
                    racers[slot].velocityY = racers[slot].getJumpSpeed();
                    finish = true;
                } else
                if(prevKeys[6])
                {
                    racers[slot].state = 2;
                    racers[slot].velocityX = racers[slot].getSpeed();
                    racers[slot].facing = 1;
                    // cooldown 10 is set only when running starts from state 1.
                    racers[slot].cooldown = 10;
                    rightPressed = true;
                } else
                if(prevKeys[4])
                {
                    racers[slot].state = 2;
                    racers[slot].velocityX = -racers[slot].getSpeed();
                    racers[slot].facing = -1;
                    racers[slot].cooldown = 10;
                    leftPressed = true;
                }
                break;

            case 2:
                break;

            case 3:
            case 4:
                // In state 3 or 4 with bounced set, jump starts another jump. If a direction is
                // held as well, the x speed becomes dash speed in the facing direction.
                if(racers[slot].bounced && prevKeys[2])
                {
                    racers[slot].bounced = false;
                    racers[slot].state = 3;
                    racers[slot].velocityY = racers[slot].getJumpSpeed();
                    if(prevKeys[6] || prevKeys[4])
                        racers[slot].velocityX = racers[slot].facing * racers[slot].getDashSpeed();
                    return true;
                }
                // In state 3 or 4 a direction sets dash speed and facing without changing the
                // state. Right returns before left is checked.
                if(prevKeys[6])
                {
                    racers[slot].velocityX = racers[slot].getDashSpeed();
                    racers[slot].facing = 1;
                    rightPressed = true;
                    return finish;
                }
                if(prevKeys[4])
                {
                    racers[slot].velocityX = -racers[slot].getDashSpeed();
                    racers[slot].facing = -1;
                    leftPressed = true;
                }
                return finish;

            default:
                return finish;
        }
        // Common handling for states 1 and 2. Jump wins over a direction. Otherwise a direction
        // sets state 2 with the normal running speed and the matching facing.
        if(prevKeys[2])
        {
            racers[slot].bounced = false;
            racers[slot].state = 3;
            racers[slot].velocityY = racers[slot].getJumpSpeed();
            if(prevKeys[6] || prevKeys[4])
                racers[slot].velocityX = racers[slot].facing * racers[slot].getDashSpeed();
            finish = true;
        } else
        if(prevKeys[6])
        {
            racers[slot].state = 2;
            racers[slot].velocityX = racers[slot].getSpeed();
            racers[slot].facing = 1;
            rightPressed = true;
        } else
        if(prevKeys[4])
        {
            racers[slot].state = 2;
            racers[slot].velocityX = -racers[slot].getSpeed();
            racers[slot].facing = -1;
            leftPressed = true;
        }
        return finish;
    }

    /**
     * Runs each racer's own update. Then any racer within 12 px across and 16 px up or down of a
     * flashing racer is knocked into state 5. Last, the camera target is aimed at the player,
     * using the look-ahead for its facing.
     */
    private static void updateRacers()
    {
        System.out.println("updatechars");
        for(int i = 0; i < 4; i++)
            if(racers[i] != null)
                racers[i].update();

        for(int i = 0; i < 4; i++)
        {
            if(racers[i] == null || racers[i].flashTimer <= 0)
                continue;
            for(int j = 0; j < 4; j++)
                if(j != i && racers[j] != null && absValue(racers[j].x - racers[i].x) < 12 && absValue(racers[j].y - racers[i].y) < 16)
                {
                    startExplosion(racers[i].x, racers[i].y - 8);
                    racers[j].state = 5;
                    racers[j].velocityX = -racers[j].facing << 4;
                    racers[j].velocityY = -10;
                }

        }

        targetCameraX = racers[playerIndex].x - halfScreenWidth + cameraOffsetX * racers[playerIndex].facing;
        targetCameraY = racers[playerIndex].y - cameraOffsetY;
    }

    /**
     * Main menu input. Keys 2 and 8 move the highlight with wrap-around, key 13 quits, and key 5
     * or key 12 selects the highlighted entry.
     */
    public static void updateMainMenu()
    {
        // Each line moves half of its remaining gap per frame. Example: 230 toward a centre of 120
        // goes 175, 147, 133, 126, 123, 121, 120.
        for(int i = 0; i < 5; i++)
            if(menuX[i] != GameCanvas.centerX)
                menuX[i] += (GameCanvas.centerX - menuX[i]) >> 1;

        if(GameCanvas.keys[2])
        {
            GameCanvas.clearKeys();
            menuIndex--;
            if(menuIndex < 0)
                menuIndex = mainMenuLabels.length - 1;
        } else
        if(GameCanvas.keys[8])
        {
            GameCanvas.clearKeys();
            menuIndex++;
            if(menuIndex > mainMenuLabels.length - 1)
                menuIndex = 0;
        } else
        if(GameCanvas.keys[13])
        {
            GameCanvas.clearKeys();
            CMidlet.quit();
        }
        // Keys are cleared before acting, so one press triggers only one action.
        if(!GameCanvas.keys[5] && !GameCanvas.keys[12])
            return;
        GameCanvas.clearKeys();
        // Sound toggle. soundFailed is also the off flag; switching sound on reloads and starts
        // music track 0.
        if(menuIndex == 4)
        {
            if(CMidlet.soundFailed)
            {
                CMidlet.soundFailed = false;
                CMidlet.loadMusic(0);
                CMidlet.startMusic();
            } else
            {
                CMidlet.stopMusic();
                CMidlet.soundFailed = true;
            }
        }
        if(menuIndex == 0)
        {
            showCourseSelect();
            gameMode = 0;
        }
        if(menuIndex == 1)
        {
            gameMode = 1;
            // Career with a saved character goes to screen state 7, the new-or-continue screen,
            // with two entries sliding in from the right. Without a saved character it goes
            // straight to character selection.
            if(CMidlet.loadCharType() == -1)
            {
                showCharSelect();
            } else
            {
                menuX = (new int[]{
                    GameCanvas.screenWidth - 10, GameCanvas.screenWidth + 10
                });
                modeIndex = 1;
                GameCanvas.screenState = 7;
            }
        }
        if(menuIndex == 2)
        {
            Hero.resetDifficulty();
            gameMode = 2;
            showCourseSelect();
            return;
        }
        if(menuIndex == 3)
        {
            Hero.resetDifficulty();
            System.out.println(">>> I AM CLIENT");
            // NameInputBox becomes the current display, with a StartGameAction as its listener.
            NameInputBox.getInstance().listener = new StartGameAction();
            Display.getDisplay(CMidlet.instance).setCurrent(NameInputBox.getInstance());
        }
    }

    /**
     * Character selection. Keys 2 or 4 step back and keys 8 or 6 step forward through the four
     * characters, wrapping around. Key 13 returns to the main menu. Key 5 or key 12 confirms
     * according to gameMode.
     */
    public static void updateCharMenu()
    {
        for(int i = 0; i < 5; i++)
            if(menuX[i] != GameCanvas.centerX)
                menuX[i] += (GameCanvas.centerX - menuX[i]) >> 1;

        if(GameCanvas.keys[2] || GameCanvas.keys[4])
        {
            GameCanvas.clearKeys();
            charIndex--;
            if(charIndex < 0)
                charIndex = 3;
        } else
        if(GameCanvas.keys[8] || GameCanvas.keys[6])
        {
            GameCanvas.clearKeys();
            charIndex++;
            if(charIndex > 3)
                charIndex = 0;
        } else
        if(GameCanvas.keys[13])
        {
            GameCanvas.clearKeys();
            showMainMenu();
        }
        if(!GameCanvas.keys[5] && !GameCanvas.keys[12])
            return;
        switch(gameMode)
        {
            // Practice race. Seat 0 is the player (type 2) with the chosen image and the other
            // three seats are empty (type 1), so setupRacers creates a single racer. The race runs
            // on a new thread for CMidlet.instance at level courseIndex + 1.
            case 0:
                GameCanvas.clearKeys();
                SeatTable.slots = new SeatSlot[4];
                for(int i = 0; i < 4; i++)
                {
                    SeatTable.slots[i] = new SeatSlot();
                    SeatTable.slots[i].type = 1;
                }

                SeatTable.slots[0].type = 2;
                SeatTable.slots[0].imageIndex = charIndex;
                SeatTable.slots[0].name = charNames[charIndex];
                SeatTable.localSeat = 0;
                mode = MODE_TRAINING;
                GameCanvas.screenState = 2;
                CMidlet.startMode = 1;
                CMidlet.startLevel = courseIndex + 1;
                phase = 0;
                phaseTimer = 0;
                MessageBanner.show("", "t\u1EADp luy\u1EC7n", 100);
                (new Thread(CMidlet.instance)).start();
                return;

            // New career: 50 money, only course 0 open, stats saved, then the two-entry menu.
            case 1:
                GameCanvas.clearKeys();
                money = 50;
                selectedChar = charIndex;
                maxCourse = 0;
                pushStats();
                initRaceMenu();
                break;
        }
    }

    /**
     * Writes the career to storage under the keys that updateModeMenu reads back. The five stat
     * keys must stay paired with the same arrays; for example mudSpeed is stored as DirtyVX and
     * waterSpeed as WaterVX.
     */
    private static void pushStats()
    {
        CMidlet.saveCharType(selectedChar);
        CMidlet.saveLevel(maxCourse);
        CMidlet.saveMoney((new StringBuffer()).append(money).toString());
        CMidlet.saveString("FlatVX", (new StringBuffer()).append(Hero.flatSpeed[selectedChar]).toString());
        CMidlet.saveString("RoughVX", (new StringBuffer()).append(Hero.roughSpeed[selectedChar]).toString());
        CMidlet.saveString("WaterVX", (new StringBuffer()).append(Hero.waterSpeed[selectedChar]).toString());
        CMidlet.saveString("DirtyVX", (new StringBuffer()).append(Hero.mudSpeed[selectedChar]).toString());
        CMidlet.saveString("JumpVY", (new StringBuffer()).append(Hero.jumpSpeed[selectedChar]).toString());
    }

    /**
     * Places two menu entries just off the right edge so they slide in, then switches to screen
     * state 13.
     */
    private static void initRaceMenu()
    {
        menuX = (new int[]{
            GameCanvas.screenWidth - 10, GameCanvas.screenWidth + 10
        });
        GameCanvas.screenState = 13;
    }

    /**
     * Course selection. Keys 2 and 8 move through the nine courses with wrap-around, key 13 goes
     * back according to gameMode, and key 5 or key 12 confirms.
     */
    public static void updateCourseMenu()
    {
        for(int i = 0; i < 5; i++)
            if(menuX[i] != GameCanvas.centerX)
                menuX[i] += (GameCanvas.centerX - menuX[i]) >> 1;

        if(GameCanvas.keys[2])
        {
            GameCanvas.clearKeys();
            courseIndex--;
            if(courseIndex < 0)
                courseIndex = courseNames.length - 1;
        } else
        if(GameCanvas.keys[8])
        {
            GameCanvas.clearKeys();
            courseIndex++;
            if(courseIndex > courseNames.length - 1)
                courseIndex = 0;
        } else
        if(GameCanvas.keys[13])
        {
            GameCanvas.clearKeys();
            if(gameMode == 0)
                showMainMenu();
            if(gameMode == 1)
                initRaceMenu();
            if(gameMode == 2)
                showMainMenu();
        }
        // Keep a four-row window with the selection one row below its top where possible. Index 0
        // shows rows 0 to 3; index 8 gives 7, which is clamped to 5, showing rows 5 to 8.
        courseScroll = courseIndex - 1;
        if(courseScroll < 0)
            courseScroll = 0;
        if(courseScroll > courseNames.length - 4)
            courseScroll = courseNames.length - 4;
        if(!GameCanvas.keys[5] && !GameCanvas.keys[12])
            return;
        GameCanvas.clearKeys();
        switch(gameMode)
        {
            case 0:
                showCharSelect();
                return;

            case 1:
                // Career checks in order: the course must be unlocked, then affordable.
                if(courseIndex > maxCourse)
                {
                    GameCanvas.showMessage("B\u1EA1n ph\u1EA3i \u0111ua c\u00E1c v\u00F2ng kh\u00E1c tr\u01B0\u1EDBc!");
                    return;
                }
                if(entryFees[courseIndex] > money)
                {
                    GameCanvas.showMessage((new StringBuffer("B\u1EA1n kh\u00F4ng \u0111\u1EE7 ti\u1EC1n tham gia. S\u1ED1 ti\u1EC1n b\u1EA1n l\u00E0 ")).append(money).append(". Vui l\u00F2ng \u0111ua nh\u1EEFng v\u00F2ng kh\u00E1c.").toString());
                    return;
                }
                // A paying course asks first (yes runs ReturnToMenuAction, no runs RedrawTask). A
                // free course starts at once.
                if(entryFees[courseIndex] > 0)
                {
                    GameCanvas.showDialog((new StringBuffer("S\u1ED1 ti\u1EC1n c\u1EE7a b\u1EA1n l\u00E0 ")).append(money).append(". B\u1EA1n c\u00F3 mu\u1ED1n n\u1ED9p l\u1EC7 ph\u00ED ").append(entryFees[courseIndex]).append(" \u0111\u1EC3 tham gia \u0111ua?").toString(), new LabeledAction("C\u00F3", new ReturnToMenuAction()), null, new LabeledAction("Kh\u00F4ng", new RedrawTask()));
                } else
                {
                    startRace();
                }
                return;

            // This path shows NameInputBox with a StartClientAction listener.
            case 2:
                System.out.println(">>> I AM SERVER");
                NameInputBox.getInstance().listener = new StartClientAction();
                Display.getDisplay(CMidlet.instance).setCurrent(NameInputBox.getInstance());
                return;
        }
    }

    /**
     * Subtracts the entry fee and saves the career, sets difficulty, and gives all four seats
     * computer racers named after the characters. The player's character seat then becomes human,
     * so playerIndex ends up equal to selectedChar. Finally the race thread starts at level
     * courseIndex + 1.
     */
    protected static void startRace()
    {
        money -= entryFees[courseIndex];
        pushStats();
        GameCanvas.clearKeys();
        Hero.setDifficulty(courseIndex, selectedChar);
        SeatTable.slots = new SeatSlot[4];
        for(int i = 0; i < 4; i++)
        {
            SeatTable.slots[i] = new SeatSlot();
            SeatTable.slots[i].type = 0;
            SeatTable.slots[i].name = charNames[i];
            SeatTable.slots[i].imageIndex = i;
        }

        SeatTable.slots[selectedChar].type = 2;
        SeatTable.localSeat = selectedChar;
        mode = MODE_TRAINING;
        GameCanvas.screenState = 2;
        CMidlet.startMode = 1;
        CMidlet.startLevel = courseIndex + 1;
        phase = 0;
        phaseTimer = 0;
        MessageBanner.show("", courseNames[courseIndex], 100);
        (new Thread(CMidlet.instance)).start();
    }

    /**
     * Draws one race frame from back to front: backdrop, far layer, wave, near layer, rain, then
     * world-space tiles, pickups, animals, racers, effects and projectiles, the foreground tiles,
     * the explosion, clouds, standings, item icon, soft keys and banner.
     */
    public static void paintGame(Graphics g)
    {
        // Clip to the scene area plus a 1-px margin, leaving the bottom 20-px strip out of the
        // scene.
        g.setClip(-1, -1, screenWidth + 2, screenHeight + 2);
        for(int x = 0; x < screenWidth; x += 128)
            g.drawImage(skyImage, x, horizonY, 0);

        // groundColor fills above the strip and skyColor fills below it; the hill tiles then sit
        // 60 px above groundY.
        g.setColor(groundColor);
        g.fillRect(0, 0, screenWidth, horizonY);
        g.setColor(skyColor);
        g.fillRect(0, groundY, screenWidth, screenHeight - groundY);
        if(hasHill)
        {
            for(int x = 0; x < screenWidth; x += 110)
                g.drawImage(hillImage, x, groundY - 60, 0);

        }
        // The far layer scrolls at a quarter of the camera speed. Only entries within 40 px of the
        // view are drawn, shifted by -parallax and anchored at their bottom centre (anchor 33).
        int parallax = cameraX >> 2;
        for(int i = 0; i < treeSpots.length; i++)
            if(treeSpots[i][1] + 40 >= parallax && treeSpots[i][1] - 40 <= parallax + screenWidth)
            {
                g.translate(-parallax, 0);
                g.drawImage(backImages[treeSpots[i][0]], treeSpots[i][1], treeSpots[i][2], 33);
                g.translate(parallax, 0);
            }

        g.drawImage(waveImage, waveX, waveY, 0);
        // The near layer scrolls at two thirds of the camera speed; for example, cameraX 300 gives
        // 200.
        parallax = (cameraX << 1) / 3;
        for(int i = 0; i < hillSpots.length; i++)
            if(hillSpots[i][1] + 40 >= parallax && hillSpots[i][1] - 40 <= parallax + screenWidth)
            {
                g.translate(-parallax, 0);
                g.drawImage(treeImages[hillSpots[i][0]], hillSpots[i][1], hillSpots[i][2], 33);
                g.translate(parallax, 0);
            }

        if(showDecor)
        {
            // The rain tiles every 64 px and slides 4 px left and 8 px down per frame; its offsets
            // repeat every 16 and 8 frames.
            int wx = -(frameCounter % 16 << 2);
            int wy = -64 + (frameCounter % 8 << 3);
            for(int x = wx; x < screenWidth; x += 64)
            {
                for(int y = wy; y < screenHeight; y += 64)
                    g.drawImage(rainImage, x, y, 0);

            }

        }
        // From here on, drawing uses world coordinates.
        g.translate(-cameraX, -cameraY);
        TileMap.paintBackground(g);
        for(int i = 0; i < items.length; i++)
            if(items[i].xOffset >= cameraX && items[i].xOffset <= cameraX + screenWidth)
            {
                FrameSet f = items[i];
                // A pickup whose countdown is running (height > 0) stays hidden.
                if(f.height == 0)
                    g.drawImage(FrameSet.frames[f.width], f.xOffset, f.yOffset, 33);
            }

        for(int i = 0; i < dogs.length; i++)
            if(dogs[i].x >= cameraX && dogs[i].x <= cameraX + screenWidth)
            {
                Tile t = dogs[i];
                // Positive scale draws the image unchanged; otherwise drawRegion mirrors it with
                // transform 2.
                if(t.scale > 0)
                    g.drawImage(Tile.images[t.flags], t.x, t.y, 33);
                else
                    g.drawRegion(Tile.images[t.flags], 0, 0, Tile.images[t.flags].getWidth(), Tile.images[t.flags].getHeight(), 2, t.x, t.y, 33);
            }

        for(int i = 0; i < elephants.length; i++)
            if(elephants[i].x >= cameraX && elephants[i].x <= cameraX + screenWidth)
            {
                Actor e = elephants[i];
                if(e.scale > 0)
                    g.drawImage(Actor.images[e.flags], e.x, e.y, 33);
                else
                    g.drawRegion(Actor.images[e.flags], 0, 0, Actor.images[e.flags].getWidth(), Actor.images[e.flags].getHeight(), 2, e.x, e.y, 33);
            }

        for(int i = 0; i < ostriches.length; i++)
            if(ostriches[i].x >= cameraX && ostriches[i].x <= cameraX + screenWidth)
            {
                Sprite s = ostriches[i];
                if(s.scale > 0)
                    g.drawImage(Sprite.images[s.flags], s.x, s.y, 33);
                else
                    g.drawRegion(Sprite.images[s.flags], 0, 0, Sprite.images[s.flags].getWidth(), Sprite.images[s.flags].getHeight(), 2, s.x, s.y, 33);
            }

        for(int i = 0; i < 4; i++)
        {
            if(racers[i] == null)
                continue;
            Hero ch;
            // racers near either end of the loop are also drawn at the other end
            if(racers[i].x > 384 && racers[i].x < 720)
            {
                // A copy is drawn one loop length further on (x + 6480), so a racer just past the
                // start also appears near the loop end.
                ch = racers[i].copy();
                ch.x = (racers[i].x - 384) + 6864;
                if(ch.x >= cameraX - 16 && ch.x <= cameraX + screenWidth + 16)
                    ch.paint(g);
            }
            // A racer near the end also appears one loop length earlier, near the start.
            if(racers[i].x < 6864 && racers[i].x > 6480)
            {
                ch = racers[i].copy();
                ch.x = (racers[i].x + 384) - 6864;
                if(ch.x >= cameraX - 16 && ch.x <= cameraX + screenWidth + 16)
                    ch.paint(g);
            }
            if(racers[i].x >= cameraX - 16 && racers[i].x <= cameraX + screenWidth + 16)
            {
                racers[i].paint(g);
                if(i == playerIndex)
                    TextDrawer.draw(g, "$", racers[i].x, (racers[i].y - 50) - (frameCounter % 3), 0);
            }
        }

        // Particles and skid marks are drawn centred on their point (anchor 3).
        for(int i = 0; i < 20; i++)
            if(particleFrame[i] != -1)
                g.drawImage(particleImages[particleKind[i]][particleFrame[i]], particleX[i], particleY[i], 3);

        for(int i = 0; i < 10; i++)
            if(skidFrame[i] != -1)
                g.drawImage(skidImages[skidFrame[i]], skidX[i], skidY[i], 3);

        for(int i = 0; i < 4; i++)
            if(bombs[i].active != 0 && bombs[i].x >= cameraX && bombs[i].x <= cameraX + screenWidth)
            {
                PlayerInfo b = bombs[i];
                if(b.active > 0)
                    g.drawImage(PlayerInfo.sprite, b.x, b.y, 33);
            }

        for(int i = 0; i < 4; i++)
            if(blades[i].active != 0 && blades[i].posX >= cameraX && blades[i].posX <= cameraX + screenWidth)
            {
                Blade b = blades[i];
                if(b.active > 0)
                    if(b.velX > 0)
                        g.drawImage(Blade.sprite, b.posX, b.posY, 33);
                    else
                        g.drawRegion(Blade.sprite, 0, 0, Blade.sprite.getWidth(), Blade.sprite.getHeight(), 2, b.posX, b.posY, 33);
            }

        TileMap.paintForeground(g);
        // The explosion is drawn only while it plays and only when its x is within the view.
        if(explosion.xOffset >= cameraX && explosion.xOffset <= cameraX + screenWidth)
        {
            if(explosion.height == 1)
                g.drawImage(Frame.images[explosion.width], explosion.xOffset, explosion.yOffset, 3);
        }
        if(showDecor)
        {
            // Clouds are drawn in screen space, with -frameCounter % 169 giving offsets 0 to -168
            // and tiles every 160 px.
            int wx = -frameCounter % 169;
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            for(int x = wx; x < screenWidth; x += 160)
                g.drawImage(cloudImage, x, -15, 0);

        }
        // Reset to screen coordinates for the overlay.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        int index = 0;
        if(raceOver)
        {
            for(int i = 0; i < 4; i++)
            {
                if(finishOrder[i] < 0)
                    continue;
                TextDrawer.draw(g, (new StringBuffer()).append(i + 1).append(". ").append(racers[finishOrder[i]].label).toString(), screenWidth - 60, index * 15 + 10, 0);
                g.drawImage(avatarImages[racers[finishOrder[i]].index], screenWidth - 74, index * 15 + 11, 0);
                if(racers[finishOrder[i]].slot == playerIndex)
                    TextDrawer.draw(g, "/", (screenWidth - 85) - (frameCounter % 3), index * 15 + 10, 0);
                index++;
            }

        } else
        {
            // Remaining distance is (6480 × lapCount - distance) >> 4. Example: 19440 - 3440 =
            // 16000 gives 1000. The name shows during the first half of each 200-frame cycle only
            // while more than 100 remains; otherwise the distance shows.
            for(int i = 0; i < 4; i++)
            {
                if(rankedRacers[i] == null)
                    continue;
                // alternate between the racer's name and the remaining distance
                if(frameCounter % 200 <= 100 && (6480 * lapCount - rankedRacers[i].distance >> 4) > 100)
                    TextDrawer.draw(g, (new StringBuffer()).append(i + 1).append(". ").append(rankedRacers[i].label).toString(), screenWidth - 60, index * 15 + 10, 0);
                else
                    TextDrawer.draw(g, (new StringBuffer()).append(i + 1).append(". ").append(6480 * lapCount - rankedRacers[i].distance >> 4).append("m").toString(), screenWidth - 60, index * 15 + 10, 0);
                g.drawImage(avatarImages[rankedRacers[i].index], screenWidth - 74, index * 15 + 11, 0);
                if(rankedRacers[i].slot == playerIndex)
                    TextDrawer.draw(g, "/", (screenWidth - 85) - (frameCounter % 3), index * 15 + 10, 0);
                index++;
            }

        }
        // The held item's icon blinks, visible 3 frames out of every 6.
        if(frameCounter % 6 > 2 && racers[playerIndex].pendingHit >= 0)
            g.drawImage(FrameSet.frames[racers[playerIndex].pendingHit], 2, 2, 0);
        // Restore the full-canvas clip so the labels in the bottom strip can be drawn.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        paintSoftKeys(g, "tho\u00E1t", null);
        MessageBanner.paint(g);
    }

    /**
     * Draws up to two soft-key labels. With useBackBuffer the first goes at the bottom-right
     * corner and the second near the top right; otherwise the first goes at the bottom left and
     * the second at the bottom right. A null second label is skipped.
     */
    private static void paintSoftKeys(Graphics g, String lbl0, String lbl1)
    {
        if(GameCanvas.useBackBuffer)
        {
            TextDrawer.draw(g, lbl0, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 16, 1);
            if(lbl1 != null)
                TextDrawer.draw(g, lbl1, GameCanvas.screenWidth - 4, 10, 1);
        } else
        {
            TextDrawer.draw(g, lbl0, 4, GameCanvas.screenHeight - 16, 0);
            if(lbl1 != null)
                TextDrawer.draw(g, lbl1, GameCanvas.screenWidth - 4, GameCanvas.screenHeight - 10, 1);
        }
    }

    /**
     * Scrolling checkerboard of 24-px squares, coloured by the parity of (column + row). Both
     * offsets run from 0 to -23 with frameCounter, so the pattern slides diagonally and repeats
     * every 24 frames. The logo, a highlight bar and the entries are drawn over it.
     */
    public static void paintMainMenu(Graphics g)
    {
        int i = -frameCounter % 24;
        int a = 0;
        for(; i < GameCanvas.screenWidth; a++)
        {
            int j = -frameCounter % 24;
            int b = 0;
            for(; j < GameCanvas.screenHeight; b++)
            {
                if((a + b) % 2 == 0)
                    g.setColor(0);
                else
                    g.setColor(2692864);
                g.fillRect(i, j, 24, 24);
                j += 24;
            }

            i += 24;
        }

        g.drawImage(SplashScreen.lg, GameCanvas.centerX, GameCanvas.centerY - 65, 3);
        int h = GameCanvas.centerY - 35;
        g.setColor(9227);
        // The highlight bar follows menuIndex in 22-px rows, starting 3 px above the first entry.
        g.fillRect(0, (h - 3) + (menuIndex * 22), GameCanvas.screenWidth, 23);
        for(int k = 0; k < mainMenuLabels.length; k++)
        {
            String tx = mainMenuLabels[k];
            // Entry 4 shows the sound state: soundFailed selects the off word.
            if(k == 4)
                if(CMidlet.soundFailed)
                    tx = (new StringBuffer(String.valueOf(tx))).append(" t\u1EAFt").toString();
                else
                    tx = (new StringBuffer(String.valueOf(tx))).append(" b\u1EADt").toString();
            FontRenderer.drawText(g, tx, menuX[k], h + k * 22, 2);
        }

        paintSoftKeys(g, "ch\u1ECDn", "tho\u00E1t");
    }

    /**
     * Character screen over the same checkerboard: the selected picture between two arrow markers,
     * its name on a bar, and five stat bars.
     */
    public static void paintCharMenu(Graphics g)
    {
        int x = -frameCounter % 24;
        int A = 0;
        for(; x < GameCanvas.screenWidth; A++)
        {
            int y = -frameCounter % 24;
            int b = 0;
            for(; y < GameCanvas.screenHeight; b++)
            {
                if((A + b) % 2 == 0)
                    g.setColor(0);
                else
                    g.setColor(2692864);
                g.fillRect(x, y, 24, 24);
                y += 24;
            }

            x += 24;
        }

        int h = GameCanvas.centerY - 30;
        TextDrawer.draw(g, "Ch\u1ECDn nh\u00E2n v\u1EADt", GameCanvas.centerX, GameCanvas.centerY - 90, 2);
        g.drawImage(logoImages[charIndex], GameCanvas.centerX, GameCanvas.centerY - 50, 3);
        TextDrawer.draw(g, "*", GameCanvas.centerX - 45, GameCanvas.centerY - 50, 0);
        TextDrawer.draw(g, "/", GameCanvas.centerX + 40, GameCanvas.centerY - 50, 0);
        g.setColor(9227);
        g.fillRect(0, 10 + h, GameCanvas.screenWidth, 23);
        FontRenderer.drawText(g, charNames[charIndex], GameCanvas.centerX, 13 + h, 2);
        for(int i = 0; i < 5; i++)
        {
            TextDrawer.draw(g, statLabels[i], GameCanvas.centerX - 70, 40 + h + i * 15, 0);
            g.setColor(9227);
            g.fillRect(GameCanvas.centerX + 10, 44 + h + i * 15, 50, 5);
            int wx = 0;
            switch(i)
            {
                case 0:
                    // Bars are 50 px at full value: speeds are scaled out of 12, and jump out of
                    // 16 using -jumpSpeed. Example: speed 6 gives 25 px, and jumpSpeed -8 gives 25
                    // px.
                    wx = (50 * Hero.flatSpeed[charIndex]) / 12;
                    break;

                case 1:
                    wx = (50 * Hero.roughSpeed[charIndex]) / 12;
                    break;

                case 2:
                    wx = (50 * Hero.mudSpeed[charIndex]) / 12;
                    break;

                case 3:
                    wx = (50 * Hero.waterSpeed[charIndex]) / 12;
                    break;

                case 4:
                    wx = (50 * -Hero.jumpSpeed[charIndex]) / 16;
                    break;
            }
            g.setColor(16755456);
            g.fillRect(GameCanvas.centerX + 10, 44 + h + i * 15, wx, 5);
        }

        paintSoftKeys(g, "ch\u1ECDn", "tho\u00E1t");
    }

    /**
     * Career hub drawing: the character picture and name, money, the five stat bars, and the two
     * upgradeLabels entries with a highlight on upgradeIndex.
     */
    public static void paintCourseMenu(Graphics g)
    {
        int i = -frameCounter % 24;
        int a = 0;
        for(; i < GameCanvas.screenWidth; a++)
        {
            int j = -frameCounter % 24;
            int b = 0;
            for(; j < GameCanvas.screenHeight; b++)
            {
                if((a + b) % 2 == 0)
                    g.setColor(0);
                else
                    g.setColor(2329);
                g.fillRect(i, j, 24, 24);
                j += 24;
            }

            i += 24;
        }

        int h = GameCanvas.centerY - 60;
        FontRenderer.drawText(g, charNames[selectedChar], GameCanvas.centerX, GameCanvas.centerY - 95, 2);
        g.drawImage(logoImages[selectedChar], GameCanvas.centerX - 70, GameCanvas.centerY - 60, 0);
        TextDrawer.draw(g, (new StringBuffer("Ti\u1EC1n: ")).append(money).toString(), GameCanvas.centerX - 56, GameCanvas.centerY - 5, 2);
        for(int k = 0; k < 5; k++)
        {
            TextDrawer.draw(g, statShortLabels[k], GameCanvas.centerX - 25, h + k * 15, 0);
            g.setColor(9227);
            g.fillRect(GameCanvas.centerX + 27, 5 + h + k * 15, 50, 5);
            int wx = 0;
            switch(k)
            {
                case 0:
                    wx = (50 * Hero.flatSpeed[selectedChar]) / 12;
                    break;

                case 1:
                    wx = (50 * Hero.roughSpeed[selectedChar]) / 12;
                    break;

                case 2:
                    wx = (50 * Hero.mudSpeed[selectedChar]) / 12;
                    break;

                case 3:
                    wx = (50 * Hero.waterSpeed[selectedChar]) / 12;
                    break;

                case 4:
                    wx = (50 * -Hero.jumpSpeed[selectedChar]) / 16;
                    break;
            }
            g.setColor(16755456);
            g.fillRect(GameCanvas.centerX + 27, 5 + h + k * 15, wx, 5);
        }

        g.setColor(9227);
        g.fillRect(0, ((h - 3) + 90) + (upgradeIndex * 22), GameCanvas.screenWidth, 23);
        for(int k = 0; k < upgradeLabels.length; k++)
            FontRenderer.drawText(g, upgradeLabels[k], menuX[k], (h + 90) + k * 22, 2);

        paintSoftKeys(g, "ch\u1ECDn", "tho\u00E1t");
    }

    /**
     * Upgrade screen drawing: the picture, money, and the five stat bars with a 20-px highlight on
     * statIndex.
     */
    public static void paintUpgradeMenu(Graphics g)
    {
        int i = -frameCounter % 24;
        int a = 0;
        for(; i < GameCanvas.screenWidth; a++)
        {
            int j = -frameCounter % 24;
            int b = 0;
            for(; j < GameCanvas.screenHeight; b++)
            {
                if((a + b) % 2 == 0)
                    g.setColor(0);
                else
                    g.setColor(2329);
                g.fillRect(i, j, 24, 24);
                j += 24;
            }

            i += 24;
        }

        g.drawImage(logoImages[selectedChar], GameCanvas.centerX - 60, GameCanvas.centerY - 80, 0);
        TextDrawer.draw(g, (new StringBuffer("Ti\u1EC1n: ")).append(money).toString(), GameCanvas.centerX + 20, GameCanvas.centerY - 70, 2);
        int h = GameCanvas.centerY - 20;
        g.setColor(9227);
        g.fillRect(0, (h - 3) + 15 * statIndex, GameCanvas.screenWidth, 20);
        for(int k = 0; k < 5; k++)
        {
            TextDrawer.draw(g, statShortLabels[k], GameCanvas.centerX - 70, h + k * 15, 0);
            g.setColor(9227);
            g.fillRect(GameCanvas.centerX - 27, 5 + h + k * 15, 50, 5);
            int wx = 0;
            switch(k)
            {
                case 0:
                    wx = (50 * Hero.flatSpeed[selectedChar]) / 12;
                    break;

                case 1:
                    wx = (50 * Hero.roughSpeed[selectedChar]) / 12;
                    break;

                case 2:
                    wx = (50 * Hero.mudSpeed[selectedChar]) / 12;
                    break;

                case 3:
                    wx = (50 * Hero.waterSpeed[selectedChar]) / 12;
                    break;

                case 4:
                    wx = (50 * -Hero.jumpSpeed[selectedChar]) / 16;
                    break;
            }
            // A row whose bar is under 50 px gets the upgrade marker; for example, speed 11 gives
            // 550 / 12 = 45.
            if(wx < 50)
                TextDrawer.draw(g, "/n.c\u1EA5p", GameCanvas.centerX + 25, h + k * 15, 0);
            g.setColor(16755456);
            g.fillRect(GameCanvas.centerX - 27, 5 + h + k * 15, wx, 5);
        }

        paintSoftKeys(g, "ch\u1ECDn", "tho\u00E1t");
    }

    /**
     * Course list drawing. The title depends on gameMode, and the career path also shows the fee
     * and prize of the highlighted course. Four rows start at courseScroll.
     */
    public static void paintCourseSelect(Graphics g)
    {
        int i = -frameCounter % 24;
        int c = 0;
        for(; i < GameCanvas.screenWidth; c++)
        {
            int j = -frameCounter % 24;
            int b = 0;
            for(; j < GameCanvas.screenHeight; b++)
            {
                if((c + b) % 2 == 0)
                    g.setColor(0);
                else
                    g.setColor(1572900);
                g.fillRect(i, j, 24, 24);
                j += 24;
            }

            i += 24;
        }

        switch(gameMode)
        {
            case 0:
                TextDrawer.draw(g, "Ch\u1ECDn m\u00E0n t\u1EADp", GameCanvas.centerX, GameCanvas.centerY - 55, 2);
                break;

            case 1:
                TextDrawer.draw(g, "Ch\u1ECDn m\u00E0n thi \u0111\u1EA5u", GameCanvas.centerX, GameCanvas.centerY - 70, 2);
                TextDrawer.draw(g, (new StringBuffer("/L\u1EC7 ph\u00ED: ")).append(entryFees[courseIndex]).toString(), GameCanvas.centerX - 50, GameCanvas.centerY - 55, 0);
                TextDrawer.draw(g, (new StringBuffer("/Gi\u1EA3i th\u01B0\u1EDFng: ")).append(prizes[courseIndex]).toString(), GameCanvas.centerX - 50, GameCanvas.centerY - 40, 0);
                break;

            case 2:
                TextDrawer.draw(g, "Ch\u1ECDn m\u00E0n BLUETOOTH", GameCanvas.centerX, GameCanvas.centerY - 55, 2);
                break;
        }
        int h = GameCanvas.centerY - 20;
        g.setColor(9227);
        // The highlight sits in the row courseIndex - courseScroll within the four-row window.
        g.fillRect(0, (h - 3) + ((courseIndex - courseScroll) * 22), GameCanvas.screenWidth, 23);
        int k = 0;
        for(int i1 = courseScroll; i1 < courseScroll + 4; i1++)
        {
            String a = "    ";
            // In the career path, locked courses above maxCourse get a '? ' prefix.
            if(gameMode == 1 && i1 > maxCourse)
                a = "? ";
            FontRenderer.drawText(g, (new StringBuffer(String.valueOf(a))).append(courseNames[i1]).toString(), menuX[k] - 50, h + k++ * 22, 0);
        }

        paintSoftKeys(g, "ch\u1ECDn", "tho\u00E1t");
    }

    /**
     * New-or-continue screen drawing: the logo and the two modeNames entries with a highlight on
     * modeIndex.
     */
    public static void paintModeMenu(Graphics g)
    {
        int i = -frameCounter % 24;
        int a = 0;
        for(; i < GameCanvas.screenWidth; a++)
        {
            int j = -frameCounter % 24;
            int b = 0;
            for(; j < GameCanvas.screenHeight; b++)
            {
                if((a + b) % 2 == 0)
                    g.setColor(0);
                else
                    g.setColor(2359330);
                g.fillRect(i, j, 24, 24);
                j += 24;
            }

            i += 24;
        }

        g.drawImage(SplashScreen.lg, GameCanvas.centerX, GameCanvas.centerY - 65, 3);
        int h = GameCanvas.centerY;
        g.setColor(9227);
        g.fillRect(0, (h - 3) + (modeIndex * 22), GameCanvas.screenWidth, 23);
        for(int k = 0; k < modeNames.length; k++)
            FontRenderer.drawText(g, modeNames[k], menuX[k], h + k * 22, 2);

        paintSoftKeys(g, "ch\u1ECDn", "tho\u00E1t");
    }

    /**
     * New-or-continue input. Keys 2 and 8 move the highlight, key 13 goes back to the main menu,
     * and key 5 or key 12 confirms.
     */
    public static void updateModeMenu()
    {
        for(int i = 0; i < 2; i++)
            if(menuX[i] != GameCanvas.centerX)
                menuX[i] += (GameCanvas.centerX - menuX[i]) >> 1;

        if(GameCanvas.keys[2])
        {
            GameCanvas.clearKeys();
            modeIndex--;
            if(modeIndex < 0)
                modeIndex = modeNames.length - 1;
        } else
        if(GameCanvas.keys[8])
        {
            GameCanvas.clearKeys();
            modeIndex++;
            if(modeIndex > modeNames.length - 1)
                modeIndex = 0;
        } else
        if(GameCanvas.keys[13])
        {
            GameCanvas.clearKeys();
            showMainMenu();
        }
        if(GameCanvas.keys[5] || GameCanvas.keys[12])
        {
            GameCanvas.clearKeys();
            if(modeIndex == 0)
                GameCanvas.showDialog("Ch\u1ECDn ch\u01A1i m\u1EDBi b\u1EA1n s\u1EBD m\u1EA5t ph\u1EA7n ch\u01A1i c\u0169. B\u1EA1n c\u00F3 ch\u1EAFc ch\u01A1i m\u1EDBi?", new LabeledAction("C\u00F3", new ResetAction()), null, new LabeledAction("Kh\u00F4ng", new ExitAction()));
            // Continue loads the character, unlocked course, money and stats saved by pushStats.
            // Integer.parseInt throws NumberFormatException if any stored string is not a decimal
            // number.
            if(modeIndex == 1)
            {
                Hero.resetDifficulty();
                selectedChar = CMidlet.loadCharType();
                maxCourse = CMidlet.loadLevel();
                money = Integer.parseInt(CMidlet.loadMoney());
                Hero.flatSpeed[selectedChar] = Integer.parseInt(CMidlet.loadString("FlatVX"));
                Hero.roughSpeed[selectedChar] = Integer.parseInt(CMidlet.loadString("RoughVX"));
                Hero.waterSpeed[selectedChar] = Integer.parseInt(CMidlet.loadString("WaterVX"));
                Hero.mudSpeed[selectedChar] = Integer.parseInt(CMidlet.loadString("DirtyVX"));
                Hero.jumpSpeed[selectedChar] = Integer.parseInt(CMidlet.loadString("JumpVY"));
                initRaceMenu();
            }
        }
    }

    /**
     * Upgrade screen input. Keys 2 and 8 cycle through the five stats, key 13 returns to the
     * two-entry menu, and key 5 or key 12 prices the highlighted stat and asks for confirmation
     * with a TickTask.
     */
    public static void updateUpgradeMenu()
    {
        if(GameCanvas.keys[2])
        {
            GameCanvas.clearKeys();
            statIndex--;
            if(statIndex < 0)
                statIndex = 4;
        } else
        if(GameCanvas.keys[8])
        {
            GameCanvas.clearKeys();
            statIndex++;
            if(statIndex > 4)
                statIndex = 0;
        }
        if(GameCanvas.keys[13])
        {
            GameCanvas.clearKeys();
            initRaceMenu();
        }
        if(GameCanvas.keys[12] || GameCanvas.keys[5])
        {
            GameCanvas.clearKeys();
            switch(statIndex)
            {
                case 0:
                    // upgradeValue first holds how far the stat is above 6; jump uses -jumpSpeed.
                    upgradeValue = Hero.flatSpeed[selectedChar] - 6;
                    break;

                case 1:
                    upgradeValue = Hero.roughSpeed[selectedChar] - 6;
                    break;

                case 2:
                    upgradeValue = Hero.mudSpeed[selectedChar] - 6;
                    break;

                case 3:
                    upgradeValue = Hero.waterSpeed[selectedChar] - 6;
                    break;

                case 4:
                    upgradeValue = -Hero.jumpSpeed[selectedChar] - 6;
                    break;
            }
            // Stats of 12 or more count as maxed and cannot be upgraded.
            if(upgradeValue >= 6)
            {
                GameCanvas.showMessage("Ch\u1EC9 s\u1ED1 n\u00E0y \u0111\u00E3 qu\u00E1 cao, kh\u00F4ng th\u1EC3 n\u00E2ng c\u1EA5p th\u00EAm");
                return;
            }
            // The price grows with the square: a stat of 8 gives 2 × 2 × 50 = 200, and a stat of 6
            // costs 0.
            upgradeValue = upgradeValue * upgradeValue * 50;
            if(money < upgradeValue)
            {
                GameCanvas.showMessage((new StringBuffer("B\u1EA1n ch\u01B0a c\u00F3 \u0111\u1EE7 ti\u1EC1n. B\u1EA1n c\u1EA7n ")).append(upgradeValue).append(" \u0111\u1EC3 c\u00F3 th\u1EC3 n\u00E2ng c\u1EA5p ch\u1EC9 s\u1ED1 n\u00E0y.").toString());
                return;
            } else
            {
                GameCanvas.showConfirm((new StringBuffer("N\u00E2ng c\u1EA5p ch\u1EC9 s\u1ED1 n\u00E0y, b\u1EA1n c\u1EA7n tr\u1EA3 ")).append(upgradeValue).append(". N\u00E2ng n\u1EA5p?").toString(), new TickTask());
                System.out.println(upgradeValue);
                return;
            }
        } else
        {
            return;
        }
    }

    /**
     * Creates a racer for each seat whose type is not 1, placed at the start tile for course
     * number mc and seat, then sets playerIndex from SeatTable.localSeat and clears raceOver. mc
     * must be 1 to 9, because row 0 of the start tables is empty.
     */
    public static void setupRacers(int mc)
    {
        racers = new Hero[4];
        rankedRacers = new Hero[4];
        finishOrder = new int[4];
        for(int i = 0; i < 4; i++)
        {
            finishOrder[i] = -1;
            if(SeatTable.slots[i].type != 1)
            {
                racers[i] = new Hero(SeatTable.slots[i].imageIndex);
                racers[i].seatType = SeatTable.slots[i].type;
                racers[i].slot = i;
                racers[i].label = SeatTable.slots[i].name;
                racers[i].x = startCols[mc][i] * TileMap.tileSize;
                racers[i].y = startRows[mc][i] * TileMap.tileSize;
                // Distance starts as the offset from seat 0's start x, so seat 0 must exist. Seats
                // in the same column start level.
                racers[i].distance = racers[i].x - racers[0].x;
                rankedRacers[i] = racers[i];
            }
        }

        playerIndex = SeatTable.localSeat;
        raceOver = false;
    }

    /**
     * Counts down each hidden pickup's height by one per frame. It reappears when the count
     * reaches 0.
     */
    private static void updateItems()
    {
        for(int i = 0; i < items.length; i++)
        {
            FrameSet it = items[i];
            if(it.height > 0)
                it.height--;
        }

    }

    /**
     * Animates and patrols the animals. scale's sign is the walking direction and also picks
     * mirrored drawing. Dogs swap frames every frame and turn every 30 frames at 4 × scale px per
     * frame. Elephants step through three frames every other frame and turn every 100 frames at
     * scale px. Ostriches use frames 0, 0, 1, 1 and turn every 60 frames at 2 × scale px.
     */
    private static void updateObstacles()
    {
        for(int i = 0; i < dogs.length; i++)
        {
            Tile t = dogs[i];
            t.frameIndex++;
            t.flags++;
            if(t.flags > 1)
                t.flags = 0;
            if(t.frameIndex == 30)
            {
                t.frameIndex = 0;
                t.scale = -t.scale;
            }
            t.x += t.scale << 2;
        }

        for(int i = 0; i < elephants.length; i++)
        {
            Actor e = elephants[i];
            e.frameIndex++;
            if(frameCounter % 2 == 0)
                e.flags++;
            if(e.flags > 2)
                e.flags = 0;
            if(e.frameIndex == 100)
            {
                e.frameIndex = 0;
                e.scale = -e.scale;
            }
            e.x += e.scale;
        }

        for(int i = 0; i < ostriches.length; i++)
        {
            Sprite s = ostriches[i];
            s.frameIndex++;
            s.flags = (s.frameIndex % 4) >> 1;
            if(s.frameIndex == 60)
            {
                s.frameIndex = 0;
                s.scale = -s.scale;
            }
            s.x += s.scale << 1;
        }

    }

    /**
     * Ages each busy particle one frame; after frame 4 the slot is freed. Kind 0 drifts left and
     * kind 1 drifts right, and both rise 1 px per frame.
     */
    private static void updateParticles()
    {
        for(int i = 0; i < 20; i++)
        {
            if(particleFrame[i] == -1)
                continue;
            particleFrame[i]++;
            if(particleFrame[i] >= 5)
                particleFrame[i] = -1;
            if(particleKind[i] == 0)
                particleX[i]--;
            else
                particleX[i]++;
            particleY[i]--;
        }

    }

    /**
     * Starts a particle in the first free slot and returns false when all 20 are busy. type 1
     * becomes kind 0 (drifting left); any other type becomes kind 1.
     */
    public static final boolean addParticle(int type, int x, int y)
    {
        for(int i = 0; i < 20; i++)
            if(particleFrame[i] == -1)
            {
                particleKind[i] = type != 1 ? 1 : 0;
                particleFrame[i] = 0;
                particleX[i] = x;
                particleY[i] = y;
                return true;
            }

        return false;
    }

    /**
     * Loads the two-by-five particle images the first time; each image has its own try, so a
     * failed one leaves only its slot null.
     */
    public static final void loadParticleImages()
    {
        if(particleImages == null)
        {
            particleImages = new Image[2][5];
            for(int i = 0; i < 2; i++)
            {
                for(int j = 0; j < 5; j++)
                    try
                    {
                        particleImages[i][j] = Image.createImage((new StringBuffer()).append("/d").append(i).append(j).append(".png").toString());
                    }
                    catch(IOException ex) { }

            }

        }
        // The slot arrays are recreated and emptied on every call, even when the images are
        // already cached.
        particleX = new int[20];
        particleY = new int[20];
        particleKind = new int[20];
        particleFrame = new int[20];
        for(int i = 0; i < 20; i++)
            particleFrame[i] = -1;

    }

    /**
     * Ages each busy skid mark; after frame 3 the slot is freed.
     */
    private static void updateSkids()
    {
        for(int i = 0; i < 10; i++)
        {
            if(skidFrame[i] == -1)
                continue;
            skidFrame[i]++;
            if(skidFrame[i] >= 4)
                skidFrame[i] = -1;
        }

    }

    /**
     * Starts a skid mark in the first of the 10 free slots and returns false when none is free.
     */
    public static final boolean addSkid(int x, int y)
    {
        for(int i = 0; i < 10; i++)
            if(skidFrame[i] == -1)
            {
                skidFrame[i] = 0;
                skidX[i] = x;
                skidY[i] = y;
                return true;
            }

        return false;
    }

    /**
     * Loads the four skid frames the first time, then recreates and empties the 10 skid slots.
     */
    public static final void loadSkidImages()
    {
        if(skidImages == null)
        {
            skidImages = new Image[4];
            for(int i = 0; i < 4; i++)
                try
                {
                    skidImages[i] = Image.createImage((new StringBuffer()).append("/sk").append(i).append(".png").toString());
                }
                catch(IOException ex)
                {
                    System.out.println("NO");
                }

        }
        skidX = new int[10];
        skidY = new int[10];
        skidFrame = new int[10];
        for(int i = 0; i < 10; i++)
            skidFrame[i] = -1;

    }

    /**
     * Loads the backdrop images and colours for theme t (1 to 9) and builds the two parallax
     * layers from screenHeight and screenWidth. An IOException stops the remaining loads and skips
     * the horizon setup, leaving the previous values.
     */
    public static void loadCourseTheme(int t)
    {
        try
        {
            waveX = screenWidth;
            waveY = 50;
            if(t == 1)
            {
                groundColor = 16755456;
                showDecor = false;
                skyImage = Image.createImage("/sky1.png");
                waveImage = Image.createImage("/w1.png");
                hasHill = true;
                hillImage = Image.createImage("/back2.png");
                backImages = new Image[2];
                backImages[0] = Image.createImage("/bg0.png");
                backImages[1] = Image.createImage("/bg4.png");
                treeImages = new Image[1];
                treeImages[0] = Image.createImage("/t1.png");
                skyColor = 16769192;
            }
            if(t == 2)
            {
                groundColor = 32511;
                showDecor = false;
                skyImage = Image.createImage("/sky.png");
                waveImage = Image.createImage("/w.png");
                hasHill = true;
                hillImage = Image.createImage("/back0.png");
                backImages = new Image[2];
                backImages[0] = Image.createImage("/bg6.png");
                backImages[1] = Image.createImage("/bg2.png");
                treeImages = new Image[1];
                treeImages[0] = Image.createImage("/t0.png");
                skyColor = 11065087;
            }
            if(t == 3)
            {
                groundColor = 32511;
                showDecor = false;
                skyImage = Image.createImage("/sky.png");
                waveImage = Image.createImage("/w.png");
                hasHill = true;
                hillImage = Image.createImage("/back4.png");
                backImages = new Image[2];
                backImages[0] = Image.createImage("/bg7.png");
                backImages[1] = Image.createImage("/bg5.png");
                treeImages = new Image[1];
                treeImages[0] = Image.createImage("/t0.png");
                skyColor = 11065087;
            }
            if(t == 4)
            {
                groundColor = 32511;
                showDecor = true;
                cloudImage = Image.createImage("/may.png");
                rainImage = Image.createImage("/r.png");
                skyImage = Image.createImage("/sky.png");
                waveImage = Image.createImage("/w.png");
                hasHill = true;
                hillImage = Image.createImage("/back1.png");
                backImages = new Image[2];
                backImages[0] = Image.createImage("/bg3.png");
                backImages[1] = Image.createImage("/bg5.png");
                treeImages = new Image[1];
                treeImages[0] = Image.createImage("/t0.png");
                skyColor = 11065087;
            }
            if(t == 5)
            {
                groundColor = 7471278;
                showDecor = false;
                skyImage = Image.createImage("/sky2.png");
                waveImage = Image.createImage("/w2.png");
                hasHill = true;
                hillImage = Image.createImage("/back3.png");
                backImages = new Image[2];
                backImages[0] = Image.createImage("/bg9.png");
                backImages[1] = Image.createImage("/bg8.png");
                treeImages = new Image[1];
                treeImages[0] = Image.createImage("/t2.png");
                skyColor = 9990830;
            }
            if(t == 6)
            {
                groundColor = 16755456;
                showDecor = false;
                skyImage = Image.createImage("/sky1.png");
                waveImage = Image.createImage("/w1.png");
                hasHill = true;
                hillImage = Image.createImage("/back5.png");
                backImages = new Image[2];
                backImages[0] = Image.createImage("/bg10.png");
                backImages[1] = Image.createImage("/bg11.png");
                treeImages = new Image[1];
                treeImages[0] = Image.createImage("/t1.png");
                skyColor = 16769192;
            }
            if(t == 7)
            {
                groundColor = 7471278;
                showDecor = false;
                skyImage = Image.createImage("/sky2.png");
                waveImage = Image.createImage("/w2.png");
                hasHill = true;
                hillImage = Image.createImage("/back6.png");
                backImages = new Image[2];
                backImages[0] = Image.createImage("/bg13.png");
                backImages[1] = Image.createImage("/bg12.png");
                treeImages = new Image[1];
                treeImages[0] = Image.createImage("/t2.png");
                skyColor = 9990830;
            }
            if(t == 8)
            {
                groundColor = 32511;
                showDecor = true;
                cloudImage = Image.createImage("/may.png");
                rainImage = Image.createImage("/r.png");
                skyImage = Image.createImage("/sky.png");
                waveImage = Image.createImage("/w.png");
                hasHill = true;
                hillImage = Image.createImage("/back1.png");
                backImages = new Image[2];
                backImages[0] = Image.createImage("/bg16.png");
                backImages[1] = Image.createImage("/bg1.png");
                treeImages = new Image[1];
                treeImages[0] = Image.createImage("/t0.png");
                skyColor = 11065087;
            }
            if(t == 9)
            {
                groundColor = 16755456;
                showDecor = false;
                skyImage = Image.createImage("/sky1.png");
                waveImage = Image.createImage("/w1.png");
                hasHill = true;
                hillImage = Image.createImage("/back2.png");
                backImages = new Image[2];
                backImages[0] = Image.createImage("/bg14.png");
                backImages[1] = Image.createImage("/bg15.png");
                treeImages = new Image[1];
                treeImages[0] = Image.createImage("/t1.png");
                skyColor = 16769192;
            }
            // Far layer: 20 entries, 120 px apart, offset by (2 - i % 4) × 20, using image 0 on
            // every fourth entry and image 1 otherwise. Example: i = 5 gives x = 600 + 20 = 620.
            treeSpots = new int[20][3];
            for(int i = 0; i < 20; i++)
            {
                treeSpots[i][0] = i % 4 != 0 ? 1 : 0;
                treeSpots[i][1] = i * 120 + (2 - (i % 4)) * 20;
                treeSpots[i][2] = screenHeight - 20;
            }

            hillSpots = new int[20][3];
            for(int i = 0; i < 20; i++)
            {
                hillSpots[i][0] = 0;
                hillSpots[i][1] = i * 120 + (2 - (i % 4)) * 20;
                // Near layer: every entry uses image 0, and every third entry sits 8 px lower than
                // the others.
                hillSpots[i][2] = i % 3 != 0 ? screenHeight + 16 - 24 : screenHeight;
            }

            // Place the sky strip so it ends 20 px above the scene bottom; groundY is the strip's
            // bottom edge.
            horizonY = screenHeight - skyImage.getHeight() - 20;
            groundY = horizonY + skyImage.getHeight();
        }
        catch(IOException ex)
        {
            System.out.println("NO");
        }
    }

    /**
     * Returns the magnitude of x; 0 gives 0. Integer.MIN_VALUE comes back unchanged, because
     * negating it overflows.
     */
    public static int absValue(int x)
    {
        if(x > 0)
            return x;
        else
            return -x;
    }

    /**
     * Input for the two-entry menu. Keys 2 and 8 move the highlight, key 13 goes to the main menu,
     * and key 5 or key 12 opens course selection (entry 0) or switches to screen state 14 (entry
     * 1).
     */
    public static void updateOptions()
    {
        for(int i = 0; i < 2; i++)
            if(menuX[i] != GameCanvas.centerX)
                menuX[i] += (GameCanvas.centerX - menuX[i]) >> 1;

        if(GameCanvas.keys[2])
        {
            GameCanvas.clearKeys();
            upgradeIndex--;
            if(upgradeIndex < 0)
                upgradeIndex = upgradeLabels.length - 1;
        } else
        if(GameCanvas.keys[8])
        {
            GameCanvas.clearKeys();
            upgradeIndex++;
            if(upgradeIndex > upgradeLabels.length - 1)
                upgradeIndex = 0;
        } else
        if(GameCanvas.keys[13])
        {
            GameCanvas.clearKeys();
            showMainMenu();
        }
        if(GameCanvas.keys[5] || GameCanvas.keys[12])
        {
            GameCanvas.clearKeys();
            if(upgradeIndex == 0)
                showCourseSelect();
            else
                GameCanvas.screenState = 14;
        }
    }

    /**
     * Saves the career values through pushStats.
     */
    static void sendStats()
    {
        pushStats();
    }

    /**
     * Starts menu music track 0 and places the five entries off the left edge at 10, -10, … -70,
     * so they arrive one after another. Then switches to screen state 4 and loads the character
     * pictures the first time.
     */
    public static void showMainMenu()
    {
        CMidlet.loadMusic(0);
        CMidlet.startMusic();
        menuX = (new int[]{
            10, -10, -30, -50, -70
        });
        GameCanvas.screenState = 4;
        if(logoImages == null)
        {
            logoImages = new Image[4];
            for(int i = 0; i < 4; i++)
                try
                {
                    logoImages[i] = Image.createImage((new StringBuffer()).append("/character_logo_").append(i).append(".png").toString());
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }

        }
    }

    /**
     * Resets difficulty and lines up five entries off the right edge, 20 px apart, before
     * switching to screen state 12.
     */
    public static void showCharSelect()
    {
        Hero.resetDifficulty();
        menuX = (new int[]{
            GameCanvas.screenWidth - 10, GameCanvas.screenWidth + 10, GameCanvas.screenWidth + 30, GameCanvas.screenWidth + 50, GameCanvas.screenWidth + 70
        });
        GameCanvas.screenState = 12;
    }

    /**
     * Lines up five entries off the right edge for the course list and switches to screen state
     * 11.
     */
    public static void showCourseSelect()
    {
        menuX = (new int[]{
            GameCanvas.screenWidth - 10, GameCanvas.screenWidth + 10, GameCanvas.screenWidth + 30, GameCanvas.screenWidth + 50, GameCanvas.screenWidth + 70
        });
        GameCanvas.screenState = 11;
    }

    /**
     * Course tables. Fees and prizes are indexed by course 0 to 8 and double from course to course
     * (fees from 150 on, prizes from 100 on). Start columns and rows are indexed by course number
     * 1 to 9 and seat; index 0 is empty.
     */
    static 
    {
        entryFees = (new int[] {
            0, 70, 150, 300, 600, 1200, 2400, 4800, 9600
        });
        prizes = (new int[] {
            100, 200, 400, 800, 1600, 3200, 6400, 12800, 25600
        });
        startCols = (new int[][] {
            new int[0], new int[] {
                20, 21, 20, 21
            }, new int[] {
                17, 18, 17, 18
            }, new int[] {
                17, 18, 19, 20
            }, new int[] {
                16, 17, 16, 17
            }, new int[] {
                17, 18, 19, 20
            }, new int[] {
                17, 18, 19, 20
            }, new int[] {
                17, 18, 17, 18
            }, new int[] {
                17, 18, 19, 20
            }, new int[] {
                17, 18, 17, 18
            }
        });
        startRows = (new int[][] {
            new int[0], new int[] {
                9, 9, 6, 6
            }, new int[] {
                6, 6, 9, 9
            }, new int[] {
                9, 9, 9, 9
            }, new int[] {
                7, 7, 4, 4
            }, new int[] {
                9, 9, 9, 9
            }, new int[] {
                8, 8, 8, 8
            }, new int[] {
                9, 9, 5, 5
            }, new int[] {
                9, 9, 9, 9
            }, new int[] {
                7, 7, 4, 4
            }
        });
    }
}
