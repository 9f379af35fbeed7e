/*
 * Supplies the typed reads and writes of IByteBuffer on top of two primitives, readFully and
 * write, which subclasses provide along with isBigEndian. Each multi-byte read fills a small array
 * with readFully and assembles it most-significant byte first when isBigEndian() is true and
 * least-significant first otherwise. Each write splits the value the same way and passes the array
 * to write. Unsigned reads widen the signed result and mask it. The LEB128 readers pull one byte
 * at a time through read1byteUnsigned, so a subclass that overrides that method also changes where
 * they read from.
 */
package com.belbelio.imagereaders.fileio;

import java.io.IOException;

/**
 * Abstract byte buffer for all types of low-level formatted RandomAccessFile operations.
 * Every byte buffer type should invoke methods here to get the utility functions.
 * The methods readFully(byte []) and write(byte []) must be implemented by each
 * underlying I/O class.
 */
public abstract class AbstractByteBuffer implements IByteBuffer {

	@Override
	public byte[] readNbytes(int bytesToRead) throws IOException {
		// Asks readFully for exactly bytesToRead bytes; a negative count fails in the array
		// allocation with NegativeArraySizeException.
		byte[] bn = new byte[bytesToRead];
		readFully(bn);
		return bn;
	}

	@Override
	public byte read1byte() throws IOException {
		byte[] b = new byte[1];
		readFully(b);
		return b[0];
	}

	@Override
	public short read1byteUnsigned() throws IOException {
		// Masking with 0xFF undoes sign extension, so byte 0xF0 (-16) becomes 240.
		return (short) (read1byte() & 0xFF);
	}

	@Override
	public short read2bytes() throws IOException {
		byte[] b2 = new byte[2];
		readFully(b2);
		// Bytes 0x12 0x34 give 0x1234 when big-endian and 0x3412 otherwise. Each byte is masked so
		// that a negative byte such as 0xFF cannot spread ones into the high bits.
		if (isBigEndian())
			return (short) ((b2[1] & 0xff) | ((b2[0] << 8) & 0xff00));

		return (short) ((b2[0] & 0xff) | ((b2[1] << 8) & 0xff00));
	}

	@Override
	public int read2bytesUnsigned() throws IOException {
		// A stored 0xFFFF reads as short -1 and comes back here as 65535.
		return read2bytes() & 0xffff;
	}

	@Override
	public int read4bytes() throws IOException {
		byte[] b4 = new byte[4];
		readFully(b4);
		// Bytes 0x01 0x02 0x03 0x04 give 0x01020304 big-endian and 0x04030201 little-endian. The
		// result is a signed int, so a top byte of 0x80 or more yields a negative value.
		if (isBigEndian())
			return (b4[3] & 0xff) | ((b4[2] << 8) & 0xff00) | ((b4[1] << 16) & 0xff0000) | ((b4[0] << 24) & 0xff000000);

		return (b4[0] & 0xff) | ((b4[1] << 8) & 0xff00) | ((b4[2] << 16) & 0xff0000) | ((b4[3] << 24) & 0xff000000);
	}

	@Override
	public long read4bytesUnsigned() throws IOException {
		// Widening to long and masking with 0xFFFFFFFFL keeps the 32 bits positive, so -1 becomes
		// 4294967295.
		return read4bytes() & 0xFFFFFFFFL;
	}

	@Override
	public long read8bytes() throws IOException {
		byte[] b8 = new byte[8];
		readFully(b8);
		// Each byte is cast to long and masked before shifting, because an int shift of 32 or more
		// would wrap the shift count.
		if (isBigEndian())
			return (((long) b8[0] & 0xff) << 56) | (((long) b8[1] & 0xff) << 48) | (((long) b8[2] & 0xff) << 40) | (((long) b8[3] & 0xff) << 32) | (((long) b8[4] & 0xff) << 24)
					| (((long) b8[5] & 0xff) << 16) | (((long) b8[6] & 0xff) << 8) | (((long) b8[7] & 0xff));

		return (((long) b8[7] & 0xff) << 56) | (((long) b8[6] & 0xff) << 48) | (((long) b8[5] & 0xff) << 40) | (((long) b8[4] & 0xff) << 32) | (((long) b8[3] & 0xff) << 24)
				| (((long) b8[2] & 0xff) << 16) | (((long) b8[1] & 0xff) << 8) | (((long) b8[0] & 0xff));
	}

