/*
 * Swing panel that shows and edits the shared Global.data. A toolbar holds a language combo box,
 * and a vertical split puts a two-column materials table above a comments text area. The table
 * model reads and writes Global.data.materialList directly, while the comments text is copied in
 * by updateData and copied back only by commitData, so commitData has to run before the data is
 * saved. Choosing a language writes both Global.dataFileLanguage and Global.data.language.name.
 * Edits to the table, the text area or the combo box all call the Changeable registered through
 * setOnChange, if one is set.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

class DataPanel extends JPanel {

   private JPanel toolBar = new JPanel();
   private JLabel languageLabel = new JLabel();
   private JComboBox languageComboBox = new JComboBox();

   private JSplitPane splitPane = new JSplitPane();

   private JPanel materialsPanel = new JPanel();
   private JScrollPane materialsScrollPane = new JScrollPane();
   private JTable materialsTable = new JTable();
   private MaterialsTableModel materialsTableModel = new MaterialsTableModel();


   private JPanel commentsPanel = new JPanel();
   private JLabel commentsLabel = new JLabel();
   private JScrollPane commentsScrollPane = new JScrollPane();
   private JTextArea commentsTextArea = new JTextArea();

   /**
    * Stays null until setOnChange is called, and changed() then does nothing.
    */
   private Changeable onChange = null;

   public DataPanel() {
      this.setLayout(new BorderLayout());
      this.add(toolBar, BorderLayout.NORTH);
      this.add(splitPane, BorderLayout.CENTER);

      createToolBar();
      createSplitPane();

      // Has to follow createSplitPane, because it sets the headers of table columns that exist
      // only after the model is attached.
      languageChanged();
   }

   private void createToolBar() {
      BzBorder border = new BzBorder();
      border.setOuterBevelType(BzBorder.BEVEL_LOWERED);
      border.setLeftEnabled(false);
      border.setRightEnabled(false);
      border.setBottomEnabled(false);
      toolBar.setBorder(BorderFactory.createCompoundBorder(
                           border,
                           new EmptyBorder(1, 0, 1, 0)
                        ));
      toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
      toolBar.add(Box.createGlue());
      toolBar.add(Box.createVerticalStrut(8));

      toolBar.add(languageLabel);
      toolBar.add(Box.createHorizontalStrut(8));
      toolBar.add(languageComboBox);
      toolBar.add(Box.createHorizontalStrut(0));

      createLanguageComboBox();
   }

   private void createLanguageComboBox() {
      Dimension size = languageComboBox.getPreferredSize();
      // Only the width is fixed; the height stays at the look-and-feel preferred value, and the
      // same size as maximum stops BoxLayout from stretching it.
      size.width = 120;
      languageComboBox.setPreferredSize(size);
      languageComboBox.setMaximumSize(size);

      languageComboBox.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            languageComboBox_actionPerformed(e);
         }
      });
   }

   /**
    * changed() runs even when nothing is selected or the item is not a LanguageItem.
    */
   private void languageComboBox_actionPerformed(ActionEvent e) {
      Object object = languageComboBox.getSelectedItem();
      if(object != null) {
         if(object instanceof LanguageItem) {
            Global.dataFileLanguage = ((LanguageItem)object).name;
            Global.data.language.name = Global.dataFileLanguage;
         }
      }
      changed();
   }

   private void createSplitPane() {
      splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      splitPane.setOneTouchExpandable(true);
      splitPane.setTopComponent(materialsPanel);
      splitPane.setBottomComponent(commentsPanel);
      // Gives 60% of any extra height to the materials table and 40% to the comments.
      splitPane.setResizeWeight(0.6);

      createMaterialsPanel();
      createCommentsPanel();
   }


   private void createMaterialsPanel() {
      materialsPanel.setLayout(new BorderLayout());

      materialsPanel.add(materialsScrollPane, BorderLayout.CENTER);

      createMaterialsScrollPane();
   }

   private void createMaterialsScrollPane() {
      materialsScrollPane.setBorder(null);
      materialsScrollPane.setViewportView(materialsTable);
      materialsScrollPane.setViewportBorder(null);

      createMaterialsTable();
   }

   private void createMaterialsTable() {
      materialsTable.setModel(materialsTableModel);

      DefaultTableCellRenderer tcr;
      tcr = new DefaultTableCellRenderer();
      tcr.setHorizontalAlignment(SwingConstants.CENTER);
      // The narrow, centered first column holds the row number.
      materialsTable.getColumnModel().getColumn(0).setCellRenderer(tcr);
      materialsTable.getColumnModel().getColumn(0).setMaxWidth(40);
      materialsTable.getColumnModel().getColumn(0).setMinWidth(40);
      materialsTable.getColumnModel().getColumn(0).setPreferredWidth(40);

      // With reordering and resizing turned off, view columns keep matching model columns and the
      // fixed width of 40 stays in place.
      materialsTable.getTableHeader().setReorderingAllowed(false);
      materialsTable.getTableHeader().setResizingAllowed(false);
   }


   private void createCommentsPanel() {
      commentsPanel.setLayout(new BorderLayout());
      commentsPanel.add(commentsLabel, BorderLayout.NORTH);
      commentsPanel.add(commentsScrollPane, BorderLayout.CENTER);
      createCommentsScrollPane();
   }

   private void createCommentsScrollPane() {
      commentsScrollPane.setViewportView(commentsTextArea);
      commentsScrollPane.setBorder(null);
      BzBorder border = new BzBorder();
      border.setOuterBorderWidth(1);
      commentsScrollPane.setViewportBorder(border);
      createCommentsTextArea();
   }

   private void createCommentsTextArea() {
      commentsTextArea.setWrapStyleWord(false);
      // Each of the three document events reports a change, so any typing, deleting or attribute
      // change marks the data as edited; updateData's setText fires these events too.
      commentsTextArea.getDocument().addDocumentListener(new DocumentListener() {
         public void changedUpdate(DocumentEvent event) {
            commentsTextArea_changeUpdate(event);
         }

         public void removeUpdate(DocumentEvent event) {
            commentsTextArea_removeUpdate(event);
         }

         public void insertUpdate(DocumentEvent event) {
            commentsTextArea_insertUpdate(event);
         }
      });
   }

   private void commentsTextArea_changeUpdate(DocumentEvent event) {
      changed();
   }

   private void commentsTextArea_removeUpdate(DocumentEvent event) {
      changed();
   }

   private void commentsTextArea_insertUpdate(DocumentEvent event) {
      changed();
   }

   /**
    * Reloads every visible text from the language resource, so it must run again after the
    * interface language is switched.
    */
   public void languageChanged() {
      languageLabel.setText(Global.getResourceText(1700));
      commentsLabel.setText(Global.getResourceText(1701));
      for(int i = materialsTable.getColumnCount() - 1; i >= 0; i--) {
         // Uses the model index, so each header gets its own model column name however the columns
         // are arranged in the view.
         int columnIndex = materialsTable.getColumnModel().getColumn(i).getModelIndex();
         materialsTable.getColumnModel().getColumn(i).setHeaderValue(materialsTableModel.getColumnName(columnIndex));
      }
      materialsScrollPane.repaint();

      // The current choice is read before removeAllItems, because clearing the box loses the
      // selection; with nothing selected, the global data-file language is used.
      String language = Global.dataFileLanguage;
      Object object = languageComboBox.getSelectedItem();
      if(object != null) {
         if(object instanceof LanguageItem) {
            language = ((LanguageItem)object).name;
         }
      }
      languageComboBox.removeAllItems();
      LanguageItem[] languageItems = new LanguageItem[Data.LANGUAGE_COUNT];
      languageItems[0] = new LanguageItem(Data.ENGLISH, Global.getResourceText(1704));
      languageItems[1] = new LanguageItem(Data.RUSSIAN, Global.getResourceText(1705));
      // Sorted by display text in the interface locale, so the order depends on the interface
      // language. If "english" sorts second, selectedIndex becomes 1.
      Arrays.sort(languageItems);
      // Falls back to the first item when no entry matches the remembered language.
      int selectedIndex = 0;
      for(int i = 0; i < languageItems.length; i++) {
         languageComboBox.addItem(languageItems[i]);
         if(languageItems[i].name.equalsIgnoreCase(language) == true) {
            selectedIndex = i;
         }
      }
      languageComboBox.setSelectedIndex(selectedIndex);
      Global.dataFileLanguage = language;
   }

   /**
    * Only the comments need copying back, because table edits already go straight into
    * Global.data.
    */
   public void commitData() {
      Global.data.comments.text = commentsTextArea.getText();
   }

   public void updateData() {
      commentsTextArea.setText(Global.data.comments.text);
      TableModelEvent event = null;
      // An event with only a source marks every row as changed, so the table reads all material
      // names again.
      event = new TableModelEvent(materialsTableModel);
      materialsTable.tableChanged(event);
      int index = -1;
      for(int i = 0; i < languageComboBox.getItemCount(); i++) {
         LanguageItem languageItem = (LanguageItem)languageComboBox.getItemAt(i);
         if(languageItem.name.equalsIgnoreCase(Global.data.language.name) == true) {
            index = i;
            break;
         }
      }
      // When the loaded language matches no entry, the current selection is left as it is.
      if(index >= 0) {
         languageComboBox.setSelectedIndex(index);
      }
   }

   public void gotoFirstRecord() {
      return;
   }

   private void changed() {
      if(onChange != null) {
         onChange.changed();
      }
   }

   public void setOnChange(Changeable onChange) {
      this.onChange = onChange;
   }

   private class MaterialsTableModel extends AbstractTableModel {
      /**
       * Resource keys for the column headers, looked up in the current language each time
       * getColumnName is called.
       */
      private int[] columnIndexes = new int[] {1702, 1703};

      public int getRowCount() {
         // A null Global.data gives an empty table instead of an exception.
         if(Global.data == null) {
            return 0;
         }
         return Global.data.materialList.getCount();
      }

      public String getColumnName(int columnIndex) {
         return Global.getResourceText(columnIndexes[columnIndex]);
      }

      public int getColumnCount() {
         return columnIndexes.length;
      }

      public Object getValueAt(int rowIndex, int columnIndex) {
         String value = null;
         switch(columnIndex) {
         case 0:
            // Row numbers are shown 1-based, so row 0 displays "1".
            value = (rowIndex + 1) + "";
            break;
         case 1:
            value = null;
            if(Global.data != null) {
               value = Global.data.materialList.getItem(rowIndex).name;
            }
            break;
         }
         return value;
      }

      /**
       * Only the material name column can be edited; the row number column is read-only.
       */
      public boolean isCellEditable(int rowIndex, int columnIndex) {
         if(columnIndex == 1) {
            return true;
         }
         return false;
      }

      public void setValueAt(Object value, int rowIndex, int columnIndex) {
         String text = value.toString();
         switch(columnIndex) {
         case 1:
            if(Global.data != null) {
               // Trimmed before storing, which matches how names are trimmed when loaded from XML.
               Global.data.materialList.getItem(rowIndex).name = text.trim();
            }
            changed();
            break;
         }
      }
   }

   private class LanguageItem implements Comparable {
      String name = "";
      String text = "";

      public LanguageItem(String name, String text) {
         this.name = name;
         this.text = text;
      }

      public int compareTo(Object object) {
         // Compares display texts with a Collator for the interface locale, so the sort follows
         // that language's alphabet rules instead of raw character codes.
         return Collator.getInstance(Global.languageResource.getLocale()).compare(this.text, ((LanguageItem)object).text);
      }

      /**
       * The combo box shows this text, while name holds the language value written to the data.
       */
      public String toString() {
         return this.text;
      }
   }

}
