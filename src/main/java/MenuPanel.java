import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Menu panel: a title bar, two soft keys and a scrolling list of items.
public final class MenuPanel extends Widget {
	// Sprite ids of the indicators drawn above and below the item list when it can scroll that way, or -1.
	public static int upArrowId = -1;
	public static int downArrowId = -1;
	/**
	 * Receives drawSlot before the title bar is painted and onLoad after a panel is loaded; null
	 * skips both.
	 */
	private static Listener listener = null;
	// Selected item per menu slot, restored when the slot is loaded again.
	private static int[] savedSelections;
	// Scroll offset per menu slot.
	private static int[] savedScrolls;

	// The menu slot this panel was loaded from, or -1.
	private int slot = -1;
	// Panel title text.
	private String title;
	// Cached font.stringWidth(title).
	private int titleWidth;
	// Title icon sprite id, or -1 for none.
	private int iconId;
	// Milliseconds since the title scroll last turned around.
	private int pauseTicks;
	// Horizontal scroll offset of a title too wide to fit.
	private int scrollOffset = 0;
	// Title scroll direction (+1 or -1).
	private int scrollDirection = 1;
	// Font for the title.
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	// Soft-key events, one per key (0 = left, 1 = right); 0 means the selected item's own event.
	private int[] keyEvents = new int[2];
	// Soft-key event arguments, paired with keyEvents.
	private int[] keyArgs = new int[2];
	// Soft-key labels.
	private String[] keyLabels = new String[2];
	// Whether a soft key has been bound.
	private boolean[] keyEnabled = new boolean[2];
	// Item list (MenuEntry or TextInput).
	private Vector items = new Vector<>();
	// Index of the selected item, or -1 when nothing is selected.
	public int selected = -1;
	// Scroll offset in pixels from the top of the item list.
	private int scrollPos = 0;
	// Id of the last posted event; keys are ignored until it has been processed.
	private int pendingAction = -1;

	// Top of the title bar.
	private int topY;
	// Title bar height.
	private int titleBarHeight;
	// Fill the title bar background.
	private boolean showTopBar = false;
	// Bottom soft-label bar height.
	private int bottomBarHeight;
	// Fill the bottom soft-label bar background.
	private boolean showBottomBar = false;
	// Item list view rect.
	private int leftX;
	private int contentTop;
	private int viewWidth;
	private int viewHeight;
	// Maximum wrap width for item text (viewWidth - 4), set in layout().
	public int itemMaxWidth;

	// Upper-case typed letters; toggled by action 103.
	private static boolean shiftUpper;
	// Cursor blink counter, advanced about once per second while a text input is selected.
	private static int blinkTick = 0;
	// Milliseconds accumulated toward the next blinkTick step.
	private static int blinkCounter = 0;
	
	/**
	 * Six slots: load and select index these tables by slot, so this must run before any load and
	 * slot must be 0..5.
	 */
	public static final void initTables() {
		savedSelections = new int[6];
		savedScrolls = new int[6];
	}

	/**
	 * setTitle also runs layout, which needs Widget.screenWidth and screenHeight to be set
	 * already.
	 */
	public MenuPanel(String title, int iconId) {
		setTitle(title, iconId);
		setMode(2);
	}

	// Recompute the bar heights and the item list view rect.
	private final void layout() {
		// Bottom bar: small font height + 2.
		bottomBarHeight = -1;
		if(bottomBarHeight == -1) {
			bottomBarHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 2;
		}
		// Title bar: text height + 4, or at least the icon height.
		titleBarHeight = -1;
		if(titleBarHeight == -1) {
			titleBarHeight = font.getHeight() + 4;
			if(iconId != -1) {
				titleBarHeight = Math.max(titleBarHeight, SpriteCache.getFrameValue(iconId, 3));
			}
		}
		topY = 0;
		// View rect: negative width/height are subtracted from the screen size.
		leftX = 5;
		contentTop = 11 + topY + titleBarHeight;
		viewWidth = -5;
		if(viewWidth < 0) {
			viewWidth = screenWidth - leftX + viewWidth;
		}
		// Example: a 176x208 screen with a 15 px bottom bar and a 20 px title bar gives contentTop
		// 31, viewWidth 176-5-5 = 166, viewHeight 208-15-31-11 = 151 and itemMaxWidth 162.
		viewHeight = -11;
		if(viewHeight < 0) {
			viewHeight = screenHeight - bottomBarHeight - contentTop + viewHeight;
		}
		// Items are painted 2 px inside the view on each side.
		itemMaxWidth = viewWidth - 4;
	}

