package app;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Image;
import template.StageData;

/**
 * Scene that marks which level objects, targets, lifts and stage points fall inside triangles laid
 * around position, and routes up, down, fire and soft-left keys to the slot grid list.
 */
public class CrateSimulator implements Scene {

	int frameTick = 0;
	public StageData stageData;
	/**
	 * Static, so every instance shares one direction value.
	 */
	public static int direction;

	MainGame game;
	PathScript pathScript;

	Image bgImage, titleImage = null;
	int flashX = 0;

	boolean dead;

	boolean changed = false;
	int scale = 9;
	int lastKey = 0;
	boolean[] actorFlags, backFlags, fanSpinning, activeFlags;
	int backSpan, cornerSpan, frontSpan, checkpointIndex2;
	Vehicle[] backEffects;
	Vector3D position, anchorPosition;
	/**
	 * Chooses between the two-shape and four-shape sensor layouts in updateCollision.
	 */
	boolean flipped;
	int sensorIndex;

	int floorIndex;
	int hitCount;
	int bulletSpeed;

	/**
	 * Uses integer maths and truncates the square root. For example, (3, 4, 0) gives 5 and (1, 1,
	 * 1) gives 1. The squares are summed as int, so they wrap once any single component is beyond
	 * 46,340 in size.
	 */
	public int length(Vector3D d) {
		return (int) Math.sqrt(d.x * d.x + d.y * d.y + d.z * d.z);

	}

