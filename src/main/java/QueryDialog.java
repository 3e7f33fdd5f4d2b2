/*
 * Shows a modal query dialog with three tabs of checkable items taken from Global.query, each tab
 * switched on by its own enable checkbox, plus a calendar section with date and time range fields.
 * The constructor builds the component tree through the create methods, sets the texts through
 * useLanguage, then loads the enable flags and range bounds from Global and runs each enable
 * handler once so colours and enabled states match. Every button and enable checkbox reports to
 * one dispatcher, button_actionPerformed. OK validates the range fields, then copies the enable
 * flags, the per-item checked states and the parsed bounds back into Global and the item objects.
 * The caller picks the starting tab with setDevice, shows the dialog, and reads isOk once the
 * modal show returns.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Modal filter dialog; AG, OS and NK name the three tabs and map to tab indexes 0, 1 and 2 in the
 * windowOpened listener.
 */
class QueryDialog extends JDialog
{ public static final int
    AG = 0,
    OS = 1,
    NK = 2;

  /**
   * The indentation of these fields mirrors the containment tree the create methods build:
   * mainPanel holds queryPanel and buttonsPanel, queryPanel holds the tabbed pane and the calendar
   * panel, and so on down to the text fields.
   */
  private JPanel mainPanel = new JPanel();
    private JPanel queryPanel = new JPanel();
     private JTabbedPane tabbedPane = new JTabbedPane();
      private JPanel agObjPanel = new JPanel();
       private JCheckBox agObjCheckBox = new JCheckBox();
       private JPanel agObjBorderPanel = new JPanel();
        private JScrollPane agObjScrollPane = new JScrollPane();
         private JPanel agObjCheckBoxListPanel = new JPanel();
      private JPanel osMaterialPanel = new JPanel();
       private JCheckBox osMaterialCheckBox = new JCheckBox();
       private JPanel osMaterialBorderPanel = new JPanel();
        private JScrollPane osMaterialScrollPane = new JScrollPane();
         private JPanel osMaterialCheckBoxListPanel = new JPanel();
      private JPanel nkFastenerPanel = new JPanel();
       private JCheckBox nkFastenerCheckBox = new JCheckBox();
       private JPanel nkFastenerBorderPanel = new JPanel();
        private JScrollPane nkFastenerScrollPane = new JScrollPane();
         private JPanel nkFastenerCheckBoxListPanel = new JPanel();
     private JPanel calendarPanel = new JPanel();
      private JCheckBox calendarCheckBox = new JCheckBox();
      private JPanel calendarFieldsPanel = new JPanel();
       private JLabel dateLabel = new JLabel();
       private JLabel timeLabel = new JLabel();
       private JLabel dateFromLabel = new JLabel();
       private JLabel timeFromLabel = new JLabel();
       private JLabel dateToLabel = new JLabel();
       private JLabel timeToLabel = new JLabel();
       private JTextField dateFromTextField = new JTextField();
       private JTextField timeFromTextField = new JTextField();
       private JTextField dateToTextField = new JTextField();
       private JTextField timeToTextField = new JTextField();
    private JPanel buttonsPanel = new JPanel();
     private JButton okButton = new JButton();
     private JButton cancelButton = new JButton();
     private JButton resetButton = new JButton();

 /**
  * Stays null until createAgObjCheckBoxListPanel finds at least one item in the current language;
  * every later loop over it checks for null first.
  */
 private ObjCheckBoxTag[] agObjCheckBoxTag = null;
 /////////////////////////////////////////////////////////////////////
 private static class ObjCheckBoxTag implements Comparable
  { public JCheckBox checkBox = null;
    /**
     * Reference to the list item, so OK can write the checkbox state back into it.
     */
    public Data.Obj obj = null;

    public ObjCheckBoxTag(JCheckBox cb, Data.Obj o)
     { checkBox = cb;
       obj = o;
     }

    /**
     * Orders tags by item name with case-sensitive String.compareTo, so "Zinc" sorts before
     * "brass" because upper-case letters have lower code points; the cast means only tags of this
     * same class may be compared, which Arrays.sort on one array guarantees.
     */
    public int compareTo(Object o)
     { ObjCheckBoxTag tag = (ObjCheckBoxTag)o;
       return obj.name.compareTo(tag.obj.name);
     }
  }
 /////////////////////////////////////////////////////////////////////

 private MaterialCheckBoxTag[] osMaterialCheckBoxTag = null;
 /////////////////////////////////////////////////////////////////////
 private static class MaterialCheckBoxTag implements Comparable
  { public JCheckBox checkBox = null;
    /**
     * Item behind the checkbox; OK writes its checked flag from checkBox.
     */
    public Data.Material material = null;

    public MaterialCheckBoxTag(JCheckBox cb, Data.Material m)
     { checkBox = cb;
       material = m;
     }

    public int compareTo(Object o)
     { MaterialCheckBoxTag tag = (MaterialCheckBoxTag)o;
       // Same name ordering as the object tags, used by Arrays.sort in
       // createOsMaterialCheckBoxListPanel.
       return material.name.compareTo(tag.material.name);
     }
  }
 /////////////////////////////////////////////////////////////////////

