/*
 * Reads four bytes from startPos as a big-endian unsigned 32-bit value, e.g. FF FF FF FF stores
 * 4294967295.
 */
package br.ind.micromed.thundera.holter;

import unsigned.uInt;

public class UInt extends uInt {

	public void read(byte[] baInteger, int startPos) {
		int b1 = 0xff & baInteger[startPos];
		int b2 = 0xff & baInteger[startPos + 1];
		int b3 = 0xff & baInteger[startPos + 2];
		int b4 = 0xff & baInteger[startPos + 3];
		setValue(((b1 << 24) | (b2 << 16) | (b3 << 8) | b4) & 0xFFFFFFFFL);
	}
}
