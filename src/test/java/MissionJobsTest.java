/*
 * Plays missions end to end on one MIDlet that is booted once for the class. The tests press keys,
 * hold them for set milliseconds and move the army through the Game helper, then check the static
 * fields of BattleScreen, Listener and AppCore. Every test except newGameLoadsAndBriefsMissionOne
 * starts with Game.startMission and a mission number, so it sets up its own mission instead of
 * using the map an earlier test left. Private arrays are fetched by field name through ints and
 * flags, and several tests write into them to steer the game, for example to switch a group off or
 * move it. Most waits poll a labelled condition through Game.waitFor instead of sleeping for a
 * fixed time.
 */
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

// The jobs on the map and in battle, played through the canvas of the running MIDlet.
public class MissionJobsTest {
	@BeforeClass
	public static void boot() {
		// Runs once for the class, so every test shares one running MIDlet and its static game
		// state.
		Game.bootInto(0);
	}

	/**
	 * Reads a named int array of BattleScreen, such as groupX or unitX; the tests take the pixel
	 * part of these positions with >> 16.
	 */
	static int[] ints(String name) {
		return (int[])Game.field(BattleScreen.class, name);
	}

	/**
	 * Does the same for boolean arrays such as groupActive and unitAwake, which the tests read and
	 * also write into.
	 */
	static boolean[] flags(String name) {
		return (boolean[])Game.field(BattleScreen.class, name);
	}

	@Test
	public void newGameLoadsAndBriefsMissionOne() {
		// Loads menu slot 0 directly instead of going through the language menu, then waits until
		// that panel is the screen.
		AppCore.setScreen(MenuPanel.load(0));
		Game.waitFor("main menu", () -> Game.slot(AppCore.getScreen()) == 0);
		MenuPanel main = (MenuPanel)AppCore.getScreen();
		// Steps toward item 1 one press at a time, down while above it and up while below it, so
		// the loop ends whichever item the menu opened on.
		while(main.selected != 1) {
			Game.press(main.selected < 1 ? Game.DOWN : Game.UP);
		}
		Game.press(Game.SELECT);
		// The loading screen is checked at progress 5 with its walking-soldier icon shown, before
		// the briefing replaces it.
		Game.waitFor("mission loading screen", () -> Game.loading.progress == 5);
		assertTrue("walking soldier", ProgressItem.showIcon);
		Game.waitFor("briefing", () -> AppCore.getScreen() instanceof ScrollPanel);
		// The briefing's text blocks are read from its items field: block 0 holds the title line
		// and block 1 the mission text.
		TextBlock[] briefing = (TextBlock[])Game.field(AppCore.getScreen(), "items");
		assertEquals("Chapter 1, mission 1", briefing[0].lines[0]);
		assertTrue(briefing[1].lines[0].startsWith("Cross the river"));
		Game.closeBriefing();
		// After the briefing closes, level 0 runs with gameState 1, the state the other tests wait
		// for as "back on the map".
		assertEquals(0, Listener.level);
		assertEquals(1, BattleScreen.gameState);
		assertTrue(BattleScreen.findCompassTarget());
		// 44 * 24 + 12 is 1068, the pixel centre of tile column 44 with 24-pixel tiles, which is
		// the tile * size + size / 2 that Pack.centre computes.
		assertEquals("compass on the village", 44 * 24 + 12, Game.field(BattleScreen.class, "compassTargetX"));
	}

	@Test
	public void armyWalksIsStoppedAndHides() {
		Game.startMission(0, Game.ARMY);
		// teleport takes tile coordinates, while place, used in other tests, takes pixels.
		Game.teleport(14, 26);
		int x = BattleScreen.cameraX, view = BattleScreen.viewCenterX;
		// A 700 ms hold must move the camera more than 3 pixels, and the view centre must move
		// with it.
		Game.hold(Game.RIGHT, 700);
		Game.waitFor("walked right", () -> BattleScreen.cameraX > x + 3);
		assertTrue("view follows", BattleScreen.viewCenterX > view);
		int x2 = BattleScreen.cameraX, y2 = BattleScreen.cameraY;
		// '3' is held as a diagonal key; the wait needs x to grow and y to shrink together.
		Game.hold('3', 500);
		Game.waitFor("walked up and right", () -> BattleScreen.cameraX > x2 && BattleScreen.cameraY < y2);
		Game.teleport(21, 19);
		// Tile 21,19 sits beside water and 40,33 beside a wall; after 1.5 s of holding right, the
		// camera's tile column must not have changed.
		Game.hold(Game.RIGHT, 1500);
		assertEquals("water stops", 21, BattleScreen.cameraTileX);
		Game.teleport(40, 33);
		Game.hold(Game.RIGHT, 1500);
		assertEquals("wall stops", 40, BattleScreen.cameraTileX);
		Game.teleport(12, 16);
		// Standing on 12,16 in forest switches the player to frame 112, and the detection range
		// for argument 0 is -1, which the label reads as no alert.
		Game.waitFor("hidden frame", () -> (Integer)Game.field(BattleScreen.class, "playerFrame") == 112);
		assertEquals("no alert in forest", -1, BattleScreen.getDetectionRange((byte)0));
	}

