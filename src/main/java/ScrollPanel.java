import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollPanel extends Widget
{
	// Up / Down icon id
	private final int topIconId = MenuPanel.upArrowId, bottomIconId = MenuPanel.downArrowId;

	// Items
	private TextBlock[] items;

	// Callback
	private Widget callback = null;
	private boolean callbackPainted = false;

	// Height / Width
	public final int visibleHeight;
	public final int contentWidth;

	// Offset / Height
	private int offsetY;
	private int viewHeight;

	// Scroll position / maximum
	private int scrollPos = 0;
	private final int maxScroll;

	// Title flag
	private boolean hasTitle = false;

	// Constructor
	public ScrollPanel(TextBlock[] items, int visibleHeight, Widget callback, String title)
	{
		// Determine the largest item
		int maxWidth = 0;
		for(int idx = 0; idx < items.length; idx++)
		{
			if(maxWidth < items[idx].width)
				maxWidth = items[idx].width;
		}

		// Calculate the total height of all the items combined
		int totalHeight = 0;
		// Items are spaced 2 px apart, and the trailing gap is removed. An empty list gives -2.
		for(int idx = 0; idx < items.length; idx++)
			totalHeight += items[idx].height + 2;
		totalHeight -= 2;

		// Adjust the visible height
		Font f = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int bnHeight = f.getHeight() + 2;
		// The height is clamped so the panel and its 8 px border leave room for two button rows of
		// font height + 2.
		if(visibleHeight + 8 > screenHeight - (bnHeight * 2))
			visibleHeight = screenHeight - (bnHeight * 2) - 8;

		// Store the callback
		this.callback = callback;

		// Store the items, dimensions, and scroll maxima
		this.items = items;
		this.visibleHeight = visibleHeight;
		this.contentWidth = maxWidth;
		this.offsetY = 0;
		this.viewHeight = visibleHeight;
		int tH = topIconId != -1 ? (SpriteCache.getFrameValue(topIconId, 3) + 2) : 0;
		int bH = bottomIconId != -1 ? (SpriteCache.getFrameValue(bottomIconId, 3) + 2) : 0;
		// Arrow rows take space only when the content overflows. The view then starts below the
		// top icon and shrinks by both icon rows. Example: total 300, view 150, icon rows 20 each
		// gives a view of 110 and a maxScroll of 190.
		if(totalHeight > viewHeight)
		{
			offsetY += tH;
			viewHeight -= tH + bH;
			maxScroll = totalHeight - viewHeight;
		}
		else
			maxScroll = 0;

		// Set the title
		if(title != null)
		{
			setLabel(title, 0);
			hasTitle = true;
		}
	}

	// Scroll down
	public final void scrollDown()
	{
		// Scrolling moves in 20 px steps and is held within 0 to maxScroll.
		scrollPos += 20;
		if(scrollPos > maxScroll)
			scrollPos = maxScroll;
	}

	// Scroll up
	public final void scrollUp()
	{
		scrollPos -= 20;
		if(scrollPos < 0)
			scrollPos = 0;
	}

	// On key
	public final void onKey(int keyCode)
	{
		switch(keyCode)
		{
			case 1:
				scrollUp();
				break;
			case 2:
				scrollDown();
				break;
			case 5:
			case 7:
			case 15:
				if(keyCode == 6 && !hasTitle)
					break;
				if(callback != null)
				{
					// The scroll resets before the callback is shown, so reopening the panel
					// starts at the top.
					scrollPos = 0;
					AppCore.setScreen(callback);
				}
				break;
		}
	}

	// Reset
	public final void reset()
	{
		if(callback != null)
			callbackPainted = false;
	}

	// Paint items
	public final void paintItems(Graphics g, int x, int y)
	{
		// Set the function clipping rectangle
		g.setClip(x, y, contentWidth, visibleHeight);

		// Draw the arrows
		if(maxScroll > 0)
		{
			if(topIconId != -1 && scrollPos > 0)
				SpriteCache.drawFrame(x + (contentWidth >> 1) + SpriteCache.getFrameValue(topIconId, 4) - (SpriteCache.getFrameValue(topIconId, 2) >> 1), y + SpriteCache.getFrameValue(topIconId, 5), topIconId, g);
			if(bottomIconId != -1 && scrollPos < maxScroll)
				SpriteCache.drawFrame(x + (contentWidth >> 1) + SpriteCache.getFrameValue(bottomIconId, 4) - (SpriteCache.getFrameValue(bottomIconId, 2) >> 1), y + visibleHeight - SpriteCache.getFrameValue(bottomIconId, 5) - SpriteCache.getFrameValue(bottomIconId, 3), bottomIconId, g);
		}

		// New clip
		g.setClip(x, y + offsetY, contentWidth, viewHeight);

		// Draw items
		int cY = y + offsetY;
		for(int idx = 0; idx < items.length; idx++)
		{
			int px;

			// Determine the item's x position
			if((items[idx].align & 2) != 0)
				px = x + ((contentWidth - items[idx].width) >> 1);
			else
				px = x;

			// Paint the item
			items[idx].paint(g, px, cY - scrollPos);

			cY += items[idx].height + 2;
		}
	}

	// Paint
	public final void paint(Graphics g)
	{
		// Paint callback
		if(callback != null && !callbackPainted)
		{
			callback.paint(g);
			callbackPainted = true;
		}

		// Fill the panel with gray
		int bX = (((screenWidth - contentWidth) >> 1) - 4);
		int bY = (((screenHeight - visibleHeight) >> 1) - 4);
		int bW = contentWidth + 8;
		int bH = visibleHeight + 8;
		g.setClip(bX, bY, bW, bH);
		g.setColor(0x5F613A);
		g.fillRect(bX, bY, bW, bH);

		g.setColor(0xFFFFFF);
		g.drawRect(bX, bY, bW - 1, bH - 1);

		g.setColor(0xFFFFFF);
		paintItems(g, bX + 4, bY + 4);
	}
}
