/*
 * Turns a track's placed pieces into a vertex list, then uses it each frame to mount a sliding
 * actor on a rail and move it vertex by vertex. The constructor's buildRails places each straight,
 * slope, curve and cross piece's local points by its position and angle and picks a segment table
 * by track type; buildVertices copies the points in segment order and releases the piece data. At
 * run time update tries checkProximity, then checkNearestVertex, to mount; applyRailForces steps
 * currentIndex through stepIndex and turns input into force and spin. Mount state lives in onRail,
 * direction, currentIndex and the segment bounds.
 */
package template;

import app.ActorBody;
import app.GameStage;
import app.TrackData;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Holds a single set of mount state (onRail, direction, currentIndex, segment bounds), so every
 * actor passed to update on one instance shares that state.
 */
public final class RailGenerator {

    /**
     * Per-type piece lists in track order, filled by buildRails; buildVertices releases every
     * piece and nulls these arrays once the points are copied into vertices.
     */
    StraightPiece[] straights;
    SlopePiece[] slopes;
    CurvePiece[] curves;
    CrossPiece[] crosses;
    /**
     * Counts of recognised pieces per type from the first pass of buildRails; they size the piece
     * arrays and, in buildVertices, the vertex array.
     */
    int crossCount;
    int curveCount;
    int straightCount;
    int slopeCount;
    /**
     * Angle of the piece being placed, read from TrackData.pieceAngles; being an int, a test such
     * as angle > 179 && angle < 181 matches only 180.
     */
    int angle;
    int vertexCount;
    /**
     * Number of entries in segments; it stays zero for track types populateSegments does not list,
     * and with zero segments neither mount check can ever succeed.
     */
    int segmentCount;
    /**
     * Used twice: as the multiplier in toFixed and as the shift width in shiftToFixed, so changing
     * it alters both conversions.
     */
    int scale = 8;
    /**
     * Local control-point offsets per piece type, indexed by point number and built in the
     * constructor in toFixed units; buildVertices nulls all four tables, so they exist only during
     * construction.
     */
    Vector3D[] slopeOffsets;
    Vector3D[] curveOffsets;
    Vector3D[] crossOffsets;
    Vector3D[] straightOffsets;
    /**
     * Scratch reference: in buildRails it points at the TrackData position vector itself, and in
     * buildVertices at each piece point being copied.
     */
    public Vector3D railPos;
    /**
     * Holds one offset copied from a table before rotation.transform turns it, so the table
     * entries are never rotated in place.
     */
    public Vector3D localOffset;
    /**
     * Reset to identity and given a new rotation for every point placed in buildRails.
     */
    public AffineTrans rotation;
    /**
     * Rideable runs; each holds inclusive first and last indices into vertices plus the ordered
     * piece kinds that produced those vertices.
     */
    Segment[] segments;
    /**
     * Flattened rail path in world units; the run-time code walks it by index within one segment.
     */
    Vector3D[] vertices;
    /**
     * Sum of the four per-type counts; zero skips buildVertices, leaving vertices null and
     * vertexCount zero.
     */
    int pieceCount;
    /**
     * Vertex the actor last passed; while mounted it stays between segmentStart and segmentEnd −
     * 1, so currentIndex + 1 is always a vertex of the segment.
     */
    public int currentIndex;
    /**
     * True while the actor is mounted; set by either mount check and cleared by reset or by
     * stepIndex at a segment end.
     */
    public boolean onRail;
    /**
     * Endpoints captured by steerAlongRail; stepIndex takes its progress axis from pointB minus
     * pointA, so a steer must have run before the first step.
     */
    public Vector3D pointA = new Vector3D(0, 0, 0);
    public Vector3D pointB = new Vector3D(0, 0, 0);
    /**
     * Unit vector (length 4096) from the last steer; it points toward higher vertex indices
     * whichever way the actor travels, and inputs are compared against it.
     */
    public Vector3D railDirection = new Vector3D(0, 0, 0);
    /**
     * Bounds of the mounted segment, copied from segments[i] at mount time and used by stepIndex
     * to detect the ends.
     */
    public int segmentStart;
    public int segmentEnd;
    /**
     * Horizontal distance from the actor to a segment's last vertex, truncated to int; recomputed
     * for each segment in checkProximity.
     */
    public int endDistance;
    /**
     * +1 for travel toward higher vertex indices, −1 toward lower, 0 before any mount; input in
     * applyRailForces can flip it mid-rail.
     */
    int direction;
    /**
     * Arming flags for checkProximity; they are single fields shared by all segments and are not
     * cleared by reset.
     */
    public boolean nearEnd;
    /**
     * Also reused by checkNearestVertex for the distance to an interior vertex.
     */
    public double startDistance;
    public boolean nearStart;
    /**
     * Static, yet assigned by each constructor, so every instance sees the type of the most
     * recently constructed one.
     */
    public static int trackType;

    /**
     * Builds everything eagerly; each stage prints and swallows its own exceptions, so a failed
     * build leaves a generator with partial data rather than throwing.
     */
    public RailGenerator(int typeId, TrackData trackData) {
        // Must be set before buildRails, since both its straight-skipping rule and
        // populateSegments branch on this value.
        this.trackType = typeId;
        this.pieceCount = 0x0;
        this.crossCount = 0x0;
        this.curveCount = 0x0;
        this.straightCount = 0x0;
        this.slopeCount = 0x0;
        this.angle = 0x0;
        this.direction = 0x0;
        this.rotation = new AffineTrans();
        this.railPos = new Vector3D(0, 0, 0);
        this.localOffset = new Vector3D(0, 0, 0);
        // Slope offsets lie flat (Y is 0); the cross and curve tables below use nearly the same X
        // and Z pattern but add a rise, +12.6, +5, −5, −12.6 for crosses and the reverse for
        // curves.
        this.slopeOffsets = new Vector3D[4];
        this.slopeOffsets[0] = new Vector3D((-1 * this.toFixed(43.92353D)), 0, this.toFixed(47.40410D));
        this.slopeOffsets[1] = new Vector3D((-1 * this.toFixed(30.50800D)), 0, this.toFixed(5.77713D));
        this.slopeOffsets[2 + 0x0] = new Vector3D((-1 * this.toFixed(0.20344D)), 0, (-1 * this.toFixed(27.06317D)));
        this.slopeOffsets[3] = new Vector3D(this.toFixed(45.47762D), 0, (-1 * this.toFixed(42.02317D)));
        this.crossOffsets = new Vector3D[4];
        this.crossOffsets[0x0 + 0] = new Vector3D((-1 * this.toFixed(43.92353D)), this.toFixed(12.6), this.toFixed(46.041D));
        this.crossOffsets[1] = new Vector3D((-1 * this.toFixed(30.50800D)), this.toFixed(5.00000D), this.toFixed(5.77713D));
        this.crossOffsets[2 + 0x0] = new Vector3D((-1 * this.toFixed(0.20344D)), (-1 * this.toFixed(5.00000D)), (-1 * this.toFixed(27.06317D)));
        this.crossOffsets[3] = new Vector3D(this.toFixed(43.87762D), (-1 * this.toFixed(12.6)), (-1 * this.toFixed(44.02317D)));
        this.curveOffsets = new Vector3D[4];
        this.curveOffsets[0x0 + 0] = new Vector3D((-1 * this.toFixed(42.92353D)), (-1 * this.toFixed(12.6)), this.toFixed(44.041D));
        this.curveOffsets[1] = new Vector3D((-1 * this.toFixed(30.50800D)), (-1 * this.toFixed(5.00000D)), this.toFixed(5.77713D));
        this.curveOffsets[2 + 0x0] = new Vector3D((-1 * this.toFixed(0.20344D)), this.toFixed(5.00000D), (-1 * this.toFixed(27.06317D)));
        this.curveOffsets[3] = new Vector3D(this.toFixed(43.47762D), this.toFixed(12.6), (-1 * this.toFixed(44.02317D)));
        // Straights have two points, one at each end along local Z, so straight pieces contribute
        // 2 vertices against 4 for every other type.
        this.straightOffsets = new Vector3D[2];
        this.straightOffsets[0x0 + 0] = new Vector3D((-1 * this.toFixed(0.82563D)), 0, this.toFixed(40.9927D));
        this.straightOffsets[1] = new Vector3D((-1 * this.toFixed(0.82563D)), 0, (-1 * this.toFixed(41.9122D)));
        // Vertices are built only when at least one piece was recognised; with none, vertices
        // stays null.
        try {
            this.buildRails(trackData);
            if (this.pieceCount != 0) {

                this.buildVertices();
            }
        } catch (Exception e) {
            System.out.println(" rail generate  vertices" + e);
        }
        return;
    }