	@Test
	public void enemyNoticesChasesAndLosesTheArmy() {
		Game.startMission(0, Game.ARMY);
		// home is group 0's raw x, so the wait needs the patrol to move to the right of where it
		// started.
		int home = ints("groupX")[0];
		Game.waitFor("patrol walks its path", () -> ints("groupX")[0] > home);
		int gx = ints("groupX")[0] >> 16, gy = ints("groupY")[0] >> 16;
		// Placing the army 30 pixels to the group's right gets it noticed, which leaves exactly
		// one attacker with group 0 attacking.
		Game.place(gx + 30, gy);
		Game.waitFor("alert", () -> BattleScreen.attackerCount == 1);
		assertTrue(flags("groupAttacking")[0]);
		// Moving 230 pixels right and 100 down takes the army out of range; this shows the loss
		// message and clears the attacker count.
		Game.place(gx + 230, gy + 100);
		assertTrue(Game.closeMessage().startsWith("The enemy lost"));
		assertEquals(0, BattleScreen.attackerCount);
	}

	@Test
	public void contactStartsABattleThatEndsBackOnTheMap() {
		Game.startMission(0, Game.ARMY);
		// Six pixels above group 0 counts as contact, which switches to gameState 5, the battle,
		// opened by a "Battle!" message.
		Game.place(ints("groupX")[0] >> 16, (ints("groupY")[0] >> 16) - 6);
		Game.waitFor("battle", () -> BattleScreen.gameState == 5);
		assertTrue(Game.closeMessage().startsWith("Battle!"));
		// Holding right in battle sets battleMode 1, the attack stance.
		Game.hold(Game.RIGHT, 300);
		assertEquals("attack stance", (byte)1, Game.field(BattleScreen.class, "battleMode"));
		Game.hold(Game.LEFT, 300);
		// At most 40 holds of 500 ms, about 20 s, are spent pushing right until battleRunning
		// drops.
		for(int i = 0; i < 40 && BattleScreen.battleRunning; i++) {
			Game.hold(Game.RIGHT, 500);
		}
		assertTrue(BattleScreen.kills > 0);
		assertEquals("The enemy is beaten.", Game.closeMessage());
		Game.waitFor("back on the map", () -> BattleScreen.gameState == 1);
		// The 300 ms pause gives the map loop time to start a second battle if the beaten group
		// still counted; gameState must stay 1 and battleReady must be false.
		Game.sleep(300);
		assertEquals("the beaten group is not fought again", 1, BattleScreen.gameState);
		assertFalse(BattleScreen.battleReady);
	}

	@Test
	public void airStrikeDestroysAGroupAndRunsOut() {
		Game.startMission(6, Game.ARMY);
		// The patrol on the road is kept out of the way of the aiming.
		flags("groupActive")[2] = false;
		Game.teleport(22, 9);
		// '#' opens aiming, gameState 2, with the status text showing the strikes as "2/2".
		Game.press('#');
		assertEquals(2, BattleScreen.gameState);
		assertEquals("2/2", Game.field(BattleScreen.class, "statusText"));
		// The cursor is held right until its pixel x, cursorX >> 16, reaches 192.
		Game.holdUntil(Game.RIGHT, "cursor on the guns", () -> (Integer)Game.field(BattleScreen.class, "cursorX") >> 16 >= 192);
		Game.press(Game.SELECT);
		// State 4 is the blast phase the wait sees before the return to state 1.
		Game.waitFor("blasts", () -> BattleScreen.gameState == 4);
		Game.waitFor("strike over", () -> BattleScreen.gameState == 1);
		assertTrue("guns destroyed", BattleScreen.kills >= 5);
		assertEquals("Enemy position taken.", Game.closeMessage());
		// Group 0, the guns, is switched off once the position is taken.
		assertFalse("and removed", flags("groupActive")[0]);
		// The second strike is fired without moving the cursor, and its message shows it landing
		// on the army; afterwards strikesLeft is 0, and a third '#' only shows the "none left"
		// message.
		Game.press('#');
		Game.press(Game.SELECT);
		assertEquals("on the army itself", "Hit by your own air strike!", Game.closeMessage());
		Game.waitFor("second strike over", () -> BattleScreen.gameState == 1 && (Integer)Game.field(BattleScreen.class, "strikesLeft") == 0);
		Game.press('#');
		assertEquals("No air strikes left.", Game.closeMessage());
	}

