/**
 * Main class
 */

public class OnyxApObjects
{
  static MainFrame mainFrame = null;

    public static void main(String[] args)
  {
        // Settings and language texts load before the main window is built.
        Global.load();
        mainFrame = new MainFrame();
        mainFrame.setVisible(true);
  }
}
