/*
 * Builds the fixed layout of one numbered stage and later tears it down. The constructor switches
 * on the stage number and fills public arrays with positions, collision boxes, anchors, barriers,
 * toggles, spawners and trigger or switch flags; any number without a case keeps Java defaults, so
 * arrays are null and counts are zero. Other code reads and changes these public fields directly.
 * The expected order is to construct with an id, use the fields, then call unload once with that
 * same id, because unload's per-stage branches index arrays using the sizes that the matching
 * constructor case created.
 */
package template;

import app.CollisionBox;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Each stage case assigns only the fields it uses, so a null array or a zero count means that
 * feature is absent for the current stage.
 */
public final class Stage {

	/**
	 * The cases here set 1, 2 or 3; cases 5, 6, 7, 16, 25 and 26, and any unlisted id, keep 0.
	 */
	public short mode = 0;
	/**
	 * Whenever points is allocated, pointCount is set to its length. Only case 5 and unlisted ids
	 * leave points null with a count of 0, and unload's point loop then runs zero times.
	 */
	public Vector3D points[];
	public short pointCount;
	/**
	 * The cases here set values from 20 (cases 1 and 5) up to 110 (case 21). Unlisted ids keep 0.
	 */
	public float range = 0;

	// 3D Hitbox data object
	public CollisionBox hitboxes[];
	/**
	 * Parallel to hitboxes, with the same index for each box; every case that creates boxes starts
	 * all of them as true.
	 */
	public boolean hitboxActive[];
	/**
	 * Must equal hitboxes.length, because unload calls release() on each of the first hitboxCount
	 * entries. Only cases 1 to 7 set it above 0.
	 */
	public short hitboxCount = 0;

	/**
	 * Only cases 14 and 16 set this; it is the length of both altAnchors and altAnchorFlags, and
	 * unload loops over that many entries.
	 */
	public short altAnchorCount = 0;
	public Vector3D altAnchors[];
	/**
	 * Parallel to altAnchors; in case 14 only entry 1 starts true, and in case 16 all start false.
	 */
	public boolean altAnchorFlags[];

	/**
	 * Shared length of the three parallel arrays below, which are filled in cases 1, 2, 7, 11, 13
	 * and 17.
	 */
	public short anchorCount;
	public Vector3D anchors[];
	public boolean anchorActive[];
	/**
	 * Case 13 anchor 1 is the only anchor that starts locked, and it also starts active.
	 */
	public boolean anchorLocked[];

	/**
	 * Equals barriers.length wherever barriers is allocated; unload nulls that many entries.
	 */
	public short barrierCount;
	public Barrier barriers[];

	/**
	 * No case in the constructor assigns this, so it stays 0 unless other code sets it.
	 */
	public short timeLimit;

	/**
	 * In every case here, each spawner trigger id is smaller than that stage's triggerStates
	 * length; for example, case 6 uses id 1 with two states.
	 */
	public boolean triggerStates[];

	/**
	 * In every case here, each Toggle starts with active and enabled set to the same value, and
	 * each spawner toggle id is below this array's length; for example, case 21 uses id 3 with
	 * four entries.
	 */
	public Toggle triggers[];

	/**
	 * The uses flag set to true on a spawner matches the id array that the case fills: toggleIds,
	 * triggerIds or switchIds.
	 */
	public Spawner spawners[];

	/**
	 * Only case 21 sets this to true.
	 */
	public boolean lockCamera = false;

	// Boolean switches
	public boolean switchStates[];

	/**
	 * Only case 21 puts values here ({1, 2}). Several cases set an empty array, and the rest leave
	 * it null; unload clears it only in its stage 21 branch.
	 */
	public short[] ids;

	/**
	 * Only case 27 sets this to true.
	 */
	public boolean scrolls = false;

	/**
	 * The constructor never assigns this, so it stays false unless other code sets it.
	 */
	public boolean reversed = false;