    /**
     * Two passes over the TrackData arrays: the first counts types 6, 8, 10 and 12 (all others are
     * ignored) to size the piece arrays, the second places each piece's points. Each per-type
     * index in the second pass must advance in exactly the order the first pass counted, or it
     * runs past its array.
     */
    private void buildRails(TrackData td) {
        int i;
        int skipped = 0;
        // TrackData's count is a short; both passes read it so they cover the same range.
        short cnt = td.pieceCount;
        try {
            for (i = 0; i < cnt; i++) {
                if (td.pieceTypes[i] == 6) {
                    // track 26 ignores its first two straight pieces
                    if ((this.trackType == 26)) {
                        if (skipped < 2) {
                            skipped++;
                        } else {
                            this.straightCount++;
                            this.pieceCount++;

                        }
                    } else {
                        this.straightCount++;
                        this.pieceCount++;
                    }
                } else if (td.pieceTypes[i] == 8) {

                    this.slopeCount++;
                    this.pieceCount++;
                } else if (td.pieceTypes[i] == 10) {

                    this.curveCount++;
                    this.pieceCount++;

                } else if (td.pieceTypes[i] == 12) {

                    this.crossCount++;
                    this.pieceCount++;
                }
            }
        } catch (Exception e) {

            // An exception here stops counting early, and the arrays below are still sized from
            // whatever was counted.
            System.out.println(" H Rail " + e);
        }

        this.straights = new StraightPiece[this.straightCount];
        this.slopes = new SlopePiece[this.slopeCount];
        this.curves = new CurvePiece[this.curveCount];
        this.crosses = new CrossPiece[this.crossCount];

        for (int idx = 0; idx < this.straightCount; idx++) {
            {
                this.straights[idx] = new StraightPiece();
            }
        }
        for (int idx = 0; idx < this.slopeCount; idx++) {
            this.slopes[idx] = new SlopePiece();
        }
        for (int idx = 0; idx < this.curveCount; idx++) {
            this.curves[idx] = new CurvePiece();
        }
        for (int idx = 0; idx < this.crossCount; idx++) {
            this.crosses[idx] = new CrossPiece();
        }

        // Per-type cursors: each piece of a type fills the next unused slot of that type's array.
        int straightIdx = 0;
        int slopeIdx = 0;
        int curveIdx = 0;
        int crossIdx = 0;
        try {
            Vector3D axis = new Vector3D(0, 0, 0);
            int skippedStraights = 0;
            short cnt2 = td.pieceCount;
            for (i = 0; i < cnt2; i++) {
                // railPos is the TrackData's own position vector, not a copy, so the Y lift
                // applied below also changes td.piecePositions[i].
                this.angle = td.pieceAngles[i];
                axis = td.pieceAxes[i];
                this.railPos = td.piecePositions[i];
                if (td.pieceTypes[i] == 6) {
                    if ((this.trackType == 26)) {
                        // Skips the same first two straights as the counting pass, keeping
                        // straightIdx in step with the size of straights.
                        if (skippedStraights < 2) {
                            skippedStraights++;
                            continue;
                        } else {

                            // Lifts the piece by shiftToFixed(shiftToFixed(20)) /
                            // shiftToFixed(1000) = (20 << 16) / (1000 << 8) = 1310720 / 256000,
                            // which truncates to 5.
                            this.railPos.setY(this.railPos.getY() + this.shiftToFixed(this.shiftToFixed(20)) / this.shiftToFixed(1000));

                            // As angle is an int this matches exactly 0, 180 and 360; those keep
                            // the offsets unrotated, and every other angle turns them a quarter
                            // turn (1024 of 4096) about the Y axis.
                            if (((this.angle > 359) && (this.angle < 361)) || (this.angle == 0) || ((this.angle > 179) && (this.angle < 181))) {
                                for (int pt = 0; pt < this.straights[straightIdx].pointCount; pt++) {
                                    // addVectors writes into the piece's own point object, so the
                                    // point becomes position plus offset.
                                    addVectors(this.straights[straightIdx].points[pt], this.railPos, this.straightOffsets[pt]);
                                }
                            } else {
                                for (int pt = 0; pt < this.straights[straightIdx].pointCount; pt++) {
                                    // The matrix is rebuilt for each point even though it is the
                                    // same for both; only localOffset differs between iterations.
                                    this.rotation.setIdentity();
                                    this.rotation.setRotation(new Vector3D(0, 4096, 0), 1024);
                                    this.localOffset.setX(this.straightOffsets[pt].getX());
                                    this.localOffset.setY(this.straightOffsets[pt].getY());
                                    this.localOffset.setZ(this.straightOffsets[pt].getZ());
                                    new Vector3D(0, 0, 0);
                                    // transform returns the offset rotated by the matrix, leaving
                                    // localOffset as it was.
                                    Vector3D turned = this.rotation.transform(this.localOffset);
                                    addVectors(this.straights[straightIdx].points[pt], this.railPos, turned);
                                }
                            }
                            // Advances only for straights actually placed, never for the two
                            // skipped ones.
                            straightIdx++;
                        }
                    } else {

                        // Same lift as above: (20 << 16) / (1000 << 8) truncates to 5.
                        this.railPos.setY(this.railPos.getY() + this.shiftToFixed(this.shiftToFixed(20)) / this.shiftToFixed(1000));

                        if (((this.angle > 359) && (this.angle < 361)) || (this.angle == 0) || ((this.angle > 179) && (this.angle < 181))) {
                            for (int pt = 0; pt < this.straights[straightIdx].pointCount; pt++) {
                                addVectors(this.straights[straightIdx].points[pt], this.railPos, this.straightOffsets[pt]);
                            }
                        } else {
                            for (int pt = 0; pt < this.straights[straightIdx].pointCount; pt++) {
                                this.rotation.setIdentity();
                                this.rotation.setRotation(new Vector3D(0, 4096, 0), 1024);
                                this.localOffset.setX(this.straightOffsets[pt].getX());
                                this.localOffset.setY(this.straightOffsets[pt].getY());
                                this.localOffset.setZ(this.straightOffsets[pt].getZ());
                                new Vector3D(0, 0, 0);
                                Vector3D turned = this.rotation.transform(this.localOffset);
                                addVectors(this.straights[straightIdx].points[pt], this.railPos, turned);
                            }
                        }
                        straightIdx++;
                    }
                }
                // Type checks here are separate ifs, not else-ifs, but each piece carries one
                // type, so at most one branch runs per piece.
                if (td.pieceTypes[i] == 8) {
                    // The lift for slopes, curves and crosses is (22 << 16) / (1000 << 8) =
                    // 1441792 / 256000, which also truncates to 5.
                    this.railPos.setY(this.railPos.getY() + this.shiftToFixed(this.shiftToFixed(22)) / this.shiftToFixed(1000));

                    // Rotation by angle: 180 keeps offsets as stored, 270 is a quarter turn (1024)
                    // about the piece's own axis, 0 or 360 a half turn (2048) about Y, 90 three
                    // quarters (3072) about the piece axis; any other angle leaves this piece's
                    // points as constructed.
                    if ((this.angle > 179) && (this.angle < 181)) {

                        for (int pt = 0; pt < this.slopes[slopeIdx].pointCount; pt++) {
                            addVectors(this.slopes[slopeIdx].points[pt], this.railPos, this.slopeOffsets[pt]);
                        }
                    } else if ((this.angle > 269) && (this.angle < 271)) {

                        for (int pt = 0; pt < this.slopes[slopeIdx].pointCount; pt++) {
                            this.rotation.setIdentity();
                            this.rotation.setRotation(new Vector3D(axis.getX(), axis.getY(), axis.getZ()), 1024);
                            this.localOffset.setX(this.slopeOffsets[pt].getX());
                            this.localOffset.setY(this.slopeOffsets[pt].getY());
                            this.localOffset.setZ(this.slopeOffsets[pt].getZ());
                            new Vector3D(0, 0, 0);
                            Vector3D turned = this.rotation.transform(this.localOffset);
                            addVectors(this.slopes[slopeIdx].points[pt], this.railPos, turned);
                        }
                    } else if (((this.angle > 359) && (this.angle < 361)) || (this.angle == 0)) {
                        for (int pt = 0; pt < this.slopes[slopeIdx].pointCount; pt++) {
                            this.rotation.setIdentity();
                            this.rotation.setRotation(new Vector3D(0, 4096, 0), 2048);
                            this.localOffset.setX(this.slopeOffsets[pt].getX());
                            this.localOffset.setY(this.slopeOffsets[pt].getY());
                            this.localOffset.setZ(this.slopeOffsets[pt].getZ());
                            new Vector3D(0, 0, 0);
                            Vector3D turned = this.rotation.transform(this.localOffset);
                            addVectors(this.slopes[slopeIdx].points[pt], this.railPos, turned);
                        }
                    } else if ((this.angle > 89) && (this.angle < 91)) {
                        for (int pt = 0; pt < this.slopes[slopeIdx].pointCount; pt++) {

                            this.rotation.setIdentity();
                            this.rotation.setRotation(new Vector3D(axis.getX(), axis.getY(), axis.getZ()), 3072);
                            this.localOffset.setX(this.slopeOffsets[pt].getX());
                            this.localOffset.setY(this.slopeOffsets[pt].getY());
                            this.localOffset.setZ(this.slopeOffsets[pt].getZ());
                            new Vector3D(0, 0, 0);
                            Vector3D turned = this.rotation.transform(this.localOffset);
                            addVectors(this.slopes[slopeIdx].points[pt], this.railPos, turned);
                        }
                    }
                    // The cursor advances even when no angle branch matched, so the next slope
                    // still lands in its own slot.
                    slopeIdx++;
                }
                if (td.pieceTypes[i] == 10) {
                    this.railPos.setY(this.railPos.getY() + this.shiftToFixed(this.shiftToFixed(22)) / this.shiftToFixed(1000));

                    // Exact comparisons here select the same four angles the range tests select
                    // for slopes and crosses.
                    if (this.angle == 180) {
                        for (int pt = 0; pt < this.curves[curveIdx].pointCount; pt++) {
                            addVectors(this.curves[curveIdx].points[pt], this.railPos, this.curveOffsets[pt]);
                        }
                    } else if (this.angle == 270) {
                        for (int pt = 0; pt < this.curves[curveIdx].pointCount; pt++) {
                            this.rotation.setIdentity();
                            this.rotation.setRotation(new Vector3D(axis.getX(), axis.getY(), axis.getZ()), 1024);
                            this.localOffset.setX(this.curveOffsets[pt].getX());
                            this.localOffset.setY(this.curveOffsets[pt].getY());
                            this.localOffset.setZ(this.curveOffsets[pt].getZ());
                            new Vector3D(0, 0, 0);
                            Vector3D turned = this.rotation.transform(this.localOffset);
                            addVectors(this.curves[curveIdx].points[pt], this.railPos, turned);
                        }
                    } else if ((this.angle == 0) || (this.angle == 360)) {
                        for (int pt = 0; pt < this.curves[curveIdx].pointCount; pt++) {
                            this.rotation.setIdentity();
                            this.rotation.setRotation(new Vector3D(0, 4096, 0), 2048);
                            this.localOffset.setX(this.curveOffsets[pt].getX());
                            this.localOffset.setY(this.curveOffsets[pt].getY());
                            this.localOffset.setZ(this.curveOffsets[pt].getZ());
                            new Vector3D(0, 0, 0);
                            Vector3D turned = this.rotation.transform(this.localOffset);
                            addVectors(this.curves[curveIdx].points[pt], this.railPos, turned);

                        }
                    } else if (this.angle == 90) {
                        for (int pt = 0; pt < this.curves[curveIdx].pointCount; pt++) {
                            this.rotation.setIdentity();
                            this.rotation.setRotation(new Vector3D(axis.getX(), axis.getY(), axis.getZ()), 3072);
                            this.localOffset.setX(this.curveOffsets[pt].getX());
                            this.localOffset.setY(this.curveOffsets[pt].getY());
                            this.localOffset.setZ(this.curveOffsets[pt].getZ());
                            new Vector3D(0, 0, 0);
                            Vector3D turned = this.rotation.transform(this.localOffset);
                            addVectors(this.curves[curveIdx].points[pt], this.railPos, turned);
                        }

                    }
                    curveIdx++;
                }
                // Crosses follow the slope rules exactly: same four angles, same axes, same
                // quarter-turn amounts, only the offset table differs.
                if (td.pieceTypes[i] == 12) {
                    this.railPos.setY(this.railPos.getY() + this.shiftToFixed(this.shiftToFixed(22)) / this.shiftToFixed(1000));
                    if ((this.angle > 179) && (this.angle < 181)) {
                        for (int pt = 0; pt < this.crosses[crossIdx].pointCount; pt++) {
                            addVectors(this.crosses[crossIdx].points[pt], this.railPos, this.crossOffsets[pt]);
                        }
                    } else if ((this.angle > 269) && (this.angle < 271)) {
                        for (int pt = 0; pt < this.crosses[crossIdx].pointCount; pt++) {
                            this.rotation.setIdentity();
                            this.rotation.setRotation(new Vector3D(axis.getX(), axis.getY(), axis.getZ()), 1024);
                            this.localOffset.setX(this.crossOffsets[pt].getX());
                            this.localOffset.setY(this.crossOffsets[pt].getY());
                            this.localOffset.setZ(this.crossOffsets[pt].getZ());
                            new Vector3D(0, 0, 0);
                            Vector3D turned = this.rotation.transform(this.localOffset);
                            addVectors(this.crosses[crossIdx].points[pt], this.railPos, turned);
                        }
                    } else if (((this.angle > 359) && (this.angle < 361)) || (this.angle == 0)) {
                        for (int pt = 0; pt < this.crosses[crossIdx].pointCount; pt++) {
                            this.rotation.setIdentity();
                            this.rotation.setRotation(new Vector3D(0, 4096, 0), 2048);
                            this.localOffset.setX(this.crossOffsets[pt].getX());
                            this.localOffset.setY(this.crossOffsets[pt].getY());
                            this.localOffset.setZ(this.crossOffsets[pt].getZ());
                            new Vector3D(0, 0, 0);
                            Vector3D turned = this.rotation.transform(this.localOffset);
                            addVectors(this.crosses[crossIdx].points[pt], this.railPos, turned);
                        }
                    } else if ((this.angle > 89) && (this.angle < 91)) {
                        for (int pt = 0; pt < this.crosses[crossIdx].pointCount; pt++) {
                            this.rotation.setIdentity();
                            this.rotation.setRotation(new Vector3D(axis.getX(), axis.getY(), axis.getZ()), 3072);
                            this.localOffset.setX(this.crossOffsets[pt].getX());
                            this.localOffset.setY(this.crossOffsets[pt].getY());
                            this.localOffset.setZ(this.crossOffsets[pt].getZ());
                            new Vector3D(0, 0, 0);
                            Vector3D turned = this.rotation.transform(this.localOffset);
                            addVectors(this.crosses[crossIdx].points[pt], this.railPos, turned);
                        }
                    }
                    crossIdx++;
                }
            }
            // The segment table is filled only after every piece is placed and only if no
            // exception escaped the loop.
            this.populateSegments();
        } catch (Exception e) {

            // An exception here skips populateSegments, leaving segmentCount at zero so the rail
            // can never be mounted.
            System.out.println(" ARail Cnt" + e);
        }
    }

