/*
 * Stand-in for the phone's Nokia UI API backlight control, which no registry serves and which the
 * emulator does not provide. It drives no light; it reports the call on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
	public static void setLights(int num, int level)
	{
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}
}
