/*
 * Stand-in for the outside library "unsigned" (served by no registry): an unsigned 8-bit value,
 * with only the members that 006_holter calls.
 */
package unsigned;

public class uByte {

	private short value;

	public void read(byte b) {
		value = (short) (b & 0xFF);
	}

	public short getValue() {
		return value;
	}

	public void setValue(short value) {
		this.value = (short) (value & 0xFF);
	}

	public byte write() {
		return (byte) value;
	}
}