    /**
     * Flattens the placed pieces into vertices in the order the segment table names them, then
     * frees the construction data. Each kind in a segment consumes the next unused piece of that
     * type, so the table must list each type's pieces in the order the TrackData holds them.
     */
    private void buildVertices() {

        // Straights add 2 entries, other types 4; e.g. 1 straight and 4 slopes give 2 + 16 = 18
        // entries, indices 0 to 17, the range track type 4's table spans.
        int cnt = (int) ((this.straightCount * 2) + (this.slopeCount * 4) + (this.curveCount * 4) + (this.crossCount * 4));
        this.vertices = new Vector3D[cnt];
        try {

            this.vertexCount = cnt;
            // Zero-filled first, so entries for pieces that no segment names stay at the origin.
            for (int i = 0; i < cnt; i++) {
                {
                    this.vertices[i] = new Vector3D(0, 0, 0);
                }
            }

            int straightIdx = 0;
            int vertexIdx = 0;
            int slopeIdx = 0;
            int curveIdx = 0;
            int crossIdx = 0;
            // piece kinds: 1/2 straight, 3/4 slope, 5/6 curve, 7/8 cross; even kinds are laid out reversed
            for (int seg = 0; seg < this.segmentCount; seg++)
            {

                // Kinds 1 to 8 are tested one after another; an unknown kind copies nothing and
                // advances no cursor.
                for (int piece = 0; piece < this.segments[seg].pieceKinds.length; piece++) {
                    if ((this.segments[seg].pieceKinds[piece] == 1) || (this.segments[seg].pieceKinds[piece] == 2)) {
                        if (this.segments[seg].pieceKinds[piece] == 1) {
                            // The bound reads straights[0].pointCount, treating every straight as
                            // having the same point count.
                            for (int pt = 0; pt < this.straights[0].pointCount; pt++) {
                                this.railPos = this.straights[straightIdx].points[pt];

                                this.copyVector(this.vertices[vertexIdx], this.railPos);
                                vertexIdx++;
                            }

                        } else {
                            // Reverses the piece's own point order in place before copying, so its
                            // vertices run from its last point to its first.
                            this.swapStraightEnds(straightIdx);
                            for (int pt = 0; pt < this.straights[0].pointCount; pt++) {

                                this.railPos = this.straights[straightIdx].points[pt];
                                this.copyVector(this.vertices[vertexIdx], this.railPos);
                                vertexIdx++;
                            }

                        }
                        // The cursor moves on whether the piece was copied forward or reversed,
                        // keeping order with the segment table.
                        straightIdx++;

                    }//end if straight
                    if ((this.segments[seg].pieceKinds[piece] == 3) || (this.segments[seg].pieceKinds[piece] == 4)) {
                        if (this.segments[seg].pieceKinds[piece] == 3) {

                            for (int pt = 0; pt < this.slopes[0].pointCount; pt++) {
                                this.railPos = this.slopes[slopeIdx].points[pt];
                                this.copyVector(this.vertices[vertexIdx], this.railPos);
                                vertexIdx++;

                            }

                        } else {
                            this.swapSlopeEnds(slopeIdx);
                            for (int pt = 0; pt < this.slopes[0].pointCount; pt++) {
                                this.railPos = this.slopes[slopeIdx].points[pt];
                                this.copyVector(this.vertices[vertexIdx], this.railPos);
                                vertexIdx++;
                            }

                        }
                        slopeIdx++;

                    }//end if slope
                    if ((this.segments[seg].pieceKinds[piece] == 5) || (this.segments[seg].pieceKinds[piece] == 6)) {
                        if (this.segments[seg].pieceKinds[piece] == 5) {

                            for (int pt = 0; pt < this.curves[0].pointCount; pt++) {
                                this.railPos = this.curves[curveIdx].points[pt];
                                this.copyVector(this.vertices[vertexIdx], this.railPos);
                                vertexIdx++;

                            }

                        } else {
                            this.swapCurveEnds(curveIdx);
                            for (int pt = 0; pt < this.curves[0].pointCount; pt++) {
                                this.railPos = this.curves[curveIdx].points[pt];
                                this.copyVector(this.vertices[vertexIdx], this.railPos);
                                vertexIdx++;
                            }

                        }
                        curveIdx++;
                    }//end if curve
                    if ((this.segments[seg].pieceKinds[piece] == 7) || (this.segments[seg].pieceKinds[piece] == 8)) {
                        if (this.segments[seg].pieceKinds[piece] == 7) {
                            for (int pt = 0; pt < this.crosses[0].pointCount; pt++) {
                                this.railPos = this.crosses[crossIdx].points[pt];
                                this.copyVector(this.vertices[vertexIdx], this.railPos);
                                vertexIdx++;

                            }

                        } else {
                            this.swapCrossEnds(crossIdx);
                            for (int pt = 0; pt < this.crosses[0].pointCount; pt++) {
                                this.railPos = this.crosses[crossIdx].points[pt];
                                this.copyVector(this.vertices[vertexIdx], this.railPos);
                                vertexIdx++;
                            }

                        }
                        crossIdx++;

                    }// end if cross
                } //end for piece

            } //end for seg
            // After the copy only vertices and segments are needed at run time, so the offset
            // tables and pieces are dropped.
            for (int idx = 0; idx < 0x2 + 0x0; idx++) {
                this.straightOffsets[idx] = null;
            }
            this.straightOffsets = null;
            for (int idx = 0; idx < 4; idx++) {
                this.slopeOffsets[idx] = null;
            }

            this.slopeOffsets = null;
            for (int idx = 0; idx < 4; idx++) {
                this.curveOffsets[idx] = null;
            }
            this.curveOffsets = null;
            for (int idx = 0; idx < 4; idx++) {
                this.crossOffsets[idx] = null;
            }

            this.crossOffsets = null;
            // The null check guards against a build that failed before the piece arrays were
            // created.
            if (this.straights != null) {
                for (int idx = 0; idx < this.straightCount; idx++) {
                    this.straights[idx].release();

                }
            }
            this.straights = null;
            if (this.slopes != null) {
                for (int idx = 0; idx < this.slopeCount; idx++) {
                    this.slopes[idx].release();

                }

            }
            this.slopes = null;
            if (this.curves != null) {
                for (int idx = 0; idx < this.curveCount; idx++) {
                    this.curves[idx].release();

                }

            }
            this.curves = null;

            if (this.crosses != null) {
                for (int idx = 0; idx < this.crossCount; idx++) {

                    this.crosses[idx].release();
                }
            }
            this.crosses = null;
        } catch (Exception e) {

            System.out.println("Rails Generate Vertices " + e);
        }

    }

