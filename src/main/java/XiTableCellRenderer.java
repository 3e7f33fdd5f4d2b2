/*
 * Renders an XiValue cell as its valueString, struck through when strikeout is set; any other
 * value goes to the default renderer unchanged.
 */
import java.awt.Component;
import java.awt.font.TextAttribute;
import java.util.Collections;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows an XiValue's text, struck through when the step is bad.
 */
class XiTableCellRenderer extends DefaultTableCellRenderer
{
	public Component getTableCellRendererComponent(JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column)
	{
		XiValue xiValue = (value instanceof XiValue) ? (XiValue)value : null;
		super.getTableCellRendererComponent(table, xiValue == null ? value : xiValue.valueString,
			isSelected, hasFocus, row, column);
		boolean strikeout = xiValue != null && xiValue.strikeout;
		// The font is rebuilt on every call with strikethrough set on or off, because this one
		// renderer is reused for every cell.
		setFont(table.getFont().deriveFont(Collections.singletonMap(TextAttribute.STRIKETHROUGH,
			strikeout ? TextAttribute.STRIKETHROUGH_ON : Boolean.FALSE)));
		return this;
	}
}
