import javax.swing.DefaultListCellRenderer;

/**
 * List renderer of the units combo boxes: shows the item's resource text as a plain list cell.
 */
class IndexedTextListCellRenderer extends DefaultListCellRenderer
{
}