    /** Returns the number of generated rail vertices. **/

    public final int getVertexCount() {



        return this.vertexCount;
    }


    /**
     * Picks a fixed segment layout by trackType. Each segment's start and end are inclusive vertex
     * indices and must equal the running total of points its pieceKinds yield in buildVertices: 2
     * per straight, 4 otherwise. Unlisted types get no segments.
     */
    private void populateSegments() {
        try {

            if (this.trackType == 4) {
                this.segmentCount = 3;
                this.segments = new Segment[this.segmentCount];
                for (int i = 0; i < this.segmentCount; i++) {
                    this.segments[i] = new Segment();
                }


                // Segment 0 is one forward straight, 2 vertices at 0..1.
                this.segments[0 + 0x0].start = 0;
                this.segments[0 + 0x0].end = 1;
                this.segments[0 + 0].pieceKinds = new int[1];

                this.segments[0].pieceKinds[0 + 0x0] = 1;


                // Two reversed slopes, 8 vertices, continuing at 2..9.
                this.segments[1].start = 2;

                this.segments[1].end = 9;
                this.segments[1].pieceKinds = new int[2];
                this.segments[1 + 0x0].pieceKinds[0 + 0x0] = 4;
                this.segments[1].pieceKinds[1 + 0x0] = 4;

                // Two forward slopes, 8 more vertices at 10..17.
                this.segments[2 + 0x0].start = 10;
                this.segments[2].end = 17;
                this.segments[2].pieceKinds = new int[2];
                this.segments[2 + 0x0].pieceKinds[0] = 3;
                this.segments[2 + 0x0].pieceKinds[1 + 0x0] = 3;


            } else if (this.trackType == 7) {
                // One reversed curve, 4 vertices at 0..3.
                this.segmentCount = 1;
                this.segments = new Segment[this.segmentCount];
                for (int i = 0; i < this.segmentCount; i++) {
                    this.segments[i] = new Segment();
                }

                this.segments[0 + 0x0].start = 0 + 0x0;
                this.segments[0 + 0x0].end = 3;
                this.segments[0 + 0x0].pieceKinds = new int[1];

                this.segments[0 + 0x0].pieceKinds[0 + 0] = 6 + 0x0;


            } else if (this.trackType == 11) {
                this.segmentCount = 1;

                this.segments = new Segment[this.segmentCount];
                for (int i = 0; i < this.segmentCount; i++) {
                    this.segments[i] = new Segment();

                }
                // One straight and two forward slopes: 2 + 4 + 4 = 10 vertices at 0..9.
                this.segments[0 + 0x0].start = 0;
                this.segments[0 + 0].end = 9;
                this.segments[0].pieceKinds = new int[3];

                this.segments[0 + 0x0].pieceKinds[0 + 0x0] = 1;
                this.segments[0 + 0x0].pieceKinds[0 + 0x0 + 1] = 3;
                this.segments[0 + 0].pieceKinds[2] = 3;


            } else if (this.trackType == 13) {
                this.segmentCount = 1;

                this.segments = new Segment[this.segmentCount];
                for (int i = 0; i < this.segmentCount; i++) {
                    this.segments[i] = new Segment();

                }
                // Five reversed curves: 5 × 4 = 20 vertices at 0..19.
                this.segments[0 + 0x0].start = 0;
                this.segments[0 + 0].end = 19;
                this.segments[0].pieceKinds = new int[5];

                this.segments[0].pieceKinds[0 + 0] = 6;
                this.segments[0].pieceKinds[1 + 0x0] = 6;
                this.segments[0].pieceKinds[2 + 0] = 6;
                this.segments[0 + 0].pieceKinds[3 + 0x0] = 6;
                this.segments[0 + 0x0].pieceKinds[4 + 0x0] = 6;


            } else if (this.trackType == 23) {
                this.segmentCount = 1;

                this.segments = new Segment[this.segmentCount];
                for (int i = 0; i < this.segmentCount; i++) {
                    this.segments[i] = new Segment();

                }

                // Two reversed curves: 8 vertices at 0..7.
                this.segments[0 + 0x0].start = 0;
                this.segments[0 + 0].end = 7;
                this.segments[0 + 0x0].pieceKinds = new int[2];

                this.segments[0 + 0x0].pieceKinds[0 + 0x0] = 6;
                this.segments[0 + 0x0].pieceKinds[0 + 1] = 6;


            } else if (this.trackType == 26) {
                this.segmentCount = 3;

                this.segments = new Segment[this.segmentCount];
                for (int i = 0; i < this.segmentCount; i++) {
                    this.segments[i] = new Segment();

                }

                // A forward then a reversed slope, 8 vertices at 0..7; no straight kinds appear
                // anywhere in this table.
                this.segments[0 + 0].start = 0;
                this.segments[0 + 0x0].end = 7;
                this.segments[0 + 0x0].pieceKinds = new int[2];

                this.segments[0 + 0x0].pieceKinds[0 + 0x0] = 3;
                this.segments[0 + 0x0].pieceKinds[1 + 0x0] = 4;

                // Two forward slopes at 8..15.
                this.segments[1 + 0].start = 8;
                this.segments[1 + 0x0].end = 15;
                this.segments[1 + 0].pieceKinds = new int[2];

                this.segments[1 + 0].pieceKinds[0 + 0x0] = 3;
                this.segments[1].pieceKinds[1 + 0x0] = 3;

                // One reversed slope at 16..19.
                this.segments[2].start = 16;
                this.segments[2].end = 19;
                this.segments[2].pieceKinds = new int[1];

                this.segments[2 + 0x0].pieceKinds[0 + 0] = 4;
            } else {
                // No segments, so update finds nothing to mount for this track type.
                this.segmentCount = 0x0 + 0;
            }
        } catch (Exception e) {
            System.out.println(" Pupolate Control vertices" + e);
        }
    }

