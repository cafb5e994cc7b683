import javax.microedition.lcdui.Graphics;

public class Widget
{
	/**
	 * These are shared by all widgets and hold the default screen size.
	 */
	public static int screenWidth = 176;
	public static int screenHeight = 208;

	public String[] labels = new String[2];

	public int mode = 1;

	public Widget() { }

	/**
	 * With no screen the label is not stored at all. Only the active widget pushes its label to
	 * the screen. buttonIndex must be 0 or 1.
	 */
	public final void setLabel(String label, int buttonIndex)
	{
		if(AppCore.view == null)
			return;

		// Store the label in this object
		labels[buttonIndex] = label;

		// If this object is the current is active...
		if(this == AppCore.currentScreen)
			AppCore.view.setSoftLabel(label, buttonIndex);
	}

	public final void setMode(int mode)
	{
		// Make sure there's a screen to attach to
		if(AppCore.view == null)
			return;

		this.mode = mode;

		// If this object is the active...
		if(this == AppCore.currentScreen)
			AppCore.view.mode = mode;
	}

	public void paint(Graphics g) { }
	public void onKey(int keyCode) { }
	public void onTick(int dT) { }
	public void onChar(int keyCode, int repeatMS, char c) { }
	public void reset() { }
	public void update(int dT) { }
}