	// Flags every object that lies inside one of the triangles laid out
	// around the current position for the current direction.
	public void updateCollision() {
		int index;
		Vector3D[] endPoints = new Vector3D[3];
		Vector3D[] triangle = new Vector3D[3];
		int i;
		Vector3D temp = new Vector3D(0, 0, 0);
		// The three running counters start at zero on every call, so each pass walks levers,
		// switches and segments from their first entry.
		sensorIndex = 0;
		hitCount = 0;
		floorIndex = 0;

		// Only the direction values 0, 1024, 2048 and 3072 build shapes. Any other value leaves
		// every corner at (0, 0, 0). In the flipped branch, a bulletSpeed other than 0 or 1 does
		// the same.
		if (flipped == false) {
			for (i = 0; i < 3; i++) {
				endPoints[i] = new Vector3D(0, 0, 0);
				triangle[i] = new Vector3D(0, 0, 0);
			}
			// At 0 the wide edge of endPoints lies at +frontSpan on z. At 1024 it lies at
			// -frontSpan on x, at 2048 at -frontSpan on z, and at 3072 at +frontSpan on x, with
			// checkpointIndex2 as its half width.
			if (direction == 0) {
				endPoints[0].x = position.x - checkpointIndex2;
				endPoints[0].y = position.y;
				endPoints[0].z = position.z + frontSpan;

				endPoints[1].x = position.x + checkpointIndex2;
				endPoints[1].y = position.y;
				endPoints[1].z = position.z + frontSpan;

				endPoints[2].x = position.x + cornerSpan;
				endPoints[2].y = position.y;
				endPoints[2].z = position.z - backSpan;

				triangle[0].x = position.x - checkpointIndex2;
				triangle[0].y = position.y;
				triangle[0].z = position.z + frontSpan;

				triangle[1].x = position.x + cornerSpan;
				triangle[1].y = position.y;
				triangle[1].z = position.z - backSpan;

				triangle[2].x = position.x - cornerSpan;
				triangle[2].y = position.y;
				triangle[2].z = position.z - backSpan;

			} else if (direction == 1024) {
				endPoints[0].x = position.x - frontSpan;
				endPoints[0].y = position.y;
				endPoints[0].z = position.z - checkpointIndex2;

				endPoints[1].x = position.x - frontSpan;
				endPoints[1].y = position.y;
				endPoints[1].z = position.z + checkpointIndex2;

				endPoints[2].x = position.x + backSpan;
				endPoints[2].y = position.y;
				endPoints[2].z = position.z + cornerSpan;

				triangle[0].x = position.x - frontSpan;
				triangle[0].y = position.y;
				triangle[0].z = position.z - checkpointIndex2;

				triangle[1].x = position.x + backSpan;
				triangle[1].y = position.y;
				triangle[1].z = position.z + cornerSpan;

				triangle[2].x = position.x + backSpan;
				triangle[2].y = position.y;
				triangle[2].z = position.z - cornerSpan;

			} else if (direction == 2048) {
				endPoints[0].x = position.x - checkpointIndex2;
				endPoints[0].y = position.y;
				endPoints[0].z = position.z - frontSpan;

				endPoints[1].x = position.x + checkpointIndex2;
				endPoints[1].y = position.y;
				endPoints[1].z = position.z - frontSpan;

				endPoints[2].x = position.x + (scale * 2000);
				endPoints[2].y = position.y;
				endPoints[2].z = position.z + backSpan;

				triangle[0].x = position.x - checkpointIndex2;
				triangle[0].y = position.y;
				triangle[0].z = position.z - frontSpan;

				triangle[1].x = position.x + cornerSpan;
				triangle[1].y = position.y;
				triangle[1].z = position.z + backSpan;

				triangle[2].x = position.x - cornerSpan;
				triangle[2].y = position.y;
				triangle[2].z = position.z + backSpan;

			} else if (direction == 3072) {
				endPoints[0].x = position.x + frontSpan;
				endPoints[0].y = position.y;
				endPoints[0].z = position.z - checkpointIndex2;

				endPoints[1].x = position.x + frontSpan;
				endPoints[1].y = position.y;
				endPoints[1].z = position.z + checkpointIndex2;

				endPoints[2].x = position.x - backSpan;
				endPoints[2].y = position.y;
				endPoints[2].z = position.z + cornerSpan;

				triangle[0].x = position.x + frontSpan;
				triangle[0].y = position.y;
				triangle[0].z = position.z - checkpointIndex2;

				triangle[1].x = position.x - backSpan;
				triangle[1].y = position.y;
				triangle[1].z = position.z + cornerSpan;

				triangle[2].x = position.x - backSpan;
				triangle[2].y = position.y;
				triangle[2].z = position.z - cornerSpan;

			}

			// floorIndex, hitCount and sensorIndex each count only their own object types, so
			// levers, switches and path segments must be stored in the same order as those types
			// appear in objectTypes. There must also be at least as many entries as there are
			// objects of each type, or the array read throws.
			for (index = 0; index < game.level.objectCount; index++) {
				// object types 21/22 are levers, 16/17 switches, 14 path segments
				if (game.level.objectTypes[index] == 21
						|| game.level.objectTypes[index] == 22) {
					temp.y = game.level.levers[floorIndex].body.position.y;
					temp.x = game.level.levers[floorIndex].body.position.x;
					temp.z = game.level.levers[floorIndex].body.position.z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					floorIndex++;
				} else if (game.level.objectTypes[index] == 16
						|| game.level.objectTypes[index] == 17) {
					temp.y = game.level.switches[hitCount].body.position.y;
					temp.x = game.level.switches[hitCount].body.position.x;
					temp.z = game.level.switches[hitCount].body.position.z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					hitCount++;
				} else if (game.level.objectTypes[index] == 14) {
					temp.y = pathScript.segments[sensorIndex].point.y;
					temp.x = pathScript.segments[sensorIndex].point.x;
					temp.z = pathScript.segments[sensorIndex].point.z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					sensorIndex++;
				} else {
					temp.y = LevelData.positions[index].y;
					temp.x = LevelData.positions[index].x;
					temp.z = LevelData.positions[index].z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
				}
				// Before this test, endPoints take the tested object's height. An object counts if
				// it lies in either shape. activeFlags is indexed by object slot, so it needs at
				// least objectCount entries.
				activeFlags[index] = game.insideTriangle(temp, endPoints,
						anchorPosition)
						|| game.insideTriangle(temp, triangle,
								anchorPosition);
			}
			// backFlags, fanSpinning and actorFlags are indexed like backEffects, lifts and
			// points. Each needs at least targetCount, liftCount or pointCount entries.
			for (i = 0; i < stageData.targetCount; i++) {
				backFlags[i] = game.insideTriangle(backEffects[i].position,
						endPoints, anchorPosition)
						|| game.insideTriangle(backEffects[i].position,
								triangle, anchorPosition);
			}
			for (i = 0; i < game.level.liftCount; i++) {
				fanSpinning[i] = game.insideTriangle(
						game.level.lifts[i].position, endPoints, anchorPosition)
						|| game.insideTriangle(game.level.lifts[i].position,
								triangle, anchorPosition);
			}
			for (i = 0; i < stageData.pointCount; i++) {
				actorFlags[i] = game.insideTriangle(stageData.points[i],
						endPoints, anchorPosition)
						|| game.insideTriangle(stageData.points[i],
								triangle, anchorPosition);
			}
		} else {
			if (flipped == true) {
				// In the flipped case four shapes are built, and a point counts as inside if any
				// one of them contains it.
				Vector3D[] sideEndPoints = new Vector3D[3];
				Vector3D[] sideTriangle = new Vector3D[3];
				for (i = 0; i < 3; i++) {
					endPoints[i] = new Vector3D(0, 0, 0);
					sideEndPoints[i] = new Vector3D(0, 0, 0);
					triangle[i] = new Vector3D(0, 0, 0);
					sideTriangle[i] = new Vector3D(0, 0, 0);
				}
				// With bulletSpeed 1, each direction reuses the layout that bulletSpeed 0 uses one
				// step further on. For example, direction 0 with bulletSpeed 1 gets the 1024
				// layout, and 3072 wraps round to the 0 layout. The four conditions never overlap,
				// so at most one block runs.
				if ((direction == 1024 && bulletSpeed == 0)
						|| ((direction == 0) && bulletSpeed == 1)) {
					endPoints[0].x = position.x - frontSpan;
					endPoints[0].y = position.y;
					endPoints[0].z = position.z + checkpointIndex2;

					endPoints[1].x = position.x + frontSpan;
					endPoints[1].y = position.y;
					endPoints[1].z = position.z + checkpointIndex2;

					endPoints[2].x = position.x + cornerSpan;
					endPoints[2].y = position.y;
					endPoints[2].z = position.z - backSpan;

					triangle[0].x = position.x - frontSpan;
					triangle[0].y = position.y;
					triangle[0].z = position.z + checkpointIndex2;

					triangle[1].x = position.x + cornerSpan;
					triangle[1].y = position.y;
					triangle[1].z = position.z - backSpan;

					triangle[2].x = position.x - cornerSpan;
					triangle[2].y = position.y;
					triangle[2].z = position.z - backSpan;

					sideEndPoints[0].x = position.x - checkpointIndex2;
					sideEndPoints[0].y = position.y;
					sideEndPoints[0].z = position.z - frontSpan;

					sideEndPoints[1].x = position.x - checkpointIndex2;
					sideEndPoints[1].y = position.y;
					sideEndPoints[1].z = position.z + frontSpan;

					sideEndPoints[2].x = position.x + backSpan;
					sideEndPoints[2].y = position.y;
					sideEndPoints[2].z = position.z + cornerSpan;

					sideTriangle[0].x = position.x - checkpointIndex2;
					sideTriangle[0].y = position.y;
					sideTriangle[0].z = position.z - checkpointIndex2;

					sideTriangle[1].x = position.x + backSpan;
					sideTriangle[1].y = position.y;
					sideTriangle[1].z = position.z + cornerSpan;

					sideTriangle[2].x = position.x + backSpan;
					sideTriangle[2].y = position.y;
					sideTriangle[2].z = position.z - cornerSpan;

				}
				if ((direction == 2048 && bulletSpeed == 0)
						|| ((direction == 1024) && bulletSpeed == 1)) {
					endPoints[0].x = position.x - checkpointIndex2;
					endPoints[0].y = position.y;
					endPoints[0].z = position.z - frontSpan;

					endPoints[1].x = position.x - checkpointIndex2;
					endPoints[1].y = position.y;
					endPoints[1].z = position.z + frontSpan;

					endPoints[2].x = position.x + backSpan;
					endPoints[2].y = position.y;
					endPoints[2].z = position.z + cornerSpan;

					triangle[0].x = position.x - checkpointIndex2;
					triangle[0].y = position.y;
					triangle[0].z = position.z - checkpointIndex2;

					triangle[1].x = position.x + backSpan;
					triangle[1].y = position.y;
					triangle[1].z = position.z + cornerSpan;

					triangle[2].x = position.x + backSpan;
					triangle[2].y = position.y;
					triangle[2].z = position.z - cornerSpan;

					sideEndPoints[0].x = position.x - frontSpan;
					sideEndPoints[0].y = position.y;
					sideEndPoints[0].z = position.z - checkpointIndex2;

					sideEndPoints[1].x = position.x + frontSpan;
					sideEndPoints[1].y = position.y;
					sideEndPoints[1].z = position.z - checkpointIndex2;

					sideEndPoints[2].x = position.x + cornerSpan;
					sideEndPoints[2].y = position.y;
					sideEndPoints[2].z = position.z + backSpan;

					sideTriangle[0].x = position.x - frontSpan;
					sideTriangle[0].y = position.y;
					sideTriangle[0].z = position.z - checkpointIndex2;

					sideTriangle[1].x = position.x + cornerSpan;
					sideTriangle[1].y = position.y;
					sideTriangle[1].z = position.z + backSpan;

					sideTriangle[2].x = position.x - cornerSpan;
					sideTriangle[2].y = position.y;
					sideTriangle[2].z = position.z + backSpan;

				}
				if ((direction == 3072 && bulletSpeed == 0)
						|| ((direction == 2048) && bulletSpeed == 1)) {
					endPoints[0].x = position.x - frontSpan;
					endPoints[0].y = position.y;
					endPoints[0].z = position.z - checkpointIndex2;

					endPoints[1].x = position.x + frontSpan;
					endPoints[1].y = position.y;
					endPoints[1].z = position.z - checkpointIndex2;

					endPoints[2].x = position.x + cornerSpan;
					endPoints[2].y = position.y;
					endPoints[2].z = position.z + backSpan;

					triangle[0].x = position.x - frontSpan;
					triangle[0].y = position.y;
					triangle[0].z = position.z - checkpointIndex2;

					triangle[1].x = position.x + cornerSpan;
					triangle[1].y = position.y;
					triangle[1].z = position.z + backSpan;

					triangle[2].x = position.x - cornerSpan;
					triangle[2].y = position.y;
					triangle[2].z = position.z + backSpan;

					sideEndPoints[0].x = position.x + checkpointIndex2;
					sideEndPoints[0].y = position.y;
					sideEndPoints[0].z = position.z - frontSpan;

					sideEndPoints[1].x = position.x + checkpointIndex2;
					sideEndPoints[1].y = position.y;
					sideEndPoints[1].z = position.z + frontSpan;

					sideEndPoints[2].x = position.x - backSpan;
					sideEndPoints[2].y = position.y;
					sideEndPoints[2].z = position.z + cornerSpan;

					sideTriangle[0].x = position.x + checkpointIndex2;
					sideTriangle[0].y = position.y;
					sideTriangle[0].z = position.z - checkpointIndex2;

					sideTriangle[1].x = position.x - backSpan;
					sideTriangle[1].y = position.y;
					sideTriangle[1].z = position.z + cornerSpan;

					sideTriangle[2].x = position.x - backSpan;
					sideTriangle[2].y = position.y;
					sideTriangle[2].z = position.z - cornerSpan;

				}
				if ((direction == 0 && bulletSpeed == 0)
						|| ((direction == 3072) && bulletSpeed == 1)) {
					endPoints[0].x = position.x - frontSpan;
					endPoints[0].y = position.y;
					endPoints[0].z = position.z + checkpointIndex2;

					endPoints[1].x = position.x + frontSpan;
					endPoints[1].y = position.y;
					endPoints[1].z = position.z + checkpointIndex2;

					endPoints[2].x = position.x + cornerSpan;
					endPoints[2].y = position.y;
					endPoints[2].z = position.z - backSpan;

					triangle[0].x = position.x - frontSpan;
					triangle[0].y = position.y;
					triangle[0].z = position.z + checkpointIndex2;

					triangle[1].x = position.x + cornerSpan;
					triangle[1].y = position.y;
					triangle[1].z = position.z - backSpan;

					triangle[2].x = position.x - cornerSpan;
					triangle[2].y = position.y;
					triangle[2].z = position.z - backSpan;

					sideEndPoints[0].x = position.x + checkpointIndex2;
					sideEndPoints[0].y = position.y;
					sideEndPoints[0].z = position.z - frontSpan;

					sideEndPoints[1].x = position.x + checkpointIndex2;
					sideEndPoints[1].y = position.y;
					sideEndPoints[1].z = position.z + frontSpan;

					sideEndPoints[2].x = position.x - backSpan;
					sideEndPoints[2].y = position.y;
					sideEndPoints[2].z = position.z + cornerSpan;

					sideTriangle[0].x = position.x + checkpointIndex2;
					sideTriangle[0].y = position.y;
					sideTriangle[0].z = position.z - checkpointIndex2;

					sideTriangle[1].x = position.x - backSpan;
					sideTriangle[1].y = position.y;
					sideTriangle[1].z = position.z + cornerSpan;

					sideTriangle[2].x = position.x - backSpan;
					sideTriangle[2].y = position.y;
					sideTriangle[2].z = position.z - cornerSpan;

				}
				for (index = 0; index < game.level.objectCount; index++) {
					// object types 21/22 are levers, 16/17 switches, 14 path segments
					if (game.level.objectTypes[index] == 21
							|| game.level.objectTypes[index] == 22) {
						temp.y = game.level.levers[floorIndex].body.position.y;
						temp.x = game.level.levers[floorIndex].body.position.x;
						temp.z = game.level.levers[floorIndex].body.position.z;
						floorIndex++;
					} else if (game.level.objectTypes[index] == 16
							|| game.level.objectTypes[index] == 17) {
						temp.y = game.level.switches[hitCount].body.position.y;
						temp.x = game.level.switches[hitCount].body.position.x;
						temp.z = game.level.switches[hitCount].body.position.z;
						hitCount++;
					} else if (game.level.objectTypes[index] == 14) {
						temp.y = pathScript.segments[sensorIndex].point.y;
						temp.x = pathScript.segments[sensorIndex].point.x;
						temp.z = pathScript.segments[sensorIndex].point.z;
						sensorIndex++;
					} else {
						temp.y = LevelData.positions[index].y;
						temp.x = LevelData.positions[index].x;
						temp.z = LevelData.positions[index].z;
					}
					// Before each test, all four shapes take the tested point's height. The
					// counters advance exactly as in the unflipped pass, so the same ordering rule
					// applies.
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					sideEndPoints[0].y = temp.y;
					sideEndPoints[1].y = temp.y;
					sideEndPoints[2].y = temp.y;
					triangle[0].y = temp.y;
					triangle[1].y = temp.y;
					triangle[2].y = temp.y;
					sideTriangle[0].y = temp.y;
					sideTriangle[1].y = temp.y;
					sideTriangle[2].y = temp.y;
					activeFlags[index] = game.insideTriangle(temp,
							endPoints, anchorPosition)
							|| game.insideTriangle(temp,
									sideEndPoints, anchorPosition)
							|| game.insideTriangle(temp,
									triangle, anchorPosition)
							|| game.insideTriangle(temp,
									sideTriangle, anchorPosition);
				}
				for (i = 0; i < stageData.targetCount; i++) {
					temp.y = backEffects[i].position.y;
					temp.x = backEffects[i].position.x;
					temp.z = backEffects[i].position.z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					sideEndPoints[0].y = temp.y;
					sideEndPoints[1].y = temp.y;
					sideEndPoints[2].y = temp.y;
					triangle[0].y = temp.y;
					triangle[1].y = temp.y;
					triangle[2].y = temp.y;
					sideTriangle[0].y = temp.y;
					sideTriangle[1].y = temp.y;
					sideTriangle[2].y = temp.y;
					backFlags[i] = game.insideTriangle(temp,
							endPoints, anchorPosition)
							|| game.insideTriangle(temp,
									sideEndPoints, anchorPosition)
							|| game.insideTriangle(temp,
									triangle, anchorPosition)
							|| game.insideTriangle(temp,
									sideTriangle, anchorPosition);
				}
				for (i = 0; i < game.level.liftCount; i++) {
					temp.y = game.level.lifts[i].position.y;
					temp.x = game.level.lifts[i].position.x;
					temp.z = game.level.lifts[i].position.z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					sideEndPoints[0].y = temp.y;
					sideEndPoints[1].y = temp.y;
					sideEndPoints[2].y = temp.y;
					triangle[0].y = temp.y;
					triangle[1].y = temp.y;
					triangle[2].y = temp.y;
					sideTriangle[0].y = temp.y;
					sideTriangle[1].y = temp.y;
					sideTriangle[2].y = temp.y;
					fanSpinning[i] = game.insideTriangle(temp,
							endPoints, anchorPosition)
							|| game.insideTriangle(temp,
									sideEndPoints, anchorPosition)
							|| game.insideTriangle(temp,
									triangle, anchorPosition)
							|| game.insideTriangle(temp,
									sideTriangle, anchorPosition);
				}
				for (i = 0; i < stageData.pointCount; i++) {
					temp.y = stageData.points[i].y;
					temp.x = stageData.points[i].x;
					temp.z = stageData.points[i].z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					sideEndPoints[0].y = temp.y;
					sideEndPoints[1].y = temp.y;
					sideEndPoints[2].y = temp.y;
					triangle[0].y = temp.y;
					triangle[1].y = temp.y;
					triangle[2].y = temp.y;
					sideTriangle[0].y = temp.y;
					sideTriangle[1].y = temp.y;
					sideTriangle[2].y = temp.y;
					actorFlags[i] = game.insideTriangle(temp,
							endPoints, anchorPosition)
							|| game.insideTriangle(temp,
									sideEndPoints, anchorPosition)
							|| game.insideTriangle(temp,
									triangle, anchorPosition)
							|| game.insideTriangle(temp,
									sideTriangle, anchorPosition);
				}
			}
		}
	}