	/**
	 * There is no default branch, so an id such as 0, 8 or 20 matches no case and leaves every
	 * field at its declared or Java default value.
	 */
	public Stage(int stageID) {

		// Narrowing to short wraps values outside its range, so an id of 65537 becomes 1 and loads
		// stage 1.
		short stgID = (short) stageID;
		switch (stgID) {
		case 1:

			mode = 3;
			range = 20;

			anchorCount = 1;
			anchors = new Vector3D[anchorCount];
			anchorActive = new boolean[anchorCount];
			anchorLocked = new boolean[anchorCount];

			// Each vector is created at the origin and then moved with set; the same two-step
			// pattern is used for every point and anchor in this constructor.
			anchors[0] = new Vector3D(0, 0, 0);
			anchors[0].set(0, 48, -9696);
			anchorActive[0] = false;
			anchorLocked[0] = false;

			pointCount = 1;
			points = new Vector3D[pointCount];
			points[0] = new Vector3D(0, 0, 0);
			points[0].set(0, 896, -5848);

			// All three boxes start active; their z positions of 0, -4848 and -9696 step along the
			// stage, and the last one shares its z with anchor 0.
			hitboxCount = 3;
			hitboxActive = new boolean[hitboxCount];
			hitboxActive[0] = true;
			hitboxActive[1] = true;
			hitboxActive[2] = true;

			// Create the collision
			hitboxes = new CollisionBox[hitboxCount];
			hitboxes[0] = new CollisionBox(new Vector3D(0, 0, 0), new Vector3D(
					50, 100, 100));
			hitboxes[1] = new CollisionBox(new Vector3D(0, 50, -4848),
					new Vector3D(50, 100, 100));
			hitboxes[2] = new CollisionBox(new Vector3D(0, 50, -9696),
					new Vector3D(100, 50, 100));

			break;

		case 2:

			mode = 3;
			range = 30;

			// The array size is the literal 1 here, so allocating before pointCount is assigned
			// gives the same result as the other cases.
			points = new Vector3D[1];
			pointCount = 1;
			points[0] = new Vector3D(0, 0, 0);
			points[0].set(0, 848, -15544);

			anchorCount = 2;
			anchors = new Vector3D[anchorCount];
			anchorActive = new boolean[anchorCount];
			anchorLocked = new boolean[anchorCount];

			anchors[0] = new Vector3D(0, 0, 0);
			anchors[0].set(0, 48, -15544);
			anchorActive[0] = false;
			anchorLocked[0] = false;

			anchors[1] = new Vector3D(0, 0, 0);
			anchors[1].set(9072, -1864, -15544);
			// Unlike anchor 0, this second anchor starts active.
			anchorActive[1] = true;
			anchorLocked[1] = false;

			hitboxCount = 2;
			hitboxActive = new boolean[hitboxCount];
			hitboxActive[0] = true;
			hitboxActive[1] = true;

			hitboxes = new CollisionBox[hitboxCount];
			hitboxes[0] = new CollisionBox(new Vector3D(0, 96, -7776),
					new Vector3D(50, 50, 200));
			hitboxes[1] = new CollisionBox(new Vector3D(9072, -1880, -5912),
					new Vector3D(50, 50, 200));

			break;

		case 3:

			mode = 3;

			range = 30;

			points = new Vector3D[1];
			pointCount = 1;
			points[0] = new Vector3D(0, 0, 0);
			points[0].set(19904, -4836, -3128);

			hitboxCount = 2;
			hitboxActive = new boolean[hitboxCount];
			hitboxActive[0] = true;
			hitboxActive[1] = true;

			hitboxes = new CollisionBox[hitboxCount];
			hitboxes[0] = new CollisionBox(new Vector3D(0, 176, -7184),
					new Vector3D(50, 50, 120));
			hitboxes[1] = new CollisionBox(new Vector3D(16904, -8136, -3128),
					new Vector3D(100, 100, 150));

			break;

		case 4:

			mode = 3;
			range = 25;

			points = new Vector3D[1];
			pointCount = 1;
			points[0] = new Vector3D(0, 0, 0);
			points[0].set(8300, 720, -22400);

			hitboxCount = 1;
			hitboxActive = new boolean[hitboxCount];
			hitboxActive[0] = true;

			hitboxes = new CollisionBox[hitboxCount];
			hitboxes[0] = new CollisionBox(new Vector3D(0, 96, -6448),
					new Vector3D(50, 50, 120));

			break;

		case 5:

			// Case 5 sets no mode and no points, so mode stays 0, pointCount stays 0 and points
			// stays null.
			range = 20.0f;
			hitboxCount = 3;
			hitboxActive = new boolean[hitboxCount];
			hitboxActive[0] = true;
			hitboxActive[1] = true;
			hitboxActive[2] = true;

			hitboxes = new CollisionBox[hitboxCount];
			hitboxes[0] = new CollisionBox(new Vector3D(0, 0, 0), new Vector3D(
					50, 50, 50));
			hitboxes[1] = new CollisionBox(new Vector3D(0, 48, -9316),
					new Vector3D(100, 50, 100));
			hitboxes[2] = new CollisionBox(new Vector3D(0, 96, -19092),
					new Vector3D(100, 50, 100));

			// spawners[0] below uses toggle id 1, which is the index of the second entry here;
			// that entry starts inactive and disabled.
			triggers = new Toggle[2];
			triggers[0] = new Toggle();
			triggers[1] = new Toggle();

			triggers[0].active = true;
			triggers[0].enabled = true;
			triggers[1].active = false;
			triggers[1].enabled = false;

			// This single switch is index 0, which is the switch id given to spawners[1] below.
			switchStates = new boolean[1];
			switchStates[0] = false;

			spawners = new Spawner[2];
			spawners[0] = new Spawner();
			spawners[1] = new Spawner();

			spawners[0].active = false;
			spawners[0].toggleIds = new int[1];
			spawners[0].usesToggles = true;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = false;
			spawners[0].toggleIds[0] = 1;
			// The conversion truncates before negation. For 123.85: 123.85 * 4096 / 500 * 8 =
			// 8116.63, truncated to 8116, so z becomes -8116.
			spawners[0].position = new Vector3D(-toFixedPoint(2.62),
					toFixedPoint(149.38), -toFixedPoint(123.85));
			spawners[0].angle = 0;

			spawners[1].active = false;
			spawners[1].switchIds = new int[1];
			spawners[1].usesToggles = false;
			spawners[1].usesTriggers = false;
			spawners[1].usesSwitches = true;
			spawners[1].switchIds[0] = 0;
			spawners[1].position = new Vector3D(toFixedPoint(102.0),
					toFixedPoint(107.0), -toFixedPoint(361.0));
			spawners[1].angle = 90;

			// An empty array rather than null, so a loop over ids.length runs zero times.
			ids = new short[] {};

			break;

		case 6:

			range = 25.0f;

			barrierCount = 2;
			barriers = new Barrier[barrierCount];

			barriers[0] = new Barrier();
			barriers[0].type = 0;
			barriers[0].width = 4000;
			// 64 * 37 + 32 = 2400, the same height that later stages write as the literal 2400.
			barriers[0].height = 64 * 37 + 32;
			barriers[0].length = 4000;
			barriers[0].depth = 64 * 37 + 32;
			barriers[0].speed = 200;
			barriers[0].delay = 300;

			barriers[1] = new Barrier();
			barriers[1].type = 1;
			barriers[1].width = 4000;
			barriers[1].height = 64 * 37 + 32;
			barriers[1].length = 4500;
			barriers[1].depth = 64 * 37 + 32;
			barriers[1].speed = 270;
			barriers[1].delay = 300;

			pointCount = 2;
			points = new Vector3D[pointCount];

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(48, 2632, -16952);

			points[1] = new Vector3D(0, 0, 0);
			points[1].set(32, 640, -7544);

			hitboxCount = 4;
			hitboxActive = new boolean[hitboxCount];
			hitboxActive[0] = true;
			hitboxActive[1] = true;
			hitboxActive[2] = true;
			hitboxActive[3] = true;

			// Create the collision
			hitboxes = new CollisionBox[hitboxCount];

			hitboxes[0] = new CollisionBox(new Vector3D(-3540, -96, 0),
					new Vector3D(50, 50, 50));

			hitboxes[1] = new CollisionBox(new Vector3D(-8040, -96, 0),
					new Vector3D(100, 50, 1000));

			hitboxes[2] = new CollisionBox(new Vector3D(0, 96, -8448),
					new Vector3D(100, 50, 150));

			hitboxes[3] = new CollisionBox(new Vector3D(0, 1832, -17576),
					new Vector3D(100, 50, 100));

			// A single toggle, which is index 0 in spawners[0].toggleIds; it starts inactive.
			triggers = new Toggle[1];
			triggers[0] = new Toggle();

			triggers[0].active = false;
			triggers[0].enabled = false;

			// Index 1 starts false and is the trigger id used by spawners[1] below.
			triggerStates = new boolean[2];
			triggerStates[0] = true;
			triggerStates[1] = false;

			spawners = new Spawner[2];

			spawners[0] = new Spawner();
			spawners[1] = new Spawner();

			// This spawner starts active with spawned explicitly false; it is the only spawner
			// where the constructor assigns spawned.
			spawners[0].active = true;
			spawners[0].spawned = false;
			spawners[0].toggleIds = new int[1];
			spawners[0].usesToggles = true;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = false;
			spawners[0].toggleIds[0] = 0;
			spawners[0].position = new Vector3D(-toFixedPoint(0.32344043),
					toFixedPoint(127.62979), -toFixedPoint(2.527191));
			spawners[0].angle = 0;

			spawners[1].position = new Vector3D(toFixedPoint(96.59319),
					toFixedPoint(144.38742), -toFixedPoint(378.44327));
			spawners[1].angle = 90;
			spawners[1].active = false;
			spawners[1].triggerIds = new int[1];
			spawners[1].usesToggles = false;
			spawners[1].usesTriggers = true;
			spawners[1].usesSwitches = false;
			spawners[1].triggerIds[0] = 1;

			ids = new short[] {};

			break;

		case 7:

			range = 30.0f;
			anchorCount = 1;
			anchors = new Vector3D[anchorCount];
			anchorActive = new boolean[anchorCount];
			anchorLocked = new boolean[anchorCount];

			anchors[0] = new Vector3D(0, 0, 0);
			anchors[0].set(0, 48, -9696);
			anchorActive[0] = false;
			anchorLocked[0] = false;

			pointCount = 1;
			points = new Vector3D[pointCount];
			points[0] = new Vector3D(0, 0, 0);
			points[0].set(9368, -900, -19496);

			hitboxCount = 1;
			hitboxActive = new boolean[hitboxCount];
			hitboxActive[0] = true;

			// Create the collision
			hitboxes = new CollisionBox[hitboxCount];
			hitboxes[0] = new CollisionBox(new Vector3D(0, 0, -9760),
					new Vector3D(50, 50, 50));

			break;

		case 11:

			range = 40.0f;

			// Mode 1 is used here and in cases 17 and 21.
			mode = 1;
			anchorCount = 2;
			anchors = new Vector3D[anchorCount];
			anchorActive = new boolean[anchorCount];
			anchorLocked = new boolean[anchorCount];

			anchors[0] = new Vector3D(0, 0, 0);
			anchors[0].set(0, 64, -9696);
			anchorActive[0] = false;
			anchorLocked[0] = false;

			anchors[1] = new Vector3D(0, 0, 0);
			anchors[1].set(9696, 2288, -18776);
			anchorActive[1] = false;
			anchorLocked[1] = false;

			pointCount = 3;
			points = new Vector3D[pointCount];

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(19440, 736, -9624);

			points[1] = new Vector3D(0, 0, 0);
			points[1].set(9696, 880, -256);

			points[2] = new Vector3D(0, 0, 0);
			// This is the only point in case 11 with a positive z coordinate.
			points[2].set(42024, 6272, 6024);

			// Three toggles, matching the toggle ids 0, 1 and 2 given one-to-one to the three
			// spawners below.
			triggers = new Toggle[3];

			triggers[0] = new Toggle();
			triggers[1] = new Toggle();
			triggers[2] = new Toggle();

			triggers[0].active = false;
			triggers[0].enabled = false;
			triggers[1].active = false;
			triggers[1].enabled = false;
			triggers[2].active = false;
			triggers[2].enabled = false;

			spawners = new Spawner[3];
			spawners[0] = new Spawner();
			spawners[1] = new Spawner();
			spawners[2] = new Spawner();

			spawners[0].active = false;
			spawners[0].toggleIds = new int[1];
			spawners[0].toggleIds[0] = 0;
			spawners[0].position = new Vector3D(toFixedPoint(180.2199128),
					toFixedPoint(135.88416), -toFixedPoint(152.44493));
			spawners[0].angle = 270;

			spawners[0].usesToggles = true;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = false;

			spawners[1].active = false;
			spawners[1].toggleIds = new int[1];
			spawners[1].toggleIds[0] = 1;
			spawners[1].position = new Vector3D(toFixedPoint(140.2199128),
					toFixedPoint(135.88416), toFixedPoint(120.44493));
			spawners[1].angle = 0;

			spawners[1].usesToggles = true;
			spawners[1].usesTriggers = false;
			spawners[1].usesSwitches = false;

			spawners[2].active = false;
			spawners[2].toggleIds = new int[1];
			spawners[2].toggleIds[0] = 2;
			spawners[2].position = new Vector3D(toFixedPoint(130.2199128),
					toFixedPoint(135.88416), -toFixedPoint(120.44493));
			spawners[2].angle = 0;

			spawners[2].usesToggles = true;
			spawners[2].usesTriggers = false;
			spawners[2].usesSwitches = false;

			break;

		case 12:

			range = 35.0f;
			points = new Vector3D[1];
			pointCount = 1;

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(32904, -3292, -17544);
			mode = 2;

			// Case 12 creates only a point and five switches. There are no triggers or spawners,
			// and unload has no branch for this stage, going straight to its common tail.
			switchStates = new boolean[5];
			switchStates[0] = true;
			switchStates[1] = true;

			switchStates[2] = true;
			switchStates[3] = true;

			switchStates[4] = true;

			break;

		case 13:

			range = 35.0f;

			mode = 2;
			anchorCount = 2;
			anchors = new Vector3D[anchorCount];
			anchorActive = new boolean[anchorCount];
			anchorLocked = new boolean[anchorCount];

			anchors[0] = new Vector3D(0, 0, 0);
			anchors[0].set(0, 2160, -1208);
			anchorActive[0] = false;
			anchorLocked[0] = false;

			anchors[1] = new Vector3D(0, 0, 0);
			anchors[1].set(9696, 2224, -1208);
			// This anchor starts both active and locked, the only locked anchor in any case.
			anchorActive[1] = true;
			anchorLocked[1] = true;

			pointCount = 1;
			points = new Vector3D[pointCount];
			points[0] = new Vector3D(0, 0, 0);
			points[0].set(0, 2720, -1208);

			switchStates = new boolean[1];
			switchStates[0] = true;

			break;

		case 14:

			range = 40.0f;
			mode = 3;

			// Alternate anchors appear only here and in case 16; the flags array is sized from the
			// same count.
			altAnchorCount = 2;
			altAnchors = new Vector3D[altAnchorCount];
			altAnchorFlags = new boolean[altAnchorCount];

			altAnchors[0] = new Vector3D(0, 0, 0);
			altAnchors[1] = new Vector3D(0, 0, 0);

			altAnchors[0].set(8912, -4800, -43600);
			altAnchorFlags[0] = false;

			altAnchors[1].set(17440, -3760, -33512);
			altAnchorFlags[1] = true;

			// Points
			pointCount = 2;
			points = new Vector3D[pointCount];

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(0, -1088, -30000);

			points[1] = new Vector3D(0, 0, 0);
			points[1].set(12576, -1260, -43600);

			switchStates = new boolean[2];
			switchStates[0] = false;
			switchStates[1] = true;

			barrierCount = 1;
			barriers = new Barrier[barrierCount];

			barriers[0] = new Barrier();

			barriers[0].width = 3500;
			// 64 * 43 + 48 = 2800, the same height that case 24 writes as the literal 2800.
			barriers[0].height = 64 * 43 + 48;
			barriers[0].length = 6500;
			barriers[0].depth = 2400;
			barriers[0].type = 0;
			barriers[0].speed = 270;
			barriers[0].delay = 190;

			triggerStates = new boolean[1];
			triggerStates[0] = true;

			ids = new short[] {};

			// Its switch id 0 points at switchStates[0], which this case starts as false while
			// switch 1 starts true.
			spawners = new Spawner[1];
			spawners[0] = new Spawner();

			spawners[0].active = false;
			spawners[0].usesToggles = false;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = true;
			spawners[0].switchIds = new int[1];
			spawners[0].switchIds[0] = 0;
			spawners[0].position = new Vector3D(toFixedPoint(90.0),
					toFixedPoint(27.0), -toFixedPoint(566.0));
			spawners[0].angle = 0;

			break;

		case 15:

			range = 65.0f;
			mode = 2;
			pointCount = 2;
			points = new Vector3D[pointCount];

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(-13125, 1050, -7332);

			points[1] = new Vector3D(0, 0, 0);
			points[1].set(-13661, 1050, -15925);

			switchStates = new boolean[4];
			switchStates[0] = true;
			switchStates[1] = true;
			switchStates[2] = true;
			switchStates[3] = true;

			triggers = new Toggle[2];
			triggers[0] = new Toggle();
			triggers[1] = new Toggle();

			triggers[0].active = false;
			triggers[0].enabled = false;
			triggers[1].active = false;
			triggers[1].enabled = false;

			spawners = new Spawner[2];

			spawners[0] = new Spawner();
			spawners[1] = new Spawner();

			spawners[0].active = false;
			spawners[0].toggleIds = new int[1];
			spawners[0].usesToggles = true;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = false;

			spawners[0].position = new Vector3D(-toFixedPoint(1.3490633),
					toFixedPoint(116.668755), -toFixedPoint(219.02057));
			spawners[0].angle = 0;

			spawners[1].active = false;
			// The second spawner lists two toggle ids, 0 and 1, and so shares toggle 0 with
			// spawners[0].
			spawners[1].toggleIds = new int[2];
			spawners[1].usesToggles = true;
			spawners[1].usesTriggers = false;
			spawners[1].usesSwitches = false;

			spawners[1].position = new Vector3D(-toFixedPoint(3.4299705),
					toFixedPoint(126.134605), toFixedPoint(83.22345));
			spawners[1].angle = 0;

			// The ids are written only after both toggleIds arrays exist; writing before those
			// allocations would throw a NullPointerException.
			spawners[0].toggleIds[0] = 0;
			spawners[1].toggleIds[0] = 0;
			spawners[1].toggleIds[1] = 1;

			ids = new short[] {};
			break;

		case 16:

			range = 60.0f;
			pointCount = 1;
			points = new Vector3D[pointCount];

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(-9202, 1256, -5375);

			altAnchorCount = 3;
			altAnchors = new Vector3D[altAnchorCount];
			altAnchorFlags = new boolean[altAnchorCount];

			altAnchors[0] = new Vector3D(0, 0, 0);
			altAnchors[1] = new Vector3D(0, 0, 0);
			altAnchors[2] = new Vector3D(0, 0, 0);

			altAnchors[0].set(-21752, 816, -11128);
			altAnchors[1].set(-15856, 816, -11128);
			altAnchors[2].set(-9304, 816, -11128);

			altAnchorFlags[0] = false;
			altAnchorFlags[1] = false;
			altAnchorFlags[2] = false;

			switchStates = new boolean[2];
			switchStates[0] = true;
			switchStates[1] = true;

			triggers = new Toggle[1];
			triggers[0] = new Toggle();

			triggers[0].active = false;
			triggers[0].enabled = false;

			spawners = new Spawner[1];

			spawners[0] = new Spawner();
			spawners[0].usesToggles = true;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = false;
			spawners[0].active = false;
			// The array is allocated here, and its single id is written below once the position
			// has been set.
			spawners[0].toggleIds = new int[1];
			spawners[0].position = new Vector3D(-toFixedPoint(436.4103),
					toFixedPoint(131.66962), -toFixedPoint(264.30066));
			spawners[0].angle = 0;

			spawners[0].toggleIds[0] = 0;

			ids = new short[] {};
			break;

		case 17:

			range = 70.0f;

			mode = 1;
			anchorCount = 1;
			anchors = new Vector3D[anchorCount];
			anchorActive = new boolean[anchorCount];
			anchorLocked = new boolean[anchorCount];

			anchors[0] = new Vector3D(0, 0, 0);
			anchors[0].set(12560, 2296, -16888);
			anchorActive[0] = true;
			anchorLocked[0] = false;

			pointCount = 2;
			points = new Vector3D[pointCount];

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(11405, 7784, 11571);

			points[1] = new Vector3D(0, 0, 0);
			points[1].set(29739, 7284, -14405);

			ids = new short[] {};
			triggers = new Toggle[3];

			triggers[0] = new Toggle();
			triggers[1] = new Toggle();
			triggers[2] = new Toggle();

			triggers[0].active = false;
			triggers[0].enabled = false;
			triggers[1].active = false;
			triggers[1].enabled = false;

			// The third toggle is the only one in case 17 that starts active and enabled.
			triggers[2].active = true;
			triggers[2].enabled = true;

			switchStates = new boolean[2];
			switchStates[0] = true;
			switchStates[1] = true;

			spawners = new Spawner[2];
			spawners[0] = new Spawner();
			spawners[1] = new Spawner();

			spawners[0].active = true;
			// The first spawner starts active and lists toggles 0 and 1; spawners[1] below lists
			// only toggle 0.
			spawners[0].toggleIds = new int[2];
			spawners[0].usesToggles = true;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = false;

			spawners[1].active = false;
			spawners[1].toggleIds = new int[1];

			spawners[0].toggleIds[0] = 0;
			spawners[0].toggleIds[1] = 1;

			spawners[0].position = new Vector3D(toFixedPoint(510.6491),
					toFixedPoint(206.43819), -toFixedPoint(20.36443));
			spawners[0].angle = 270;

			spawners[1].position = new Vector3D(toFixedPoint(200.82056),
					toFixedPoint(253.50394), toFixedPoint(170.46806));
			spawners[1].angle = 0;

			spawners[1].usesToggles = true;
			spawners[1].usesTriggers = false;
			spawners[1].usesSwitches = false;

			spawners[1].toggleIds[0] = 0;

			break;

		case 21:

			range = 110.0f;
			mode = 1;
			pointCount = 1;
			points = new Vector3D[pointCount];
			points[0] = new Vector3D(0, 0, 0);
			points[0].set(14035, -2872, -49565);
			// Stage 21 is the only one that sets lockCamera or gives ids a non-empty array.
			lockCamera = true;

			ids = new short[] { 1, 2 };

			switchStates = new boolean[3];
			switchStates[0] = true;
			switchStates[1] = true;
			switchStates[2] = true;

			triggers = new Toggle[4];
			triggers[0] = new Toggle();
			triggers[1] = new Toggle();
			triggers[2] = new Toggle();
			triggers[3] = new Toggle();

			triggers[0].active = false;
			triggers[0].enabled = false;
			triggers[1].active = false;
			triggers[1].enabled = false;
			triggers[2].active = false;
			triggers[2].enabled = false;
			triggers[3].active = false;
			triggers[3].enabled = false;

			// Four toggles are created above; spawners[0] uses the last one (id 3), and
			// spawners[1] uses the first (id 0).
			spawners = new Spawner[2];
			spawners[0] = new Spawner();
			spawners[1] = new Spawner();

			spawners[0].active = true;
			spawners[0].toggleIds = new int[1];
			spawners[0].position = new Vector3D(-toFixedPoint(88.01577),
					toFixedPoint(197.49535), -toFixedPoint(757.7849));
			spawners[0].angle = 180;
			spawners[0].usesToggles = true;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = false;

			spawners[0].toggleIds[0] = 3;

			spawners[1].active = false;
			spawners[1].toggleIds = new int[1];

			spawners[1].position = new Vector3D(-toFixedPoint(53.91638),
					toFixedPoint(136.82077), -toFixedPoint(164.47232));
			spawners[1].angle = 90;

			spawners[1].usesToggles = true;
			spawners[1].active = false;
			spawners[1].toggleIds[0] = 0;

			break;

		case 22:

			range = 55.0f;
			mode = 2;

			barrierCount = 3;
			barriers = new Barrier[barrierCount];

			barriers[0] = new Barrier();
			barriers[0].type = 0;
			barriers[0].width = 3300;
			barriers[0].height = 64 * 37 + 32;
			barriers[0].length = 6000;
			barriers[0].depth = 1400;
			barriers[0].speed = 240;
			barriers[0].delay = 180;

			barriers[1] = new Barrier();
			barriers[1].type = 1;
			// Barriers 1 and 2 have zero width, height and speed; only length, depth and delay are
			// nonzero for them.
			barriers[1].width = 0;
			barriers[1].height = 0;
			barriers[1].length = 6000;
			barriers[1].depth = 1400;
			barriers[1].speed = 0;
			barriers[1].delay = 230;

			barriers[2] = new Barrier();
			barriers[2].type = 2;
			barriers[2].width = 0;
			barriers[2].height = 0;
			barriers[2].length = 6000;
			barriers[2].depth = 1400;
			barriers[2].speed = 0;
			barriers[2].delay = 180;

			pointCount = 3;
			points = new Vector3D[pointCount];

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(-1281, 5824, -22283);

			points[1] = new Vector3D(0, 0, 0);
			points[1].set(-20197, 10560, -11017);

			points[2] = new Vector3D(0, 0, 0);
			points[2].set(3654, 15200, -1155);

			// Case 22 has six trigger states, all starting true, but creates no triggers, spawners
			// or switches.
			triggerStates = new boolean[6];
			triggerStates[0] = true;
			triggerStates[1] = true;
			triggerStates[2] = true;
			triggerStates[3] = true;
			triggerStates[4] = true;
			triggerStates[5] = true;
			ids = new short[] {};

			break;

		case 23:

			range = 40.0f;
			mode = 3;

			barrierCount = 1;
			barriers = new Barrier[barrierCount];

			barriers[0] = new Barrier();
			barriers[0].type = 0;
			barriers[0].width = 4000;
			barriers[0].height = 2400;
			barriers[0].length = 8200;
			barriers[0].depth = 2400;
			barriers[0].speed = 220;
			barriers[0].delay = 190;

			pointCount = 2;
			points = new Vector3D[pointCount];

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(9031, -460, -5831);

			points[1] = new Vector3D(0, 0, 0);
			points[1].set(-2595, 1848, -20657);
			ids = new short[] {};

			triggerStates = new boolean[1];
			triggerStates[0] = false;

			switchStates = new boolean[1];
			switchStates[0] = true;

			triggers = new Toggle[1];
			triggers[0] = new Toggle();

			triggers[0].active = false;
			triggers[0].enabled = false;

			spawners = new Spawner[2];
			spawners[0] = new Spawner();
			spawners[1] = new Spawner();

			// The two spawners' assignments are interleaved here. Each still ends with a position,
			// an angle, its flags and one id array: spawners[0] uses toggle 0, and spawners[1]
			// uses trigger 0, whose state starts false.
			spawners[0].active = false;
			spawners[0].usesToggles = true;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = false;
			spawners[1].position = new Vector3D(-toFixedPoint(3.0970137),
					toFixedPoint(68.63452), -toFixedPoint(183.7474));
			spawners[1].angle = 0;

			spawners[0].toggleIds = new int[1];
			spawners[0].toggleIds[0] = 0;
			spawners[1].active = true;
			spawners[1].usesToggles = false;
			spawners[1].usesTriggers = true;
			spawners[1].usesSwitches = false;
			spawners[0].position = new Vector3D(-toFixedPoint(143.3329),
					toFixedPoint(130.13416), -toFixedPoint(517.7565));
			spawners[0].angle = 270;

			spawners[1].triggerIds = new int[1];
			spawners[1].triggerIds[0] = 0;

			break;

		case 24:

			range = 30.0f;
			mode = 2;

			barrierCount = 1;
			barriers = new Barrier[barrierCount];

			barriers[0] = new Barrier();
			barriers[0].type = 0;
			barriers[0].width = 3500;
			barriers[0].height = 2800;
			barriers[0].length = 6800;
			barriers[0].depth = 2400;
			barriers[0].speed = 270;
			barriers[0].delay = 200;

			pointCount = 2;
			points = new Vector3D[pointCount];

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(-114, 5368, -22610);

			points[1] = new Vector3D(0, 0, 0);
			points[1].set(-114, 2752, -22610);
			ids = new short[] {};

			triggerStates = new boolean[1];
			triggerStates[0] = true;

			switchStates = new boolean[2];
			switchStates[0] = true;
			switchStates[1] = true;

			triggers = new Toggle[2];
			triggers[0] = new Toggle();
			triggers[1] = new Toggle();

			triggers[0].active = false;
			triggers[0].enabled = false;
			triggers[1].active = false;
			triggers[1].enabled = false;

			spawners = new Spawner[2];
			spawners[0] = new Spawner();
			spawners[1] = new Spawner();

			spawners[0].position = new Vector3D(-toFixedPoint(4.0463734),
					toFixedPoint(108.884155), -toFixedPoint(64.04674));
			spawners[0].angle = 180;
			spawners[0].active = false;
			spawners[0].usesToggles = true;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = false;

			spawners[0].toggleIds = new int[1];
			spawners[0].toggleIds[0] = 0;

			// The z argument is not negated: 10.04674 * 4096 / 500 * 8 = 658.42, truncated to 658,
			// so this spawner is at z = +658 while spawners[0] is at -512.
			spawners[1].position = new Vector3D(-toFixedPoint(4.0463734),
					toFixedPoint(108.884155), toFixedPoint(10.04674));
			spawners[1].angle = 180;
			spawners[1].active = false;
			spawners[1].usesToggles = true;
			spawners[1].usesTriggers = false;
			spawners[1].usesSwitches = false;
			spawners[1].toggleIds = new int[1];
			spawners[1].toggleIds[0] = 1;

			break;

		case 25:

			range = 65.0f;
			barrierCount = 2;
			barriers = new Barrier[barrierCount];

			barriers[0] = new Barrier();
			barriers[0].type = 0;
			barriers[0].width = 5400;
			barriers[0].height = 2400;
			barriers[0].length = 5000;
			barriers[0].depth = 2400;
			barriers[0].speed = 190;
			barriers[0].delay = 190;

			barriers[1] = new Barrier();
			barriers[1].type = 1;
			barriers[1].width = 3000;
			barriers[1].height = 2400;
			barriers[1].length = 7500;
			barriers[1].depth = 2400;
			barriers[1].speed = 270;
			barriers[1].delay = 170;

			pointCount = 2;
			points = new Vector3D[pointCount];

			points[0] = new Vector3D(0, 0, 0);
			points[0].set(-12757, 3264, -5865);

			points[1] = new Vector3D(0, 0, 0);
			points[1].set(13880, 5880, -5886);
			ids = new short[] {};

			triggerStates = new boolean[4];
			triggerStates[0] = true;
			triggerStates[1] = true;
			triggerStates[2] = true;
			triggerStates[3] = true;

			switchStates = new boolean[4];
			switchStates[0] = true;
			switchStates[1] = true;
			switchStates[2] = true;
			switchStates[3] = true;

			triggers = new Toggle[2];
			triggers[0] = new Toggle();
			triggers[1] = new Toggle();

			triggers[0].active = false;
			triggers[0].enabled = false;
			triggers[1].active = false;
			triggers[1].enabled = false;
			spawners = new Spawner[2];
			spawners[0] = new Spawner();
			spawners[1] = new Spawner();

			spawners[0].active = false;
			spawners[0].usesToggles = true;
			spawners[0].usesTriggers = false;
			spawners[0].usesSwitches = false;
			spawners[0].position = new Vector3D(toFixedPoint(0.5521334),
					toFixedPoint(133.4906), -toFixedPoint(124.71953));
			spawners[0].angle = 0;
			spawners[0].toggleIds = new int[1];
			spawners[0].toggleIds[0] = 0;

			spawners[1].active = false;
			spawners[1].usesToggles = true;
			spawners[1].usesTriggers = false;
			spawners[1].usesSwitches = false;
			// This position and angle are identical to spawners[0]; the two spawners differ only
			// in toggle id, 1 versus 0.
			spawners[1].position = new Vector3D(toFixedPoint(0.5521334),
					toFixedPoint(133.4906), -toFixedPoint(124.71953));
			spawners[1].angle = 0;
			spawners[1].toggleIds = new int[1];
			spawners[1].toggleIds[0] = 1;

			break;

		case 26:

			// 80.f is a float literal equal to 80.0f.
			range = 80.f;
			ids = new short[] {};
			pointCount = 1;
			points = new Vector3D[pointCount];
			points[0] = new Vector3D(0, 0, 0);
			points[0].set(0, 600, -9696);
			triggerStates = new boolean[2];
			triggerStates[0] = true;
			triggerStates[1] = true;

			// Empty arrays rather than null, so loops over these lengths run zero times; both
			// toggles in case 26 start active and enabled.
			switchStates = new boolean[0];

			triggers = new Toggle[2];
			triggers[0] = new Toggle();
			triggers[0].active = true;
			triggers[0].enabled = true;
			triggers[1] = new Toggle();
			triggers[1].active = true;
			triggers[1].enabled = true;
			spawners = new Spawner[0];
			break;

		case 27:

			range = 55.0f;
			mode = 3;
			ids = new short[] {};
			pointCount = 1;
			points = new Vector3D[pointCount];
			points[0] = new Vector3D(0, 0, 0);
			// 000 is an octal literal, which equals 0.
			points[0].set(000, 500, -9696);
			scrolls = true;
			barrierCount = 4;
			barriers = new Barrier[barrierCount];
			// All four barriers in case 27 share width 4000, height 1200, speed 500 and zero
			// length, depth and delay; they alternate between type 0 and type 1.
			barriers[0] = new Barrier();
			barriers[0].type = 0;
			barriers[0].width = 4000;
			barriers[0].height = 1200;
			barriers[0].length = 0;
			barriers[0].depth = 0;
			barriers[0].speed = 500;
			barriers[0].delay = 0;
			barriers[1] = new Barrier();
			barriers[1].type = 1;
			barriers[1].width = 4000;
			barriers[1].height = 1200;
			barriers[1].length = 0;
			barriers[1].depth = 0;
			barriers[1].speed = 500;
			barriers[1].delay = 0;
			barriers[2] = new Barrier();
			barriers[2].type = 0;
			barriers[2].width = 4000;
			barriers[2].height = 1200;
			barriers[2].length = 0;
			barriers[2].depth = 0;
			barriers[2].speed = 500;
			barriers[2].delay = 0;
			barriers[3] = new Barrier();
			barriers[3].type = 1;
			barriers[3].width = 4000;
			barriers[3].height = 1200;
			barriers[3].length = 0;
			barriers[3].depth = 0;
			barriers[3].speed = 500;
			barriers[3].delay = 0;
			// Of the five trigger states, only the last one starts true.
			triggerStates = new boolean[5];
			triggerStates[0] = false;
			triggerStates[1] = false;
			triggerStates[2] = false;
			triggerStates[3] = false;
			triggerStates[4] = true;

			switchStates = new boolean[0];
			triggers = new Toggle[0];
			spawners = new Spawner[0];
			break;

		}
	}

