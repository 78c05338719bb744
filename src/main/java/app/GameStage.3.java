/*
 * Drives the player camera and rolling-ball controls for a MascotCapsule 3D scene, where 4096
 * angle units make a full turn. updateMovement keeps the camera at an offset from the player. It
 * animates quarter turns around the player on keys 7 and 9, and lowers or raises the camera on
 * keys 1 and 3. updateInput chooses a per-call push step and a speed cap from the player's height
 * and heavy state, then turns direction keys into pushes through the four static slide methods.
 * Those methods edit the shared static forward and side vectors along the axis picked by face, so
 * updateInput must set maxFall and maxDistance2 before calling them. updateHeading advances a spin
 * angle in degrees from the player's horizontal speed.
 */
package app;

import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

import template.Camera;

/**
 * The static fields belong to the class, so every instance shares one face, one pair of caps and
 * one pair of push vectors.
 */
public final class GameStage implements Scene {
    /**
     * Height margin below levelLoader.z: above it the camera follows the player, below it the
     * finish sound can play once.
     */
    private static final int WORLD_FINISH_Y_MARGIN = 7000;
    /**
     * Multiplier that turns horizontal speed into the per-call spin step in updateHeading.
     */
    private static final int BALL_SPIN_SCALE = 4;
    /**
     * Fixed spin step used when the player slides with a direction key held but has zero
     * horizontal speed; halved later, it gives 1 degree per call.
     */
    private static final int BALL_INVERT_FLAG = 3;

    boolean levelOpeningFinished;
    boolean ballHeld;
    int phase = 0;
    int frameCount = 0;
    long startTime = 0L;
    boolean isGameOver = false;
    /**
     * When set, the end of the next camera turn sets animState to 1 and clears this flag.
     */
    boolean animationPending;
    int ballTurn;
    boolean rollerCoaster = false;
    int turnCount = 0;
    /**
     * Holds ballBaseAngle as it was before the latest updateHeading call.
     */
    int lastFacing;
    boolean heavy;
    boolean failed = false;
    boolean respawnReady;
    boolean viewReady;
    int attemptsLeft = 5;
    /**
     * Changes by 10 per frame while a turn runs: down for key 7 turns, up for key 9 turns.
     */
    int tiltOffset;
    boolean inputW;
    boolean inputS;
    boolean inputA;
    boolean inputD;
    GameCanvas world;
    /**
     * Push vector for the left and right keys, edited by slideSideA and slideSideABack; it must be
     * assigned before updateInput runs.
     */
    public static Vector3D side;
    /**
     * Push vector for the up and down keys, edited by slideSideB and slideSideBBack; it has the
     * same precondition.
     */
    public static Vector3D forward;
    public boolean finished;
    Vector3D cameraPos;
    /**
     * After updateMovement, angle and direction hold the camera's x and z change for this frame;
     * both are zeroed on the frame a turn ends.
     */
    int angle;
    int direction;
    /**
     * True while a camera quarter turn animates; keys 7 and 9 start no new turn until it clears.
     */
    boolean gameOver;
    /**
     * updateMovement makes this refer to player.position itself, so later moves of the player show
     * through it.
     */
    Vector3D anchor = new Vector3D(0, 0, 0);
    /**
     * Spin angle in degrees, kept in 0..359 by updateHeading.
     */
    int ballBaseAngle;
    /**
     * Receives a copy of player.upVector on each updateHeading call, so it must be non-null.
     */
    Vector3D ballOffset;
    ActorBody player;
    boolean bonus;
    int holdCounter;
    /**
     * offsetX, offsetY and offsetZ place the camera relative to anchor; during a turn X and Z lie
     * on a circle of radius cameraDistance.
     */
    int offsetX;
    int offsetZ;
    int offsetY;
    int cameraDistance;
    int turnAngle;
    /**
     * Angle the camera ends at after the current turn; keys 7 and 9 move it and face by the same
     * 1024 step, and after a wrap it stays in 1024..4096.
     */
    int targetAngle;
    /**
     * Facing in 0..3072 in steps of 1024; it picks the world axis and sign that each slide method
     * pushes along.
     */
    public static int face;
    /**
     * While ballHeld is set and face equals this, the camera stops following the player.
     */
    int lockedFace;
    /**
     * Frames per quarter turn; it must be nonzero because 1024 is divided by it.
     */
    int turnSteps;
    /**
     * End angle of a key 9 turn; when wrapping it is 0 rather than 4096, so a turn counting down
     * can reach it.
     */
    int endAngle;
    /**
     * 0 for a key 7 turn, 1 for a key 9 turn, -1 when no turn runs.
     */
    int turnDirection;
    Vector3D lookDirection = new Vector3D(0, 0, 0);
    /**
     * Used as the highest offsetY that key 3 allows.
     */
    int jumpPower;
    /**
     * Lowest offsetY that key 1 allows.
     */
    int minZ;
    int maxCameraDistance;
    int minCameraDistance;
    int heightStep;
    int distanceStep;
    /**
     * Set to 0 when a camera limit is hit, or to 2 when key 3 reaches the top while holdCounter is
     * above 100.
     */
    int buttonMode;
    Camera camera;
    /**
     * Amount each slide call adds to a push component: 0, 1500 or 2500, chosen by updateInput.
     */
    public static int maxFall;
    /**
     * Magnitude cap for each component that the slide methods push.
     */
    public static int maxDistance2;
    /**
     * prevY is anchor.y from the previous updateInput call; peakY is recorded on entering the
     * heavy state.
     */
    int prevY;
    int peakY;
    int animState = 0;
    /**
     * In mode 1, jump impulses depend on platformName and the heavy cap changes faster.
     */
    int controlMode;

