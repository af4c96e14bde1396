/*
 * Drives the Bluetooth lobby and race handlers directly, without a radio. Messages are built with
 * MessageCodec and passed through wire so a handler reads them as received, and each session's
 * outQueue collects the replies. hostLoginRules feeds logins, character changes and ready messages
 * to a ServerBroadcaster and checks seats, refusals and the countdown. joinerHandlesEachMessage
 * feeds a ClientPacketHandler each kind of message the host sends and checks the game's statics
 * after each one. Both share the static state of SeatTable, RaceGame and GameCanvas, so each sets
 * it up first, and the order of steps inside them matters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

/** Rules of the Bluetooth game run inside the phone (Phone.call) on the game's own classes. */
public final class BluetoothRules {

	/** A message as the other side reads it off the link. */
	static Message wire(Message sent) {
		// Builds a new Message from only the type and the body's bytes, the form a receiver gets.
		// Replies taken from an outQueue go through it too before their values are read, as the
		// seat number below is.
		return new Message(sent.getType(), sent.getBody().getData());
	}

	/**
	 * Type 1 carries the name as one string, and the host answers it with a seat or a refusal.
	 */
	static Message login(String name) {
		Message msg = new Message(1);
		MessageCodec.writeString(name, msg);
		return wire(msg);
	}

	/**
	 * Writes each value as an int in array order. An empty array gives a message with a type and
	 * no values, as the countdown below uses.
	 */
	static Message ints(int type, int[] values) {
		Message msg = new Message(type);
		for (int i = 0; i < values.length; i++) {
			MessageCodec.writeInt(values[i], msg);
		}
		return wire(msg);
	}

	/**
	 * A fresh Vector as outQueue lets every reply the server queues for this session be counted
	 * and read by index.
	 */
	static BtSession session() {
		BtSession session = new BtSession();
		session.outQueue = new Vector();
		return session;
	}

	static int type(BtSession session, int i) {
		return ((Message) session.outQueue.elementAt(i)).getType();
	}

	/**
	 * Reads GameCanvas's private dialogLines by reflection and returns the first line of the
	 * dialog shown.
	 */
	static String dialog() throws Exception {
		java.lang.reflect.Field lines = GameCanvas.class.getDeclaredField("dialogLines");
		lines.setAccessible(true);
		return ((String[]) lines.get(null))[0];
	}

	public static void hostLoginRules() {
		SeatTable.setupSlots(false, -1, "host"); // a joiner refused before this phone hosts
		// Only this call's result is checked: row 0 is the host's, and the name host counts as
		// taken.
		SeatTable.setupSlots(true, 0, "host");
		ServerBroadcaster server = new ServerBroadcaster();
		CMidlet.server = server;
		// keys[5] set before handleInput acts as fire on the selected row, and the host's own row
		// ends on image 1.
		GameCanvas.keys[5] = true;
		SeatTable.handleInput();
		assertEquals("fire on the host's own row changes its character", 1, SeatTable.slots[0].imageIndex);

		BtSession an = session();
		// The first joiner gets five replies: the seat (type 4, holding row 1, the first free
		// one), then one type 5 per lobby row.
		server.handleMessage(an, login("an"));
		assertEquals("the seat, then the four rows", 5, an.outQueue.size());
		assertEquals(4, type(an, 0));
		assertEquals(1, MessageCodec.readInt(wire((Message) an.outQueue.elementAt(0))));
		assertEquals(5, type(an, 4));
		assertEquals("an", SeatTable.slots[1].name);
		assertEquals(2, SeatTable.slots[1].type);

		BtSession taken = session();
		// A name already in the table gets a single type 2 reply, and the session is not kept in
		// server.sessions.
		server.handleMessage(taken, login("host"));
		assertEquals(1, taken.outQueue.size());
		assertEquals("a taken name", 2, type(taken, 0));
		assertFalse(server.sessions.containsKey(taken));

		// Row 2 as type 0 is no longer free, so the next joiner lands in row 3. All four rows are
		// then taken, and a fourth name gets only a type 3.
		SeatTable.slots[2].type = 0; // the host's bot holds row 2
		BtSession binh = session();
		server.handleMessage(binh, login("binh"));
		assertEquals("the next free row", 3, MessageCodec.readInt(wire((Message) binh.outQueue.elementAt(0))));
		BtSession late = session();
		server.handleMessage(late, login("chi"));
		assertEquals("a full lobby", 3, type(late, 0));
		assertEquals(1, late.outQueue.size());

		// Type 6 sets the sender's character: 3 is taken, and 4 is turned down, leaving 3.
		server.handleMessage(an, ints(6, new int[] { 3 }));
		assertEquals(3, SeatTable.slots[1].imageIndex);
		server.handleMessage(an, ints(6, new int[] { 4 }));
		assertEquals("no such character", 3, SeatTable.slots[1].imageIndex);

		// Emptying the queue first means the checks below count only what the ready messages (type
		// 8) cause. Nothing is sent while binh is not ready, and type 9 follows binh's.
		an.outQueue.removeAllElements();
		server.handleMessage(an, new Message(8));
		assertEquals("one joiner is not ready yet", 0, an.outQueue.size());
		server.handleMessage(binh, new Message(8));
		assertEquals("all ready: the countdown", 9, type(an, 0));
		assertEquals(0, RaceGame.phase);
	}