 private FastenerCheckBoxTag[] nkFastenerCheckBoxTag = null;
 /////////////////////////////////////////////////////////////////////
 private static class FastenerCheckBoxTag implements Comparable
  { public JCheckBox checkBox = null;
    /**
     * Item behind the checkbox; OK writes its checked flag from checkBox.
     */
    public Data.Fastener fastener = null;

    public FastenerCheckBoxTag(JCheckBox cb, Data.Fastener f)
     { checkBox = cb;
       fastener = f;
     }

    public int compareTo(Object o)
     { FastenerCheckBoxTag tag = (FastenerCheckBoxTag)o;
       // Same name ordering as the other tags, used by Arrays.sort in
       // createNkFastenerCheckBoxListPanel.
       return fastener.name.compareTo(tag.fastener.name);
     }
  }
 /////////////////////////////////////////////////////////////////////

 private boolean ok=false;
 /**
  * Starting tab selector, read only in windowOpened; the default 0 equals AG, so the first tab is
  * shown unless setDevice says otherwise.
  */
 private int device=0;

  public QueryDialog(Frame frame)
   { super(frame);

     // Modal, so the caller's setVisible(true) blocks until OK or Cancel hides the dialog, after
     // which isOk can be read.
     setModal(true);
     setResizable(false);
     setContentPane(mainPanel);
     // Must run before useLanguage, because setTitleAt needs the three tabs to exist and throws
     // for an index that has no tab.
     createMainPanel();
     // Pressing Enter anywhere in the dialog fires OK, which still runs the range validation.
     getRootPane().setDefaultButton(okButton);

     useLanguage();
     // Packed after the texts are set so the preferred sizes include the translated labels and
     // button captions.
     pack();

     //move dialog in center of the screen
           Dimension   screenSize  = Toolkit.getDefaultToolkit().getScreenSize();
           // Centering needs the packed size, so it comes after pack; for a 1920x1080 screen and a
           // 600x400 dialog the corner lands at (660, 340).
           setLocation((int)( ( screenSize.getWidth() - getWidth() ) / 2 ), (int)((screenSize.getHeight() - getHeight()) / 2));

     // Enable flags are loaded from Global only now, after the item checkboxes exist, so the
     // handlers below can colour them.
     agObjCheckBox.setSelected(Global.agObjFilterEnabled);
     osMaterialCheckBox.setSelected(Global.osMaterialFilterEnabled);
     nkFastenerCheckBox.setSelected(Global.nkFastenerFilterEnabled);
     calendarCheckBox.setSelected(Global.calendarFilterEnabled);

     // The handlers ignore their event argument, so null is passed; each one sets the enabled
     // state and background of its list or fields to match the flag just loaded.
     agObjCheckBox_actionPerformed(null);
     osMaterialCheckBox_actionPerformed(null);
     nkFastenerCheckBox_actionPerformed(null);
     calendarCheckBox_actionPerformed(null);

     // Bounds are shown in MEDIUM style, which equals DateFormat.DEFAULT, the style the
     // no-argument getTimeInstance and getDateInstance in okButton_actionPerformed parse with, so
     // unchanged text reads back to the same time of day or date.
     if(Global.timeFrom != null)
      { DateFormat format    = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        timeFromTextField.setText(format.format(Global.timeFrom.getTime()));
      }
     if(Global.timeTo != null)
      { DateFormat format    = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        timeToTextField.setText(format.format(Global.timeTo.getTime()));
      }
     if(Global.dateFrom != null)
      { DateFormat format    = DateFormat.getDateInstance(DateFormat.MEDIUM);
        dateFromTextField.setText(format.format(Global.dateFrom.getTime()));
      }
     if(Global.dateTo != null)
      { DateFormat format    = DateFormat.getDateInstance(DateFormat.MEDIUM);
        dateToTextField.setText(format.format(Global.dateTo.getTime()));
      }

     // The tab is chosen when the window first opens rather than in the constructor, so a
     // setDevice call made after construction but before the first show still takes effect; a
     // device value other than AG, OS or NK leaves the first tab selected.
     addWindowListener
      (new WindowAdapter()
        { public void windowOpened(WindowEvent e)
           { if(device == QueryDialog.AG) tabbedPane.setSelectedIndex(0);
             else if(device == QueryDialog.OS) tabbedPane.setSelectedIndex(1);
             else if(device == QueryDialog.NK) tabbedPane.setSelectedIndex(2);
           }
        }
      );
   }

  /**
   * The buttons column sits to the east at its preferred width, and the query area in the center
   * takes any remaining space.
   */
  private void createMainPanel()
   { JPanel panel;

     panel = mainPanel;
     panel.setLayout(new BorderLayout());
     panel.add(queryPanel, BorderLayout.CENTER);
     panel.add(buttonsPanel, BorderLayout.EAST);

     createQueryPanel();
     createButtonsPanel();
   }

