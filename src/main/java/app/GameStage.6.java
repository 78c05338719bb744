/*
 * Holds a scene's per-level state and does two jobs on it: computeHits decides which track pieces,
 * markers, pickups and enemies fall within an area of the ground plane laid out around cameraPos2,
 * and handleKey scrolls and closes the level's text box. The area is built from flat triangles
 * whose corners are cameraPos2 offset by the four extents, arranged by the static facing and, in a
 * bonus round, also by cameraLock. Results go into four boolean arrays indexed like their sources
 * in TrackData, levelData and world.level, so those arrays must be at least as long as the
 * matching counts before computeHits runs.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;
import template.Stage;

public final class GameStage implements Scene {
    boolean active;
    int phase = 0;
    GameCanvas world;
    Stage levelData;
    /**
     * Static, so all instances share it; computeHits lays out its triangles only for 0, 1024, 2048
     * and 3072, and for any other value the corners stay at the origin.
     */
    public static int facing;
    boolean isBonusRound;
    int currentLevel;
    /**
     * Its links supply the positions of type-14 track pieces, taken in the order those pieces
     * appear in TrackData.pieceTypes.
     */
    ChainSimulator body;
    CollisionBox[] markers;
    /**
     * Centre of the test triangles; its y is the starting height of every corner before the loops
     * move corners to a tested point's height.
     */
    Vector3D cameraPos2;
    Vector3D aimPoint;
    /**
     * Written by computeHits with one entry per track piece, at the same index as
     * TrackData.pieceTypes; true when that piece lies in any of the test triangles.
     */
    boolean[] aiming;
    /**
     * Sizes of the test area: for facing 0 outside a bonus round, the near edge spans 2*extentB at
     * z+extentA and the far edge spans 2*extentD at z-extentC.
     */
    int extentA, extentB, extentC, extentD;
    int[] indices;
    /**
     * Running cursors used inside computeHits and reset at its start: polyCursor steps through
     * world.level.specialPieces for type 21/22 pieces, cameraZoom through
     * world.level.toggledPieces for type 16/17 pieces.
     */
    int polyCursor, cameraZoom;
    /**
     * In a bonus round, 1 selects the layout that 0 uses for the facing one step of 1024 higher,
     * wrapping 3072 to 0; for example facing 1024 with lock 1 matches facing 2048 with lock 0.
     */
    int cameraLock;
    /**
     * Third cursor of computeHits, reset there, stepping through body.links for each type-14
     * piece.
     */
    int maxPhase;
    boolean dirty = false;
    boolean dropping = false;
    int lastKey = 0;
    /**
     * One flag per marker, indexed like markers, up to levelData.markerCount.
     */
    boolean[] bonusVisible;
    /**
     * One flag per pickup, indexed like world.level.pickups, up to world.level.pickupCount.
     */
    boolean[] downFlags; 
    /**
     * One flag per enemy position, indexed like levelData.enemyPositions, up to
     * levelData.enemyCount; set from the same triangle test as the other flags.
     */
    boolean[] enemyAlive;
    /**
     * Truncated Euclidean length, e.g. (3,4,12) gives 13; the squares are summed as int, so
     * components large enough to push the sum past Integer.MAX_VALUE wrap around before the square
     * root.
     */
    private static int length(Vector3D point) {return (int)Math.sqrt(point.x*point.x + point.y*point.y + point.z*point.z);}
    int maxLives = 9;
    // Marks which track pieces, markers, pickups and enemies lie inside the view triangles around the camera.
    private void computeHits() {
        // One scratch vector reused by every loop: each position is copied into it before being
        // tested.
        Vector3D point = new Vector3D(0,0,0);
        // The three cursors are rewound on every call, so the k-th piece of a given type always
        // maps to entry k of its source array; those arrays must list their objects in the same
        // order as the types occur in TrackData.pieceTypes.
        maxPhase = 0;
        cameraZoom = 0;
        polyCursor = 0;
        if (!isBonusRound) {
            Vector3D[] triA = new Vector3D[3], triB = new Vector3D[3];
            for (int idx = 0; idx < 3; ++idx) {
                triA[idx] = new Vector3D(0,0,0);
                triB[idx] = new Vector3D(0,0,0);
            }
            // Example: camera at x=100, z=200 with extentA=50, extentB=30, extentC=40, extentD=60
            // gives triA (70,250),(130,250),(160,160) and triB (70,250),(160,160),(40,160) in x,z;
            // they share the diagonal from (70,250) to (160,160) and together cover the trapezoid
            // between z=250 and z=160.
            if (facing==0) {
                triA[0].x = cameraPos2.x - extentB; triA[0].y = cameraPos2.y; triA[0].z = cameraPos2.z + extentA;
                triA[1].x = cameraPos2.x + extentB; triA[1].y = cameraPos2.y; triA[1].z = cameraPos2.z + extentA;
                triA[2].x = cameraPos2.x + extentD; triA[2].y = cameraPos2.y; triA[2].z = cameraPos2.z - extentC;
                triB[0].x = cameraPos2.x - extentB; triB[0].y = cameraPos2.y; triB[0].z = cameraPos2.z + extentA;
                triB[1].x = cameraPos2.x + extentD; triB[1].y = cameraPos2.y; triB[1].z = cameraPos2.z - extentC;
                triB[2].x = cameraPos2.x - extentD; triB[2].y = cameraPos2.y; triB[2].z = cameraPos2.z - extentC;
            } else if (facing==1024) {
                triA[0].x = cameraPos2.x - extentA; triA[0].y = cameraPos2.y; triA[0].z = cameraPos2.z - extentB;
                triA[1].x = cameraPos2.x - extentA; triA[1].y = cameraPos2.y; triA[1].z = cameraPos2.z + extentB;
                triA[2].x = cameraPos2.x + extentC; triA[2].y = cameraPos2.y; triA[2].z = cameraPos2.z + extentD;
                triB[0].x = cameraPos2.x - extentA; triB[0].y = cameraPos2.y; triB[0].z = cameraPos2.z - extentB;
                triB[1].x = cameraPos2.x + extentC; triB[1].y = cameraPos2.y; triB[1].z = cameraPos2.z + extentD;
                triB[2].x = cameraPos2.x + extentC; triB[2].y = cameraPos2.y; triB[2].z = cameraPos2.z - extentD;
            } else if (facing==2048) {
                triA[0].x = cameraPos2.x - extentB; triA[0].y = cameraPos2.y; triA[0].z = cameraPos2.z - extentA;
                triA[1].x = cameraPos2.x + extentB; triA[1].y = cameraPos2.y; triA[1].z = cameraPos2.z - extentA;
                triA[2].x = cameraPos2.x + extentD; triA[2].y = cameraPos2.y; triA[2].z = cameraPos2.z + extentC;
                triB[0].x = cameraPos2.x - extentB; triB[0].y = cameraPos2.y; triB[0].z = cameraPos2.z - extentA;
                triB[1].x = cameraPos2.x + extentD; triB[1].y = cameraPos2.y; triB[1].z = cameraPos2.z + extentC;
                triB[2].x = cameraPos2.x - extentD; triB[2].y = cameraPos2.y; triB[2].z = cameraPos2.z + extentC;
            } else if (facing==3072) {
                triA[0].x = cameraPos2.x + extentA; triA[0].y = cameraPos2.y; triA[0].z = cameraPos2.z - extentB;
                triA[1].x = cameraPos2.x + extentA; triA[1].y = cameraPos2.y; triA[1].z = cameraPos2.z + extentB;
                triA[2].x = cameraPos2.x - extentC; triA[2].y = cameraPos2.y; triA[2].z = cameraPos2.z + extentD;
                triB[0].x = cameraPos2.x + extentA; triB[0].y = cameraPos2.y; triB[0].z = cameraPos2.z - extentB;
                triB[1].x = cameraPos2.x - extentC; triB[1].y = cameraPos2.y; triB[1].z = cameraPos2.z + extentD;
                triB[2].x = cameraPos2.x- extentC; triB[2].y = cameraPos2.y; triB[2].z = cameraPos2.z - extentD;
            }
            for (int idx = 0; idx < TrackData.pieceCount; ++idx) {
                // Types 21/22, 16/17 and 14 take their position from the objects in world.level
                // and body instead of the fixed TrackData.piecePositions.
                if (TrackData.pieceTypes[idx]==21 || TrackData.pieceTypes[idx]==22) {
                    point.y = world.level.specialPieces[polyCursor].model.position.y; point.x = world.level.specialPieces[polyCursor].model.position.x; point.z = world.level.specialPieces[polyCursor].model.position.z;
                    // Only triA's corners are moved to the point's height here; triB keeps
                    // cameraPos2.y.
                    triA[0].y = point.y; triA[1].y = point.y; triA[2].y = point.y;
                    ++polyCursor;
                } else if (TrackData.pieceTypes[idx]==16 || TrackData.pieceTypes[idx]==17) {
                    point.y = world.level.toggledPieces[cameraZoom].model.position.y; point.x = world.level.toggledPieces[cameraZoom].model.position.x; point.z = world.level.toggledPieces[cameraZoom].model.position.z;
                    triA[0].y = point.y; triA[1].y = point.y; triA[2].y = point.y;
                    ++cameraZoom;
                } else if (TrackData.pieceTypes[idx]==14) {
                    point.y = body.links[maxPhase].point.y; point.x = body.links[maxPhase].point.x; point.z = body.links[maxPhase].point.z;
                    triA[0].y = point.y; triA[1].y = point.y; triA[2].y = point.y;
                    ++maxPhase;
                } else {
                    point.y = TrackData.piecePositions[idx].y; point.x = TrackData.piecePositions[idx].x; point.z = TrackData.piecePositions[idx].z;
                    triA[0].y = point.y; triA[1].y = point.y; triA[2].y = point.y;
                }
                // A piece counts if either triangle contains it; aimPoint is passed unchanged to
                // every test.
                aiming[idx] = GameCanvas.pointInTriangle(point, triA, aimPoint) || GameCanvas.pointInTriangle(point, triB, aimPoint);
            }
            // Markers, pickups and enemies are tested against the triangles as the piece loop left
            // them, so triA carries the height of the last piece tested, or cameraPos2.y when
            // there are no pieces.
            for (int idx = 0; idx < levelData.markerCount; ++idx)
                bonusVisible[idx] = GameCanvas.pointInTriangle(markers[idx].center, triA, aimPoint) || GameCanvas.pointInTriangle(markers[idx].center, triB, aimPoint);
            for (int idx = 0; idx < world.level.pickupCount; ++idx)
                downFlags[idx] = GameCanvas.pointInTriangle(world.level.pickups[idx].origin, triA, aimPoint) || GameCanvas.pointInTriangle(world.level.pickups[idx].origin, triB, aimPoint);
            for (int idx = 0; idx < levelData.enemyCount; ++idx)
                enemyAlive[idx] = GameCanvas.pointInTriangle(levelData.enemyPositions[idx], triA, aimPoint) || GameCanvas.pointInTriangle(levelData.enemyPositions[idx], triB, aimPoint);
        } else if (isBonusRound) {
            // Bonus rounds test four triangles: triA with triC share a diagonal and cover a
            // trapezoid along one axis, while triB with triD cover a second area laid out along
            // the other axis.
            Vector3D[] triA = new Vector3D[3], triB = new Vector3D[3], triC = new Vector3D[3], triD = new Vector3D[3];
            for (int idx = 0; idx < 3; ++idx) {
                triA[idx] = new Vector3D(0,0,0); triB[idx] = new Vector3D(0,0,0); triC[idx] = new Vector3D(0,0,0); triD[idx] = new Vector3D(0,0,0);
            }
            // The four conditions never overlap, so at most one block runs per call; if cameraLock
            // is neither 0 nor 1, no block runs and every corner stays at the origin.
            if ((facing==1024 && cameraLock==0) || (facing==0 && cameraLock==1)) {
                triA[0].x = cameraPos2.x - extentA; triA[0].y = cameraPos2.y; triA[0].z = cameraPos2.z + extentB;
                triA[1].x = cameraPos2.x + extentA; triA[1].y = cameraPos2.y; triA[1].z = cameraPos2.z + extentB;
                triA[2].x = cameraPos2.x + extentD; triA[2].y = cameraPos2.y; triA[2].z = cameraPos2.z - extentC;
                triC[0].x = cameraPos2.x - extentA; triC[0].y = cameraPos2.y; triC[0].z = cameraPos2.z + extentB;
                triC[1].x = cameraPos2.x + extentD; triC[1].y = cameraPos2.y; triC[1].z = cameraPos2.z - extentC;
                triC[2].x = cameraPos2.x - extentD; triC[2].y = cameraPos2.y; triC[2].z = cameraPos2.z - extentC;
                triB[0].x = cameraPos2.x - extentB; triB[0].y = cameraPos2.y; triB[0].z = cameraPos2.z - extentA;
                triB[1].x = cameraPos2.x - extentB; triB[1].y = cameraPos2.y; triB[1].z = cameraPos2.z + extentA;
                triB[2].x = cameraPos2.x + extentC; triB[2].y = cameraPos2.y; triB[2].z = cameraPos2.z + extentD;
                triD[0].x = cameraPos2.x - extentB; triD[0].y = cameraPos2.y; triD[0].z = cameraPos2.z - extentB;
                triD[1].x = cameraPos2.x + extentC; triD[1].y = cameraPos2.y; triD[1].z = cameraPos2.z + extentD;
                triD[2].x = cameraPos2.x + extentC; triD[2].y = cameraPos2.y; triD[2].z = cameraPos2.z - extentD;
            }
            if ((facing==2048 && cameraLock==0) || (facing==1024 && cameraLock==1)) {
                triA[0].x = cameraPos2.x - extentB; triA[0].y = cameraPos2.y; triA[0].z = cameraPos2.z - extentA;
                triA[1].x = cameraPos2.x - extentB; triA[1].y = cameraPos2.y; triA[1].z = cameraPos2.z + extentA;
                triA[2].x = cameraPos2.x + extentC; triA[2].y = cameraPos2.y; triA[2].z = cameraPos2.z + extentD;
                triC[0].x = cameraPos2.x - extentB; triC[0].y = cameraPos2.y; triC[0].z = cameraPos2.z - extentB;
                triC[1].x = cameraPos2.x + extentC; triC[1].y = cameraPos2.y; triC[1].z = cameraPos2.z + extentD;
                triC[2].x = cameraPos2.x + extentC; triC[2].y = cameraPos2.y; triC[2].z = cameraPos2.z - extentD;
                triB[0].x = cameraPos2.x - extentA; triB[0].y = cameraPos2.y; triB[0].z = cameraPos2.z - extentB;
                triB[1].x = cameraPos2.x + extentA; triB[1].y = cameraPos2.y; triB[1].z = cameraPos2.z - extentB;
                triB[2].x = cameraPos2.x + extentD; triB[2].y = cameraPos2.y; triB[2].z = cameraPos2.z + extentC;
                triD[0].x = cameraPos2.x - extentA; triD[0].y = cameraPos2.y; triD[0].z = cameraPos2.z - extentB;
                triD[1].x = cameraPos2.x + extentD; triD[1].y = cameraPos2.y; triD[1].z = cameraPos2.z + extentC;
                triD[2].x = cameraPos2.x - extentD; triD[2].y = cameraPos2.y; triD[2].z = cameraPos2.z + extentC;
            } 
            if ((facing==3072 && cameraLock==0) || (facing==2048 && cameraLock==1)) {
                triA[0].x = cameraPos2.x - extentA; triA[0].y = cameraPos2.y; triA[0].z = cameraPos2.z - extentB;
                triA[1].x = cameraPos2.x + extentA; triA[1].y = cameraPos2.y; triA[1].z = cameraPos2.z - extentB;
                triA[2].x = cameraPos2.x + extentD; triA[2].y = cameraPos2.y; triA[2].z = cameraPos2.z + extentC;
                triC[0].x = cameraPos2.x - extentA; triC[0].y = cameraPos2.y; triC[0].z = cameraPos2.z - extentB;
                triC[1].x = cameraPos2.x + extentD; triC[1].y = cameraPos2.y; triC[1].z = cameraPos2.z + extentC;
                triC[2].x = cameraPos2.x - extentD; triC[2].y = cameraPos2.y; triC[2].z = cameraPos2.z + extentC;
                triB[0].x = cameraPos2.x + extentB; triB[0].y = cameraPos2.y; triB[0].z = cameraPos2.z - extentA;
                triB[1].x = cameraPos2.x + extentB; triB[1].y = cameraPos2.y; triB[1].z = cameraPos2.z + extentA;
                triB[2].x = cameraPos2.x - extentC; triB[2].y = cameraPos2.y; triB[2].z = cameraPos2.z + extentD;
                triD[0].x = cameraPos2.x + extentB; triD[0].y = cameraPos2.y; triD[0].z = cameraPos2.z - extentB;
                triD[1].x = cameraPos2.x - extentC; triD[1].y = cameraPos2.y; triD[1].z = cameraPos2.z + extentD;
                triD[2].x = cameraPos2.x - extentC; triD[2].y = cameraPos2.y; triD[2].z = cameraPos2.z - extentD;
            }
            if ((facing==0 && cameraLock==0) || (facing==3072 && cameraLock==1)) {
                triA[0].x = cameraPos2.x - extentA; triA[0].y = cameraPos2.y; triA[0].z = cameraPos2.z + extentB;
                triA[1].x = cameraPos2.x + extentA; triA[1].y = cameraPos2.y; triA[1].z = cameraPos2.z + extentB;
                triA[2].x = cameraPos2.x + extentD; triA[2].y = cameraPos2.y; triA[2].z = cameraPos2.z - extentC;
                triC[0].x = cameraPos2.x - extentA; triC[0].y = cameraPos2.y; triC[0].z = cameraPos2.z + extentB;
                triC[1].x = cameraPos2.x + extentD; triC[1].y = cameraPos2.y; triC[1].z = cameraPos2.z - extentC;
                triC[2].x = cameraPos2.x - extentD; triC[2].y = cameraPos2.y; triC[2].z = cameraPos2.z - extentC;
                triB[0].x = cameraPos2.x + extentB; triB[0].y = cameraPos2.y; triB[0].z = cameraPos2.z - extentA;
                triB[1].x = cameraPos2.x + extentB; triB[1].y = cameraPos2.y; triB[1].z = cameraPos2.z + extentA;
                triB[2].x = cameraPos2.x - extentC; triB[2].y = cameraPos2.y; triB[2].z = cameraPos2.z + extentD;
                triD[0].x = cameraPos2.x + extentB; triD[0].y = cameraPos2.y; triD[0].z = cameraPos2.z - extentB;
                triD[1].x = cameraPos2.x - extentC; triD[1].y = cameraPos2.y; triD[1].z = cameraPos2.z + extentD;
                triD[2].x = cameraPos2.x - extentC; triD[2].y = cameraPos2.y; triD[2].z = cameraPos2.z - extentD;
            }
            for (int idx = 0; idx < TrackData.pieceCount; ++idx) {
                if (TrackData.pieceTypes[idx]==21 || TrackData.pieceTypes[idx]==22) {
                    point.y = world.level.specialPieces[polyCursor].model.position.y; point.x = world.level.specialPieces[polyCursor].model.position.x; point.z = world.level.specialPieces[polyCursor].model.position.z;
                    ++polyCursor;
                } else if (TrackData.pieceTypes[idx]==16 || TrackData.pieceTypes[idx]==17) {
                    point.y = world.level.toggledPieces[cameraZoom].model.position.y; point.x = world.level.toggledPieces[cameraZoom].model.position.x; point.z = world.level.toggledPieces[cameraZoom].model.position.z;
                    ++cameraZoom;
                } else if (TrackData.pieceTypes[idx]==14) {
                    point.y = body.links[maxPhase].point.y; point.x = body.links[maxPhase].point.x; point.z = body.links[maxPhase].point.z;
                    ++maxPhase;
                } else {
                    point.y = TrackData.piecePositions[idx].y; point.x = TrackData.piecePositions[idx].x; point.z = TrackData.piecePositions[idx].z;
                }
                // Unlike the normal round, all twelve corners are moved to the tested point's
                // height before each test, here and in the three loops below.
                triA[0].y = point.y; triA[1].y = point.y; triA[2].y = point.y;
                triB[0].y = point.y; triB[1].y = point.y; triB[2].y = point.y;
                triC[0].y = point.y; triC[1].y = point.y; triC[2].y = point.y;
                triD[0].y = point.y; triD[1].y = point.y; triD[2].y = point.y;
                aiming[idx] = GameCanvas.pointInTriangle(point, triA, aimPoint) || 
                        GameCanvas.pointInTriangle(point, triB, aimPoint) ||
                        GameCanvas.pointInTriangle(point, triC, aimPoint) ||
                        GameCanvas.pointInTriangle(point, triD, aimPoint);
            }
            for (int idx = 0; idx < levelData.markerCount; ++idx) {
                point.y = markers[idx].center.y; point.x = markers[idx].center.x; point.z = markers[idx].center.z;
                triA[0].y = point.y; triA[1].y = point.y; triA[2].y = point.y;
                triB[0].y = point.y; triB[1].y = point.y; triB[2].y = point.y;
                triC[0].y = point.y; triC[1].y = point.y; triC[2].y = point.y;
                triD[0].y = point.y; triD[1].y = point.y; triD[2].y = point.y;
                bonusVisible[idx] = GameCanvas.pointInTriangle(point, triA, aimPoint) || 
                        GameCanvas.pointInTriangle(point, triB, aimPoint) ||
                        GameCanvas.pointInTriangle(point, triC, aimPoint) ||
                        GameCanvas.pointInTriangle(point, triD, aimPoint);
            }
            // Pickup origins come from world.level, while markers and enemies come from this
            // scene's markers and levelData.
            for (int idx = 0; idx < world.level.pickupCount; ++idx) {
                point.y = world.level.pickups[idx].origin.y; point.x = world.level.pickups[idx].origin.x; point.z = world.level.pickups[idx].origin.z;
                triA[0].y = point.y; triA[1].y = point.y; triA[2].y = point.y;
                triB[0].y = point.y; triB[1].y = point.y; triB[2].y = point.y;
                triC[0].y = point.y; triC[1].y = point.y; triC[2].y = point.y;
                triD[0].y = point.y; triD[1].y = point.y; triD[2].y = point.y;
                downFlags[idx] = GameCanvas.pointInTriangle(point, triA, aimPoint) || 
                        GameCanvas.pointInTriangle(point, triB, aimPoint) ||
                        GameCanvas.pointInTriangle(point, triC, aimPoint) ||
                        GameCanvas.pointInTriangle(point, triD, aimPoint);
            }
            for (int idx = 0; idx < levelData.enemyCount; ++idx) {
                point.y = levelData.enemyPositions[idx].y; point.x = levelData.enemyPositions[idx].x; point.z = levelData.enemyPositions[idx].z;
                triA[0].y = point.y; triA[1].y = point.y; triA[2].y = point.y;
                triB[0].y = point.y; triB[1].y = point.y; triB[2].y = point.y;
                triC[0].y = point.y; triC[1].y = point.y; triC[2].y = point.y;
                triD[0].y = point.y; triD[1].y = point.y; triD[2].y = point.y;
                enemyAlive[idx] = GameCanvas.pointInTriangle(point, triA, aimPoint) || 
                        GameCanvas.pointInTriangle(point, triB, aimPoint) ||
                        GameCanvas.pointInTriangle(point, triC, aimPoint) ||
                        GameCanvas.pointInTriangle(point, triD, aimPoint);
            }
        }
    }
    /**
     * Only one branch runs per call, checked in the order down, up, then soft-left or fire. key is
     * never compared with key codes: it is only recorded in lastKey and used as the index into
     * levelData.flags.
     */
    private void handleKey(int key) {
        lastKey = key;
        if (world.isKeyHeld((int)GameCanvas.keyDown)) {
            try {
                // Set before scrolling, so the layout is marked for redraw even when textBox is
                // null.
                world.levelLayout.redraw = true;
                if (world.levelLayout.textBox != null) world.levelLayout.textBox.scrollDown();
                // Cleared inside the try, so if scrolling throws the down key stays set; the up
                // branch clears its key after its try instead, so there it is cleared even on
                // failure.
                world.keyStates[GameCanvas.keyDown] = false;
            } catch (Exception e) {
                System.out.println("  Down display " + e.toString());
                // The number in errorMessage tells the scroll failures apart: 18 for down, 19 for
                // up.
                world.errorMessage = " 18 " + e.toString();
                e.printStackTrace();
            }
        } else if (world.isKeyHeld((int)GameCanvas.keyUp)) {
            world.levelLayout.redraw = true;
            try { if (world.levelLayout.textBox != null) world.levelLayout.textBox.scrollUp(); }
            catch (Exception e) {
                System.out.println("  Up display " + e.toString());
                world.errorMessage = " 19 " + e.toString();
                e.printStackTrace();
            }
            world.keyStates[GameCanvas.keyUp] = false;
        } else if (world.isKeyHeld((int)GameCanvas.keySoftLeft) || world.isKeyHeld((int)GameCanvas.keyFire)) {
            // Confirming works only once the box is scrolled to its last page: with 12 lines and 4
            // visible, scrollPos must be 8; otherwise nothing happens and the key states are left
            // set.
            if (world.levelLayout.textBox != null && world.levelLayout.textBox.scrollPos==(world.levelLayout.textBox.lines.length - world.levelLayout.textBox.visibleLines)) {
                try {
                    // Runs first in the try, so a key outside levelData.flags throws before
                    // dropping, the key states or dismissed change, and the catch only prints a
                    // message.
                    levelData.flags[key] = false;
                    dropping = false;
                    // Either or both confirm keys may be held, so each is checked and cleared on
                    // its own.
                    if (world.isKeyHeld((int)GameCanvas.keySoftLeft)) world.keyStates[GameCanvas.keySoftLeft] = false;
                    if (world.isKeyHeld((int)GameCanvas.keyFire)) world.keyStates[GameCanvas.keyFire] = false;
                    world.levelLayout.dismissed = true;
                } catch (Exception e) { System.out.println(" 3rd display "); }
            }
        }
    }
}