	@Test
	public void messageAndHealPointsFire() {
		Game.startMission(0, Game.ARMY);
		// Tiles 6,17 and 3,10 are a message point and a heal point; stepping on each shows its
		// text at once, and closeMessage closes it.
		Game.teleport(6, 17);
		assertTrue(Game.closeMessage().startsWith("Scouts report"));
		Game.teleport(3, 10);
		assertEquals("First aid: wounded soldiers return.", Game.closeMessage());
	}

	@Test
	public void demolitionByAirStrikeLeavesRubble() {
		Game.startMission(4, Game.ARMY);
		Game.teleport(43, 4);
		Game.press('#');
		// The bunker is reached the same way as the guns, by holding right until cursorX >> 16 is
		// at least 192.
		Game.holdUntil(Game.RIGHT, "cursor on the bunker", () -> (Integer)Game.field(BattleScreen.class, "cursorX") >> 16 >= 192);
		Game.press(Game.SELECT);
		Game.waitFor("strike over", () -> BattleScreen.gameState == 1 && (Integer)Game.field(BattleScreen.class, "gameTime") > 0);
		// overlayTiles is indexed as row * 48 + column, so 5 * 48 + 47 is tile 47,5; & 0xff reads
		// the byte as 0..255, which the 129 below needs because 129 is negative as a signed byte.
		Game.waitFor("rubble", () -> (BattleScreen.overlayTiles[5 * 48 + 47] & 0xff) == 115);
		assertEquals("smoking house", 129, BattleScreen.overlayTiles[2 * 48 + 46] & 0xff);
		// Destroying the bunker wakes unit 1 and moves the compass to 30 * 24 + 12 = 732.
		assertTrue("next objective woken", flags("unitAwake")[1]);
		assertEquals("compass on the hills", 30 * 24 + 12, Game.field(BattleScreen.class, "compassTargetX"));
	}

	@Test
	public void crossingTheBridgeRevivesTheReserves() {
		Game.startMission(5, Game.ARMY);
		// Group 1 starts dead in mission 5 and becomes alive and active only when the army reaches
		// tile 24,29.
		assertFalse(flags("groupAlive")[1]);
		Game.teleport(24, 29);
		assertEquals("Enemy reserves are on the move!", Game.closeMessage());
		assertTrue(flags("groupAlive")[1]);
		assertTrue(flags("groupActive")[1]);
	}

	@Test
	public void groupInAnOrderZoneWalksToItsTarget() {
		Game.startMission(1, Game.ARMY);
		// + binds tighter than <<, so this is (15 * 24 + 12) << 16, the centre of tile 15 at 372
		// pixels; the next line puts the group on row 9, at 228.
		ints("groupX")[0] = 15 * 24 + 12 << 16;
		ints("groupY")[0] = 9 * 24 + 12 << 16;
		// Inside the order zone, the group receives the target x of tile 30, which is 732 pixels.
		Game.waitFor("walking order", () -> ((short[])Game.field(BattleScreen.class, "groupTargetX"))[0] == 30 * 24 + 12);
		byte[] orders = ((byte[][])Game.field(BattleScreen.class, "groupOrders"))[0];
		// The order just taken, the one before groupOrderIndex, must be 1, the walking order.
		Game.waitFor("walk to the target, on a route", () -> orders[((byte[])Game.field(BattleScreen.class, "groupOrderIndex"))[0] - 1] == 1);
	}

