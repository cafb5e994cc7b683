/*
 * Runs the game's flow between boot, the menus and the missions. The MIDlet lifecycle arrives
 * through onState, and the menus and battle screen post their choices through onEvent; onLoad and
 * drawSlot adjust a menu as it opens and draw under its title. startMission is shared by New game,
 * Training, Continue and a won mission: it loads the map and battle groups behind a loading
 * screen, builds the level into BattleScreen, writes the save record and shows the briefing. level
 * and savedArmy are the campaign state between missions, and the save record holds them as {level,
 * army 0..4}.
 */
import javax.microedition.lcdui.Graphics;

// Game controller: boot, menus, missions and the events the screens post.
public final class Listener {
	// True in training (level -1).
	public static boolean helpFlag;
	// Briefing string per level 0..10, then the controls help.
	public static final int[] helpMessages = {21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32};
	// Mission -1 (training) to 10, and its chapter.
	public static byte level;
	/**
	 * Derived in startMission as (level + 2) >> 1, so levels 0 and 1 are chapter 1, levels 2 and 3
	 * are chapter 2, level 10 is chapter 6, and training (-1) is 0.
	 */
	public static byte chapter;
	// Soldiers per army type carried into the next mission.
	public static byte[] savedArmy = new byte[5];
	/**
	 * The army for New game and Training, and the one the tests call ARMY.
	 */
	private static final byte[] defaultArmy = {5, 3, 2, 2, 1};
	/**
	 * The single battle screen; MainView and the tests recognise it by identity, and the briefings
	 * return to it.
	 */
	public static BattleScreen battleScreen;

	/**
	 * Registers with MenuPanel so that menu choices and loads reach this object.
	 */
	public Listener() {
		MenuPanel.setListener(this);
		battleScreen = new BattleScreen();
	}

	public static final void playSound(int id, int loops) {
		MidiPlayer.play(id, loops);
	}

	// A text panel over the current screen; OK returns to it.
	public static final void showMessage(int stringId) {
		// The panel's OK goes back to whatever screen was current when the message was asked for.
		showText(SpriteCache.getString(stringId), AppCore.getScreen());
	}

	private static void showText(String text, Widget back) {
		// Text is wrapped 24 pixels narrower than the screen, and the panel is exactly as tall as
		// the one block; string 15 labels the OK key.
		TextBlock[] blocks = {new TextBlock(text, Widget.screenWidth - 24)};
		AppCore.setScreen(new ScrollPanel(blocks, blocks[0].height, back, SpriteCache.getString(15)));
	}

	// Lifecycle: 1 boot, 2 pause, 3 resume, 4 exit.
	public final void onState(int state) {
		// Nothing is loaded before state 1, so the later states assume its menus and sounds exist.
		switch(state) {
			case 1:
				LightControl.turnOnLights();
				short[] images = SpriteCache.loadGroup(0);
				short[] sounds = SpriteCache.loadGroup(3);
				ProgressItem item = new ProgressItem(Widget.screenWidth >> 1, Widget.screenHeight >> 1);
				// The bar is given the total entry count of both groups before any is loaded; the
				// menu test expects 9.
				item.progress = images.length + sounds.length;
				showLoading(item);
				loadEntries(images, item);
				loadEntries(sounds, item);
				// Sounds are handed to the player only after loadEntries, because getObject reads
				// the data that loading put in the cache.
				for(int i = 0; i < sounds.length; i++) {
					MidiPlayer.store((byte[])SpriteCache.getObject(sounds[i]), sounds[i]);
				}
				MenuPanel.upArrowId = 385;
				MenuPanel.downArrowId = 386;
				String[] names = SpriteCache.loadNames();
				// The language list is built from the cache's names with literal "OK", since the
				// language strings come into use only once event 2 sets the language.
				MenuPanel languages = new MenuPanel("", -1);
				for(int i = 0; i < names.length; i++) {
					languages.addItem(new TextBlock(names[i], languages.itemMaxWidth), 2);
				}
				languages.setKey(0, "OK", 0, 0);
				AppCore.setScreen(languages);
				break;
			case 2:
				MidiPlayer.stop();
				// Only a running battle that is not already paused is paused, and it opens the
				// pause menu (slot 1); on a menu, pausing just stops the music.
				if(BattleScreen.gameState != 0 && !BattleScreen.paused) {
					BattleScreen.paused = true;
					AppCore.setScreen(MenuPanel.load(1));
				}
				break;
			case 3:
				LightControl.turnOnLights();
				break;
			case 4:
				MidiPlayer.stop();
				break;
		}
	}