    /**
     * Reverses the four points in place by swapping 0 with 3 and 1 with 2; calling it twice
     * restores the original order.
     */
    private void swapSlopeEnds(int index) {
        try {
            Vector3D first = this.slopes[index].points[0];
            this.slopes[index].points[0] = this.slopes[index].points[3];
            this.slopes[index].points[3] = first;
            Vector3D second = this.slopes[index].points[1 + 0];
            this.slopes[index].points[1 + 0] = this.slopes[index].points[2];
            this.slopes[index].points[2] = second;
        } catch (Exception e) {
            System.out.println(" Rail Swap " + e);
        }
    }

    /**
     * Swaps the two end points; a straight has no inner points to exchange.
     */
    private void swapStraightEnds(int index) {
        try {
            Vector3D first = this.straights[index].points[0];
            this.straights[index].points[0] = this.straights[index].points[1 + 0];
            this.straights[index].points[1 + 0] = first;

        } catch (Exception e) {
            System.out.println(" Rail Swap " + e);
        }
    }

    /**
     * Same four-point reversal as swapSlopeEnds but without its own try block, so exceptions reach
     * the catch in buildVertices.
     */
    private void swapCrossEnds(int index) {

        Vector3D first = this.crosses[index].points[0];

        this.crosses[index].points[0] = this.crosses[index].points[3];
        this.crosses[index].points[3] = first;
        Vector3D second = this.crosses[index].points[1];


        this.crosses[index].points[1 + 0] = this.crosses[index].points[2];
        this.crosses[index].points[2] = second;

    }

