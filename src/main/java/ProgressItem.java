import javax.microedition.lcdui.Graphics;

public final class ProgressItem extends Widget
{
	private int elapsed;
	private int frameIndex;
	private int childIndex;
	private int x;
	private int y;

	public int progress;

	private int animStep;
	private Widget child;

	/**
	 * These are static and shared by every instance, so the sliding icon keeps its place across
	 * screens.
	 */
	private static int offset;
	private static boolean forward = true;

	private boolean notified;

	// Show Icon
	public static boolean showIcon;

	public ProgressItem(int x, int y)
    {
		this.childIndex = -1;
    	this.elapsed = 0;
		this.frameIndex = 0;
    	this.child = null;
    	this.x = x;
    	this.y = y;

		// Set the progress
		this.progress = 0;
    	this.animStep = 0;
	}

	// Set Child
	public final void setChild(int childIndex, Widget child)
	{
		this.childIndex = childIndex;
		this.child = child;
	}

	// Advance
	public final void advance()
	{
		++animStep;
	}

	// Paint
	public final void paint(Graphics g)
	{
		// If a child is not set...
		if(childIndex == -1)
		{
			// Fill with a gray background
			g.setColor(0x5F613A);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// If the icon should be displayed
			if(showIcon)
			{
				if(forward)
					SpriteCache.drawFrame(x - 20 + offset, y, BattleScreen.walkRightFrames[frameIndex], g);
				else
					SpriteCache.drawFrame(x + 20 - offset, y, BattleScreen.walkLeftFrames[frameIndex], g);
			}

			// Draw the progress
			if(progress > 0)
			{
				// Draw the statusbar
				g.setColor(0xA0A0A0);
				g.drawLine(x - 20, y + 8, x + 20, y + 8);
				g.setColor(0x000000);
				// The bar grows by 40/progress pixels per advance, in integer division. With
				// progress 8 it grows 5 px per step and reaches 40 px after 8 steps. With progress
				// above 40 the step is 0.
				g.drawLine(x - 20, y + 8, x - 20 + (animStep * (40 / progress)), y + 8);
			}
		}
		else
			child.paint(g);
	}

	public final void update(int dT)
	{
		// The load is requested only once, on the first update after a child is set.
		if(childIndex != -1 && !notified)
		{
			notified = true;
			AppCore.load(childIndex, this);
		}

		// Advance
		elapsed += dT;
		// Frames advance only after more than 200 ms has built up; the remainder is dropped.
		if(elapsed <= 200)
			return;
		elapsed = 0;
		frameIndex = (frameIndex + 1) % BattleScreen.walkRightFrames.length;

		// Update the animation offset
		if((offset += 2) > 40)
		{
			offset = 0;
			forward = !forward;
		}
	}
}
