/*
 * Lets reads on a stream time out. A daemon thread, started by the constructor, copies bytes one
 * at a time into a ring buffer, and read takes them out, both under the object's monitor. head is
 * the oldest byte and count is the number stored. The thread waits while the buffer is full, and
 * read waits up to readTimeout while it is empty.
 */
package org.ixrovo.defrostsetup.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Reads the wrapped stream on a thread of its own, so that a read gives up
 * when nothing comes in time.
 */
public class TimeoutInputStream extends InputStream implements Runnable {

	private final InputStream in;
	private final byte[] buffer;
	private final long readTimeout;
	private final long closeTimeout;
	private final Thread thread;

	private int head;
	private int count;
	private boolean eof;
	private boolean closed;
	private IOException error;

	public TimeoutInputStream(InputStream in, int bufferSize, long readTimeout, long closeTimeout) {
		this.in = in;
		this.buffer = new byte[bufferSize];
		this.readTimeout = readTimeout;
		this.closeTimeout = closeTimeout;
		this.thread = new Thread(this, "TimeoutInputStream");
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		try {
			for (int b = in.read(); b != -1; b = in.read()) {
				synchronized (this) {
					while (count == buffer.length && !closed) {
						wait();
					}
					if (closed) {
						return;
					}
					// The next free slot wraps around: with 2 slots, head 1 and count 1, the byte
					// goes to slot 0.
					buffer[(head + count) % buffer.length] = (byte) b;
					count++;
					notifyAll();
				}
			}
		} catch (IOException e) {
			error = e;
		} catch (InterruptedException e) {
		} finally {
			synchronized (this) {
				// Set however the thread ends, so a waiting read always wakes and then reports the
				// end or the error.
				eof = true;
				notifyAll();
			}
		}
	}

	@Override
	public synchronized int read() throws IOException {
		long end = System.currentTimeMillis() + readTimeout;
		while (count == 0 && !eof) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				throw new InterruptedIOException("nothing read in " + readTimeout + " ms");
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}
		// Bytes already buffered are handed out before the end or an error is reported.
		if (count == 0) {
			if (error != null) {
				throw error;
			}
			return -1;
		}
		int b = buffer[head] & 0xFF;
		head = (head + 1) % buffer.length;
		count--;
		// Wakes the copying thread if it is waiting for room.
		notifyAll();
		return b;
	}

	@Override
	public void close() throws IOException {
		synchronized (this) {
			closed = true;
			notifyAll();
		}
		// join(0) would wait with no limit, so a closeTimeout of 0 skips waiting for the thread.
		if (closeTimeout > 0) {
			try {
				thread.join(closeTimeout);
			} catch (InterruptedException e) {
			}
		}
		in.close();
	}
}
