/*
 * Runs the map game and the battle screen: per-frame logic, input, drawing and level loading, all
 * kept in static state that every method shares. update drives one frame: in walking state it
 * moves the player and the view, moves groups along their order stacks and A* routes, fires
 * trigger units and animates tiles, while state 5 hands over to updateBattleScreen and updateBattle,
 * which trade fire between the army and one group. loadMapData must run before loadLevel, which
 * fills paths, groups and units; startLevel then prepares the reserved encounter slots. Map tiles
 * go into a wrapping back buffer that scrolls by repainting only the newly exposed strips, and
 * paint lays sprites over that buffer every frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Widget whose instance methods update, paint, keyPressed and keyReleased are the entry points;
 * everything else is static, so only one set of battle screen state exists at a time.
 */
public final class BattleScreen extends Widget {
    /**
     * Screen mode read by update, paint and the key handlers: 0 does nothing, 1 walks the map, 2
     * moves the aiming cursor, 3 flies the frame-221 sprite, 4 plays the three staggered blasts, 5
     * runs the battle.
     */
    public static byte gameState;
    /**
     * Starts true, so nothing updates, paints or reacts to keys until a caller clears it; key 5
     * sets it again.
     */
    public static boolean paused = true;
    /**
     * Set by a type-11 trigger; the next update clears it, drops gameState to 0 and posts event
     * 16.
     */
    public static boolean battleRequested = false;
    public static final int[] explosionFrames = {249, 248, 278, 279, 280, 281, 282, 283, 284, 285};
    public static final int[] smokeFrames = {369, 370, 371};
    /**
     * 900 ms split over ten frames gives 90 ms each, so a blast clock below 900 divided by this
     * indexes frames 0 to 9.
     */
    public static final int explosionFrameDuration = 900 / explosionFrames.length;
    /**
     * Army soldiers, ten slots per type at type*10+slot. A positive value is the soldier's health,
     * -1 marks one who fell in battle and can still be revived by healSoldiers, 0 an unused slot
     * after setUnitSlots(-1), and -2 a slot emptied by setUnitSlots(-2).
     */
    public static byte[] soldierHealth = new byte[50];
    /**
     * Living soldiers per type; applyHits and healSoldiers keep it in step with soldierHealth, and
     * getUnitPower, hasUnitsRemaining and the terrain bonuses read it.
     */
    public static byte[] unitCountsByType = new byte[5];
    /**
     * Number of slots in use per type; slot searches in applyHits and healSoldiers wrap modulo this,
     * and setUnitSlots(-2) recounts it as the living soldiers.
     */
    public static byte[] unitMaxCounts = new byte[5];
    /**
     * Full health per army type, restored by setUnitSlots(-1) and healSoldiers.
     */
    public static final byte[] maxSoldierHealth = {2, 2, 2, 2, 2};
    /**
     * Result of the last getUnitPower call for the army's side.
     */
    public static int playerPower;
    /**
     * Walk cycle rate per terrain type, indexed by the terrain type under the player.
     */
    public static final byte[] walkAnimSpeeds = {50, 50, 100, 120, 50, 50, 100, 50, 100};
    /**
     * Held directions as bits: 1 up, 2 down, 4 left, 8 right, matching how moveCursor and
     * updateMovement move along the axes; the diagonal keys set two bits at once.
     */
    public static int keyState = 0;
    public static final int viewWidth = Widget.screenWidth;
    public static final int viewHeight = Widget.screenHeight;
    /**
     * Half the screen size; the visible rectangle in world pixels is the view center minus and
     * plus these.
     */
    public static final int halfViewWidth = viewWidth >> 1;
    public static final int halfViewHeight = viewHeight >> 1;
    /**
     * Screen size rounded up to an even number, so it always equals twice halfBufferWidth; a
     * 175-pixel screen gives a 176-pixel buffer and a half of 88. paintTiles relies on that
     * equality to cover the screen with at most four pieces.
     */
    public static final int bufferWidth = Widget.screenWidth + 1 >> 1 << 1;
    public static final int bufferHeight = Widget.screenHeight + 1 >> 1 << 1;
    /**
     * Half of the back-buffer size; the area the buffer holds is the view
     * center plus or minus these values.
     */
    public static final int halfBufferWidth = Widget.screenWidth + 1 >> 1;
    public static final int halfBufferHeight = Widget.screenHeight + 1 >> 1;
    /**
     * Map tile size in pixels, read from the map data; tiles are square since tileHeight copies
     * it.
     */
    public static int tileWidth;
    public static int tileHeight;
    /**
     * Offset of a tile's center, added to tile index times tile size to get its center pixel.
     */
    public static int tileCenterX;
    public static int tileCenterY;
    /**
     * Map size in tiles; every tile lookup checks its bounds against these first.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Ground layer, row-major with mapCols entries per row; values are read through toUnsigned,
     * and 255 means no tile.
     */
    public static byte[] groundTiles;
    /**
     * Overlay layer drawn over the ground; where it holds a classified tile, that tile wins in
     * getTileType and getTileValue.
     */
    public static byte[] overlayTiles;
    // player position in pixels and in 16.16 fixed point
    public static int cameraX;
    public static int cameraY;
    public static int cameraFixedX;
    public static int cameraFixedY;
    /**
     * Tile containing the camera point itself, not the feet point that updateMovement tests.
     */
    public static int cameraTileX;
    public static int cameraTileY;
    /**
     * Last tile the player's feet entered while walking; endBattle puts the player back on its
     * center when a battle is left undecided.
     */
    public static int lastTileX;
    public static int lastTileY;
    /**
     * View center in world pixels: the camera point clamped by clampCamera so the view never runs
     * past the map edge.
     */
    public static int viewCenterX;
    public static int viewCenterY;
    /**
     * 16.16 x of a point 30 pixels past the right screen edge; the state-3 sprite crossing it
     * starts the blasts.
     */
    private static final int strikeEndX = viewWidth + 30 << 16;
    /**
     * Air strikes left and their initial total, shown as left/total while aiming; each strike
     * takes one, and applyHits may drop one as type-2 soldiers fall.
     */
    private static int strikesLeft;
    private static int strikesTotal;
    private static String statusText;
    /**
     * Aiming cursor in 16.16 screen coordinates, kept on screen by moveCursor.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * 16.16 screen position of the sprite flown in state 3.
     */
    private static int strikeX;
    private static int strikeY;
    /**
     * Three blast points as x,y pairs: first tile coordinates, then converted in place to
     * tile-center pixels.
     */
    private static int[] blastPoints = new int[6];
    /**
     * Per-blast clocks in ms, started negative so the three blasts begin 0, 500 and 1000 ms apart.
     */
    private static int[] blastTimers = new int[3];
    /**
     * Distance of the cursor's corner frames from the cursor point, stepped every 100 ms so the
     * cursor pulses.
     */
    private static final byte[] cursorPulse = {8, 8, 8, 7, 6, 5, 6, 7};
    /**
     * Vertical bob in pixels for player frame 112, stepped every 100 ms.
     */
    private static final byte[] bobOffsets;
    /**
     * A* open list: up to 50 entries of four ints (cell, cost, estimate, parent cell), cells
     * packed as x<<16|y in tile units.
     */
    public static int[] openList;
    public static int openCount;
    /**
     * A* closed list in the same layout; it outlives searchPath so countPathSteps and buildPathTo
     * can follow its parent links.
     */
    public static int[] closedList;
    public static int closedCount;
    /**
     * Whether the last searchPath reached the goal cell.
     */
    public static boolean pathFound;
    public static Random random;
    /**
     * Largest tile weight in the map data; paint divides the walk animation clock by it.
     */
    public static int maxTileValue;
    /**
     * Movement value per tile id, taken from the weight of the class the tile belongs to.
     */
    public static byte[] tileWeight;
    /**
     * Class number per tile id, counted from 1 in load order; 0 means no class, and lookups then
     * fall back from the overlay to the ground.
     */
    public static byte[] tileType;
    /**
     * Milliseconds since startLevel or startBattle; animations take their phase from it, and
     * several updates compare it before and after adding elapsed to detect period boundaries.
     */
    public static int gameTime;
    /**
     * 16.16 horizontal offset of the strength badge from the player, easing toward facingTarget,
     * which is plus or minus 13 pixels (851968 = 13<<16).
     */
    private static int facingOffset;
    private static int facingTarget;
    /**
     * Direction of the last released key (0 up, 1 down, 2 left, 3 right); it picks the idle frame
     * in paint.
     */
    private static byte lastKey;
    /**
     * Frame ids of the four-step walk cycles, indexed by the walk clock modulo their length.
     */
    private static final int[] walkUpFrames;
    private static final int[] walkDownFrames;
    public static final int[] walkLeftFrames;
    public static final int[] walkRightFrames;
    /**
     * Frame chosen while walking, reused unchanged while other map states are shown.
     */
    private static int playerFrame;
    /**
     * Blocking segments, four signed bytes each (x1, y1, x2, y2 relative to the tile's top left);
     * getShapeOffset returns offsets into it.
     */
    private static byte[] blockShapes;
    /**
     * Tile id to shape index, -1 when the tile has no blocking segment.
     */
    private static byte[] tileShapeIndex;
    /**
     * Result flags; a set defeated flag makes checkMissionEnd report a loss.
     */
    public static boolean levelWon;
    public static boolean defeated;
    /**
     * Set once a result message is shown; the next update posts event 18 for a win or 17 for a
     * loss.
     */
    private static boolean levelEnding;
    /**
     * Milliseconds until the next checkMissionEnd call; -1 means none pending.
     */
    private static int endCheckTimer;
    /**
     * World pixel position of the compass target and whether it is on screen, filled by
     * findCompassTarget.
     */
    private static int compassTargetX;
    private static int compassTargetY;
    private static boolean targetInView;
    /**
     * Tile animation as (from, to) pairs; animateTiles applies only the first match, so each chain
     * cycles through three ids.
     */
    private static final int[] smokeRemap;
    /**
     * Frame sequence for ambient effects as (from, to) pairs, ending in 0, which frees the slot.
     */
    private static final int[] fireRemap;
    /**
     * Ten ambient effect slots of three ints (frame, x, y) in world pixels; frame 0 marks a free
     * slot.
     */
    private static int[] fireSpawnMap;
    /**
     * Five ints per entry: tile id, x range, y range, base x, base y, telling where on that tile
     * an effect may appear.
     */
    private static final int[] fireSpawnTable;
    /**
     * Capacity of the path tables; it has to be set in the static block before paths and pathOpen
     * are sized from it.
     */
    public static int groupCount;
    /**
     * Patrol paths with points packed as x<<16|y in world pixels.
     */
    public static int[][] paths;
    /**
     * Per path point, false once closePathAt has closed it; patrolling groups turn around there.
     */
    public static boolean[][] pathOpen;
    public static int pathCount;
    /**
     * Units, paths and groups already taken by earlier loadLevel calls; indices in level data are
     * relative and get these added, so several level chunks can stack. groupBase holds the first
     * free group slot.
     */
    private static byte unitOffset;
    private static byte pathBase;
    private static byte groupBase;
    /**
     * Reserved group slot just past the loaded groups, reused for random encounters.
     */
    private static byte nextGroupSlot;
    /**
     * Reserved unit slot for the contact marker that updateContactMarker keeps on the nearest group.
     */
    private static byte nextUnitIndex;
    /**
     * Unit slot for the unit a type-6 trigger drops.
     */
    private static byte nextSpawnIndex;
    /**
     * Ring of 30 crater positions packed as x<<16|y, 0 when empty.
     */
    private static int[] markerPositions;
    private static int markerIndex;
    /**
     * Indexed by whole degrees 0 to 359; paintBattle reads index angle + 90 to get the cosine.
     */
    private static short[] sinTable;
    /**
     * Enables random encounters on terrain type 1.
     */
    public static boolean autoSpawn;
    public static int score;
    /**
     * Back buffer the size of the screen rounded to even sizes; world pixel (x, y) is stored at (x
     * mod bufferWidth, y mod bufferHeight), so scrolling needs only the newly exposed strips
     * repainted.
     */
    public static Image bufferImage;
    public static Graphics graphicsBuffer;
    /**
     * Forces ensureBuffer to repaint the whole buffer once.
     */
    public static boolean needsRedraw;
    /**
     * Set when the player changes tile or tiles are destroyed; updateChasePaths then re-plans
     * chasing groups, one per update.
     */
    private static boolean scanPending;
    /**
     * Round-robin window of group slots still to scan, start inclusive and end exclusive.
     */
    private static int scanStart;
    private static int scanEnd;
    private static final int[] fireFrames;
    private static final int[] flameFrames;
    /**
     * Progress through each key sequence; a key that does not match resets that sequence to its
     * start.
     */
    private static byte clearSeqPos;
    private static byte unlockSeqPos;
    private static byte blastSeqPos;
    private static byte codeSeqPos;
    /**
     * Code entry: 0 off, 1 and 2 while digits are read, 3 applies the code.
     */
    private static byte codeState;
    /**
     * Digits read so far, most significant first.
     */
    private static int enteredCode;
    /**
     * Multiplier on the army's power in getUnitPower; 1 unless the blast sequence sets 50.
     */
    private static int powerMultiplier;
    /**
     * Key codes that must be pressed in this order.
     */
    private static final byte[] clearSequence;
    private static final byte[] unlockSequence;
    private static final byte[] blastSequence;
    private static final byte[] codeSequence;
    /**
     * Key code of each digit, the index being the digit's value.
     */
    private static final byte[] digitKeys;
    /**
     * Phase frames of the sparks rising from destroyed tiles; -1 phases draw nothing.
     */
    private static final int[] sparkFrames;
    /**
     * Ring of 32 spark sources packed as x<<16|y, with per-source clock offsets in sparkTimers.
     */
    private static int[] sparkPositions;
    private static int[] sparkTimers;
    private static int sparkIndex;
    /**
     * One drifting sprite: position in 24.8 fixed point, and a height of 45 to 54 pixels between
     * its shadow (frame 422) and its top (frame 421).
     */
    private static int[] hoverX;
    private static int[] hoverY;
    private static int[] hoverHeight;
    /**
     * Drift speed of the hover sprite in 1/256 pixel per 100 ms; its magnitude stays between 256
     * and 512 and its sign picks the direction.
     */
    private static int hoverSpeed;
    /**
     * Enemy soldiers destroyed, counted from blasts and battles.
     */
    public static int kills;
    /**
     * Group being fought in the current battle.
     */
    private static int battleGroup;
    /**
     * 0 means the aim shifts are lifted once battleTime reaches 2000 ms.
     */
    private static byte ambushFlag;
    /**
     * Right shift applied to that side's fire when damage is computed; 1 halves it.
     */
    private static byte playerAimShift;
    private static byte enemyAimShift;
    /**
     * 0 draws a new random enemy fire target; 1 moves enemyFire toward it.
     */
    private static byte enemyAimState;
    /**
     * Enemy fire target and level, 16.16, kept below the enemy's power; enemyFireStep is the
     * signed change per 200 ms.
     */
    private static int enemyFireTarget;
    private static int enemyFire;
    private static int enemyFireStep;
    /**
     * Battle stance: 0 neutral, 1 chosen by the right key, 2 by the left key; it sets the army's
     * fire target and damage rule in updateBattle.
     */
    private static byte battleMode;
    /**
     * Army fire target and level, 16.16, limited by the army's power; playerFireStep is the change
     * per 100 ms.
     */
    private static int playerFireTarget;
    private static int playerFire;
    private static int playerFireStep;
    /**
     * Battle clocks in ms; updateBattle counts the period boundaries crossed between their old and
     * new values.
     */
    private static int battleTime;
    private static int fireTime;
    /**
     * Milliseconds stance 1 has held full fire; at 1500 it falls back to neutral.
     */
    private static int holdTimer;
    /**
     * Milliseconds built up in stance 2 against a persistent group; reaching 4000 ends the battle.
     */
    public static int chargeTime;
    public static boolean battleRunning;
    /**
     * 0 while the battle runs; a positive value counts down to resolving it.
     */
    private static int battleEndTimer;
    /**
     * x,y pairs per army type for the icon and for the start of its health marks.
     */
    private static int[] playerIconPositions;
    private static int[] playerBarPositions;
    /**
     * Current frame per army icon, -1 for types not present; playerIconBaseFrames gives each
     * icon's idle frame.
     */
    private static int[] playerIconFrames;
    private static int[] playerIconBaseFrames;
    /**
     * Per-icon countdown to the next animation step, 150 ms apart.
     */
    private static int[] playerIconTimers;
    /**
     * Same as the army icon arrays, for the three enemy types.
     */
    private static int[] enemyIconPositions;
    private static int[] enemyBarPositions;
    private static int[] enemyIconFrames;
    private static int[] enemyIconBaseFrames;
    private static int[] enemyIconTimers;
    /**
     * Frame each icon jumps to when its type takes a hit.
     */
    private static int[] playerHitFrames;
    private static int[] enemyHitFrames;
    /**
     * Milliseconds each fallen enemy's health mark stays visible, reset to 2000 by startBattle.
     */
    private static short[] enemyDeathTimers;
    /**
     * Icon animation as (frame, next) pairs; a pair whose two entries match is an idle frame.
     */
    private static final int[] enemyAnimTable;
    private static final int[] playerAnimTable;
    /**
     * Column of road frames down the middle of the battle background.
     */
    private static int[] roadTiles;
    /**
     * Battle background grid, one column and one row more than the screen needs so partial tiles
     * at the edges are covered.
     */
    private static int sceneryCols;
    private static int sceneryRows;
    /**
     * Frame per background cell, stored as signed bytes and read back with toUnsigned.
     */
    private static byte[] sceneryTiles;
    /**
     * Cells already claimed by placeSceneryBlocks, so blocks never overlap.
     */
    private static boolean[] sceneryClaimed;
    private static final int[] sceneryTileA;
    private static final int[] sceneryTileB;
    private static final int[] sceneryTileC;
    private static final int[] sceneryTileD;
    private static final int[] sceneryTileF;
    private static final int[] sceneryEdgeA;
    private static final int[] sceneryEdgeB;
    /**
     * Two possible successor indices for each index in placeSceneryColumn, chosen by a random bit.
     */
    private static final byte[] randomWalkTable;
    /**
     * Particle burst that runs after the enemy's last type-2 soldier falls; it delays the battle
     * result.
     */
    private static boolean smokeBurst;
    /**
     * Single puff shown for 600 ms when a type-2 enemy is hit but survives.
     */
    private static boolean hitFlash;
    private static int burstTime;
    /**
     * 42 particle clocks in ms: negative while waiting to appear, 0 to 599 while visible;
     * particlePositions holds x,y pairs.
     */
    private static int[] particleTimers;
    private static int[] particlePositions;
    private static final int[] particleFrames;
    /**
     * Dial angle in 16.16 degrees: 90 is center (5898240 = 90<<16), stance 1 moves it toward 0 and
     * stance 2 toward 180; viewAngleTarget is where it is heading.
     */
    private static int viewAngle;
    private static int viewAngleTarget;
    private static final int[] blinkFramesA;
    private static final int[] blinkFramesB;
    /**
     * Score added for beating the battle group, at least 5 for persistent groups and 3 for others.
     */
    private static int battleReward;
    /**
     * Full health per enemy type.
     */
    private static final byte[] enemyMaxHealth;
    /**
     * Enemy soldiers, 30 slots per type at type*30+slot, using the same health codes as
     * soldierHealth.
     */
    private static byte[] enemyHealth;
    /**
     * Living enemy soldiers per type in the current battle; side 1 in getUnitPower.
     */
    private static byte[] enemyCounts;
    /**
     * Set by startBattle; paintBattle draws nothing until then.
     */
    public static boolean battleReady;
    /**
     * Whether the battle background already sits in the back buffer.
     */
    public static boolean bufferDrawn;
    /**
     * Makes the next battle update show message 35 and do nothing else.
     */
    public static boolean battleHintPending;
    /**
     * Milliseconds until held battle keys are released, -1 while a key is down.
     */
    private static int keyHoldTimer;
    /**
     * Trigger units, 65 slots; unitType selects how loadLevel reads them, what triggerUnitAction
     * does and how paintUnits draws them.
     */
    private static byte[] unitType;
    private static byte[] unitSubtype;
    /**
     * unitActive marks a slot in use, unitAwake lets it trigger and be drawn, unitDelayed makes it
     * wait for unitTimer.
     */
    private static boolean[] unitActive;
    private static boolean[] unitAwake;
    private static boolean[] unitDelayed;
    /**
     * On screen, and within 40 pixels of it; refreshed by updateVisibility.
     */
    private static boolean[] unitInView;
    private static boolean[] unitNearView;
    /**
     * Triggers left before the unit deactivates; values of 0 or below never count down.
     */
    private static byte[] unitUses;
    /**
     * Delay in ms while unitDelayed.
     */
    private static short[] unitTimer;
    /**
     * Nonzero marks a mission objective; unitObjectiveOrder ranks objectives for the compass,
     * lowest first.
     */
    private static byte[] unitObjective;
    private static byte[] unitObjectiveOrder;
    /**
     * What fires the unit: bit 1 the player inside, bit 2 a group inside, bit 4 every update once
     * its delay ends, bit 8 a blast centered inside.
     */
    private static byte[] unitTriggerFlags;
    /**
     * 0 is a circle of radius unitRange, 1 a rectangle unitRange wide and unitHeight tall, both
     * centered on the unit.
     */
    private static byte[] unitShape;
    /**
     * Unit position in 16.16 world pixels.
     */
    private static int[] unitX;
    private static int[] unitY;
    private static short[] unitRange;
    private static short[] unitHeight;
    /**
     * Group slot a unit refers to (types 4, 8 and 11).
     */
    private static byte[] unitTarget;
    /**
     * Three counted lists of unit slots: units to put to sleep, to wake, and to trigger in turn.
     */
    private static byte[][] unitCommands;
    /**
     * Data that depends on type: a 16.16 target point for type 7, a packed blast point and its
     * draw clock for type 4, a heal count for type 1, the fall start and landing height for a
     * dropped unit.
     */
    private static int[] unitAnchorX;
    private static int[] unitAnchorY;
    /**
     * Value that depends on type: re-arm delay for type 1, message id for type 5, sway clock for a
     * dropped unit.
     */
    private static short[] unitParam;
    /**
     * (from, to) tile pairs applied by destroyTile.
     */
    private static final int[] rubbleRemap;
    /**
     * Looping effect frames drawn over objective units.
     */
    private static final int[] unitEffectFrames;
    /**
     * Order stack per group, up to 8 deep, with groupOrderIndex pointing at the current order; the
     * codes are listed above moveGroup.
     */
    private static byte[][] groupOrders;
    private static byte[] groupOrderIndex;
    /**
     * 0 for moving groups; loadLevel makes any other type stationary, and paintGroups draws types
     * 0, 1 and the rest differently.
     */
    private static byte[] groupType;
    /**
     * Soldier counts per enemy type in the group.
     */
    private static byte[][] groupSquads;
    /**
     * groupActive marks a slot in use, groupWaiting freezes it until groupTimer runs out,
     * groupAlive puts it on the map able to act, groupDying holds it off the map until its timer
     * runs out.
     */
    private static boolean[] groupActive;
    private static boolean[] groupWaiting;
    private static boolean[] groupAlive;
    private static boolean[] groupDying;
    /**
     * On screen, and within 40 pixels of it; refreshed by updateVisibility.
     */
    private static boolean[] groupInView;
    private static boolean[] groupNearView;
    /**
     * True until the group's first activateGroup call, which then skips the group's trigger.
     */
    private static boolean[] groupNewlySpawned;
    /**
     * Direction of the last horizontal move, choosing the drawn frame.
     */
    private static boolean[] groupFacingLeft;
    /**
     * True for groups loaded from level data, false for random encounters; it decides how a won
     * battle removes the group, the reward base, whether stance 2 builds chargeTime, and whether
     * paintGroups draws it.
     */
    private static boolean[] groupPersistent;
    /**
     * Currently chasing the player; attackerCount counts these.
     */
    private static boolean[] groupAttacking;
    public static byte attackerCount;
    /**
     * Millisecond countdown for groupWaiting and groupDying.
     */
    private static short[] groupTimer;
    /**
     * Patrol path slot, position on it, and flags: bit 1 moving forward, bit 2 backward, bit 4
     * rest at the end instead of looping.
     */
    private static byte[] groupPathIndex;
    private static byte[] groupPathPos;
    private static byte[] groupPathFlags;
    /**
     * Up to 32 waypoints from buildPathTo, packed as x<<16|y in world pixels, with the current
     * step and the length in use.
     */
    private static int[][] groupRoute;
    private static byte[] groupRouteStep;
    private static byte[] groupRouteLength;
    /**
     * Destination of a type-7 order, in world pixels.
     */
    private static short[] groupTargetX;
    private static short[] groupTargetY;
    /**
     * Unit slot fired each time the group respawns, -1 for none.
     */
    private static byte[] groupTrigger;
    /**
     * Respawn position in 16.16 world pixels.
     */
    private static int[] groupHomeX;
    private static int[] groupHomeY;
    /**
     * Path position restored on respawn.
     */
    private static byte[] groupStartPos;
    /**
     * Respawns left; 0 removes the group when it is next activated, and negative values never
     * count down.
     */
    private static byte[] groupRespawns;
    /**
     * Resting spot in world pixels, returned to after a chase.
     */
    private static short[] groupRestX;
    private static short[] groupRestY;
    /**
     * Group position in 16.16 world pixels.
     */
    private static int[] groupX;
    private static int[] groupY;
    /**
     * Compass rank, lower first; -1 leaves the group out.
     */
    private static byte[] groupPriority;