    /**
     * Runs once per frame. It also sets anchor, which updateInput reads.
     */
    private void updateMovement() {
        angle = 0;
        direction = 0;
        int stepX = 0;
        int stepZ = 0;
        int prevX = cameraPos.x;
        int prevZ = cameraPos.z;
        anchor = player.position;
        // The camera follows only while the player is above the margin, and not while the ball is
        // held facing lockedFace; below the margin it stays where it was.
        if ((!ballHeld || face != lockedFace) && anchor.y > world.levelLoader.z - WORLD_FINISH_Y_MARGIN) {
            cameraPos.x = anchor.x + offsetX;
            cameraPos.y = anchor.y + offsetY;
            cameraPos.z = anchor.z + offsetZ;
        }

        // The finished flag makes this play only once; the clip's forced flag is set just around
        // this play call.
        if (world.musicOff && !finished && anchor.y < world.levelLoader.z - WORLD_FINISH_Y_MARGIN) {
            world.sfxClips[2].forced = true;
            world.sfxClips[2].play();
            world.sfxClips[2].forced = false;
            finished = true;
        }

        camera.positionX = cameraPos.x;
        camera.positionY = cameraPos.y;
        camera.positionZ = cameraPos.z;

        // These deltas measure the follow move only; a turn below can still reposition the camera.
        angle = cameraPos.x - prevX;
        direction = cameraPos.z - prevZ;

        // Start a quarter turn of the camera around the player
        if (world.isKeyHeld((int) GameCanvas.keyNum7) && !world.isKeyHeld((int) GameCanvas.keyNum3) && !world.isKeyHeld((int) GameCanvas.keyNum1)) {
            // Example: face 3072 becomes 4096 and wraps to 0, and targetAngle 4096 becomes 5120
            // and wraps to 1024. turnAngle starts at 0 and climbs to 1024.
            if (!gameOver) {
                turnDirection = 0;
                face += 1024;
                targetAngle += 1024;
                if (face >= 4096) {
                    face = 0;
                }

                if (targetAngle >= 5120) {
                    targetAngle = 1024;
                }

                turnAngle = face;
                turnCount++;
                gameOver = true;
            }

            // The key is cleared even while a turn runs, so a press made during a turn is dropped,
            // not queued.
            world.keyStates[GameCanvas.keyNum7] = false;
        }

        if (world.isKeyHeld((int) GameCanvas.keyNum9) && !world.isKeyHeld((int) GameCanvas.keyNum3) && !world.isKeyHeld((int) GameCanvas.keyNum1) && !isGameOver) {
            if (!gameOver) {
                turnDirection = 1;
                // A key 9 turn starts at the old target and counts down. Example: target 1024 and
                // face 0 give target 0, which becomes 4096 with endAngle 0 and turnAngle 1024. The
                // camera sweeps from 1024 down to 0 while face becomes 3072.
                turnAngle = targetAngle;
                targetAngle -= 1024;
                face -= 1024;
                endAngle = targetAngle;
                if (face <= -1024) {
                    face = 3072;
                }

                if (targetAngle <= 0) {
                    targetAngle = 4096;
                    endAngle = 0;
                    turnAngle = 1024;
                }

                gameOver = true;
            }

            world.keyStates[GameCanvas.keyNum9] = false;
        }

        // Runs on every frame of a key 7 turn. Util3D cos and sin are scaled by 4096, so dividing
        // by 4096 gives offsets of length cameraDistance. Example: turnSteps 8 means 128 units per
        // frame, so the turn takes 8 frames.
        if (turnDirection == 0) {
            if (gameOver) {
                tiltOffset -= 10;
            }

            // If 1024 is not a multiple of turnSteps, the angle can pass the target for one frame
            // before the else branch snaps it back.
            if (turnAngle < targetAngle) {
                turnAngle += 1024 / turnSteps;
            } else {
                turnAngle = targetAngle;
                gameOver = false;
                if (animationPending) {
                    animState = 1;
                    animationPending = false;
                }

                // Setting -1 stops both turn blocks from running until 7 or 9 is pressed again.
                turnDirection = -1;
                angle = 0;
                direction = 0;
            }

            offsetX = cameraDistance * Util3D.cos(turnAngle) / 4096;
            offsetZ = cameraDistance * Util3D.sin(turnAngle) / 4096;
            cameraPos.x = anchor.x + offsetX;
            cameraPos.y = anchor.y + offsetY;
            cameraPos.z = anchor.z + offsetZ;
            camera.positionX = cameraPos.x;
            camera.positionY = cameraPos.y;
            camera.positionZ = cameraPos.z;
            // Points the camera at the player along the vector from the camera to anchor.
            lookDirection.x = anchor.x - cameraPos.x;
            lookDirection.y = anchor.y - cameraPos.y;
            lookDirection.z = anchor.z - cameraPos.z;
            camera.setDirection(lookDirection);
        }

        if (turnDirection == 1) {
            if (gameOver) {
                tiltOffset += 10;
            }

            // Mirrors the key 7 block, counting down to endAngle instead of up to targetAngle.
            if (turnAngle > endAngle) {
                turnAngle -= 1024 / turnSteps;
            } else {
                turnAngle = endAngle;
                gameOver = false;
                if (animationPending) {
                    animState = 1;
                    animationPending = false;
                }

                turnDirection = -1;
                angle = 0;
                direction = 0;
            }

            offsetX = cameraDistance * Util3D.cos(turnAngle) / 4096;
            offsetZ = cameraDistance * Util3D.sin(turnAngle) / 4096;
            cameraPos.x = anchor.x + offsetX;
            cameraPos.y = anchor.y + offsetY;
            cameraPos.z = anchor.z + offsetZ;
            camera.positionX = cameraPos.x;
            camera.positionY = cameraPos.y;
            camera.positionZ = cameraPos.z;
            lookDirection.x = anchor.x - cameraPos.x;
            lookDirection.y = anchor.y - cameraPos.y;
            lookDirection.z = anchor.z - cameraPos.z;
            camera.setDirection(lookDirection);
        }

        // Lower the camera and pull it closer
        if (world.isKeyHeld((int) GameCanvas.keyNum1) && !isGameOver) {
            // At the floor the key is consumed and the method returns, so key 3 is not handled
            // this frame.
            if (offsetY <= minZ) {
                offsetY = minZ;
                buttonMode = 0;
                world.keyStates[GameCanvas.keyNum1] = false;
                return;
            }

            // The key is not cleared here, so holding it lowers the camera every frame. Each case
            // shortens the offset along the camera's resting axis: 1024 sits on +z, 2048 on -x,
            // 3072 on -z and 4096 on +x.
            offsetY -= heightStep;
            switch (targetAngle) {
                case 1024:
                    if (offsetZ > minCameraDistance) {
                        offsetZ -= distanceStep;
                        cameraDistance -= distanceStep;
                        break;
                    }
                    // cameraDistance is clamped too, so the next turn uses the shortened radius.
                    offsetZ = minCameraDistance;
                    cameraDistance = minCameraDistance;
                    buttonMode = 0;
                    break;
                case 2048:
                    if (-offsetX > minCameraDistance) {
                        offsetX += distanceStep;
                        cameraDistance -= distanceStep;
                        break;
                    }
                    offsetX = -minCameraDistance;
                    cameraDistance = minCameraDistance;
                    buttonMode = 0;
                    break;
                case 3072:
                    if (-offsetZ > minCameraDistance) {
                        offsetZ += distanceStep;
                        cameraDistance -= distanceStep;
                        break;
                    }
                    offsetZ = -minCameraDistance;
                    cameraDistance = minCameraDistance;
                    buttonMode = 0;
                    break;
                case 4096:
                    if (offsetX > minCameraDistance) {
                        offsetX -= distanceStep;
                        cameraDistance -= distanceStep;
                        break;
                    }
                    offsetX = minCameraDistance;
                    cameraDistance = minCameraDistance;
                    buttonMode = 0;
                    break;
                default:
                    break;
            }
        }

        // Raise the camera and push it further away
        if (world.isKeyHeld((int) GameCanvas.keyNum3)) {
            // At the top the key is consumed, and buttonMode becomes 2 only if holdCounter is
            // above 100.
            if (offsetY >= jumpPower) {
                offsetY = jumpPower;
                buttonMode = 0;
                world.keyStates[GameCanvas.keyNum3] = false;
                if (holdCounter > 100) {
                    buttonMode = 2;
                }
                return;
            }

            // Uses the same axis mapping as key 1 but moves outward. Every case ends the method.
            offsetY += heightStep;
            switch (targetAngle) {
                case 1024:
                    if (offsetZ < maxCameraDistance) {
                        offsetZ += distanceStep;
                        cameraDistance += distanceStep;
                        return;
                    }
                    offsetZ = maxCameraDistance;
                    cameraDistance = maxCameraDistance;
                    buttonMode = 0;
                    return;
                case 2048:
                    if (-offsetX < maxCameraDistance) {
                        offsetX -= distanceStep;
                        cameraDistance += distanceStep;
                        return;
                    }
                    offsetX = -maxCameraDistance;
                    cameraDistance = maxCameraDistance;
                    buttonMode = 0;
                    return;
                case 3072:
                    if (-offsetZ < maxCameraDistance) {
                        offsetZ -= distanceStep;
                        cameraDistance += distanceStep;
                        return;
                    }
                    offsetZ = -maxCameraDistance;
                    cameraDistance = maxCameraDistance;
                    buttonMode = 0;
                    return;
                case 4096:
                    if (offsetX < maxCameraDistance) {
                        offsetX += distanceStep;
                        cameraDistance += distanceStep;
                        return;
                    }
                    offsetX = maxCameraDistance;
                    cameraDistance = maxCameraDistance;
                    buttonMode = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs once per frame after updateMovement. The static caps must be set first, because the
     * slide calls below read them.
     */
    private void updateInput() {
        // The push is 0 when the player is not sliding and below levelLoader.z; otherwise it is
        // 1500.
        if (!player.sliding && anchor.y < world.levelLoader.z) {
            maxFall = 0;
        } else {
            maxFall = 1500;
        }

        // rollerCoaster is set by the jump below.
        if (!player.sliding && rollerCoaster && anchor.y > world.levelLoader.z) {
            maxFall = 2500;
        }

        if (player.isHeavy()) {
            if (!heavy) {
                // Entering the heavy state sets the cap to 13000, and records peakY only if y grew
                // since the last call.
                maxDistance2 = 13000;
                if (anchor.y > prevY) {
                    peakY = anchor.y;
                }

                heavy = true;
            }

            // This overrides the push chosen above. Example: with peakY 10000 and y 12000 (above
            // 11950), the cap drops by 1400 and pushes stop. Above 12050 the cap becomes 0.
            if (controlMode == 0 && anchor.y > peakY + 1950) {
                maxDistance2 -= 1400;
                if (maxDistance2 < 0) {
                    maxDistance2 = 0;
                }

                if (anchor.y > peakY + 2050) {
                    maxDistance2 = 0;
                }

                player.heavy = false;
                maxFall = 0;
            } else {
                maxFall = 1500;
            }

            // Compares y with the previous call. Example in mode 0: y shrinking with cap 12400
            // gives 12600, which is clamped to 12500.
            if (controlMode == 0) {
                if (anchor.y > prevY) {
                    maxDistance2 -= 150;
                    if (maxDistance2 < 0) {
                        maxDistance2 = 0;
                    }

                    player.heavy = false;
                } else if (prevY > anchor.y) {
                    maxDistance2 += 200;
                    player.heavy = true;
                    if (maxDistance2 > 12500) {
                        maxDistance2 = 12500;
                    }
                }
            } else {
                if (anchor.y > prevY) {
                    maxDistance2 -= 400;
                    if (maxDistance2 < 0) {
                        maxDistance2 = 0;
                    }

                    player.heavy = false;
                }

                if (prevY > anchor.y) {
                    maxDistance2 += 600;
                    if (maxDistance2 > 12000) {
                        maxDistance2 = 12000;
                    }

                    player.heavy = true;
                }
            }

            if (maxDistance2 < 0) {
                maxDistance2 = 0;
            }
        } else {
            // Leaving the heavy state resets the flag, so the next entry starts again from 13000.
            maxDistance2 = 15000;
            heavy = false;
        }

        // prevY is updated only after every comparison above has used it.
        prevY = anchor.y;

        // Enters only when at least one opposing pair has exactly one key held. Holding both keys
        // of a pair cancels that pair, so up and down held alone push nothing and keep the flags.
        if (world.isKeyHeld((int) GameCanvas.keyFire) && !world.isKeyHeld((int) GameCanvas.keyNum5) || !world.isKeyHeld((int) GameCanvas.keyFire) && world.isKeyHeld((int) GameCanvas.keyNum5)
                || world.isKeyHeld((int) GameCanvas.keyUp) && !world.isKeyHeld((int) GameCanvas.keyDown) || !world.isKeyHeld((int) GameCanvas.keyUp) && world.isKeyHeld((int) GameCanvas.keyDown)
                || world.isKeyHeld((int) GameCanvas.keyLeft) && !world.isKeyHeld((int) GameCanvas.keyRight) || !world.isKeyHeld((int) GameCanvas.keyLeft) && world.isKeyHeld((int) GameCanvas.keyRight)
                || world.isKeyHeld((int) GameCanvas.keyNum2) && !world.isKeyHeld((int) GameCanvas.keyNum8) || !world.isKeyHeld((int) GameCanvas.keyNum2) && world.isKeyHeld((int) GameCanvas.keyNum8)
                || world.isKeyHeld((int) GameCanvas.keyNum4) && !world.isKeyHeld((int) GameCanvas.keyNum6) || !world.isKeyHeld((int) GameCanvas.keyNum4) && world.isKeyHeld((int) GameCanvas.keyNum6)) {
            // Fire and 5 are consumed, so each jump needs a new press. In mode 1 with any other
            // platformName there is no impulse, but rollerCoaster is still set.
            if (world.isKeyHeld((int) GameCanvas.keyFire) || world.isKeyHeld((int) GameCanvas.keyNum5)) {
                world.keyStates[GameCanvas.keyFire] = false;
                world.keyStates[GameCanvas.keyNum5] = false;
                if (!player.airborne && !bonus && player.sliding) {
                    if (controlMode == 1) {
                        if (world.platformName.compareTo("W900") == 0) {
                            player.applyInput(new Vector3D(0, 290, 0));
                        } else if (world.platformName.compareTo("S700") == 0) {
                            player.applyInput(new Vector3D(0, 310, 0));
                        }
                    } else {
                        player.applyInput(new Vector3D(0, 194, 0));
                    }

                    rollerCoaster = true;
                }
            }

            // Each key test uses OR. Once any pair qualifies, keys from a cancelled pair still
            // push: up, down and left held together push forward twice and side once.
            if (world.isKeyHeld((int) GameCanvas.keyUp) || world.isKeyHeld((int) GameCanvas.keyNum2)) {
                inputW = true;
                if (!player.airborne && !bonus) {
                    // Up uses slideSideBBack and down uses slideSideB; left uses slideSideA and
                    // right uses slideSideABack.
                    slideSideBBack();
                    player.setForce(forward);
                }
            }

            if (world.isKeyHeld((int) GameCanvas.keyDown) || world.isKeyHeld((int) GameCanvas.keyNum8)) {
                inputS = true;
                if (!player.airborne && !bonus) {
                    slideSideB();
                    player.setForce(forward);
                }
            }

            if (world.isKeyHeld((int) GameCanvas.keyLeft) || world.isKeyHeld((int) GameCanvas.keyNum4)) {
                inputA = true;
                if (!player.airborne && !bonus) {
                    slideSideA();
                    player.setForce(side);
                }
            }

            if (world.isKeyHeld((int) GameCanvas.keyRight) || world.isKeyHeld((int) GameCanvas.keyNum6)) {
                inputD = true;
                if (!player.airborne && !bonus) {
                    slideSideABack();
                    player.setForce(side);
                }
            }

        } else if (!world.anyKeyHeld) {
            inputW = false;
            inputS = false;
            inputD = false;
            inputA = false;
        }

    }

    /**
     * Each slide method zeroes its component if it points against the push, adds maxFall, then
     * clamps to maxDistance2. Example: face 0 with z at -3000 and maxFall 1500 gives 0, then 1500.
     * Face 0 pushes +z, 1024 pushes -x, 2048 pushes -z and 3072 pushes +x. Any other face changes
     * nothing.
     */
    public static void slideSideB() {
        switch (face) {
            case 0:
                if (forward.z < 0) {
                    forward.z = 0;
                }

                forward.setZ(forward.getZ() + maxFall);
                if (forward.getZ() > maxDistance2) {
                    forward.setZ(maxDistance2);
                }
                break;
            case 1024:
                if (forward.x > 0) {
                    forward.x = 0;
                }

                forward.setX(forward.getX() - maxFall);
                if (forward.getX() < -maxDistance2) {
                    forward.setX(-maxDistance2);
                }
                break;
            case 2048:
                if (forward.z > 0) {
                    forward.z = 0;
                }

                forward.setZ(forward.getZ() - maxFall);
                if (forward.getZ() < -maxDistance2) {
                    forward.setZ(-maxDistance2);
                }
                break;
            case 3072:
                if (forward.x < 0) {
                    forward.x = 0;
                }

                forward.setX(forward.getX() + maxFall);
                if (forward.getX() > maxDistance2) {
                    forward.setX(maxDistance2);
                }
        }

    }

    /**
     * Mirrors slideSideB, pushing the opposite sign along the same axis for each face.
     */
    public static void slideSideBBack() {
        switch (face) {
            case 0:
                if (forward.z > 0) {
                    forward.z = 0;
                }

                forward.setZ(forward.getZ() - maxFall);
                if (forward.getZ() < -maxDistance2) {
                    forward.setZ(-maxDistance2);
                }
                break;
            case 1024:
                if (forward.x < 0) {
                    forward.x = 0;
                }

                forward.setX(forward.getX() + maxFall);
                if (forward.getX() > maxDistance2) {
                    forward.setX(maxDistance2);
                }
                break;
            case 2048:
                if (forward.z < 0) {
                    forward.z = 0;
                }

                forward.setZ(forward.getZ() + maxFall);
                if (forward.getZ() > maxDistance2) {
                    forward.setZ(maxDistance2);
                }
                break;
            case 3072:
                if (forward.x > 0) {
                    forward.x = 0;
                }

                forward.setX(forward.getX() - maxFall);
                if (forward.getX() < -maxDistance2) {
                    forward.setX(-maxDistance2);
                }
        }

    }

    /**
     * Face 0 pushes side toward -x, 1024 toward -z, 2048 toward +x and 3072 toward +z.
     */
    public static void slideSideA() {
        switch (face) {
            case 0:
                if (side.x > 0) {
                    side.x = 0;
                }

                side.setX(side.getX() - maxFall);
                if (side.getX() < -maxDistance2) {
                    side.setX(-maxDistance2);
                }
                break;
            case 1024:
                if (side.z > 0) {
                    side.z = 0;
                }

                side.setZ(side.getZ() - maxFall);
                if (side.getZ() < -maxDistance2) {
                    side.setZ(-maxDistance2);
                }
                break;
            case 2048:
                if (side.x < 0) {
                    side.x = 0;
                }

                side.setX(side.getX() + maxFall);
                if (side.getX() > maxDistance2) {
                    side.setX(maxDistance2);
                }
                break;
            case 3072:
                if (side.z < 0) {
                    side.z = 0;
                }

                side.setZ(side.getZ() + maxFall);
                if (side.getZ() > maxDistance2) {
                    side.setZ(maxDistance2);
                }
        }

    }

    /**
     * Mirrors slideSideA, pushing the opposite sign along the same axis.
     */
    public static void slideSideABack() {
        switch (face) {
            case 0:
                if (side.x < 0) {
                    side.x = 0;
                }

                side.setX(side.getX() + maxFall);
                if (side.getX() > maxDistance2) {
                    side.setX(maxDistance2);
                }
                break;
            case 1024:
                if (side.z < 0) {
                    side.z = 0;
                }

                side.setZ(side.getZ() + maxFall);
                if (side.getZ() > maxDistance2) {
                    side.setZ(maxDistance2);
                }
                break;
            case 2048:
                if (side.x > 0) {
                    side.x = 0;
                }

                side.setX(side.getX() - maxFall);
                if (side.getX() < -maxDistance2) {
                    side.setX(-maxDistance2);
                }
                break;
            case 3072:
                if (side.z > 0) {
                    side.z = 0;
                }

                side.setZ(side.getZ() - maxFall);
                if (side.getZ() < -maxDistance2) {
                    side.setZ(-maxDistance2);
                }
        }

    }

    /**
     * Copies the components, so dest does not share src's object afterwards.
     */
    private static void copyVector(Vector3D dest, Vector3D src) {
        dest.x = src.x;
        dest.y = src.y;
        dest.z = src.z;
    }

    /**
     * Runs once per call to spin the ball in proportion to how fast the player rolls horizontally.
     */
    private void updateHeading() {
        lastFacing = ballBaseAngle;
        Vector3D velocity;
        // The copy lets y be zeroed and x and z divided without changing the player's velocity.
        copyVector(velocity = new Vector3D(), player.velocity);
        velocity.y = 0;
        // Integer division truncates toward zero and keeps the squares below small.
        velocity.x /= 15;
        velocity.z /= 15;
        double speed;
        // The int cast applies to speed before the multiply. Example: velocity (300, 0, 400)
        // becomes (20, 0, 26), giving speed 32.8, a step of 128 and 64 degrees added.
        int turnStep = (int) (speed = Math.sqrt(velocity.x * velocity.x + velocity.y * velocity.y + velocity.z * velocity.z)) * BALL_SPIN_SCALE;
        // Sliding with input at zero speed still spins: step 3, halved to 1 degree.
        if (speed == 0.0 && player.sliding && (inputW || inputS || inputA || inputD)) {
            turnStep = BALL_INVERT_FLAG;
        }

        // turnStep is never negative, so the modulo below keeps ballBaseAngle in 0..359.
        int turn = turnStep % 360;
        ballBaseAngle += turn / 2;
        ballBaseAngle %= 360;
        copyVector(ballOffset, player.upVector);
    }

    /**
     * Scales src to length 4096. Example: (3, 0, 4) has length 5 and gives (2457, 0, 3276). At
     * zero length dest is left unchanged.
     */
    private static void normalizeScaled(Vector3D dest, Vector3D src) {
        int length;
        if ((length = (int) Math.sqrt(src.x * src.x + src.y * src.y + src.z * src.z)) != 0) {
            dest.x = src.x * 4096 / length;
            dest.y = src.y * 4096 / length;
            dest.z = src.z * 4096 / length;
        }
    }
}
