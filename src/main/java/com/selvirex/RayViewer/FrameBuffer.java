package com.selvirex.RayViewer;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public final class FrameBuffer {
	private static final ByteBuffer  sharedBuffer = ByteBuffer.allocateDirect(2 * MainActivity.width * MainActivity.height);
	private int  frameIndex = 0;
	private long latency    = 0;
	Bitmap bitmap;
	
	public  FrameBuffer(){
			this.bitmap = Bitmap.createBitmap(MainActivity.width, MainActivity.height, Bitmap.Config.RGB_565);
	}
	
	public final Bitmap getBitmap(){
		return this.bitmap;
	}
	
	public final void setFrameIndex(int frameIndex){
		this.frameIndex = frameIndex;
	}
	
	public final void setLatency(long latency){
		if (latency > 200) {
		    latency = 0;	
		}
		this.latency = latency;
	}

	public final void copyFromBitmap(Bitmap source){
		// copy the pixels of the supplied source bitmap into this object's bitmap,
		// using the shared direct buffer as temporary storage
		synchronized(sharedBuffer) {
			sharedBuffer.clear();
			source.copyPixelsToBuffer(sharedBuffer);
			sharedBuffer.rewind();
			this.bitmap.copyPixelsFromBuffer(sharedBuffer);
		}
	}
	
	// the frame is taken for drawing: its slot holds no pending frame until the next one is written
	public final void markConsumed(){
		this.frameIndex = -1;
		this.latency = 0;
	}

	public final long getLatency(){
		return this.latency;
	}
	
	public final int getFrameIndex() {
		return this.frameIndex;
	}

}