    static {
        bobOffsets = new byte[]{0, 1, 2, 3, 3, 3, 2, 1};
        openList = new int[200];
        closedList = new int[200];
        pathFound = false;
        random = new Random();
        tileWeight = new byte[256];
        tileType = new byte[256];
        lastKey = 1;
        walkUpFrames = new int[]{256, 257, 256, 258};
        walkDownFrames = new int[]{259, 260, 259, 261};
        walkLeftFrames = new int[]{419, 418, 417, 416};
        walkRightFrames = new int[]{411, 412, 413, 414};
        tileShapeIndex = new byte[256];
        smokeRemap = new int[]{134, 135, 135, 136, 136, 134, 139, 137, 137, 138, 138, 139};
        fireRemap = new int[]{225, 224, 224, 223, 223, 0};
        fireSpawnMap = new int[30];
        fireSpawnTable = new int[]{139, 20, 10, 10, 10, 137, 20, 10, 10, 10, 138, 20, 10, 10, 10, 25, 10, 20, 10, 10,
                26, 10, 20, 10, 10, 27, 20, 10, 10, 10, 28, 20, 10, 10, 10, 29, 1, 1, 8, 13, 30, 1, 1, 12, 7, 31, 1, 1,
                13, 12, 32, 1, 1, 7, 7, 33, 1, 1, 10, 10, 34, 1, 1, 10, 10, 36, 1, 1, 2, 2, 38, 1, 1, 1, 9, 39, 1, 1, 12,
                9, 40, 1, 1, 15, 8, 41, 1, 1, 8, 17, 42, 1, 1, 16, 12, 43, 1, 1, 4, 9, 44, 1, 1, 11, 2, 45, 1, 1, 7, 11,
                45, 1, 1, 17, 16, 131, 1, 1, 18, 18, 132, 1, 1, 1, 18};
        // Must be assigned before the next two lines, which size the path tables from it.
        groupCount = 38;
        paths = new int[groupCount][];
        pathOpen = new boolean[groupCount][];
        pathCount = 0;
        markerPositions = new int[30];
        sinTable = new short[360];
        bufferImage = null;
        graphicsBuffer = null;
        needsRedraw = false;
        fireFrames = new int[]{275, 276, 277};
        flameFrames = new int[]{295, 296, 297, 298};
        clearSequence = new byte[]{1, 1, 2, 2, 3, 4, 3, 4};
        unlockSequence = new byte[]{11, 13, 14, 16, 17, 19};
        blastSequence = new byte[]{17, 17, 17, 12, 16, 12, 12, 16, 16, 16};
        codeSequence = new byte[]{1, 1, 2, 2, 3, 4};
        digitKeys = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        sparkFrames = new int[]{-1, -1, -1, -1, -1, 309, 308, 307, 310, 307, 308, 309};
        sparkPositions = new int[32];
        sparkTimers = new int[32];
        hoverX = new int[1];
        hoverY = new int[1];
        hoverHeight = new int[1];
        playerIconPositions = new int[10];
        playerBarPositions = new int[10];
        playerIconFrames = new int[5];
        playerIconBaseFrames = new int[]{311, 318, 340, 348, 325};
        playerIconTimers = new int[5];
        enemyIconPositions = new int[6];
        enemyBarPositions = new int[6];
        enemyIconFrames = new int[3];
        enemyIconBaseFrames = new int[]{354, 336, 324};
        enemyIconTimers = new int[3];
        playerHitFrames = new int[]{315, 321, 345, 351, 329};
        enemyHitFrames = new int[]{358, 337, 324};
        enemyDeathTimers = new short[90];
        enemyAnimTable = new int[]{354, 354, 355, 356, 356, 357, 357, 354, 358, 359, 359, 360, 360, 354, 336, 336, 332,
                333, 333, 334, 334, 335, 335, 336, 337, 338, 338, 339, 339, 336, 324, 324, 366, 367, 367, 368, 368, 324,
                365, 365};
        playerAnimTable = new int[]{311, 311, 312, 313, 313, 314, 314, 311, 315, 316, 316, 317, 317, 311, 318, 318, 319,
                320, 320, 318, 321, 322, 322, 323, 323, 318, 340, 340, 341, 342, 342, 343, 343, 340, 345, 346, 346, 347,
                347, 340, 325, 325, 326, 327, 327, 328, 328, 325, 329, 330, 330, 331, 331, 325, 348, 348, 349, 350, 350,
                348, 351, 352, 352, 353, 353, 348};
        sceneryTileA = new int[]{146, 174, 176, 175};
        sceneryTileB = new int[]{150, 151, 152, 207, 206};
        sceneryTileC = new int[]{148, 198, 199, 200};
        sceneryTileD = new int[]{160, 161, 163, 164};
        sceneryTileF = new int[]{160, 162, 161, 166, 217, 167, 163, 165, 164};
        sceneryEdgeA = new int[]{181, 180, 182, 0};
        sceneryEdgeB = new int[]{187, 188, 186, 0};
        randomWalkTable = new byte[]{0, 2, 0, 2, 1, 3, 1, 1};
        particleTimers = new int[42];
        particlePositions = new int[84];
        particleFrames = new int[]{369, 370, 371};
        blinkFramesA = new int[]{380, 379, 378};
        blinkFramesB = new int[]{378, 379, 380};
        enemyMaxHealth = new byte[]{2, 2, 3};
        enemyHealth = new byte[90];
        enemyCounts = new byte[3];
        bufferDrawn = false;
        unitType = new byte[65];
        unitSubtype = new byte[65];
        unitActive = new boolean[65];
        unitAwake = new boolean[65];
        unitDelayed = new boolean[65];
        unitInView = new boolean[65];
        unitNearView = new boolean[65];
        unitUses = new byte[65];
        unitTimer = new short[65];
        unitObjective = new byte[65];
        unitObjectiveOrder = new byte[65];
        unitTriggerFlags = new byte[65];
        unitShape = new byte[65];
        unitX = new int[65];
        unitY = new int[65];
        unitRange = new short[65];
        unitHeight = new short[65];
        unitTarget = new byte[65];
        unitCommands = new byte[65][15];
        unitAnchorX = new int[65];
        unitAnchorY = new int[65];
        unitParam = new short[65];
        rubbleRemap = new int[]{50, 117, 53, 114, 54, 115, 52, 113, 51, 116, 49, 118, 24, 119, 86, 122, 87, 123, 88, 124,
                56, 120, 90, 126, 89, 125, 91, 127, 57, 121, 93, 129, 92, 128, 94, 130};
        unitEffectFrames = new int[]{268, 269, 270, 271};
        groupOrders = new byte[38][8];
        groupOrderIndex = new byte[38];
        groupType = new byte[38];
        groupSquads = new byte[38][3];
        groupActive = new boolean[38];
        groupWaiting = new boolean[38];
        groupAlive = new boolean[38];
        groupDying = new boolean[38];
        groupInView = new boolean[38];
        groupNearView = new boolean[38];
        groupNewlySpawned = new boolean[38];
        groupFacingLeft = new boolean[38];
        groupPersistent = new boolean[38];
        groupAttacking = new boolean[38];
        attackerCount = 0;
        groupTimer = new short[38];
        groupPathIndex = new byte[38];
        groupPathPos = new byte[38];
        groupPathFlags = new byte[38];
        groupRoute = new int[38][32];
        groupRouteStep = new byte[38];
        groupRouteLength = new byte[38];
        groupTargetX = new short[38];
        groupTargetY = new short[38];
        groupTrigger = new byte[38];
        groupHomeX = new int[38];
        groupHomeY = new int[38];
        groupStartPos = new byte[38];
        groupRespawns = new byte[38];
        groupRestX = new short[38];
        groupRestY = new short[38];
        groupX = new int[38];
        groupY = new int[38];
        groupPriority = new byte[38];
    }

    /**
     * Refills sinTable on every construction; paintBattle and updateUnit read it, so an instance
     * must exist before they run.
     */
    public BattleScreen() {
        initSinTable();
    }

    // fills the sine table (scaled by 360) with a simple oscillator
    private static void initSinTable() {
        // position follows about 20520 times the sine and the stored accel = position/57 about 360
        // times it; index 0 stores 0, index 1 stores 360/57 = 6 and index 2 stores 719/57 = 12,
        // close to 360·sin 2° ≈ 12.6, and the step of 1/57 gives a period of about 358 entries.
        int velocity = 20520;
        int index = 0;
        int position = 0;
        while (index < 360) {
            int accel = position / 57;
            velocity -= accel;
            position += velocity / 57;
            sinTable[index++] = (short) accel;
        }
    }

    /**
     * Empties all level content so the next loadLevel starts again from slot 0: units lose their
     * command lists and objectives, groups and paths are dropped, the crater and spark rings are
     * cleared and the stacking bases return to 0.
     */
    public static final void resetLevel() {
        groundTiles = null;
        overlayTiles = null;
        for (int unit = 0; unit < 65; unit++) {
            unitCommands[unit][0] = 0;
            unitCommands[unit][1] = 0;
            unitCommands[unit][2] = 0;
            unitActive[unit] = false;
            unitObjective[unit] = 0;
            unitObjectiveOrder[unit] = -1;
            unitTarget[unit] = -1;
        }
        for (int group = 0; group < 38; group++) {
            groupActive[group] = false;
        }
        pathCount = 0;
        for (int n = 0; n < groupCount; n++) {
            paths[n] = null;
            pathOpen[n] = null;
        }
        markerIndex = 0;
        for (int n = 0; n < 30; n++) {
            markerPositions[n] = 0;
        }
        sparkIndex = 0;
        for (int n = 0; n < 32; n++) {
            sparkPositions[n] = 0;
        }
        unitOffset = 0;
        pathBase = 0;
        groupBase = 0;
        // Asks for a collection after the layers and path arrays were dropped.
        System.gc();
    }

    /**
     * Resets the per-level counters, then prepares the reserved encounter group and contact-marker
     * unit that loadLevel left free and places the hover sprite. Call it after loadLevel, whose
     * slot counters and camera position it uses.
     */
    public static final void startLevel() {
        gameTime = 0;
        defeated = false;
        levelWon = false;
        levelEnding = false;
        endCheckTimer = -1;
        score = 0;
        attackerCount = 0;
        kills = 0;
        // The badge starts 13 pixels to the right (851968 = 13<<16).
        facingOffset = 851968;
        facingTarget = 851968;
        lastTileX = cameraTileX;
        lastTileY = cameraTileY;
        // Sets the view center from the loaded camera position, clamped to the map.
        clampCamera(cameraX, cameraY);
        // The encounter slot starts empty and resting (order 3); checkRandomEncounter fills in its
        // squads and position later.
        byte group = nextGroupSlot;
        groupType[group] = 0;
        groupRespawns[group] = 0;
        groupPriority[group] = -1;
        groupTrigger[group] = -1;
        groupAlive[group] = false;
        groupPersistent[group] = false;
        groupActive[group] = false;
        groupNewlySpawned[group] = false;
        groupDying[group] = false;
        groupInView[group] = false;
        groupNearView[group] = false;
        groupOrders[group][0] = 3;
        groupOrderIndex[group] = 0;
        groupPathIndex[group] = -1;
        // The marker is a type-11 unit fired when the player is inside it (flag 1); updateContactMarker
        // moves it onto the nearest group, so touching a group starts a battle. Uses of -1 never
        // run out.
        byte marker = nextUnitIndex;
        unitTarget[marker] = -1;
        unitShape[marker] = 0;
        unitType[marker] = 11;
        unitTriggerFlags[marker] = 1;
        unitObjective[marker] = 0;
        unitUses[marker] = -1;
        unitActive[marker] = false;
        unitAwake[marker] = false;
        unitDelayed[marker] = false;
        unitX[marker] = 0;
        unitY[marker] = 0;
        unitCommands[marker][0] = 0;
        unitCommands[marker][1] = 0;
        unitCommands[marker][2] = 0;
        // scanEnd 37 lets the first scan cover slots 0 to 36.
        scanPending = false;
        scanStart = 0;
        scanEnd = 37;
        clearSeqPos = 0;
        unlockSeqPos = 0;
        blastSeqPos = 0;
        codeSeqPos = 0;
        codeState = 0;
        powerMultiplier = 1;
        // Drift speed magnitude 256 to 511 with a random sign.
        hoverSpeed = (random.nextInt() >>> 1) % 256 + 256;
        if ((random.nextInt() & 1) == 0) {
            hoverSpeed *= -1;
        }
        // Parks the hover sprite far away so the spacing test below accepts the first placement.
        for (int n = 0; n < 1; n++) {
            hoverX[n] = -1000;
            hoverY[n] = -1000;
        }
        int placed = 0;
        for (int n = 0; n < 1; n++) {
            // Random spot from 75 pixels left of the view to 75 right of it and from 15 above to
            // 15 below, relative to the camera.
            int x = (random.nextInt() >>> 1) % (viewWidth + 150) - 75 - halfViewWidth + cameraX;
            int y = (random.nextInt() >>> 1) % (viewHeight + 30) - 15 - halfViewHeight + cameraY;
            hoverHeight[n] = (random.nextInt() >>> 1) % 10 + 45;
            int other;
            // The spot is taken only if it lies at least 150 pixels apart horizontally or 30
            // vertically from every placed sprite.
            for (other = 0; other < 1 && (Math.abs(hoverX[other] - x) >= 150 || Math.abs(hoverY[other] - y) >= 30); other++) {}
            if (other == 1) {
                hoverX[n] = x;
                hoverY[n] = y;
            }
        }
        for (int n = 0; n < 1; n++) {
            // Converts to 24.8 fixed point, the form updateCamera and paintClouds use.
            hoverX[n] <<= 8;
            hoverY[n] <<= 8;
        }
    }

    /**
     * Picks what the compass points at, in priority order: the active objective unit with the
     * lowest order, else the alive group with the lowest non-negative priority, else any awake
     * type-0 unit. Returns false when none exists, which checkMissionEnd treats as the mission
     * won; orders and priorities of 100 or more are never chosen.
     */
    public static final boolean findCompassTarget() {
        int target = -1;
        byte bestOrder = 100;
        // True while target indexes the unit tables, false once it indexes the group tables.
        boolean fromUnits = true;
        for (int unit = 0; unit < 65; unit++) {
            if (unitActive[unit] && unitObjective[unit] != 0 && unitObjectiveOrder[unit] < bestOrder) {
                bestOrder = unitObjectiveOrder[unit];
                target = unit;
            }
        }
        if (target == -1) {
            for (int group = 0; group < 38; group++) {
                if (groupActive[group] && groupAlive[group] && groupPriority[group] >= 0 && groupPriority[group] < bestOrder) {
                    target = group;
                    bestOrder = groupPriority[group];
                    fromUnits = false;
                }
            }
        }
        if (target == -1) {
            for (int unit = 0; unit < 65; unit++) {
                if (unitActive[unit] && unitAwake[unit] && unitType[unit] == 0) {
                    target = unit;
                    break;
                }
            }
        }
        if (target == -1) {
            return false;
        }
        if (fromUnits) {
            // Positions are 16.16, so >> 16 gives whole world pixels.
            compassTargetX = unitX[target] >> 16;
            compassTargetY = unitY[target] >> 16;
            targetInView = unitInView[target];
        } else {
            compassTargetX = groupX[target] >> 16;
            compassTargetY = groupY[target] >> 16;
            targetInView = groupInView[target];
        }
        return true;
    }

    /**
     * Decides the level: a set defeated flag always means a loss; otherwise the level is won only
     * once findCompassTarget finds nothing left. A win or loss sets levelEnding, which the next
     * update turns into an event; returns true only on a win.
     */
    public static final boolean checkMissionEnd() {
        if (defeated) {
            Listener.playSound(27, 1);
            Listener.showMessage(48);
            levelEnding = true;
            return false;
        }
        if (findCompassTarget()) {
            return false;
        }
        levelWon = true;
        Listener.playSound(26, 1);
        Listener.showMessage(47);
        levelEnding = true;
        return true;
    }

    /**
     * Reads a byte as 0 to 255; tile ids and map fields are unsigned.
     */
    public static final int toUnsigned(byte value) {
        return value & 0xff;
    }

    /**
     * Parses map entry 30: tile size, column and row count, ground and overlay layers, blocking
     * shapes, then tile classes with their movement weights. Must run before loadLevel, which
     * divides by tileWidth.
     */
    public static final void loadMapData() {
        SpriteCache.loadFrame(30);
        byte[] data = (byte[]) SpriteCache.getObject(30);
        int pos = 0;
        pos++;
        // Tiles are square: one size byte serves both axes.
        tileWidth = toUnsigned(data[0]);
        tileHeight = tileWidth;
        tileCenterX = tileWidth >> 1;
        tileCenterY = tileHeight >> 1;
        pos++;
        mapCols = toUnsigned(data[1]);
        pos++;
        mapRows = toUnsigned(data[2]);
        // Both layers are mapCols·mapRows bytes, row-major.
        groundTiles = new byte[mapRows * mapCols];
        for (int n = 0; n < mapRows * mapCols; n++) {
            groundTiles[n] = data[pos++];
        }
        overlayTiles = new byte[mapRows * mapCols];
        for (int n = 0; n < mapRows * mapCols; n++) {
            overlayTiles[n] = data[pos++];
        }
        int shapeCount = toUnsigned(data[pos++]);
        // Shape storage and the id map are set up on the first call only and reused afterwards.
        if (blockShapes == null) {
            blockShapes = new byte[shapeCount << 2];
            for (int n = 0; n < 256; n++) {
                tileShapeIndex[n] = -1;
            }
        }
        byte shapeIndex = 0;
        while (shapeCount > 0) {
            // Each shape: tile id, then x1, y1, x2, y2 relative to the tile's top left.
            int tile = toUnsigned(data[pos++]);
            tileShapeIndex[tile] = shapeIndex;
            int offset = shapeIndex << 2;
            blockShapes[offset++] = data[pos++];
            blockShapes[offset++] = data[pos++];
            blockShapes[offset++] = data[pos++];
            blockShapes[offset] = data[pos++];
            shapeCount--;
            shapeIndex++;
        }
        int classCount = toUnsigned(data[pos++]);
        // Classes are numbered from 1, so tileType 0 keeps meaning unclassified.
        byte typeId = 1;
        maxTileValue = -1;
        for (; classCount > 0; classCount--) {
            // Each class: a signed weight, a tile count, then that many tile ids; a tile listed
            // twice keeps the later class.
            byte weight = data[pos++];
            for (int tileCount = toUnsigned(data[pos++]); tileCount > 0; tileCount--) {
                int tile = toUnsigned(data[pos++]);
                tileWeight[tile] = weight;
                tileType[tile] = typeId;
                if (maxTileValue < weight) {
                    maxTileValue = weight;
                }
            }
            typeId++;
        }
        // Frees the cached raw bytes once parsed.
        SpriteCache.releaseEntry(30);
    }

