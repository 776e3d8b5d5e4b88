package ej.audio.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A bounded byte buffer between a writer and a reader thread.
 */
public class Pipe {

	private final byte[] buffer;
	/**
	 * Unread bytes sit at readIndex through readIndex + usedSize - 1, wrapping at the buffer
	 * length.
	 */
	private int readIndex;
	private int usedSize;
	private boolean closed;

	/**
	 * Creates a pipe.
	 *
	 * @param size
	 *             the size of the pipe, in bytes
	 */
	public Pipe(int size) {
		this.buffer = new byte[size];
	}

	/**
	 * Gets the number of bytes that can be written.
	 *
	 * @return the free size, in bytes
	 */
	public synchronized int getFreeSize() {
		return this.buffer.length - this.usedSize;
	}

	/**
	 * Gets the number of bytes that can be read.
	 *
	 * @return the used size, in bytes
	 */
	public synchronized int getUsedSize() {
		return this.usedSize;
	}

	/**
	 * Writes bytes to the pipe.
	 *
	 * @param data
	 *               the bytes to write
	 * @param offset
	 *               the offset of the first byte to write
	 * @param length
	 *               the number of bytes to write, at most the free size
	 * @throws IOException
	 *                     if the pipe is closed or has not enough free space
	 */
	public synchronized void write(byte[] data, int offset, int length) throws IOException {
		// A write never blocks and never writes part of the data, so callers wait with
		// waitFreeSpace first.
		if (this.closed || length > getFreeSize()) {
			throw new IOException("Pipe closed or full");
		}
		for (int i = 0; i < length; i++) {
			// The first free byte follows the last unread one. With length 8, readIndex 6 and
			// usedSize 1, writing starts at 7 and then wraps to 0.
			this.buffer[(this.readIndex + this.usedSize + i) % this.buffer.length] = data[offset + i];
		}
		this.usedSize += length;
		// Wakes a reader blocked on an empty pipe.
		notifyAll();
	}

	/**
	 * Waits until enough bytes are free, the pipe is closed or the timeout is reached.
	 *
	 * @param size
	 *                the number of free bytes to wait for
	 * @param timeout
	 *                the timeout in milliseconds
	 * @throws InterruptedException
	 *                              if the thread is interrupted
	 */
	public synchronized void waitFreeSpace(int size, int timeout) throws InterruptedException {
		// This returns on timeout without any error, so callers must check getFreeSize again. A
		// size above the buffer length is only ended by close or the timeout.
		long endTime = System.currentTimeMillis() + timeout;
		long remainingTime = timeout;
		// The remainingTime > 0 test also stops a timeout of zero or less from calling wait(0),
		// which would wait forever.
		while (!this.closed && getFreeSize() < size && remainingTime > 0) {
			wait(remainingTime);
			// wait can wake early, so the time left is recomputed.
			remainingTime = endTime - System.currentTimeMillis();
		}
	}

	/**
	 * Closes the pipe: the reader reads the remaining bytes, then the end of the stream.
	 */
	public synchronized void close() {
		// Bytes still in the pipe stay readable. read gives -1 only once they are gone.
		this.closed = true;
		notifyAll();
	}

	/**
	 * Gets the reader side of the pipe. Its reads block until at least one byte is available.
	 *
	 * @return the input stream of the pipe
	 */
	public InputStream asInputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] data = new byte[1];
				// The mask keeps the byte in 0 to 255, so -1 means only the end of the stream.
				return (read(data, 0, 1) == -1) ? -1 : (data[0] & 0xFF);
			}

			@Override
			public int read(byte[] data, int offset, int length) throws IOException {
				return Pipe.this.read(data, offset, length);
			}
		};
	}

	private synchronized int read(byte[] data, int offset, int length) throws IOException {
		// A zero-length read gives 0 at once, even when the pipe is empty or closed.
		if (length == 0) {
			return 0;
		}
		while (this.usedSize == 0) {
			if (this.closed) {
				return -1;
			}
			try {
				wait();
			} catch (InterruptedException e) {
				// Restores the interrupt flag before reporting the interrupt as an I/O error.
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		}
		int readSize = Math.min(length, this.usedSize);
		for (int i = 0; i < readSize; i++) {
			data[offset + i] = this.buffer[(this.readIndex + i) % this.buffer.length];
		}
		this.readIndex = (this.readIndex + readSize) % this.buffer.length;
		this.usedSize -= readSize;
		// Wakes writers in waitFreeSpace.
		notifyAll();
		return readSize;
	}
}
