/*
 * Horizontal Swing bar of five buttons (first, prior, next, last, delete) that passes their clicks
 * on through its own per-button listener lists. One shared ActionListener receives every button
 * click. button_actionPerformed picks the handler by event source, and that handler fires a fresh
 * ActionEvent, with the navigator as source, to the listeners registered for that button. The
 * visibility, icon and tooltip accessors forward straight to the matching button. Button enabled
 * state changes only through applyPosition, which callers invoke with the current zero-based
 * position and record count.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventListener;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

public class BzNavigator extends JPanel {
    /**
     * Field initializers run before this body even though they are written below it, so the five
     * buttons and their listener lists already exist when _initComponents uses them.
     */
    public BzNavigator() {
        _initComponents();
    }

    /**
     * The order of the add calls fixes the left-to-right order of the buttons in the X_AXIS box
     * layout.
     */
    private void _initComponents() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(firstButton);
        add(priorButton);
        add(nextButton);
        add(lastButton);
        add(deleteButton);
        
        // One listener serves all five buttons and dispatch by source happens in
        // button_actionPerformed, so a new button needs both an addActionListener call here and a
        // branch there.
        ActionListener actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                button_actionPerformed(e);
            }
        };
        
        firstButton.addActionListener(actionListener);
        priorButton.addActionListener(actionListener);
        nextButton.addActionListener(actionListener);
        lastButton.addActionListener(actionListener);
        deleteButton.addActionListener(actionListener);
    }
    
    private JPanel mainPanel = this;
    /**
     * Each button starts with no icon and no text, so clients give it a look through the icon and
     * tooltip setters.
     */
    private JButton firstButton = new JButton();
    private JButton priorButton = new JButton();
    private JButton nextButton = new JButton();
    private JButton lastButton = new JButton();
    private JButton deleteButton = new JButton();

    /**
     * These accessors and the icon and tooltip ones below read or write the button property
     * directly; a hidden button still has its enabled state changed by applyPosition.
     */
    public boolean isFirstButtonVisible() {
        return firstButton.isVisible();
    }

    public void setFirstButtonVisible(boolean visible) {
        firstButton.setVisible(visible);
    }
    
    public boolean isPriorButtonVisible() {
        return priorButton.isVisible();
    }

    public void setPriorButtonVisible(boolean visible) {
        priorButton.setVisible(visible);
    }

    public boolean isNextButtonVisible() {
        return nextButton.isVisible();
    }

    public void setNextButtonVisible(boolean visible) {
        nextButton.setVisible(visible);
    }

    public boolean isLastButtonVisible() {
        return lastButton.isVisible();
    }

    public void setLastButtonVisible(boolean visible) {
        lastButton.setVisible(visible);
    }
    
    public boolean isDeleteButtonVisible() {
        return deleteButton.isVisible();
    }

    public void setDeleteButtonVisible(boolean visible) {
        deleteButton.setVisible(visible);
    }
    
    public Icon getFirstButtonIcon() {
        return firstButton.getIcon();
    }

    public void setFirstButtonIcon(Icon icon) {
        firstButton.setIcon(icon);
    }
    
    public Icon getPriorButtonIcon() {
        return priorButton.getIcon();
    }

    public void setPriorButtonIcon(Icon icon) {
        priorButton.setIcon(icon);
    }
    
    public Icon getNextButtonIcon() {
        return nextButton.getIcon();
    }

    public void setNextButtonIcon(Icon icon) {
        nextButton.setIcon(icon);
    }
    
    public Icon getLastButtonIcon() {
        return lastButton.getIcon();
    }

    public void setLastButtonIcon(Icon icon) {
        lastButton.setIcon(icon);
    }
    
    public Icon getDeleteButtonIcon() {
        return deleteButton.getIcon();
    }

    public void setDeleteButtonIcon(Icon icon) {
        deleteButton.setIcon(icon);
    }
    
    public String getFirstButtonToolTipText() {
        return firstButton.getToolTipText();
    }

    public void setFirstButtonToolTipText(String toolTipText) {
        firstButton.setToolTipText(toolTipText);
    }
    
    public String getPriorButtonToolTipText() {
        return priorButton.getToolTipText();
    }

    public void setPriorButtonToolTipText(String toolTipText) {
        priorButton.setToolTipText(toolTipText);
    }
    
    public String getNextButtonToolTipText() {
        return nextButton.getToolTipText();
    }

    public void setNextButtonToolTipText(String toolTipText) {
        nextButton.setToolTipText(toolTipText);
    }
    
    public String getLastButtonToolTipText() {
        return lastButton.getToolTipText();
    }

    public void setLastButtonToolTipText(String toolTipText) {
        lastButton.setToolTipText(toolTipText);
    }
    
    public String getDeleteButtonToolTipText() {
        return deleteButton.getToolTipText();
    }

    public void setDeleteButtonToolTipText(String toolTipText) {
        deleteButton.setToolTipText(toolTipText);
    }
    
    /**
     * Enables buttons from a zero-based position and a count. With no records everything is off,
     * and with one record only delete is on. At the start first and prior are off, at the end next
     * and last are off, and otherwise all are on. Example: count 3 and position 2 matches count -
     * 1, so first, prior and delete are enabled and next and last are disabled; position 1 reaches
     * the final branch and enables all five.
     */
    public void applyPosition(int position, int count) {
        // A negative count is treated as zero, which disables every button.
        if (count < 0) {
            count = 0;
        }
        if (count == 0) {
            firstButton.setEnabled(false);
            priorButton.setEnabled(false);
            nextButton.setEnabled(false);
            lastButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
        else if (count == 1) {
            firstButton.setEnabled(false);
            priorButton.setEnabled(false);
            nextButton.setEnabled(false);
            lastButton.setEnabled(false);
            deleteButton.setEnabled(true);
        }
        else if (position <= 0) {
            firstButton.setEnabled(false);
            priorButton.setEnabled(false);
            nextButton.setEnabled(true);
            lastButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
        else if (position == count - 1) {
            firstButton.setEnabled(true);
            priorButton.setEnabled(true);
            nextButton.setEnabled(false);
            lastButton.setEnabled(false);
            deleteButton.setEnabled(true);
        }
        else {
            firstButton.setEnabled(true);
            priorButton.setEnabled(true);
            nextButton.setEnabled(true);
            lastButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
    }
    
    /**
     * One list per button keeps subscribers separate: a listener added for next never hears clicks
     * on prior.
     */
    private EventListenerList firstButtonListenerList = new EventListenerList();
    private EventListenerList priorButtonListenerList = new EventListenerList();
    private EventListenerList nextButtonListenerList = new EventListenerList();
    private EventListenerList lastButtonListenerList = new EventListenerList();
    private EventListenerList deleteButtonListenerList = new EventListenerList();
    
    /**
     * Registering the same listener twice makes it run twice per click, and each remove drops one
     * registration.
     */
    public void addFirstButtonActionListener(ActionListener l) {
        firstButtonListenerList.add(ActionListener.class, l);
    }

    public void addPriorButtonActionListener(ActionListener l) {
        priorButtonListenerList.add(ActionListener.class, l);
    }

    public void addNextButtonActionListener(ActionListener l) {
        nextButtonListenerList.add(ActionListener.class, l);
    }

    public void addLastButtonActionListener(ActionListener l) {
        lastButtonListenerList.add(ActionListener.class, l);
    }

    public void addDeleteButtonActionListener(ActionListener l) {
        deleteButtonListenerList.add(ActionListener.class, l);
    }

    public void removeFirstButtonActionListener(ActionListener l) {
        firstButtonListenerList.remove(ActionListener.class, l);
    }

    public void removePriorButtonActionListener(ActionListener l) {
        priorButtonListenerList.remove(ActionListener.class, l);
    }

    public void removeNextButtonActionListener(ActionListener l) {
        nextButtonListenerList.remove(ActionListener.class, l);
    }

    public void removeLastButtonActionListener(ActionListener l) {
        lastButtonListenerList.remove(ActionListener.class, l);
    }

    public void removeDeleteButtonActionListener(ActionListener l) {
        deleteButtonListenerList.remove(ActionListener.class, l);
    }

    /**
     * The ifs are independent, but the buttons are distinct objects, so at most one branch runs;
     * an event from any other source is ignored.
     */
    private void button_actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == firstButton) {
            firstButton_actionPerformed(e);
        }
        if (source == priorButton) {
            priorButton_actionPerformed(e);
        }
        if (source == nextButton) {
            nextButton_actionPerformed(e);
        }
        if (source == lastButton) {
            lastButton_actionPerformed(e);
        }
        if (source == deleteButton) {
            deleteButton_actionPerformed(e);
        }
    }

    /**
     * The incoming button event is not passed on; listeners get a new event built in
     * fireActionPerformed.
     */
    private void firstButton_actionPerformed(ActionEvent e) {
        fireActionPerformed(this, firstButtonListenerList);
    }

    private void priorButton_actionPerformed(ActionEvent e) {
        fireActionPerformed(this, priorButtonListenerList);
    }

    private void nextButton_actionPerformed(ActionEvent e) {
        fireActionPerformed(this, nextButtonListenerList);
    }

    private void lastButton_actionPerformed(ActionEvent e) {
        fireActionPerformed(this, lastButtonListenerList);
    }

    private void deleteButton_actionPerformed(ActionEvent e) {
        fireActionPerformed(this, deleteButtonListenerList);
    }

    /**
     * Builds one ActionEvent with the navigator as source and an empty command string, shared by
     * all listeners of the given list, so listeners tell the buttons apart only by which list they
     * joined.
     */
    private void fireActionPerformed(Object source, EventListenerList listenerList) {
        ActionEvent event = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "");
        // getListeners returns a new array, so a listener that adds or removes listeners during
        // dispatch does not change who is called in this round.
        EventListener[] listeners = listenerList.getListeners(ActionListener.class);
        
        if (listeners == null) {
            return;
        }
        
        for (int i = 0; i < listeners.length; i++) {
            ((ActionListener)listeners[i]).actionPerformed(event);
        }
    }
}