    /**
     * Same four-point reversal for curves; exceptions also propagate to buildVertices.
     */
    private void swapCurveEnds(int index) {

        Vector3D first = this.curves[index].points[0];

        this.curves[index].points[0] = this.curves[index].points[3];
        this.curves[index].points[3] = first;
        Vector3D second = this.curves[index].points[1];
        this.curves[index].points[1] = this.curves[index].points[2 + 0x0];
        this.curves[index].points[2] = second;

    }

    /**
     * Drops the mount only; nearStart, nearEnd and direction keep their values.
     */
    public final void reset() {

        this.currentIndex = 0;
        this.onRail = false;
    }

    /**
     * Aims the actor at the next target vertex and marks it airborne; afterwards railDirection
     * points toward higher indices and pointA/pointB hold the pair stepIndex uses.
     */
    private void steerAlongRail(ActorBody actor) {
        Vector3D pos = actor.position;
        actor.setAirborne(true);
        // Forward: target is vertex currentIndex + 1, and railDirection = unit(target − actor),
        // used unchanged as the spin.
        if (this.direction > 0) {
            this.pointB.set(pos.x, pos.y, pos.z);
            this.pointA.set(this.vertices[this.currentIndex + 1].x, this.vertices[this.currentIndex + 1].y, this.vertices[this.currentIndex + 1].z);

            // subtract returns a new vector, so the field is replaced rather than updated.
            this.railDirection = subtract(this.pointA, this.pointB);
            this.railDirection.unit();
            actor.setSpin(this.railDirection);
        } else {
            // Backward: target is vertex currentIndex; railDirection = unit(actor − target) points
            // away from it, so the negated copy is the spin toward it.
            this.pointA.set(pos.x, pos.y, pos.z);
            this.pointB.set(this.vertices[this.currentIndex].x, this.vertices[this.currentIndex].y, this.vertices[this.currentIndex].z);
            this.railDirection = subtract(this.pointA, this.pointB);
            this.railDirection.unit();
            actor.setSpin(this.negate(this.railDirection));
        }

    }

    /**
     * Returns a new vector; the argument is left unchanged.
     */
    private static Vector3D negate(Vector3D vec) {

        Vector3D result;
        result = new Vector3D(0, 0, 0);
        result.x = -1 * vec.x;
        result.y = -1 * vec.y;
        result.z = -1 * vec.z;
        return result;
    }

