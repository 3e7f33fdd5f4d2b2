/*
 * One component is reused for every cell: the renderer call stores the cell's XiValue and the
 * row's selection colours, and paintComponent then draws from them.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Draws a horizontal bar XiValue.valueFloat percent of the cell's width; a bad step's bar is
 * drawn as an outline.
 */
class XiTableChartCellRenderer extends JComponent implements TableCellRenderer
{
	private XiValue value = null;

	public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column)
	{
		this.value = (value instanceof XiValue) ? (XiValue)value : null;
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return this;
	}

	protected void paintComponent(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (value == null)
			return;
		// Keeps a 2-pixel margin on each side and clamps valueFloat to 0..100. A 104-pixel cell at
		// 50 gives a 50-pixel bar, and at 150 a full 100.
		int width = Math.round((getWidth() - 4) * Math.max(0, Math.min(100, value.valueFloat)) / 100);
		int height = getHeight() - 4;
		if (value.strikeout) {
			g.setColor(Color.gray);
			// The outline is one pixel smaller than the fill so it stays inside the same area; a
			// width of 0 still draws a line.
			g.drawRect(2, 2, Math.max(width - 1, 0), height - 1);
		}
		else {
			g.setColor(getForeground() == Color.white ? Color.white : new Color(0, 0, 160));
			g.fillRect(2, 2, width, height);
		}
	}
}
