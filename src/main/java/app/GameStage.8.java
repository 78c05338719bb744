/*
 * Holds the state of one level scene and places its models, camera and chain nodes from the level
 * data, at full size or divided by 8 for a reduced view. applyScale reads LevelObjects, levelData
 * and world.levelLoader and writes positions into the ModelInstance arrays, the camera and a
 * rebuilt ChainSimulator. The other private methods each advance a small per-call counter:
 * updateVelocity runs a 15-step camera glide, updateRotation runs a 30-step turn toward a
 * spawner's camera, and updateCameraBob raises the anchor over three calls. computeOffsetVector is
 * a pure helper that returns a clamped side offset from a base vector and a direction.
 */
package app;
import com.mascotcapsule.micro3d.v3.Vector3D;

import template.Camera;
import template.ModelInstance;
import template.Stage;

/**
 * Most fields are package-private scene state that the methods here read and write across calls,
 * so their values persist between frames.
 */
public final class GameStage implements Scene {
    boolean dirty;
    int lapTime = 0;
    int bankIndex;
    int currentLevel;
    int[] indices;
    boolean paused = false;
    boolean clearing;
    boolean exiting;
    int lives = 5;
    /**
     * Doubles as the saved value of facing during a rotation: updateRotation stores facing here on
     * step 1 and writes it back on step 30.
     */
    int stepCount;
    ModelInstance[] anchorMarkersX;
    ModelInstance[] anchorMarkersZ;
    GameCanvas world;
    Vector3D cameraPos2;
    Vector3D anchor = new Vector3D(0, 0, 0);
    boolean[] objectShown;
    ActorBody player;
    ModelInstance[] fanBases;
    ModelInstance[] fanTops;
    int offsetX;
    int offsetZ;
    int offsetY;
    int cameraAngle;
    /**
     * Static, so it is shared by every GameStage; updateRotation changes it only for the duration
     * of a spawner turn.
     */
    public static int facing;
    Vector3D delta = new Vector3D(0, 0, 0);
    Camera camera;
    boolean altView = false;
    public Stage levelData;
    Vector3D[] ballPathsC;
    int[] faceList;
    int[] indexList;
    boolean[] faceVisible;
    String message;
    ChainSimulator body;
    ModelInstance activeBlock;
    int currentIndex = 0;
    /**
     * Step counter for updateRotation, cycling from 0 to 29 and back to 0.
     */
    int animStep = 0;
    /**
     * Used as the phase (0, 1, 2) of updateCameraBob; any other value makes that method do
     * nothing.
     */
    int bulletLimit = 0;
    ModelInstance[] platformModels;
    ModelInstance[] platformTops;
    ModelInstance[] raisedModels;
    ModelInstance flagMesh;
    public Vector3D[] cameraPoints;
    ModelInstance[] bonusModels;
    boolean[] bonusActive;
    public Vector3D velocity = new Vector3D(0, 0, 0);
    public Vector3D acceleration2 = new Vector3D(0, 0, 0);
    /**
     * Countdown for updateVelocity; it is reset to 15 when it reaches 0, so each glide spans 15
     * calls.
     */
    int camSteps = 15;
    boolean cameraMoving = false;