    /**
     * The four input flags are checked in priority order and only the first one set is acted on.
     */
    private void applyRailForces(ActorBody actor, boolean sideBBack, boolean sideB, boolean sideA, boolean sideABack, GameStage stage) {
        int facing = 0;
        // Stepping runs first, so the alignment tests below use the railDirection for any vertex
        // just reached.
        this.stepIndex(actor);
        Vector3D sideBBackDir = new Vector3D(0, 0, 0);
        Vector3D sideBDir = new Vector3D(0, 0, 0);
        Vector3D sideABackDir = new Vector3D(0, 0, 0);
        Vector3D sideADir = new Vector3D(0, 0, 0);
        if (sideBBack) {

            GameStage.slideSideBBack();
            // The copy is normalised only for the alignment test; setForce receives the camera
            // vector at its full length.
            this.copyVector(sideBBackDir, GameStage.cameraTarget);
            sideBBackDir.unit();
            int alignment;
            // Both vectors have length 4096 and dot divides by 4096, so alignment runs from −4096
            // to 4096: 2048 is a cosine of 0.5 (within 60 degrees), −2896 about −0.707 (135
            // degrees or more). Between the two nothing changes: no force, and direction stays as
            // it was.
            if ((alignment = dot(sideBBackDir, this.railDirection)) >= 2048) {
                this.direction = 1;
                actor.setForce(GameStage.cameraTarget);
                actor.setSpin(this.railDirection);
            } else if (alignment <= -2896) {
                this.direction = -1;
                actor.setForce(GameStage.cameraTarget);
                actor.setSpin(this.negate(this.railDirection));
            }
        } else if (sideB) {
            GameStage.slideSideB();
            this.copyVector(sideBDir, GameStage.cameraTarget);
            sideBDir.unit();
            int alignment;
            if ((alignment = dot(sideBDir, this.railDirection)) >= 2048) {
                actor.setForce(GameStage.cameraTarget);
                this.direction = 1;

                actor.setSpin(this.railDirection);
            } else if (alignment <= -2896) {
                actor.setForce(GameStage.cameraTarget);
                this.direction = -1;
                actor.setSpin(this.negate(this.railDirection));
            }
        } else if (sideA) {

            // The A-side inputs read cameraPos rather than cameraTarget for both the test and the
            // force.
            GameStage.slideSideA();
            this.copyVector(sideADir, GameStage.cameraPos);
            sideADir.unit();
            int alignment;
            // −3547 is about −0.866 of 4096, about 150 degrees, a narrower backward cone than the
            // B side's −2896; the two ranges don't overlap, so testing it first changes nothing.
            if ((alignment = dot(sideADir, this.railDirection)) <= -3547) {

                actor.setForce(GameStage.cameraPos);
                this.direction = -1;


                actor.setSpin(this.negate(this.railDirection));
            } else if (alignment >= 2048) {
                actor.setForce(GameStage.cameraPos);
                this.direction = 1;

                actor.setSpin(this.railDirection);
            }

        } else if (sideABack) {

            GameStage.slideSideABack();
            this.copyVector(sideABackDir, GameStage.cameraPos);
            sideABackDir.unit();
            // Same thresholds as the sideA branch, with the forward test first.
            if ((facing = dot(sideABackDir, this.railDirection)) >= 2048) {
                this.direction = 1;
                actor.setForce(GameStage.cameraPos);
                actor.setSpin(this.railDirection);

            } else if (facing <= -3547) {


                this.direction = -1;
                actor.setForce(GameStage.cameraPos);
                actor.setSpin(this.negate(this.railDirection));

            }
        }


    }

    /**
     * Per-frame entry point; a mount made by either check is acted on in the same call, since
     * applyRailForces runs right after.
     */
    public final void update(ActorBody actor, boolean sideBBack, boolean sideB, boolean sideA, boolean sideABack, GameStage stage) {
        // Leaving the slide drops the mount and grounds the actor at once.
        if (!actor.sliding) {
            this.reset();
            actor.setAirborne(false);
            return;
        }
        try {


            // End-point mounting is tried before interior vertices, and only while not already
            // mounted.
            if (!this.onRail) {
                this.checkProximity(actor);

                if (!this.onRail) {
                    this.checkNearestVertex(actor);
                }
            }
            if ((this.onRail != false)) {

                this.applyRailForces(actor, sideBBack, sideB, sideA, sideABack, stage);
            } else {
                // Still off the rail after both checks, so the actor is kept grounded.
                actor.setAirborne(false);

            }
        } catch (Exception e) {

            System.out.println(" Rail Handler1 " + e);
        }
    }

    /**
     * Mounts at a segment's first or last vertex using horizontal distance only; Y plays no part
     * here.
     */
    private void checkProximity(ActorBody actor) {
        try {
            Vector3D pos = actor.position;
            // The loop does not stop after a mount, so a later segment that also qualifies
            // overwrites the chosen bounds and index.
            for (int i = 0; i < this.segmentCount; i++) {
                // Squares are taken in double, so large coordinate gaps cannot overflow int.
                this.startDistance = Math.sqrt((((double) (pos.x - this.vertices[this.segments[i].start].x) * (pos.x - this.vertices[this.segments[i].start].x)) + ((double) (pos.z - this.vertices[this.segments[i].start].z) * (pos.z - this.vertices[this.segments[i].start].z))));
                this.endDistance = (int) (Math.sqrt(((double) (pos.x - this.vertices[this.segments[i].end].x) * (pos.x - this.vertices[this.segments[i].end].x)) + ((double) (pos.z - this.vertices[this.segments[i].end].z) * (pos.z - this.vertices[this.segments[i].end].z))));

                // Arming needs the distance inside 450..545 while sliding; the test below then
                // sees it under 1100 and mounts in the same pass. E.g. startDistance 500 sets
                // nearStart, then 500 < 1100 mounts forward at once; a band crossed between two
                // frames, say 560 then 440, never arms.
                if ((this.nearStart == false) && ((this.startDistance > 450) && (this.startDistance < 545)) && (actor.sliding)) {
                    this.nearStart = true;
                } else if ((this.nearEnd == false) && ((this.endDistance > 450) && (this.endDistance < 545)) && (actor.sliding)) {

                    this.nearEnd = true;

                }
                // Forward mount: currentIndex starts at the segment's first vertex, so the steer
                // aims at start + 1.
                if ((this.startDistance < 1100) && (this.nearStart)) {

                    this.direction = 1;

                    this.onRail = true;
                    this.segmentStart = this.segments[i].start;
                    this.segmentEnd = this.segments[i].end;


                    this.currentIndex = this.segmentStart;
                    this.nearStart = false;

                    this.steerAlongRail(actor);
                } else if ((this.endDistance < 1100) && (this.nearEnd)) {
                    // Backward mount: currentIndex = end − 1, so the steer aims at vertex end − 1
                    // and stepIndex tests vertex end as the one ahead.
                    this.direction = -1;

                    this.onRail = true;
                    this.nearEnd = false;
                    this.segmentStart = this.segments[i].start;
                    this.segmentEnd = this.segments[i].end;


                    this.currentIndex = this.segmentEnd - 1;

                    this.steerAlongRail(actor);
                }

            }//for i
        } catch (Exception e) {
            System.out.println(" Check Proximity " + e);
        }

    }

    /**
     * Only interior vertices start+1..end-1 are tested, which leaves both ends to checkProximity.
     * Mounting from here always sets forward travel.
     */
    private void checkNearestVertex(ActorBody actor) {
        try {
            Vector3D pos = actor.position;
            int start = 0 + 0x0;
            int end = 0;
            // Interior indices start + 1 through end − 1 keep currentIndex + 1 inside the segment
            // for the forward steer.
            for (int i = 0; i < this.segmentCount; i++) {
                start = this.segments[i].start;
                end = this.segments[i].end;
                for (int idx = start + 0x0 + 1; idx < end - 0x0; idx++) {
                    // Box test: with both horizontal gaps at most 20000, the int sum of squares
                    // below is at most 2 × 20000² = 800,000,000, within int range.
                    if ((Math.abs((int) (pos.y - this.vertices[idx].y)) <= 200) && (Math.abs((int) (pos.x - this.vertices[idx].x)) <= 20000) && (Math.abs((int) (pos.z - this.vertices[idx].z)) <= 20000)) {
                        this.startDistance = Math.sqrt(((pos.x - this.vertices[idx].x) * (pos.x - this.vertices[idx].x)) + ((pos.z - this.vertices[idx].z) * (pos.z - this.vertices[idx].z)));
                        // Set for every vertex inside the box, not only on a mount; if none is
                        // within 300 it stays true, and the next checkProximity call then mounts
                        // at any segment start closer than 1100 without passing the 450..545 band.
                        this.nearStart = true;
                        if ((this.startDistance < 300) && (this.nearStart)) {
                            this.direction = 0x0 + 1;
                            this.onRail = true;
                            this.nearStart = false;
                            this.nearEnd = false;
                            this.segmentStart = start;
                            this.segmentEnd = end;
                            // Later vertices in the loop still overwrite currentIndex if they are
                            // also within 300.
                            this.currentIndex = idx;
                            this.steerAlongRail(actor);
                        }
                    }//End Map Range


                } //for idx with index


            }//End for i with index
        } catch (Exception e) {

            System.out.println(" Check Proximity " + e);
        }
    }

