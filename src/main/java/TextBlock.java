/*
 * Wraps a string into lines that fit a pixel width and draws them, optionally beside a frame
 * sprite from SpriteCache. All layout happens in the constructor: it picks a bold medium font when
 * align has bit value 1, breaks text at newlines, spaces and hyphens, and precomputes frame and
 * text offsets, so paint only draws. Lines whose top is above the frame's height are narrowed by
 * the frame width plus 5 pixels and shifted right by textX. Align bit value 2 centres lines below
 * the frame and centres the frame with the lines beside it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBlock {
	private Font font;
	private int offsetX; //position offset of the frame sprite
	private int offsetY; //position offset of the frame sprite
	private int firstLineY = 0; //extra y offset for the first line
	private final int textX; //extra x offset for lines beside the frame
	private final int minY; // lines above this y get the x offset
	
	public final int align;
	public final int width;
	public final int height;
	public final String[] lines;
	public int[] frameRef;
	
	private static final char[] breakChars = new char[] {'\n', ' ', '-'};
	
	public TextBlock(String str, int width) {
		this(str, width, 0, null);
	}
	
	public TextBlock(String str, int width, int align) {
		this(str, width, align, null);
	}
	
	public TextBlock(String str, int width, int align, int frameRef) {
		this(str, width, align, new int[] {frameRef});
	}
	
	public TextBlock(String str, int width, int align, int[] frameRef) {
		this.frameRef = frameRef;
		this.align = align;
		
		if ((this.align & 1) == 1) {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		} else {
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		
		int frameWidth;
		
		if (frameRef != null) {
			minY = SpriteCache.getFrameValue(frameRef[0], 3);
			frameWidth = SpriteCache.getFrameValue(frameRef[0], 2);
		} else {
			minY = 0;
			frameWidth = 0;
		}
		
		// When the block is no wider than the frame, text starts below it, so no line sits beside
		// the frame.
		if (width <= frameWidth) {
			firstLineY = minY;
		}
		
		int lineCount = 0;
		int s = 0;
		
		Vector temp = new Vector(2);
		
		while (s < str.length()) {
			int w;
			
			// While a line's top is above the frame's bottom it is narrowed for the frame and a 5
			// pixel gap; width 100 and frame width 30 give w = 65.
			if (firstLineY + lineCount * font.getHeight() < minY) {
				w = width - frameWidth - 5;
			} else {
				w = width;
			}
			
			int lw = 0;
			int e = s;
			
			for (; lw < w; ) {
				int i;
				
				// A newline at e ends the line at once as an empty line; otherwise the first break
				// kind whose segment fits is appended, a fitting segment up to a newline also ends
				// the line, and when no segment fits i reaches breakChars.length and the line
				// closes.
				for (i = 0; i < breakChars.length; i++) {
					int eo = str.indexOf(breakChars[i], e);
					
					if (i == 0 && e == eo) {
						lw = 1;
						i = (i == 0) ? breakChars.length : i;
						break;
					} else if (i != 0 && eo <= e + 1) {
						eo = str.indexOf(breakChars[i], e + 1);
					}
					
					// Space and newline segments stop before the break character while a hyphen
					// stays at the end of its segment; with no further break the segment runs to
					// the end of the string.
					eo = (eo == -1) ? str.length() : ((i == 1 || i == 0) ? eo : eo + 1);
					
					//skip empty segments and segments
					//that do not fit into the line
					if (e == eo || lw + font.stringWidth(str.substring(e, eo)) > w) {
						continue;
					}
					
					lw += font.stringWidth(str.substring(e, eo));
					e = eo;
					i = (i == 0) ? breakChars.length : i;
					break;
				}
				
				if (i == breakChars.length) {
					break;
				}
			}
			
			// lw stays 0 only when no segment fits, such as one word wider than w; characters are
			// then appended until the buffer reaches w and the last one, which made it too wide,
			// is dropped.
			if (lw == 0) {
				StringBuffer buf = new StringBuffer();
				int k = 0;
				int i = s;
				
				while (i < str.length()) {
					if (font.stringWidth(buf.toString()) < w) {
						buf.append(str.charAt(i));
						i++;
						k++;
					} else {
						if (k > 0) {
							k--;
							buf.deleteCharAt(k);
						}
						break;
					}
				}
				
				s = s + k;
				temp.addElement(buf.toString());
			} else {
				temp.addElement(str.substring(s, e));
				s = e;
			}
			
			// One newline and then one space after the break are consumed so the next line does
			// not start with them.
			if (s >= 0 && s < str.length()) {
				if (str.charAt(s) == '\n') {
					s++;
				}
				
				if (s < str.length() && str.charAt(s) == ' ') {
					s++;
				}
			}
			
			lineCount++;
		}
		
		// An empty string still yields one empty line.
		if (str.length() == 0) {
			temp.addElement("");
		}
		
		int size = temp.size();
		lines = new String[size];
		
		for (int i = 0; i < lines.length; i++) {
			lines[i] = temp.elementAt(i).toString();
		}
		
		if (this.frameRef != null) {
			if ((this.align & 2) == 2) {
				int lw = 0;
				int tmpY = firstLineY;
				int i = 0;
				
				while (i < lines.length && tmpY < minY) {
					int tmp;
					
					if ((tmp = font.stringWidth(lines[i])) > lw) {
						lw = tmp;
					}
					
					i++;
					tmpY += font.getHeight();
				}
				
				if (lw == 0) {
					offsetX = (width - frameWidth) >> 1;
				} else {
					offsetX = (width - (lw + frameWidth + 5)) >> 1;
				}
			} else {
				offsetX = 0;
			}
			
			// Adding values 4 and 5 afterwards cancels the subtraction in drawFrame, so the frame
			// box's edges land at the computed offset while textX stays 5 pixels right of it.
			textX = offsetX + frameWidth + 5;
			offsetX += SpriteCache.getFrameValue(this.frameRef[0], 4);
			offsetY = SpriteCache.getFrameValue(this.frameRef[0], 5);
		} else {
			offsetX = 0;
			offsetY = 0;
			textX = 0;
		}
		
		this.width = width;
		// Height is at least the frame height, so short text beside a tall frame still reserves
		// the frame's space.
		height = Math.max(lines.length * font.getHeight() + firstLineY, minY);
	}
	
	//only one draw method, since alignments
	//are done in the constructor:
	public final void paint(Graphics g, int atX, int atY) {
		int lineY = firstLineY;
		
		g.setFont(font);
		
		for (int i = 0, lineCount = lines.length; i < lineCount; i++) {
			// Lines above minY sit beside the frame and are drawn left aligned at textX even when
			// centring is set.
			boolean clip = !(lineY >= minY);
			
			if ((align & 2) == 2 && !clip) {
				g.drawString(lines[i], atX + (width >> 1), atY + lineY, Graphics.TOP | Graphics.HCENTER);
			} else {
				g.drawString(lines[i], atX + (clip ? textX : 0), atY + lineY, Graphics.TOP | Graphics.LEFT);
			}
			
			lineY += font.getHeight();
		}
		
		if (frameRef != null) {
			SpriteCache.drawFrame(atX + offsetX, atY + offsetY, frameRef[0], g);
		}
	}
	
	
}
