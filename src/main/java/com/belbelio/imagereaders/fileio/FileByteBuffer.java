/*
 * Reads and writes a file through a RandomAccessFile that is opened only when first needed and can
 * be closed and reopened without losing its place. Every operation goes through getFile, which
 * opens the file in the stored mode and seeks to the position saved by the last close. close
 * records the file pointer and drops the handle.
 */
package com.belbelio.imagereaders.fileio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileByteBuffer extends AbstractInvalidByteBuffer {

    protected RandomAccessFile file;
    protected final File fileName;
    private final String mode;
    /**
     * Position saved by close and restored on the next open; it starts at 0, so the first open
     * begins at the start of the file.
     */
    private long closePosition;
    /**
     * Stays true until the directory check has passed once, so later reopens skip it.
     */
    private boolean checkFile;

    public FileByteBuffer(File fileName, String mode) {
        this.fileName = fileName;
        this.mode = mode;
        closePosition = 0;
        this.checkFile = true;
    }

    @Override
    public long length() throws IOException {
        return getFile().length();
    }

    @Override
    public void seek(long pos) throws IOException {
        getFile().seek(pos);
    }

    @Override
    public long position() throws IOException {
        return getFile().getFilePointer();
    }

    @Override
    public void readFully(byte[] data) throws IOException {
        getFile().readFully(data);
    }

    @Override
    public int readBytes(byte[] data) throws IOException {
        int len = getFile().read(data);

        // read returns -1 at end of file; that becomes an exception, so callers only see counts of
        // zero or more.
        if (len < 0) {
            throw new IOException("Attempt to read beyond end-of-file");
        }

        return len;
    }

    @Override
    public byte read1byte() throws IOException {
        return getFile().readByte();
    }

    @Override
    public short read1byteUnsigned() throws IOException {
        // Masking gives 0 to 255, so a byte of -1 becomes 255.
        return (short) (getFile().readByte() & 0xff);
    }

    @Override
    public String readZeroTerminatedString() throws IOException {

        // Get the start position.
        long pos = position();

        // Find the string length.
        RandomAccessFile file = getFile();
        int nlen = 0;
        // readByte throws EOFException if the file ends before a zero byte is found.
        while (file.readByte() != 0) {
            // Increase length of the string.
            nlen++;
        }

        // Restore the position and read the string and its terminator.
        seek(pos);
        // For "ab" followed by a zero byte, nlen is 2 and 3 bytes are read, leaving the position
        // after the terminator. The bytes are decoded with the platform default charset.
        return new String(readNbytes(nlen + 1), 0, nlen);
    }

    @Override
    public void write(byte[] data) throws IOException {
        getFile().write(data);
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();

        builder.append("FileBuffer(file=");
        builder.append(fileName);
        builder.append(", position=");

        // While closed, report the saved position rather than reopening the file.
        if (file == null) {
            builder.append(hex(closePosition));

        } else {
            try {
                builder.append(hex(file.getFilePointer()));

            } catch (IOException e) {
                // Ignore.
            }
        }
        
        if (isBigEndian()) {
            builder.append(", endian=big");
        } else {
            builder.append(", endian=little");
        }

        builder.append(")");

        return builder.toString();
    }

    public void close() throws IOException {

        // Save position and close underlying file.
        if (file != null) {
            // Saving the pointer first lets getFile reopen at the same place.
            closePosition = file.getFilePointer();
            file.close();
        }

        // Set the file to null, so it gets created next time when it is used.
        file = null;
    }

    protected RandomAccessFile getFile() throws IOException {

        if (file == null) {

            if (checkFile) {
                // Check that the file is not a directory.
                if (fileName.isDirectory()) {
                    throw new IOException(fileName + " is a directory");
                }
                checkFile = false;
            }

            // Open the file and restore the saved position.
            file = new RandomAccessFile(fileName, mode);
            file.seek(closePosition);
        }
        return file;
    }
}
