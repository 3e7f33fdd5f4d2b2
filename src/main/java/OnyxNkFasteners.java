/**
 * Program entry point: it runs Global.load first, then creates the MainFrame, keeps it in the
 * static field and makes it visible.
 */
public class OnyxNkFasteners {
    static MainFrame mainFrame = null;

    public static void main(String[] args) {
        Global.load();

        mainFrame = new MainFrame();

        mainFrame.setVisible(true);
    }
}
