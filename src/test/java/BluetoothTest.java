/*
 * Runs the Bluetooth game end to end over BlueCove's emulated radio inside this JVM. radio()
 * starts the in-process radio server once and makes one emulated stack the default for threads
 * without a stack of their own, so the phone's threads use that device. onSecondDevice runs joiner
 * code on another stack. The helpers find a service by UUID, frame messages through PacketIO and
 * decode lobby rows, and hostRow reads the phone's SeatTable by reflection so both sides compare
 * as the same strings. Two tests run BluetoothRules inside the phone, and stop() ends each phone
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The Bluetooth game over BlueCove's emulated radio, started in this JVM: the phone hosts
 * (tạo mạng), and a joiner of the test's own runs on a second emulated device.
 */
public class BluetoothTest {
	/**
	 * The UUID the joiner searches for. The wire-format test uses another one, so its own server
	 * stays a separate service.
	 */
	static final String GAME_UUID = "1020304050d0708093a1b121d1e1f101";

	/**
	 * Address of the device made in radio(), the one the phone's threads use, where joiners
	 * search.
	 */
	static String hostAddress;

	/**
	 * Starts the radio in this JVM and gives the phone its device: made on a thread of its own,
	 * then the default for every thread without one (the game's threads); a joiner gets another.
	 */
	@BeforeClass
	public static void radio() throws Throwable {
		EmulatorTestsHelper.startInProcessServer();
		// A one-element array lets the lambda hand back the stack id it read on the device's
		// thread.
		Object[] host = new Object[1];
		onSecondDevice(() -> {
			host[0] = BlueCoveImpl.getThreadBluetoothStackID();
			hostAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
		});
		// From here on, any thread without a stack of its own, the MIDlet's included, uses that
		// device.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(host[0]);
	}

	@AfterClass
	public static void radioOff() {
		EmulatorTestsHelper.stopInProcessServer();
	}

	@After
	public void stop() throws Exception {
		// Every test starts its own phone, so each one ends here. Phone.stop returns at once when
		// no MIDlet is running.
		Phone.stop();
	}

	/** Types a name into the name box and answers OK, as the phone's user does. */
	static void enterName(String name) throws Exception {
		// Waits until the current screen is a TextBox, fills it in, then sends it an OK command as
		// the soft key would.
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		Phone.await("the name box", () -> display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox) display.getCurrent();
		box.setString(name);
		display.commandAction(new Command("OK", Command.OK, 0), box);
	}

	/** Finds the game's service on the device at address, as the joining phone's service search does. */
	static String serviceUrl(String address) throws Exception {
		return serviceUrl(address, GAME_UUID);
	}

