/*
 * Plays whole missions through the running MIDlet to check how the campaign moves on. A won
 * mission carries the survivors to the next briefing and save, the last won mission ends the
 * campaign, a lost one returns to the main menu where Continue restarts it from the save, and
 * training shows the controls and leads into mission one. Missions are started from a written save
 * record and ended by teleporting the army onto their goals.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// Winning, losing and training lead from mission to mission as the campaign goes.
public class CampaignTest {
	@BeforeClass
	public static void boot() {
		Game.bootInto(0);
	}

	/**
	 * The briefing is the text panel whose OK returns to the battle screen; its second block is
	 * the mission text.
	 */
	static String briefing() {
		Game.waitFor("briefing", () -> AppCore.getScreen() instanceof ScrollPanel && Game.field(AppCore.getScreen(), "callback") == Listener.battleScreen);
		return ((TextBlock[])Game.field(AppCore.getScreen(), "items"))[1].lines[0];
	}

	@Test
	public void wonMissionCarriesTheSurvivorsIntoTheNextAndSavesIt() throws Exception {
		Game.startMission(0, new byte[] {6, 2, 2, 2, 1});
		// One type-1 soldier is left to check what the next mission inherits.
		BattleScreen.unitCountsByType[1] = 1;
		Game.teleport(44, 7);
		assertEquals("Mission accomplished!", Game.closeMessage());
		assertTrue(briefing().startsWith("Enemy patrols"));
		assertEquals(1, Listener.level);
		// The save written for level 1 holds the survivors, not the starting army.
		assertArrayEquals(new byte[] {1, 6, 1, 2, 2, 1}, AppCore.readRecord("save"));
		Game.closeBriefing();
		assertEquals(1, BattleScreen.unitCountsByType[1]);
	}

	@Test
	public void lastMissionWonCompletesTheCampaign() {
		Game.startMission(10, Game.ARMY);
		Game.teleport(44, 6);
		assertEquals("Mission accomplished!", Game.closeMessage());
		assertTrue(Game.closeMessage().startsWith("The campaign is complete"));
		Game.waitFor("main menu", () -> Game.slot(AppCore.getScreen()) == 0);
	}

	@Test
	public void lostMissionGoesToTheMenuAndContinueRestartsIt() {
		Game.startMission(2, new byte[] {4, 1, 1, 1, 1});
		// Tile (42, 24) burns.
		Game.teleport(42, 24);
		assertEquals("Your army is trapped in the flames!", Game.closeMessage());
		assertEquals("Mission failed.", Game.closeMessage());
		Game.waitFor("main menu", () -> Game.slot(AppCore.getScreen()) == 0);
		MenuPanel main = (MenuPanel)AppCore.getScreen();
		// Continue is the first item.
		while(main.selected > 0) {
			Game.press(Game.UP);
		}
		Game.press(Game.SELECT);
		assertTrue(briefing().startsWith("The depot"));
		Game.closeBriefing();
		assertEquals(2, Listener.level);
		assertArrayEquals(new byte[] {4, 1, 1, 1, 1}, BattleScreen.unitCountsByType);
	}

	@Test
	public void trainingShowsTheControlsAndLeadsIntoMissionOne() {
		Game.toMainMenu();
		MenuPanel main = (MenuPanel)AppCore.getScreen();
		while(main.selected != 2) {
			Game.press(main.selected < 2 ? Game.DOWN : Game.UP);
		}
		Game.press(Game.SELECT);
		// Training's briefing is the controls help.
		assertTrue(briefing().startsWith("Arrows or 2, 4, 6, 8"));
		Game.closeBriefing();
		assertEquals(-1, Listener.level);
		assertTrue(Listener.helpFlag);
		assertFalse("no random encounters", BattleScreen.autoSpawn);
		// '*' shows the controls help again during a mission.
		Game.press('*');
		assertTrue(Game.closeMessage().startsWith("Arrows or 2, 4, 6, 8"));
		Game.teleport(18, 26);
		assertEquals("Mission accomplished!", Game.closeMessage());
		assertTrue(briefing().startsWith("Cross the river"));
		assertEquals(0, Listener.level);
		Game.closeBriefing();
	}
}
