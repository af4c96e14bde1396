import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: starts CMidlet in MicroEmulator in-process, as org.microemu.app.Headless does
 * (no window), presses the phone's keys and reads the game's statics through the MIDlet's class loader.
 */
final class Phone {
	/**
	 * Key codes as the game receives them from MicroEmulator.
	 */
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Kept across starts so that start(true) can hand the same store to the next MIDlet.
	 */
	private static RecordStoreManager records;

	/** Starts a new CMidlet from target/classes, with an empty record store, and waits for its splash. */
	static void start() throws Exception {
		start(false);
	}

	/** Starts a new CMidlet; keepRecords hands it the record store of the one started before, as a phone keeps it. */
	static void start(boolean keepRecords) throws Exception {
		// A context with no window, as the headless launcher sets it up.
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent displayComponent = new NoUiDisplayComponent();
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			// Resources come through the running MIDlet's class, so they load from its class path.
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		// The test classes are on the MIDlet's class path too, so call can load the rules classes
		// through the MIDlet's loader.
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes",
				"--appclasspath", "target/test-classes", "CMidlet"));
		common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (keepRecords) {
			// Must be set before it is read back below; otherwise the new MIDlet would get a
			// fresh, empty store.
			common.setRecordStoreManager(records);
		}
		records = common.getRecordStoreManager();
		common.initMIDlet(true);
		// Screen 3 is the splash.
		await("the splash", () -> getInt("GameCanvas", "screenState") == 3);
	}

	/** Answers the splash (sound on or off, then no rotation) and waits for the main menu. */
	static void toMainMenu(boolean sound) throws Exception {
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		await("the rotation question", () -> getInt("SplashScreen", "state") == 1);
		press(RIGHT_SOFT);
		await("the main menu", () -> getInt("GameCanvas", "screenState") == 4);
	}

	static void press(int key) throws Exception {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		display.keyReleased(key);
		// Gives the game's loop time to see the key before the next press.
		Thread.sleep(120);
	}

	/** Ends the MIDlet as the game's own exit does, and waits for its loop to stop. */
	static void stop() throws Exception {
		if (MIDletBridge.getCurrentMIDlet() == null) {
			return;
		}
		set("GameCanvas", "running", false);
		Thread.sleep(150);
	}

	/**
	 * Runs a test class's static method inside the phone: the MIDlet's class loader loads that class
	 * too, so its calls reach the running game's classes. Such classes use no lambdas (MicroEmulator's
	 * class rewriter does not read them).
	 */
	static void call(String cls, String method) throws Throwable {
		try {
			gameClass(cls).getMethod(method).invoke(null);
		} catch (java.lang.reflect.InvocationTargetException e) {
			// Unwraps the exception so the rule's own assertion failure reaches JUnit.
			throw e.getCause();
		}
	}

	static Class<?> gameClass(String name) throws Exception {
		// The MIDlet's loader, so the statics read and set are the running game's, not those of a
		// second copy under the test's loader.
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	static Field field(String cls, String name) throws Exception {
		Field f = gameClass(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(String cls, String name) {
		try {
			return field(cls, name).get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int getInt(String cls, String name) {
		return ((Integer) get(cls, name)).intValue();
	}

	static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	static void await(String what, BooleanSupplier condition) throws Exception {
		await(what, condition, 10000);
	}

	/**
	 * Polls every 20 ms; fails with what it was waiting for once the time is up.
	 */
	static void await(String what, BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