  /**
   * Two rows: the tabbed pane gets weighty 1 and so all extra height, while the calendar panel
   * below keeps its preferred height and only stretches sideways.
   */
  private void createQueryPanel()
   { queryPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
     GridBagLayout gbl = new GridBagLayout();
     queryPanel.setLayout(gbl);
     GridBagConstraints gbc = null;

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 1.0;
       gbc.fill = gbc.BOTH;
     gbl.setConstraints(tabbedPane, gbc);
     queryPanel.add(tabbedPane);

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 1;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
       gbc.insets = new Insets(8, 0, 0, 0);
     gbl.setConstraints(calendarPanel, gbc);
     queryPanel.add(calendarPanel);

     createTabbedPane();
     createCalendarPanel();
   }

  /**
   * Tabs are added with empty titles; useLanguage fills them in by index, so this order (objects,
   * materials, fasteners) must match the indexes used there and in windowOpened.
   */
  private void createTabbedPane()
   { tabbedPane.addTab("", agObjPanel);
         tabbedPane.addTab("", osMaterialPanel);
         tabbedPane.addTab("", nkFastenerPanel);
         createAgObjPanel();
         createOsMaterialPanel();
         createNkFastenerPanel();
   }

  /**
   * Enable checkbox in row 0 at its natural height; the bordered list in row 1 takes all extra
   * space in both directions.
   */
  private void createAgObjPanel()
   { GridBagLayout gbl = new GridBagLayout();
     agObjPanel.setLayout(gbl);
     GridBagConstraints gbc = null;

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.gridheight = 1;
       gbc.gridwidth = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
     gbl.setConstraints(agObjCheckBox, gbc);
     agObjPanel.add(agObjCheckBox);

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 1;
       gbc.gridheight = 1;
       gbc.gridwidth = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 1.0;
       gbc.fill = gbc.BOTH;
     gbl.setConstraints(agObjBorderPanel, gbc);
     agObjPanel.add(agObjBorderPanel);

     createAgObjCheckBox();
     createAgObjBorderPanel();
   }

  /**
   * Routed through the shared dispatcher, which identifies the checkbox by its source reference.
   */
  private void createAgObjCheckBox()
   { agObjCheckBox.addActionListener
        (new ActionListener()
          { public void actionPerformed(ActionEvent e)
             { QueryDialog.this.button_actionPerformed(e);
             }
          }
        );
   }

  private void createAgObjBorderPanel()
   { BzBorder border = new BzBorder();
       border.setOuterBevelType(BzBorder.BEVEL_RAISED);
       agObjBorderPanel.setBorder(BorderFactory.createCompoundBorder(border, new EmptyBorder(0, 0, 0, 0)));
       agObjBorderPanel.setLayout(new BorderLayout());
       agObjBorderPanel.add(agObjScrollPane, BorderLayout.CENTER);
     createAgObjScrollPane();
   }

  /**
   * Preferred width 0 leaves the width to the GridBag fill, while the height is fixed at 120
   * pixels; each arrow or wheel step scrolls 15 pixels.
   */
  private void createAgObjScrollPane()
   { agObjScrollPane.setBorder(null);
       agObjScrollPane.setViewportView(agObjCheckBoxListPanel);
       agObjScrollPane.setPreferredSize(new Dimension(0, 120));
       agObjScrollPane.getVerticalScrollBar().setUnitIncrement(15);
     createAgObjCheckBoxListPanel();
   }

  /**
   * Builds one checkbox per item whose language matches the resource language, ignoring case, so
   * "EN" matches "en". With no query nothing is added and the tag array stays null.
   */
  private void createAgObjCheckBoxListPanel()
   { agObjCheckBoxListPanel.setLayout(new BoxLayout(agObjCheckBoxListPanel, BoxLayout.Y_AXIS));

     if(Global.query == null) return;
     Data.AgObjList list = Global.query.agObjList;
     String language = Global.languageResource.getLanguage();
     // First pass only counts matches so the tag array can be sized exactly; the second pass must
     // use the same test, or k would run past the array or leave null entries that the sort cannot
     // compare.
     int n = 0;//count of objects in the language
     for(int i = list.getCount()-1; i >= 0; i--)
      if(list.getItem(i).language.equalsIgnoreCase(language)) n++;
     if(n == 0) return;

     agObjCheckBoxTag = new ObjCheckBoxTag[n];
     int k = 0;
     // Items are visited from last to first, but the order does not matter because the tags are
     // sorted next; for items [A en, B de, C en] and language en, the array holds C then A and
     // sorts to A, C.
     for(int i = list.getCount()-1; i >= 0; i--)
      if(list.getItem(i).language.equalsIgnoreCase(language))
       { Data.Obj o = list.getItem(i);
         JCheckBox cb = new JCheckBox(o.name);
           // Starts from the item's stored checked flag; the item is changed only when OK is
           // pressed.
           cb.setSelected(o.checked);
         agObjCheckBoxTag[k++] = new ObjCheckBoxTag(cb, o);
       }
     Arrays.sort(agObjCheckBoxTag);
     // Checkboxes are added in sorted order, so the list reads alphabetically top to bottom in the
     // vertical BoxLayout.
     for(int i = 0; i < n; i++) agObjCheckBoxListPanel.add(agObjCheckBoxTag[i].checkBox);
   }

