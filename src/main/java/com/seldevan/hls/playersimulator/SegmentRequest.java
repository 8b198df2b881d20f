package com.seldevan.hls.playersimulator;

import playlist.MediaSegment;

import java.nio.ByteBuffer;

/**
 * Fields are set once in the constructor. The name is the key the tasks look up in streamsByUrl.
 */
public class SegmentRequest {
 
	private MediaSegment track;
	private ByteBuffer data;
	private String name;
	private long timestamp;
	
	public SegmentRequest(MediaSegment track, ByteBuffer data, String name, long timestamp) {
		this.track = track;
		this.data = data;
		this.name = name;
		this.timestamp = timestamp;
	}

	public MediaSegment getTrack() {
		return track;
	}

	public ByteBuffer getData() {
		return data;
	}

	public String getName() {
		return name;
	}

	public long getTimestamp() {
		return timestamp;
	}
	
	
	
}
