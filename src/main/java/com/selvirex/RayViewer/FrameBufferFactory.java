package com.selvirex.RayViewer;

public final class FrameBufferFactory implements ObjectFactory {
	
	@Override
	public final Object obtain() {
		return new FrameBuffer();
	}
	
	@Override
	public final void recycle(Object iBuffer){
		FrameBuffer buffer = (FrameBuffer) iBuffer;
		buffer.bitmap.recycle();
		buffer.bitmap = null;
	}

}
