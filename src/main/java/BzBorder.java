/*
 * Paints two bevelled bands: the outer one fills the full bounds, and the inner one sits inside
 * it, inset by the outer width on each enabled side. getBorderInsets reserves the summed width on
 * the same sides. The bottom is always reserved and painted because it has no switch. Colours are
 * read from the look-and-feel on every paint.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * An outer and an inner band, each flat (bevel type 0), lowered (1) or raised (2), of its own
 * width. Sides can be left out.
 */
class BzBorder implements Border
{
	static final int BEVEL_LOWERED = 1;
	static final int BEVEL_RAISED = 2;

	private int outerBevelType = 0;
	private int innerBevelType = 0;
	private int outerBorderWidth = 1;
	private int innerBorderWidth = 0;
	private boolean leftEnabled = true;
	private boolean rightEnabled = true;
	private boolean topEnabled = true;

	public void setOuterBevelType(int outerBevelType)
	{
		this.outerBevelType = outerBevelType;
	}

	public void setInnerBevelType(int innerBevelType)
	{
		this.innerBevelType = innerBevelType;
	}

	public void setOuterBorderWidth(int outerBorderWidth)
	{
		this.outerBorderWidth = outerBorderWidth;
	}

	public void setInnerBorderWidth(int innerBorderWidth)
	{
		this.innerBorderWidth = innerBorderWidth;
	}

	public void setLeftEnabled(boolean leftEnabled)
	{
		this.leftEnabled = leftEnabled;
	}

	public void setRightEnabled(boolean rightEnabled)
	{
		this.rightEnabled = rightEnabled;
	}

	public void setTopEnabled(boolean topEnabled)
	{
		this.topEnabled = topEnabled;
	}

	public Insets getBorderInsets(Component c)
	{
		// With outer 2, inner 1 and the left side off, the insets are top 3, left 0, bottom 3,
		// right 3.
		int width = outerBorderWidth + innerBorderWidth;
		return new Insets(topEnabled ? width : 0, leftEnabled ? width : 0,
			width, rightEnabled ? width : 0);
	}

	public boolean isBorderOpaque()
	{
		return true;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		paintBand(g, outerBevelType, outerBorderWidth, x, y, width, height);
		int left = leftEnabled ? outerBorderWidth : 0;
		int top = topEnabled ? outerBorderWidth : 0;
		int right = rightEnabled ? outerBorderWidth : 0;
		// The bottom always loses the outer width: a 100x50 area at (0,0) with outer 2 and every
		// side on gives an inner band at (2,2), 96x46.
		paintBand(g, innerBevelType, innerBorderWidth, x + left, y + top,
			width - left - right, height - top - outerBorderWidth);
	}

	private void paintBand(Graphics g, int bevelType, int bandWidth, int x, int y, int width, int height)
	{
		Color light = UIManager.getColor("controlLtHighlight");
		Color dark = UIManager.getColor("controlShadow");
		if (light == null)
			light = Color.white;
		if (dark == null)
			dark = Color.gray;
		// Raised gives a light top-left and a dark bottom-right, lowered gives the reverse, and
		// flat (0) paints both dark.
		Color topLeft = bevelType == BEVEL_RAISED ? light : dark;
		Color bottomRight = bevelType == BEVEL_LOWERED ? light : dark;
		Color oldColor = g.getColor();
		// Each pass draws one ring one pixel further in. A disabled side is not stepped in, so the
		// neighbouring lines run to its edge.
		for (int i = 0; i < bandWidth; ++i) {
			int x0 = x + (leftEnabled ? i : 0);
			int y0 = y + (topEnabled ? i : 0);
			int x1 = x + width - 1 - (rightEnabled ? i : 0);
			int y1 = y + height - 1 - i;
			g.setColor(topLeft);
			if (topEnabled)
				g.drawLine(x0, y0, x1, y0);
			if (leftEnabled)
				g.drawLine(x0, y0, x0, y1);
			g.setColor(bottomRight);
			g.drawLine(x0, y1, x1, y1);
			if (rightEnabled)
				g.drawLine(x1, y0, x1, y1);
		}
		g.setColor(oldColor);
	}
}