	static String serviceUrl(String address, String uuid) throws Exception {
		// Holds the connection URL of each record found, and is also the monitor that
		// serviceSearchCompleted notifies.
		List<String> urls = new ArrayList<String>();
		DiscoveryListener listener = new DiscoveryListener() {
			public void deviceDiscovered(RemoteDevice device, DeviceClass cod) {}
			public void inquiryCompleted(int discType) {}
			public void servicesDiscovered(int transID, ServiceRecord[] records) {
				for (ServiceRecord record : records) {
					// Asks for a URL with no authentication, no encryption and no need for the
					// master role.
					urls.add(record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false));
				}
			}
			public void serviceSearchCompleted(int transID, int respCode) {
				synchronized (urls) {
					urls.notifyAll();
				}
			}
		};
		DiscoveryAgent agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		// the host's server thread may still be opening its service
		for (int tries = 0; tries < 50 && urls.isEmpty(); tries++) {
			// The search starts while the lock is held, so the completion callback, which needs
			// the same lock, cannot notify before wait begins.
			synchronized (urls) {
				// An anonymous subclass is used because RemoteDevice's constructor is protected.
				agent.searchServices(null, new UUID[] { new UUID(uuid, false) }, new RemoteDevice(address) {}, listener);
				urls.wait(10000);
			}
			Thread.sleep(100);
		}
		if (urls.isEmpty()) {
			throw new AssertionError("no game service on " + address);
		}
		return urls.get(0);
	}

	/** Runs body on a new emulated device (its own thread) and rethrows what it threw. */
	static void onSecondDevice(ThrowingRunnable body) throws Throwable {
		// thrown starts as a failure, so a body that neither returns nor throws within the 30 s
		// join leaves that failure to be rethrown.
		Throwable[] thrown = { new AssertionError("the device's code did not finish") };
		Thread t = EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				body.run();
				thrown[0] = null;
			} catch (Throwable e) {
				thrown[0] = e;
			}
		});
		t.join(30000);
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	static void login(L2CAPConnection link, String name) throws Exception {
		Message login = new Message(1);
		MessageCodec.writeString(name, login);
		PacketIO.send(link, login);
	}

	static Message receive(L2CAPConnection link) throws Exception {
		// Reads one packet, with the link's receive MTU as its size limit.
		return PacketIO.receive(link, link.getReceiveMTU());
	}

	/** Reads the four lobby rows (Message 5) into type, image and name per row. */
	static String[] rows(L2CAPConnection link) throws Exception {
		// Each row message names its seat first, so the result is indexed by seat whatever order
		// the rows come in. Each entry reads type, image, name, as in "2 1 an".
		String[] rows = new String[4];
		for (int i = 0; i < 4; i++) {
			Message row = receive(link);
			assertEquals(5, row.getType());
			int seat = MessageCodec.readInt(row);
			rows[seat] = MessageCodec.readInt(row) + " " + MessageCodec.readInt(row) + " " + MessageCodec.readString(row);
		}
		return rows;
	}

	static String hostRow(int seat) throws Exception {
		// Formats the phone's slot the same way rows() does, so host and joiner rows compare as
		// strings.
		Object slot = ((Object[]) Phone.get("SeatTable", "slots"))[seat];
		return Phone.field("SeatSlot", "type").get(slot) + " " + Phone.field("SeatSlot", "imageIndex").get(slot) + " "
				+ Phone.field("SeatSlot", "name").get(slot);
	}

	interface ThrowingRunnable {
		void run() throws Throwable;
	}

	@Test
	public void joinerLogsInToTheHostsLobbyChangesItsCharacterAndTheRaceStarts() throws Throwable {
		// From the main menu, down twice and fire open the course list (screen 11). Fire again
		// asks for a name, and after "host" the phone shows its lobby (screen 8), where the joiner
		// can find it.
		Phone.start();
		Phone.toMainMenu(false);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.await("the course list", () -> Phone.getInt("GameCanvas", "screenState") == 11);
		Phone.press(Phone.FIRE);
		enterName("host");
		Phone.await("the lobby", () -> Phone.getInt("GameCanvas", "screenState") == 8);

		L2CAPConnection[] joiner = new L2CAPConnection[1];
		onSecondDevice(() -> {
			// The joiner gets its seat, then four rows: the host in row 0 with image 0, itself in
			// row 1 with image 1, and row 2 as type 1 with image -1 and no name.
			joiner[0] = (L2CAPConnection) Connector.open(serviceUrl(hostAddress));
			login(joiner[0], "an");
			Message seat = receive(joiner[0]);
			assertEquals(4, seat.getType());
			assertEquals("the first free seat", 1, MessageCodec.readInt(seat));
			String[] rows = rows(joiner[0]);
			assertEquals("2 0 host", rows[0]);
			assertEquals("2 1 an", rows[1]);
			assertEquals("1 -1 ", rows[2]);

			// Changing to character 3 makes the host send all four rows again, and row 1 reads
			// image 3 on both sides.
			Message character = new Message(6);
			MessageCodec.writeInt(3, character);
			PacketIO.send(joiner[0], character);
			assertEquals("2 3 an", rows(joiner[0])[1]);
		});
		assertEquals("2 3 an", hostRow(1));

		// A second device logging in as an is refused with type 2, and its next receive throws
		// IOException, so the link does not stay open. Row 2 stays empty.
		onSecondDevice(() -> {
			L2CAPConnection second = (L2CAPConnection) Connector.open(serviceUrl(hostAddress));
			login(second, "an");
			assertEquals("a taken name", 2, receive(second).getType());
			try {
				receive(second);
				throw new AssertionError("the host keeps a refused link");
			} catch (java.io.IOException dropped) {
			}
		});
		assertEquals("1 -1 ", hostRow(2));

		// On the phone, left, two downs and fire make row 2 a bot: type 0, image 2, named botC.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("0 2 botC", hostRow(2));
		// The left soft key starts the host's race (screen 1). The joiner then reads row 2 again
		// and a type 7 for course 1, sends ready (8) and gets the countdown (9).
		Phone.press(Phone.LEFT_SOFT);
		Phone.await("the host's race", () -> Phone.getInt("GameCanvas", "screenState") == 1);
		onSecondDevice(() -> {
			assertEquals("0 2 botC", rows(joiner[0])[2]);
			Message course = receive(joiner[0]);
			assertEquals(7, course.getType());
			assertEquals(1, MessageCodec.readInt(course));
			PacketIO.send(joiner[0], new Message(8));
			assertEquals("the countdown everywhere", 9, receive(joiner[0]).getType());
		});
		// phase at 0 or above shows the host has begun its countdown too.
		Phone.await("the host's countdown", () -> Phone.getInt("RaceGame", "phase") >= 0);
	}

	@Test
	public void hostLoginRules() throws Throwable {
		Phone.start();
		Phone.call("BluetoothRules", "hostLoginRules");
	}

	@Test
	public void joinerHandlesEachMessage() throws Throwable {
		Phone.start();
		Phone.call("BluetoothRules", "joinerHandlesEachMessage");
	}

	@Test
	public void wireFormatOverAnEmulatedL2capLink() throws Throwable {
		// A UUID of its own, so this server is separate from the game's service.
		String uuid = "1020304050d0708093a1b121d1e1f102";
		String[] server = new String[1];
		Throwable[] serverFailed = { new AssertionError("the server side did not finish") };
		Object opened = new Object();
		Thread serverThread = EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				// A plain L2CAP server on its own emulated stack, with a transmit MTU of 672.
				L2CAPConnectionNotifier notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + uuid + ";TransmitMTU=672");
				// The address is set under the lock that the test thread waits on, so the client
				// searches only once the server is listening.
				synchronized (opened) {
					server[0] = LocalDevice.getLocalDevice().getBluetoothAddress();
					opened.notifyAll();
				}
				L2CAPConnection link = notifier.acceptAndOpen();
				Message in = receive(link);
				assertEquals(300, in.getType());
				// Echoes an int, a boolean and a string in the same order under the same type, so
				// the client checks a round trip of each codec.
				Message out = new Message(in.getType());
				MessageCodec.writeInt(MessageCodec.readInt(in), out);
				MessageCodec.writeBoolean(MessageCodec.readBoolean(in), out);
				MessageCodec.writeString(MessageCodec.readString(in), out);
				PacketIO.send(link, out);
				// The client's last send is two raw bytes, and receive must reject it and give the
				// length in the message.
				try {
					receive(link);
					throw new AssertionError("a packet shorter than its type was read");
				} catch (java.io.IOException e) {
					assertEquals("Invalid packet length: 2", e.getMessage());
				}
				link.close();
				notifier.close();
				serverFailed[0] = null;
			} catch (Throwable e) {
				serverFailed[0] = e;
			}
		});
		synchronized (opened) {
			// The loop on server[0] covers a notify sent before wait and any wakeup before the
			// address is set.
			while (server[0] == null) {
				opened.wait(10000);
			}
		}
		onSecondDevice(() -> {
			// Keeps what follows the second colon of the found URL (the channel and its
			// parameters) and puts it after the server's address.
			String url = "btl2cap://" + server[0] + ":" + serviceUrl(server[0], uuid).split(":")[2];
			L2CAPConnection link = (L2CAPConnection) Connector.open(url);
			Message out = new Message(300);
			MessageCodec.writeInt(-123456, out);
			MessageCodec.writeBoolean(true, out);
			// A name with non-ASCII letters checks that writeString and readString keep them.
			MessageCodec.writeString("Trần Văn An", out);
			PacketIO.send(link, out);
			Message back = receive(link);
			assertEquals(300, back.getType());
			assertEquals(-123456, MessageCodec.readInt(back));
			assertTrue(MessageCodec.readBoolean(back));
			assertEquals("Trần Văn An", MessageCodec.readString(back));
			// Two bytes, shorter than a type, for the server to refuse.
			link.send(new byte[2]);
		});
		// Waits up to 10 s for the server, then rethrows whatever it failed with.
		serverThread.join(10000);
		if (serverFailed[0] != null) {
			throw serverFailed[0];
		}
	}
}