	@Override
	public long read8bytesUnsigned() throws IOException {
		// A long has no room for a wider unsigned form, so the same 64 bits come back and values
		// at or above 2^63 read as negative.
		return read8bytes();
	}

	@Override
	public void write1byte(byte data) throws IOException {
		byte[] b = new byte[1];
		b[0] = data;
		write(b);
	}

	@Override
	public void write1byteUnsigned(short data) throws IOException {
		byte[] b = new byte[1];
		// Only the low eight bits of data are kept, so 0x1FF is written as 0xFF.
		b[0] = (byte) (data & 0xFF);
		write(b);
	}

	@Override
	public void write2bytes(short data) throws IOException {
		byte[] b2 = new byte[2];
		// Uses the same byte order as read2bytes, so reading back returns what was written here as
		// long as isBigEndian() does not change in between.
		if (isBigEndian()) {
			b2[0] = (byte) ((data >> 8) & 0xff);
			b2[1] = (byte) ((data) & 0xff);
		} else {
			b2[0] = (byte) ((data) & 0xff);
			b2[1] = (byte) ((data >> 8) & 0xff);
		}
		write(b2);
	}

	@Override
	public void write2bytesUnsigned(int data) throws IOException {
		byte[] b2 = new byte[2];
		// Same layout as write2bytes; bits above the low sixteen are dropped, so 0x12345 is
		// written as 0x2345.
		if (isBigEndian()) {
			b2[0] = (byte) ((data >> 8) & 0xff);
			b2[1] = (byte) ((data) & 0xff);
		} else {
			b2[0] = (byte) ((data) & 0xff);
			b2[1] = (byte) ((data >> 8) & 0xff);
		}
		write(b2);
	}

	@Override
	public void write4bytes(int data) throws IOException {
		byte[] b4 = new byte[4];
		if (isBigEndian()) {
			b4[0] = (byte) ((data >> 24) & 0xff);
			b4[1] = (byte) ((data >> 16) & 0xff);
			b4[2] = (byte) ((data >> 8) & 0xff);
			b4[3] = (byte) ((data) & 0xff);
		} else {
			b4[0] = (byte) ((data) & 0xff);
			b4[1] = (byte) ((data >> 8) & 0xff);
			b4[2] = (byte) ((data >> 16) & 0xff);
			b4[3] = (byte) ((data >> 24) & 0xff);
		}
		write(b4);
	}

	@Override
	public void write4bytesUnsigned(long data) throws IOException {
		byte[] b4 = new byte[4];
		// Bits above the low 32 are dropped, so 0x100000001L is written as 1.
		if (isBigEndian()) {
			b4[0] = (byte) ((data >> 24) & 0xff);
			b4[1] = (byte) ((data >> 16) & 0xff);
			b4[2] = (byte) ((data >> 8) & 0xff);
			b4[3] = (byte) ((data) & 0xff);
		} else {
			b4[0] = (byte) ((data) & 0xff);
			b4[1] = (byte) ((data >> 8) & 0xff);
			b4[2] = (byte) ((data >> 16) & 0xff);
			b4[3] = (byte) ((data >> 24) & 0xff);
		}
		write(b4);
	}

	@Override
	public void write8bytes(long data) throws IOException {
		byte[] b8 = new byte[8];
		if (isBigEndian()) {
			b8[0] = (byte) ((data >> 56) & 0xff);
			b8[1] = (byte) ((data >> 48) & 0xff);
			b8[2] = (byte) ((data >> 40) & 0xff);
			b8[3] = (byte) ((data >> 32) & 0xff);
			b8[4] = (byte) ((data >> 24) & 0xff);
			b8[5] = (byte) ((data >> 16) & 0xff);
			b8[6] = (byte) ((data >> 8) & 0xff);
			b8[7] = (byte) ((data) & 0xff);
		} else {
			b8[0] = (byte) ((data) & 0xff);
			b8[1] = (byte) ((data >> 8) & 0xff);
			b8[2] = (byte) ((data >> 16) & 0xff);
			b8[3] = (byte) ((data >> 24) & 0xff);
			b8[4] = (byte) ((data >> 32) & 0xff);
			b8[5] = (byte) ((data >> 40) & 0xff);
			b8[6] = (byte) ((data >> 48) & 0xff);
			b8[7] = (byte) ((data >> 56) & 0xff);
		}
		write(b8);
	}