	/**
	 * Only one branch acts per call. Up is checked first, then down, then fire or soft-left.
	 */
	public void onKey(int key) {
		lastKey = key;
		if (game.isKeyDown(MainGame.keyUp)) {
			try {
				game.slotGrid.scrollArrow = true;
				if (game.slotGrid.list != null) {
					game.slotGrid.list.moveDown();
				}
				// Because this is inside the try, a failing moveDown leaves the up key state set.
				// The down branch below clears its state even after a failure.
				game.keyStates[MainGame.keyUp] = false;
			} catch (Exception e) {
				System.out.println("  Down display " + e.toString());
				// The " 18 " and " 19 " prefixes show in the status text which scroll branch
				// failed.
				game.statusText = " 18 "+e.toString();
				e.printStackTrace();
			}

		} else if (game.isKeyDown(MainGame.keyDown)) {
			game.slotGrid.scrollArrow = true;
			try {

				if (game.slotGrid.list != null) {
					game.slotGrid.list.moveUp();
				}

			} catch (Exception e) {
				System.out.println("  Up display " + e.toString());
				game.statusText = " 19 "+e.toString();
				e.printStackTrace();
			}
			game.keyStates[MainGame.keyDown] = false;

		} else if (game.isKeyDown(MainGame.keyFire)
				|| game.isKeyDown(MainGame.keySoftLeft)) {
			// Fire and soft-left act only when the list is scrolled to its last page. For example,
			// with 10 lines and 4 visible, scrollTop must be 6.
			if (game.slotGrid.list.scrollTop == game.slotGrid.list.scrollLines.length
					- game.slotGrid.list.visibleCount) {
				try {
					// key is used directly as the index. If it is out of range, the catch skips
					// the remaining steps, so the fire and soft-left states stay set and lightRed
					// is not raised.
					stageData.boxEnabled[key] = false;
					changed = false;
					if (game.isKeyDown(MainGame.keyFire)) {
						game.keyStates[MainGame.keyFire] = false;
					}
					if (game.isKeyDown(MainGame.keySoftLeft)) {
						game.keyStates[MainGame.keySoftLeft] = false;
					}
					// Set only after the box is disabled and the pressed keys are cleared.
					game.slotGrid.lightRed = true;
				} catch (Exception e) {
					System.out.println(" 3rd display ");
				}
			}

		}

	}

}
