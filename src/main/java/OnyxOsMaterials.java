/**
 * Starts the program: loads settings, then shows the main window.
 */
public class OnyxOsMaterials { // Application

   static MainFrame mainFrame = null;

   public static void main(String[] args) {
      Global.load();

      mainFrame = new MainFrame();
      mainFrame.setVisible(true);
   }
}
