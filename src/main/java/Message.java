/**
 * Holds a type code and a PacketBuffer body. The no-argument constructor leaves type at 0, and the
 * byte-array constructor builds the body from the given bytes.
 */
public final class Message {

	private int type;
	private PacketBuffer body;

	public Message() {
		body = new PacketBuffer();
	}

	public Message(int i) {
		type = i;
		body = new PacketBuffer();
	}

	public Message(int i, byte abyte0[]) {
		type = i;
		body = new PacketBuffer(abyte0);
	}

	public final int getType() {
		return type;
	}

	public final PacketBuffer getBody() {
		return body;
	}
}