	// Append an item and return its index; the first selectable item becomes selected.
	public final int addItem(TextBlock[] blocks, int kind, int eventId, int eventArg) {
		MenuEntry entry = new MenuEntry();
		entry.frames = blocks;
		entry.kind = (byte)kind;
		entry.eventId = (short)eventId;
		entry.eventArg = (short)eventArg;
		items.addElement(entry);
		int index = items.size() - 1;
		// select refuses kind 0 items, so the selection stays -1 until the first selectable item
		// is added.
		if(selected == -1) {
			select(index);
		}
		return index;
	}

	// Add a non-selectable item (kind 0).
	public final int addItem(TextBlock block) {
		return addItem(new TextBlock[]{block}, 0, -1, -1);
	}

	// Add a selectable item (kind 1) that posts the given event.
	public final int addItem(TextBlock block, int eventId) {
		return addItem(new TextBlock[]{block}, 1, eventId, -1);
	}

	// Remove the item at index, moving the selection to a neighbour if needed.
	public final void removeItem(int index) {
		// If this item is selected, select the previous selectable item, or else the next one.
		if(selected == index) {
			select(findPrevSelectable(selected));
			if(selected == -1) {
				select(findNextSelectable(index));
			}
		}
		// The item is removed before the shift, so select() checks the shifted item itself.
		// clampScroll then measures the shortened list.
		items.removeElementAt(index);
		// Items after the removed one shift down by one.
		if(selected != -1 && selected > index) {
			select(selected - 1);
		}
		clampScroll();
	}

	// Select the item at index if it is selectable; -1 clears the selection.
	public final void select(int index) {
		if(index != -1) {
			// A kind 0 or out-of-range index leaves the selection unchanged.
			if(isSelectable(index)) {
				selected = index;
				if(slot != -1) {
					savedSelections[slot] = index;
				}
				refreshKeys();
				// Text inputs use mode 3, everything else mode 2.
				if(((MenuEntry)items.elementAt(index)).kind == 3) {
					setMode(3);
				} else {
					setMode(2);
				}
				clampScroll();
				return;
			}
		} else {
			selected = -1;
		}
	}

	public final void setTitle(String title, int iconId) {
		font.stringWidth("x");
		this.title = title;
		// Cached for update and paint. Layout runs again because the icon affects the title bar
		// height.
		titleWidth = font.stringWidth(this.title);
		this.iconId = iconId;
		layout();
	}

	// Bind soft key index to a label and an event, then refresh the labels.
	public final void setKey(int index, String label, int code, int arg) {
		keyEvents[index] = code;
		keyArgs[index] = arg;
		keyLabels[index] = label;
		keyEnabled[index] = true;
		refreshKeys();
	}

	// Push the soft-key labels; a selected text input overrides them from its state.
	private void refreshKeys() {
		MenuEntry entry;
		// Items of kind 3 must be TextInput instances; here and in heightOf, onKey, onChar and
		// paint they are cast without a check.
		if((entry = selected == -1 ? null : (MenuEntry)items.elementAt(selected)) != null && entry.kind == 3) {
			int length;
			// Left key: hidden while the input has room and the key has no own event.
			if((length = ((TextInput)entry).text.length()) < ((TextInput)entry).capacity && keyEvents[0] == 0) {
				setLabel(null, 0);
			} else {
				setLabel(keyLabels[0], 0);
			}
			// Right key: string 128 while there is text, else the bound label.
			if(length > 0) {
				setLabel(SpriteCache.getString(128), 1);
			} else {
				setLabel(keyLabels[1], 1);
			}
			return;
		}
		for(int i = 0; i < 2; i++) {
			setLabel(keyLabels[i], i);
		}
	}

