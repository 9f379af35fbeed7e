/*
 * Tests the IByteBuffer implementations: DataByteBuffer over an array, and sub-buffer views that
 * confine reads, writes and seeks to their range. It also covers FileByteBuffer, which reopens a
 * closed file at its saved position, CachingByteBuffer, which serves fixed-size blocks and keeps
 * written values after a block is evicted, and range invalidation. The helpers build byte arrays
 * from int literals and assert that an operation throws IOException.
 */
package com.belbelio.imagereaders.fileio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ByteBufferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Takes ints so that literals above 0x7f need no cast; each value keeps only its low byte.
	 */
	private static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for(int i = 0; i < values.length; i++)
			data[i] = (byte)values[i];
		return data;
	}

	private static void assertFails(String what, Op op) {
		try {
			op.run();
			fail(what);
		} catch (IOException e) {
		}
	}

	/**
	 * Lets assertFails take lambdas and method references that throw IOException, which Runnable
	 * does not allow.
	 */
	private interface Op {
		void run() throws IOException;
	}

	@Test
	public void readsAndWritesValuesInEitherByteOrder() throws IOException {
		byte[] data = new byte[16];
		IByteBuffer buffer = new DataByteBuffer(data);
		buffer.setBigEndian(true);
		buffer.write2bytesUnsigned(0xfedc);
		buffer.write4bytes(0x12345678);
		buffer.write8bytesUnsigned(0x8000000000000001L);
		// Big endian stores the most significant byte first, so 0xfedc becomes fe dc; the last two
		// bytes are never written and stay 0.
		assertArrayEquals(bytes(0xfe, 0xdc, 0x12, 0x34, 0x56, 0x78, 0x80, 0, 0, 0, 0, 0, 0, 1, 0, 0), data);
		buffer.seek(0);
		assertEquals(0xfedc, buffer.read2bytesUnsigned());
		assertEquals(0x12345678, buffer.read4bytes());
		assertEquals(0x8000000000000001L, buffer.read8bytes());
		buffer.setBigEndian(false);
		buffer.seek(0);
		// Rereading the same bytes as little endian reverses them: fe dc reads as 0xdcfe, and 80
		// 00 ... 00 01 reads as 0x0100000000000080.
		assertEquals((short)0xdcfe, buffer.read2bytes());
		assertEquals(0x78563412L, buffer.read4bytesUnsigned());
		assertEquals(0x0100000000000080L, buffer.read8bytes());
		// DataByteBuffer.toString shows the real position
		assertTrue(buffer.toString(), buffer.toString().contains("position=0xe"));
	}

	@Test
	public void readsLeb128AndZeroTerminatedStrings() throws IOException {
		IByteBuffer buffer = new DataByteBuffer(bytes(0xe5, 0x8e, 0x26, 0x7f, 0xc0, 0xbb, 0x78, 0x3f, 'a', 'b', 0, 'c', 'd', 'e', 0));
		// Each byte gives 7 bits, lowest group first, and its top bit says more bytes follow: 0x65
		// + (0x0e << 7) + (0x26 << 14) = 624485.
		assertEquals(624485, buffer.readLEB128Unsigned());
		// 0x7f has no continuation bit and bit 6 set, so signed decoding extends it to -1.
		assertEquals(-1, buffer.readLEB128());
		assertEquals(-123456, buffer.readLEB128());
		// 0x3f has bit 6 clear, so it stays 63.
		assertEquals(63, buffer.readLEB128());
		// The fifth group 0x78 shifted left by 28 keeps only bit 31 inside an int, which gives
		// Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, new DataByteBuffer(bytes(0x80, 0x80, 0x80, 0x80, 0x78)).readLEB128());
		assertEquals("ab", buffer.readZeroTerminatedString());
		// The terminator is consumed as well: 8 LEB128 bytes plus a, b and the zero byte give
		// position 11.
		assertEquals(11, buffer.position());
		// A view stays inside its range: "cde" ends past a view of length 3
		IByteBuffer view = buffer.createSubBuffer(11, 3);
		assertFails("string past the view", view::readZeroTerminatedString);
		view.seek(1);
		assertEquals('d', view.read1byte());
		// readBytes returns the count it could read, and only e is left in the view.
		assertEquals(1, view.readBytes(new byte[4]));
		assertFails("read past the view", () -> view.readNbytes(1));
		// A view of length 3 refuses a seek to offset 4.
		assertFails("seek past the view", () -> view.seek(4));
		// A view of a view covers offsets 1 and 2 of the outer view, the bytes d and e.
		IByteBuffer nested = view.createSubBuffer(1, 2);
		assertEquals("de", new String(nested.readNbytes(2)));
		assertFails("write past the view", () -> nested.write(new byte[1]));
	}

	@Test
	public void reopensAClosedFileAtItsPosition() throws IOException {
		File file = tmp.newFile();
		FileByteBuffer buffer = new FileByteBuffer(file, "rw");
		buffer.setBigEndian(true);
		buffer.write4bytes(0x11223344);
		buffer.writeZeroTerminatedString("name");
		buffer.close();
		// Closing keeps the position: 4 bytes plus name and its terminator give 9. The next write
		// reopens the file at that position.
		assertEquals(9, buffer.position());
		buffer.write2bytes((short)0x5566);
		buffer.close();
		assertArrayEquals(bytes(0x11, 0x22, 0x33, 0x44, 'n', 'a', 'm', 'e', 0, 0x55, 0x66), Files.readAllBytes(file.toPath()));
		buffer.seek(4);
		assertEquals("name", buffer.readZeroTerminatedString());
		assertEquals(0x5566, buffer.read2bytesUnsigned());
		// Unlike a view, which returned a short count, a read at the end of the file must throw.
		assertFails("past the end of the file", () -> buffer.readBytes(new byte[1]));
		buffer.close();
	}

	@Test(timeout = 5000)
	public void cachesBlocksAndKeepsWrittenValues() throws IOException {
		byte[] data = new byte[20];
		for(int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		// The zero at index 10 ends the string that starts at 7.
		data[10] = 0;
		// Blocks of 8 bytes, two of them kept
		CachingByteBuffer cache = new CachingByteBuffer(new DataByteBuffer(data), 2, 8);
		cache.setBigEndian(true);
		cache.seek(6);
		// This read crosses the block edge at 8, taking bytes 6 and 7 from the first block and 8
		// and 9 from the second.
		assertEquals(0x06070809, cache.read4bytes());
		assertEquals(0, cache.read1byte());
		cache.seek(7);
		assertEquals(new String(bytes(7, 8, 9)), cache.readZeroTerminatedString());
		assertEquals(11, cache.position());
		cache.seek(16);
		// The blocks span 0-7, 8-15 and 16-19; the last is short, but all four bytes are returned.
		assertEquals(4, cache.readBytes(new byte[4]));
		cache.seek(16);
		assertFails("string without terminator in the short last block", cache::readZeroTerminatedString);
		// Two writes one after another, the second across a block edge
		cache.seek(2);
		cache.write4bytes(0xa1a2a3a4);
		// The two writes cover bytes 2 to 9, and the second spans both blocks, leaving position
		// 10.
		cache.write4bytes(0xb1b2b3b4);
		assertEquals(10, cache.position());
		// Reading block 16 pushes a written block out of the two kept
		cache.seek(16);
		// With only two blocks kept, loading the block at 16 evicts one holding written bytes, yet
		// the reads below must still see them.
		cache.read1byte();
		cache.seek(2);
		assertEquals(0xa1a2a3a4, cache.read4bytes());
		assertEquals(0xb1b2b3b4, cache.read4bytes());
	}

	@Test
	public void marksRangesInvalid() throws IOException {
		IByteBuffer buffer = new DataByteBuffer(new byte[32]);
		// The end may equal the start but not come before it, the start may not be negative, and
		// the end must stay below the length of 32.
		buffer.invalidateRange(8, 11);
		assertTrue(buffer.isInvalidRange(0, 20));
		assertFalse(buffer.isInvalidRange(9, 20));
		assertFails("reversed", () -> buffer.invalidateRange(5, 4));
		assertFails("negative start", () -> buffer.invalidateRange(-1, 4));
		assertFails("past the end", () -> buffer.invalidateRange(4, 32));
		// A view of length 5 at offset 16 marks its own offsets 3 and 4 as 19 and 20 below it
		IByteBuffer view = buffer.createSubBuffer(16, 5);
		// The view covers offsets 0 to 4, so an end of 5 is past it.
		assertFails("past the end of the view", () -> view.invalidateRange(3, 5));
		view.invalidateRange(3, 4);
		assertTrue(buffer.isInvalidRange(19, 20));
		assertTrue(view.isInvalidRange(0, 4));
		// One 8-byte block is kept, and a one-byte range can be marked through the cache and seen
		// when it is queried.
		IByteBuffer cache = new CachingByteBuffer(buffer, 1, 8);
		cache.invalidateRange(24, 24);
		assertTrue(cache.isInvalidRange(22, 30));
	}
}
