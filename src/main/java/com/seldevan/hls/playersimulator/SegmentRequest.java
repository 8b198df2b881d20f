/*
 * Carries, with no setters, a media segment, its downloaded bytes, the name the tasks use as a
 * streamsByUrl key, and the download time.
 */
package com.seldevan.hls.playersimulator;

import playlist.MediaSegment;

import java.nio.ByteBuffer;

public class SegmentRequest {
 
	private MediaSegment segment;
	private ByteBuffer data;
	private String name;
	private long downloadTime;
	
	public SegmentRequest(MediaSegment segment, ByteBuffer data, String name, long downloadTime) {
		this.segment = segment;
		this.data = data;
		this.name = name;
		this.downloadTime = downloadTime;
	}

	public MediaSegment getSegment() {
		return segment;
	}

	public ByteBuffer getData() {
		return data;
	}

	public String getName() {
		return name;
	}

	public long getDownloadTime() {
		return downloadTime;
	}
	
	
	
}