	@Override
	public void write8bytesUnsigned(long data) throws IOException {
		byte[] b8 = new byte[8];
		// The byte layout is identical to write8bytes, since the long carries all 64 bits either
		// way.
		if (isBigEndian()) {
			b8[0] = (byte) ((data >> 56) & 0xff);
			b8[1] = (byte) ((data >> 48) & 0xff);
			b8[2] = (byte) ((data >> 40) & 0xff);
			b8[3] = (byte) ((data >> 32) & 0xff);
			b8[4] = (byte) ((data >> 24) & 0xff);
			b8[5] = (byte) ((data >> 16) & 0xff);
			b8[6] = (byte) ((data >> 8) & 0xff);
			b8[7] = (byte) ((data) & 0xff);
		} else {
			b8[0] = (byte) ((data) & 0xff);
			b8[1] = (byte) ((data >> 8) & 0xff);
			b8[2] = (byte) ((data >> 16) & 0xff);
			b8[3] = (byte) ((data >> 24) & 0xff);
			b8[4] = (byte) ((data >> 32) & 0xff);
			b8[5] = (byte) ((data >> 40) & 0xff);
			b8[6] = (byte) ((data >> 48) & 0xff);
			b8[7] = (byte) ((data >> 56) & 0xff);
		}
		write(b8);
	}

	@Override
	public void writeZeroTerminatedString(String string) throws IOException {
		// One extra slot holds the zero terminator. Each char is narrowed to its low eight bits,
		// so 'A' becomes 0x41 and a char above 0xFF loses its high byte.
		byte[] s = new byte[string.length() + 1];
		int i = 0;
		for (char c : string.toCharArray()) {
			s[i++] = (byte) c;
		}
		s[i] = 0;
		this.write(s);
	}

	@Override
	public IByteBuffer createSubBuffer(long start, long length) throws IOException {
		return new VirtualByteBuffer(this, start, length);
	}

	@Override
	public long readLEB128() throws IOException {
		// Each byte adds its low seven bits at the current shift, and a set 0x80 bit means another
		// byte follows. Bytes 0x80 0x7F build 0x3F80 with shift 14; bit 0x40 of the last byte is
		// set, so ones fill bits 14 and up and the result is -128.
		long result = 0;
		int shift = 0;
		int b;
		// Sign extension applies while shift is below 64, so encodings of up to nine bytes are
		// extended. A single byte 0x7F leaves shift 7 with bit 0x40 set, so the result is -1.
		int size = 64;
		do {
			b = read1byteUnsigned();
			result |= (long) (b & 0x7f) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);

		// sign-extend
		if (shift < size && (b & 0x40) != 0) {
			// -1L << shift fills every bit from shift up with ones.
			result |= (-1L << shift);
		}

		return result;
	}

	@Override
	public long readLEB128Unsigned() throws IOException {
		// A byte below 0x80 is the whole value and returns without entering the loop. Otherwise
		// bytes 0xE5 0x8E 0x26 add 101, 14 << 7 and 38 << 14 to give 624485. No sign extension is
		// applied.
		int b = read1byteUnsigned();
		if ((b & 0x80) == 0)
			return b & 0x7F;
		int shift = 7;
		long result = b & 0x7F;
		do {
			b = read1byteUnsigned();
			result |= (long) (b & 0x7f) << shift;
			if ((b & 0x80) == 0)
				break;
			shift += 7;
		} while (true);

		return result;
	}

	protected static String hex(long value) {
		// Long.toHexString treats the value as unsigned, so -1 prints as 0xffffffffffffffff.
		return "0x" + Long.toHexString(value);
	}

}
