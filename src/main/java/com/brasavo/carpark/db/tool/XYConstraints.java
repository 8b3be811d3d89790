/*
 * Immutable position and size of a component, in pixels from the container's top-left inside its
 * insets.
 */
package com.brasavo.carpark.db.tool;

/**
 * 组件在 {@link XYLayout} 中的位置和大小
 */
public class XYConstraints {
	final int x;
	final int y;
	final int width;
	final int height;

	public XYConstraints(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