    /**
     * Parses one level entry on top of what earlier calls loaded: start position, patrol paths,
     * groups, then trigger units. Path, group and unit references in the data are relative and get
     * pathBase, groupBase or unitOffset added; afterwards these bases move past the new entries and
     * the reserved encounter, marker and drop slots are set just beyond them.
     */
    public static final void loadLevel(int entryId) {
        SpriteCache.loadFrame(entryId);
        byte[] data = (byte[]) SpriteCache.getObject(entryId);
        int pos = 0;
        pos++;
        // Two-byte values are big-endian; whole pixels are then shifted into 16.16.
        int highX = toUnsigned(data[0]) << 8;
        pos++;
        cameraFixedX = (highX | toUnsigned(data[1])) << 16;
        pos++;
        int highY = toUnsigned(data[2]) << 8;
        pos++;
        cameraFixedY = (highY | toUnsigned(data[3])) << 16;
        // Derives the pixel and tile camera fields; tileWidth must already be set by loadMapData.
        updateViewFromCamera();
        pos++;
        // Each path: point count, an absolute 16-bit x and y, then one signed byte delta per axis
        // for every further point. A first point (100, 50) followed by deltas (16, -8) gives (116,
        // 42).
        for (int routeCount = toUnsigned(data[4]); routeCount > 0; routeCount--) {
            int length = toUnsigned(data[pos++]);
            paths[pathCount] = new int[length];
            pathOpen[pathCount] = new boolean[length];
            int point = 1;
            // Java evaluates the data[pos++] operands left to right, so the high byte is read
            // first.
            int px = toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
            int py = toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]);
            // Points are stored packed as x<<16|y in plain pixels, not 16.16.
            paths[pathCount][0] = px << 16 | py;
            pathOpen[pathCount][0] = true;
            length--;
            while (length > 0) {
                px += data[pos++];
                py += data[pos++];
                paths[pathCount][point] = px << 16 | py;
                pathOpen[pathCount][point] = true;
                length--;
                point++;
            }
            pathCount++;
        }
        // Each group record: type, respawns, priority, three squad counts, trigger unit, dormant
        // flag, path index with optional flags and start position, then home x and y.
        int groupTotal = toUnsigned(data[pos++]);
        byte group = groupBase;
        for (; groupTotal > 0; groupTotal--) {
            groupType[group] = data[pos++];
            groupRespawns[group] = data[pos++];
            groupPriority[group] = data[pos++];
            byte squad0 = data[pos++];
            // The last two squad counts are stored as three times the data value, so a data value
            // of 1 gives 3 soldiers.
            byte squad1 = (byte) (data[pos++] * 3);
            byte squad2 = (byte) (data[pos++] * 3);
            groupTrigger[group] = data[pos++];
            // A negative trigger means none; others are relative unit indices.
            if (groupTrigger[group] >= 0) {
                groupTrigger[group] += unitOffset;
            }
            // Flag 1 loads the group dormant: activateGroup skips it until a type-8 trigger revives
            // it.
            if (data[pos++] == 1) {
                groupAlive[group] = false;
            } else {
                groupAlive[group] = true;
            }
            groupPersistent[group] = true;
            groupActive[group] = true;
            groupNewlySpawned[group] = true;
            groupDying[group] = false;
            groupInView[group] = false;
            groupNearView[group] = false;
            groupPathIndex[group] = data[pos++];
            // Groups without a path rest (order 3); groups with one start on order 0 and follow
            // it.
            if (groupPathIndex[group] == -1) {
                groupOrders[group][0] = 3;
            } else {
                groupPathFlags[group] = data[pos++];
                groupPathPos[group] = data[pos++];
                groupStartPos[group] = groupPathPos[group];
                groupOrders[group][0] = 0;
                groupPathIndex[group] += pathBase;
            }
            groupOrderIndex[group] = 0;
            groupHomeX[group] = (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++])) << 16;
            groupHomeY[group] = (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++])) << 16;
            // Home y is moved 6 pixels down (393216 = 6<<16); updateContactMarker puts the contact marker
            // 6 pixels above the group.
            groupHomeY[group] += 393216;
            // The rest spot starts at home, in whole pixels.
            groupRestX[group] = (short) (groupHomeX[group] >> 16);
            groupRestY[group] = (short) (groupHomeY[group] >> 16);
            // Any non-zero type replaces the first order by 4, so the group never moves or alerts.
            if (groupType[group] != 0) {
                groupOrders[group][0] = 4;
            }
            setSquadCounts(squad0, squad1, squad2, group);
            // First activation: places the group at home and plans its walk to the path; a group
            // with 0 respawns in the data is removed right here, and a positive count is reduced
            // by one.
            activateGroup(group);
            group++;
        }
        int unitTotal = toUnsigned(data[pos++]);
        byte unit = unitOffset;
        // Each unit record: x, y, uses, sleep flag, trigger flags, type, then fields for that
        // type; readUnitShape reads a shape and readUnitCommands the command lists.
        for (; unitTotal > 0; unitTotal--) {
            unitX[unit] = (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++])) << 16;
            unitY[unit] = (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++])) << 16;
            unitActive[unit] = true;
            unitDelayed[unit] = false;
            unitUses[unit] = data[pos++];
            // Flag 1 makes the unit start asleep; another unit's wake list can wake it.
            if (data[pos] == 1) {
                unitAwake[unit] = false;
            } else {
                unitAwake[unit] = true;
            }
            pos++;
            unitTriggerFlags[unit] = data[pos++];
            unitType[unit] = data[pos++];
            switch (unitType[unit]) {
                case 0:
                    {
                        // Objective-capable units: shape, objective flag, its order only when the
                        // flag is positive, then command lists.
                        int next = readUnitShape(unit, data, pos);
                        unitObjective[unit] = data[next++];
                        if (unitObjective[unit] > 0) {
                            unitObjectiveOrder[unit] = data[next++];
                        }
                        pos = readUnitCommands(unit, data, next);
                        break;
                    }
                case 1:
                    pos = readUnitShape(unit, data, pos);
                    // Type 1: shape, heal count (negative for a full heal) and a two-byte re-arm
                    // delay.
                    unitAnchorX[unit] = data[pos++];
                    unitParam[unit] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
                    break;
                case 2:
                    {
                        int next = readUnitShape(unit, data, pos);
                        unitSubtype[unit] = data[next++];
                        unitObjective[unit] = data[next++];
                        if (unitObjective[unit] > 0) {
                            unitObjectiveOrder[unit] = data[next++];
                        }
                        pos = readUnitCommands(unit, data, next);
                        break;
                    }
                // Type 3 always uses a rectangle: the area whose tiles it destroys.
                case 3:
                    unitShape[unit] = 1;
                    unitRange[unit] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
                    unitHeight[unit] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
                    unitObjective[unit] = data[pos++];
                    if (unitObjective[unit] > 0) {
                        unitObjectiveOrder[unit] = data[pos++];
                    }
                    pos = readUnitCommands(unit, data, pos);
                    break;
                // Type 4 is a repeating blast zone: it fires every update once its delay runs out
                // (flag 4), first after a random 0 to 999 ms, never runs out of uses, and names
                // its group.
                case 4:
                    unitShape[unit] = 1;
                    unitTriggerFlags[unit] = 4;
                    unitDelayed[unit] = true;
                    unitTimer[unit] = (short) ((random.nextInt() >>> 1) % 1000);
                    unitUses[unit] = -1;
                    unitRange[unit] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
                    unitHeight[unit] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
                    // The relative group index made absolute.
                    unitTarget[unit] = (byte) (toUnsigned(data[pos++]) + groupBase);
                    break;
                case 5:
                    {
                        int next = readUnitShape(unit, data, pos);
                        unitParam[unit] = (short) toUnsigned(data[next++]);
                        unitObjective[unit] = data[next++];
                        if (unitObjective[unit] > 0) {
                            unitObjectiveOrder[unit] = data[next++];
                        }
                        pos = readUnitCommands(unit, data, next);
                        break;
                    }
                case 6:
                    pos = readUnitShape(unit, data, pos);
                    break;
                // Type 7: a shape, a two-byte timer value and the 16.16 target point that a
                // touching group walks to.
                case 7:
                    pos = readUnitShape(unit, data, pos);
                    unitTimer[unit] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
                    unitAnchorX[unit] = (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++])) << 16;
                    unitAnchorY[unit] = (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++])) << 16;
                    break;
                // Type 8 names the group slot it revives.
                case 8:
                    {
                        int next = readUnitShape(unit, data, pos);
                        unitTarget[unit] = (byte) (toUnsigned(data[next++]) + groupBase);
                        pos = readUnitCommands(unit, data, next);
                        break;
                    }
                // Type 9 has only command lists.
                case 9:
                    pos = readUnitCommands(unit, data, pos);
                    break;
                default:
                    break;
            }
            unit++;
        }
        SpriteCache.releaseEntry(entryId);
        // The contact marker goes one slot past the first free unit slot, the drop unit one
        // further.
        byte markerSlot = (byte) (unit + 1);
        unitOffset = unit;
        pathBase = (byte) pathCount;
        // The encounter group likewise goes one slot past the first free group slot.
        groupBase = group;
        nextGroupSlot = (byte) (group + 1);
        nextUnitIndex = markerSlot;
        nextSpawnIndex = (byte) (markerSlot + 1);
    }

    // reads three lists of linked units: to disable, to enable and to trigger
    public static final int readUnitCommands(int unitIndex, byte[] data, int pos) {
        // Writes into unitCommands[unitIndex] as count, ids, count, ids, count, ids, each id made
        // absolute with unitOffset; the row holds 15 bytes, so the three counts plus all ids must
        // fit. Returns the position after the lists.
        int index = 0;
        for (int list = 0; list < 3; list++) {
            byte count = data[pos++];
            unitCommands[unitIndex][index++] = count;
            for (; count > 0; count--) {
                unitCommands[unitIndex][index++] = (byte) (data[pos++] + unitOffset);
            }
        }
        return pos;
    }

    /**
     * Reads a trigger shape: a shape byte, then a two-byte radius for shape 0 or width and height
     * for shape 1; other shapes read nothing more. Returns the next read position.
     */
    public static final int readUnitShape(int slot, byte[] data, int pos) {
        unitShape[slot] = data[pos++];
        if (unitShape[slot] == 0) {
            unitRange[slot] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
        } else if (unitShape[slot] == 1) {
            unitRange[slot] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
            unitHeight[slot] = (short) (toUnsigned(data[pos++]) << 8 | toUnsigned(data[pos++]));
        }
        return pos;
    }

    /**
     * Sets both the living count and the slot count per army type, seeds the air strike counter
     * from the type-2 count, then restores every used slot to full health.
     */
    public static final void setUnitCounts(byte c0, byte c1, byte c2, byte c3, byte c4) {
        unitMaxCounts[0] = c0;
        unitMaxCounts[1] = c1;
        unitMaxCounts[3] = c3;
        unitMaxCounts[2] = c2;
        unitMaxCounts[4] = c4;
        unitCountsByType[0] = c0;
        unitCountsByType[1] = c1;
        unitCountsByType[3] = c3;
        unitCountsByType[2] = c2;
        unitCountsByType[4] = c4;
        // Launches are tied to type-2 soldiers; applyHits may take one away as they fall.
        strikesLeft = c2;
        strikesTotal = c2;
        setUnitSlots(-1);
    }

    /**
     * Stores the three enemy soldier counts of a group.
     */
    private static void setSquadCounts(byte c0, byte c1, byte c2, int group) {
        groupSquads[group][0] = c0;
        groupSquads[group][1] = c1;
        groupSquads[group][2] = c2;
    }

    /**
     * Returns how far, in pixels, groups notice or keep chasing the player, from the terrain under
     * the player's feet. Mode 1 gives the chase range: 50 on terrain type 1, else 150. Mode 0
     * gives the alert range: 35 on type 6 and 50 elsewhere, each reduced by 5 per type-3 soldier
     * but not below 10 and 20, and -1 on type 1, which turns alerting off. Two type-3 soldiers on
     * open ground give 50 - 10 = 40.
     */
    public static final int getDetectionRange(byte mode) {
        // Feet point: half of frame 259's height minus 2 below the camera point, in 16.16.
        int footOffset = SpriteCache.getFrameValue(259, 3) - 2 >> 1 << 16;
        int row = (cameraFixedY + footOffset >> 16) / tileHeight;
        int terrain = getTileType(cameraTileX, row);
        if (mode == 1) {
            if (terrain == 1) {
                return 50;
            }
            return 150;
        }
        int range;
        if (terrain == 6) {
            if ((range = 35 - unitCountsByType[3] * 5) < 10) {
                range = 10;
            }
        } else if (terrain == 1) {
            range = -1;
        } else if ((range = 50 - unitCountsByType[3] * 5) < 20) {
            range = 20;
        }
        return range;
    }

    /**
     * Turns the closed list left by the last searchPath into groupRoute waypoints, so it must run
     * right after searchPath with no other search in between. It starts from the explored cell
     * nearest the goal, which is the goal itself when the search succeeded, and follows parent
     * links back to the start, filling the route from its end toward index 0 with tile-center
     * pixels.
     */
    public static final void buildPathTo(int group, int destX, int destY) {
        int steps;
        // One step or fewer leaves nothing to walk: a reached goal gives a single waypoint at the
        // destination, otherwise the group waits 2 seconds on its own position, packed from the
        // integer parts of its 16.16 coordinates.
        if ((steps = countPathSteps()) <= 1) {
            if (pathFound) {
                groupRoute[group][0] = destX << 16 | destY;
            } else {
                groupWaiting[group] = true;
                groupTimer[group] = 2000;
                groupRoute[group][0] = groupX[group] & ~0xffff | groupY[group] >> 16;
            }
            groupRouteLength[group] = 1;
            groupRouteStep[group] = 0;
            return;
        }
        int skip;
        int index;
        // A route row holds 32 entries and one stays free for the exact destination, so at most 31
        // cells are used. With 40 cells skip is 9: the 9 cells nearest the goal are dropped and
        // the other 31 fill indices 30 down to 0.
        if ((skip = steps - (groupRoute[group].length - 1)) > 0) {
            index = groupRoute[group].length - 1;
        } else {
            index = steps;
        }
        groupRouteLength[group] = (byte) index;
        groupRouteStep[group] = 0;
        int node = findClosestOpen();
        index--;
        while (true) {
            if (skip <= 0) {
                int cell = closedList[node + 0];
                int cellX = cell >> 16;
                int cellY = cell & 0xffff;
                int px = cellX * tileWidth + tileCenterX;
                int py = cellY * tileHeight + tileCenterY;
                groupRoute[group][index--] = px << 16 | py;
            } else {
                skip--;
            }
            // A cell that is its own parent is the start.
            if (closedList[node + 0] == closedList[node + 3]) {
                // Appends the exact destination when the goal was reached and room is left.
                if (pathFound && groupRouteLength[group] < groupRoute[group].length) {
                    groupRoute[group][groupRouteLength[group]++] = destX << 16 | destY;
                }
                // Replaces the first waypoint, the start tile's center, by the midpoint toward the
                // second, so the group does not step back to its own tile center; (100, 40) and
                // (120, 56) give (110, 48).
                int firstX = groupRoute[group][0] >> 16;
                int firstY = groupRoute[group][0] & 0xffff;
                int secondX = groupRoute[group][1] >> 16;
                int secondY = groupRoute[group][1] & 0xffff;
                groupRoute[group][0] = firstX + (secondX - firstX >> 1) << 16 | firstY + (secondY - firstY >> 1);
                return;
            }
            int search;
            // Linear search for the parent cell in the closed list; if it is missing the route
            // stays as filled so far.
            for (search = 0; search < closedCount << 2 && closedList[search + 0] != closedList[node + 3]; search += 4) {}
            if (search == closedCount << 2) {
                return;
            }
            node = search;
        }
    }

    /**
     * Counts the cells on the parent chain from the explored cell nearest the goal back to the
     * start, both included. Returns 1 when that nearest cell is the first closed entry, which is
     * the start, and 0 when a parent cannot be found.
     */
    public static final int countPathSteps() {
        int node;
        if ((node = findClosestOpen()) <= 0) {
            return 1;
        }
        int steps = 0;
        while (true) {
            steps++;
            if (closedList[node + 0] == closedList[node + 3]) {
                return steps;
            }
            int search;
            for (search = 0; search < closedCount << 2 && closedList[search + 0] != closedList[node + 3]; search += 4) {}
            if (search == closedCount << 2) {
                return 0;
            }
            node = search;
        }
    }

    /**
     * Returns the offset (a multiple of 4) of the closed entry with the smallest estimate, the
     * Manhattan distance to the goal times 10; the goal, stored with estimate 0, always wins, and
     * ties keep the earliest entry.
     */
    public static final int findClosestOpen() {
        int best = 0;
        int bestDistance = closedList[2];
        for (int n = 4; n < closedCount << 2; n += 4) {
            if (closedList[n + 2] < bestDistance) {
                bestDistance = closedList[n + 2];
                best = n;
            }
        }
        return best;
    }

    // A* search over the tile grid; entries are 4 ints: cell, cost, estimate, parent
    public static final boolean searchPath(int fromX, int fromY, int toX, int toY) {
        // World pixels are turned into tile cells.
        int startX = fromX / tileWidth;
        int startY = fromY / tileHeight;
        int endX = toX / tileWidth;
        int endY = toY / tileHeight;
        pathFound = false;
        openList[0] = startX << 16 | startY;
        openList[1] = 0;
        // Estimate is the Manhattan tile distance times 10, matching the cost of 10 per straight
        // step below.
        openList[2] = (Math.abs(endX - startX) + Math.abs(endY - startY)) * 10;
        // The start is its own parent; countPathSteps and buildPathTo stop there.
        openList[3] = startX << 16 | startY;
        openCount = 1;
        closedCount = 0;
        // Start and goal in one cell: the start alone goes to the closed list and counts as found.
        if (startX == endX && startY == endY) {
            closedList[0] = openList[0];
            closedList[1] = openList[1];
            closedList[2] = openList[2];
            closedList[3] = openList[3];
            pathFound = true;
            closedCount++;
            return true;
        }
        while (openCount != 0) {
            // Picks the open entry with the lowest cost plus estimate; the first entry wins ties.
            int bestCost = openList[1] + openList[2];
            int best = 0;
            for (int n = 4; n < openCount << 2; n += 4) {
                int cost;
                if ((cost = openList[n + 1] + openList[n + 2]) < bestCost) {
                    bestCost = cost;
                    best = n;
                }
            }
            // The closed list holds 50 entries; the search gives up at 49 so the goal can still be
            // appended.
            if (closedCount >= 49) {
                return false;
            }
            int closed = closedCount++ << 2;
            closedList[closed + 0] = openList[best + 0];
            closedList[closed + 1] = openList[best + 1];
            closedList[closed + 2] = openList[best + 2];
            closedList[closed + 3] = openList[best + 3];
            // Removes the chosen entry by moving the last open entry into its place.
            int last = --openCount << 2;
            openList[best + 0] = openList[last + 0];
            openList[best + 1] = openList[last + 1];
            openList[best + 2] = openList[last + 2];
            openList[best + 3] = openList[last + 3];
            int cellX = closedList[closed + 0] >> 16;
            int cellY = closedList[closed + 0] & 0xffff;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dy != 0 || dx != 0) {
                        int nx = cellX + dx;
                        int ny = cellY + dy;
                        // isImpassable returns true for blocked cells, so the neighbor must be
                        // enterable. A diagonal step also needs at least one of the two straight
                        // neighbors beside it enterable; straight steps skip that test.
                        if (!isImpassable(nx, ny) && (dx != dy && dx != -dy || !isImpassable(nx, cellY) || !isImpassable(cellX, ny))) {
                            int key = nx << 16 | ny;
                            int search;
                            // Cells already closed are never revisited.
                            for (search = 0; search < closedCount << 2 && closedList[search + 0] != key; search += 4) {}
                            if (search >= closedCount << 2) {
                                int stepCost;
                                // Diagonal steps cost 14 and straight ones 10, about ten times
                                // their length.
                                if (nx != cellX && ny != cellY) {
                                    stepCost = 14;
                                } else {
                                    stepCost = 10;
                                }
                                int travelled = stepCost + closedList[closed + 1];
                                int total = travelled + (120 - getTileValue(nx, ny, false));
                                int open = 0;
                                while (open < openCount << 2) {
                                    if (openList[open + 0] != key) {
                                        open += 4;
                                        continue;
                                    }
                                    if (openList[open + 1] > total) {
                                        openList[open + 1] = total;
                                        openList[open + 3] = cellX << 16 | cellY;
                                    }
                                    break;
                                }
                                if (open >= openCount << 2) {
                                    if (nx == endX && ny == endY) {
                                        int slot;
                                        if ((slot = closedCount++ << 2) >= 196) {
                                            return false;
                                        }
                                        closedList[slot + 0] = key;
                                        closedList[slot + 1] = 0;
                                        closedList[slot + 2] = 0;
                                        closedList[slot + 3] = cellX << 16 | cellY;
                                        pathFound = true;
                                        return true;
                                    }
                                    int slot;
                                    if ((slot = openCount++ << 2) >= openList.length) {
                                        return false;
                                    }
                                    openList[slot + 0] = key;
                                    openList[slot + 1] = total;
                                    openList[slot + 2] = (Math.abs(endX - nx) + Math.abs(endY - ny)) * 10;
                                    openList[slot + 3] = cellX << 16 | cellY;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    // true when the tile cannot be entered
    private static boolean isImpassable(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            if (getShapeOffset(y * mapCols + x) >= 0) {
                return true;
            }
            int terrain;
            if ((terrain = getTileType(x, y)) != 4 && terrain != 5 && terrain != 7) {
                return false;
            }
            return true;
        }
        return true;
    }

    public static final void paintTiles(Graphics g, int x, int y) {
        if (graphicsBuffer == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int offsetX = x % bufferWidth;
        int offsetY = y % bufferHeight;
        int left = offsetX - halfBufferWidth;
        int top = offsetY - halfBufferHeight;
        int right = offsetX + halfBufferWidth;
        int bottom = offsetY + halfBufferHeight;
        if (left <= 0 && top <= 0) {
            g.setClip(-left, -top, bufferWidth + left, bufferHeight + top);
            g.drawImage(bufferImage, -left, -top, 0);
            g.setClip(0, -top, -left, bufferHeight + top);
            g.drawImage(bufferImage, -bufferWidth - left, -top, 0);
            g.setClip(0, 0, -left, -top);
            g.drawImage(bufferImage, -bufferWidth - left, -bufferHeight - top, 0);
            g.setClip(-left, 0, bufferWidth + left, -top);
            g.drawImage(bufferImage, -left, -bufferHeight - top, 0);
        } else if (left <= 0 && bottom >= bufferHeight) {
            int overflowY = bottom - bufferHeight;
            g.setClip(-left, 0, bufferWidth + left, bufferHeight - overflowY);
            g.drawImage(bufferImage, -left, -overflowY, 0);
            g.setClip(0, 0, -left, bufferHeight - overflowY);
            g.drawImage(bufferImage, -bufferWidth - left, -overflowY, 0);
            g.setClip(0, bufferHeight - overflowY, -left, overflowY);
            g.drawImage(bufferImage, -bufferWidth - left, bufferHeight - overflowY, 0);
            g.setClip(-left, bufferHeight - overflowY, bufferWidth + left, overflowY);
            g.drawImage(bufferImage, -left, bufferHeight - overflowY, 0);
        } else if (right >= bufferWidth && top <= 0) {
            int overflowX = right - bufferWidth;
            g.setClip(0, -top, bufferWidth - overflowX, bufferHeight + top);
            g.drawImage(bufferImage, -overflowX, -top, 0);
            g.setClip(bufferWidth - overflowX, -top, overflowX, bufferHeight + top);
            g.drawImage(bufferImage, bufferWidth - overflowX, -top, 0);
            g.setClip(bufferWidth - overflowX, 0, overflowX, -top);
            g.drawImage(bufferImage, bufferWidth - overflowX, -bufferHeight - top, 0);
            g.setClip(0, 0, bufferWidth - overflowX, -top);
            g.drawImage(bufferImage, -overflowX, -bufferHeight - top, 0);
        } else {
            int overflowX = right - bufferWidth;
            int overflowY = bottom - bufferHeight;
            g.setClip(0, 0, bufferWidth - overflowX, bufferHeight - overflowY);
            g.drawImage(bufferImage, -overflowX, -overflowY, 0);
            g.setClip(bufferWidth - overflowX, 0, overflowX, bufferHeight - overflowY);
            g.drawImage(bufferImage, bufferWidth - overflowX, -overflowY, 0);
            g.setClip(bufferWidth - overflowX, bufferHeight - overflowY, overflowX, overflowY);
            g.drawImage(bufferImage, bufferWidth - overflowX, bufferHeight - overflowY, 0);
            g.setClip(0, bufferHeight - overflowY, bufferWidth - overflowX, overflowY);
            g.drawImage(bufferImage, -overflowX, bufferHeight - overflowY, 0);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // draws a tile layer into the wrapping back buffer
    public static final void paintTileLayers(int left, int top, int right, int bottom, byte[] tiles) {
        if (graphicsBuffer == null) {
            return;
        }
        Graphics g = graphicsBuffer;
        int firstCol = left / tileWidth;
        int firstRow = top / tileHeight;
        int lastCol = right / tileWidth;
        int lastRow = bottom / tileHeight;
        if (firstCol < 0) {
            firstCol = 0;
        }
        if (lastCol >= mapCols) {
            lastCol = mapCols - 1;
        }
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= mapRows) {
            lastRow = mapRows - 1;
        }
        for (int row = firstRow; row <= lastRow; row++) {
            int clipTop;
            if ((clipTop = top - row * tileHeight) < 0) {
                clipTop = 0;
            }
            int clipBottom;
            if ((clipBottom = bottom - row * tileHeight + 1) > tileHeight) {
                clipBottom = tileHeight;
            }
            int clipHeight = clipBottom - clipTop;
            int tileY = (row * tileHeight + bufferHeight) % bufferHeight;
            int drawY = clipTop + tileY;
            for (int col = firstCol; col <= lastCol; col++) {
                int tile;
                if ((tile = toUnsigned(tiles[row * mapCols + col])) != 255) {
                    int clipLeft;
                    if ((clipLeft = left - col * tileWidth) < 0) {
                        clipLeft = 0;
                    }
                    int clipRight;
                    if ((clipRight = right - col * tileWidth + 1) > tileWidth) {
                        clipRight = tileWidth;
                    }
                    int clipWidth = clipRight - clipLeft;
                    int tileX = (col * tileWidth + bufferWidth) % bufferWidth;
                    int drawX = clipLeft + tileX;
                    g.setClip(drawX, drawY, clipWidth, clipHeight);
                    SpriteCache.drawFrame(tileX, tileY, tile, g);
                    int wraps = 0;
                    if (drawX + clipWidth >= bufferWidth) {
                        if (drawX < bufferWidth) {
                            g.setClip(0, drawY, drawX + clipWidth - bufferWidth, clipHeight);
                        } else {
                            g.setClip(drawX - bufferWidth, drawY, clipWidth, clipHeight);
                        }
                        SpriteCache.drawFrame(tileX - bufferWidth, tileY, tile, g);
                        wraps++;
                    }
                    if (drawY + clipHeight >= bufferHeight) {
                        if (drawY < bufferHeight) {
                            g.setClip(drawX, 0, clipWidth, drawY + clipHeight - bufferHeight);
                        } else {
                            g.setClip(drawX, drawY - bufferHeight, clipWidth, clipHeight);
                        }
                        SpriteCache.drawFrame(tileX, tileY - bufferHeight, tile, g);
                        wraps++;
                    }
                    if (wraps == 2) {
                        int cornerX;
                        int cornerWidth;
                        if (drawX < bufferWidth) {
                            cornerX = 0;
                            cornerWidth = drawX + clipWidth - bufferWidth;
                        } else {
                            cornerX = drawX - bufferWidth;
                            cornerWidth = clipWidth;
                        }
                        int cornerY;
                        int cornerHeight;
                        if (drawY < bufferHeight) {
                            cornerY = 0;
                            cornerHeight = drawY + clipHeight - bufferHeight;
                        } else {
                            cornerY = drawY - bufferHeight;
                            cornerHeight = clipHeight;
                        }
                        g.setClip(cornerX, cornerY, cornerWidth, cornerHeight);
                        SpriteCache.drawFrame(tileX - bufferWidth, tileY - bufferHeight, tile, g);
                    }
                }
            }
        }
    }

    public static final void redrawViewport() {
        if (graphicsBuffer == null) {
            return;
        }
        int left = viewCenterX - halfBufferWidth;
        int right = viewCenterX + halfBufferWidth - 1;
        int top = viewCenterY - halfBufferHeight;
        int bottom = viewCenterY + halfBufferHeight - 1;
        paintTileLayers(left, top, right, bottom, groundTiles);
        paintTileLayers(left, top, right, bottom, overlayTiles);
    }

    public static final void redrawTile(int x, int y) {
        if (graphicsBuffer == null) {
            return;
        }
        int viewLeft = viewCenterX - halfBufferWidth;
        int viewRight = viewCenterX + halfBufferWidth - 1;
        int viewTop = viewCenterY - halfBufferHeight;
        int viewBottom = viewCenterY + halfBufferHeight - 1;
        int left = x * tileWidth;
        int top = y * tileHeight;
        int right = left + tileWidth;
        int bottom = top + tileHeight;
        if (left < viewRight && top < viewBottom && right > viewLeft && bottom > viewTop) {
            if (left < viewLeft) {
                left = viewLeft;
            }
            if (top < viewTop) {
                top = viewTop;
            }
            if (right > viewRight) {
                right = viewRight;
            }
            if (bottom > viewBottom) {
                bottom = viewBottom;
            }
            paintTileLayers(left, top, right, bottom, groundTiles);
            paintTileLayers(left, top, right, bottom, overlayTiles);
        }
    }

    public static final void redrawMoved(int oldX, int oldY, int newX, int newY) {
        if (graphicsBuffer == null) {
            return;
        }
        int top = newY - halfBufferHeight;
        int bottom = newY + halfBufferHeight - 1;
        if (newX < oldX) {
            int from = newX - halfBufferWidth;
            int to = oldX - halfBufferWidth - 1;
            paintTileLayers(from, top, to, bottom, groundTiles);
            paintTileLayers(from, top, to, bottom, overlayTiles);
        } else if (newX > oldX) {
            int from = oldX + halfBufferWidth;
            int to = newX + halfBufferWidth - 1;
            paintTileLayers(from, top, to, bottom, groundTiles);
            paintTileLayers(from, top, to, bottom, overlayTiles);
        }
        int left = newX - halfBufferWidth;
        int right = newX + halfBufferWidth - 1;
        if (newY < oldY) {
            int from = newY - halfBufferHeight;
            int to = oldY - halfBufferHeight - 1;
            paintTileLayers(left, from, right, to, groundTiles);
            paintTileLayers(left, from, right, to, overlayTiles);
            return;
        }
        if (newY > oldY) {
            int from = oldY + halfBufferHeight;
            int to = newY + halfBufferHeight - 1;
            paintTileLayers(left, from, right, to, groundTiles);
            paintTileLayers(left, from, right, to, overlayTiles);
        }
    }

    public final void keyPressed(int key) {
        if (gameState == 0) {
            return;
        }
        if (paused) {
            return;
        }
        if (gameState == 1) {
            keyState = 0;
        }
        if (gameState == 5) {
            switch (key) {
                case 3:
                case 14:
                    keyHoldTimer = -1;
                    keyState = 4;
                    if (viewAngle < 5898240) {
                        battleMode = 0;
                        viewAngleTarget = 5898240;
                        break;
                    }
                    holdTimer = 0;
                    battleMode = 2;
                    viewAngleTarget = 11796480;
                    break;
                case 4:
                case 16:
                    keyHoldTimer = -1;
                    keyState = 8;
                    if (viewAngle > 5898240) {
                        battleMode = 0;
                        viewAngleTarget = 5898240;
                        break;
                    }
                    if (holdTimer < 1500) {
                        battleMode = 1;
                        holdTimer = 0;
                        viewAngleTarget = 0;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (key) {
                case 1:
                case 12:
                    keyState |= 1;
                    break;
                case 2:
                case 18:
                    keyState |= 2;
                    break;
                case 3:
                case 14:
                    keyState |= 4;
                    break;
                case 4:
                case 16:
                    keyState |= 8;
                    break;
                case 5:
                    paused = true;
                    keyState = 0;
                    AppCore.postEvent(10, null);
                    break;
                case 7:
                case 15:
                    if (gameState == 2) {
                        strikesLeft--;
                        strikeX = -1966080;
                        strikeY = (cursorX - strikeX) / 3 + cursorY;
                        gameState = 3;
                    }
                    break;
                case 10:
                    if (codeState == 0) {
                        AppCore.postEvent(12, null);
                    }
                    break;
                case 11:
                    keyState |= 5;
                    break;
                case 13:
                    keyState |= 9;
                    break;
                case 17:
                    keyState |= 6;
                    break;
                case 19:
                    keyState |= 0xa;
                    break;
                case 20:
                    if (!Listener.helpFlag) {
                        Listener.showMessage(Listener.helpMessages[Listener.level]);
                        break;
                    }
                    Listener.showMessage(Listener.helpMessages[11]);
                    break;
                case 21:
                    if (strikesLeft > 0) {
                        if (gameState == 1) {
                            gameState = 2;
                            cursorX = cameraX - viewCenterX + halfViewWidth << 16;
                            cursorY = cameraY - viewCenterY + halfViewHeight << 16;
                            statusText = strikesLeft + "/" + strikesTotal;
                            break;
                        }
                        if (gameState == 2) {
                            gameState = 1;
                        }
                        break;
                    }
                    Listener.showMessage(137);
                    break;
                default:
                    break;
            }
        }
        if (clearSequence[clearSeqPos] == key) {
            clearSeqPos++;
            if (clearSeqPos == clearSequence.length) {
                for (int unit = 0; unit < 65; unit++) {
                    unitActive[unit] = false;
                }
                for (int group = 0; group < 38; group++) {
                    groupActive[group] = false;
                }
                endCheckTimer = 1;
                clearSeqPos = 0;
            }
        } else {
            clearSeqPos = 0;
        }
        if (unlockSequence[unlockSeqPos] == key) {
            unlockSeqPos++;
            if (unlockSeqPos == unlockSequence.length) {
                Listener.showMessage(46);
                setUnitCounts(Listener.savedArmy[0], Listener.savedArmy[1], Listener.savedArmy[2], Listener.savedArmy[3], Listener.savedArmy[4]);
                unlockSeqPos = 0;
            }
        } else {
            unlockSeqPos = 0;
        }
        if (blastSequence[blastSeqPos] == key) {
            blastSeqPos++;
            if (blastSeqPos == blastSequence.length) {
                setUnitCounts((byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                soldierHealth[0] = 127;
                powerMultiplier = 50;
                strikesLeft = 99;
                strikesTotal = 99;
                blastSeqPos = 0;
            }
        } else {
            blastSeqPos = 0;
        }
        if (codeState > 0) {
            int digit;
            for (digit = 0; digit < digitKeys.length; digit++) {
                if (digitKeys[digit] == key) {
                    enteredCode = enteredCode * 10 + digit;
                    break;
                }
            }
            if (digit == digitKeys.length) {
                codeState = 0;
            } else {
                codeState++;
            }
            if (codeState == 3) {
                for (int unit = 0; unit < 65; unit++) {
                    unitActive[unit] = false;
                }
                for (int group = 0; group < 38; group++) {
                    groupActive[group] = false;
                }
                endCheckTimer = 1;
                codeState = 0;
                Listener.level = (byte) (enteredCode - 2);
                if (Listener.level > 9) {
                    Listener.level = 9;
                }
                if (Listener.level < -1) {
                    Listener.level = -1;
                }
                Listener.chapter = (byte) (Listener.level + 2 >> 1);
            }
        }
        if (codeSequence[codeSeqPos] == key) {
            codeSeqPos++;
            if (codeSeqPos == codeSequence.length) {
                codeState = 1;
                enteredCode = 0;
                codeSeqPos = 0;
                return;
            }
        } else {
            codeSeqPos = 0;
        }
    }

    public final void keyReleased(int key) {
        if (gameState == 0) {
            return;
        }
        if (paused) {
            return;
        }
        if (gameState == 5) {
            switch (key) {
                case 3:
                case 4:
                case 14:
                case 16:
                    keyHoldTimer = 200;
                    return;
                default:
                    return;
            }
        }
        byte previousKey = lastKey;
        switch (key) {
            case 1:
            case 12:
                keyState &= ~1;
                lastKey = 0;
                break;
            case 2:
            case 18:
                keyState &= ~2;
                lastKey = 1;
                break;
            case 3:
            case 14:
                keyState &= ~4;
                lastKey = 2;
                break;
            case 4:
            case 16:
                keyState &= ~8;
                lastKey = 3;
                break;
            case 11:
                keyState &= ~5;
                lastKey = 2;
                break;
            case 13:
                keyState &= ~9;
                lastKey = 3;
                break;
            case 17:
                keyState &= ~6;
                lastKey = 2;
                break;
            case 19:
                keyState &= ~0xa;
                lastKey = 3;
                break;
            default:
                break;
        }
        if (gameState != 1) {
            lastKey = previousKey;
        }
    }

    public static final void animateTiles(int elapsed) {
        if (gameTime / 145 == (gameTime + elapsed) / 145) {
            return;
        }
        int minX = (viewCenterX - halfViewWidth) / tileWidth;
        int minY = (viewCenterY - halfViewHeight) / tileHeight;
        int maxX = (viewCenterX + halfViewWidth) / tileWidth;
        int maxY = (viewCenterY + halfViewHeight) / tileHeight;
        for (int ty = minY; ty <= maxY; ty++) {
            for (int tx = minX; tx <= maxX; tx++) {
                if (tx >= 0 && ty >= 0 && tx < mapCols && ty < mapRows) {
                    int ground = toUnsigned(groundTiles[ty * mapCols + tx]);
                    int overlay = toUnsigned(overlayTiles[ty * mapCols + tx]);
                    boolean changed = false;
                    for (int n = 0; n < smokeRemap.length; n += 2) {
                        if (ground == smokeRemap[n + 0]) {
                            ground = smokeRemap[n + 1];
                            changed = true;
                            break;
                        }
                    }
                    for (int n = 0; n < smokeRemap.length; n += 2) {
                        if (overlay == smokeRemap[n + 0]) {
                            overlay = smokeRemap[n + 1];
                            changed = true;
                            break;
                        }
                    }
                    if (changed) {
                        groundTiles[ty * mapCols + tx] = (byte) ground;
                        overlayTiles[ty * mapCols + tx] = (byte) overlay;
                        redrawTile(tx, ty);
                    }
                }
            }
        }
    }

    public static final void updateCamera(int elapsed) {
        for (int steps = (gameTime + elapsed) / 500 - gameTime / 500; steps > 0; steps--) {
            hoverSpeed += random.nextInt() % 2;
            if (hoverSpeed > 0) {
                if (hoverSpeed > 512) {
                    hoverSpeed = 512;
                }
                if (hoverSpeed < 256) {
                    hoverSpeed = 256;
                }
            } else {
                if (hoverSpeed < -512) {
                    hoverSpeed = -512;
                }
                if (hoverSpeed > -256) {
                    hoverSpeed = -256;
                }
            }
        }
        int halfWidth = SpriteCache.getFrameValue(422, 2) >> 1;
        int halfHeight = SpriteCache.getFrameValue(422, 3) >> 1;
        for (int n = 0; n < 1; n++) {
            hoverX[n] += hoverSpeed * elapsed / 100;
            if (hoverSpeed < 0 && hoverX[n] >> 8 < -halfWidth - halfViewWidth + viewCenterX
                    || hoverSpeed > 0 && hoverX[n] >> 8 > halfWidth + halfViewWidth + viewCenterX) {
                int distance = (random.nextInt() >>> 1) % halfWidth + halfWidth;
                int x;
                if (hoverSpeed > 0) {
                    x = viewCenterX - halfViewWidth - distance << 8;
                } else {
                    x = viewCenterX + halfViewWidth + distance << 8;
                }
                int y = (random.nextInt() >>> 1) % (viewHeight + halfHeight + halfHeight) - halfViewHeight - halfHeight + viewCenterY << 8;
                int other;
                for (other = 0; other < 1 && (Math.abs(hoverX[other] - x) >> 8 >= 150 || Math.abs(hoverY[other] - y) >> 8 >= 30); other++) {}
                if (other == 1) {
                    hoverX[n] = x;
                    hoverY[n] = y;
                }
            }
        }
    }

    public static final void spawnDecor(int elapsed) {
        if (gameTime / 145 == (gameTime + elapsed) / 145) {
            return;
        }
        for (int n = 0; n < fireSpawnMap.length; n += 3) {
            if (fireSpawnMap[n + 0] != 0) {
                for (int k = 0; k < fireRemap.length; k += 2) {
                    if (fireSpawnMap[n + 0] == fireRemap[k + 0]) {
                        fireSpawnMap[n + 0] = fireRemap[k + 1];
                        break;
                    }
                }
            }
        }
        int minX = (viewCenterX - halfViewWidth) / tileWidth;
        int minY = (viewCenterY - halfViewHeight) / tileHeight;
        int maxX = (viewCenterX + halfViewWidth) / tileWidth;
        int maxY = (viewCenterY + halfViewHeight) / tileHeight;
        for (int ty = minY; ty <= maxY; ty++) {
            for (int tx = minX; tx <= maxX; tx++) {
                if (tx >= 0 && ty >= 0 && tx < mapCols && ty < mapRows && (getTileType(tx, ty) == 4 || getTileType(tx, ty) == 4)
                        && (random.nextInt() & 0x1f) == 0) {
                    boolean found = false;
                    int entry;
                    for (entry = 0; entry < fireSpawnTable.length; entry += 5) {
                        if (fireSpawnTable[entry + 0] == toUnsigned(groundTiles[ty * mapCols + tx])
                                || fireSpawnTable[entry + 0] == toUnsigned(overlayTiles[ty * mapCols + tx])) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        int spawn = 0;
                        while (spawn < fireSpawnMap.length) {
                            if (fireSpawnMap[spawn + 0] != 0) {
                                spawn += 3;
                                continue;
                            }
                            fireSpawnMap[spawn + 0] = 225;
                            int widthRange = fireSpawnTable[entry + 1];
                            int heightRange = fireSpawnTable[entry + 2];
                            int baseX = fireSpawnTable[entry + 3];
                            int baseY = fireSpawnTable[entry + 4];
                            int offX = baseX + (random.nextInt() % widthRange >> 1);
                            int offY = baseY + (random.nextInt() % heightRange >> 1);
                            fireSpawnMap[spawn + 1] = tx * tileWidth + offX;
                            fireSpawnMap[spawn + 2] = ty * tileHeight + offY;
                            break;
                        }
                    }
                }
            }
        }
    }

    public static final void ensureBuffer() {
        if (graphicsBuffer == null || bufferImage == null) {
            bufferImage = null;
            graphicsBuffer = null;
            System.gc();
            bufferImage = Image.createImage(bufferWidth, bufferHeight);
            if (bufferImage != null) {
                graphicsBuffer = bufferImage.getGraphics();
                if (graphicsBuffer == null) {
                    bufferImage = null;
                } else if (gameState != 1 && gameState != 2 && gameState != 3 && gameState != 4) {
                    paintBattleBackground(graphicsBuffer);
                } else {
                    redrawViewport();
                }
            }
        }
        if (needsRedraw && graphicsBuffer != null && bufferImage != null) {
            if (gameState != 1 && gameState != 2 && gameState != 3 && gameState != 4) {
                paintBattleBackground(graphicsBuffer);
            } else {
                redrawViewport();
            }
            needsRedraw = false;
        }
    }

    public final void update(int elapsed) {
        if (battleRequested) {
            battleRequested = false;
            gameState = 0;
            AppCore.postEvent(16, null);
        }
        if (gameState == 0) {
            return;
        }
        if (elapsed <= 0) {
            elapsed = 1;
        }
        if (paused) {
            return;
        }
        if (gameState == 5) {
            updateBattleScreen(elapsed);
            return;
        }
        if (levelEnding) {
            if (levelWon) {
                gameState = 0;
                AppCore.postEvent(18, null);
            }
            if (defeated) {
                gameState = 0;
                AppCore.postEvent(17, null);
            }
        }
        if (endCheckTimer >= 0) {
            endCheckTimer -= elapsed;
            if (endCheckTimer < 0) {
                checkMissionEnd();
            }
        }
        for (int group = 0; group < 38; group++) {
            if (groupDying[group]) {
                groupTimer[group] -= (short) elapsed;
                if (groupTimer[group] <= 0) {
                    activateGroup(group);
                }
            }
        }
        updateVisibility();
        updateContactMarker();
        if (scanPending) {
            updateChasePaths();
        }
        switch (gameState) {
            case 1:
                updateMovement(elapsed);
                updateAI(elapsed);
                updateEntities(elapsed);
                animateTiles(elapsed);
                spawnDecor(elapsed);
                updateCamera(elapsed);
                updateFacing(elapsed);
                break;
            case 2:
                moveCursor(elapsed);
                break;
            case 3:
            case 4:
                updateAirStrike(elapsed);
                break;
            default:
                break;
        }
        gameTime += elapsed;
    }

    // moves the alert marker onto the nearest visible group
    private static void updateContactMarker() {
        int bestDistance = 10000000;
        byte best = -1;
        for (byte group = 0; group <= nextGroupSlot; group++) {
            if (groupActive[group] && groupAlive[group] && !groupWaiting[group]) {
                int dx = (groupX[group] >> 16) - cameraX;
                int dy = (groupY[group] >> 16) - cameraY;
                int distance;
                if ((distance = dx * dx + dy * dy) < bestDistance) {
                    bestDistance = distance;
                    best = group;
                }
            }
        }
        byte marker = nextUnitIndex;
        // With no group left to touch, the marker goes too, so a beaten group is not fought again.
        if (best == -1) {
            unitActive[marker] = false;
            return;
        }
        unitTarget[marker] = best;
        unitActive[marker] = true;
        unitAwake[marker] = true;
        unitX[marker] = groupX[best];
        unitY[marker] = groupY[best] - 393216;
        if (groupType[best] == 0) {
            unitRange[marker] = 16;
            return;
        }
        if (groupType[best] == 1) {
            unitRange[marker] = 16;
            return;
        }
        unitRange[marker] = 32;
    }

    public static final boolean hasUnitsRemaining() {
        for (int type = 0; type < 5; type++) {
            if (unitCountsByType[type] > 0) {
                return true;
            }
        }
        return false;
    }

    private static int getUnitPower(byte side, int group) {
        if (side == 0) {
            playerPower = unitCountsByType[0] + unitCountsByType[1] * 3 + unitCountsByType[3] + unitCountsByType[2] + unitCountsByType[4];
            playerPower *= powerMultiplier;
            return playerPower;
        }
        if (side == 1) {
            int power = enemyCounts[0] + (enemyCounts[1] << 1);
            if (enemyCounts[2] > 0) {
                power += 8;
            }
            return power;
        }
        int power = groupSquads[group][0] + (groupSquads[group][1] << 1);
        if (groupSquads[group][2] > 0) {
            power += 8;
        }
        return power;
    }

    public static final void updateViewFromCamera() {
        cameraX = cameraFixedX >> 16;
        cameraY = cameraFixedY >> 16;
        cameraTileX = cameraX / tileWidth;
        cameraTileY = cameraY / tileHeight;
    }

    // restores wounded soldiers; with revive also brings back fallen ones
    public static final void healSoldiers(int count, boolean revive) {
        int threshold;
        if (revive) {
            threshold = -2;
        } else {
            threshold = 0;
        }
        for (int n = 0; n < count; n++) {
            int seed = random.nextInt() >>> 1;
            for (int k = 0; k < 5; k++) {
                int type = (seed + k) % 5;
                int slot = 0;
                while (slot < unitMaxCounts[type]) {
                    if (soldierHealth[type * 10 + slot] <= threshold || soldierHealth[type * 10 + slot] >= maxSoldierHealth[type]) {
                        slot++;
                        continue;
                    }
                    if (soldierHealth[type * 10 + slot] <= 0) {
                        unitCountsByType[type]++;
                    }
                    soldierHealth[type * 10 + slot] = maxSoldierHealth[type];
                    k = 5;
                    break;
                }
            }
        }
    }

    public static final void scatterPoints(int[] route, int count) {
        int cursor = 2;
        for (int n = 0; n < count; n++) {
            int seed;
            int tx = (seed = random.nextInt() >>> 1) % 3 - 1 + route[0];
            int ty = (seed >> 3) % 3 - 1 + route[1];
            if (tx >= 0 && ty >= 0 && tx < mapCols && ty < mapRows) {
                int k;
                for (k = 0; k <= n && (route[(k << 1) + 0] != tx || route[(k << 1) + 1] != ty); k++) {}
                if (k > n) {
                    route[cursor++] = tx;
                    route[cursor++] = ty;
                } else {
                    n--;
                }
            } else {
                n--;
            }
        }
    }

    public static final void updateAirStrike(int elapsed) {
        if (gameState == 3) {
            strikeX += (elapsed << 16) * 3 / 12;
            strikeY -= (elapsed << 16) * 1 / 12;
            if (strikeX > strikeEndX) {
                gameState = 4;
                blastPoints[0] = (viewCenterX - halfViewWidth + (cursorX >> 16)) / tileWidth;
                blastPoints[1] = (viewCenterY - halfViewHeight + (cursorY >> 16)) / tileHeight;
                scatterPoints(blastPoints, 2);
                for (int n = 0; n < 3; n++) {
                    blastPoints[(n << 1) + 0] = blastPoints[(n << 1) + 0] * tileWidth + tileCenterX;
                    blastPoints[(n << 1) + 1] = blastPoints[(n << 1) + 1] * tileHeight + tileCenterY;
                }
                blastTimers[0] = -1;
                blastTimers[1] = -500;
                blastTimers[2] = -1000;
                return;
            }
        } else if (gameState == 4) {
            for (int n = 0; n < 3; n++) {
                blastTimers[n] += elapsed;
                if (blastTimers[n] - elapsed < 400 && blastTimers[n] >= 400) {
                    blastTile(blastPoints[(n << 1) + 0] / tileWidth, blastPoints[(n << 1) + 1] / tileHeight);
                }
            }
            if (blastTimers[0] > 2000) {
                gameState = 1;
            }
        }
    }

    // explosion on a tile: hurts groups, the player and triggers nearby units
    public static final void blastTile(int tileX, int tileY) {
        int centerX = tileX * tileWidth + tileCenterX;
        int centerY = tileY * tileHeight + tileCenterY;
        int radius = tileWidth;
        int radiusSquared = radius * radius;
        for (int group = 0; group < 38; group++) {
            if (groupActive[group] && groupAlive[group]) {
                int dx = (groupX[group] >> 16) - centerX;
                int dy = (groupY[group] >> 16) - centerY;
                if (dx * dx + dy * dy < radiusSquared) {
                    if (groupAttacking[group]) {
                        attackerCount--;
                    }
                    if (attackerCount <= 0 && groupAttacking[group]) {
                        Listener.playSound(23, -1);
                    }
                    deactivateGroup(group);
                    kills += groupSquads[group][0] + groupSquads[group][1] + groupSquads[group][2];
                    score += 5;
                }
            }
        }
        int dx = cameraX - centerX;
        int dy = cameraY - centerY;
        if (dx * dx + dy * dy < radiusSquared) {
            applyDamage(-((random.nextInt() >>> 1) % 6 + 1), -1);
            if (hasUnitsRemaining()) {
                setUnitSlots(-2);
                Listener.showMessage(136);
            } else {
                defeated = true;
                checkMissionEnd();
            }
        }
        for (int unit = 0; unit < 65; unit++) {
            if (unitActive[unit] && unitAwake[unit]) {
                if ((unitTriggerFlags[unit] & 8) != 0 && isUnitInside(centerX, centerY, unit)) {
                    triggerUnitAction(-1, unit);
                }
                if (unitType[unit] == 1 && isUnitInside(centerX, centerY, unit)) {
                    unitActive[unit] = false;
                }
            }
        }
        int overlay = toUnsigned(overlayTiles[tileY * mapCols + tileX]);
        int terrain;
        if ((terrain = getTileType(tileX, tileY)) == 3 || (terrain == 8 || terrain == 2) && overlay == 255) {
            int key = centerX << 16 | centerY;
            int marker;
            for (marker = 0; marker < 30 && markerPositions[marker] != key && markerPositions[marker] != key + 1
                    && markerPositions[marker] != key - 1; marker++) {}
            if (marker == 30) {
                markerPositions[markerIndex] = key + random.nextInt() % 2;
                markerIndex = (markerIndex + 1) % 30;
            }
        }
    }

    // recomputes the chase path of one attacking group per call
    private static void updateChasePaths() {
        int group;
        for (group = scanStart; group != scanEnd; group = (group + 1) % 38) {
            if (groupActive[group] && groupAlive[group] && groupOrders[group][groupOrderIndex[group]] == 2) {
                searchPath(groupX[group] >> 16, groupY[group] >> 16, cameraX, cameraY);
                buildPathTo(group, cameraX, cameraY);
                break;
            }
        }
        if (group == scanEnd) {
            scanPending = false;
            scanStart = 0;
            scanEnd = 37;
            return;
        }
        scanEnd = group;
        scanStart = (group + 1) % 38;
    }

    private static void updateAI(int elapsed) {
        int alertRange = getDetectionRange((byte) 0);
        int chaseRange = getDetectionRange((byte) 1);
        for (int group = 0; group < 38; group++) {
            if (groupActive[group] && groupAlive[group]) {
                moveGroup(elapsed, group);
                if (!groupWaiting[group]) {
                    updateGroupAlert(cameraX, cameraY, alertRange, chaseRange, group);
                }
            }
        }
    }

    private static void updateEntities(int elapsed) {
        for (int unit = 0; unit < 65; unit++) {
            if (unitActive[unit]) {
                updateUnit(elapsed, unit);
                if (!unitDelayed[unit] && unitAwake[unit]) {
                    if ((unitTriggerFlags[unit] & 1) != 0 && isUnitInside(cameraX, cameraY, unit)) {
                        triggerUnitAction(-1, unit);
                    }
                    if ((unitTriggerFlags[unit] & 2) != 0) {
                        for (int group = 0; group < 38; group++) {
                            if (groupActive[group] && groupAlive[group] && isUnitInside(groupX[group] >> 16, groupY[group] >> 16, unit)) {
                                triggerUnitAction(group, unit);
                            }
                        }
                    }
                    if ((unitTriggerFlags[unit] & 4) != 0) {
                        triggerUnitAction(-1, unit);
                    }
                }
            }
        }
    }

    private static int getTileValue(int x, int y, boolean forPlayer) {
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            int tile;
            if ((tile = toUnsigned(overlayTiles[y * mapCols + x])) == 255 || tileType[tile] == 0) {
                tile = toUnsigned(groundTiles[y * mapCols + x]);
            }
            if (!forPlayer) {
                return tileWeight[tile] * 1 / 2;
            }
            int value;
            if (tileType[tile] == 1) {
                value = 50 + unitCountsByType[3] * 10;
            } else if (tileType[tile] == 4) {
                value = 25 + unitCountsByType[3] * 5;
            } else {
                value = tileWeight[tile];
            }
            return value * 1 / 2;
        }
        return 0;
    }

    private static int getTileType(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            int tile;
            if ((tile = toUnsigned(overlayTiles[y * mapCols + x])) == 255 || tileType[tile] == 0) {
                tile = toUnsigned(groundTiles[y * mapCols + x]);
            }
            return tileType[tile];
        }
        return 0;
    }

    private static void moveCursor(int elapsed) {
        int step = (elapsed << 16) / 20;
        if ((keyState & 4) != 0) {
            cursorX -= step;
        } else if ((keyState & 8) != 0) {
            cursorX += step;
        }
        if ((keyState & 1) != 0) {
            cursorY -= step;
        } else if ((keyState & 2) != 0) {
            cursorY += step;
        }
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorX > viewWidth - 1 << 16) {
            cursorX = viewWidth - 1 << 16;
        }
        if (cursorY > viewHeight - 1 << 16) {
            cursorY = viewHeight - 1 << 16;
        }
    }

    private static boolean isBlockedByTile(int tileX, int tileY, int fromX, int fromY, int toX, int toY) {
        if (tileX >= 0 && tileY >= 0 && tileX < mapCols && tileY < mapRows) {
            int shape;
            if ((shape = getShapeOffset(tileY * mapCols + tileX)) < 0) {
                return false;
            }
            byte x1 = blockShapes[shape++];
            byte y1 = blockShapes[shape++];
            byte x2 = blockShapes[shape++];
            byte y2 = blockShapes[shape];
            int baseX = tileX * tileWidth;
            int baseY = tileY * tileHeight;
            if (isLineBlocked(x1 + baseX, y1 + baseY, x2 + baseX, y2 + baseY, fromX >> 16, fromY >> 16, toX >> 16, toY >> 16)) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void updateFacing(int elapsed) {
        if (facingOffset == facingTarget) {
            return;
        }
        if (facingOffset < facingTarget) {
            facingOffset += (elapsed << 16) / 20;
            if (facingOffset > facingTarget) {
                facingOffset = facingTarget;
                return;
            }
        } else {
            facingOffset -= (elapsed << 16) / 20;
            if (facingOffset < facingTarget) {
                facingOffset = facingTarget;
            }
        }
    }

    private static void updateMovement(int elapsed) {
        int footOffset = SpriteCache.getFrameValue(259, 3) - 2 >> 1 << 16;
        int posX = cameraFixedX;
        int posY = cameraFixedY + footOffset;
        int newX = posX;
        int newY = posY;
        int terrainSpeed;
        if ((terrainSpeed = getTileValue(cameraTileX, (posY >> 16) / tileHeight, true)) == 0) {
            terrainSpeed++;
        }
        int speed = terrainSpeed + unitCountsByType[3] * 5;
        int directions = 0;
        if ((keyState & 4) != 0) {
            directions++;
        }
        if ((keyState & 8) != 0) {
            directions++;
        }
        if ((keyState & 1) != 0) {
            directions++;
        }
        if ((keyState & 2) != 0) {
            directions++;
        }
        if (directions > 1) {
            speed = speed * 1000 / 1414;
        }
        if ((keyState & 4) != 0) {
            newX -= (elapsed << 4) * speed;
            facingTarget = 851968;
        } else if ((keyState & 8) != 0) {
            newX += (elapsed << 4) * speed;
            facingTarget = -851968;
        }
        if ((keyState & 1) != 0) {
            newY -= (elapsed << 4) * speed;
        } else if ((keyState & 2) != 0) {
            newY += (elapsed << 4) * speed;
        }
        if (newX < 0) {
            newX = 0;
        }
        if (newY < 0) {
            newY = 0;
        }
        if (newX > mapCols * tileWidth - 1 << 16) {
            newX = mapCols * tileWidth - 1 << 16;
        }
        if (newY > mapRows * tileHeight - 1 << 16) {
            newY = mapRows * tileHeight - 1 << 16;
        }
        int oldTileX = posX / tileWidth >> 16;
        int oldTileY = posY / tileHeight >> 16;
        int newTileX = newX / tileWidth >> 16;
        int newTileY = newY / tileHeight >> 16;
        if (getTileType(newTileX, newTileY) == 7) {
            return;
        }
        boolean blocked = false;
        for (int dy = -1; dy < 2; dy++) {
            for (int dx = -1; dx < 2; dx++) {
                if (isBlockedByTile(oldTileX + dx, oldTileY + dy, posX, posY, newX, newY)) {
                    blocked = true;
                    break;
                }
            }
        }
        if (blocked) {
            return;
        }
        if (getTileValue(oldTileX, newTileY, true) > 0) {
            if (getTileValue(newTileX, newTileY, true) > 0) {
                posX = newX;
            }
            posY = newY;
        } else {
            if (getTileValue(newTileX, oldTileY, true) <= 0) {
                return;
            }
            if (getTileValue(newTileX, newTileY, true) > 0) {
                posY = newY;
            }
            posX = newX;
        }
        int tileX = posX / tileWidth >> 16;
        int tileY = posY / tileHeight >> 16;
        if (oldTileX == tileX && oldTileY == tileY) {
            cameraFixedX = posX;
            cameraFixedY = posY - footOffset;
            updateViewFromCamera();
            moveView(cameraX, cameraY);
            return;
        }
        checkRandomEncounter(tileX, tileY);
        cameraFixedX = posX;
        cameraFixedY = posY - footOffset;
        updateViewFromCamera();
        if (lastTileX != tileX || lastTileY != (cameraFixedY + footOffset >> 16) / tileHeight) {
            scanPending = true;
        }
        lastTileX = tileX;
        lastTileY = tileY;
        moveView(cameraX, cameraY);
    }

    // offset of the tile's blocking segment in blockShapes, or negative when it has none
    public static final int getShapeOffset(int index) {
        int overlay = toUnsigned(overlayTiles[index]);
        if (tileShapeIndex[overlay] != -1) {
            return tileShapeIndex[overlay] << 2;
        }
        int ground = toUnsigned(groundTiles[index]);
        if (tileShapeIndex[ground] != -1) {
            return tileShapeIndex[ground] << 2;
        }
        return -1;
    }

    private static void clampCamera(int x, int y) {
        if (x < halfBufferWidth) {
            x = halfBufferWidth;
        } else if (x >= mapCols * tileWidth - halfBufferWidth) {
            x = mapCols * tileWidth - halfBufferWidth;
        }
        if (y < halfBufferHeight) {
            y = halfBufferHeight;
        } else if (y >= mapRows * tileHeight - halfBufferHeight) {
            y = mapRows * tileHeight - halfBufferHeight;
        }
        viewCenterX = x;
        viewCenterY = y;
    }

    private static void moveView(int x, int y) {
        int oldX = viewCenterX;
        int oldY = viewCenterY;
        clampCamera(x, y);
        int newX = viewCenterX;
        int newY = viewCenterY;
        if (oldX != newX || oldY != newY) {
            redrawMoved(oldX, oldY, newX, newY);
        }
    }

    private static void checkRandomEncounter(int tileX, int tileY) {
        if (autoSpawn && getTileType(tileX, tileY) == 1) {
            int unit;
            for (unit = 0; unit < 65 && (!unitActive[unit] || unitType[unit] != 0 || !unitInView[unit]); unit++) {}
            if (unit == 65) {
                int chance = 3;
                for (int group = 0; group < 38; group++) {
                    if (groupActive[group] && groupAlive[group] && groupInView[group]) {
                        chance += 2;
                    }
                }
                if ((random.nextInt() >>> 1) % 100 < chance) {
                    byte group = nextGroupSlot;
                    groupRespawns[group] = 1;
                    groupActive[group] = true;
                    groupAlive[group] = true;
                    groupX[group] = cameraFixedX;
                    groupY[group] = cameraFixedY;
                    int size = (random.nextInt() >>> 1) % 11 + 2;
                    if (chance > 5 && (random.nextInt() >>> 1) % 100 < 30) {
                        setSquadCounts((byte) size, (byte) 3, (byte) 0, group);
                        return;
                    }
                    setSquadCounts((byte) size, (byte) 0, (byte) 0, group);
                }
            }
        }
    }

    private static void updateVisibility() {
        int nearLeft = viewCenterX - halfViewWidth - 40;
        int nearTop = viewCenterY - halfViewHeight - 40;
        int nearRight = viewCenterX + halfViewWidth + 40;
        int nearBottom = viewCenterY + halfViewHeight + 40;
        int left = viewCenterX - halfViewWidth;
        int top = viewCenterY - halfViewHeight;
        int right = viewCenterX + halfViewWidth;
        int bottom = viewCenterY + halfViewHeight;
        for (int unit = 0; unit < 65; unit++) {
            if (unitActive[unit]) {
                if (unitX[unit] >> 16 >= left && unitX[unit] >> 16 <= right && unitY[unit] >> 16 >= top && unitY[unit] >> 16 <= bottom) {
                    unitInView[unit] = true;
                } else {
                    unitInView[unit] = false;
                }
                if (unitX[unit] >> 16 >= nearLeft && unitX[unit] >> 16 <= nearRight && unitY[unit] >> 16 >= nearTop && unitY[unit] >> 16 <= nearBottom) {
                    unitNearView[unit] = true;
                } else {
                    unitNearView[unit] = false;
                }
            }
        }
        for (int group = 0; group < 38; group++) {
            if (groupActive[group] && groupAlive[group]) {
                if (groupX[group] >> 16 >= left && groupX[group] >> 16 <= right && groupY[group] >> 16 >= top && groupY[group] >> 16 <= bottom) {
                    groupInView[group] = true;
                } else {
                    groupInView[group] = false;
                }
                if (groupX[group] >> 16 >= nearLeft && groupX[group] >> 16 <= nearRight && groupY[group] >> 16 >= nearTop && groupY[group] >> 16 <= nearBottom) {
                    groupNearView[group] = true;
                } else {
                    groupNearView[group] = false;
                }
            }
        }
    }

    private static void paintGroups(Graphics g) {
        int left = viewCenterX - halfViewWidth;
        int top = viewCenterY - halfViewHeight;
        for (int group = 0; group < 38; group++) {
            if (groupActive[group] && groupAlive[group] && groupNearView[group] && groupPersistent[group]) {
                int x = (groupX[group] >> 16) - left;
                int y = (groupY[group] >> 16) - top - 6;
                if (groupType[group] == 0) {
                    SpriteCache.drawFrame(x, y, 255, g);
                    if (groupFacingLeft[group]) {
                        SpriteCache.drawFrame(x, y, 291, g);
                    } else {
                        SpriteCache.drawFrame(x, y, 262, g);
                    }
                } else if (groupType[group] == 1) {
                    SpriteCache.drawFrame(x, y, 252, g);
                    SpriteCache.drawFrame(x, y, 266, g);
                } else {
                    SpriteCache.drawFrame(x, y, 252, g);
                    SpriteCache.drawFrame(x, y, 267, g);
                }
                if (groupType[group] == 1) {
                    SpriteCache.drawFrame(x - 20, y - 2, 287, g);
                } else {
                    SpriteCache.drawFrame(x - 15, y - 2, 287, g);
                }
                if (groupAttacking[group]) {
                    SpriteCache.drawFrame(x + 0, y - 12, 293, g);
                }
                int power;
                int bars;
                if ((power = getUnitPower((byte) 2, group)) <= 15) {
                    bars = 1;
                } else if (power <= 30) {
                    bars = 2;
                } else {
                    bars = 3;
                }
                int barX;
                if (groupType[group] == 1) {
                    barX = -16;
                } else {
                    barX = -11;
                }
                for (int n = 0; n < bars; n++) {
                    SpriteCache.drawFrame(x + barX, y + 6, 289, g);
                    x -= 4;
                }
                if (groupSquads[group][2] > 0) {
                    int baseX = x + 4 * bars;
                    SpriteCache.drawFrame(baseX + barX, y + 6 + 4, 290, g);
                }
            }
        }
    }

    private static void paintClouds(Graphics g, boolean shadow) {
        int offsetX = halfViewWidth - viewCenterX;
        int offsetY = halfViewHeight - viewCenterY;
        if (shadow) {
            for (int n = 0; n < 1; n++) {
                SpriteCache.drawFrame((hoverX[n] >> 8) + offsetX, (hoverY[n] >> 8) + offsetY, 422, g);
            }
            return;
        }
        for (int n = 0; n < 1; n++) {
            SpriteCache.drawFrame((hoverX[n] >> 8) + offsetX, (hoverY[n] >> 8) - hoverHeight[n] + offsetY, 421, g);
        }
    }

    private static void paintFires(Graphics g) {
        int left = viewCenterX - halfViewWidth;
        int top = viewCenterY - halfViewHeight;
        for (int n = 0; n < fireSpawnMap.length; n += 3) {
            if (fireSpawnMap[n + 0] != 0) {
                SpriteCache.drawFrame(fireSpawnMap[n + 1] - left, fireSpawnMap[n + 2] - top, fireSpawnMap[n + 0], g);
            }
        }
    }

    public final void paint(Graphics g) {
        if (gameState == 0) {
            return;
        }
        if (paused) {
            return;
        }
        ensureBuffer();
        if (graphicsBuffer == null) {
            return;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        if (gameState == 5) {
            paintBattle(g);
            return;
        }
        paintTiles(g, viewCenterX, viewCenterY);
        int left = viewCenterX - halfViewWidth;
        int top = viewCenterY - halfViewHeight;
        for (int n = 0; n < markerPositions.length; n++) {
            if (markerPositions[n] != 0) {
                int mx = markerPositions[n] >> 16;
                int my = markerPositions[n] & 0xffff;
                if (mx + 40 >= left && mx - 40 <= left + viewWidth && my + 40 >= top && my - 40 <= top + viewHeight) {
                    SpriteCache.drawFrame(mx - left, my - top, 294, g);
                }
            }
        }
        paintGroups(g);
        paintFires(g);
        int playerX = cameraX - viewCenterX + halfViewWidth;
        int playerY = cameraY - viewCenterY + halfViewHeight;
        int power;
        int bars;
        if ((power = getUnitPower((byte) 0, 0)) <= 15) {
            bars = 1;
        } else if (power <= 30) {
            bars = 2;
        } else {
            bars = 3;
        }
        SpriteCache.drawFrame(playerX + (facingOffset >> 16), playerY - 2, 286, g);
        for (int n = 0; n < bars; n++) {
            SpriteCache.drawFrame(playerX + n * 4 + (facingOffset >> 16) - 4, playerY + 6, 289, g);
        }
        paintUnits(g, false);
        int frame;
        if (gameState == 1) {
            int footOffset = SpriteCache.getFrameValue(259, 3) - 2 >> 1;
            if (getTileType(cameraTileX, (cameraY + footOffset) / tileHeight) == 1) {
                frame = 112;
            } else if (keyState == 0) {
                if (lastKey == 0) {
                    frame = 256;
                } else if (lastKey == 1) {
                    frame = 259;
                } else if (lastKey == 2) {
                    frame = 415;
                } else {
                    frame = 410;
                }
            } else {
                int terrain = getTileType(cameraTileX, cameraTileY);
                int step = walkAnimSpeeds[terrain] * gameTime / maxTileValue / 100;
                int animStep = step * 1 / 2;
                if ((keyState & 4) != 0) {
                    frame = walkLeftFrames[animStep % walkLeftFrames.length];
                } else if ((keyState & 8) != 0) {
                    frame = walkRightFrames[animStep % walkRightFrames.length];
                } else if ((keyState & 1) != 0) {
                    frame = walkUpFrames[animStep % walkUpFrames.length];
                } else {
                    frame = walkDownFrames[animStep % walkDownFrames.length];
                }
            }
            playerFrame = frame;
        } else {
            frame = playerFrame;
        }
        if (frame != 112) {
            SpriteCache.drawFrame(playerX, playerY, 255, g);
        }
        if (frame == 112) {
            SpriteCache.drawFrame(playerX, playerY - bobOffsets[gameTime / 100 % bobOffsets.length], frame, g);
        } else {
            SpriteCache.drawFrame(playerX, playerY, frame, g);
        }
        paintUnits(g, true);
        if (Listener.level == 2) {
            int flameA = gameTime / 145 % flameFrames.length;
            SpriteCache.drawFrame(991 - left, 589 - top, flameFrames[flameA], g);
            int flameB = (gameTime + 400) / 145 % flameFrames.length;
            SpriteCache.drawFrame(972 - left, 602 - top, flameFrames[flameB], g);
            int flameC = (gameTime + 200) / 145 % flameFrames.length;
            SpriteCache.drawFrame(981 - left - 2, 598 - top - 3, flameFrames[flameC], g);
            int flameD = (gameTime + 600) / 145 % flameFrames.length;
            SpriteCache.drawFrame(981 - left + 3, 598 - top - 1, flameFrames[flameD], g);
            int flameE = (gameTime + 100) / 145 % flameFrames.length;
            SpriteCache.drawFrame(981 - left + 4, 598 - top + 2, flameFrames[flameE], g);
            int fireFrame = gameTime / 145 % fireFrames.length;
            SpriteCache.drawFrame(981 - left, 598 - top, fireFrames[fireFrame], g);
        }
        for (int n = 0; n < 32; n++) {
            if (sparkPositions[n] != 0) {
                int phase = (gameTime + sparkTimers[n]) / 125 % sparkFrames.length;
                if (sparkFrames[phase] >= 0) {
                    SpriteCache.drawFrame((sparkPositions[n] >> 16) - left, (sparkPositions[n] & 0xffff) - top - (phase * 2 - 10), sparkFrames[phase], g);
                }
            }
        }
        if (gameState == 3) {
            SpriteCache.drawFrame(strikeX >> 16, strikeY >> 16, 221, g);
        }
        paintClouds(g, true);
        if (gameState == 4) {
            for (int n = 0; n < 3; n++) {
                if (blastTimers[n] >= 0 && blastTimers[n] < 900) {
                    int ex = blastPoints[(n << 1) + 0] - viewCenterX + halfViewWidth;
                    int ey = blastPoints[(n << 1) + 1] - viewCenterY + halfViewHeight;
                    int explosionFrame = blastTimers[n] / explosionFrameDuration;
                    SpriteCache.drawFrame(ex, ey, explosionFrames[explosionFrame], g);
                }
            }
        }
        paintClouds(g, false);
        if (gameState == 2) {
            int cx = cursorX >> 16;
            int cy = cursorY >> 16;
            byte pulse = cursorPulse[gameTime / 100 % cursorPulse.length];
            SpriteCache.drawFrame(cx - pulse, cy - pulse, 108, g);
            SpriteCache.drawFrame(cx + pulse, cy - pulse, 109, g);
            SpriteCache.drawFrame(cx - pulse, cy + pulse, 111, g);
            SpriteCache.drawFrame(cx + pulse, cy + pulse, 110, g);
            Font font = g.getFont();
            int textWidth = font.stringWidth(statusText);
            int compassWidth = SpriteCache.getFrameValue(144, 2) + 2;
            int textX = viewWidth - compassWidth - textWidth - 2;
            int textY = viewHeight - font.getHeight() - 2;
            g.setColor(0);
            g.drawString(statusText, textX + 1, textY + 1, 0);
            g.setColor(16777215);
            g.drawString(statusText, textX, textY, 0);
        }
        paintCompass(g);
        if (AppCore.getScreen() == this) {
            SpriteCache.drawFrame(8, viewHeight - 8, 384, g);
        }
    }

    private static void paintCompass(Graphics g) {
        int compassX = viewWidth - (SpriteCache.getFrameValue(144, 2) >> 1) - 2;
        int compassY = viewHeight - SpriteCache.getFrameValue(144, 3) - 2;
        SpriteCache.drawFrame(compassX, compassY, 144, g);
        SpriteCache.drawFrame(compassX, compassY, 145, g);
        if (!findCompassTarget()) {
            return;
        }
        int dx = compassTargetX - cameraX;
        int dy = compassTargetY - cameraY;
        int scaledX = dx * 256;
        int scaledY = -dy * 256;
        int distance;
        int needleX;
        int needleY;
        if ((distance = isqrt(dx * dx + dy * dy)) == 0) {
            needleX = 0;
            needleY = 0;
        } else {
            int dirX = scaledX / distance;
            int dirY = scaledY / distance;
            int range;
            if (viewWidth > viewHeight) {
                range = viewHeight >> 1;
            } else {
                range = viewWidth >> 1;
            }
            int reach;
            if (distance < range) {
                reach = distance;
            } else {
                reach = range;
            }
            int offsetX = dirX * 14 * reach / range;
            int offsetY = dirY * 14 * reach / range;
            needleX = offsetX >> 8;
            needleY = offsetY >> 8;
        }
        if (targetInView) {
            g.setColor(16711680);
        } else {
            g.setColor(16777215);
        }
        g.fillArc(compassX + needleX - 2, compassY - needleY - 2, 5, 5, 0, 360);
    }

    // integer square root
    private static int isqrt(int value) {
        int root = 0;
        int bit = 32768;
        int shift = 15;
        do {
            int trial = (root << 1) + bit << shift;
            shift--;
            if (value >= trial) {
                root += bit;
                value -= trial;
            }
        } while ((bit >>= 1) != 0);
        return root;
    }

    // whether segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4)
    private static boolean isLineBlocked(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int denominator;
        if ((denominator = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2)) == 0) {
            return false;
        }
        int s = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 8) / denominator;
        int t = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 8) / denominator;
        if (0 <= s && s <= 256 && 0 <= t && t <= 256) {
            return true;
        }
        return false;
    }

    public static final void startBattle() {
        int group = battleGroup;
        setUnitSlots(group);
        sceneryCols = viewWidth / tileWidth + 1;
        sceneryRows = viewHeight / tileHeight + 1;
        if (sceneryTiles == null) {
            sceneryTiles = new byte[sceneryRows * sceneryCols];
        }
        if (sceneryClaimed == null) {
            sceneryClaimed = new boolean[sceneryRows * sceneryCols];
        }
        battleTime = 0;
        fireTime = 0;
        chargeTime = 0;
        gameTime = 0;
        holdTimer = 0;
        battleEndTimer = 0;
        battleRunning = true;
        for (int n = 0; n < 90; n++) {
            enemyDeathTimers[n] = 2000;
        }
        battleMode = 0;
        playerFire = 0;
        playerFireTarget = playerFire;
        enemyAimState = 0;
        enemyFire = 0;
        enemyFireTarget = 65536;
        layoutPlayerIcons(unitMaxCounts, playerIconFrames, playerIconBaseFrames, playerIconPositions);
        layoutEnemyIcons(groupSquads[group], enemyIconFrames, enemyIconBaseFrames, enemyIconPositions);
        if (roadTiles == null) {
            roadTiles = new int[viewHeight / SpriteCache.getFrameValue(377, 3) + 1];
        }
        int previous = 377;
        int run = 0;
        for (int n = 0; n < roadTiles.length; n++) {
            int tile;
            if (run >= 2) {
                tile = 377;
                run = 0;
            } else if (previous == 377) {
                run = 0;
                tile = 376;
            } else {
                int roll = random.nextInt();
                if ((roll & 1) == 0) {
                    tile = 376;
                    run++;
                } else {
                    tile = 377;
                }
            }
            roadTiles[n] = tile;
            previous = tile;
        }
        for (int n = 0; n < sceneryCols * sceneryRows; n++) {
            sceneryTiles[n] = (byte) sceneryTileA[(random.nextInt() >>> 1) % sceneryTileA.length];
        }
        for (int n = 0; n < sceneryCols * sceneryRows; n++) {
            sceneryClaimed[n] = false;
        }
        for (int n = (random.nextInt() >>> 1) % 6 + 5; n > 0; n--) {
            int col = (random.nextInt() >>> 1) % sceneryCols;
            int row = (random.nextInt() >>> 1) % sceneryRows;
            sceneryTiles[row * sceneryCols + col] = (byte) sceneryTileB[(random.nextInt() >>> 1) % sceneryTileB.length];
        }
        for (int n = (random.nextInt() >>> 1) % 4 + 1; n > 0; n--) {
            int col = (random.nextInt() >>> 1) % sceneryCols;
            int row = (random.nextInt() >>> 1) % sceneryRows;
            sceneryTiles[row * sceneryCols + col] = (byte) sceneryTileB[(random.nextInt() >>> 1) % sceneryTileB.length];
        }
        for (int n = 0; n < sceneryCols * sceneryRows; n++) {
            sceneryClaimed[n] = false;
        }
        int terrain;
        if ((terrain = getTileType(cameraTileX, cameraTileY)) == 8) {
            placeSceneryBlocks(1, 4, 2, sceneryTileD);
            placeSceneryBlocks(3, 7, 3, sceneryTileF);
        } else if (terrain == 1) {
            placeSceneryColumn(0, sceneryEdgeA);
            if (sceneryCols * tileWidth - viewWidth > 5) {
                for (int row = 0; row < sceneryRows; row++) {
                    sceneryTiles[row * sceneryCols + sceneryCols - 1] = -72;
                }
                placeSceneryColumn(sceneryCols - 2, sceneryEdgeB);
            } else {
                placeSceneryColumn(sceneryCols - 1, sceneryEdgeB);
            }
        } else {
            placeSceneryBlocks(4, 8, 2, sceneryTileC);
        }
        battleReady = true;
        smokeBurst = false;
        hitFlash = false;
        viewAngle = 5898240;
        viewAngleTarget = 5898240;
        int ownPower = getUnitPower((byte) 0, 0);
        int enemyPower = getUnitPower((byte) 1, 0);
        int base;
        if (groupPersistent[group]) {
            base = 5;
        } else {
            base = 3;
        }
        battleReward = base + (enemyPower - ownPower) * 3;
        if (battleReward < base) {
            battleReward = base;
        }
    }

    private static void placeSceneryColumn(int column, int[] tiles) {
        int index = (random.nextInt() >>> 1) % tiles.length;
        for (int row = 0; row < sceneryRows; row++) {
            if (tiles[index] != 0) {
                sceneryTiles[row * sceneryCols + column] = (byte) tiles[index];
            }
            index = randomWalkTable[(index << 1) + (random.nextInt() & 1)];
        }
    }

    private static void placeSceneryBlocks(int min, int max, int size, int[] tiles) {
        for (int count = (random.nextInt() >>> 1) % (max - min + 1) + min; count > 0; count--) {
            for (int attempts = 10; attempts > 0; attempts--) {
                int col = (random.nextInt() >>> 1) % (sceneryCols - size + 1);
                int row = (random.nextInt() >>> 1) % (sceneryRows - size + 1);
                boolean free = true;
                for (int y = row; y < row + size; y++) {
                    for (int x = col; x < col + size; x++) {
                        if (sceneryClaimed[y * sceneryCols + x]) {
                            free = false;
                        }
                    }
                }
                if (free) {
                    int index = 0;
                    for (int y = row; y < row + size; y++) {
                        for (int x = col; x < col + size; x++) {
                            sceneryTiles[y * sceneryCols + x] = (byte) tiles[index++];
                            sceneryClaimed[y * sceneryCols + x] = true;
                        }
                    }
                    attempts = 0;
                }
            }
        }
    }

    private static void layoutEnemyIcons(byte[] counts, int[] frames, int[] baseFrames, int[] positions) {
        int present = 0;
        for (int n = 0; n < counts.length; n++) {
            if (counts[n] > 0) {
                present++;
                frames[n] = baseFrames[n];
            } else {
                frames[n] = -1;
            }
        }
        int offset = (present * 40 >> 1) - 20;
        int y = offset + (viewHeight + SpriteCache.getFrameValue(372, 3) >> 1);
        if (counts[0] > 0) {
            if (counts[0] < 5) {
                positions[0] = viewWidth - 6 - counts[0] * 7 - 20;
            } else {
                positions[0] = viewWidth - 6 - 35 - 20;
            }
            positions[1] = y;
            enemyBarPositions[0] = positions[0] + 20;
            enemyBarPositions[1] = positions[1] - 4;
            y -= 40;
        }
        if (counts[1] > 0) {
            positions[2] = viewWidth - 40;
            positions[3] = y;
            enemyBarPositions[2] = positions[2];
            enemyBarPositions[3] = positions[3] + 18;
            y -= 40;
        }
        if (counts[2] > 0) {
            positions[4] = viewWidth - 40;
            positions[5] = y;
            enemyBarPositions[4] = positions[4];
            enemyBarPositions[5] = positions[5] + 20;
        }
    }

    private static void layoutPlayerIcons(byte[] counts, int[] frames, int[] baseFrames, int[] positions) {
        int present = 0;
        for (int n = 0; n < counts.length; n++) {
            if (counts[n] > 0) {
                present++;
                frames[n] = baseFrames[n];
            } else {
                frames[n] = -1;
            }
        }
        int offset = (-(present * 30) >> 1) + 15;
        int y = offset + (viewHeight + SpriteCache.getFrameValue(372, 3) >> 1);
        for (int n = 0; n < counts.length; n++) {
            if (counts[n] > 0) {
                if (counts[n] < 5) {
                    positions[(n << 1) + 0] = 6 + counts[n] * 7 + 20;
                } else {
                    positions[(n << 1) + 0] = 61;
                }
                positions[(n << 1) + 1] = y;
                playerBarPositions[(n << 1) + 0] = positions[(n << 1) + 0] - 20;
                playerBarPositions[(n << 1) + 1] = positions[(n << 1) + 1];
                y += 30;
            }
        }
    }

    // one step of the battle: fire strength on both sides (16.16) and resulting losses
    private static void updateBattle(int elapsed) {
        int group = battleGroup;
        if (ambushFlag == 0 && battleTime >= 2000) {
            ambushFlag = 1;
            playerAimShift = 0;
            enemyAimShift = 0;
        }
        int enemyPowerStart = getUnitPower((byte) 1, 0);
        if (enemyAimState == 0) {
            enemyFireTarget = (random.nextInt() >>> 1) % enemyPowerStart << 16;
            enemyAimState = 1;
        } else {
            enemyFireStep = (enemyPowerStart << 16) / 20;
            if (enemyFireTarget < enemyFire) {
                enemyFireStep = -enemyFireStep;
            }
            int ticks = (battleTime + elapsed) / 200 - battleTime / 200;
            enemyFire += ticks * enemyFireStep;
            if (enemyFireStep >= 0 && enemyFireTarget <= enemyFire || enemyFireStep <= 0 && enemyFireTarget >= enemyFire) {
                enemyAimState = 0;
            }
        }
        int playerPowerStart = getUnitPower((byte) 0, 0);
        int playerLimit = playerPowerStart << 16;
        if (playerFire > playerLimit) {
            playerFire = playerLimit;
        }
        if (playerFire < 0) {
            playerFire = 0;
        }
        if (viewAngle != viewAngleTarget) {
            int halfLimit = playerPowerStart >> 1 << 16;
            if (battleMode != 1 && (battleMode != 0 || viewAngle >= 5898240)) {
                if (battleMode == 2 || battleMode == 0 && viewAngle > 5898240) {
                    int amount = playerFire;
                    int range;
                    if ((range = halfLimit) > 0) {
                        viewAngle = amount * 90 / range + 90 << 16;
                    }
                }
            } else {
                int amount = playerFire;
                int range;
                if ((range = playerLimit) > 0) {
                    viewAngle = 90 - amount * 90 / range << 16;
                }
            }
        }
        if (viewAngle >> 16 == 90) {
            int savedHold = keyHoldTimer;
            if ((keyState & 4) != 0) {
                Listener.battleScreen.keyPressed(14);
            }
            if ((keyState & 8) != 0) {
                Listener.battleScreen.keyPressed(16);
            }
            keyHoldTimer = savedHold;
        }
        int shift;
        int period;
        if (battleMode == 2) {
            shift = 1;
            period = 500;
        } else if (battleMode == 1) {
            shift = 0;
            period = 1000;
        } else {
            shift = 16;
            period = 1000;
        }
        playerFireTarget = getUnitPower((byte) 0, 0) >> shift << 16;
        int volleys = (fireTime + elapsed) / period - fireTime / period;
        playerFireStep = (getUnitPower((byte) 0, 0) << 16) * 50 / 1000;
        if (battleMode == 0) {
            if (playerFire > playerFireTarget) {
                int ticks = (fireTime + elapsed) / 100 - fireTime / 100;
                playerFire -= ticks * playerFireStep;
                if (playerFire <= playerFireTarget) {
                    playerFire = playerFireTarget;
                    holdTimer = 0;
                }
            }
            for (; volleys > 0; volleys--) {
                int damage = ((playerFire >> playerAimShift) - (enemyFire >> enemyAimShift)) / 5;
                applyDamage(damage >> 16, group);
                shellEnemyGuns();
            }
        } else if (battleMode == 1) {
            if (playerFire < playerFireTarget) {
                int ticks = (fireTime + elapsed) / 100 - fireTime / 100;
                playerFire += ticks * playerFireStep;
                if (playerFire > playerFireTarget) {
                    playerFire = playerFireTarget;
                }
            } else {
                holdTimer += elapsed;
                if (holdTimer >= 1500) {
                    battleMode = 0;
                    viewAngleTarget = 5898240;
                }
            }
            for (; volleys > 0; volleys--) {
                int damage = (playerFire >> playerAimShift) - (enemyFire >> enemyAimShift) >> 1;
                applyDamage(damage >> 16, group);
                shellEnemyGuns();
            }
        } else if (battleMode == 2 && playerFire < playerFireTarget) {
            int ticks = (fireTime + elapsed) / 100 - fireTime / 100;
            playerFire += ticks * playerFireStep;
            if (playerFire > playerFireTarget) {
                playerFire = playerFireTarget;
            }
        }
        int enemyPowerNow = getUnitPower((byte) 1, 0);
        if (enemyPowerStart > 0) {
            enemyFire = enemyPowerNow * enemyFire / enemyPowerStart;
            enemyFireTarget = enemyPowerNow * enemyFireTarget / enemyPowerStart;
        }
        int playerPowerNow = getUnitPower((byte) 0, 0);
        if (playerPowerStart > 0) {
            playerFire = playerPowerNow * playerFire / playerPowerStart;
        }
        if (hasEnemiesRemaining() && hasUnitsRemaining() && (chargeTime < 4000 || !groupPersistent[group])) {
            if (groupPriority[group] >= 0 && unitCountsByType[0] <= 0 && enemyCounts[2] > 0) {
                Listener.showMessage(141);
                for (int n = 0; n < 5; n++) {
                    unitCountsByType[n] = 0;
                }
            }
            battleTime += elapsed;
            fireTime += elapsed;
            for (int n = 0; n < 90; n++) {
                if (enemyHealth[n] < 0 && enemyDeathTimers[n] > 0) {
                    enemyDeathTimers[n] -= (short) elapsed;
                }
            }
            if (groupPersistent[group]) {
                if (battleMode == 2) {
                    chargeTime += elapsed;
                    return;
                }
                chargeTime -= elapsed;
                if (chargeTime < 0) {
                    chargeTime = 0;
                }
            }
            return;
        }
        if (smokeBurst) {
            battleEndTimer = 2500;
            return;
        }
        battleEndTimer = 1;
    }

    private static void shellEnemyGuns() {
        int group = battleGroup;
        int shots;
        if ((shots = unitCountsByType[0]) <= 0) {
            return;
        }
        if (powerMultiplier > 1) {
            shots = 10;
        }
        if (enemyCounts[2] <= 0) {
            return;
        }
        for (; shots > 0; shots--) {
            if ((random.nextInt() >>> 1) % 100 <= 15) {
                int seed = random.nextInt() >>> 1;
                for (int n = 0; n < 30; n++) {
                    int slot = 60 + (n + seed) % groupSquads[group][2];
                    if (enemyHealth[slot] > 0) {
                        enemyHealth[slot]--;
                        if (enemyHealth[slot] <= 0) {
                            enemyHealth[slot] = -1;
                            enemyCounts[2]--;
                            kills++;
                            if (enemyCounts[2] <= 0) {
                                smokeBurst = true;
                                hitFlash = false;
                                burstTime = 0;
                                for (int k = 0; k < 42; k++) {
                                    particleTimers[k] = -((random.nextInt() >>> 1) % 600);
                                }
                            }
                        } else {
                            hitFlash = true;
                            particleTimers[0] = 0;
                            particlePositions[0] = random.nextInt() % 20 + enemyIconPositions[4] - 5;
                            particlePositions[1] = random.nextInt() % 10 + enemyIconPositions[5] + 0;
                        }
                        n = 30;
                    }
                }
            }
        }
    }

    // negative amounts hit the player's army, positive ones the enemy group
    private static void applyDamage(int amount, int group) {
        if (amount < 0) {
            applyHits(amount, unitCountsByType, 5, unitMaxCounts, 10, soldierHealth);
            return;
        }
        if (amount > 0) {
            applyHits(amount, enemyCounts, 2, groupSquads[group], 30, enemyHealth);
        }
    }

    private static void applyHits(int hits, byte[] counts, int typeCount, byte[] maxCounts, int slotsPerType, byte[] health) {
        while (hits != 0) {
            int total = 0;
            for (int n = 0; n < typeCount; n++) {
                total += counts[n];
            }
            if (total <= 0) {
                return;
            }
            int pick = (random.nextInt() >>> 1) % total;
            int type = 0;
            for (int start = 0; type < typeCount && (pick < start || pick >= start + counts[type]); start += counts[type], type++) {}
            int seed = random.nextInt() >>> 1;
            int n = 0;
            while (n < slotsPerType) {
                int slot = type * slotsPerType + (n + seed) % maxCounts[type];
                if (health[slot] <= 0) {
                    n++;
                    continue;
                }
                health[slot]--;
                if (health[slot] <= 0) {
                    health[slot] = -1;
                    counts[type]--;
                    if (hits > 0) {
                        kills++;
                    }
                    if (hits < 0 && type == 2 && strikesLeft > 0 && (random.nextInt() >>> 1) % 100 < counts[2] * 100 / strikesLeft) {
                        strikesLeft--;
                    }
                }
                if (hits < 0) {
                    playerIconFrames[type] = playerHitFrames[type];
                } else {
                    enemyIconFrames[type] = enemyHitFrames[type];
                }
                break;
            }
            if (hits < 0) {
                hits++;
            } else {
                hits--;
            }
        }
    }

    private static void releaseBattleKeys() {
        keyState = 0;
        battleMode = 0;
        viewAngleTarget = 5898240;
    }

    private static void updateBattleScreen(int elapsed) {
        gameTime += elapsed;
        if (keyHoldTimer > 0) {
            keyHoldTimer -= elapsed;
            if (keyHoldTimer <= 0) {
                releaseBattleKeys();
            }
        }
        ensureBuffer();
        if (!bufferDrawn && battleReady && graphicsBuffer != null) {
            graphicsBuffer.setClip(0, 0, viewWidth, viewHeight);
            paintBattleBackground(graphicsBuffer);
            bufferDrawn = true;
        }
        if (battleHintPending) {
            Listener.showMessage(35);
            battleHintPending = false;
            return;
        }
        if (battleRunning) {
            if (battleEndTimer == 0) {
                updateBattle(elapsed);
            } else {
                battleEndTimer -= elapsed;
                if (battleEndTimer <= 0) {
                    if (chargeTime >= 4000) {
                        applyDamage(-(enemyFire >> 16) / 5, battleGroup);
                    } else if (hasUnitsRemaining()) {
                        healSoldiers(unitCountsByType[4] * 3, true);
                    }
                    if (!hasUnitsRemaining()) {
                        Listener.playSound(27, 1);
                        Listener.showMessage(48);
                    } else if (chargeTime >= 4000) {
                        Listener.showMessage(44);
                    } else {
                        Listener.playSound(28, 1);
                        Listener.showMessage(43);
                        if (groupAttacking[battleGroup]) {
                            attackerCount--;
                        }
                    }
                    battleRunning = false;
                }
            }
            animateIcons(elapsed, playerIconTimers, playerAnimTable, playerIconFrames, unitCountsByType);
            animateIcons(elapsed, enemyIconTimers, enemyAnimTable, enemyIconFrames, enemyCounts);
            if (smokeBurst) {
                updateBurst(elapsed);
            }
            if (hitFlash) {
                particleTimers[0] += elapsed;
                if (particleTimers[0] >= 600) {
                    hitFlash = false;
                    return;
                }
            }
        } else {
            endBattle(battleGroup);
        }
    }

    private static void endBattle(int group) {
        gameState = 0;
        if (hasUnitsRemaining()) {
            AppCore.postEvent(9, Listener.battleScreen);
        }
        if (!hasEnemiesRemaining()) {
            if (!groupPersistent[group]) {
                groupActive[group] = false;
            } else {
                deactivateGroup(group);
            }
            score += battleReward;
        } else if (!hasUnitsRemaining()) {
            AppCore.postEvent(17, null);
        } else {
            groupWaiting[group] = true;
            groupTimer[group] = 5000;
            cameraFixedX = lastTileX * tileWidth + tileCenterX << 16;
            cameraFixedY = lastTileY * tileHeight + tileCenterY << 16;
            updateViewFromCamera();
            clampCamera(cameraX, cameraY);
        }
        setUnitSlots(-2);
    }

    private static int updateParticles(int x, int y, int width, int height, int from, int to, int duration, int time, int elapsed) {
        int active = 0;
        for (int n = from; n < to; n++) {
            if (particleTimers[n] <= 0 && particleTimers[n] + elapsed > 0) {
                if (time < duration) {
                    if ((random.nextInt() & 1) == 0) {
                        particlePositions[(n << 1) + 0] = random.nextInt() % (width >> 1) + x;
                        particlePositions[(n << 1) + 1] = random.nextInt() % (height >> 1) + y;
                        particleTimers[n] += elapsed;
                        active++;
                    } else {
                        particleTimers[n] = -((random.nextInt() >>> 1) % 600);
                    }
                }
            } else {
                particleTimers[n] += elapsed;
                active++;
                if (particleTimers[n] >= 600) {
                    particleTimers[n] = -((random.nextInt() >>> 1) % 600);
                }
            }
        }
        return active;
    }

    private static void updateBurst(int elapsed) {
        burstTime += elapsed;
        int active = updateParticles(enemyIconPositions[4] - 5, enemyIconPositions[5] + 0, 40, 20, 0, 42, 2000, burstTime, elapsed);
        if (burstTime >= 2000) {
            enemyIconFrames[2] = 365;
        }
        if (burstTime >= 2000 && active == 0) {
            smokeBurst = false;
        }
    }

    private static void animateIcons(int elapsed, int[] timers, int[] table, int[] frames, byte[] counts) {
        for (int n = 0; n < timers.length; n++) {
            timers[n] -= elapsed;
            while (timers[n] < 0) {
                timers[n] += 150;
                for (int k = 0; k < table.length >> 1; k++) {
                    if (table[(k << 1) + 0] == frames[n]) {
                        if (table[(k << 1) + 0] != table[(k << 1) + 1]) {
                            frames[n] = table[(k << 1) + 1];
                            break;
                        }
                        if (counts[n] > 0) {
                            if ((random.nextInt() >>> 1) % 16 == 0) {
                                frames[n] = table[(k << 1) + 2];
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private static void paintIcons(int[] frames, int[] positions, Graphics g) {
        for (int n = 0; n < frames.length; n++) {
            int frame;
            if ((frame = frames[n]) >= 0) {
                int x = positions[(n << 1) + 0];
                int y = positions[(n << 1) + 1];
                if (frames == enemyIconFrames) {
                    if (n == 2) {
                        SpriteCache.drawFrame(x, y, 250, g);
                    } else if (n == 1) {
                        SpriteCache.drawFrame(x, y, 251, g);
                    } else {
                        SpriteCache.drawFrame(x, y, 253, g);
                    }
                } else if (n == 0) {
                    SpriteCache.drawFrame(x, y - 4, 253, g);
                } else if (n == 2) {
                    SpriteCache.drawFrame(x, y + 3, 252, g);
                } else {
                    SpriteCache.drawFrame(x, y, 253, g);
                }
                SpriteCache.drawFrame(x, y, frame, g);
                if (frame == 366 || frame == 367 || frame == 368) {
                    SpriteCache.drawFrame(x, y, 364, g);
                }
            }
        }
    }

    private static void paintParticles(Graphics g, int offsetX, int offsetY, int from, int to) {
        for (int n = from; n < to; n++) {
            if (particleTimers[n] > 0) {
                int frame = particleTimers[n] / 200;
                int[] frames = particleFrames;
                SpriteCache.drawFrame(particlePositions[(n << 1) + 0] + offsetX, particlePositions[(n << 1) + 1] + offsetY, frames[frame], g);
            }
        }
    }

    private static void paintHealthBars(byte[] health, int[] positions, int slotsPerType, int typeCount, int spacing, short[] deathTimers, Graphics g) {
        for (int type = 0; type < typeCount; type++) {
            int baseX = positions[(type << 1) + 0];
            int baseY = positions[(type << 1) + 1];
            int offsetX = 0;
            int offsetY = 0;
            int inRow = 0;
            for (int slot = 0; slot < slotsPerType; slot++) {
                int frame;
                if (health[type * slotsPerType + slot] > 1) {
                    frame = 361;
                } else if (health[type * slotsPerType + slot] == 1) {
                    frame = 362;
                } else {
                    if (health[type * slotsPerType + slot] != -1 || deathTimers != null && deathTimers[type * slotsPerType + slot] <= 0) {
                        continue;
                    }
                    frame = 363;
                }
                SpriteCache.drawFrame(baseX + offsetX, baseY + offsetY, frame, g);
                inRow++;
                offsetX += spacing;
                if (inRow == 5) {
                    inRow = 0;
                    offsetX = 0;
                    offsetY += 7;
                }
            }
        }
    }

    private static void paintBattleBackground(Graphics g) {
        int index = 0;
        int y = 0;
        for (int row = 0; row < sceneryRows; row++) {
            int x = 0;
            for (int col = 0; col < sceneryCols; col++) {
                SpriteCache.drawFrame(x, y, toUnsigned(sceneryTiles[index++]), g);
                x += tileWidth;
            }
            y += tileHeight;
        }
        int roadX = viewWidth >> 1;
        int roadY = 0;
        for (int n = 0; n < roadTiles.length; n++) {
            SpriteCache.drawFrame(roadX, roadY, roadTiles[n], g);
            roadY += SpriteCache.getFrameValue(roadTiles[n], 3);
        }
        SpriteCache.drawFrame(roadX, SpriteCache.getFrameValue(372, 3) >> 1, 372, g);
    }

    private static void paintBattle(Graphics g) {
        if (!battleReady) {
            return;
        }
        int centerX = viewWidth >> 1;
        if (!bufferDrawn) {
            paintBattleBackground(g);
        } else {
            g.drawImage(bufferImage, 0, 0, 0);
        }
        paintIcons(playerIconFrames, playerIconPositions, g);
        paintIcons(enemyIconFrames, enemyIconPositions, g);
        paintHealthBars(soldierHealth, playerBarPositions, 10, 5, -7, null, g);
        paintHealthBars(enemyHealth, enemyBarPositions, 30, 3, 7, enemyDeathTimers, g);
        if (smokeBurst) {
            paintParticles(g, 0, 0, 0, 42);
        }
        if (hitFlash) {
            int frame = particleTimers[0] / 200;
            SpriteCache.drawFrame(particlePositions[0], particlePositions[1], particleFrames[frame], g);
        }
        int centerY = SpriteCache.getFrameValue(372, 3) >> 1;
        if (battleMode == 2) {
            SpriteCache.drawFrame(centerX, centerY, 374, g);
        }
        if (battleMode == 1) {
            SpriteCache.drawFrame(centerX, centerY, 373, g);
        }
        if (viewAngle != viewAngleTarget) {
            int blinkFrame;
            if (viewAngle < viewAngleTarget) {
                blinkFrame = blinkFramesA[gameTime / 100 % blinkFramesA.length];
            } else {
                blinkFrame = blinkFramesB[gameTime / 100 % blinkFramesB.length];
            }
            SpriteCache.drawFrame(centerX, centerY, blinkFrame, g);
        }
        if (holdTimer >= 1500) {
            SpriteCache.drawFrame(centerX, centerY, 382, g);
        }
        SpriteCache.drawFrame(centerX - 40 + sinTable[(viewAngle >> 16) + 90] * 14 / 360, centerY - 2 + -sinTable[viewAngle >> 16] * 12 / 360, 375, g);
        int enemyPower;
        if ((enemyPower = getUnitPower((byte) 1, 0)) <= 0) {
            enemyPower = 1;
        }
        int barWidth;
        if (enemyFire >> 16 >= enemyPower) {
            barWidth = 58;
        } else {
            barWidth = enemyFire / enemyPower * 58 >> 16;
        }
        g.setColor(16711680);
        g.setClip(centerX + 44 + 29 - 58, centerY - 4 - 1, 58, 9);
        for (int n = 0; n <= barWidth / 8; n++) {
            SpriteCache.drawFrame(centerX + 47 + 29 - n * 8, centerY, 381, g);
        }
    }

    private static boolean isUnitInside(int x, int y, int unitIndex) {
        int px = unitX[unitIndex] >> 16;
        int py = unitY[unitIndex] >> 16;
        if (unitShape[unitIndex] == 0) {
            int dx = x - px;
            int dy = y - py;
            if (dx * dx + dy * dy < unitRange[unitIndex] * unitRange[unitIndex]) {
                return true;
            }
        } else if (unitShape[unitIndex] == 1 && x >= px - (unitRange[unitIndex] >> 1) && x <= px + (unitRange[unitIndex] >> 1)
                && y >= py - (unitHeight[unitIndex] >> 1) && y <= py + (unitHeight[unitIndex] >> 1)) {
            return true;
        }
        return false;
    }

    private static void triggerUnitAction(int group, int unit) {
        switch (unitType[unit]) {
            case 0:
                unitActive[unit] = false;
                if (checkMissionEnd()) {
                    return;
                }
                endCheckTimer = 1;
                defeated = true;
                break;
            case 1:
                if (unitAnchorX[unit] < 0) {
                    setUnitSlots(-1);
                } else {
                    healSoldiers(unitAnchorX[unit], false);
                }
                unitTimer[unit] = unitParam[unit];
                unitDelayed[unit] = true;
                Listener.showMessage(68);
                break;
            case 2:
                if (unitSubtype[unit] == 3) {
                    Listener.showMessage(46);
                    setUnitSlots(-1);
                }
                break;
            case 3:
                {
                    int minX = ((unitX[unit] >> 16) - (unitRange[unit] >> 1)) / tileWidth;
                    int minY = ((unitY[unit] >> 16) - (unitHeight[unit] >> 1)) / tileHeight;
                    int maxX = ((unitX[unit] >> 16) + (unitRange[unit] >> 1)) / tileWidth;
                    int maxY = ((unitY[unit] >> 16) + (unitHeight[unit] >> 1)) / tileHeight;
                    for (int ty = minY; ty <= maxY; ty++) {
                        for (int tx = minX; tx <= maxX; tx++) {
                            destroyTile(tx, ty);
                        }
                    }
                    redrawViewport();
                    scanPending = true;
                    break;
                }
            case 4:
                {
                    int hitX = (random.nextInt() % unitRange[unit] >> 1) + (unitX[unit] >> 16);
                    int hitY = (random.nextInt() % unitHeight[unit] >> 1) + (unitY[unit] >> 16);
                    int tileX = hitX / tileWidth;
                    int tileY = hitY / tileHeight;
                    int centerX = tileX * tileWidth + tileCenterX;
                    int centerY = tileY * tileHeight + tileCenterY;
                    blastTile(tileX, tileY);
                    unitAnchorX[unit] = centerX << 16 | centerY;
                    unitAnchorY[unit] = 0;
                    unitTimer[unit] += 5000;
                    unitDelayed[unit] = true;
                    break;
                }
            case 5:
                Listener.showMessage(unitParam[unit]);
                break;
            case 6:
                {
                    byte spawn = nextSpawnIndex;
                    unitType[spawn] = 2;
                    unitSubtype[spawn] = 3;
                    unitTriggerFlags[spawn] = 1;
                    unitX[spawn] = unitX[unit] + 2621440;
                    unitY[spawn] = unitY[unit] - (viewHeight << 16);
                    unitShape[spawn] = 0;
                    unitRange[spawn] = 10;
                    unitAwake[spawn] = false;
                    unitActive[spawn] = true;
                    unitUses[spawn] = 1;
                    unitAnchorX[spawn] = unitX[spawn];
                    unitAnchorY[spawn] = unitY[unit];
                    unitCommands[spawn][0] = 0;
                    unitCommands[spawn][1] = 1;
                    unitCommands[spawn][2] = (byte) unit;
                    unitCommands[spawn][3] = 0;
                    unitParam[spawn] = 1195;
                    unitAwake[unit] = false;
                    break;
                }
            case 7:
                {
                    groupOrders[group][++groupOrderIndex[group]] = 1;
                    groupTargetX[group] = (short) (unitAnchorX[unit] >> 16);
                    groupTargetY[group] = (short) (unitAnchorY[unit] >> 16);
                    searchPath(groupX[group] >> 16, groupY[group] >> 16, groupTargetX[group], groupTargetY[group]);
                    buildPathTo(group, groupTargetX[group], groupTargetY[group]);
                    groupOrders[group][++groupOrderIndex[group]] = 5;
                    break;
                }
            case 8:
                {
                    byte target = unitTarget[unit];
                    groupAlive[target] = true;
                    activateGroup(target);
                    break;
                }
            case 10:
                endCheckTimer = 1000;
                defeated = true;
                break;
            case 11:
                {
                    int roll = (random.nextInt() >>> 1) % 11 + 2;
                    int strength = roll + unitCountsByType[3];
                    byte target = unitTarget[unit];
                    battleGroup = target;
                    ambushFlag = 1;
                    playerAimShift = 0;
                    enemyAimShift = 0;
                    if (groupPersistent[target]) {
                        if (strength >= 9) {
                            enemyAimShift = 1;
                            ambushFlag = 0;
                        }
                    } else {
                        if (strength <= 7) {
                            playerAimShift = 1;
                        } else {
                            enemyAimShift = 1;
                        }
                        Listener.showMessage(69);
                        ambushFlag = 0;
                    }
                    battleRequested = true;
                    break;
                }
            default:
                break;
        }
        if (unitUses[unit] > 0) {
            unitUses[unit]--;
            if (unitUses[unit] == 0) {
                unitActive[unit] = false;
            }
        }
        if (unitObjective[unit] != 0) {
            endCheckTimer = 1000;
        }
        if (unitType[unit] == 9 && unitUses[unit] > 0) {
            return;
        }
        byte[] commands = unitCommands[unit];
        int index = 0;
        index++;
        byte disableCount = commands[0];
        for (int n = 0; n < disableCount; n++) {
            unitAwake[commands[index++]] = false;
        }
        byte enableCount = commands[index++];
        for (int n = 0; n < enableCount; n++) {
            unitAwake[commands[index++]] = true;
        }
        byte triggerCount = commands[index++];
        for (int n = 0; n < triggerCount; n++) {
            triggerUnitAction(-1, commands[index++]);
        }
    }

    private static void destroyTile(int x, int y) {
        if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
            int index = y * mapCols + x;
            int ground = toUnsigned(groundTiles[index]);
            int overlay = toUnsigned(overlayTiles[index]);
            int[] remap = rubbleRemap;
            for (int n = 0; n < remap.length; n += 2) {
                if (ground == remap[n + 0]) {
                    ground = remap[n + 1];
                }
                if (overlay == remap[n + 0]) {
                    overlay = remap[n + 1];
                }
            }
            groundTiles[index] = (byte) ground;
            overlayTiles[index] = (byte) overlay;
            if (ground == 117 || overlay == 117 || ground == 114 || overlay == 114) {
                closePathAt(x, y);
            }
            if (ground == 122 || overlay == 122 || ground == 126 || overlay == 126 || ground == 129 || overlay == 129) {
                int phase = (random.nextInt() >>> 1) % 10000;
                sparkPositions[sparkIndex] = (x + 0) * tileWidth << 16 | (y + 1) * tileHeight;
                sparkTimers[sparkIndex] = (random.nextInt() >>> 1) % 125 + 625 + phase;
                sparkIndex = (sparkIndex + 1) % 32;
                sparkPositions[sparkIndex] = (x + 0) * tileWidth << 16 | (y + 1) * tileHeight;
                sparkTimers[sparkIndex] = (random.nextInt() >>> 1) % 125 + phase;
                sparkIndex = (sparkIndex + 1) % 32;
            }
        }
    }

    // marks path segments touching a destroyed tile as impassable
    private static void closePathAt(int tileX, int tileY) {
        for (int path = 0; path < pathCount; path++) {
            for (int point = 0; point < paths[path].length; point++) {
                int px = paths[path][point] >> 16;
                int py = paths[path][point] & 0xffff;
                if (px / tileWidth == tileX && py / tileHeight == tileY) {
                    pathOpen[path][point] = false;
                    if (point == 0) {
                        pathOpen[path][paths[path].length - 1] = false;
                    } else {
                        pathOpen[path][point - 1] = false;
                    }
                }
            }
        }
    }

    private static void updateUnit(int elapsed, int unit) {
        if (unitType[unit] == 4) {
            unitAnchorY[unit] += elapsed;
        }
        if (unitDelayed[unit]) {
            unitTimer[unit] -= elapsed;
            if (unitTimer[unit] <= 0) {
                unitDelayed[unit] = false;
                return;
            }
        }
        if (unitType[unit] == 2 && unitSubtype[unit] == 3) {
            unitParam[unit] += (short) elapsed;
            if (unitY[unit] >= unitAnchorY[unit]) {
                unitAwake[unit] = true;
                return;
            }
            unitY[unit] += (viewHeight << 16) / 6000 * elapsed;
            short sway = sinTable[unitParam[unit] / 5 % 360];
            unitX[unit] = unitAnchorX[unit] + (sway * 20 / 360 << 16);
        }
    }

    private static void paintUnits(Graphics g, boolean objectives) {
        int left = viewCenterX - halfViewWidth;
        int top = viewCenterY - halfViewHeight;
        for (int unit = 0; unit < 65; unit++) {
            if (unitActive[unit] && (!objectives || unitType[unit] == 0) && (objectives || unitType[unit] != 0)
                    && (unitAwake[unit] || unitType[unit] == 2 && unitSubtype[unit] == 3)) {
                int x = (unitX[unit] >> 16) - left;
                int y = (unitY[unit] >> 16) - top;
                switch (unitType[unit]) {
                    case 0:
                        {
                            if (!unitNearView[unit]) {
                                break;
                            }
                            SpriteCache.drawFrame(x, y, 254, g);
                            SpriteCache.drawFrame(x, y, 292, g);
                            int effect = gameTime / 200 % unitEffectFrames.length;
                            SpriteCache.drawFrame(x, y, unitEffectFrames[effect], g);
                            break;
                        }
                    case 2:
                        if (!unitNearView[unit]) {
                            break;
                        }
                        if (unitSubtype[unit] == 1) {
                            SpriteCache.drawFrame(x, y, 264, g);
                        } else if (unitSubtype[unit] == 2) {
                            SpriteCache.drawFrame(x, y, 263, g);
                        }
                        if (unitSubtype[unit] == 3) {
                            if (unitY[unit] < unitAnchorY[unit]) {
                                SpriteCache.drawFrame(x, y, 222, g);
                            }
                            SpriteCache.drawFrame(x, y, 265, g);
                            if (unitY[unit] < unitAnchorY[unit]) {
                                if (sinTable[unitParam[unit] / 5 % 360] < -200) {
                                    SpriteCache.drawFrame(x, y, 273, g);
                                    break;
                                }
                                if (sinTable[unitParam[unit] / 5 % 360] > 200) {
                                    SpriteCache.drawFrame(x, y, 274, g);
                                    break;
                                }
                                SpriteCache.drawFrame(x, y, 272, g);
                            }
                        }
                        break;
                    case 4:
                        {
                            int blastX = unitAnchorX[unit] >> 16;
                            int blastY = unitAnchorX[unit] & 0xffff;
                            int frame;
                            if (blastX + 40 >= left && blastX - 40 <= left + viewWidth && blastY + 40 >= top && blastY - 40 <= top + viewHeight
                                    && (frame = unitAnchorY[unit] / explosionFrameDuration) < explosionFrames.length) {
                                SpriteCache.drawFrame(blastX - left, blastY - top, explosionFrames[frame], g);
                            }
                            break;
                        }
                    case 6:
                        if (!unitNearView[unit]) {
                            break;
                        }
                        SpriteCache.drawFrame(x, y, 288, g);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // -1 heals the player's army, -2 compacts it after losses, otherwise loads the enemy group
    private static void setUnitSlots(int mode) {
        if (mode == -1) {
            for (int type = 0; type < 5; type++) {
                int slot;
                for (slot = 0; slot < unitMaxCounts[type]; slot++) {
                    soldierHealth[type * 10 + slot] = maxSoldierHealth[type];
                }
                for (; slot < 10; slot++) {
                    soldierHealth[type * 10 + slot] = 0;
                }
            }
        } else if (mode == -2) {
            for (int type = 0; type < 5; type++) {
                for (int slot = 0; slot < 10; slot++) {
                    if (soldierHealth[type * 10 + slot] <= 0) {
                        for (int next = slot + 1; next < 10; next++) {
                            if (soldierHealth[type * 10 + next] > 0) {
                                soldierHealth[type * 10 + slot] = soldierHealth[type * 10 + next];
                                soldierHealth[type * 10 + next] = -2;
                                break;
                            }
                        }
                    }
                }
            }
            for (int type = 0; type < 5; type++) {
                unitMaxCounts[type] = 0;
                for (int slot = 0; slot < 10; slot++) {
                    if (soldierHealth[type * 10 + slot] > 0) {
                        unitMaxCounts[type]++;
                    } else {
                        soldierHealth[type * 10 + slot] = -2;
                    }
                }
            }
        } else {
            enemyCounts[0] = groupSquads[mode][0];
            enemyCounts[1] = groupSquads[mode][1];
            enemyCounts[2] = groupSquads[mode][2];
            for (int type = 0; type < 3; type++) {
                int slot;
                for (slot = 0; slot < groupSquads[mode][type]; slot++) {
                    enemyHealth[type * 30 + slot] = enemyMaxHealth[type];
                }
                for (; slot < 30; slot++) {
                    enemyHealth[type * 30 + slot] = 0;
                }
            }
        }
    }

    private static boolean hasEnemiesRemaining() {
        for (int type = 0; type < 3; type++) {
            if (enemyCounts[type] > 0) {
                return true;
            }
        }
        return false;
    }

    // (re)spawns a group at its home position or removes it when it has no respawns left
    private static void activateGroup(int group) {
        if (groupDying[group]) {
            groupAlive[group] = true;
            groupDying[group] = false;
        }
        if (!groupAlive[group]) {
            return;
        }
        if (groupNewlySpawned[group]) {
            groupNewlySpawned[group] = false;
        } else if (groupTrigger[group] >= 0 && unitActive[groupTrigger[group]]) {
            triggerUnitAction(group, groupTrigger[group]);
        }
        if (groupRespawns[group] == 0) {
            groupActive[group] = false;
            if (groupType[group] == 1) {
                for (int unit = 0; unit < 65; unit++) {
                    if (unitTarget[unit] == group) {
                        unitActive[unit] = false;
                    }
                }
                return;
            }
        } else {
            groupX[group] = groupHomeX[group];
            groupY[group] = groupHomeY[group];
            groupActive[group] = true;
            groupAttacking[group] = false;
            groupPathPos[group] = groupStartPos[group];
            groupOrderIndex[group] = 0;
            if (groupOrders[group][0] == 0) {
                int[] path = paths[groupPathIndex[group]];
                int point = path[groupPathPos[group]];
                int px = point >> 16;
                int py = point & 0xffff;
                searchPath(groupX[group] >> 16, groupY[group] >> 16, px, py);
                buildPathTo(group, px, py);
                groupOrderIndex[group]++;
                groupOrders[group][groupOrderIndex[group]] = 5;
            }
            if (groupRespawns[group] > 0) {
                groupRespawns[group]--;
            }
        }
    }

    private static void deactivateGroup(int group) {
        groupDying[group] = true;
        groupTimer[group] = 2000;
        groupAlive[group] = false;
    }

    // orders: 0 follow path, 1 go to target, 2 chase player, 3 rest, 4 stationary, 5 walk route
    private static void moveGroup(int elapsed, int group) {
        if (groupWaiting[group]) {
            groupTimer[group] -= (short) elapsed;
            if (groupTimer[group] > 0) {
                return;
            }
            groupWaiting[group] = false;
        }
        byte order;
        if ((order = groupOrders[group][groupOrderIndex[group]]) != 3 && order != 1) {
            int targetX = groupX[group];
            int targetY = groupY[group];
            if (order == 0) {
                int point = paths[groupPathIndex[group]][groupPathPos[group]];
                targetX = point & ~0xffff;
                targetY = point << 16;
            } else if (order == 2 || order == 5) {
                targetX = groupRoute[group][groupRouteStep[group]] & ~0xffff;
                targetY = groupRoute[group][groupRouteStep[group]] << 16;
            }
            int dx = targetX - groupX[group] >> 16;
            int dy = targetY - groupY[group] >> 16;
            int previousX = groupX[group];
            int distance;
            if ((distance = isqrt(dx * dx + dy * dy)) > 0) {
                int terrainValue = getTileValue((groupX[group] >> 16) / tileWidth, (groupY[group] >> 16) / tileHeight, false);
                int scaled = terrainValue * 230 >> 8;
                int speed = scaled * 1 / 2;
                if (speed == 0) {
                    speed++;
                }
                int step = (elapsed << 4) * speed / distance;
                int nextX = groupX[group] + dx * step;
                int nextY = groupY[group] + dy * step;
                if (groupX[group] < targetX && nextX > targetX) {
                    nextX = targetX;
                }
                if (groupX[group] > targetX && nextX < targetX) {
                    nextX = targetX;
                }
                if (groupY[group] < targetY && nextY > targetY) {
                    nextY = targetY;
                }
                if (groupY[group] > targetY && nextY < targetY) {
                    nextY = targetY;
                }
                groupX[group] = nextX;
                groupY[group] = nextY;
            } else {
                groupX[group] = targetX;
                groupY[group] = targetY;
            }
            if (groupX[group] < previousX) {
                groupFacingLeft[group] = true;
            } else if (groupX[group] > previousX) {
                groupFacingLeft[group] = false;
            }
            if (groupX[group] == targetX && groupY[group] == targetY) {
                if (order == 0) {
                    if ((groupPathFlags[group] & 1) != 0) {
                        if (!pathOpen[groupPathIndex[group]][groupPathPos[group]]) {
                            groupPathFlags[group] &= ~1;
                            groupPathFlags[group] |= 2;
                        }
                    } else {
                        int previous;
                        if ((previous = groupPathPos[group] - 1) < 0) {
                            previous = paths[groupPathIndex[group]].length - 1;
                        }
                        if (!pathOpen[groupPathIndex[group]][previous]) {
                            groupPathFlags[group] &= ~2;
                            groupPathFlags[group] |= 1;
                        }
                    }
                    if ((groupPathFlags[group] & 1) != 0) {
                        groupPathPos[group]++;
                        if (groupPathPos[group] >= paths[groupPathIndex[group]].length) {
                            if ((groupPathFlags[group] & 4) != 0) {
                                groupOrderIndex[group] = 0;
                                groupOrders[group][0] = 3;
                                groupRestX[group] = (short) (groupX[group] >> 16);
                                groupRestY[group] = (short) (groupY[group] >> 16);
                                return;
                            }
                            groupPathPos[group] = 0;
                            return;
                        }
                    } else {
                        groupPathPos[group]--;
                        if (groupPathPos[group] < 0) {
                            if ((groupPathFlags[group] & 4) != 0) {
                                groupOrderIndex[group] = 0;
                                groupOrders[group][0] = 3;
                                groupRestX[group] = (short) (groupX[group] >> 16);
                                groupRestY[group] = (short) (groupY[group] >> 16);
                                return;
                            }
                            groupPathPos[group] = (byte) (paths[groupPathIndex[group]].length - 1);
                            return;
                        }
                    }
                } else if (order == 2) {
                    groupRouteStep[group]++;
                    if (groupRouteStep[group] >= groupRouteLength[group]) {
                        searchPath(groupX[group] >> 16, groupY[group] >> 16, cameraX, cameraY);
                        buildPathTo(group, cameraX, cameraY);
                        return;
                    }
                } else if (order == 5) {
                    groupRouteStep[group]++;
                    if (groupRouteStep[group] >= groupRouteLength[group]) {
                        int backX;
                        int backY;
                        if (groupOrders[group][--groupOrderIndex[group]] == 0) {
                            int point = paths[groupPathIndex[group]][groupPathPos[group]];
                            backX = point >> 16;
                            backY = point & 0xffff;
                        } else if (groupOrders[group][groupOrderIndex[group]] == 3) {
                            backX = groupRestX[group];
                            backY = groupRestY[group];
                        } else {
                            backX = groupTargetX[group];
                            backY = groupTargetY[group];
                        }
                        if (backX != groupX[group] >> 16 || backY != groupY[group] >> 16) {
                            searchPath(groupX[group] >> 16, groupY[group] >> 16, backX, backY);
                            buildPathTo(group, backX, backY);
                            groupOrders[group][++groupOrderIndex[group]] = 5;
                            return;
                        }
                        if (groupOrders[group][groupOrderIndex[group]] == 1) {
                            groupOrderIndex[group] = 0;
                            groupOrders[group][0] = 3;
                        }
                    }
                }
            }
        }
    }

    private static void updateGroupAlert(int playerX, int playerY, int alertRange, int chaseRange, int group) {
        if (groupWaiting[group]) {
            return;
        }
        byte order;
        if ((order = groupOrders[group][groupOrderIndex[group]]) == 4) {
            return;
        }
        int x = groupX[group] >> 16;
        int y = groupY[group] >> 16;
        int dx = playerX - x;
        int dy = playerY - y;
        int distanceSquared = dx * dx + dy * dy;
        if (order == 2) {
            if (distanceSquared > chaseRange * chaseRange) {
                groupAttacking[group] = false;
                attackerCount--;
                if (attackerCount == 0) {
                    Listener.playSound(23, -1);
                    Listener.showMessage(122);
                }
                groupOrderIndex[group]--;
                byte previous;
                for (previous = groupOrders[group][groupOrderIndex[group]]; previous == 5; previous = groupOrders[group][groupOrderIndex[group]]) {
                    groupOrderIndex[group]--;
                }
                int targetX;
                int targetY;
                if (previous == 0) {
                    int[] path = paths[groupPathIndex[group]];
                    targetX = path[0] >> 16;
                    targetY = path[0] & 0xffff;
                    int ddx = targetX - x;
                    int ddy = targetY - y;
                    int best = ddx * ddx + ddy * ddy;
                    int bestIndex = 0;
                    for (int point = 1; point < path.length; point++) {
                        int px = path[point] >> 16;
                        int py = path[point] & 0xffff;
                        int ex = px - x;
                        int ey = py - y;
                        int distance;
                        if ((distance = ex * ex + ey * ey) < best) {
                            targetX = px;
                            targetY = py;
                            best = distance;
                            bestIndex = point;
                        }
                    }
                    if (searchPath(x, y, targetX, targetY)) {
                        groupPathPos[group] = (byte) bestIndex;
                    } else {
                        int point = path[groupPathPos[group]];
                        targetX = point >> 16;
                        targetY = point & 0xffff;
                    }
                } else if (previous == 1) {
                    targetX = groupTargetX[group];
                    targetY = groupTargetY[group];
                } else {
                    targetX = groupRestX[group];
                    targetY = groupRestY[group];
                }
                searchPath(x, y, targetX, targetY);
                buildPathTo(group, targetX, targetY);
                groupOrders[group][++groupOrderIndex[group]] = 5;
                return;
            }
            return;
        }
        if (alertRange < 0) {
            return;
        }
        if (distanceSquared < alertRange * alertRange) {
            groupOrders[group][++groupOrderIndex[group]] = 2;
            groupAttacking[group] = true;
            attackerCount++;
            searchPath(x, y, playerX, playerY);
            buildPathTo(group, playerX, playerY);
            if (attackerCount == 1) {
                Listener.playSound(29, -1);
            }
        }
    }
}
