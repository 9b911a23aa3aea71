/*
 * Exposes one synthetic push stream to JMF through this data source, building the stream in the
 * constructor and handing it out through getStreams. Start and stop are forwarded to that stream.
 * Connect, disconnect and the control lookups only log. Content type and duration are reported as
 * unknown.
 */
package com.garvovia.media.protocol.zero;

import java.io.IOException;

import javax.media.Duration;
import javax.media.Time;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

/**
 * DataSource for the Zero address space
 * 
 */

public class DataSource extends PushBufferDataSource {

	/**
	 * Holds exactly the one stream created in the constructor; getStreams returns this array
	 * itself, so every caller shares it.
	 */
	protected PushBufferStream streams[];
	private ZeroPushBufferStream stream;

	public DataSource() {
		System.out.println("creating new instance of data source");
		stream = new ZeroPushBufferStream();
		streams = new PushBufferStream[1];
		streams[0] = stream;
		System.out.println("stream created");
	}

	@Override
	public PushBufferStream[] getStreams() {
		System.out.println("attempt to get streams");
		return streams;
	}

	public void connect() throws IOException {
		System.out.println("attempt to connect");
	}

	@Override
	public void disconnect() {
		System.out.println("attempt to disconnect");
	}

	public String getContentType() {
		System.out.println("attempt to get content type");
		return "unknown";
	}

	@Override
	public Object getControl(String s) {
		System.out.println("attempt to get control");
		return null;
	}

	public Object[] getControls() {
		System.out.println("attempt to get controls");
		return null;
	}

	public Time getDuration() {
		return Duration.DURATION_UNKNOWN;
	}

	/**
	 * The stream's timer begins pushing data about two seconds after this call.
	 */
	public void start() throws IOException {
		System.out.println("attempt to start");
		stream.start();
	}

	@Override
	public void stop() throws IOException {
		System.out.println("attempt to stop");
		stream.stop();
	}
}
