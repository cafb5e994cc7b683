import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextInput extends MenuEntry
{
	// Width / height
	public int width;
	public int height;

	// Font
	public Font f;

	// String buffer
	public StringBuffer text;

	// Insert flag
	public boolean inserted;

	// Scroll position
	public int scrollStart;

	// Cursor
	public int cursor;

	// Capacity
	public int capacity;

	// Max characters
	public int maxChars;

	// Cleared when the cursor moves or the case toggles
	public boolean dirty;

	public final boolean isEmpty()
	{
		return text.length() == 0;
	}

	/**
	 * maxChars -1 means no limit. inserted records whether this insert succeeded, so replace can
	 * overwrite that same character.
	 */
	public final void insert(char c)
	{
		// Insert the character at the cursor position
		inserted = false;

		// Check for no cursor
		if(cursor < 0)
			return;

		// Check capacity
		if(text.length() < maxChars || maxChars == -1)
		{
			text.insert(cursor, c);
			cursor++;
			inserted = true;
		}
	}

	/**
	 * Only the character just before the cursor is overwritten, and only after a successful
	 * insert.
	 */
	public final void replace(char c)
	{
		// Check cursor position
		if(cursor < 0 || (!(cursor <= maxChars || maxChars == -1)))
			return;

		// Replace the correct character
		if(inserted)
			text.setCharAt(cursor - 1, c);
	}

	/**
	 * Returns false at the start of the text. It keeps scrollStart at or before the cursor.
	 */
	public final boolean backspace()
	{
		// Remove the character before the cursor position
		inserted = false;

		// Check for no cursor
		if(cursor <= 0)
			return false;

		// Remove the character and of course, update the cursor position
		cursor--;
		text.deleteCharAt(cursor);

		// Update scroll even
		if(cursor < scrollStart)
			scrollStart = cursor;

		// Change made
		return true;
	}

	/**
	 * This checks capacity, not maxChars.
	 */
	public final boolean isFull()
	{
		if(text.length() >= capacity)
			return true;
		return false;
	}

	public final void paint(Graphics g, int x, int y, boolean hasFocus)
	{
		// Fill in the inside of the input on screen
		g.setColor(0xFFFFEE);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);

		// Draw the outline of the border
		g.setColor(0x808080);
		g.drawRect(x + 1, y + 1, width - 3, height - 3);
		g.setColor(0xCCCCCC);
		g.drawRect(x + 0, y + 0, width - 1, height - 1);

		g.setColor(0x000000);
		int cX = x + 2;
		int cWidth = 0;

		// If there is any text...
		if(text.length() > 0)
		{
			// Convert the StringBuffer to char[]
			char[] nText = new char[text.length()];
			text.getChars(0, text.length(), nText, 0);

			if(cursor < scrollStart)
				scrollStart = cursor;

			// Determine the width
			cWidth = f.charsWidth(nText, scrollStart, (cursor - scrollStart));

			// Loop until the text fits
			while(cWidth > width - 6)
			{
				scrollStart++;
				cWidth = f.charsWidth(nText, scrollStart, (cursor - scrollStart));
			}

			// The cursor is drawn right after the measured text.
			cX = cWidth + (x + 2);

			// Set the font
			g.setFont(f);

			// Set the clip / offset
			g.clipRect(x + 2, y + 0, width - 6, height - 0);

			// Draw the text
			g.drawChars(nText, scrollStart, nText.length - scrollStart, x + 3, y + 3, Graphics.TOP | Graphics.LEFT);
		}

		// Draw the cursor
		if(hasFocus)
		{
			y += 2;
			g.setColor(0x0000EE);
			g.drawLine(cX, y + 1, cX, y + f.getHeight());
		}
	}
}
