/*
 * Stand-in for the outside library "unsigned" (served by no registry): an unsigned 16-bit value,
 * read and written most significant byte first, with only the members that 006_holter calls.
 */
package unsigned;

public class uShort {

	private int value;

	public void read(byte[] b, int startPos) {
		value = ((b[startPos] & 0xFF) << 8) | (b[startPos + 1] & 0xFF);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value & 0xFFFF;
	}

	public byte[] write() {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}
}