  /**
   * Same two-row layout as the objects tab: the enable checkbox on top and the stretching bordered
   * list below.
   */
  private void createOsMaterialPanel()
   { GridBagLayout gbl = new GridBagLayout();
     osMaterialPanel.setLayout(gbl);
     GridBagConstraints gbc = null;

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.gridheight = 1;
       gbc.gridwidth = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
     gbl.setConstraints(osMaterialCheckBox, gbc);
     osMaterialPanel.add(osMaterialCheckBox);

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 1;
       gbc.gridheight = 1;
       gbc.gridwidth = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 1.0;
       gbc.fill = gbc.BOTH;
     gbl.setConstraints(osMaterialBorderPanel, gbc);
     osMaterialPanel.add(osMaterialBorderPanel);

     createOsMaterialCheckBox();
     createOsMaterialBorderPanel();
   }

  /**
   * Routed through the shared dispatcher like the other enable checkboxes.
   */
  private void createOsMaterialCheckBox()
   { osMaterialCheckBox.addActionListener
        (new ActionListener()
          { public void actionPerformed(ActionEvent e)
             { QueryDialog.this.button_actionPerformed(e);
             }
          }
        );
   }

  private void createOsMaterialBorderPanel()
   { BzBorder border = new BzBorder();
       border.setOuterBevelType(BzBorder.BEVEL_RAISED);
       osMaterialBorderPanel.setBorder(BorderFactory.createCompoundBorder(border, new EmptyBorder(0, 0, 0, 0)));
       osMaterialBorderPanel.setLayout(new BorderLayout());
       osMaterialBorderPanel.add(osMaterialScrollPane, BorderLayout.CENTER);
     createOsMaterialScrollPane();
   }

  /**
   * Fixed 120-pixel preferred height and 15-pixel scroll step, as for the other two lists.
   */
  private void createOsMaterialScrollPane()
   { osMaterialScrollPane.setBorder(null);
       osMaterialScrollPane.setViewportView(osMaterialCheckBoxListPanel);
       osMaterialScrollPane.setPreferredSize(new Dimension(0, 120));
       osMaterialScrollPane.getVerticalScrollBar().setUnitIncrement(15);
     createOsMaterialCheckBoxListPanel();
   }

  /**
   * Same two-pass language filter as the objects list, over Global.query.osMaterialList; if
   * nothing matches, osMaterialCheckBoxTag stays null and the panel stays empty.
   */
  private void createOsMaterialCheckBoxListPanel()
   { osMaterialCheckBoxListPanel.setLayout(new BoxLayout(osMaterialCheckBoxListPanel, BoxLayout.Y_AXIS));

     if(Global.query == null) return;
     Data.OsMaterialList list = Global.query.osMaterialList;
     String language = Global.languageResource.getLanguage();
     int n = 0;//count of objects in the language
     for(int i = list.getCount()-1; i >= 0; i--)
      if(list.getItem(i).language.equalsIgnoreCase(language)) n++;
     if(n == 0) return;

     osMaterialCheckBoxTag = new MaterialCheckBoxTag[n];
     int k = 0;
     for(int i = list.getCount()-1; i >= 0; i--)
      if(list.getItem(i).language.equalsIgnoreCase(language))
       { Data.Material m = list.getItem(i);
         JCheckBox cb = new JCheckBox(m.name);
           cb.setSelected(m.checked);
         osMaterialCheckBoxTag[k++] = new MaterialCheckBoxTag(cb, m);
       }
     // Sorted by material name before the checkboxes are added, so display order follows the names
     // and not the list order.
     Arrays.sort(osMaterialCheckBoxTag);
     for(int i = 0; i < n; i++) osMaterialCheckBoxListPanel.add(osMaterialCheckBoxTag[i].checkBox);
   }

  /**
   * Same two-row layout as the other tabs.
   */
  private void createNkFastenerPanel()
   { GridBagLayout gbl = new GridBagLayout();
     nkFastenerPanel.setLayout(gbl);
     GridBagConstraints gbc = null;

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.gridheight = 1;
       gbc.gridwidth = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
     gbl.setConstraints(nkFastenerCheckBox, gbc);
     nkFastenerPanel.add(nkFastenerCheckBox);

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 1;
       gbc.gridheight = 1;
       gbc.gridwidth = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 1.0;
       gbc.fill = gbc.BOTH;
     gbl.setConstraints(nkFastenerBorderPanel, gbc);
     nkFastenerPanel.add(nkFastenerBorderPanel);

     createNkFastenerCheckBox();
     createNkFastenerBorderPanel();
   }

  /**
   * Routed through the shared dispatcher like the other enable checkboxes.
   */
  private void createNkFastenerCheckBox()
   { nkFastenerCheckBox.addActionListener
        (new ActionListener()
          { public void actionPerformed(ActionEvent e)
             { QueryDialog.this.button_actionPerformed(e);
             }
          }
        );
   }

