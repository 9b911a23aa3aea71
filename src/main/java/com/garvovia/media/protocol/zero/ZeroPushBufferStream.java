/*
 * Generates fake video data on a timer and pushes it to a JMF transfer handler. Start schedules a
 * one-shot task for two seconds later. Each run calls the registered handler and then schedules
 * the next run PERIOD milliseconds later, giving a chain of about one push per second. The handler
 * reads from this stream, and each read fills the buffer with a fixed 4-byte header and 150 zero
 * bytes. After 50 reads, or after stop, the end-of-stream flag ends the chain. The format is
 * 320x240 video, with its encoding taken from MediaUtilities for "34".
 */
package com.garvovia.media.protocol.zero;

import com.garvovia.media.MediaUtilities;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;

/**
 * Implementation of push buffer stream
 * 
 */

public class ZeroPushBufferStream implements PushBufferStream {
	protected ContentDescriptor cd;
	protected long sequenceNumber;
	/**
	 * Written by read or stop and read on the timer thread, hence volatile.
	 */
	protected volatile boolean endOfStream;
	protected BufferTransferHandler handler;
	protected Timer dataTimer;
	/**
	 * Lets the inner timer task pass the outer stream to the handler.
	 */
	protected ZeroPushBufferStream instance;
	/**
	 * Delay in milliseconds between task runs after the first one.
	 */
	protected final int PERIOD = 1000;

	public ZeroPushBufferStream() {
		instance = this;
		cd = new ContentDescriptor("unknown");
		sequenceNumber = 0;
		endOfStream = false;
		handler = null;
		dataTimer = new Timer();
	}

	public void start() {
		// Date is an absolute time, here now plus 2000 ms; repetition comes only from each task
		// rescheduling itself.
		dataTimer.schedule(new DataTimerTask(), new Date(System.currentTimeMillis() + 2000l));
	}

	public void stop() {
		endOfStream = true;
		dataTimer.cancel();
	}

	@Override
	public Format getFormat() {
		System.out.println("attempt to get format");
		Format format = new VideoFormat(MediaUtilities.sdpToJmfEncoding("34"),
				new Dimension(320, 240), Format.NOT_SPECIFIED,
				null, Format.NOT_SPECIFIED);
		System.out.println("format created");
		return format;
	}

	public void read(Buffer b) throws IOException {
		// The same header goes out on every read, and new arrays are allocated each time, so
		// buffers never share data.
		byte[] header = new byte[4];
		header[0] = 0;
		header[1] = 80;
		header[2] = 0;
		header[3] = 0;
		b.setHeader(header);
		byte[] data = new byte[150];
		b.setData(data);
		b.setLength(data.length);

		// Counting up from 0, the 50th read sets end of stream; with one read per push, that is
		// about 50 seconds after the first push.
		sequenceNumber++;
		if (sequenceNumber >= 50) {
			endOfStream = true;
		}
	}

	public boolean endOfStream() {
		return endOfStream;
	}

	public ContentDescriptor getContentDescriptor() {
		System.out.println("attempt to get content descriptor");
		return cd;
	}

	public long getContentLength() {
		return LENGTH_UNKNOWN;
	}

	public Object getControl(String s) {
		System.out.println("attempt to get control");
		return null;
	}

	public Object[] getControls() {
		System.out.println("attempt to get controls");
		return null;
	}

	public void setTransferHandler(
			BufferTransferHandler bufferTransferHandler) {
		System.out.println("attempt to set BufferTransferHandler");
		handler = bufferTransferHandler;
	}

	class DataTimerTask extends TimerTask {
		@Override
		public void run() {
			/* If not end of the stream, try to transfer data to the stream */
			if (!endOfStream) {
				// With no handler set yet, a run only reschedules, so data starts flowing once
				// setTransferHandler has been called.
				if (handler != null) {
					handler.transferData(instance);
				}
				/* Schedule next task execution; stop() may have cancelled the timer meanwhile */
				try {
					dataTimer.schedule(new DataTimerTask(), new Date(
							System.currentTimeMillis() + PERIOD));
				} catch (IllegalStateException e) {
				}
			} else {
				// The next run after end of stream cancels the timer, which ends the chain and its
				// thread.
				dataTimer.cancel();
			}
		}
	}
}
