/*
 * Checks BattleScreen's rules directly against the shipped map and mission data: path search and
 * routes, terrain values and detection ranges, damage, healing and slot compaction, trigger
 * shapes, the index offsets of stacked level chunks, the compass target order and the end of a
 * mission. The emulator is booted once and the needed entries are loaded. Each test starts from
 * mission one with the default army and calls private methods and reads fields through Game's
 * reflection helpers. Tile coordinates are turned into pixel centres with 24-pixel tiles.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// The rules the map and the battles rest on, on the shipped map and missions; the battle
// screen is not shown, so nothing else updates it meanwhile.
public class BattleRulesTest {
	/**
	 * Entry 0 and entries 1 to 6 are loaded once for the whole class.
	 */
	@BeforeClass
	public static void boot() {
		Game.boot();
		SpriteCache.loadFrame(0);
		for(int entry = 1; entry <= 6; entry++) {
			SpriteCache.loadFrame(entry);
		}
	}

	/**
	 * Mirrors startMission's order; passing several chunks stacks them into one level.
	 */
	static void load(int... entries) {
		BattleScreen.resetLevel();
		BattleScreen.loadMapData();
		for(int entry : entries) {
			BattleScreen.loadLevel(entry);
		}
		BattleScreen.startLevel();
		BattleScreen.setUnitCounts((byte)5, (byte)3, (byte)2, (byte)2, (byte)1);
	}

	/**
	 * Each test begins on mission one (chunk 32) with the default army {5, 3, 2, 2, 1}.
	 */
	@Before
	public void missionOne() {
		load(32);
	}

	static Object field(String name) {
		return Game.field(BattleScreen.class, name);
	}

	/**
	 * Tile 20 centres at 20 * 24 + 12 = 492.
	 */
	static int centre(int tile) {
		return tile * 24 + 12;
	}

	@Test
	public void aStarCrossesTheRiverOnTheBridgeAndBuildsTheRoute() {
		assertTrue(BattleScreen.searchPath(centre(20), centre(11), centre(25), centre(11)));
		BattleScreen.buildPathTo(0, centre(25), centre(11));
		// Route points are packed as x << 16 | y in pixels.
		int[] route = ((int[][])field("groupRoute"))[0];
		int length = ((byte[])field("groupRouteLength"))[0];
		assertTrue(length >= 5);
		boolean bridge = false;
		for(int i = 0; i < length; i++) {
			int x = (route[i] >> 16) / 24, y = (route[i] & 0xffff) / 24;
			// Columns 22 and 23 are river except on row 9, the bridge.
			assertTrue("no water on the route", x < 22 || x > 23 || y == 9);
			bridge |= x == 22 && y == 9 || x == 23 && y == 9;
		}
		assertTrue(bridge);
		assertEquals("ends on the goal", centre(25) << 16 | centre(11), route[length - 1]);
		// Pixels 100 and 101 both fall in tile 4, so the search closes just its start.
		assertTrue("same cell", BattleScreen.searchPath(100, 100, 101, 101));
		assertEquals(1, BattleScreen.closedCount);
		assertFalse("water cannot be reached", BattleScreen.searchPath(centre(20), centre(15), centre(22), centre(15)));
		assertFalse(BattleScreen.pathFound);
	}

	static void stand(int tileX, int tileY) {
		// The camera is kept in 16.16 fixed point, hence the shift.
		BattleScreen.cameraFixedX = centre(tileX) << 16;
		BattleScreen.cameraFixedY = centre(tileY) << 16;
		BattleScreen.updateViewFromCamera();
	}

	static int value(int tileX, int tileY, boolean forPlayer) {
		// Game.call turns the 1 or 0 into a boolean parameter.
		return (Integer)Game.call(BattleScreen.class, "getTileValue", tileX, tileY, forPlayer ? 1 : 0);
	}

	@Test
	public void terrainSetsSpeedsAlertAndChaseRanges() {
		stand(3, 19);
		assertEquals("field, two scouts", 40, BattleScreen.getDetectionRange((byte)0));
		assertEquals(150, BattleScreen.getDetectionRange((byte)1));
		stand(30, 16);
		assertEquals("hills", 25, BattleScreen.getDetectionRange((byte)0));
		stand(12, 16);
		assertEquals("forest hides", -1, BattleScreen.getDetectionRange((byte)0));
		assertEquals(50, BattleScreen.getDetectionRange((byte)1));
		// Seven of type 3 shrink the ranges to their floors, 20 on the field and 10 on hills; the
		// count is put back to 2 afterwards.
		BattleScreen.unitCountsByType[3] = 7;
		stand(3, 19);
		assertEquals("alert range floor", 20, BattleScreen.getDetectionRange((byte)0));
		stand(30, 16);
		assertEquals(10, BattleScreen.getDetectionRange((byte)0));
		BattleScreen.unitCountsByType[3] = 2;
		assertEquals("road", 63, value(3, 9, true));
		assertEquals("forest, scouts help", 35, value(12, 16, true));
		assertEquals("groups in forest", 30, value(12, 16, false));
		assertEquals("burning", 17, value(40, 24, true));
		assertEquals("water", 0, value(22, 15, true));
		assertEquals("bridge", 63, value(22, 9, true));
	}

	@Test
	public void hitsWoundAndKillThenHealingAndCompaction() {
		// The two type-1 soldiers occupy slots 10 and 11.
		BattleScreen.setUnitCounts((byte)0, (byte)2, (byte)0, (byte)0, (byte)0);
		Game.call(BattleScreen.class, "applyDamage", -3, -1);
		assertEquals("one of two falls", 1, BattleScreen.unitCountsByType[1]);
		// Which of the two is hit is not fixed, so the fallen one is found as 21 minus the wounded
		// slot.
		int wounded = BattleScreen.soldierHealth[10] == 1 ? 10 : 11, fallen = 21 - wounded;
		assertEquals(1, BattleScreen.soldierHealth[wounded]);
		assertEquals(-1, BattleScreen.soldierHealth[fallen]);
		BattleScreen.healSoldiers(1, false);
		assertEquals("healed", 2, BattleScreen.soldierHealth[wounded]);
		assertEquals("not revived", -1, BattleScreen.soldierHealth[fallen]);
		// Healing with true also revives the fallen and restores the type count.
		BattleScreen.healSoldiers(1, true);
		assertEquals(2, BattleScreen.soldierHealth[fallen]);
		assertEquals(2, BattleScreen.unitCountsByType[1]);
		Game.call(BattleScreen.class, "applyDamage", -4, -1);
		assertFalse(BattleScreen.hasUnitsRemaining());
		BattleScreen.setUnitCounts((byte)0, (byte)3, (byte)0, (byte)0, (byte)0);
		// Slot 10 is dead while slots 11 and 12 live; compaction must move both living soldiers
		// forward and leave slot 12 at -2.
		BattleScreen.soldierHealth[10] = -1;
		BattleScreen.unitCountsByType[1] = 2;
		Game.call(BattleScreen.class, "setUnitSlots", -2);
		assertArrayEquals("living moved to the front", new byte[] {2, 2, -2}, new byte[] {BattleScreen.soldierHealth[10], BattleScreen.soldierHealth[11], BattleScreen.soldierHealth[12]});
		assertEquals(2, ((byte[])field("unitMaxCounts"))[1]);
	}

	static boolean inside(int x, int y, int unit) {
		return (Boolean)Game.call(BattleScreen.class, "isUnitInside", x, y, unit);
	}

	@Test
	public void triggerCirclesAndRectangles() {
		// Unit 0 on mission one is a circle around tile (44, 7): 19 pixels off is inside, 20 is
		// not.
		assertTrue(inside(centre(44) + 19, centre(7), 0));
		assertFalse("the radius is exclusive", inside(centre(44) + 20, centre(7), 0));
		load(33);
		// On mission two (chunk 33), unit 1 is a rectangle that reaches exactly 24 pixels from the
		// centre of tile (15, 9).
		assertTrue("rectangle edges are inclusive", inside(centre(15) + 24, centre(9) - 24, 1));
		assertFalse(inside(centre(15) + 25, centre(9), 1));
		((byte[])field("unitShape"))[1] = 2;
		assertFalse("other shapes never", inside(centre(15), centre(9), 1));
	}

	@Test
	public void stackedLevelsOffsetTheirIndices() {
		// Chunk 37 stacked on 32 must have its path, group and unit references shifted past the
		// first chunk's.
		load(32, 37);
		assertEquals(3, BattleScreen.pathCount);
		byte[] pathIndex = (byte[])field("groupPathIndex");
		assertEquals("second chunk's path 1", 2, pathIndex[2]);
		assertEquals("type 8 names the second chunk's group 1", 2, ((byte[])field("unitTarget"))[4]);
		byte[] commands = ((byte[][])field("unitCommands"))[4];
		assertArrayEquals("fires the second chunk's unit 2", new byte[] {0, 0, 1, 6}, new byte[] {commands[0], commands[1], commands[2], commands[3]});
		assertFalse("dormant", ((boolean[])field("groupAlive"))[2]);
		assertEquals("encounter slot past the groups", (byte)4, field("nextGroupSlot"));
		assertEquals("contact marker past the units", (byte)9, field("nextUnitIndex"));
		load(31);
		// Training (chunk 31) has group 0 with no respawns left.
		assertEquals("the first activation takes one respawn", 0, ((byte[])field("groupRespawns"))[0]);
		Game.call(BattleScreen.class, "activateGroup", 0);
		assertFalse("none left removes the group", ((boolean[])field("groupActive"))[0]);
	}

	@Test
	public void compassPrefersObjectivesByOrderThenGroupsThenWaypoints() {
		// On chunk 38 objectives come first in order, then groups by priority, then others.
		load(38);
		boolean[] active = (boolean[])field("unitActive");
		assertTrue(BattleScreen.findCompassTarget());
		assertEquals(centre(25), field("compassTargetX"));
		assertEquals(centre(9), field("compassTargetY"));
		active[0] = false;
		BattleScreen.findCompassTarget();
		assertEquals(centre(29), field("compassTargetY"));
		active[1] = false;
		BattleScreen.findCompassTarget();
		// Group targets lie 6 pixels below their tile centre.
		assertEquals("group with priority 0", centre(9) + 6, field("compassTargetY"));
		((byte[])field("groupPriority"))[0] = 100;
		BattleScreen.findCompassTarget();
		assertEquals("priority 100 is never chosen", centre(29) + 6, field("compassTargetY"));
		((boolean[])field("groupActive"))[1] = false;
		assertFalse(BattleScreen.findCompassTarget());
	}

	@Test
	public void missionEndsWonLostOrNotYet() {
		// Each finished check closes its result text through Game.closeMessage.
		assertFalse("objective left", BattleScreen.checkMissionEnd());
		assertFalse(BattleScreen.levelWon);
		((boolean[])field("unitActive"))[0] = false;
		assertTrue(BattleScreen.checkMissionEnd());
		assertTrue(BattleScreen.levelWon);
		assertEquals("Mission accomplished!", Game.closeMessage());
		BattleScreen.defeated = true;
		assertFalse("defeat wins over nothing left", BattleScreen.checkMissionEnd());
		assertEquals("Mission failed.", Game.closeMessage());
		assertTrue((Boolean)field("levelEnding"));
	}
}