	/**
	 * Precondition: call this once, with the same id that was passed to the constructor. The
	 * per-stage branches index triggers and spawners using the sizes from the matching constructor
	 * case, so another id can throw. For example, unload(5) on a stage 1 object hits a null
	 * triggers array. The counts are not reset, so a second call would fail at hitboxes[i] once
	 * hitboxes is null.
	 */
	public final void unload(int stageID) {
		int i = 0;

		switch (stageID) {

		// The loop bounds are literals that match the array sizes created by constructor case 5:
		// two triggers and two spawners.
		case 5:

			// Unloading the spawners
			for (i = 0; i < 2; i++) {
				triggers[i] = null;
			}

			// A spawner's inner fields are cleared before the spawner entry itself is nulled; in
			// the reverse order, spawners[0].toggleIds would dereference null.
			spawners[0].toggleIds = null;
			spawners[0].position = null;
			spawners[1].switchIds = null;
			spawners[1].position = null;

			for (i = 0; i < 2; i++) {
				spawners[i] = null;
			}

			break;

		case 6:

			// Unloading the spawners
			for (i = 0; i < 1; i++) {
				triggers[i] = null;
			}

			spawners[0].toggleIds = null;
			spawners[0].position = null;
			spawners[1].triggerIds = null;
			spawners[1].position = null;

			for (i = 0; i < 2; i++) {
				spawners[i] = null;
			}

			break;

		// Case 14 creates no triggers, so this branch clears only the spawner.
		case 14:

			spawners[0].switchIds = null;
			spawners[0].position = null;
			spawners[0] = null;
			break;

		case 15:
			// Unloading the spawners
			for (i = 0; i < 2; i++) {
				triggers[i] = null;
			}

			spawners[0].toggleIds = null;
			spawners[0].position = null;
			spawners[1].toggleIds = null;
			spawners[1].position = null;

			for (i = 0; i < 2; i++) {
				spawners[i] = null;
			}

			break;

		case 16:
			// Unloading the spawners
			for (i = 0; i < 1; i++) {
				triggers[i] = null;
			}

			spawners[0].toggleIds = null;
			spawners[0].position = null;
			spawners[0] = null;
			break;

		case 17:

			// Unloading the spawners
			for (i = 0; i < 3; i++) {
				triggers[i] = null;
			}

			spawners[0].toggleIds = null;
			spawners[0].position = null;
			spawners[1].toggleIds = null;
			spawners[1].position = null;

			for (i = 0; i < 2; i++) {
				spawners[i] = null;
			}

			break;

		case 21:

			ids = null;

			for (i = 0; i < 4; i++) {
				triggers[i] = null;
			}

			spawners[0].toggleIds = null;
			spawners[0].position = null;
			spawners[1].toggleIds = null;
			spawners[1].position = null;

			for (i = 0; i < 2; i++) {
				spawners[i] = null;
			}

			break;

		// Stages 1, 2, 3, 4, 7, 11, 12, 13, 22, 26 and 27 have no branch here and go straight to
		// the common clearing below.
		case 23:

			spawners[0].toggleIds = null;
			spawners[0].position = null;
			triggers[0] = null;
			break;

		case 24:
			triggers[0] = null;

			// Each pass clears one spawner's id array and position and then drops the entry
			// itself, keeping the same order as the separate loops above.
			for (i = 0; i < 2; i++) {
				spawners[i].toggleIds = null;
				spawners[i].position = null;
				spawners[i] = null;
			}

			break;

		case 25:

			// Unloading the spawners
			for (i = 0; i < 2; i++) {
				triggers[i] = null;
			}

			for (i = 0; i < 2; i++) {
				spawners[i].toggleIds = null;
				spawners[i].position = null;
				spawners[i] = null;
			}

			break;

		}

		// This tail runs for every id, including ids with no branch above; assigning null to
		// fields that are already null has no effect.
		switchStates = null;
		triggers = null;
		spawners = null;

		triggerStates = null;

		// altAnchorCount stays 0 for stages other than 14 and 16, so this loop is skipped when
		// altAnchors is null.
		for (i = 0; i < altAnchorCount; i++) {
			altAnchors[i] = null;
		}

		altAnchors = null;
		altAnchorFlags = null;

		// Each box is released before its reference is dropped. Because hitboxCount is nonzero
		// only when hitboxes was allocated, this never indexes a null array on the first call.
		for (i = 0; i < hitboxCount; i++) {
			hitboxes[i].release();
			hitboxes[i] = null;
		}

		hitboxes = null;

		// pointCount is 0 when points was never allocated (case 5 or an unlisted id), so this loop
		// does not touch a null array.
		for (i = 0; i < pointCount; i++) {
			points[i] = null;
		}

		points = null;

		// barrierCount is 0 for stages without barriers, which keeps this loop off a null barriers
		// array.
		for (i = 0; i < barrierCount; i++) {
			barriers[i] = null;
		}

		barriers = null;
		// Both calls only ask the VM to run a collection now so the dropped stage data can be
		// reclaimed; the VM is free to ignore them.
		System.gc();
		Runtime.getRuntime().gc();
	}

	// Scales a coordinate in level units to the engine's fixed point units
	private static int toFixedPoint(double x) {
		// The expression multiplies x by 8 * 4096 / 500 = 65.536 in double arithmetic, and the int
		// cast truncates toward zero. For example, 102.0 becomes 6684.67 and then 6684, and 2.62
		// becomes 171.70 and then 171. Callers negate the result for negative coordinates. Inputs
		// above 32,768,000 exceed int range, and the cast clamps them to Integer.MAX_VALUE.
		return (int) (8.0 * (((x * 4096.0) / 500.0)));
	}
}
