package com.seldevan.hls.playersimulator;

/**
 * Holds either just a target duration, or a bandwidth with a size. The fields not given hold -1
 * or null.
 */
public class StreamVariant {

	private int targetDuration;
	private int bandwidth;
	private VideoSize videoSize;
	
	
	public StreamVariant(int targetDuration) {
		this.targetDuration = targetDuration;
		this.bandwidth = -1;
		this.videoSize = null;
	}
	
	public StreamVariant(int bandwidth, VideoSize videoSize) {
		this.bandwidth = bandwidth;
		this.videoSize = videoSize;
		this.targetDuration = -1;
	}
	
	public int getBandwidth() {
		return bandwidth;
	}
	
	
	public void setTargetDuration(int targetDuration) {
		this.targetDuration = targetDuration;
	}

	public VideoSize getVideoSize() {
		return videoSize;
	}

	public int getTargetDuration() {
		return targetDuration;
	}
	
	
	
	
}
