/**
 * Byte buffer with one cursor shared by reads and writes; limit records the highest written
 * position. Writes never grow the array, so call ensureCapacity before writing past it.
 */
public final class PacketBuffer {

	private byte[] data;

	private int position;

	private int limit;

	public PacketBuffer() {
		this.data = new byte[32];
		this.position = 0;
	}

	public PacketBuffer(byte[] data) {
		this.data = data;
		this.position = 0;
		this.limit = data.length;
	}

	public final void writeByte(byte in) {
		this.data[(this.position++)] = in;
		if (this.position > this.limit) {
			this.limit = this.position;
		}
	}

	public final void ensureCapacity(int capacity) {
		if (this.position + capacity > this.data.length) {
			byte[] newBuffer = new byte[this.position + capacity];
			System.arraycopy(this.data, 0, newBuffer, 0, this.limit);
			this.data = newBuffer;
		}
	}

	public final byte readByte() {
		return this.data[(this.position++)];
	}

	/**
	 * Returns the whole backing array, including unwritten bytes past limit.
	 */
	public final byte[] getData() {
		return this.data;
	}

}
