/*
 * Holds a video width and height, and toString renders them as width x height, such as 1280x720.
 */
package com.seldevan.hls.playersimulator;

public class VideoSize {

	int width;
	int height;
	
	private VideoSize()
	{
		
	}
	
	public VideoSize(int width, int height)
	{
		this.height = height;
		this.width = width;
	}	
	
	public int getWidth()
	{
		return this.width;
	}
	
	public int getHeight()
	{
		return this.height;		
	}
	
	@Override
	public String toString()
	{
		return new StringBuffer().append(this.width).append('x').append(this.height).toString();
	}
}