    // Places all scene models from the level data; when reduced, coordinates are divided by 8.
    private void applyScale(boolean reduced) {
        // Separate counters let raisedModels and platformModels be packed densely, in the order
        // their objects appear in LevelObjects.
        int raisedCount = 0;
        int platformCount = 0;
        int extraCount = 0;
        int divisor;
        // Integer division truncates toward zero, so in the reduced view a position of -12 becomes
        // -1 and 7 becomes 0.
        if (reduced) {
            divisor = 8;
        } else {
            divisor = 1;
        }
        // Every object is marked shown, but objects of type 14 are never repositioned here.
        for (int i = 0; i < LevelObjects.count; i++) {
            objectShown[i] = true;
            if (LevelObjects.types[i] != 14) {
                world.trackModels[i].x = LevelObjects.positions[i].x / divisor;
                if (LevelObjects.types[i] != 19 && LevelObjects.types[i] != 20 && LevelObjects.types[i] != 23) {
                    // Type 25 objects are lifted 150 units, and their position is copied into the
                    // next raisedModels slot, so raisedModels needs one slot per type-25 object.
                    if (LevelObjects.types[i] == 25) {
                        world.trackModels[i].y = (LevelObjects.positions[i].y + 150) / divisor;
                        raisedModels[raisedCount].x = LevelObjects.positions[i].x / divisor;
                        raisedModels[raisedCount].y = (LevelObjects.positions[i].y + 150) / divisor;
                        raisedModels[raisedCount].z = LevelObjects.positions[i].z / divisor;
                        raisedCount++;
                    } else if (LevelObjects.types[i] == 15) {
                        world.trackModels[i].y = LevelObjects.positions[i].y / divisor;
                        platformModels[platformCount].x = LevelObjects.positions[i].x / divisor;
                        platformModels[platformCount].y = LevelObjects.positions[i].y / divisor;
                        platformModels[platformCount].z = LevelObjects.positions[i].z / divisor;
                        platformTops[platformCount].x = LevelObjects.positions[i].x / divisor;
                        if (divisor == 8) {
                            platformTops[platformCount].y = LevelObjects.positions[i].y / divisor;
                        } else {
                            platformTops[platformCount].y = (LevelObjects.positions[i].y - 450) / divisor;
                        }
                        platformTops[platformCount].z = LevelObjects.positions[i].z / divisor;
                        platformCount++;
                    } else {
                        world.trackModels[i].y = LevelObjects.positions[i].y / divisor;
                    }
                } else {
                    // Types 19, 20 and 23 are lifted 200 before scaling, so y 600 becomes 800 at
                    // full size or 100 when reduced.
                    world.trackModels[i].y = (LevelObjects.positions[i].y + 200) / divisor;
                }
                world.trackModels[i].z = LevelObjects.positions[i].z / divisor;
            }
        }
        // Each anchor gets two markers 500 units above it, pushed 1700 along x and 1700 along z on
        // the side chosen by the anchorPositiveX and anchorPositiveZ flags.
        for (int i = 0; i < levelData.anchorCount; i++) {
            if (levelData.anchorPositiveX[i]) {
                anchorMarkersX[i].x = (levelData.anchors[i].x + 1700) / divisor;
                anchorMarkersX[i].y = (levelData.anchors[i].y + 500) / divisor;
                anchorMarkersX[i].z = levelData.anchors[i].z / divisor;
            } else {
                anchorMarkersX[i].x = (levelData.anchors[i].x - 1700) / divisor;
                anchorMarkersX[i].y = (levelData.anchors[i].y + 500) / divisor;
                anchorMarkersX[i].z = levelData.anchors[i].z / divisor;
            }
            if (levelData.anchorPositiveZ[i]) {
                anchorMarkersZ[i].x = levelData.anchors[i].x / divisor;
                anchorMarkersZ[i].y = (levelData.anchors[i].y + 500) / divisor;
                anchorMarkersZ[i].z = (levelData.anchors[i].z + 1700) / divisor;
            } else {
                anchorMarkersZ[i].x = levelData.anchors[i].x / divisor;
                anchorMarkersZ[i].y = (levelData.anchors[i].y + 500) / divisor;
                anchorMarkersZ[i].z = (levelData.anchors[i].z - 1700) / divisor;
            }
        }
        activeBlock.x = world.levelLoader.blockPosition.x / divisor;
        activeBlock.y = world.levelLoader.blockPosition.y / divisor;
        activeBlock.z = world.levelLoader.blockPosition.z / divisor;
        // There is one flag mesh, so when several spawners are active it ends at the checkpoint of
        // the last active one. The spawner's active flag is read with the checkpoint index.
        for (int i = 0; i < world.levelLoader.checkpointCount; i++) {
            if (levelData.spawners[i].active) {
                flagMesh.x = world.levelLoader.checkpoints[i].position.x / divisor;
                flagMesh.y = (world.levelLoader.checkpoints[i].position.y + 150) / divisor;
                flagMesh.z = world.levelLoader.checkpoints[i].position.z / divisor;
            }
        }
        // Only in the alternate view are active movers moved to their stored cameraPoints entry;
        // otherwise their track models keep the position set above.
        for (int i = 0; i < world.levelLoader.moverCount; i++) {
            if (world.levelLoader.movers[i].active && altView) {
                world.trackModels[world.levelLoader.moverModels[i]].x = cameraPoints[i].x / divisor;
                world.trackModels[world.levelLoader.moverModels[i]].y = cameraPoints[i].y / divisor;
                world.trackModels[world.levelLoader.moverModels[i]].z = cameraPoints[i].z / divisor;
            }
        }
        // Only in the full, non-alternate view is the camera reset and placed at anchor plus
        // offset. delta is then the negated offset: with offsets (0, 500, -1000) the camera looks
        // along (0, -500, 1000).
        if (!reduced && !altView) {
            camera.setPitch(0);
            camera.setYaw(0);
            camera.setRoll(0);
            cameraPos2.x = anchor.x + offsetX;
            cameraPos2.y = anchor.y + offsetY;
            cameraPos2.z = anchor.z + offsetZ;
            camera.x = cameraPos2.x;
            camera.y = cameraPos2.y;
            camera.z = cameraPos2.z;
            delta.x = anchor.x - cameraPos2.x;
            delta.y = anchor.y - cameraPos2.y;
            delta.z = anchor.z - cameraPos2.z;
            camera.lookAt(delta);
        }
        if (world.levelLoader.chainCount > 0) {
            // The old simulator is released and replaced because its scale argument (1 when
            // reduced, 8 at full size) depends on the view.
            body.release();
            body = null;
            if (reduced) {
                body = new ChainSimulator(message, 1);
            } else {
                body = new ChainSimulator(message, 8);
            }
            for (int i = 0; i < world.levelLoader.chainCount; i++) {
                // In the alternate view, stored node positions are taken as full-size values and
                // divided by 8 when reduced. Otherwise they are multiplied by 8, as are the node
                // lengths, so a stored x of 50 becomes 400.
                if (altView) {
                    if (reduced) {
                        body.setNode(ballPathsC[i].x / 8, ballPathsC[i].y / 8, ballPathsC[i].z / 8, i);
                    } else {
                        body.setNode(ballPathsC[i].x, ballPathsC[i].y, ballPathsC[i].z, i);
                    }
                    body.nodes[i].index = indexList[i];
                    body.nodes[i].length = faceList[i];
                    body.nodes[i].visible = faceVisible[i];
                } else {
                    body.setNode(ballPathsC[i].x * 8, ballPathsC[i].y * 8, ballPathsC[i].z * 8, i);
                    body.nodes[i].index = indexList[i];
                    body.nodes[i].length = faceList[i] * 8;
                    body.nodes[i].visible = faceVisible[i];
                }
            }
            // The chain models are refreshed only after every node of the new simulator has been
            // set.
            refreshChains();
        }
        // A failure while placing bonus points is printed and shown in world.statusMessage with a
        // " 2 " prefix, and the remaining steps still run.
        try {
            for (int i = 0; i < levelData.pointCount; i++) {
                // Inactive bonus points are skipped and keep their last position.
                if (bonusActive[i]) {
                    bonusModels[i].x = levelData.points[i].x / divisor;
                    bonusModels[i].y = levelData.points[i].y / divisor;
                    bonusModels[i].z = levelData.points[i].z / divisor;
                }
            }
        } catch (Exception ex) {
            System.out.println("Exception in Points " + ex.toString());
            world.statusMessage = " 2 " + ex.toString();
        }
        for (int i = 0; i < world.levelLoader.effectCount; i++) {
            // Each effect rescales itself from the same flag, so its divisor stays in step with
            // the one used here.
            world.levelLoader.effects[i].rescale(reduced);
        }
        for (int i = 0; i < world.levelLoader.fanCount; i++) {
            try {
                // A fan turned only about y is pushed 1000 units along the axis its direction
                // points, for example x 3000 with a positive x direction gives 4000, or 500 when
                // reduced. If both direction components are zero, neither branch runs and the fan
                // keeps its old place.
                if (world.levelLoader.fanRotations[i].x == 0 && world.levelLoader.fanRotations[i].z == 0 && world.levelLoader.fanRotations[i].y != 0) {
                    if (world.levelLoader.fanDirections[i].x != 0) {
                        if (world.levelLoader.fanDirections[i].x > 0) {
                            fanBases[i].x = (world.levelLoader.fans[i].position.x + 1000) / divisor;
                            fanTops[i].x = (world.levelLoader.fans[i].position.x + 1000) / divisor;
                        } else {
                            fanBases[i].x = (world.levelLoader.fans[i].position.x - 1000) / divisor;
                            fanTops[i].x = (world.levelLoader.fans[i].position.x - 1000) / divisor;
                        }
                        fanBases[i].y = world.levelLoader.fans[i].position.y / divisor;
                        fanTops[i].y = world.levelLoader.fans[i].position.y / divisor;
                        fanBases[i].z = world.levelLoader.fans[i].position.z / divisor;
                        fanTops[i].z = world.levelLoader.fans[i].position.z / divisor;
                    } else if (world.levelLoader.fanDirections[i].z != 0) {
                        fanBases[i].x = world.levelLoader.fans[i].position.x / divisor;
                        fanBases[i].y = world.levelLoader.fans[i].position.y / divisor;
                        fanTops[i].x = world.levelLoader.fans[i].position.x / divisor;
                        fanTops[i].y = world.levelLoader.fans[i].position.y / divisor;
                        if (world.levelLoader.fanDirections[i].z < 0) {
                            fanBases[i].z = (world.levelLoader.fans[i].position.z - 1000) / divisor;
                            fanTops[i].z = (world.levelLoader.fans[i].position.z - 1000) / divisor;
                        } else {
                            fanBases[i].z = (world.levelLoader.fans[i].position.z + 1000) / divisor;
                            fanTops[i].z = (world.levelLoader.fans[i].position.z + 1000) / divisor;
                        }
                    }
                } else {
                    fanBases[i].x = world.levelLoader.fans[i].position.x / divisor;
                    fanBases[i].z = world.levelLoader.fans[i].position.z / divisor;
                    // Other fans stay at their position, lifted 2000 before dividing when reduced
                    // (y 400 gives 300) or 1800 at full size with no division (y 400 gives 2200).
                    if (divisor == 8) {
                        fanBases[i].y = (world.levelLoader.fans[i].position.y + 2000) / 8;
                        fanTops[i].y = (world.levelLoader.fans[i].position.y + 2000) / 8;
                    } else {
                        fanBases[i].y = world.levelLoader.fans[i].position.y + 1800;
                        fanTops[i].y = world.levelLoader.fans[i].position.y + 1800;
                    }
                    fanTops[i].x = world.levelLoader.fans[i].position.x / divisor;
                    fanTops[i].z = world.levelLoader.fans[i].position.z / divisor;
                }
            } catch (Exception ex) {
                System.out.println("Exception in fans");
                world.statusMessage = " 3 " + ex.toString();
            }
        }
    }