	// Events posted by the menus (value: the panel) and the battle screen.
	public final void onEvent(int event, Object value) {
		// Codes 2 to 18 except 15; any other code is ignored.
		switch(event) {
			case 2:
				// The chosen index is the language; entry 0 is then loaded in it, and the tests
				// take a non-null entry 0 as the sign that the main menu is ready.
				SpriteCache.setLanguage(((MenuPanel)value).selected);
				SpriteCache.loadFrame(0);
				AppCore.setScreen(MenuPanel.load(0));
				playSound(22, -1);
				break;
			case 3:
			case 5:
				// New game (3) starts at level 0, Training (5) at -1; both reset the carried army
				// to the default.
				level = (byte)(event == 3 ? 0 : -1);
				System.arraycopy(defaultArmy, 0, savedArmy, 0, 5);
				startMission();
				break;
			case 4:
				// Continue reads the save record as {level, army 0..4}; if there is no record or
				// reading fails, nothing happens and the menu stays.
				try {
					byte[] save = AppCore.readRecord("save");
					level = save[0];
					System.arraycopy(save, 1, savedArmy, 0, 5);
					startMission();
				} catch(Exception ex) {}
				break;
			case 6:
				MenuPanel panel = (MenuPanel)value;
				// Music is enabled exactly when the selected sound item shows frame 0, the frame
				// onLoad uses for "on".
				MidiPlayer.setEnabled(panel.getFrame(panel.selected) == 0);
				playSound(22, -1);
				break;
			case 7:
				showMessage(helpMessages[11]);
				break;
			case 8:
				showMessage(16);
				break;
			case 9:
				// Puts the battle into state 1, the state startMission leaves it in, and forces a
				// redraw.
				BattleScreen.gameState = 1;
				BattleScreen.battleReady = false;
				BattleScreen.needsRedraw = true;
				playSound(23, -1);
				break;
			case 10:
				AppCore.setScreen(MenuPanel.load(1));
				break;
			case 11:
				BattleScreen.paused = false;
				BattleScreen.needsRedraw = true;
				AppCore.setScreen(battleScreen);
				break;
			case 12:
				// String 17 is filled with the player's power, kills and score; OK returns to the
				// battle.
				showText(SpriteCache.formatString(17, new String[] {"" + BattleScreen.playerPower, "" + BattleScreen.kills, "" + BattleScreen.score}), battleScreen);
				break;
			case 13:
				MidiPlayer.stop();
				// Frees the map and battle groups that startMission loaded before going back to
				// the main menu.
				SpriteCache.releaseGroup(1);
				SpriteCache.releaseGroup(2);
				AppCore.setScreen(MenuPanel.load(0));
				break;
			case 14:
				AppCore.pause();
				break;
			// The battle buffer is marked undrawn before the battle starts in state 5.
			case 16:
				BattleScreen.bufferDrawn = false;
				BattleScreen.startBattle();
				BattleScreen.gameState = 5;
				playSound(24, -1);
				break;
			case 17:
				AppCore.setScreen(MenuPanel.load(0));
				break;
			case 18:
				// A won mission carries the surviving counts forward: winning level 0 with one
				// type-1 soldier left from {6, 2, 2, 2, 1} leads to level 1 and the save {1, 6, 1,
				// 2, 2, 1}.
				System.arraycopy(BattleScreen.unitCountsByType, 0, savedArmy, 0, 5);
				level++;
				// After level 10 there is no mission 11, so the completion text (string 20) is
				// shown with the main menu behind its OK.
				if(level > 10) {
					showText(SpriteCache.getString(20), MenuPanel.load(0));
				} else {
					startMission();
				}
				break;
		}
	}