  private void createNkFastenerBorderPanel()
   { BzBorder border = new BzBorder();
       border.setOuterBevelType(BzBorder.BEVEL_RAISED);
       nkFastenerBorderPanel.setBorder(BorderFactory.createCompoundBorder(border, new EmptyBorder(0, 0, 0, 0)));
       nkFastenerBorderPanel.setLayout(new BorderLayout());
       nkFastenerBorderPanel.add(nkFastenerScrollPane, BorderLayout.CENTER);
     createNkFastenerScrollPane();
   }

  /**
   * Fixed 120-pixel preferred height and 15-pixel scroll step, as for the other two lists.
   */
  private void createNkFastenerScrollPane()
   { nkFastenerScrollPane.setBorder(null);
       nkFastenerScrollPane.setViewportView(nkFastenerCheckBoxListPanel);
       nkFastenerScrollPane.setPreferredSize(new Dimension(0, 120));
       nkFastenerScrollPane.getVerticalScrollBar().setUnitIncrement(15);
     createNkFastenerCheckBoxListPanel();
   }

  /**
   * Same two-pass language filter over Global.query.nkFastenerList; the count and fill tests must
   * stay identical so the array is filled exactly.
   */
  private void createNkFastenerCheckBoxListPanel()
   { nkFastenerCheckBoxListPanel.setLayout(new BoxLayout(nkFastenerCheckBoxListPanel, BoxLayout.Y_AXIS));

     if(Global.query == null) return;
     Data.NkFastenerList list = Global.query.nkFastenerList;
     String language = Global.languageResource.getLanguage();
     int n = 0;//count of objects in the language
     for(int i = list.getCount()-1; i >= 0; i--)
      if(list.getItem(i).language.equalsIgnoreCase(language)) n++;
     if(n == 0) return;

     nkFastenerCheckBoxTag = new FastenerCheckBoxTag[n];
     int k = 0;
     for(int i = list.getCount()-1; i >= 0; i--)
      if(list.getItem(i).language.equalsIgnoreCase(language))
       { Data.Fastener f = list.getItem(i);
         JCheckBox cb = new JCheckBox(f.name);
           cb.setSelected(f.checked);
         nkFastenerCheckBoxTag[k++] = new FastenerCheckBoxTag(cb, f);
       }
     // Sorted by fastener name before the checkboxes are added.
     Arrays.sort(nkFastenerCheckBoxTag);
     for(int i = 0; i < n; i++) nkFastenerCheckBoxListPanel.add(nkFastenerCheckBoxTag[i].checkBox);
   }

  /**
   * The calendar enable checkbox sits in row 0 and the bordered field grid in row 1; neither row
   * takes extra height.
   */
  private void createCalendarPanel()
   { BzBorder border = new BzBorder();
       border.setOuterBevelType(BzBorder.BEVEL_LOWERED);
       calendarPanel.setBorder(border);
     GridBagLayout gbl = new GridBagLayout();
     calendarPanel.setLayout(gbl);
     GridBagConstraints gbc = null;

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
     gbl.setConstraints(calendarCheckBox, gbc);
     calendarPanel.add(calendarCheckBox);

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 1;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
     gbl.setConstraints(calendarFieldsPanel, gbc);
     calendarPanel.add(calendarFieldsPanel);

     createCalendarCheckBox();
     createCalendarFieldsPanel();
   }

  /**
   * Routed through the shared dispatcher; toggling it also changes whether isBadBound checks the
   * fields.
   */
  private void createCalendarCheckBox()
   { calendarCheckBox.addActionListener
        (new ActionListener()
          { public void actionPerformed(ActionEvent e)
             { QueryDialog.this.button_actionPerformed(e);
             }
          }
        );
   }