    /**
     * Returns the actor's signed distance past vertex i along dir, which points toward lower
     * vertex indices whichever way the actor travels. Positive means the actor is on the
     * lower-index side of the vertex, negative on the higher-index side.
     */
    private int computeSideOffset(int i, ActorBody actor) {
        Vector3D vertex = new Vector3D(0, 0, 0);
        Vector3D side = null;
        side = new Vector3D(0, 0, 0);
        Vector3D actorPos = null;
        Vector3D dir = new Vector3D(0, 0, 0);
        Vector3D down = null;
        vertex = this.vertices[i];
        // dir = unit(pointB − pointA), the negation of railDirection for both steer cases.
        dir = subtract(this.pointB, this.pointA);
        dir.unit();
        down = new Vector3D(0, (-1 * 4096), 0);
        side = cross(dir, down);
        // cross(dir, down) is (4096·dz, 0, −4096·dx), perpendicular to dir, so adding it to the
        // vertex leaves the projection on dir unchanged apart from rounding in the two divisions
        // by 4096.
        addVectors(side, vertex, side);
        actorPos = actor.position;
        int offset;
        // Projection difference: dir·actor − dir·(vertex + side), i.e. dir·(actor − vertex).
        return (offset = ((dot(dir, actorPos) + (-1 * dot(dir, side)))));
    }

    /**
     * Advances at most one vertex per call. Forward: a negative aheadOffset means the actor has
     * passed vertex currentIndex + 1; backward: a positive currentOffset means it has passed
     * vertex currentIndex. Passing a segment's last or first vertex dismounts instead of moving
     * on.
     */
    private void stepIndex(ActorBody actor) {
        // Reads vertex currentIndex + 1, which exists because currentIndex never exceeds
        // segmentEnd − 1 while mounted.
        int aheadOffset = this.computeSideOffset(this.currentIndex + 0x0 + 1, actor);
        int currentOffset = this.computeSideOffset(this.currentIndex, actor);
        if ((aheadOffset < 0) && (this.direction > 0)) {
            // E.g. forward on segment 2..9 at currentIndex 8: passing vertex 9 equals segmentEnd,
            // so the actor dismounts.
            if (this.currentIndex + 0x0 + 1 == this.segmentEnd) {
                actor.setAirborne(false);
                this.onRail = false;

            } else {
                this.currentIndex = this.currentIndex + 0x0 + 1;
                this.steerAlongRail(actor);
            }
        } else if ((currentOffset > 0) && (this.direction < 0)) {
            // Backward mirror: at segmentStart passing the vertex dismounts; otherwise the index
            // drops by one and steering re-aims at the new vertex.
            if (this.currentIndex == this.segmentStart) {
                actor.setAirborne(false);
                this.onRail = false;
            } else {
                this.currentIndex--;
                this.steerAlongRail(actor);
            }

        }
    }


    /**
     * target may be the same object as base or offset, as computeSideOffset uses it; each
     * component is read before its own write.
     */
    private static void addVectors(Vector3D target, Vector3D base, Vector3D offset) {
        target.x = base.x + offset.x;
        target.y = base.y + offset.y;
        target.z = base.z + offset.z;
    }

    /**
     * Copies into an existing vector, so target keeps its identity and any other holder of it sees
     * the new values.
     */
    private static void copyVector(Vector3D target, Vector3D source) {
        target.x = source.x;
        target.y = source.y;
        target.z = source.z;
    }

    // converts a model-space length into scaled fixed-point units
    private int toFixed(double units) {
        // E.g. toFixed(5.0) = (int)(8 × (4096 × 5 / 500)) = (int)327.68 = 327; the cast truncates
        // toward zero, and callers negate the truncated result.
        return (int) (this.scale * ((4096.0D * units) / 500.0D));
    }

    /**
     * Multiplies by 2^scale = 256; e.g. 20 becomes 5120, and applying it again gives 1310720.
     */
    private int shiftToFixed(int value) {
        int shifted;
        return shifted = (value << this.scale);
    }

    private static Vector3D cross(Vector3D first, Vector3D second) {
        // Plain integer cross product with no rescale, so two length-4096 inputs give components
        // up to about 4096² in size.
        int x = (first.getY() * second.getZ()) - (first.getZ() * second.getY());
        int y = (first.getZ() * second.getX()) - (first.getX() * second.getZ());
        int z = (first.getX() * second.getY()) - (first.getY() * second.getX());
        return new Vector3D(x, y, z);
    }

    private static Vector3D subtract(Vector3D first, Vector3D second) {
        // Returns a new vector; neither argument is modified.
        int x = (first.getX() - second.getX());
        int y = (first.getY() - second.getY());
        int z = (first.getZ() - second.getZ());
        return new Vector3D(x, y, z);
    }

    private static int dot(Vector3D first, Vector3D second) {
        int result = 0;
        int sum;
        // Divides by 4096 so two unit vectors give their cosine times 4096; products and sum are
        // int and the division truncates toward zero.
        return (sum = (((first.x * second.x) + (first.y * second.y) + (first.z * second.z)))) / 4096;
    }

    /**
     * Drops references to vertices, segments and the scratch vectors, then requests garbage
     * collection; counts such as segmentCount and vertexCount are left as they were while the
     * arrays become null.
     */
    public final void release() {


        int i = 0;
        this.rotation = null;
        this.railPos = null;
        this.localOffset = null;

        this.pointA = null;
        this.pointB = null;
        this.railDirection = null;

        // vertexCount is zero when buildVertices never ran, so a null vertices array is not
        // indexed here.
        for (int j = 0; j < this.vertexCount; j++) {
            this.vertices[j] = null;
        }
        this.vertices = null;
        this.rotation = null;
        // Clears each segment's piece list before the segment itself.
        for (int k = 0; k < this.segmentCount; k++) {
            this.segments[k].pieceKinds = null;
            this.segments[k] = null;
        }
        this.segments = null;
        // Both calls only request a collection; the runtime decides whether one happens.
        System.gc();
        Runtime.getRuntime().gc();
    }
}
