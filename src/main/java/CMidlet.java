/*
 * Runs the game's MIDlet. Its constructor shows the canvas with a splash, and run() later loads
 * the level held in startLevel and switches the canvas to startMode. It also keeps one shared MIDI
 * Player, and stores small settings in record stores named "vt" plus a key, each kept as record 1.
 * Once loading music has failed, the music calls do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class CMidlet extends MIDlet implements Runnable {

	public static CMidlet instance;
	public static GameCanvas gameCanvas;
	/**
	 * run() reads both values, so set them before it is called.
	 */
	public static int startLevel, startMode;
	static ClientPacketHandler client;
	static ServerBroadcaster server;
	/**
	 * One player is reused for all music, and loadMusic replaces it.
	 */
	private static Player player;
	/**
	 * Holds the track last loaded; -1 means none, so the first load always goes ahead.
	 */
	private static int loadedTrack = -1;
	/**
	 * Set when building the player throws; after that startMusic and stopMusic do nothing.
	 */
	public static boolean soundFailed;

	public static void startMusic() {
		if (!soundFailed) {
			try {
				player.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public static void stopMusic() {
		if (!soundFailed) {
			try {
				player.stop();
			} catch (Exception ex) {
			}
		}

	}

	public static void loadMusic(int i) {
		int k = 0;
		if (k == loadedTrack) {
			return;
		}
		// The old player is stopped and freed before a new one is built, so only one holds audio
		// resources at a time.
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player = null;
				System.gc();
			}
			player = Manager.createPlayer("".getClass().getResourceAsStream((new StringBuffer())
					.append("/").append(k).append(".mid").toString()), "audio/midi");
			// Realize must come before getControl, because controls exist only on a realized
			// player; prefetch then readies it so that start() begins quickly.
			player.realize();
			VolumeControl volumecontrol = (VolumeControl) player.getControl("VolumeControl");
			volumecontrol.setLevel(100);
			player.prefetch();
			player.setLoopCount(1000);
			loadedTrack = k;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.gc();
			// Any failure turns music off for the rest of the session, since no method here clears
			// this flag.
			soundFailed = true;
		}

	}

	/**
	 * Publishes instance before it creates the canvas, then makes the canvas current so the splash
	 * shows at once.
	 */
	public CMidlet() {
		instance = this;
		gameCanvas = new GameCanvas();
		gameCanvas.showSplash();
		Display display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
	}

	protected void destroyApp(boolean flag) {
	}

	protected void pauseApp() {
	}

	protected void startApp() {
	}

	/**
	 * Loads the level in a fixed order, map first and then racers and course assets. screenState
	 * switches only after every step succeeds, so an exception leaves the screen where it was.
	 */
	public void run() {
		try {
			TileMap.load(
					startLevel);
			RaceGame.setupRacers(startLevel);
			RaceGame.loadParticleImages();
			RaceGame.loadSkidImages();
			RaceGame.computeViewport();
			RaceGame.loadCourseTheme(startLevel);
			RaceGame.loadAvatars();
			RaceGame.loadCourseItems(startLevel);
			RaceGame.loadCourseObstacles(startLevel);
			RaceGame.initBombs();
			RaceGame.initBlades();
			RaceGame.initExplosion();
			GameCanvas.screenState = startMode;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Only clears the canvas's running flag; destroyApp and the other lifecycle methods are empty.
	 */
	public static void quit() {
		GameCanvas.running = false;
	}

	/**
	 * Opens the store without creating it, so a key that was never saved gives null instead of an
	 * empty store. Any other failure also gives null.
	 */
	private static byte[] readRecord(String s) {
		RecordStore recordstore = null;
		try {
			byte abyte0[] = (recordstore = RecordStore.openRecordStore(new StringBuffer().append("vt")
					.append(s).toString(), false)).getRecord(1);
			recordstore.closeRecordStore();
			return abyte0;
		} catch (Exception exception) {
			close(recordstore);
		}
		return null;
	}

	/** Closes a record store that an error left open (null when it never opened). */
	private static void close(RecordStore recordstore) {
		if (recordstore != null) {
			try {
				recordstore.closeRecordStore();
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Creates the store when needed. If the store already has records, record 1 is overwritten;
	 * otherwise the first addRecord gets ID 1, which is where readRecord looks.
	 */
	private static void writeRecord(String s, byte abyte0[]) {
		RecordStore recordstore = null;
		try {
			if ((recordstore = RecordStore.openRecordStore(new StringBuffer().append("vt").append(s).toString(), true))
					.getNumRecords() > 0) {
				recordstore.setRecord(1, abyte0, 0, abyte0.length);
			} else {
				recordstore.addRecord(abyte0, 0, abyte0.length);
			}
			recordstore.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
			close(recordstore);
		}
	}

	/**
	 * Uses the platform default encoding here and in loadString.
	 */
	public static void saveString(String s, String s1) {
		writeRecord(s, s1.getBytes());
	}

	public static String loadString(String s) {
		byte abyte0[];
		if ((abyte0 = readRecord(s)) == null) {
			return null;
		} else {
			return new String(abyte0);
		}
	}

	public static void saveMoney(String s) {
		writeRecord("xbmoney", s.getBytes());
	}

	public static String loadMoney() {
		byte abyte0[];
		if ((abyte0 = readRecord("xbmoney")) == null) {
			return null;
		} else {
			return new String(abyte0);
		}
	}

	/**
	 * Stores a single byte, so only values from -128 to 127 come back intact; for example, 200
	 * reads back as -56.
	 */
	public static void saveLevel(int i) {
		byte abyte0[];
		(abyte0 = new byte[1])[0] = (byte) i;
		writeRecord("xblv", abyte0);
	}

	/**
	 * Returns -1 when no level has been saved.
	 */
	public static int loadLevel() {
		byte abyte0[];
		if ((abyte0 = readRecord("xblv")) == null) {
			return -1;
		} else {
			return abyte0[0];
		}
	}

	public static void saveCharType(int i) {
		byte abyte0[];
		(abyte0 = new byte[1])[0] = (byte) i;
		writeRecord("xbctype", abyte0);
	}

	public static int loadCharType() {
		byte abyte0[];
		if ((abyte0 = readRecord("xbctype")) == null) {
			return -1;
		} else {
			return abyte0[0];
		}
	}
}