    /**
     * Subtracts acceleration2 from velocity on each call and puts the camera at the result, using
     * velocity as a position. camSteps goes from 15 down to 0 and is then reset, so one 15-call
     * glide moves the camera by 15 times acceleration2 and then clears cameraMoving.
     */
    private void updateVelocity() {
        if (camSteps > 0) {
            velocity.x -= acceleration2.x;
            velocity.y -= acceleration2.y;
            velocity.z -= acceleration2.z;
        }
        camSteps--;
        if (camSteps == 0) {
            cameraMoving = false;
            camSteps = 15;
        }
        camera.x = velocity.x;
        camera.y = velocity.y;
        camera.z = velocity.z;
    }

    private void updateRotation() {
        int rotationDir;
        int currentAngle = 0;
        // Turns the camera's 1024-step angle into degrees: 0 gives 90, 1024 gives 0, 2048 gives
        // 270 and 3072 gives 180. Any other value leaves 0.
        switch (cameraAngle) {
            case 0:
                currentAngle = 90;
                break;
            case (1024):
                currentAngle = 0;
                break;
            case (2 * 1024):
                currentAngle = 270;
                break;
            case (3 * 1024):
                currentAngle = 180;
                break;
        }

        // Because animStep is incremented after this check, the setup runs on the second call of
        // each 30-call cycle, moving the camera to the spawner's camera position.
        if (animStep == 1) {
            camera.x = levelData.spawners[currentIndex].cameraPosition.x;
            camera.y = levelData.spawners[currentIndex].cameraPosition.y;
            camera.z = levelData.spawners[currentIndex].cameraPosition.z;
            lapTime = facing;

            // With cameraAngle 1024 (0 degrees) and a spawner angle of 90, yaw is set to 90 and
            // facing to 3072; the switch maps degrees back to 1024-step values.
            if (currentAngle != levelData.spawners[currentIndex].angle) {
                rotationDir = 0;
                rotationDir = levelData.spawners[currentIndex].angle - currentAngle;
                camera.setYaw(rotationDir);
                switch (levelData.spawners[currentIndex].angle) {
                    case 0:
                        facing = 0;
                        break;
                    case 90:
                        facing = 3 * 1024;
                        break;
                    case 180:
                        facing = 2 * 1024;
                        break;
                    case 270:
                        facing = 1 * 1024;
                        break;
                }
            }

            cameraPos2.x = camera.x;
            cameraPos2.y = camera.y;
            cameraPos2.z = camera.z;
        }
        animStep++;
        // At step 30 the counter wraps, the yaw is cleared if it was changed, and the saved facing
        // is put back, so the turn lasts for the cycle only.
        if (animStep == 30) {
            animStep = 0;
            if (currentAngle != levelData.spawners[currentIndex].angle) {
                camera.setYaw(0);
            }
            facing = lapTime;
        }

    }

