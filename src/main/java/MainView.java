import com.telrivia.fullscreen.FullCn;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The canvas: paints the current screen and its soft labels, and hands keys on as screen codes.
public final class MainView extends FullCn {
	// Input mode of the current screen (2 menu, 3 text input).
	public int mode = 1;
	// Soft-key labels, 0 = left, 1 = right; null draws nothing.
	private String[] softLabels = new String[2];
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public final void setSoftLabel(String label, int index) {
		softLabels[index] = label;
	}

	public final void paint(Graphics g) {
		int width = getWidth();
		int height = getHeight();
		g.setClip(0, 0, width, height);
		Widget screen = AppCore.getScreen();
		if(screen != null) {
			screen.paint(g);
		}
		g.setClip(0, 0, width, height);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		if(softLabels[0] != null) {
			g.drawString(softLabels[0], 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
		}
		if(softLabels[1] != null) {
			g.drawString(softLabels[1], width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	// The code the screens read: 1-4 arrows, 5/6 soft keys, 7 select, 10-19 digits, 20 '*', 21 '#', 30 clear; 0 for none.
	public final int toCode(int key) {
		if(key >= '0' && key <= '9') {
			return key - '0' + 10;
		}
		switch(key) {
			case '*':
				return 20;
			case '#':
				return 21;
			case -6:
				return 5;
			case -7:
				return 6;
			case -8:
				return 30;
		}
		switch(getGameAction(key)) {
			case Canvas.UP:
				return 1;
			case Canvas.DOWN:
				return 2;
			case Canvas.LEFT:
				return 3;
			case Canvas.RIGHT:
				return 4;
			case Canvas.FIRE:
				return 7;
		}
		return 0;
	}

	public final void KEYPRESSED(int key) {
		int code = toCode(key);
		Widget screen = AppCore.getScreen();
		if(code == 0 || screen == null) {
			return;
		}
		if(screen == Listener.battleScreen) {
			Listener.battleScreen.keyPressed(code);
		} else {
			screen.onKey(code);
		}
	}

	public final void KEYRELEASED(int key) {
		int code = toCode(key);
		if(code != 0 && AppCore.getScreen() == Listener.battleScreen) {
			Listener.battleScreen.keyReleased(code);
		}
	}

	protected final void showNotify() {
		AppCore.handleState(11);
	}

	protected final void hideNotify() {
		AppCore.handleState(12);
	}
}
