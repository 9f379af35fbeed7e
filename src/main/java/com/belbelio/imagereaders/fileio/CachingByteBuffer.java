/*
 * Serves reads from whole blocks of another IByteBuffer, each blockLength long and starting at a
 * multiple of blockLength, so repeated nearby reads touch the underlying buffer only once per
 * block. Read blocks sit in a small array with the most recent at slot 0; a miss reads the block
 * from the underlying buffer and pushes out the entry in the last slot. Writes copy into block
 * arrays kept in writeCache, which findBlock checks first, so later reads here see the written
 * bytes. The position is tracked here, apart from the underlying buffer's, which is seeked on
 * every miss; byte order and invalid ranges are delegated to it.
 */
package com.belbelio.imagereaders.fileio;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Uses recently accessed blocks of data to reduce frequency of accessing the underlying storage.
 */
public class CachingByteBuffer extends AbstractByteBuffer {
	private final IByteBuffer byteBuffer;
	private final long blockLength;
	/**
	 * Offset of the next read or write; readFully, readBytes, write and the single-byte reads each
	 * advance it by the bytes they handle.
	 */
	private long position;
	/**
	 * Slots fill from index 0 and stay contiguous, which lets findBlock stop at the first null.
	 */
	private final CacheEntry[] lastUsedList;
	private long length;
	/**
	 * Keyed by block start and created on the first write. Each block here is the same array that
	 * cacheBlock returned, so a write also changes the read-cache copy, and the block stays here
	 * after the read cache evicts it.
	 */
	private Map<Long, CacheEntry> writeCache;

	/**
	 * numberEntriesCached must be at least 1, since cacheBlock stores into slot 0, and
	 * blockLength must be above 0, since cacheStart divides by it. length is taken once here
	 * and writes never change it.
	 */
	public CachingByteBuffer(IByteBuffer byteBuffer, int numberEntriesCached, long blockLength) throws IOException {
		this.writeCache = null;
		this.byteBuffer = byteBuffer;
		this.blockLength = blockLength;
		lastUsedList = new CacheEntry[numberEntriesCached];
		position = 0;
		this.length = byteBuffer.length();
	}

	@Override
	public long length() throws IOException {
		return length;
	}

	@Override
	public void seek(long pos) throws IOException {
		if (pos < 0) {
			throw new IOException("Invalid seek to offset " + pos + " that is before the start of the buffer");
		}
		// A pos equal to length is allowed, which places the position just past the last byte.
		if (pos > this.length) {
			throw new IOException("Invalid seek to offet " + pos + " that is beyond the end of the buffer");
		}
		this.position = pos;
	}

	@Override
	public long position() throws IOException {
		return position;
	}

	@Override
	public void readFully(byte[] data) throws IOException {
		int length = data.length;
		long offset = position();
		long resultPosition = 0;
		while (length > 0) {
			// Blocks are aligned to blockLength. With length 4096 and offset 5000,
			// bufferStart is 4096 and up to 3192 bytes come from that block.
			long bufferStart = cacheStart(offset);
			long len = bufferStart + blockLength - offset;
			if (len > length) {
				len = length;
			}
			byte[] buffer = cacheBlock(bufferStart);
			System.arraycopy(buffer, (int) (offset - bufferStart), data, (int) resultPosition, (int) len);
			length -= len;
			resultPosition += len;
			offset += len;
		}
		// The position moves only after the whole copy, so an exception partway through leaves it
		// unchanged.
		this.position += data.length;
	}

	@Override
	public int readBytes(byte[] data) throws IOException {
		// Copies the same way as readFully; the value returned is always data.length.
		int length = data.length;
		long offset = position();
		long resultPosition = 0;
		while (length > 0) {
			long bufferStart = cacheStart(offset);
			long len = bufferStart + blockLength - offset;
			if (len > length) {
				len = length;
			}
			byte[] buffer = cacheBlock(bufferStart);
			System.arraycopy(buffer, (int) (offset - bufferStart), data, (int) resultPosition, (int) len);
			length -= len;
			resultPosition += len;
			offset += len;
		}
		position += data.length;
		return data.length;
	}

	@Override
	public byte read1byte() throws IOException {
		// Reads straight from the cached block and skips the one-byte array that
		// AbstractByteBuffer would allocate. read1byteUnsigned below does the same, and it
		// therefore also feeds the LEB128 readers.
		int offset = (int) position();
		int start = (int) cacheStart(offset);
		byte[] buffer = cacheBlock(start);
		position += 1;
		return buffer[offset - start];
	}

	@Override
	public short read1byteUnsigned() throws IOException {
		int offset = (int) position();
		int start = (int) cacheStart(offset);
		byte[] buffer = cacheBlock(start);
		position += 1;
		return (short) (buffer[offset - start] & 0xFF);
	}