    private void updateCameraBob() {
        // Over three calls the anchor rises by 700, 350 and 150 (1200 in all), and the player is
        // moved to the anchor after each rise.
        switch (bulletLimit) {
            case 0:
                anchor.y += 700;
                player.setPosition(anchor);
                bulletLimit = 1;
                break;
            case 1:
                anchor.y += 350;
                player.setPosition(anchor);
                bulletLimit = 2;
                break;
            case 2:
                anchor.y += 150;
                player.setPosition(anchor);
                bulletLimit = 0;
                break;
        }
    }

    private static Vector3D computeOffsetVector(Vector3D base, Vector3D direction, int sideIndex) {
        Vector3D offsetVector = new Vector3D(0, 0, 0);
        Vector3D offset = null;
        offset = new Vector3D(0, 0, 0);
        int absX = 0, absZ = 0, maxTurn = 150, absSum = 0, minTurn = 50;
        int side = sideIndex;
        Vector3D basePos = base;
        // Both magnitudes are capped at 150, so a base x of -400 gives 150 and a scaled offset of
        // at most 150*3/2+30 = 255.
        absX = Math.abs(base.x);
        if (absX > maxTurn) {
            absX = maxTurn;
        }
        absZ = Math.abs(basePos.z);

        if (absZ > maxTurn) {
            absZ = maxTurn;
        }

        // For a nonzero x direction, sides 1 and 3 set x and every other side sets z. The side
        // facing the motion gets the larger 3/2 scale: moving +x with absX 150 gives side 1 255
        // and side 3 -180, and y is always -30.
        if (direction.x != 0) {
            if (direction.x > 0) {
                if (side == 1) {
                    offset.x = absX * 3 / 2 + 30;
                } else if (side == 3) {
                    offset.x = -absX - 30;
                } else if (side == 0) {
                    offset.z = absZ * 3 / 2 + 30;
                } else {
                    offset.z = -absZ * 3 / 2 - 30;
                }
                offset.y = -30;
            } else {
                if (side == 1) {
                    offset.x = absX + 30;
                } else if (side == 3) {
                    offset.x = -absX * 3 / 2 - 30;
                } else if (side == 0) {
                    offset.z = absZ * 3 / 2 + 30;
                } else {
                    offset.z = -absZ * 3 / 2 - 30;
                }
                offset.y = -30;
            }
        } else if (direction.z != 0) {
            if (direction.z > 0) {
                if (side == 0) {
                    offset.z = absZ * 3 / 2 + 30;
                } else if (side == 2) {
                    offset.z = -absZ - 30;
                } else if (side == 1) {
                    offset.x = absX * 3 / 2 + 30;
                } else {
                    offset.x = -absX * 3 / 2 - 30;
                }
                offset.y = -30;
            } else {
                if (side == 0) {
                    offset.z = absZ + 30;
                } else if (side == 2) {
                    offset.z = -absZ * 3 / 2 - 30;
                } else if (side == 1) {
                    offset.x = absX * 3 / 2 + 30;
                } else {
                    offset.x = -absX * 3 / 2 - 30;
                }
                offset.y = -30;
            }
        } else {
            // With no horizontal direction the summed magnitude is kept between 50 and 200, so
            // base (10, 0, 20) gives 50 and side 0 gives z 105. y stays 0, and a side outside 0 to
            // 3 returns the zero vector.
            absSum = absX + absZ;
            if (absSum < minTurn) {
                absSum = minTurn;
            }
            if (absSum > 200) {
                absSum = 200;
            }
            if (side == 0) {
                offset.z = absSum * 3 / 2 + 30;
            } else if (side == 1) {
                offset.x = absSum * 3 / 2 + 30;
            } else if (side == 2) {
                offset.z = -absSum * 3 / 2 - 30;
            } else if (side == 3) {
                offset.x = -absSum * 3 / 2 - 30;
            }
        }
        return offset;
    }
}
