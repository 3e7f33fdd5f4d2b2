public class OnyxOsApNk
{
	public static void main(String[] args)
	{
		// загружаем конфигурацию
		Global.load();
		
		// создаем и показываем главное окно
		Global.mainFrame = new MainFrame();
		// The configuration is loaded first so that the window is built with the stored size and
		// language.
		Global.mainFrame.setVisible(true);
	}
}