	@Override
	public String readZeroTerminatedString() throws IOException {
		String string = null;
		long offset = position();

		while (true) {
			long bufferStart = cacheStart(offset);
			byte[] buffer = cacheBlock(bufferStart);
			long maxPos = buffer.length;
			long startPos = offset - bufferStart;
			// Scans from the start position to the end of this block for the zero byte.
			for (long pos = startPos; pos < maxPos; pos++) {
				byte b = buffer[(int) pos];
				if (b == 0) {
					String s = new String(buffer, (int) startPos, (int) (pos - startPos));
					if (string != null) {
						s = string + s;
					}
					// Joins any text gathered from earlier blocks, and the position then moves
					// past the string and its zero byte.
					position += s.length() + 1;
					return s;
				}
			}
			String s = new String(buffer, (int) startPos, (int) (buffer.length - startPos));
			if (string == null) {
				string = s;
			} else {
				string = string + s;
			}
			// A short block is the end of the data, so the string has no terminator.
			if (maxPos < blockLength) {
				throw new EOFException("No terminator for the string at offset " + hex(position));
			}
			// Continues at the start of the next block, where startPos becomes 0.
			offset = bufferStart + maxPos;
		}
	}

	@Override
	public void write(byte[] data) throws IOException {
		long length = data.length;
		long offset = position();
		int resultPosition = 0;

		while (length > 0) {
			long bufferStart = cacheStart(offset);
			long len = bufferStart + blockLength - offset;
			if (len > length) {
				len = length;
			}
			// cacheWriteBlock loads the block through the read cache if needed, so the bytes
			// around the written span keep their existing values.
			byte[] buffer = cacheWriteBlock(bufferStart);
			System.arraycopy(data, resultPosition, buffer, (int) (offset - bufferStart), (int) len);
			length -= len;
			resultPosition += len;
			offset += len;
		}
		position += data.length;
	}

	@Override
	public void invalidateRange(long start, long end) throws IOException {
		byteBuffer.invalidateRange(start, end);
	}

	@Override
	public boolean isInvalidRange(long start, long end) throws IOException {
		return byteBuffer.isInvalidRange(start, end);
	}

	private long cacheStart(long offset) {
		// Rounds down to a block boundary: with blockLength 4096, offset 8191 maps to 4096 and
		// offset 8192 maps to 8192.
		return (offset / blockLength) * blockLength;
	}

	private byte[] cacheBlock(long start) throws IOException {
		byte[] data = findBlock(start);
		if (data == null) {
			// Reads a whole block from its aligned start. Near the end of the data fewer bytes
			// come back and the array is trimmed to that count, which readZeroTerminatedString
			// relies on to detect the end.
			byteBuffer.seek(start);
			data = new byte[(int) blockLength];
			int len = byteBuffer.readBytes(data);
			if (len < data.length) {
				data = Arrays.copyOf(data, len);
			}
			// Buffer has been added to the read cache. Shuffle all others down so this block is the
			// top of the cache
			for (int i = lastUsedList.length - 1; i > 0; --i) {
				lastUsedList[i] = lastUsedList[i - 1];
			}
			// With four slots holding A, B, C and D, loading E leaves E, A, B, C, and D is
			// dropped.
			lastUsedList[0] = new CacheEntry(start, data);
		}
		return data;
	}

	private byte[] cacheWriteBlock(long start) throws IOException {
		if (writeCache == null) {
			writeCache = new HashMap<>();
		}
		CacheEntry e = writeCache.get(start);
		if (e == null) {
			byte[] buffer = cacheBlock(start);
			e = new CacheEntry(start, buffer);
			writeCache.put(start, e);
		}
		return e.buffer;
	}

	private byte[] findBlock(long start) {
		if (writeCache != null) {
			// Written blocks are checked first, so reads see their changes even after the read
			// cache has evicted them.
			CacheEntry e = writeCache.get(start);
			if (e != null) {
				return e.buffer;
			}
		}
		for (int i = 0; i < lastUsedList.length; ++i) {
			CacheEntry e = lastUsedList[i];
			if (e == null) {
				break;
			}
			byte[] data = e.matches(start);
			if (data != null) {
				if (i != 0) {
					// Move to top of list
					lastUsedList[i] = lastUsedList[0];
					lastUsedList[0] = e;
				}
				return data;
			}
		}
		return null;
	}

	static class CacheEntry {
		private final long offset;
		private final byte[] buffer;

		CacheEntry(long offset, byte[] buffer) {
			this.offset = offset;
			this.buffer = buffer;
		}

		byte[] matches(long offset) {
			// Returns the block only when its start matches exactly, since every entry begins on a
			// block boundary.
			return offset == this.offset ? buffer : null;
		}
	}

	@Override
	public void setBigEndian(boolean isBigEndian) {
		// Byte order is kept in the underlying buffer, so this buffer and the underlying one share
		// a single setting.
		byteBuffer.setBigEndian(isBigEndian);
	}

	@Override
	public boolean isBigEndian() {
		return byteBuffer.isBigEndian();
	}

	@Override
	public String toString() {
		return "CachingBuffer(position=" + hex(position) + ", underlying=" + byteBuffer + ")";
	}
}
