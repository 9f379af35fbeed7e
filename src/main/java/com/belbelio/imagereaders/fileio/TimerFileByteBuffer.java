package com.belbelio.imagereaders.fileio;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TimerTask;

/**
 * A file buffer whose file is closed by the shared timer a timeout in milliseconds after it is
 * opened. It reopens on the next access.
 */
public class TimerFileByteBuffer extends FileByteBuffer {

    private final int timeout;
    private FileCloser closer;
    private long timeStamp;

    public TimerFileByteBuffer(File fileName, String mode, int timeout) {
        super(fileName, mode);
        this.timeout = timeout;
        // Taken at construction and after each write through this buffer. A reopen fails if the
        // file has been modified since then.
        this.timeStamp = fileName.lastModified();
    }

    @Override
    protected RandomAccessFile getFile() throws IOException {

        RandomAccessFile openedFile;

        // The timer thread takes the same lock in FileCloser, so an automatic close cannot run in
        // the middle of an open.
        synchronized (fileName) {

            if (file == null) {

                // First check the file has not been modified
                if (timeStamp != this.fileName.lastModified()) {
                    throw new IOException("File " + this.fileName.getAbsolutePath() + " modified");
                }

                // We need to create the FileCloser.
                closer = new FileCloser();
            }

            openedFile = super.getFile();

            // Schedule the closer; an already scheduled closer is left as it is.
            try {
                ImageReaderTimer.getTimer().schedule(closer, timeout);

            } catch (IllegalStateException e) {
                // Ignore.
            }
        }

        return openedFile;
    }

    @Override
    public void write(byte[] data) throws IOException {

        synchronized (fileName) {

            super.write(data);
            // The buffer's own writes change the modification time, so they are not a change.
            timeStamp = fileName.lastModified();
        }
    }

    @Override
    public void close() throws IOException {

        synchronized (fileName) {

            // Cancel the timer (if we have one).
            if (closer != null) {
                closer.cancel();
                closer = null;
                // Removes the cancelled task from the timer's queue.
                ImageReaderTimer.purgeTimer();
            }

            // Close the underlying file.
            super.close();
        }
    }

    private class FileCloser extends TimerTask {

        @Override
        public void run() {

            synchronized (fileName) {

                try {
                    // close clears both closer and file, so the next access reopens the file and
                    // checks its timestamp again.
                    close();
                } catch (IOException e) {
                    // Closing failed, so drop the closer.
                    closer = null;
                }
            }
        }
    }
}
