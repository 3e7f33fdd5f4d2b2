/*
 * Keeps an ordered list of menu items, one per path, and rebuilds the attached menu from that list
 * after every change. Clicks on any item go to one shared listener, which may be set or replaced
 * after the items exist.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * The list of recently used files shown in a menu, one item per path, newest first. While the list
 * is empty the menu shows one disabled placeholder item.
 */
class Mru {
	private int maxCount = 8;
	private JMenu menu = null;
	private ArrayList<JMenuItem> items = new ArrayList<JMenuItem>();
	private JMenuItem emptyMenuItem = new JMenuItem();
	private ActionListener actionListener = null;

	public Mru() {
		emptyMenuItem.setEnabled(false);
	}

	/**
	 * Items already in the list are not trimmed until the next addToTop.
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public void setMenu(JMenu menu) {
		this.menu = menu;
		updateMenu();
	}

	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setEmptyMenuItemText(String text) {
		emptyMenuItem.setText(text);
	}

	public int getCount() {
		return items.size();
	}

	public JMenuItem getItem(int index) {
		return items.get(index);
	}

	/**
	 * Appends at the bottom only while the list is below maxCount; further paths are dropped
	 * without notice.
	 */
	public void add(String fileName) {
		if (items.size() < maxCount) {
			items.add(createItem(fileName));
			updateMenu();
		}
	}

	/**
	 * An existing item for the same path is not searched for, so the path gets a second item;
	 * items past maxCount are cut from the end.
	 */
	public void addToTop(String fileName) {
		items.add(0, createItem(fileName));
		while (items.size() > maxCount)
			items.remove(items.size() - 1);
		updateMenu();
	}

	public void remove(JMenuItem item) {
		items.remove(item);
		updateMenu();
	}

	private JMenuItem createItem(String fileName) {
		JMenuItem item = new JMenuItem(fileName);
		item.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				if (actionListener != null)
					actionListener.actionPerformed(e);
			}

		});
		return item;
	}

	/**
	 * With no menu attached this does nothing; setMenu calls it again to fill the menu.
	 */
	private void updateMenu() {
		if (menu == null)
			return;
		menu.removeAll();
		if (items.size() == 0)
			menu.add(emptyMenuItem);
		for (JMenuItem item : items)
			menu.add(item);
	}
}
