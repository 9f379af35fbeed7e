package com.belbelio.imagereaders.fileio;

import java.io.IOException;

/**
 * This class provides a view of a range of another byte buffer.
 */
public class VirtualByteBuffer extends AbstractByteBuffer {

    private final IByteBuffer byteBuffer;
    private final long startOffset;
    private final long length;
    /**
     * Position relative to startOffset, kept between 0 and length.
     */
    private long position;

    /**
     * A new VirtualByteBuffer. This will have a view of the original buffer.
     * 
     * @param byteBuffer
     *            The original buffer.
     * @param startOffset
     *            The start position of this virtual buffer within the original buffer.
     * @param length
     *            The length of this buffer.
     * @throws IOException
     *             if an I/O error occurs.
     */
    public VirtualByteBuffer(IByteBuffer byteBuffer, long startOffset, long length) throws IOException {
        // Set-up this virtual buffer with the current file.
        this.byteBuffer = byteBuffer;
        this.startOffset = startOffset;
        this.length = length;

        // Set position to 0.
        position = 0;
    }

    @Override
    public void readFully(byte[] data) throws IOException {
        // checkPosition also moves the underlying buffer to startOffset + position.
        checkPosition(data.length);
        byteBuffer.readFully(data);
        position += data.length;
    }

    @Override
    public int readBytes(byte[] data) throws IOException {
        int length = data.length;
        // An empty array returns before the underlying buffer is moved.
        if (data.length == 0) {
            return 0;
        }

        // First seek.
        byteBuffer.seek(startOffset + position);

        // Now get the currentOffset.
        int offset = (int) position();

        // We only want to read up to the end of our file.
        if (offset + length > this.length) {
            // The read is clamped to the end of this view. E.g. length 0x10, position 0xC and a
            // 8-byte array give a 4-byte read through a temporary array.
            length = (int) this.length - offset;
            byte[] myData = new byte[length];
            // The underlying buffer may return fewer bytes than asked. The position advances by
            // the count actually read.
            length = byteBuffer.readBytes(myData);
            System.arraycopy(myData, 0, data, 0, length);

        } else {
            length = byteBuffer.readBytes(data);
        }

        // Inc the relative offset.
        position += length;
        return length;
    }

    @Override
    public byte read1byte() throws IOException {
        checkPosition(1L);
        byte value = byteBuffer.read1byte();
        ++position;
        return value;
    }

    @Override
    public short read1byteUnsigned() throws IOException {
        checkPosition(1L);
        short value = byteBuffer.read1byteUnsigned();
        ++position;
        return value;
    }

    @Override
    public String readZeroTerminatedString() throws IOException {
        // Only one byte is checked in advance, because the string length is not known until it has
        // been read. Its end is checked afterwards.
        checkPosition(1L);

        // Read the string from the underlying buffer.
        String string = byteBuffer.readZeroTerminatedString();

        // Update the position.
        int len = string.length() + 1;

        // Check the string ends within this buffer.
        if (position + len > length) {
            // When this throws, the underlying buffer has already moved past the string, but this
            // view's position is unchanged.
            throw new IOException("Reading string from offset " + hex(position) + " exceeded expected length");
        }

        position += len;

        return string;
    }

    @Override
    public void write(byte[] data) throws IOException {
        checkPosition(data.length);
        byteBuffer.write(data);
        position += data.length;
    }

    @Override
    public long length() {
        return length;
    }

    @Override
    public void seek(long pos) throws IOException {

        // Check the position is in the range of the buffer.
        if (pos < 0 || pos > length) {
            throw new IOException("seek to offset " + hex(pos) + " failed");
        }

        // Set the relative position.
        position = pos;
    }

    @Override
    public long position() throws IOException {
        return position;
    }

    @Override
    public void invalidateRange(long start, long end) throws IOException {

        // Check the start is not negative
        if (start < 0) {
            throw new IOException("Invalid start position " + start);

        }

        // Check the end is after the start
        if (end < start) {
            throw new IOException("End position " + hex(end) + " is before start position " + hex(start));
        }

        // Check the end is in range
        if (end >= length) {
            throw new IOException(" End position " + hex(end) + " is beyond the end of the buffer " + hex(length));
        }

        // Do the invalidate in the underlying buffer.
        byteBuffer.invalidateRange(startOffset + start, startOffset + end);
    }

    @Override
    public boolean isInvalidRange(long start, long end) throws IOException {
        // Translates the range into the underlying buffer's coordinates before the query.
        return byteBuffer.isInvalidRange(startOffset + start, startOffset + end);
    }

    @Override
    public boolean isBigEndian() {
        // Byte order belongs to the underlying buffer. Setting it through one view changes it for
        // that buffer and for every view of it.
        return byteBuffer.isBigEndian();
    }

    @Override
    public void setBigEndian(boolean isBigEndian) {
        byteBuffer.setBigEndian(isBigEndian);
    }

    @Override
    public IByteBuffer createSubBuffer(long start, long length) throws IOException {
        // The sub-buffer wraps the underlying buffer directly, so offsets add up. E.g. view start
        // 0x100 and sub start 0x20 give underlying start 0x120.
        return new VirtualByteBuffer(byteBuffer, startOffset + start, length);
    }

    @Override
    public String toString() {
        return "VirtualBuffer(start=" + hex(startOffset) + ", length=" + hex(length) + ", position=" + hex(position) + ", underlying="
                + byteBuffer.toString() + ")";
    }

    /**
     * Ensures that the position requested is valid.
     * 
     * @param length
     *            The length of the data being read or written at the current position.
     * 
     * @throws IOException
     *             If the position is invalid for the buffer.
     */
    private void checkPosition(long length) throws IOException {

        // First check the position.
        if (position + length > this.length) {
            // Reading exactly up to the end is allowed. E.g. position 0xC and length 4 in a buffer
            // of length 0x10 pass.
            throw new IOException(
                    "Unable to seek to position " + hex(position + length) + " within a buffer of length " + hex(this.length));
        }

        // Now do the seek within the underlying buffer
        byteBuffer.seek(startOffset + position);
    }
}
