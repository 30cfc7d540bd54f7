/*
 * Makes pooled objects and frees those the pool discards.
 */
package com.selvirex.RayViewer;

public interface ObjectFactory {
	Object obtain();
	void recycle(Object frame);
}