  /**
   * Four-column grid: the captions each span two columns (0-1 for dates, 2-3 for times), the
   * right-aligned labels sit in columns 0 and 2, and the fields in columns 1 and 3. Only the date
   * fields have weightx 1, so extra width goes to them while the time fields keep their 80-pixel
   * preferred width. The 16- and 24-pixel left insets indent the labels under the captions.
   */
  private void createCalendarFieldsPanel()
   { BzBorder border = new BzBorder();
       border.setOuterBevelType(BzBorder.BEVEL_RAISED);
       calendarFieldsPanel.setBorder(BorderFactory.createCompoundBorder(border, new EmptyBorder(8, 8, 8, 8)));
     GridBagLayout gbl = new GridBagLayout();
     calendarFieldsPanel.setLayout(gbl);
     GridBagConstraints gbc = null;

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 0;
       gbc.gridwidth = 2;
       gbc.gridheight = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
     gbl.setConstraints(dateLabel, gbc);
     calendarFieldsPanel.add(dateLabel);

     gbc = new GridBagConstraints();
       gbc.gridx = 2;
       gbc.gridy = 0;
       gbc.gridwidth = 2;
       gbc.gridheight = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
       gbc.insets = new Insets(0, 8, 0, 0);
     gbl.setConstraints(timeLabel, gbc);
     calendarFieldsPanel.add(timeLabel);

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 1;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 0.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.BOTH;
       gbc.insets = new Insets(0, 16, 0, 0);
     gbl.setConstraints(dateFromLabel, gbc);
     calendarFieldsPanel.add(dateFromLabel);

     gbc = new GridBagConstraints();
       gbc.gridx = 1;
       gbc.gridy = 1;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
       gbc.insets = new Insets(4, 4, 2, 0);
     gbl.setConstraints(dateFromTextField, gbc);
     calendarFieldsPanel.add(dateFromTextField);

     gbc = new GridBagConstraints();
       gbc.gridx = 0;
       gbc.gridy = 2;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 0.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.BOTH;
       gbc.insets = new Insets(0, 16, 0, 0);
     gbl.setConstraints(dateToLabel, gbc);
     calendarFieldsPanel.add(dateToLabel);

     gbc = new GridBagConstraints();
       gbc.gridx = 1;
       gbc.gridy = 2;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 1.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
       gbc.insets = new Insets(2, 4, 0, 0);
     gbl.setConstraints(dateToTextField, gbc);
     calendarFieldsPanel.add(dateToTextField);

     gbc = new GridBagConstraints();
       gbc.gridx = 2;
       gbc.gridy = 1;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 0.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.BOTH;
       gbc.insets = new Insets(0, 24, 0, 0);
     gbl.setConstraints(timeFromLabel, gbc);
     calendarFieldsPanel.add(timeFromLabel);

     gbc = new GridBagConstraints();
       gbc.gridx = 3;
       gbc.gridy = 1;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 0.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
       gbc.insets = new Insets(4, 4, 2, 0);
     gbl.setConstraints(timeFromTextField, gbc);
     calendarFieldsPanel.add(timeFromTextField);

     gbc = new GridBagConstraints();
       gbc.gridx = 2;
       gbc.gridy = 2;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 0.0;
       gbc.weighty = 0.0;
       gbc.insets = new Insets(0, 24, 0, 0);
       gbc.fill = gbc.BOTH;
     gbl.setConstraints(timeToLabel, gbc);
     calendarFieldsPanel.add(timeToLabel);

     gbc = new GridBagConstraints();
       gbc.gridx = 3;
       gbc.gridy = 2;
       gbc.gridwidth = 1;
       gbc.gridheight = 1;
       gbc.weightx = 0.0;
       gbc.weighty = 0.0;
       gbc.fill = gbc.HORIZONTAL;
       gbc.insets = new Insets(2, 4, 0, 0);
     gbl.setConstraints(timeToTextField, gbc);
     calendarFieldsPanel.add(timeToTextField);

     createCalendarCaptionLabel(dateLabel);
     createCalendarCaptionLabel(timeLabel);
     createCalendarLabel(dateFromLabel);
     createCalendarLabel(dateToLabel);
     createCalendarLabel(timeFromLabel);
     createCalendarLabel(timeToLabel);

     createCalendarTextField(dateFromTextField);
     createCalendarTextField(dateToTextField);
     createCalendarTextField(timeFromTextField);
     createCalendarTextField(timeToTextField);
   }

  /**
   * Caption underline: the border is set to width 1 with its left, right and top sides turned off.
   */
  private void createCalendarCaptionLabel(JLabel l)
   { BzBorder border = new BzBorder();
       border.setOuterBorderWidth(1);
       border.setLeftEnabled(false);
       border.setRightEnabled(false);
       border.setTopEnabled(false);
       l.setBorder(border);
   }

  /**
   * Right alignment puts each label's text next to its field.
   */
  private void createCalendarLabel(JLabel l)
   { l.setHorizontalAlignment(l.RIGHT);
   }

  /**
   * Keeps the field's own preferred height and sets only the width, so each empty field still asks
   * for 80 pixels.
   */
  private void createCalendarTextField(JTextField tf)
   { Dimension size = tf.getPreferredSize();
               size.width = 80;
       tf.setPreferredSize(size);
   }

