package com.seldevan.hls.playersimulator;

/**
 * Holds either just an index, or a bandwidth with a size. The fields not given hold -1 or null.
 */
public class StreamVariant {

	private int index;
	private int bandwidth;
	private VideoSize videoSize;
	
	
	public StreamVariant(int index) {
		this.index = index;
		this.bandwidth = -1;
		this.videoSize = null;
	}
	
	public StreamVariant(int bandwidth, VideoSize videoSize) {
		this.bandwidth = bandwidth;
		this.videoSize = videoSize;
		this.index = -1;
	}
	
	public int getBandwidth() {
		return bandwidth;
	}
	
	
	public void setIndex(int index) {
		this.index = index;
	}

	public VideoSize getVideoSize() {
		return videoSize;
	}

	public int getIndex() {
		return index;
	}
	
	
	
	
}
