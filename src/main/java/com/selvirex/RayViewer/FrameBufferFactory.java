/*
 * Supplies new FrameBuffer objects to a pool and frees each buffer's bitmap when recycled.
 */
package com.selvirex.RayViewer;

public final class FrameBufferFactory implements ObjectFactory {
	
	@Override
	public final Object obtain() {
		return new FrameBuffer();
	}
	
	@Override
	public final void recycle(Object frame){
		FrameBuffer buffer = (FrameBuffer) frame;
		buffer.bitmap.recycle();
		buffer.bitmap = null;
	}

}
