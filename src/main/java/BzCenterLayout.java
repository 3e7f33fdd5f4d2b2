/*
 * Sizes and places only the container's first child, and any other children are ignored. The
 * preferred and minimum size are that child's preferred size plus the insets. layoutContainer
 * centres the child at that size inside the insets.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Centres the container's one child at its preferred size.
 */
class BzCenterLayout implements LayoutManager
{
	public void addLayoutComponent(String name, Component comp)
	{
	}

	public void removeLayoutComponent(Component comp)
	{
	}

	public Dimension preferredLayoutSize(Container parent)
	{
		Insets insets = parent.getInsets();
		Dimension d = new Dimension(0, 0);
		if (parent.getComponentCount() > 0)
			d = parent.getComponent(0).getPreferredSize();
		return new Dimension(d.width + insets.left + insets.right, d.height + insets.top + insets.bottom);
	}

	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent)
	{
		if (parent.getComponentCount() == 0)
			return;
		Insets insets = parent.getInsets();
		Component c = parent.getComponent(0);
		Dimension d = c.getPreferredSize();
		int width = parent.getWidth() - insets.left - insets.right;
		int height = parent.getHeight() - insets.top - insets.bottom;
		// A 50x20 child in a 200x100 parent without insets lands at (75, 40). A child larger than
		// the area gets negative offsets and overhangs both sides equally.
		c.setBounds(insets.left + (width - d.width) / 2, insets.top + (height - d.height) / 2, d.width, d.height);
	}
}
