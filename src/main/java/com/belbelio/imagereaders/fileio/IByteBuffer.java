package com.belbelio.imagereaders.fileio;

import java.io.IOException;

/**
 * Provides an interface for reading and writing data at absolute or relative offsets.
 * <p>
 * This interface allows underlying data storage mechanisms to be abstracted. It is envisaged that these underlying data storage mechanisms will
 * include files on disk or in-memory buffers. Without loss of generality, these mechanisms can be accessed using an offset approach. Underlying
 * storage mechanisms will implement this interface as appropriate.
 */
public interface IByteBuffer {

    /**
     * @return The length of the buffer, in bytes.
     * @throws IOException
     *             if an I/O error occurs.
     */
    long length() throws IOException;

    /**
     * Set the current file-pointer position to the given absolute address.
     * 
     * @param pos
     *            position in bytes, from start of file
     * @throws IOException
     *             if an I/O error occurs.
     */
    void seek(long pos) throws IOException;

    /**
     * @return The current file-pointer position.
     * @throws IOException
     *             if an I/O error occurs.
     */
    long position() throws IOException;

    /**
     * Sets the data transfer ordering of the buffer (i.e. most significant byte first or last).
     * 
     * @param isBigEndian
     *            Network byte-to-bit ordering (big-endian) convention is used. Otherwise little-endian convention is used.
     */
    void setBigEndian(boolean isBigEndian);

    /**
     * @return {@code true} if this buffer is big-endian, {@code false} otherwise.
     */
    boolean isBigEndian();

    /**
     * Read bytes totaling the length of the given byte array. End of file is an error.
     * 
     * @param data
     *            Array to fill with the data read.
     * @throws IOException
     *             If the end of file is reached, or an I/O error occurs.
     */
    void readFully(byte[] data) throws IOException;

    /**
     * Allocate an n-byte buffer and read that many bytes. End of file is an error.
     * 
     * @param length
     *            The number of bytes to read from the buffer
     * 
     * @return The data read.
     * @throws IOException
     *             If an I/O error occurs.
     */
    byte[] readNbytes(int length) throws IOException;

    /**
     * Read some bytes from a buffer. Fill the given byte array with bytes from the current position. This method will return the number of bytes
     * read.
     * 
     * @param data Location in which to place bytes read from buffer.
     * 
     * @return The number of bytes read.
     * @throws IOException if an I/O error occurs.
     */
    int readBytes(byte[] data) throws IOException;

    /**
     * Read one, 2's-complement, signed, 1-byte value from buffer at the current position.
     * 
     * @return A single, byte value.
     * @throws IOException if an I/O error occurs.
     */
    byte read1byte() throws IOException;

    /**
     * Read one, 2's-complement, unsigned, 1-byte value from a buffer, at the current position.
     * 
     * @return A single, unsigned byte value.
     * @throws IOException if an I/O error occurs.
     */
    short read1byteUnsigned() throws IOException;

    /**
     * Read one, 2's-complement, signed, 2-byte value from a buffer, at the current position.
     * 
     * @return A single, signed, 2-byte value.
     * @throws IOException if an I/O error occurs.
     */
    short read2bytes() throws IOException;

    /**
     * Read one, 2's-complement, unsigned, 2-byte value from a buffer, at the current position.
     * 
     * @return A single, unsigned, 2-byte value.
     * @throws IOException if an I/O error occurs.
     */
    int read2bytesUnsigned() throws IOException;

    /**
     * Read one, 2's-complement, 4-byte value from a buffer, at the current position.
     * 
     * @return A single, signed, 4-byte value.
     * @throws IOException if an I/O error occurs.
     */
    int read4bytes() throws IOException;

    /**
     * Read one, 2's-complement, unsigned, 4-byte value from a buffer at the current position.
     * 
     * @return A single, unsigned, 4-byte value.
     * @throws IOException if an I/O error occurs.
     */
    long read4bytesUnsigned() throws IOException;

    /**
     * Read one, 2's-complement, signed, 8-byte value from a buffer at the current position.
     * 
     * @return A single, signed, 8-byte value.
     * @throws IOException if an I/O error occurs.
     */
    long read8bytes() throws IOException;

    /**
     * Read one, 2's-complement, unsigned, 8-byte value from a buffer at the current position.
     * 
     * @return A single, unsigned, 8-byte value.
     * @throws IOException if an I/O error occurs.
     */
    long read8bytesUnsigned() throws IOException;