	@Test
	public void supplyDropFallsAndRestoresTheArmy() {
		Game.startMission(3, Game.ARMY);
		// Tile 14,24 announces the supplies and 19,24 starts the drop.
		Game.teleport(14, 24);
		assertTrue(Game.closeMessage().startsWith("Supplies"));
		Game.teleport(19, 24);
		// nextSpawnIndex is read before the drop becomes active and is taken to name the unit that
		// falls.
		int spawn = (Byte)Game.field(BattleScreen.class, "nextSpawnIndex");
		Game.waitFor("dropped", () -> flags("unitActive")[spawn]);
		// The army is moved away to 3,19 while the drop lands, then placed on the landed unit's
		// pixel position to collect it.
		Game.teleport(3, 19);
		Game.waitFor("landed", () -> flags("unitAwake")[spawn]);
		Game.place(ints("unitX")[spawn] >> 16, ints("unitY")[spawn] >> 16);
		assertEquals("Your army is restored.", Game.closeMessage());
	}

	@Test
	public void artilleryZoneShellsTheField() {
		Game.startMission(7, Game.ARMY);
		// The test passes as soon as any entry of markerPositions, the shell craters, is nonzero;
		// the zone fires without any action from the player.
		int[] craters = ints("markerPositions");
		Game.waitFor("shells", () -> {
			for(int c : craters) {
				if(c != 0) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void pauseMenuStatusAndPlatformPause() throws Exception {
		Game.startMission(0, Game.ARMY);
		// The left soft key opens menu slot 1 and sets BattleScreen.paused.
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("pause menu", () -> Game.slot(AppCore.getScreen()) == 1);
		assertTrue(BattleScreen.paused);
		MenuPanel pause = (MenuPanel)AppCore.getScreen();
		// Moving up to item 0 and selecting it resumes the game.
		while(pause.selected > 0) {
			Game.press(Game.UP);
		}
		Game.press(Game.SELECT);
		Game.waitFor("resumed", () -> AppCore.getScreen() == Listener.battleScreen && !BattleScreen.paused);
		// '0' shows the army's strength as a message.
		Game.press('0');
		assertEquals("Strength: 19", Game.closeMessage());
		Game.waitFor("map", () -> AppCore.getScreen() == Listener.battleScreen);
		// pauseApp followed by startApp through MIDletBridge acts as a platform pause; on return
		// the game shows the pause menu, and the right soft key leaves it.
		MIDletBridge.getMIDletAccess(AppCore.midlet).pauseApp();
		MIDletBridge.getMIDletAccess(AppCore.midlet).startApp();
		Game.waitFor("pause menu after a platform pause", () -> Game.slot(AppCore.getScreen()) == 1);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor("back", () -> AppCore.getScreen() == Listener.battleScreen && !BattleScreen.paused);
	}

	@Test
	public void keySequencesRestoreStrengthenAndSkip() {
		Game.startMission(0, Game.ARMY);
		// The counts are set to 1 for type 0 and 0 for the other types, so the restore sequence
		// can be seen raising type 0 back to 5.
		BattleScreen.setUnitCounts((byte)1, (byte)0, (byte)0, (byte)0, (byte)0);
		for(char c : "134679".toCharArray()) {
			Game.press(c);
		}
		assertEquals("Your army is restored.", Game.closeMessage());
		assertEquals(5, BattleScreen.unitCountsByType[0]);
		Game.waitFor("map", () -> AppCore.getScreen() == Listener.battleScreen);
		// This digit sequence sets strikesLeft to 99.
		for(char c : "7772622666".toCharArray()) {
			Game.press(c);
		}
		assertEquals(99, Game.field(BattleScreen.class, "strikesLeft"));
		// This sequence, ending with '0' and '5', jumps to level 3 and marks it accomplished,
		// after which level 4 is loaded.
		for(int key : new int[] {Game.UP, Game.UP, Game.DOWN, Game.DOWN, Game.LEFT, Game.RIGHT, '0', '5'}) {
			Game.press(key);
		}
		assertEquals(3, Listener.level);
		assertEquals("Mission accomplished!", Game.closeMessage());
		Game.waitFor("next mission", () -> Listener.level == 4);
		Game.closeBriefing();
		// The same opening ending with left, right wins the current mission, moving from level 4
		// to level 5.
		for(int key : new int[] {Game.UP, Game.UP, Game.DOWN, Game.DOWN, Game.LEFT, Game.RIGHT, Game.LEFT, Game.RIGHT}) {
			Game.press(key);
		}
		assertEquals("Mission accomplished!", Game.closeMessage());
		Game.waitFor("the mission after", () -> Listener.level == 5);
		Game.closeBriefing();
	}
}
