/*
 * Modal, fixed-size dialog that lists the available interface languages by their translated names
 * and stores the chosen one. useLanguage fills the languages array with id/text pairs, sorts it
 * with the current locale's Collator and copies the texts into the list, so list index and array
 * index match. The constructor then selects the entry whose id equals the current language. OK
 * sets the language on Global.languageResource and saves through Global.save(); Cancel only hides
 * the dialog.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.text.Collator;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class LanguageDialog extends JDialog {

    private JPanel mainPanel = new JPanel();
    private JPanel languagePanel = new JPanel();
    private JList languageList = new JList();
    private JPanel buttonsPanel = new JPanel();
    private JButton okButton = new JButton();
    private JButton cancelButton = new JButton();
    /**
     * Holds one id/text pair per language; useLanguage fills and sorts it, and it is then indexed
     * by list position.
     */
    private Item[] languages = new Item[LanguageResource.LANGUAGE_COUNT];

    public LanguageDialog(Frame frame) {
        super(frame);
        setModal(true);
        setResizable(false);
        setContentPane(mainPanel);
        createMainPanel();
        getRootPane().setDefaultButton(okButton);
        // useLanguage must run before the selection loop because it fills and sorts languages;
        // until then every entry is null.
        useLanguage();

        for (int i = 0; i < LanguageResource.LANGUAGE_COUNT; i++) {
            // The selection is matched by id, not by position, because sorting may have moved the
            // current language to any index.
            if (Global.languageResource.getLanguage().equals(languages[i].id)) {
                languageList.setSelectedIndex(i);
                break;
            }
        }

        pack();
        Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
        int locationX = (int)(dimension.getWidth() - getWidth()) / 2;
        int locationY = (int)(dimension.getHeight() - getHeight()) / 2;
        setLocation(locationX, locationY);
    }

    private void createMainPanel() {

        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(languagePanel, BorderLayout.CENTER);
        mainPanel.add(buttonsPanel, BorderLayout.EAST);

        createLanguagePanel();
        createButtonsPanel();
    }

    private void createLanguagePanel() {

        languagePanel.setBorder(new EmptyBorder(8, 8, 8, 8));
        languagePanel.setLayout(new BorderLayout());
        languagePanel.add(languageList, BorderLayout.CENTER);

        createLanguageList();
    }

    private void createLanguageList() {

        // The fixed preferred size sets the list's area, since the dialog is packed around it and
        // cannot be resized.
        languageList.setPreferredSize(new Dimension(100, 120));
        BzBorder bzBorder = new BzBorder();
        bzBorder.setOuterBevelType(BzBorder.BEVEL_RAISED);
        bzBorder.setInnerBorderWidth(1);
        languageList.setBorder(bzBorder);

        DefaultListModel model = new DefaultListModel();
        // The model gets one empty placeholder per language so that useLanguage can replace
        // entries with DefaultListModel.set, which needs existing indexes.
        for (int i = 0; i < LanguageResource.LANGUAGE_COUNT; i++) {
            model.addElement("");
        }
        languageList.setModel(model);
    }

    private void createButtonsPanel() {

        BzBorder bzBorder = new BzBorder();
        bzBorder.setOuterBevelType(BzBorder.BEVEL_RAISED);
        buttonsPanel.setBorder(BorderFactory.createCompoundBorder(bzBorder, new EmptyBorder(8, 8, 40, 8)));
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.Y_AXIS));

        buttonsPanel.add(okButton);
        buttonsPanel.add(Box.createVerticalStrut(8));
        buttonsPanel.add(cancelButton);
        buttonsPanel.add(Box.createGlue());

        createButton(okButton);
        createButton(cancelButton);
    }

    private void createButton(final JButton button) {
        Dimension dimension = button.getMaximumSize();
        // An unbounded maximum width lets BoxLayout stretch both buttons to the column width.
        dimension.width = Integer.MAX_VALUE;
        button.setMaximumSize(dimension);

        button.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent e) {
                button_actionPerformed(e);
            }
        });
    }

    /**
     * Both button listeners route here, and the source is compared by identity to choose the
     * handler.
     */
    private void button_actionPerformed(java.awt.event.ActionEvent e) {
        Object source = e.getSource();

        if (source == okButton) {
            okButton_actionPerformed(e);
        }
        if (source == cancelButton) {
            cancelButton_actionPerformed(e);
        }
    }

    private void okButton_actionPerformed(java.awt.event.ActionEvent e) {
        int index = languageList.getSelectedIndex();

        // The list index selects from the sorted array, not from the order the languages were
        // created in. With no entry selected the language is kept, as on Cancel.
        if (index >= 0) {
            Global.languageResource.setLanguage(languages[index].id);
            Global.save();
        }

        setVisible(false);
    }

    private void cancelButton_actionPerformed(java.awt.event.ActionEvent e) {
        setVisible(false);
    }

    private void useLanguage() {
        setTitle(Global.getResourceText(1600));
        okButton.setText(Global.getResourceText(1000));
        cancelButton.setText(Global.getResourceText(1001));
        // Each display text gets a leading space, which also takes part in the sort; the ids are
        // the names passed to LanguageResource.setLanguage.
        languages[0] = new Item("english", " " + Global.getResourceText(1601));
        languages[1] = new Item("russian", " " + Global.getResourceText(1602));
        // Sorting orders the entries by their translated names in the current locale, so the list
        // order can change with the interface language.
        Arrays.sort(languages);

        DefaultListModel model = (DefaultListModel)languageList.getModel();
        for (int i = 0; i < LanguageResource.LANGUAGE_COUNT; i++) {
            model.set(i, languages[i].text);
        }
    }

    private static class Item implements Comparable {

        String id = "";
        String text = "";

        public Item() {
            super();
            this.id = id;
            this.text = text;
        }

        public Item(String id, String text) {
            super();
            this.id = id;
            this.text = text;
        }

        @Override
        public int compareTo(Object o) {
            // Comparison uses a Collator for the current language's locale, so the order follows
            // that locale's rules rather than plain char codes; a new Collator is fetched on each
            // comparison.
            return Collator.getInstance(Global.languageResource.getLocale()).compare(text, ((Item)o).text);
        }
    }
}
