/*
 * Builds rail geometry for a stage from the level loader's objects, then guides a physics body
 * along it. Construction runs in two passes: buildRails counts flat, slope, turn and arc objects
 * and places each one's vertices by adding fixed offset tables, rotated by the object's angle, to
 * its position. buildVertices then copies those vertices into one array, in the order given by a
 * per-stage group table. At run time updateOnRail is called each frame: it tries to board the body
 * onto a group, then advances a segment index and re-aims the body's normal and drift. The shared
 * state is direction, segment (bounded by startSegment and endSegment), and the from, to and
 * tangent vectors that alignToRail writes and measureProgress and steerFromInput read.
 */
package template;

import app.CrateSimulator;
import app.LevelLoader;
import app.PhysicsBody;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class RailTrack {
	int railCount; // track total segment count
	int flatCount; // number of flat segments
	int turnCount; // number of turn segments
	int slopeCount; // number of slope segments
	/**
	 * Number of type-12 loader objects, which become arc rails with four vertices each.
	 */
	int arcCount;
	int spareCount;
	int groupCount;// number of specific index group buffers
	/**
	 * Rotation of the loader object being placed in buildRails; the branches compare it against 0,
	 * 90, 180, 270 and 360.
	 */
	int angle;
	/**
	 * Length of vertices as set by buildVertices; release bounds its loop with it, so it stays 0
	 * if buildVertices never ran.
	 */
	int vertexCount;
	/**
	 * Working reference only: buildRails points it at each loader position and buildVertices at
	 * each rail vertex.
	 */
	public Vector3D point;
	public Vector3D scratch;// temporary vector to reduce stack size
	public AffineTrans transform; // temporary affine transform to reduce memory
	public int[] indices;
	/**
	 * Static, so every RailTrack shares one value and each constructor overwrites it; buildRails
	 * and populateControlSections read it to choose stage-specific behaviour.
	 */
	public static int stageId;
	/**
	 * Travel sense on the rail: 1 toward endSegment, -1 toward startSegment, 0 before any
	 * boarding; alignToRail and advanceAlongRail branch on its sign.
	 */
	int direction;
	/**
	 * Used two ways: as the multiplier 8 in scaleToFixed and as the shift amount in toFixedPoint,
	 * so changing it rescales every offset and the height lift together.
	 */
	int fixedShift = 8;
	/**
	 * Index of the group last boarded through checkNearbyVertices, cast to byte.
	 */
	byte lastGroup;
	public int baseIndex;
	/**
	 * Per-type holders filled by buildRails in loader order and read by buildVertices in the same
	 * order; all four are nulled once vertices is built.
	 */
	Vector3DHolder[] flatRails;
	SlopeRail[] slopeRails;
	TurnRail[] turnRails;
	ArcRail[] arcRails;
	/**
	 * Offsets from an object's position, one entry per rail vertex (four for slopes, arcs and
	 * turns, two for flats), built with scaleToFixed and nulled after buildVertices.
	 */
	Vector3D[] slopeOffsets;
	Vector3D[] arcOffsets;
	Vector3D[] turnOffsets;
	Vector3D[] flatOffsets;
	/**
	 * One entry per group from populateControlSections: count is the group's first vertex index,
	 * offset its last (inclusive), and data lists segment kinds in track order.
	 */
	IndexBuffer[] sections;
	/**
	 * Kind codes as stored in sections data: odd values keep a rail's vertex order and even values
	 * reverse it in buildVertices, which compares against the same numbers as literals.
	 */
	final public byte flatStraightKind = 1;
	final public byte flatCurveKind = 2;
	final public byte slopeStraightKind = 3;
	final public byte slopeCurveKind = 4;
	final public byte turnStraightKind = 5;
	final public byte turnCurveKind = 6;
	final public byte arcStraightKind = 7;
	final public byte arcCurveKind = 8;

	Vector3D[] vertices; // final rail segment vertices

	public boolean ready = false;
	public int segment = 0; // current rail segment
	public boolean started = false;
	public boolean resetRequested = false;
	public boolean running = true;
	public boolean onRail = false;
	/**
	 * from, to and tangent are written by alignToRail; tangent is replaced with a new vector on
	 * each alignment.
	 */
	public Vector3D from = new Vector3D(0, 0, 0);
	public Vector3D to = new Vector3D(0, 0, 0);
	public Vector3D tangent = new Vector3D(0, 0, 0);
	/**
	 * startSegment and endSegment bound the group being ridden (first and last vertex index);
	 * distanceToEnd is the truncated horizontal distance to a group's last vertex.
	 */
	public int startSegment = 0, endSegment = 0,distanceToEnd=0;
	/**
	 * Latches for boarding in checkRailProximity; they persist between calls until a boarding
	 * clears them.
	 */
	public boolean approachingEnd = false,approachingStart=false;
	/**
	 * Horizontal distance to a group's first vertex, or to the candidate vertex in
	 * checkNearbyVertices; after a loop it holds the last value computed.
	 */
	public double distanceToStart=0.0;
	LevelLoader levelLoader;
	

	/**
	 * The offset tables are filled before buildRails because buildRails reads them. buildVertices
	 * runs only when at least one rail object was counted; otherwise vertices stays null.
	 * Exceptions from either step are printed and swallowed, leaving a partly built track.
	 */
	public RailTrack(int stageIndex,LevelLoader levelLoader) {
		this.levelLoader = levelLoader;
		baseIndex = 0;
		railCount = 0;
		stageId = stageIndex;
		flatCount = 0;
		turnCount = 0;
		slopeCount = 0;
		arcCount = 0;
		angle = 0;
		direction=0;
		lastGroup=0;
		transform = new AffineTrans();
		indices = new int[4];
		spareCount = 0;
		point = new Vector3D(0, 0, 0);
		scratch = new Vector3D(0, 0, 0);
		// Entry order here is the vertex order a rail gets before any reversal. Example:
		// scaleToFixed(47.4041) = (int)(8 * 4096 * 47.4041 / 500) = (int)(8 * 388.33) = 3106.
		slopeOffsets = new Vector3D[] {
				new Vector3D(-1* scaleToFixed(43.92353), 0, scaleToFixed(47.4041)),
				new Vector3D(-1* scaleToFixed(30.508), 0, scaleToFixed(5.77713)),
				new Vector3D(-1* scaleToFixed(0.20344), 0, -1 * scaleToFixed(27.06317)),
				new Vector3D(scaleToFixed(45.47762), 0, -1* scaleToFixed(42.02317)) };
		arcOffsets = new Vector3D[]  {
				new Vector3D(-1* scaleToFixed(43.92353),  scaleToFixed(12.6), scaleToFixed(46.041)),
				new Vector3D(-1* scaleToFixed(30.508),  scaleToFixed(5.), scaleToFixed(5.77713)),
				new Vector3D(-1* scaleToFixed(0.20344),  -1*scaleToFixed(5.), -1 * scaleToFixed(27.06317)),
				new Vector3D(scaleToFixed(43.87762),  -1*scaleToFixed(12.6), -1* scaleToFixed(44.02317)) };
		turnOffsets =new Vector3D[] {
				new Vector3D(-1* scaleToFixed(42.92353),  -1*scaleToFixed(12.6), scaleToFixed(44.041)),
				new Vector3D(-1* scaleToFixed(30.508),   -1*scaleToFixed(5.), scaleToFixed(5.77713)),
				new Vector3D(-1* scaleToFixed(0.20344),   scaleToFixed(5.), -1 * scaleToFixed(27.06317)),
				new Vector3D(scaleToFixed(43.47762), scaleToFixed(12.6), -1* scaleToFixed(44.02317)) };
		flatOffsets = new Vector3D[] {
				new Vector3D(-1* scaleToFixed(0.82563), 0, scaleToFixed(40.9927)),
				new Vector3D(-1* scaleToFixed(0.82563), 0, -1 * scaleToFixed(41.9122)) };
		try {
			buildRails(levelLoader);
			if(railCount!=0){
			this.buildVertices();
			}
		} catch (Exception e) {
			System.out.println(" rail generate "+" vertices"+e);
		}

	}

	/**
	 * create buffers to save entire track segments
	 */
	public void buildRails(LevelLoader lLoader) {
		int dd;
		short ww = levelLoader.objectCount;
		// Counts type-6 objects skipped on stage 26; the placement pass skips the same first two
		// with dd, so the flat holder index stays in step with the counts.
		int surveillanceCount=0;
		try {
			// First pass only counts: type 6 flat, 8 slope, 10 turn, 12 arc; other types are
			// ignored, and railCount is the sum of the four.
			for (int a = 0; a < ww; a++) { // counts number of various track
				// types and creates appropriate buffers
				if (levelLoader.objectTypes[a] == 6) {
					// stage 26 skips its first two objects of this type
					if(stageId==26&&surveillanceCount<2){
						surveillanceCount++;
					}else{
					flatCount++;
					railCount++;
					}
				} else {
					if (levelLoader.objectTypes[a] == 8) {
						slopeCount++;
						railCount++;
					} else {
						if (levelLoader.objectTypes[a] == 10) {
							turnCount++;
							railCount++;
						} else {
							if (levelLoader.objectTypes[a] == 12) {
								arcCount++;
								railCount++;
							}
						}
					}
				}
			}
		} catch (Exception ex) {
			System.out.println(" H Rail " + ex);
		}
		// Holders are sized from the first pass, so the second pass must advance b, c, d and e
		// exactly once per counted object.
		flatRails = new Vector3DHolder[flatCount];
		slopeRails = new SlopeRail[slopeCount];
		turnRails = new TurnRail[turnCount];
		arcRails = new ArcRail[arcCount];
		for (int aa = 0; aa < flatCount; aa++) {
			flatRails[aa] = new Vector3DHolder();
		}
		for (int h = 0; h < slopeCount; h++) {
			slopeRails[h] = new SlopeRail();
		}
		for (int k = 0; k < turnCount; k++) {
			turnRails[k] = new TurnRail();

		}

		for (int n = 0; n < arcCount; n++) {
			arcRails[n] = new ArcRail();

		}
		// b, c, d and e are the next unfilled flat, slope, turn and arc holder.
		int b = 0, c = 0, d = 0, e = 0;

		Vector3D ff = new Vector3D(0, 0, 0);

		try {
			dd=0;
			for (int b1 = 0; b1 < levelLoader.objectCount; b1++) { // places the
				// vertices of each rail object


				angle = levelLoader.rotations[b1];
				Vector3D lSize = levelLoader.sizes[b1];
			
				// point references the loader's own position vector, so the setY lift below also
				// changes the position stored in the loader.
				point = levelLoader.positions[b1];

				if (levelLoader.objectTypes[b1] == 6) {
					if(stageId==26&&dd<2){
						dd++;
					}else{
					// Lift: toFixedPoint(toFixedPoint(20)) = 20 << 16 = 1310720; divided by 1000
					// << 8 = 256000, integer division gives 5. The 22 used for the other types
					// also gives 5.
					point.setY(point.getY()
							+ toFixedPoint(toFixedPoint(20)) / toFixedPoint(1000));
					// For int angles the range tests reduce to exact values: 179 < angle < 181
					// holds only for 180. So flats at 0, 180 or 360 take the offsets as they are,
					// and any other angle gets a quarter turn.
					if ((angle > 359 && angle < 361)|| angle == 0|| (angle > 179 && angle < 181)) {

						for (int g = 0; g < flatRails[b].size; g++) {
							addVectors(flatRails[b].vertices[g], point,	flatOffsets[g]);
						}
					} else {

						for (int g = 0; g < flatRails[b].size; g++) {

							transform.setIdentity();
							// (0, 4096, 0) is the unit Y axis in the library's 4096-based fixed
							// point, and 1024 is a quarter of its 4096-unit full turn.
							transform.setRotation(new Vector3D(0, 4096, 0), 1024);

							scratch.setX(flatOffsets[g].getX());
							scratch.setY(flatOffsets[g].getY());
							scratch.setZ(flatOffsets[g].getZ());
							ff = new Vector3D(0, 0, 0);
							ff = transform.transform(scratch);
							addVectors(flatRails[b].vertices[g], point, ff);
							ff = null;

						}
					}
					b++;
				}}
				// Slopes at 180 take the offsets unrotated. At 270 and 90 they rotate by a quarter
				// and three-quarter turn about an axis built from the object's size vector, and at
				// 0 or 360 by a half turn about Y. Any other angle writes no vertices, but c still
				// advances.
				if (levelLoader.objectTypes[b1] == 8) {
					point.setY(point.getY()
							+ toFixedPoint(toFixedPoint(22)) / toFixedPoint(1000));

					if ((angle > 179 && angle < 181)) {

						for (int g = 0; g < slopeRails[c].size; g++) {
							addVectors(slopeRails[c].vertices[g], point,slopeOffsets[g]);
						}
					} else if (angle > 269 && angle < 271) {

						for (int g = 0; g < slopeRails[c].size; g++) {
							transform.setIdentity();
							transform.setRotation(new Vector3D(lSize.getX(), lSize.getY(), lSize.getZ()), 1024);

							scratch.setX(slopeOffsets[g].getX());
							scratch.setY(slopeOffsets[g].getY());
							scratch.setZ(slopeOffsets[g].getZ());

							ff = new Vector3D(0, 0, 0);
							ff = transform.transform(scratch);
							addVectors(slopeRails[c].vertices[g], point, ff);
							ff = null;
						}
					} else if ((angle > 359 && angle < 361) || angle == 0) {

						for (int g = 0; g < slopeRails[c].size; g++) {
							transform.setIdentity();
							transform.setRotation(new Vector3D(0, 4096, 0), 2048);

							scratch.setX(slopeOffsets[g].getX());
							scratch.setY(slopeOffsets[g].getY());
							scratch.setZ(slopeOffsets[g].getZ());

							ff = new Vector3D(0, 0, 0);
							ff = transform.transform(scratch);
							addVectors(slopeRails[c].vertices[g], point, ff);
							ff = null;
						}
					} else if ((angle > 89 && angle < 91) ) {

						for (int g = 0; g < slopeRails[c].size; g++) {
							transform.setIdentity();
							transform.setRotation(new Vector3D(lSize.getX(), lSize.getY(), lSize.getZ()), 3072);

							scratch.setX(slopeOffsets[g].getX());
							scratch.setY(slopeOffsets[g].getY());
							scratch.setZ(slopeOffsets[g].getZ());

							ff = new Vector3D(0, 0, 0);
							ff = transform.transform(scratch);
							addVectors(slopeRails[c].vertices[g], point, ff);
							ff = null;
						}
					}

					c++;
				}

				// Turns test exact angles rather than ranges; for int angles the outcome matches
				// the slope and arc branches.
				if (levelLoader.objectTypes[b1] == 10) {
					point.setY(point.getY()
							+ toFixedPoint(toFixedPoint(22)) / toFixedPoint(1000));

					if (angle == 180) {

						for (int g = 0; g < turnRails[d].size; g++) {

							addVectors(turnRails[d].vertices[g], point,
									turnOffsets[g]);
						}
					} else if (angle == 270) {
						for (int g = 0; g < turnRails[d].size; g++) {
							transform.setIdentity();
							transform.setRotation( new Vector3D(lSize.getX(), lSize.getY(), lSize.getZ()), 1024);

							scratch.setX(turnOffsets[g].getX());
							scratch.setY(turnOffsets[g].getY());
							scratch.setZ(turnOffsets[g].getZ());
							ff = new Vector3D(0, 0, 0);
							ff = transform.transform(scratch);
							addVectors(turnRails[d].vertices[g], point, ff);
							ff = null;

						}

					} else if (angle == 0 || angle == 360) {

						for (int g = 0; g < turnRails[d].size; g++) {
							transform.setIdentity();
							transform.setRotation(new Vector3D(0, 4096, 0), 2048);

							scratch.setX(turnOffsets[g].getX());
							scratch.setY(turnOffsets[g].getY());
							scratch.setZ(turnOffsets[g].getZ());

							ff = new Vector3D(0, 0, 0);
							ff = transform.transform(scratch);
							addVectors(turnRails[d].vertices[g], point, ff);
							ff = null;
						}

					} else if (angle == 90) {
						for (int g = 0; g < turnRails[d].size; g++) {
							transform.setIdentity();
							transform.setRotation(new Vector3D(lSize.getX(), lSize.getY(), lSize.getZ()), 3072);

							scratch.setX(turnOffsets[g].getX());
							scratch.setY(turnOffsets[g].getY());
							scratch.setZ(turnOffsets[g].getZ());
							ff = new Vector3D(0, 0, 0);
							ff = transform.transform(scratch);
							addVectors(turnRails[d].vertices[g], point, ff);
							ff = null;
						}

					}
					d++;
				}
				
						
				// Arcs follow the same angle scheme as slopes, using arcOffsets.
				if (levelLoader.objectTypes[b1] ==12) {
					point.setY(point.getY()
							+ toFixedPoint(toFixedPoint(22)) / toFixedPoint(1000));

					if ((angle > 179 && angle < 181)) {

						for (int g = 0; g < arcRails[e].size; g++) {
							addVectors(arcRails[e].vertices[g], point,arcOffsets[g]);
						}
					} else if (angle > 269 && angle < 271) {
						for (int g = 0; g < arcRails[e].size; g++) {
							transform.setIdentity();
							transform.setRotation(new Vector3D(lSize.getX(), lSize.getY(), lSize.getZ()), 1024);

							scratch.setX(arcOffsets[g].getX());
							scratch.setY(arcOffsets[g].getY());
							scratch.setZ(arcOffsets[g].getZ());

							ff = new Vector3D(0, 0, 0);
							ff = transform.transform(scratch);
							addVectors(arcRails[e].vertices[g], point, ff);
							ff = null;
						}
					} else if ((angle > 359 && angle < 361) || angle == 0) {

						for (int g = 0; g < arcRails[e].size; g++) {
							transform.setIdentity();
							transform.setRotation(new Vector3D(0, 4096, 0), 2048);

							scratch.setX(arcOffsets[g].getX());
							scratch.setY(arcOffsets[g].getY());
							scratch.setZ(arcOffsets[g].getZ());

							ff = new Vector3D(0, 0, 0);
							ff = transform.transform(scratch);
							addVectors(arcRails[e].vertices[g], point, ff);
							ff = null;
						}
					} else if ((angle > 89 && angle < 91) ) {

						for (int g = 0; g < arcRails[e].size; g++) {
							transform.setIdentity();
							transform.setRotation(new Vector3D(lSize.getX(), lSize.getY(), lSize.getZ()), 3072);

							scratch.setX(arcOffsets[g].getX());
							scratch.setY(arcOffsets[g].getY());
							scratch.setZ(arcOffsets[g].getZ());

							ff = new Vector3D(0, 0, 0);
							ff = transform.transform(scratch);
							addVectors(arcRails[e].vertices[g], point, ff);
							ff = null;
						}
					}

					e++;
				}
			}
			// Must run here because buildVertices, which the constructor calls next, walks
			// sections and groupCount.
			populateControlSections();
		} catch (Exception ex) {
			System.out.println(" ARail Cnt" + ex);
		}
		
	}

	
	/**
	 * Copies rail vertices into one array in the order sections gives, so a group's vertices are
	 * contiguous from its count index to its offset index. Each kind takes the next unused holder
	 * of its type, and even kinds reverse that holder first. With groupCount 0 the array is
	 * allocated but holds only zero vectors. Afterwards the offset tables and holders are
	 * released, so this can run only once.
	 */
	public void buildVertices() {
		// Example: a loader with one flat and four slopes gives 2 + 16 = 18 vertices, indices 0 to
		// 17, matching stage 4's last group offset of 17.
		int vCount = flatCount * 2 + slopeCount * 4 + turnCount * 4+arcCount*4;
		vertices = new Vector3D[vCount];

		int a = 0, b = 0, c = 0, d = 0, e = 0;
		try {

			// Filled with fresh zero vectors because copyVector writes into existing vectors
			// rather than replacing them.
			for (a = 0; a < vertices.length; a++) {
				vertices[a] = new Vector3D(0, 0, 0);
			}
			vertexCount=vCount;
			b = 0;
			a = 0;
			d = 0;
			c = 0;
			e=0;

			// a is the write index into vertices, b/c/d/e index the rails of each type
			for (int g = 0; g < groupCount; g++) {

				for (int i = 0; i < sections[g].data.length; i++) {

					// Each kind copies the rail's vertices starting at write index a; the count is
					// read from element 0 of the holder array, so every rail of a type is taken to
					// have that size.
					if (sections[g].data[i] == 1 || sections[g].data[i] == 2) {
						// flat segment
						if (sections[g].data[i] == 1) { // straight flat
							for (int t = 0; t < flatRails[0].size; t++) {
								point = flatRails[b].vertices[t];
								copyVector(vertices[a], point);
								a++;
							}
						} else {
							// Reversal swaps entries inside the holder itself, so the reversed
							// order is what gets copied.
							reverseFlatRail(b); // curve flat
							for (int t = 0; t < flatRails[0].size; t++) {
								point = flatRails[b].vertices[t];
								copyVector(vertices[a], point);
								a++;
							}
						}
						b++;

					} else if (sections[g].data[i] == 3
							|| sections[g].data[i] == 4) { // Inclined segment
						if (sections[g].data[i] == 3) {
							// straight inclined
							for (int t = 0; t < slopeRails[0].size; t++) {
								point = slopeRails[c].vertices[t];
								copyVector(vertices[a], point);
								a++;
							}
						} else { // curve inclined
							reverseSlopeRail(c);
							for (int t = 0; t < slopeRails[0].size; t++) {
								point = slopeRails[c].vertices[t];
								copyVector(vertices[a], point);
								a++;
							}
						}
						c++;
					} else if (sections[g].data[i] == 5
							|| sections[g].data[i] == 6) { // Turn segment

						if (sections[g].data[i] == 5) {// turn straight
							for (int t = 0; t < turnRails[0].size; t++) {
								point = turnRails[d].vertices[t];
								copyVector(vertices[a], point);
								a++;
							}
						} else {
							// turn curve
							reverseTurnRail(d);
							for (int t = 0; t < turnRails[0].size; t++) {
								point = turnRails[d].vertices[t];
								copyVector(vertices[a], point);
								a++;
							}
						}
						d++;

					}else if (sections[g].data[i] == 7
							|| sections[g].data[i] == 8) { // Arc segment

						if (sections[g].data[i] == 7) {// arc straight
							for (int t = 0; t < arcRails[0].size; t++) {
								point = arcRails[e].vertices[t];
								copyVector(vertices[a], point);
								a++;
							}
						} else {
							// arc curve
							reverseArcRail(e);
							for (int t = 0; t < arcRails[0].size; t++) {
								point = arcRails[e].vertices[t];
								copyVector(vertices[a], point);
								a++;
							}
						}
						e++;
					}

				}
			}

			// release unused flat buffers
			int g = 0;
			// From here on buildRails cannot be rerun, since the offset tables and holders it
			// writes into are gone.
			for (g = 0; g < 2; g++) {
				flatOffsets[g] = null;
			}
			flatOffsets = null;
			// release unused slope buffers
			for (g = 0; g < 4; g++) {
				slopeOffsets[g] = null;
			}
			slopeOffsets = null;
			// release unused turn buffers
			for (g = 0; g < 4; g++) {
				turnOffsets[g] = null;
			}
			turnOffsets = null;
			// release unused arc buffers
			for (g = 0; g < 4; g++) {
				arcOffsets[g] = null;
			}
			arcOffsets = null;
			// release flat rails holder
			if (flatRails != null) {
				for (g = 0; g < flatCount; g++)
					flatRails[g].clear();
			}
			flatRails = null;

			// release unused slope rails

			if (slopeRails != null) {
				for (g = 0; g < slopeCount; g++)
					slopeRails[g].clear();
			}
			slopeRails = null;
			// release unused turn rails

			if (turnRails != null) {
				for (g = 0; g < turnCount; g++)
					turnRails[g].clear();
			}
			turnRails = null;
			
			if (arcRails!= null) {
				for (g = 0; g < arcCount; g++)
					arcRails[g].clear();
			}
			arcRails = null;
		} catch (Exception ex) {
			System.out.println("Rails Generate Vertices "+ ex);
		}

	}

	public int getVertexCount() {
		return vertexCount;
	}
	/**
	 * Groups are chosen by stageId alone, so these tables must agree with the loader's rail counts
	 * and order; buildVertices consumes holders in sequence. Any other stage gets groupCount 0.
	 */
	public void populateControlSections() {
		
		try {

			if (stageId == 4) {
				groupCount = 3;
				sections = new IndexBuffer[groupCount];
				for (int h = 0; h < groupCount; h++)
					sections[h] = new IndexBuffer();

				// Stage 4: group 0 is one straight flat at vertices 0 to 1, group 1 is two
				// reversed slopes at 2 to 9, and group 2 is two straight slopes at 10 to 17.
				sections[0].count = 0;
				sections[0].offset = 1;
				sections[0].data = new int[1];
				sections[0].data[0] = 1;

				sections[1].count = 2;
				sections[1].offset = 9;
				sections[1].data = new int[2];
				sections[1].data[0] = 4;
				sections[1].data[1] = 4;
				
				sections[2].count = 10;
				sections[2].offset = 17;
				sections[2].data = new int[2];
				sections[2].data[0] = 3;
				sections[2].data[1] = 3;

			} else if (stageId == 7) {
				groupCount = 1;

				sections = new IndexBuffer[groupCount];
				for (int h = 0; h < groupCount; h++)
					sections[h] = new IndexBuffer();
				// One reversed turn: four vertices, 0 to 3.
				sections[0].count = 0;
				sections[0].offset = 3;
				sections[0].data = new int[1];
				sections[0].data[0] = 6;


			} else if (stageId == 11) {
				groupCount = 1;

				sections = new IndexBuffer[groupCount];
				for (int h = 0; h < groupCount; h++)
					sections[h] = new IndexBuffer();
				// One flat plus two slopes: 2 + 8 = 10 vertices, 0 to 9.
				sections[0].count = 0;
				sections[0].offset = 9;
				sections[0].data = new int[3];
				sections[0].data[0] = 1;
				sections[0].data[1] = 3;
				sections[0].data[2] = 3;

				

			} else if (stageId ==  13) {
				groupCount = 1;

				sections = new IndexBuffer[groupCount];
				for (int h = 0; h < groupCount; h++)
					sections[h] = new IndexBuffer();
				// Five reversed turns: 20 vertices, 0 to 19.
				sections[0].count = 0;
				sections[0].offset = 19;
				sections[0].data = new int[5];
				sections[0].data[0] = 6;
				sections[0].data[1] = 6;
				sections[0].data[2] = 6;
				sections[0].data[3] = 6;
				sections[0].data[4] = 6;
				

			} else if (stageId ==  23) {
				groupCount = 1;

				sections = new IndexBuffer[groupCount];
				for (int h = 0; h < groupCount; h++)
					sections[h] = new IndexBuffer();
				// Two reversed turns: vertices 0 to 7.
				sections[0].count = 0;
				sections[0].offset = 7;
				sections[0].data = new int[2];
				sections[0].data[0] = 6;
				sections[0].data[1] = 6;
				
			} else if (stageId ==  26) {
				groupCount = 3;

				sections = new IndexBuffer[groupCount];
				for (int h = 0; h < groupCount; h++)
					sections[h] = new IndexBuffer();
				// A straight then a reversed slope at 0 to 7, two straight slopes at 8 to 15, and
				// one reversed slope at 16 to 19.
				sections[0].count = 0;
				sections[0].offset = 7;
				sections[0].data = new int[2];
				sections[0].data[0] = 3;
				sections[0].data[1] = 4;
				
				sections[1].count = 8;
				sections[1].offset = 15;
				sections[1].data = new int[2];
				sections[1].data[0] = 3;
				sections[1].data[1] = 3;
				
				
				sections[2].count = 16;
				sections[2].offset = 19;
				sections[2].data = new int[1];
				sections[2].data[0] = 4;

			} 
			else {
				// With no groups, neither boarding check can set onRail, so the track stays
				// inactive.
				groupCount = 0;
			}

		} catch (Exception ex) {
			System.out.println(" Pupolate Control vertices" +ex);
		}

	}

	/**
	 * Reverses a four-vertex order by swapping 0 with 3 and 1 with 2. It swaps references, so the
	 * holder keeps the same vector objects.
	 */
	public void reverseSlopeRail(int index) {
		try {
			Vector3D temp = slopeRails[index].vertices[0];
			slopeRails[index].vertices[0] = slopeRails[index].vertices[3];
			slopeRails[index].vertices[3] = temp;
			temp = slopeRails[index].vertices[1];
			slopeRails[index].vertices[1] = slopeRails[index].vertices[2];
			slopeRails[index].vertices[2] = temp;
			temp = null;
		} catch (Exception ex) {
			System.out.println(" Rail Swap "+ex);
		}
	}

	/**
	 * Swaps the two flat endpoints.
	 */
	public void reverseFlatRail(int index) {
		try {
			Vector3D temp = flatRails[index].vertices[0];
			flatRails[index].vertices[0] = flatRails[index].vertices[1];
			flatRails[index].vertices[1] = temp;
			temp = null;
		} catch (Exception ex) {
			System.out.println(" Rail Swap "+ex);
		}
	}
	/**
	 * Same swaps as reverseSlopeRail, but without a catch, so a bad index throws to buildVertices'
	 * handler.
	 */
	public void reverseArcRail(int index) {
		Vector3D temp = arcRails[index].vertices[0];
		arcRails[index].vertices[0] = arcRails[index].vertices[3];
		arcRails[index].vertices[3] = temp;
		temp = arcRails[index].vertices[1];
		arcRails[index].vertices[1] = arcRails[index].vertices[2];
		arcRails[index].vertices[2] = temp;
		temp = null;
	}
	public void reverseTurnRail(int index) {
		Vector3D temp = turnRails[index].vertices[0];
		turnRails[index].vertices[0] = turnRails[index].vertices[3];
		turnRails[index].vertices[3] = temp;
		temp = turnRails[index].vertices[1];
		turnRails[index].vertices[1] = turnRails[index].vertices[2];
		turnRails[index].vertices[2] = temp;
		temp = null;
	}
	/**
	 * Called when the body leaves the ground; it does not clear the approach latches or direction,
	 * so a pending latch survives.
	 */
	public void reset() {

		segment = 0;
		resetRequested = true;
		onRail = false;
	}

	/**
	 * Aims the body at the vertex it is heading to. Forward, tangent runs from the body to
	 * vertices[segment + 1]. Backward, tangent runs from vertices[segment] to the body, and the
	 * normal is its negation, so it points at that vertex. from and to stay as measureProgress's
	 * reference direction until the next alignment. A positive direction needs segment + 1 to be a
	 * valid index.
	 */
	public void alignToRail(PhysicsBody p) {
		Vector3D temp = p.getPosition();
		p.setOnSlope(true);

		if (direction > 0) {

			to.set(temp.x, temp.y, temp.z);

			from.set(vertices[segment + 1].x, vertices[segment + 1].y,
					vertices[segment + 1].z);

			tangent = subtract(from, to);

			// unit() rescales to the library's 4096 length, which the dot thresholds in
			// steerFromInput rely on.
			tangent.unit();
			p.setNormal(tangent);

		} else {
			from.set(temp.x, temp.y, temp.z);

			to.set(vertices[segment].x, vertices[segment].y, vertices[segment].z);

			tangent = subtract(from, to);
			tangent.unit();
			p.setNormal(negate(tangent));

		}
		resetRequested = false;
		temp=null;
		

		
	}

	/**
	 * Returns a new vector and leaves v unchanged, so the shared tangent keeps its sign.
	 */
	public Vector3D negate(Vector3D v) {
		Vector3D neg = new Vector3D(0, 0, 0);
		neg.x = -1 * v.x;
		neg.y = -1 * v.y;
		neg.z = -1 * v.z;
		return neg;
	}

	/**
	 * Advances the segment first so the tangent compared below is current. Only one input is acted
	 * on per call, in the order up, down, left, right. dotProduct of two 4096-length vectors is
	 * the cosine times 4096, so 2048 is 0.5 (within 60 degrees), -2896 about -0.707 and -3547
	 * about -0.866. Up and down read cameraPosition; left and right read camPos.
	 */
	public void steerFromInput(PhysicsBody p, boolean up, boolean down,boolean left, boolean right, CrateSimulator crateSimulator) {
		Vector3D pos = p.getPosition();
		pos = null;
		advanceAlongRail(p);
		Vector3D velUp = new Vector3D(0, 0, 0);
		Vector3D velDown = new Vector3D(0, 0, 0);
		Vector3D velRight = new Vector3D(0, 0, 0);
		Vector3D velLeft = new Vector3D(0, 0, 0);

		if (up) {
			crateSimulator.stepPlayerBackward();
			copyVector(velUp, crateSimulator.cameraPosition);
			velUp.unit();
			// Example: a camera vector at 90 degrees to tangent gives 0, which meets neither test,
			// so direction and the normal stay unchanged.
			if (dotProduct(velUp, tangent) >= 2048) {
				direction = 1;
				p.setDrift(crateSimulator.cameraPosition);
				p.setNormal(tangent);

			} else if (dotProduct(velUp, tangent) <= -2896) {
				direction = -1;
				p.setDrift(crateSimulator.cameraPosition);
				p.setNormal(negate(tangent));

			}
		} else if (down) {

			crateSimulator.stepPlayerForward();
			copyVector(velDown, crateSimulator.cameraPosition);
			velDown.unit();
			if (dotProduct(velDown, tangent) >= 2048) {
				p.setDrift(crateSimulator.cameraPosition);
				direction = 1;
				p.setNormal(tangent);

			} else if (dotProduct(velDown, tangent) <= -2896) {
				p.setDrift(crateSimulator.cameraPosition);
				direction = -1;
				p.setNormal(negate(tangent));
			}
			
		} else if (left) {

			crateSimulator.stepCameraBackward();
			copyVector(velLeft, crateSimulator.camPos);
			velLeft.unit();
			if (dotProduct(velLeft, tangent) <= -3547) {
				p.setDrift(crateSimulator.camPos);
				direction = -1;
				p.setNormal(negate(tangent));
			} else if (dotProduct(velLeft, tangent) >= 2048) {
				p.setDrift(crateSimulator.camPos);
				direction = 1;
				p.setNormal(tangent);
			}

		} else if (right) {
			crateSimulator.stepCameraForward();
			copyVector(velRight, crateSimulator.camPos);
			velRight.unit();
			if (dotProduct(velRight, tangent) >= 2048) {
				direction = 1;
				p.setDrift(crateSimulator.camPos);
				p.setNormal(tangent);

			} else if (dotProduct(velRight, tangent) <= -3547) {
				direction = -1;
				p.setDrift(crateSimulator.camPos);
				p.setNormal(negate(tangent));

			}
		}
	}

	/**
	 * Per-frame entry point: leaving the ground drops the rail. Otherwise boarding is tried by
	 * group endpoints and then by interior vertices, and only a boarded body is steered.
	 * Exceptions are printed and swallowed.
	 */
	public void updateOnRail(PhysicsBody p, boolean up, boolean down,
			boolean left, boolean right, CrateSimulator crateSimulator) {

		if (!p.grounded) {
			this.reset();

			p.setOnSlope(false);
			return;
		}
		try {
			if (!onRail) {
				checkRailProximity(p);
				// Interior vertices are tried only when endpoint boarding failed in this call.
				if (!onRail)
					checkNearbyVertices(p);
			}
			if (onRail) {
				
					steerFromInput(p, up, down, left, right, crateSimulator);
				
			} else {
				p.setOnSlope(false);
			}
		} catch (Exception ex) {
			System.out.println(" Rail Handler1 " + ex);
		}
	}

	/**
	 * A body boards at a group's ends once a latch is set and its horizontal distance is below
	 * 1100. The latch needs a distance between 450 and 545. Example: at 500 from the first vertex,
	 * approachingStart is set and, since 500 < 1100, the body boards in the same call with
	 * direction 1 at segment = count. A body already closer than 450 with no latch is not boarded
	 * here.
	 */
	public void checkRailProximity(PhysicsBody p) {

		try {
			Vector3D pos = p.getPosition();

			for (int b = 0; b < groupCount; b++) {
				distanceToStart = Math.sqrt((double) (pos.x - vertices[sections[b].count].x)
						* (pos.x - vertices[sections[b].count].x)
						+ (double) (pos.z - vertices[sections[b].count].z)
						* (pos.z - vertices[sections[b].count].z));

				distanceToEnd = (int) Math.sqrt((double) (pos.x - vertices[sections[b].offset].x)
						* (pos.x - vertices[sections[b].offset].x)
						+ (double) (pos.z - vertices[sections[b].offset].z)
						* (pos.z - vertices[sections[b].offset].z));

				// This is an else-if, so in a call that sets the start latch the end latch is not
				// tested.
				if (!approachingStart && distanceToStart > 450
						&& distanceToStart < 545 && p.grounded) {
					approachingStart = true;

				} else if (!approachingEnd && distanceToEnd > 450
						&& distanceToEnd < 545 && p.grounded) {
					approachingEnd = true;

				}
				// Start boarding is tested first. The loop goes on to later groups, which can
				// board again and overwrite the bounds. End boarding starts at offset - 1 so
				// alignToRail reads vertices[segment].
				if (distanceToStart < 1100 && approachingStart) {
					direction = 1;
					onRail = true;
					startSegment = sections[b].count;
					endSegment = sections[b].offset;
					segment = startSegment;
					approachingStart = false;
					alignToRail(p);

				} else if (distanceToEnd < 1100 && approachingEnd) {
					direction = -1;
					onRail = true;
					approachingEnd = false;
					startSegment = sections[b].count;
					endSegment = sections[b].offset;
					segment = endSegment - 1;
					alignToRail(p);
				

				}
			}
		} catch (Exception ex) {
			System.out.println(" Check Proximity " + ex);
		}

	}	

	/**
	 * Boards at interior vertices, count + 1 to offset - 1, within 200 in height and 300
	 * horizontally. The 20000 box also keeps each squared difference at most 4e8, so the int sum
	 * stays under the int limit. The loop does not stop at a match, so the last qualifying vertex
	 * across all groups sets segment and the bounds.
	 */
	private void checkNearbyVertices(PhysicsBody p) {
		int vStart = 0, vEnd = 0, a = 0;
		try {
			Vector3D pos = p.getPosition();

			for (int en = 0; en < groupCount; en++) {
				vStart = sections[en].count;
				vEnd = sections[en].offset;

				for (a = vStart + 1; a < vEnd; a++) {
					
				if(Math.abs(pos.y - vertices[a].y)<=200){
				if(Math.abs(pos.x - vertices[a].x)<=20000
						&& Math.abs(pos.z - vertices[a].z)<=20000){
					distanceToStart = Math.sqrt((pos.x - vertices[a].x)
							* (pos.x - vertices[a].x)
							+ (pos.z - vertices[a].z) * (pos.z - vertices[a].z));
					approachingStart=true;

					if (distanceToStart < 300 && approachingStart) {
						direction = 1;
						onRail = true;
                        approachingStart = false;
						approachingEnd = false;
						startSegment = vStart;
						endSegment = vEnd;
						segment = a;
						alignToRail(p);
						lastGroup=(byte) en;
						
						
					}

				}
				}
				}
			}

		} catch (Exception ex) {
			System.out.println(" Check Proximity " + ex);
		}

	}

	
	/**
	 * Projects the body position onto the unit direction to - from, relative to vertices[index];
	 * dotProduct divides by 4096, so the result is in position units. n is that vertex shifted by
	 * the cross of the direction with downward Y, which lies across the direction, so ideally it
	 * adds nothing along it. Forward, the direction points from vertices[segment + 1] back toward
	 * the body, so the value turns negative once the body passes that vertex. Backward, it points
	 * from the body to vertices[segment] and turns positive past it.
	 */
	public int measureProgress(int index, PhysicsBody p) {
		Vector3D prev = new Vector3D(0, 0, 0);
		Vector3D n = new Vector3D(0, 0, 0);
		Vector3D temp = new Vector3D(0, 0, 0);
		Vector3D temp2 = null;
		Vector3D pos = vertices[index];
		temp2 = subtract(this.to, this.from);
		temp2.unit();
		n = crossProduct( temp2,new Vector3D(0,-1 * 4096, 0));
		addVectors(n, pos, n);
		int dist = dotProduct(temp2, p.getPosition()) + -1 * dotProduct(temp2, n);
		
		p = null;
		prev = null;
		temp = null;
		pos = null;
		return dist;
	}

	/**
	 * Moves segment one step when the body passes the vertex ahead; reaching endSegment going
	 * forward, or startSegment going back, leaves the rail. Example: with bounds 2 and 9, a
	 * forward body at segment 8 that passes vertex 9 leaves the rail rather than moving to segment
	 * 9, so segment + 1 never exceeds the group's last index.
	 */
	public void advanceAlongRail(PhysicsBody p) {
		int nextProgress, currentProgress;
	
		nextProgress = measureProgress(segment + 1, p);
		currentProgress = measureProgress(segment, p);
		if (nextProgress < 0 && direction > 0) {
			if (segment + 1 == endSegment) {
				p.setOnSlope(false);
				onRail = false;

				return;
			}
			segment++;
			alignToRail(p);
		} else {
			if (currentProgress > 0 && direction < 0) {
				if (segment == startSegment) {
					p.setOnSlope(false);
					onRail = false;
					return;
				}
				segment--;
				alignToRail(p);

			}

		}
		
	}

	/**
	 * Writes a + b into r component-wise; r may be the same object as a or b, as in
	 * measureProgress, because each component depends only on the same component of the inputs.
	 */
	public void addVectors(Vector3D r, Vector3D a, Vector3D b) {
		r.x = b.x + a.x;
		r.y = b.y + a.y;
		r.z = b.z + a.z;
	}


	public void copyVector(Vector3D r, Vector3D a) {
		r.x = a.x;
		r.y = a.y;
		r.z = a.z;
	}

	/**
	 * Example: 500 maps to 8 * 4096 = 32768, and 40.9927 to (int)(8 * 335.81) = 2686; the cast
	 * truncates toward zero.
	 */
	public int scaleToFixed(double inp) {
		return (int) (this.fixedShift * (((4096*inp)/500)));
	}

	/**
	 * Shifts left by fixedShift, so toFixedPoint(20) = 20 * 256 = 5120.
	 */
	public int toFixedPoint(int value) {
		return value << fixedShift;
	}

	/**
	 * Plain u × v with no rescaling, so two 4096-length inputs give components up to 4096 * 4096.
	 */
	public Vector3D crossProduct(Vector3D u, Vector3D v) {
		Vector3D cross = null;
		int x= (u.getY() * v.getZ() - u.getZ() * v.getY());
		int y=(u.getZ() * v.getX() - u.getX() * v.getZ());
		int z=(u.getX() * v.getY() - u.getY() * v.getX());
		cross = new Vector3D(x,y,z);
		return cross;
	}

	/**
	 * Returns a new vector prev - pos; argument order sets the sign, and alignToRail passes (from,
	 * to).
	 */
	public Vector3D subtract(Vector3D prev, Vector3D pos) {
		
		Vector3D temp=null;
		int x= prev.getX() - pos.getX();
		int y=prev.getY() - pos.getY();
		int z=prev.getZ() - pos.getZ();
		temp = new Vector3D(x,y,z);
		return temp;
	}

	/**
	 * Divided by 4096 so that with one 4096-length operand the result is a projection in the other
	 * operand's units.
	 */
	int dotProduct(Vector3D a, Vector3D b) {
		int result=0;
		result=(a.x * b.x + a.y * b.y + a.z * b.z)/ 4096;
	return result;
	}


	
	/**
	 * Drops references, so the track cannot be used afterwards. vertices must be non-null when
	 * vertexCount is positive, and sections must be non-null when groupCount is positive. The two
	 * gc calls only request a collection.
	 */
	public void release() {
		 int a=0;
		transform = null;
	
		point = null;
		this.scratch = null;
		this.from = null;
		this.to = null;
		this.tangent = null;
		for(a=0;a<vertexCount;a++)
			vertices[a]=null;
		vertices=null;		

		transform = null;

		indices = null;
		for(a=0;a<groupCount;a++){
			sections[a].data=null;
			sections[a]=null;
		}
		sections = null;
		System.gc();
		Runtime.getRuntime().gc();
	}

}