    /**
     * Read a signed <i>LEB128</i> encoded value from the buffer at the current position.
     * 
     * @return A single, signed, LEB128 encoded value.
     * @throws IOException if an I/O error occurs.
     */
    long readLEB128() throws IOException;

    /**
     * Read an unsigned <i>LEB128</i> encoded value from the buffer at the current position.
     * 
     * @return A single, unsigned, LEB128 encoded value.
     * @throws IOException if an I/O error occurs.
     */
    long readLEB128Unsigned() throws IOException;

    /**
     * Read a zero-terminated string from the buffer at the current position.
     * 
     * @return The string, excluding the trailing zero byte.
     * @throws IOException if an I/O error occurs.
     */
    String readZeroTerminatedString() throws IOException;

    /**
     * Write bytes to a buffer. The bytes are written at the current position.
     * 
     * @param data The bytes to be written.
     * @throws IOException if an I/O error occurs.
     */
    void write(byte[] data) throws IOException;

    /**
     * Write one, 2's-complement, signed, 1-byte value to a buffer, at the current position.
     * 
     * @param value a single, signed 1-byte value.
     * @throws IOException if an I/O error occurs.
     */
    void write1byte(byte value) throws IOException;

    /**
     * Write one, 2's-complement, unsigned, 1-byte value to a buffer, at the current position.
     * 
     * @param value A single, unsigned byte value.
     * @throws IOException if an I/O error occurs.
     */
    void write1byteUnsigned(short value) throws IOException;

    /**
     * Write one, 2's-complement, signed, 2-byte value to a buffer, at the current position.
     * 
     * @param value a single, signed 2-byte value
     * @throws IOException if an I/O error occurs.
     */
    void write2bytes(short value) throws IOException;

    /**
     * Write one, 2's-complement, unsigned, 2-byte value to a buffer, at the current position.
     * 
     * @param value A single, unsigned, 2-byte value.
     * @throws IOException if an I/O error occurs.
     */
    void write2bytesUnsigned(int value) throws IOException;

    /**
     * Write one, 2's-complement, 4-byte value to a buffer, at the current position.
     * 
     * @param value A single, signed, 4-byte value
     * @throws IOException if an I/O error occurs.
     */
    void write4bytes(int value) throws IOException;

    /**
     * Write one, 2's-complement, unsigned, 4-byte value to a buffer at the current position.
     * 
     * @param value A single, unsigned, 4-byte value.
     * @throws IOException if an I/O error occurs.
     */
    void write4bytesUnsigned(long value) throws IOException;

    /**
     * Write one, 2's-complement, signed, 8-byte value to a buffer at the current position.
     * 
     * @param value A single, signed, 8-byte value.
     * @throws IOException if an I/O error occurs.
     */
    void write8bytes(long value) throws IOException;

    /**
     * Write one, 2's-complement, unsigned, 8-byte value to a buffer at the current position.
     * 
     * @param value A single, unsigned, 8-byte value.
     * @throws IOException if an I/O error occurs.
     */
    void write8bytesUnsigned(long value) throws IOException;

    /**
     * Write a zero-terminated string to the buffer at the current position.
     * 
     * @param value The string to write, without a trailing zero-byte.
     * @throws IOException if an I/O error occurs.
     */
    void writeZeroTerminatedString(String value) throws IOException;

    /**
     * Invalidates [start,end) for a buffer. This can be used for updating previously read information.
     * 
     * @param start
     *            The start offset of the range to be invalidated, in bytes.
     * @param end
     *            The end offset of the range to be invalidated, in bytes.
     * @throws IOException
     *             if an I/O error occurs.
     */
    void invalidateRange(long start, long end) throws IOException;

    /**
     * Queries whether [start, end) of a buffer has been invalidated.
     * 
     * @param start
     *            The start offset of the range to query, in bytes.
     * @param end
     *            The end offset of the range to query, in bytes.
     * 
     * @return {@code true} if this range has been invalidated via {@link #invalidateRange(long, long)}, {@code false} otherwise.
     * @throws IOException
     *             if an I/O error occurs.
     */
    boolean isInvalidRange(long start, long end) throws IOException;

    /**
     * Returns a sub-buffer that starts at the given position.
     * 
     * @param start
     *            The starting position for the sub-buffer.
     * @param length
     *            The expected length of the buffer.
     * 
     * @return A sub-buffer from this buffer that starts at position {@code start} with length {@code length}.
     * @throws IOException
     *             if an I/O error occurs.
     */
    IByteBuffer createSubBuffer(long start, long length) throws IOException;
}
