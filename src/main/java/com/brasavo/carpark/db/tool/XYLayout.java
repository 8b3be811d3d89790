/*
 * Places each child at the absolute bounds stored for it when it was added with constraints,
 * shifted by the container's insets. The container keeps the map in step with its children through
 * the add and remove calls, and layoutContainer and the size queries then read it.
 */
package com.brasavo.carpark.db.tool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * 绝对布局: 每个组件放在其 {@link XYConstraints} 给出的位置, 并取其宽高
 */
public class XYLayout implements LayoutManager2 {
	private final Map<Component, XYConstraints> constraints = new HashMap<Component, XYConstraints>();

	@Override
	public void addLayoutComponent(Component comp, Object cons) {
		constraints.put(comp, (XYConstraints) cons);
	}

	@Override
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		for (Component comp : parent.getComponents()) {
			XYConstraints c = constraints.get(comp);
			// Children with no entry keep whatever bounds they already have.
			if (c != null) {
				comp.setBounds(insets.left + c.x, insets.top + c.y, c.width, c.height);
			}
		}
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		Insets insets = parent.getInsets();
		int width = 0;
		int height = 0;
		for (XYConstraints c : constraints.values()) {
			// The preferred size is the furthest right and bottom edge over all entries, e.g.
			// boxes (10,20,100,30) and (50,0,40,80) give 110 by 80 before insets.
			width = Math.max(width, c.x + c.width);
			height = Math.max(height, c.y + c.height);
		}
		return new Dimension(insets.left + width + insets.right, insets.top + height + insets.bottom);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {
	}
}
