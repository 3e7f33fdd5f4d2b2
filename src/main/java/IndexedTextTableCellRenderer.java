/*
 * Renders table cells to look like header cells. The default renderer fills in the value, then the
 * header's font and colours, centred text and the look-and-feel header border are applied.
 */
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table header renderer: shows the header's resource text with the look of a table header.
 */
class IndexedTextTableCellRenderer extends DefaultTableCellRenderer
{
	public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Selection and focus are passed as false, so the cell never takes the selected colours.
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		if (table != null && table.getTableHeader() != null) {
			setFont(table.getTableHeader().getFont());
			setForeground(table.getTableHeader().getForeground());
			setBackground(table.getTableHeader().getBackground());
		}
		setHorizontalAlignment(CENTER);
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		return this;
	}
}