	// True when index is in range and the item's kind is not 0.
	public final boolean isSelectable(int index) {
		if(index >= 0 && index < items.size()) {
			if(((MenuEntry)items.elementAt(index)).kind != 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * A disabled item can still be selected and highlighted, but onKey treats it as no selection
	 * and posts nothing for it.
	 */
	public final void setEnabled(int index, boolean enabled) {
		((MenuEntry)items.elementAt(index)).enabled = enabled;
	}

	// Index of the frame the item currently shows.
	public final int getFrame(int index) {
		return ((MenuEntry)items.elementAt(index)).frameIndex;
	}

	/**
	 * frameIndex must stay below that item's frames.length, because heightOf and paint index
	 * frames with it unchecked.
	 */
	public final void setFrame(int index, int frameIndex) {
		((MenuEntry)items.elementAt(index)).frameIndex = frameIndex;
	}

	// Top of the item at index: sum of (height + 2) over the items before it.
	private int offsetOf(int index) {
		// Example: rows with content heights 16 and 20 give offsetOf(2) = (16+4+2) + (20+4+2) =
		// 48. The cost is linear in index, and paint calls this for every row it draws.
		int offset = 0;
		for(int i = 0; i < index; i++) {
			offset += heightOf((MenuEntry)items.elementAt(i)) + 2;
		}
		return offset;
	}

	// Bottom of the item at index.
	private int bottomOf(int index) {
		MenuEntry entry = (MenuEntry)items.elementAt(index);
		return offsetOf(index) + heightOf(entry);
	}

	// Row height of an item: its content height + 4.
	private int heightOf(MenuEntry entry) {
		if(entry.kind == 3) {
			return ((TextInput)entry).height + 4;
		}
		return entry.frames[entry.frameIndex].height + 4;
	}

	// Nearest selectable index before index, or -1 if none.
	private int findPrevSelectable(int index) {
		// With index 0 or -1 nothing is scanned and -1 is returned.
		for(int i = index-1; i >= 0; i--) {
			if(isSelectable(i)) {
				return i;
			}
		}
		return -1;
	}

	// Nearest selectable index after index, or -1 if none.
	private int findNextSelectable(int index) {
		// With index -1 the scan starts at item 0.
		for(int i = index+1; i < items.size(); i++) {
			if(isSelectable(i)) {
				return i;
			}
		}
		return -1;
	}

	// Move the selection up, or scroll up 20 px while the previous item is far away.
	private void scrollUp() {
		if(items.size() == 0) {
			return;
		}
		int prev;
		if((prev = findPrevSelectable(selected)) == -1) {
			scrollPos -= 20;
		} else {
			int offset = offsetOf(prev);
			int bottom = bottomOf(prev);
			// Example: with scrollPos 100 and the previous item at 30..70, the first press scrolls
			// to 80 (70 is not above 80). The second press selects the item and scrolls to 30.
			if(scrollPos <= offset) {
				select(prev);
			} else if(bottom > scrollPos - 20) {
				select(prev);
				clampScroll();
			} else {
				scrollPos -= 20;
			}
		}
		if(scrollPos < 0) {
			scrollPos = 0;
		}
	}

	// Move the selection down, or scroll down 20 px while the next item is far away.
	private void scrollDown() {
		if(items.size() == 0) {
			return;
		}
		int next;
		if((next = findNextSelectable(selected)) == -1) {
			scrollPos += 20;
		} else {
			int offset = offsetOf(next);
			int bottom = bottomOf(next);
			// The next item is selected at once when its bottom is already in view, or when its
			// top lies within 20 px below the view.
			if(scrollPos + viewHeight > bottom) {
				select(next);
			} else if(offset < scrollPos + viewHeight + 20) {
				select(next);
				clampScroll();
			} else {
				scrollPos += 20;
			}
		}
		// Keep the scroll offset within the list height.
		int lastBottom;
		// A list no taller than the view never scrolls. Otherwise scrollPos stops where the last
		// item's bottom meets the bottom of the view.
		if((lastBottom = bottomOf(items.size() - 1)) <= viewHeight) {
			scrollPos = 0;
			return;
		}
		if(scrollPos > lastBottom - viewHeight) {
			scrollPos = lastBottom - viewHeight;
		}
	}

	// Scroll so the selected item is visible and remember the offset for this slot.
	private void clampScroll() {
		if(selected == -1) {
			return;
		}
		int offset = offsetOf(selected);
		int bottom = bottomOf(selected);
		// An item taller than the view ends up aligned by its bottom unless its top is above the
		// view.
		if(offset < scrollPos) {
			scrollPos = offset;
		} else if(bottom > scrollPos + viewHeight) {
			scrollPos = bottom - viewHeight;
		}
		if(slot != -1) {
			savedScrolls[slot] = scrollPos;
		}
	}

	// Handle a key; ignored until the previously posted event has been processed.
	public final void onKey(int key) {
		// pendingAction starts at -1, which isProcessed always accepts because event ids start at
		// 1.
		if(!AppCore.isProcessed(pendingAction)) {
			return;
		}
		// Disabled items are treated as no selection.
		byte kind;
		MenuEntry entry;
		if((entry = selected != -1 ? (MenuEntry)items.elementAt(selected) : null) != null && !entry.enabled) {
			entry = null;
		}
		kind = entry != null ? entry.kind : (byte)-1;
		int event = -1;
		int eventArg = -1;
		switch (key) {
			case 1:
				scrollUp();
				break;
			case 2:
				scrollDown();
				break;
			case 3:
				// Cycling item: previous frame.
				if(kind == 2) {
					entry.frameIndex--;
					if(entry.frameIndex < 0) {
						entry.frameIndex = entry.frames.length - 1;
					}
					// Every frame change posts the item's own event, with eventArg as the
					// argument.
					event = entry.eventId;
					eventArg = entry.eventArg;
					break;
				}
				// Text input: move the cursor left.
				if(kind == 3) {
					TextInput input = (TextInput)entry;
					if(input.cursor > 0) {
						input.cursor--;
					}
					input.dirty = false;
				}
				break;
			case 4:
				// Cycling item: next frame.
				if(kind == 2) {
					entry.frameIndex++;
					if(entry.frameIndex >= entry.frames.length) {
						entry.frameIndex = 0;
					}
					event = entry.eventId;
					eventArg = entry.eventArg;
					break;
				}
				// Text input: move the cursor right.
				if(kind == 3) {
					TextInput input = (TextInput)entry;
					if(input.cursor < input.text.length()) {
						input.cursor++;
					}
					input.dirty = false;
				}
				break;
			case 5:
			case 6:
			case 7:
				{
					boolean proceed = true;
					// Soft key index: 1 for key 6, else 0.
					int index;
					if(key == 6) {
						index = 1;
						// On a text input the right key deletes a character instead.
						if(kind == 3 && ((TextInput)entry).backspace()) {
							refreshKeys();
							proceed = false;
						}
					} else {
						index = 0;
						// The left key advances a cycling item before its event is posted, so the
						// handler sees the new frame.
						if(kind == 2) {
							entry.frameIndex++;
							if(entry.frameIndex >= entry.frames.length) {
								entry.frameIndex = 0;
							}
						} else if(kind == 3 && keyEvents[0] == 0 && !((TextInput)entry).isEmpty()) {
							proceed = false;
						}
					}
					// Post the key's own event, or else the selected item's.
					if(proceed && keyEnabled[index]) {
						if(keyEvents[index] != 0) {
							event = keyEvents[index];
							eventArg = keyArgs[index];
							break;
						}
						if(entry != null) {
							event = entry.eventId;
							eventArg = entry.eventArg;
						}
					}
					break;
				}
			case 30:
				if(kind == 3) {
					((TextInput)entry).backspace();
					refreshKeys();
				}
				break;
			default:
				break;
		}
		// Event 1 opens the menu slot eventArg; any other event is posted.
		if(event != -1) {
			// Event 1 is handled at once rather than queued, and it leaves pendingAction
			// unchanged. A failed load installs a null screen.
			if(event == 1) {
				AppCore.setScreen(load(eventArg));
				return;
			}
			// Later keys are ignored until the event loop has dispatched this id.
			pendingAction = AppCore.postEvent(event, this);
		}
	}

	// Character input for the selected text input:
	// 100 = insert, 101 = replace, 102 = backspace + insert, 103 = toggle shiftUpper.
	public final void onChar(int action, int unused, char ch) {
		// Requires the selected item to be a TextInput: with selected at -1 elementAt throws, and
		// any other item fails the cast.
		if(shiftUpper) {
			ch = Character.toUpperCase(ch);
		}
		TextInput input = (TextInput)items.elementAt(selected);
		switch (action) {
			case 100:
				input.insert(ch);
				break;
			case 101:
				input.replace(ch);
				break;
			case 102:
				input.backspace();
				input.insert(ch);
				break;
			case 103:
				shiftUpper = !shiftUpper;
				input.dirty = false;
				break;
			default:
				break;
		}
		refreshKeys();
	}

	// Advance the cursor blink and the title scroll by delta milliseconds.
	public final void update(int delta) {
		// blinkTick and blinkCounter are static, so the blink phase carries over between panels.
		// It only advances while a text input is selected.
		if(selected != -1 && ((MenuEntry)items.elementAt(selected)).kind == 3) {
			blinkCounter += delta;
			// One step per call is enough because the update loop caps delta at 500 ms.
			if(blinkCounter > 1000) {
				blinkTick++;
				blinkCounter -= 1000;
			}
		}
		int iconWidth = iconId != -1 ? SpriteCache.getFrameValue(iconId, 2) + 2 : 0;
		int textAreaWidth;
		// A title wider than the text area scrolls back and forth at 20 px/s after a 3 s pause.
		if((textAreaWidth = screenWidth - 4 - iconWidth) < titleWidth) {
			if(pauseTicks >= 3000) {
				if(scrollDirection > 0) {
					scrollOffset = (pauseTicks - 3000)*20 / 1000;
					if(scrollOffset > titleWidth - textAreaWidth) {
						scrollOffset = titleWidth - textAreaWidth;
						pauseTicks = 0;
						scrollDirection = -1;
					}
				} else {
					scrollOffset = titleWidth - textAreaWidth -(pauseTicks - 3000)*20 / 1000;
					if(scrollOffset <= 0) {
						scrollOffset = 0;
						pauseTicks = 0;
						scrollDirection = 1;
					}
				}
			}
			pauseTicks += delta;
		}
	}

	// Draw the background, title bar, scroll indicators and the visible items.
	public final void paint(Graphics graphics) {
		graphics.setColor(6250810);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if(listener != null) {
			// Drawn over the background and under the title bar.
			listener.drawSlot(graphics, slot);
		}
		if(showTopBar) {
			graphics.setColor(9013074);
			graphics.fillRect(0, 0, screenWidth, titleBarHeight);
		}
		int iconWidth = 0;
		if(iconId != -1) {
			iconWidth = SpriteCache.getFrameValue(iconId, 2) + 2;
			SpriteCache.drawFrame(2 + SpriteCache.getFrameValue(iconId, 4), topY + 2 + SpriteCache.getFrameValue(iconId, 5), iconId, graphics);
		}
		int textX = 2 + iconWidth;
		int textMaxWidth = screenWidth - 4;
		graphics.setFont(font);
		graphics.setColor(16777215);
		// Confines the title to its bar; the clip is reset to the full screen before the bottom
		// bar is drawn.
		graphics.setClip(textX, topY, textMaxWidth - iconWidth, titleBarHeight);
		// Centered when it fits and there is no icon, otherwise left-aligned and scrolled.
		if(titleWidth <= textMaxWidth && iconId == -1) {
			graphics.drawString(title, screenWidth >> 1, topY + 2, Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawString(title, textX - scrollOffset, topY + 2, Graphics.LEFT | Graphics.TOP);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if(showBottomBar) {
			graphics.setColor(8816262);
			graphics.fillRect(0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
		}
		// Indicator above the view when scrolled down.
		if(upArrowId != -1 && scrollPos > 0) {
			int arrowX = SpriteCache.getFrameValue(upArrowId, 4) - (SpriteCache.getFrameValue(upArrowId, 2) >> 1);
			int arrowY = SpriteCache.getFrameValue(upArrowId, 5) - SpriteCache.getFrameValue(upArrowId, 3);
			SpriteCache.drawFrame(arrowX + (leftX + (viewWidth >> 1)), arrowY + (contentTop - 2), upArrowId, graphics);
		}
		// Indicator below the view when more items lie past the bottom.
		if(downArrowId != -1 && !items.isEmpty() && scrollPos < bottomOf(items.size() - 1) - viewHeight) {
			int arrowX = SpriteCache.getFrameValue(downArrowId, 4) - (SpriteCache.getFrameValue(downArrowId, 2) >> 1);
			int arrowY = SpriteCache.getFrameValue(downArrowId, 5);
			SpriteCache.drawFrame(arrowX + (leftX + (viewWidth >> 1)), arrowY + (contentTop + viewHeight + 2), downArrowId, graphics);
		}
		graphics.setClip(leftX, contentTop, viewWidth, viewHeight);
		for(int i = 0; i < items.size(); i++) {
			MenuEntry entry = (MenuEntry)items.elementAt(i);
			int offset;
			// Stop at the first item below the view.
			if((offset = offsetOf(i)) > scrollPos + viewHeight) {
				return;
			}
			int itemHeight = heightOf(entry);
			if(offset + itemHeight >= scrollPos) {
				int left = leftX;
				int y = contentTop + offset - scrollPos;
				// Highlight the selected row.
				if(i == selected) {
					graphics.setColor(9013074);
					graphics.fillRect(left, y, viewWidth, itemHeight);
					graphics.setColor(16777215);
					graphics.drawRect(left, y, viewWidth - 1, itemHeight - 1);
				}
				graphics.setColor(entry.enabled ? (i == selected ? 16777215 : 14337379) : (i == selected ? 11513775 : 11184810));

				if(entry.kind == 3) {
					// The cursor of the selected input blinks with blinkTick.
					((TextInput)entry).paint(graphics, left + 2, y + 2, i == selected && (blinkTick & 1) == 0);
				} else {
					entry.frames[entry.frameIndex].paint(graphics, left + 2, y + 2);
				}
			}
		}
	}

	public static final void setListener(Listener value) {
		listener = value;
	}

	// Build the panel for slot from the /m resource, restore its saved selection and notify the listener.
	// Returns null on a read error.
	public static final MenuPanel load(int slot) {
		// Read before the panel is built: setting panel.slot and adding items calls select(),
		// which overwrites savedSelections[slot] with the first selectable item.
		int savedSelection = savedSelections[slot];
		try {
			DataInputStream stream = new DataInputStream(AppCore.midlet.getClass().getResourceAsStream("/m"));
			MenuPanel panel = null;
			stream.readInt();
			// Panels before the wanted slot are read and skipped.
			for(int i = 0; i <= slot; i++) {
				boolean isTarget = i == slot;
				short titleId = stream.readShort();
				short titleIcon = stream.readShort();
				stream.readInt();
				if(isTarget) {
					panel = new MenuPanel(SpriteCache.getString(titleId), titleIcon);
					panel.slot = slot;
				}
				// Keys: a 1-based index byte, then label, event and argument as shorts.
				int keyCount = stream.readInt();
				for(int j = 0; j < keyCount; j++) {
					int keyIndex = stream.readByte();
					short labelId = stream.readShort();
					short code = stream.readShort();
					short arg = stream.readShort();
					keyIndex--;
					if(isTarget) {
						panel.setKey(keyIndex, SpriteCache.getString(labelId), code, arg);
					}
				}
				// Items: a kind byte, a short frame count only for kind 2, then per frame a text
				// id, an image id (-1 for none) and an int style, then the event short and, except
				// for kind 2, an argument short.
				short itemCount = stream.readShort();
				for(int j = 0; j < itemCount; j++) {
					byte kind = stream.readByte();
					// Only kind 2 items have more than one frame.
					short count = kind != 2 ? 1 : stream.readShort();
					TextBlock[] blocks = new TextBlock[count];
					for(int b = 0; b < count; b++) {
						short textId = stream.readShort();
						short imageId = stream.readShort();
						int style = stream.readInt();
						if(isTarget) {
							int[] ids = imageId != -1 ? new int[] {imageId} : null;
							// Wrapped to itemMaxWidth, which the constructor has already set
							// through setTitle and layout.
							blocks[b] = new TextBlock(SpriteCache.getString(textId), panel.itemMaxWidth, style, ids);
						}
					}
					short itemEvent = stream.readShort();
					// Kind 2 items carry no argument in the stream and post -1.
					short itemArg = kind != 2 ? stream.readShort() : (short)-1;
					if(isTarget) {
						panel.addItem(blocks, kind, itemEvent, itemArg);
					}
				}
			}
			stream.close();
			// A saved 0 (the initial table value) or any non-selectable index leaves the first
			// selectable item selected.
			panel.select(savedSelection);
			if(listener != null) {
				listener.onLoad(panel, slot);
			}
			return panel;
		} catch(IOException ex) {
			return null;
		}
	}
}
