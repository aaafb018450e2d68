/*
 * Stand-in for the outside library "unsigned" (served by no registry): an unsigned 32-bit value,
 * read and written most significant byte first, with only the members that 006_holter calls.
 */
package unsigned;

public class uInt {

	private long value;

	public void read(byte[] b, int startPos) {
		value = ((long) (b[startPos] & 0xFF) << 24) | ((b[startPos + 1] & 0xFF) << 16)
				| ((b[startPos + 2] & 0xFF) << 8) | (b[startPos + 3] & 0xFF);
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value & 0xFFFFFFFFL;
	}

	public byte[] write() {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
