package com.belbelio.imagereaders.fileio;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * An implementation of the {@link IByteBuffer} interface which keeps its data in a ByteBuffer.
 * 
 * Invalidate methods are not implemented.
 */
public class DataByteBuffer extends AbstractInvalidByteBuffer {

    /**
     * This buffer's own position is the read and write position; every read and write moves it.
     */
    private final ByteBuffer buffer;

    /**
     * Create an IByteBuffer from a ByteBuffer.
     * 
     * @param buffer
     *            The data for the IByteBuffer
     */
    public DataByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Create an IByteBuffer from a byte-array.
     * 
     * @param data
     *            The data for the IByteBuffer
     */
    public DataByteBuffer(byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    @Override
    public void readFully(byte[] data) throws IOException {
        // Fails with an unchecked BufferUnderflowException if fewer than data.length bytes remain,
        // and then nothing is read.
        buffer.get(data);
    }

    @Override
    public int readBytes(byte[] data) throws IOException {
        int len = data.length;

        // Clamping to the bytes remaining stops get from throwing. At the limit this returns 0.
        if (len > buffer.remaining()) {
            len = buffer.remaining();
        }

        buffer.get(data, 0, len);

        return len;
    }

    @Override
    public String readZeroTerminatedString() throws IOException {
        // Zero terminated
        int index = (int) position();
        int length = 0;
        // The absolute get does not move the position. Without a zero byte before the limit, this
        // throws IndexOutOfBoundsException.
        while (buffer.get(index + length) != 0) {
            length++;
        }

        String string;
        if (buffer.hasArray()) {
            // index is relative to the buffer, so arrayOffset is added to address the backing
            // array. The new position is one past the terminator.
            string = new String(buffer.array(),index+ buffer.arrayOffset(), length);
            buffer.position(index + length + 1);

        } else {
            // With no accessible backing array, the bytes are copied out through relative gets
            // instead.
            byte[] ba = new byte[length];
            buffer.position(index);
            buffer.get(ba);
            buffer.get(); // Skip the (zero-byte) terminator.
            string = new String(ba);
        }

        return string;
    }

    @Override
    public void write(byte[] data) throws IOException {
        buffer.put(data);
    }

    @Override
    public long length() {
        return buffer.limit();
    }

    @Override
    public void seek(long pos) throws IOException {
        buffer.position((int) pos);
    }

    @Override
    public long position() {
        return buffer.position();
    }

    @Override
    public String toString() {
        return "DataBuffer(length=" + hex(buffer.limit()) + ", position=" + hex(position()) + ")";
    }
}
