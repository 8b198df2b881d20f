/*
 * Sizes a VideoView to the largest box with the video's aspect ratio that fits the measure specs.
 * Until setVideoDimension has supplied a width and height above zero, it measures as one pixel.
 */
package com.seldevan.hls.playersimulator;

import android.content.Context;
import android.widget.VideoView;

public class AspectVideoView extends VideoView {
    
    private int videoWidth = 0;
    private int videoHeight = 0;

    public AspectVideoView(Context context) {
        super(context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int specWidth = getDefaultSize(videoWidth, widthMeasureSpec);
        int specHeight = getDefaultSize(videoHeight, heightMeasureSpec);
        if(videoWidth > 0 && videoHeight > 0) {
            // Compares the two ratios by cross-multiplying, without dividing. For example, a
            // 1920x1080 video in a 1000x1000 spec is wider, so the height becomes 1080*1000/1920 =
            // 562 and the width stays 1000.
            if(videoWidth * specHeight > videoHeight * specWidth) {
                specHeight = videoHeight * specWidth / videoWidth;
            }else if(videoWidth * specHeight < videoHeight * specWidth) {
                specWidth = videoWidth * specHeight / videoHeight;
            }
            setMeasuredDimension(specWidth, specHeight);
        } else {
            // no size yet, measure as 1x1
        	setMeasuredDimension(1, 1);
        }
    }
    
    public void setVideoDimension(VideoSize size)
    {
    	this.videoWidth = size.getWidth();
    	this.videoHeight = size.getHeight();
    }
}
