/**
 * Encodes and decodes message bodies in big-endian order. Ints take 4 bytes. Booleans take one
 * byte, 1 or 0, and any other byte reads as false. Strings are a 4-byte length followed by each
 * char as 2 bytes, so "ab" becomes 00 00 00 02 00 61 00 62. Writers reserve space with
 * ensureCapacity before writing. Readers must be called in the same order the writers were.
 */
public final class MessageCodec {

	public static int readInt(Message msg) {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			result = result << 8 | (msg.getBody().readByte() & 0xff);
		}
		return result;
	}

	public static boolean readBoolean(Message msg) {
		return msg.getBody().readByte() == 1;
	}

	public static String readString(Message msg) {
		int len = readInt(msg);
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			sb.append((char) readShort(msg));
		}

		return sb.toString();
	}
	
	private static short readShort(Message msg) {
		short result = 0;
		for (int i = 0; i < 2; i++) {
			result = (short) (result << 8 | (msg.getBody().readByte() & 0xff));
		}
		return result;
	}

	public static void writeBoolean(boolean b, Message msg) {
		msg.getBody().ensureCapacity(1);
		if (b) {
			msg.getBody().writeByte((byte) 1);
		} else {
			msg.getBody().writeByte((byte) 0);
		}
	}

	public static void writeInt(int val, Message msg) {
		msg.getBody().ensureCapacity(4);
		for (int i = 3; i >= 0; i--) {
			msg.getBody().writeByte((byte) (val >> (i << 3)));
		}
	}

	public static void writeString(String str, Message msg) {
		int len = str.length();
		msg.getBody().ensureCapacity(4 + len * 2);
		// length prefix goes into the space reserved above
		for (int i = 3; i >= 0; i--) {
			msg.getBody().writeByte((byte) (len >> (i << 3)));
		}
		for (int i = 0; i < len; i++) {
			writeShort((short) str.charAt(i), msg);
		}
	}

	private static void writeShort(short val, Message msg) {
		for (int i = 1; i >= 0; i--) {
			msg.getBody().writeByte((byte) (val >> (i << 3)));
		}
	}
}
