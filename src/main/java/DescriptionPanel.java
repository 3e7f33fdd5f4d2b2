/*
 * Scrollable text area that edits the description text stored in Global.query.description.text and
 * reports edits to an optional Changeable. dataChanged loads the stored text without notifying,
 * and commitData writes the area's text back. Every document change in between reaches onChange
 * through changed().
 */
import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class DescriptionPanel extends JPanel
{
    private JScrollPane scrollPane = new JScrollPane();
    private JTextArea textArea = new JTextArea();

    public DescriptionPanel()
    {
        createPanel();
        languageChanged();
    }
    
    private void createPanel()
    {
        setLayout(new BorderLayout());
        add(this.scrollPane, BorderLayout.CENTER);
        createScrollPane();
    }
    
    private void createScrollPane()
    {
        this.scrollPane.setViewportView(this.textArea);
        createTextArea();
    }
    
    private void createTextArea()
    {
        // Insertions, removals and attribute changes all lead to changed(), so typing and any
        // setText call that alters the document notify onChange.
        this.textArea.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent evt) { descriptionTextArea_changeUpdate(evt); }
            public void removeUpdate(DocumentEvent evt) { descriptionTextArea_removeUpdate(evt); }
            public void insertUpdate(DocumentEvent evt) { descriptionTextArea_insertUpdate(evt); }
        });
    }
    
    private void descriptionTextArea_changeUpdate(DocumentEvent evt)
    {
        changed();
    }
    
    private void descriptionTextArea_removeUpdate(DocumentEvent evt)
    {
        changed();
    }
    
    private void descriptionTextArea_insertUpdate(DocumentEvent evt)
    {
        changed();
    }
    
    private Changeable onChange = null;
    
    public void setOnChange(Changeable onChange)
    {
        this.onChange = onChange;
    }
    
    /**
     * setText alone notifies only when there was text to remove; the extra changed() makes delete
     * report even on an empty area.
     */
    public void delete()
    {
        this.textArea.setText("");
        changed();
    }
    
    /**
     * Adds no notification of its own, though removing existing text still reaches onChange
     * through the document listener.
     */
    public void clear()
    {
        this.textArea.setText("");        
    }
    
    private void changed()
    {
        if (this.onChange != null) {
            this.onChange.changed();
        }
    }
    
    public void languageChanged()
    {
    }
    
    public void dataChanged()
    {
        // Suspend change notification while loading the stored text
        Changeable onChangeTemp = this.onChange;
        this.onChange = null;
        this.textArea.setText(Global.query.description.text);
        // Puts the caret back at the start so the view opens at the top of the loaded text.
        this.textArea.setCaretPosition(0);
        this.onChange = onChangeTemp;
    }
    
    public void gotoFirstRecord()
    {
        this.textArea.setCaretPosition(0);
    }
    
    /**
     * Also moves the caret to the start, not the end.
     */
    public void gotoLastRecord()
    {
        gotoFirstRecord();
    }
    
    public void commitData()
    {
        Global.query.description.text = this.textArea.getText();
    }
}
