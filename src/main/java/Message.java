public final class Message {

	private int type;
	private ByteBuffer body;

	public Message() {
		body = new ByteBuffer();
	}

	public Message(int i) {
		type = i;
		body = new ByteBuffer();
	}

	public Message(int i, byte abyte0[]) {
		type = i;
		body = new ByteBuffer(abyte0);
	}

	public final int getType() {
		return type;
	}

	public final ByteBuffer getBody() {
		return body;
	}
}
