/*
 * Loads a 300 by 11 tile level from the resource "/data" plus the level number, one byte per tile,
 * and derives bit flags for each tile that hasFlag answers for pixel coordinates. Hero reads 2 as
 * ground, 4 and 8 as walls on the right and left, and 16, 32 and 64 for terrain speeds. Drawing
 * takes two passes over RaceGame's visible columns and rows: flag-64 tiles only in
 * paintForeground, the rest in paintBackground.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	public static int mapWidth;
	public static int mapHeight;
	public static int pixelWidth;
	public static int pixelHeight;
	private static byte tiles[];
	private static int tileFlags[];
	private static Image tileImage;
	public static int tileSize = 24;

	public static void load(int i) {
		// The size is fixed, not read from the file: 300 x 24 = 7200 px wide and 11 x 24 = 264 px
		// high.
		mapWidth = 300;
		mapHeight = 11;
		pixelWidth = mapWidth * tileSize;
		pixelHeight = mapHeight * tileSize;
		try {
			InputStream inputstream = "".getClass().getResourceAsStream((new StringBuffer())
					.append("/data").append(i).toString());
			// New arrays on each load, so flags from an earlier level never carry over.
			tiles = new byte[mapWidth * mapHeight];
			tileFlags = new int[mapWidth * mapHeight];
			for (int l = 0; l < mapWidth * mapHeight; l++) {
				// read returns -1 at end of stream, which stores tile -1; such a tile has no flags
				// and is never drawn.
				tiles[l] = (byte) inputstream.read();
				// Values 1 to 8 get flag 2; 4, 5 and 7 get 4; 4, 6 and 8 get 8; 2 gets 16, 3 gets
				// 32 and 9 gets 64. Value 4 therefore carries 2, 4 and 8 together.
				if (tiles[l] > 0 && tiles[l] <= 8) {
					tileFlags[l] |= 2;
				}
				if (tiles[l] == 4 || tiles[l] == 5 || tiles[l] == 7) {
					tileFlags[l] |= 4;
				}
				if (tiles[l] == 4 || tiles[l] == 6 || tiles[l] == 8) {
					tileFlags[l] |= 8;
				}
				if (tiles[l] == 2) {
					tileFlags[l] |= 16;
				}
				if (tiles[l] == 3) {
					tileFlags[l] |= 32;
				}
				if (tiles[l] == 9) {
					tileFlags[l] |= 64;
				}
			}
			inputstream.close();

		} catch (Exception exception) {
			System.out.println("No");
			CMidlet.quit();
		}
		try {
			// The tile image loads once and is reused for later levels.
			if (tileImage == null) {
				tileImage = Image.createImage("/tilemap.png");
			}
			System.gc();
		} catch (Exception exception1) {
			CMidlet.quit();
		}
	}

	public static final void paintBackground(Graphics graphics) {
		for (int i = RaceGame.firstCol; i < RaceGame.lastCol; i++) {
			for (int j = RaceGame.firstRow; j < RaceGame.lastRow; j++) {
				int k;
				// Tile value v is drawn from row v-1 of a vertical strip in the image; for
				// example, value 3 comes from y = 48.
				if ((k = tiles[j * mapWidth + i] - 1) >= 0 && !hasFlag(i * tileSize, j * tileSize, 64)) {
					graphics.drawRegion(tileImage, 0, k * tileSize, tileSize, tileSize, 0, i * tileSize, j * tileSize, 0);
				}
			}
		}
	}

	public static final void paintForeground(Graphics graphics) {
		for (int i = RaceGame.firstCol; i < RaceGame.lastCol; i++) {
			for (int j = RaceGame.firstRow; j < RaceGame.lastRow; j++) {
				int k;
				if ((k = tiles[j * mapWidth + i] - 1) >= 0 && hasFlag(i * tileSize, j * tileSize, 64)) {
					graphics.drawRegion(tileImage, 0, k * tileSize, tileSize, tileSize, 0, i * tileSize, j * tileSize, 0);
				}
			}
		}
	}

	/**
	 * True only when every bit of k is set. Pixels map to tiles by integer division, so (50, 30)
	 * is column 2, row 1, index 302. Coordinates must lie inside the map, or the array access
	 * throws.
	 */
	public static final boolean hasFlag(int i, int j, int k) {
		if ((tileFlags[j / tileSize * mapWidth + i / tileSize] & k) == k) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rounds a non-negative y down to a tile boundary; for example, 110 becomes 96.
	 */
	public static final int snapToTile(int i) {
		return i / tileSize * tileSize;
	}
}