	// Load each entry, one step of the loading bar apiece.
	private static void loadEntries(short[] entries, ProgressItem item) {
		// The bar advances once per entry, so its count matches the progress total set before.
		for(int i = 0; i < entries.length; i++) {
			SpriteCache.loadFrame(entries[i]);
			item.advance();
		}
	}

	// The loading screen is installed before the loading starts, so it is painted while it runs.
	private static void showLoading(ProgressItem item) {
		AppCore.setScreen(item);
		// setScreen may not take effect at once, so the loop yields until the item is current.
		while(AppCore.getScreen() != item) {
			Thread.yield();
		}
	}

	// Load the game images and the level, then show the briefing over the map.
	private static void startMission() {
		// The order of the BattleScreen calls below matters: the level chunk is read into freshly
		// reset data, and the army is set only after startLevel; BattleRulesTest.load keeps the
		// same order.
		helpFlag = level < 0;
		chapter = (byte)(level + 2 >> 1);
		ProgressItem item = new ProgressItem(Widget.screenWidth >> 1, Widget.screenHeight >> 1);
		ProgressItem.showIcon = true;
		short[] map = SpriteCache.loadGroup(1);
		short[] battle = SpriteCache.loadGroup(2);
		item.progress = map.length + battle.length;
		showLoading(item);
		loadEntries(map, item);
		loadEntries(battle, item);
		BattleScreen.resetLevel();
		BattleScreen.loadMapData();
		// Level chunks run from 31 (training) to 42 (level 10).
		BattleScreen.loadLevel(32 + level);
		BattleScreen.startLevel();
		BattleScreen.setUnitCounts(savedArmy[0], savedArmy[1], savedArmy[2], savedArmy[3], savedArmy[4]);
		// Training has no random encounters.
		BattleScreen.autoSpawn = !helpFlag;
		BattleScreen.gameState = 1;
		BattleScreen.needsRedraw = true;
		BattleScreen.battleHintPending = true;
		BattleScreen.paused = false;
		// Training is never saved, so Continue can only resume a campaign mission; write failures
		// are ignored.
		if(!helpFlag) {
			try {
				AppCore.writeRecord(new byte[] {level, savedArmy[0], savedArmy[1], savedArmy[2], savedArmy[3], savedArmy[4]}, "save");
			} catch(Exception ex) {}
		}
		// Training uses string 3 as its title; otherwise string 18 gets the chapter and the part
		// (level & 1) + 1, so level 3 reads chapter 2, part 2.
		String title = helpFlag ? SpriteCache.getString(3) : SpriteCache.formatString(18, new String[] {"" + chapter, "" + ((level & 1) + 1)});
		int width = Widget.screenWidth - 24;
		// Training shows the controls help (index 11) instead of a briefing; the panel height is
		// both blocks plus 2.
		TextBlock[] blocks = {new TextBlock(title, width, 3), new TextBlock(SpriteCache.getString(helpMessages[helpFlag ? 11 : level]), width)};
		AppCore.setScreen(new ScrollPanel(blocks, blocks[0].height + blocks[1].height + 2, battleScreen, SpriteCache.getString(15)));
		playSound(23, -1);
	}

	// Drawn under a menu's title bar: the title picture on the main menu.
	public final void drawSlot(Graphics g, int slot) {
		// Only the main menu (slot 0) gets a picture: frame 387, centred across and 70 pixels
		// above the bottom.
		if(slot == 0) {
			SpriteCache.drawFrame(Widget.screenWidth >> 1, Widget.screenHeight - 70, 387, g);
		}
	}

	// Sound items show the player's state; Continue is disabled without a save.
	public final void onLoad(MenuPanel panel, int slot) {
		if(slot == 1 || slot == 2) {
			// On the pause menu (slot 1) the sound item is item 1, on options (slot 2) item 0;
			// frame 0 means sound on.
			panel.setFrame(slot == 1 ? 1 : 0, MidiPlayer.isEnabled() ? 0 : 1);
		}
		// Continue (item 0 of the main menu) is disabled when the save record cannot be read.
		if(slot == 0) {
			try {
				AppCore.readRecord("save");
			} catch(Exception ex) {
				panel.setEnabled(0, false);
			}
		}
	}
}