	public static void joinerHandlesEachMessage() throws Exception {
		SeatTable.setupSlots(false, -1, "an");
		RaceGame.mode = RaceGame.MODE_REMOTE;
		ClientPacketHandler joiner = new ClientPacketHandler();
		CMidlet.client = joiner;
		GameCanvas.keys[5] = true;
		SeatTable.handleInput(); // fire before the host has given a seat: nothing to change

		// Type 4 with 2 sets both localSeat and selectedRow. A type 5 row holds the seat, type,
		// image and name in that order.
		joiner.handleMessage(ints(4, new int[] { 2 }));
		assertEquals(2, SeatTable.localSeat);
		assertEquals(2, SeatTable.selectedRow);
		Message row = new Message(5);
		MessageCodec.writeInt(0, row);
		MessageCodec.writeInt(2, row);
		MessageCodec.writeInt(1, row);
		MessageCodec.writeString("host", row);
		joiner.handleMessage(wire(row));
		assertEquals("host", SeatTable.slots[0].name);
		assertEquals(1, SeatTable.slots[0].imageIndex);
		// Row 2 is filled by hand before run(), and racers[2] below is then this joiner's racer.
		SeatTable.slots[2].type = 2;
		SeatTable.slots[2].imageIndex = 2;

		Hero.resetDifficulty();
		CMidlet.startLevel = 1;
		CMidlet.startMode = 3; // the phone's loop stays on the splash: the test hands the messages in
		CMidlet.instance.run();
		Hero host = RaceGame.racers[0];
		Hero me = RaceGame.racers[2];
		joiner.handleMessage(ints(9, new int[0]));
		assertEquals("the countdown", 0, RaceGame.phase);

		// The body holds nine ints, and a copy one byte longer ends in 1, which sets host.manual.
		// From the checks, the first value picks racer 0, and the third, fourth, sixth and eighth
		// become facing, x, velocityX and distance.
		Message move = ints(10, new int[] { 0, 2, -1, 1000, 200, -5, 3, 77, 4 });
		Message moveWithFlag = new Message(10, new byte[move.getBody().getData().length + 1]);
		System.arraycopy(move.getBody().getData(), 0, moveWithFlag.getBody().getData(), 0, move.getBody().getData().length);
		moveWithFlag.getBody().getData()[move.getBody().getData().length] = 1;
		joiner.handleMessage(moveWithFlag);
		assertEquals(1000, host.x);
		assertEquals(-1, host.facing);
		assertEquals(-5, host.velocityX);
		assertEquals(77, host.distance);
		assertTrue(host.manual);

		// Type 11 (racer 2, item 3) sets me.pendingHit to item 3's width, and item 3's height then
		// reads 200.
		joiner.handleMessage(ints(11, new int[] { 2, 3 }));
		assertEquals("an item picked up", RaceGame.items[3].width, me.pendingHit);
		assertEquals(200, RaceGame.items[3].height);
		// Type 12 clears pendingHit to -1 and turns bomb 1 on, at x 500 and y 190.
		joiner.handleMessage(ints(12, new int[] { 2, 1, 500, 190, -4, 0 }));
		assertEquals(-1, me.pendingHit);
		assertEquals("a bomb laid", 1, RaceGame.bombs[1].active);
		assertEquals(500, RaceGame.bombs[1].x);
		assertEquals(190, RaceGame.bombs[1].y);
		// Type 13 turns bomb 1 off and puts racer 0 at x 600. Its state becomes 5 and velocityX
		// 16, and neither value is in the message.
		joiner.handleMessage(ints(13, new int[] { 0, 1, 600, 216 }));
		assertEquals("the bomb is gone", 0, RaceGame.bombs[1].active);
		assertEquals(600, host.x);
		assertEquals(5, host.state);
		assertEquals(16, host.velocityX);
		// Type 15 starts blade 2 at x 700. Type 16 stops it and puts racer 2 at x 800 with state
		// 5.
		joiner.handleMessage(ints(15, new int[] { 0, 2, 700, 200, 16 }));
		assertEquals("a missile flies", 1, RaceGame.blades[2].active);
		assertEquals(700, RaceGame.blades[2].posX);
		joiner.handleMessage(ints(16, new int[] { 2, 2, 800, 216 }));
		assertEquals(0, RaceGame.blades[2].active);
		assertEquals(800, me.x);
		assertEquals(5, me.state);
		joiner.handleMessage(ints(17, new int[] { 0 }));
		assertEquals("speed", 50, host.boostTimer);
		// Type 19 pairs a racer with a finishing place. Racer 0 in first place is stopped but the
		// race goes on; racer 2, this joiner's seat, in second place sets raceOver.
		joiner.handleMessage(ints(19, new int[] { 0, 0 }));
		assertEquals(0, RaceGame.finishOrder[0]);
		assertTrue(host.stopped);
		assertFalse(RaceGame.raceOver);
		joiner.handleMessage(ints(19, new int[] { 2, 1 }));
		assertEquals(2, RaceGame.finishOrder[1]);
		assertTrue("the joiner's own finish", RaceGame.raceOver);

		// Types 2 and 3 each switch to screen 4 and show a dialog, whose first line is checked.
		joiner.handleMessage(new Message(2));
		assertEquals(4, GameCanvas.screenState);
		assertEquals("Xin đặt tên khác", dialog());
		joiner.handleMessage(new Message(3));
		assertEquals("Server đã đầy người", dialog());

		// Type 7 puts the host's course in startLevel and sets phase to -1.
		joiner.handleMessage(ints(7, new int[] { 5 }));
		assertEquals("the host's course", 5, CMidlet.startLevel);
		assertEquals(-1, RaceGame.phase);
	}
}
