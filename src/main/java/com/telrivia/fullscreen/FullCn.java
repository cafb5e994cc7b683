/*
 * Canvas base that turns on full-screen mode when constructed, forwards each key callback to an
 * uppercase hook that subclasses override, and maps a fixed set of key codes to game actions.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas
{
	protected FullCn()
	{
		setFullScreenMode(true);
	}

	public void keyPressed(int keyCode) { KEYPRESSED(keyCode); }
	public void keyReleased(int keyCode) { KEYRELEASED(keyCode); }
	public void keyRepeated(int keyCode) { KEYREPEATED(keyCode); }

	public void KEYPRESSED(int key) { }
	public void KEYRELEASED(int key) { }
	public void KEYREPEATED(int key) { }

	/**
	 * Two codes lead to each action, and any other code yields 0.
	 */
	public int getGameAction(final int key)
	{
		switch(key)
		{
			case 50:
			case -1:
				return Canvas.UP;
			case 52:
			case -3:
				return Canvas.LEFT;
			case 54:
			case -4:
				return Canvas.RIGHT;
			case 56:
			case -2:
				return Canvas.DOWN;
			case 53:
			case -5:
			    return Canvas.FIRE;
			default:
				return 0;
		}
	}

	public int getWidth()
	{
		return 240;
	}

	public int getHeight()
	{
		return 320;
	}
}
