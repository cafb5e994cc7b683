import com.nokia.mid.ui.DeviceControl;

public final class LightControl
{
	private LightControl() { }

	public static final void turnOnLights()
	{
		// Turn on the lights
		DeviceControl.setLights(0, 100);
	}
}