  /**
   * Vertical column: OK and Cancel at the top, 8-pixel struts between them, and glue that pushes
   * Reset to the bottom when the column is taller than its content.
   */
  private void createButtonsPanel()
   { BzBorder border = new BzBorder();
       border.setOuterBevelType(BzBorder.BEVEL_RAISED);
       buttonsPanel.setBorder(BorderFactory.createCompoundBorder(border, new EmptyBorder(8, 8, 8, 8)));
       buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));
       buttonsPanel.add(okButton);
       buttonsPanel.add(Box.createVerticalStrut(8));
       buttonsPanel.add(cancelButton);
       buttonsPanel.add(Box.createVerticalStrut(8));
       buttonsPanel.add(Box.createGlue());
       buttonsPanel.add(resetButton);

     createButton(okButton);
     createButton(cancelButton);
     createButton(resetButton);
   }

  /**
   * An unbounded maximum width lets the Y-axis BoxLayout stretch every button to the column width,
   * so the three buttons line up at the same width.
   */
  private void createButton(JButton b)
   { Dimension size = b.getMaximumSize();
       size.width = Integer.MAX_VALUE;
       b.setMaximumSize(size);

       b.addActionListener
        (new ActionListener()
          { public void actionPerformed(ActionEvent e)
             { QueryDialog.this.button_actionPerformed(e);
             }
          }
        );
   }

  /**
   * One dispatcher for all buttons and enable checkboxes, matched by reference; the sources are
   * distinct objects, so at most one branch runs per event.
   */
  private void button_actionPerformed(ActionEvent e)
   { Object o = e.getSource();

     if(o == okButton) okButton_actionPerformed(e);
     if(o == cancelButton) cancelButton_actionPerformed(e);
     if(o == resetButton) resetButton_actionPerformed(e);

     if(o == agObjCheckBox) agObjCheckBox_actionPerformed(e);
     if(o == osMaterialCheckBox) osMaterialCheckBox_actionPerformed(e);
     if(o == nkFastenerCheckBox) nkFastenerCheckBox_actionPerformed(e);
     if(o == calendarCheckBox) calendarCheckBox_actionPerformed(e);
   }

  /**
   * Validation comes first: if any non-empty field fails to parse while the calendar filter is on,
   * the method returns with the dialog still open and nothing written. The short-circuit ORs stop
   * at the first bad field, so only one error is shown, checked in the order time from, time to,
   * date from, date to.
   */
  private void okButton_actionPerformed(ActionEvent e)
   { if(isBadBound(timeFromTextField, DateFormat.getTimeInstance()) || isBadBound(timeToTextField, DateFormat.getTimeInstance())
        || isBadBound(dateFromTextField, DateFormat.getDateInstance()) || isBadBound(dateToTextField, DateFormat.getDateInstance())) return;
     // Reached only after validation passes; from here every selection in the dialog is written
     // out.
     Global.agObjFilterEnabled = agObjCheckBox.isSelected();
     Global.osMaterialFilterEnabled = osMaterialCheckBox.isSelected();
     Global.nkFastenerFilterEnabled = nkFastenerCheckBox.isSelected();
     Global.calendarFilterEnabled = calendarCheckBox.isSelected();

     // Each tag writes its checkbox state into the item it got from the query list, so items of
     // other languages, which have no tag, keep their flags.
     if(agObjCheckBoxTag != null)
      { for(int i = agObjCheckBoxTag.length-1; i >= 0; i--)
         { agObjCheckBoxTag[i].obj.checked = agObjCheckBoxTag[i].checkBox.isSelected();
         }
      }

     if(osMaterialCheckBoxTag != null)
      { for(int i = osMaterialCheckBoxTag.length-1; i >= 0; i--)
         { osMaterialCheckBoxTag[i].material.checked = osMaterialCheckBoxTag[i].checkBox.isSelected();
         }
      }

     if(nkFastenerCheckBoxTag != null)
      { for(int i = nkFastenerCheckBoxTag.length-1; i >= 0; i--)
         { nkFastenerCheckBoxTag[i].fastener.checked = nkFastenerCheckBoxTag[i].checkBox.isSelected();
         }
      }

     // Each bound is cleared first and set again only if its text parses. Empty text leaves the
     // bound null. Unreadable text was refused above while the calendar filter is on; with the
     // filter off it leaves the bound null and no error is shown.
     Global.timeFrom = null;
     try
      { Date date = DateFormat.getTimeInstance().parse(timeFromTextField.getText().trim());
        GregorianCalendar cal = new GregorianCalendar();
          cal.setTime(date);
        Global.timeFrom = cal;
      }
     catch(Exception ee) {}

     Global.timeTo = null;
     try
      { Date date = DateFormat.getTimeInstance().parse(timeToTextField.getText().trim());
        GregorianCalendar cal = new GregorianCalendar();
          cal.setTime(date);
        Global.timeTo = cal;
      }
     catch(Exception ee) {}

     Global.dateFrom = null;
     try
      { Date date = DateFormat.getDateInstance().parse(dateFromTextField.getText().trim());
        GregorianCalendar cal = new GregorianCalendar();
          cal.setTime(date);
        Global.dateFrom = cal;
      }
     catch(Exception ee) {}

     Global.dateTo = null;
     try
      { Date date = DateFormat.getDateInstance().parse(dateToTextField.getText().trim());
        GregorianCalendar cal = new GregorianCalendar();
          cal.setTime(date);
        Global.dateTo = cal;
      }
     catch(Exception ee) {}

     // Hiding the dialog ends the caller's modal setVisible(true).
     setVisible(false);
     ok = true;
   }

  /**
   * Hides without writing anything to Global or the items and without setting ok.
   */
  private void cancelButton_actionPerformed(ActionEvent e)
   { setVisible(false);
   }

  /**
   * With the calendar filter on, a bound the format can't read is shown as an error and its field
   * gets the focus. An empty field is no bound.
   */
  private boolean isBadBound(JTextField tf, DateFormat format)
   { String text = tf.getText().trim();
     if(!calendarCheckBox.isSelected() || text.length() == 0) return false;
     try
      { format.parse(text);
        return false;
      }
     catch(Exception ee) {}
     Object[] options = { Global.getResourceText(1006) };
     new JOptionPane(Global.getResourceText(3025), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0])
       .createDialog(this, getTitle()).setVisible(true);
     tf.requestFocus();
     return true;
   }

  /**
   * Clears only the four enable checkboxes and refreshes their lists and fields; item selections
   * and field texts stay as they are, and nothing reaches Global unless OK follows.
   */
  private void resetButton_actionPerformed(ActionEvent e)
   { agObjCheckBox.setSelected(false);
     osMaterialCheckBox.setSelected(false);
     nkFastenerCheckBox.setSelected(false);
     calendarCheckBox.setSelected(false);

     agObjCheckBox_actionPerformed(null);
     osMaterialCheckBox_actionPerformed(null);
     nkFastenerCheckBox_actionPerformed(null);
     calendarCheckBox_actionPerformed(null);
   }

  /**
   * When enabled, the list takes the background of a fresh JTextField so it looks editable; when
   * disabled, it takes the content pane's background and every item checkbox is disabled. Both the
   * checkboxes and the list panel behind them are recoloured so the whole viewport matches.
   */
  private void agObjCheckBox_actionPerformed(ActionEvent e)
   { boolean b = agObjCheckBox.isSelected();
     Color c = getContentPane().getBackground();
     if(b) c = new JTextField().getBackground();
     if(agObjCheckBoxTag != null)
      { for(int i = agObjCheckBoxTag.length-1; i >= 0; i--)
         { JCheckBox cb = agObjCheckBoxTag[i].checkBox;
             cb.setBackground(c);
             cb.setEnabled(b);
         }
      }
     agObjCheckBoxListPanel.setBackground(c);
   }

  /**
   * Same enable and colour rule for the materials list.
   */
  private void osMaterialCheckBox_actionPerformed(ActionEvent e)
   { boolean b = osMaterialCheckBox.isSelected();
     Color c = getContentPane().getBackground();
     if(b) c = new JTextField().getBackground();
     if(osMaterialCheckBoxTag != null)
      { for(int i = osMaterialCheckBoxTag.length-1; i >= 0; i--)
         { JCheckBox cb = osMaterialCheckBoxTag[i].checkBox;
             cb.setBackground(c);
             cb.setEnabled(b);
         }
      }
     osMaterialCheckBoxListPanel.setBackground(c);
   }

  /**
   * Same enable and colour rule for the fasteners list.
   */
  private void nkFastenerCheckBox_actionPerformed(ActionEvent e)
   { boolean b = nkFastenerCheckBox.isSelected();
     Color c = getContentPane().getBackground();
     if(b) c = new JTextField().getBackground();
     if(nkFastenerCheckBoxTag != null)
      { for(int i = nkFastenerCheckBoxTag.length-1; i >= 0; i--)
         { JCheckBox cb = nkFastenerCheckBoxTag[i].checkBox;
             cb.setBackground(c);
             cb.setEnabled(b);
         }
      }
     nkFastenerCheckBoxListPanel.setBackground(c);
   }

  /**
   * Enables or disables all four range fields together and gives them the text-field or
   * content-pane background, the same colour rule as the lists.
   */
  private void calendarCheckBox_actionPerformed(ActionEvent e)
   { boolean b = calendarCheckBox.isSelected();
     dateFromTextField.setEnabled(b);
     dateToTextField.setEnabled(b);
     timeFromTextField.setEnabled(b);
     timeToTextField.setEnabled(b);

     Color c = getContentPane().getBackground();
     if(b) c = new JTextField().getBackground();
     dateFromTextField.setBackground(c);
     dateToTextField.setBackground(c);
     timeFromTextField.setBackground(c);
     timeToTextField.setBackground(c);
   }

  /**
   * Pulls every visible text from Global.getResourceText by numeric id; the tab indexes 0 to 2
   * must match the order in createTabbedPane.
   */
  private void useLanguage()
   { setTitle(Global.getResourceText(2000));
     okButton.setText(Global.getResourceText(1000));
     cancelButton.setText(Global.getResourceText(1001));
     resetButton.setText(Global.getResourceText(1003));

     tabbedPane.setTitleAt(0, Global.getResourceText(1183));
     tabbedPane.setTitleAt(1, Global.getResourceText(1184));
     tabbedPane.setTitleAt(2, Global.getResourceText(1275));

     agObjCheckBox.setText(Global.getResourceText(2001));
     osMaterialCheckBox.setText(Global.getResourceText(2009));
     nkFastenerCheckBox.setText(Global.getResourceText(2010));
     calendarCheckBox.setText(Global.getResourceText(2002));

     dateFromLabel.setText(Global.getResourceText(2003));
     dateToLabel.setText(Global.getResourceText(2004));
     timeFromLabel.setText(Global.getResourceText(2005));
     timeToLabel.setText(Global.getResourceText(2006));

     dateLabel.setText(Global.getResourceText(2007));
     timeLabel.setText(Global.getResourceText(2008));
   }

  /**
   * False until OK passes validation and writes back; Cancel and closing the window do not change
   * it.
   */
  public boolean isOk()
   { return ok;
   }

  /**
   * Read only by the windowOpened listener, which fires the first time the window is shown, so
   * call this before the first show.
   */
  public void setDevice(int d)
   { device = d;
   }
}
