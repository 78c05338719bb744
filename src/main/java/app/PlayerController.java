package app;

import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Image;
import template.Camera3D;

/**
 * Drives the follow camera and player steering from keypad state each frame. Angles use the
 * 4096-per-turn scale of Util3D, so 1024 is a quarter turn.
 */
public class PlayerController implements GameEntity {

	PhysicsBody body;

	Vector3D playerPos = new Vector3D(0, 0, 0);

	Vector3D cameraPos;

	Camera3D camera;

	public Util3D renderer;

	Image bgImage;

	MainGame game;

	int mode;

	int floorY;

	int bgState;

	int bulletCount;

	int bossPhase;

	int ballScale;

	int bulletSpeed;

	int angle;

	boolean buttonHeld = false;

	int attemptCount;

	int offsetZ;

	int offsetX;

	int fogDistance;

	int angleIndex;

	int airTime;

	boolean blocked = false;
	
	public boolean finished2;

	int bounceCount;

	public static int direction;

	Vector3D cameraDir;

	boolean changed = false;

	int offsetY;

	int pathStep;

	int checkpointIndex;

	int ballCount;

	boolean gameOver;

	public static int cameraFar;

	int cooldown;

	int reloadTimer;

	int deltaX;

	Image titleImage = null;

	int deltaZ;

	int baseDirection;

	boolean panelHidden = true;

	int bonusCount = 0;

	int fallStartY;

	int bonusScore = 0;

	boolean cameraLocked = false;

	boolean sideMoving;

	boolean active = true;

	int cameraYaw;

	boolean boosting;

	int hitFlash;

	public static Vector3D camPos;

	public static Vector3D cameraPosition;

	public static int mapWidth;

	boolean forwardMoving;

	boolean bumped;

	boolean aimingNearHole;

	boolean flipped;

	boolean dead;
	boolean airborne;
	boolean fadingOut;
	ParticleEmitter animHit;

    Vector3D cameraOffset = new Vector3D(0, 0, 0);

	public void updateMovement() {
		deltaX = 0;
		deltaZ = 0;

		int dx = 0;
		int dz = 0;
		int oldX = cameraPos.x;
		int oldZ = cameraPos.z;

		playerPos = body.getPosition();

		// The camera stops following once the player drops more than 7000 below surfaceY. It then
		// stays put while the player keeps falling.
		if (!airborne || direction != baseDirection) {
			if (playerPos.y > game.level.surfaceY - 7000) {
				cameraPos.x = playerPos.x + offsetX;
				cameraPos.y = playerPos.y + offsetY;
				cameraPos.z = playerPos.z + offsetZ;
			}
		}

		// finished2 latches, so in mediumMode this sound plays only once per fall.
		if (game.mediumMode && !finished2) {
			if (playerPos.y < game.level.surfaceY - 7000) {
				game.sounds[2].setActive(true);
			    game.sounds[2].play();
			    game.sounds[2].setActive(false);
			    
				finished2 = true;
			}
		}

		camera.setTranslationX(cameraPos.x);
		camera.setTranslationY(cameraPos.y);
		camera.setTranslationZ(cameraPos.z);

		// Holds the camera's movement this frame. It is zeroed again when an orbit finishes.
		deltaX = cameraPos.x - oldX;
		deltaZ = cameraPos.z - oldZ;

		// Each press turns a quarter turn and is consumed by clearing its key state. flipped
		// blocks a new turn until the current orbit ends.
		if (game.isKeyDown(game.key7) && !game.isKeyDown(game.key3) && !game.isKeyDown(game.key1)) {
			if (flipped == false) {
				bulletSpeed = 0;
				// direction stays in 0..3072. ballScale stays in 1024..4096, which are the only
				// values the zoom switches below handle.
				direction = direction + 1024;
				ballScale = ballScale + 1024;
				if (direction >= 4096)
					direction = 0;
				if (ballScale >= 5120)
					ballScale = 1024;
				angle = direction;
				bonusScore++;
				flipped = true;
			}
			game.keyStates[game.key7] = false;
		}

		if (game.isKeyDown(game.key9) && !game.isKeyDown(game.key3) && !game.isKeyDown(game.key1) && blocked == false) {
			if (flipped == false) {
				bulletSpeed = 1;

				angle = ballScale;

				// The orbit runs from the old ballScale down to the new one, stored in
				// bulletCount.
				ballScale = ballScale - 1024;
				direction = direction - 1024;
				bulletCount = ballScale;
				if (direction <= -1024)
					direction = 3072;
				// Wrapping 1024 to 4096 would orbit the long way round. So the orbit instead runs
				// 1024 down to 0, which faces the same way as 4096.
				if (ballScale <= 0) {
					ballScale = 4096;
					bulletCount = 0;
					angle = 1024;
				}
				flipped = true;
			}
			game.keyStates[game.key9] = false;
		}

		// Orbit the camera around the player until the target angle is reached
		if (bulletSpeed == 0) {

			if (flipped)
				cameraYaw -= 10;

			if (angle < ballScale) {
				// bossPhase must be nonzero. With bossPhase 8 the step is 128, so a quarter orbit
				// takes 8 frames. Any overshoot is snapped to the target on the next frame.
				angle += 1024 / bossPhase;
			} else {
				angle = ballScale;
				flipped = false;
				if (fadingOut) {
					bonusCount = 1;
					fadingOut = false;
				}
				bulletSpeed = -1;

				deltaX = 0;
				deltaZ = 0;
				int startX = cameraPos.x;
				int startZ = cameraPos.z;

			}
			// Util3D cos and sin are scaled by 4096. Example: fogDistance 3000 at angle 1024 gives
			// offsetX 0 and offsetZ 3000.
			offsetX = fogDistance * renderer.cos(angle) / 4096;
			offsetZ = fogDistance * renderer.sin(angle) / 4096;

			cameraPos.x = playerPos.x + offsetX;
			cameraPos.y = playerPos.y + offsetY;
			cameraPos.z = playerPos.z + offsetZ;

			camera.setTranslationX(cameraPos.x);
			camera.setTranslationY(cameraPos.y);
			camera.setTranslationZ(cameraPos.z);

			// The look direction is player minus camera, so the camera keeps aiming at the player
			// during the orbit.
			cameraOffset.x = playerPos.x - cameraPos.x;
			cameraOffset.y = playerPos.y - cameraPos.y;
			cameraOffset.z = playerPos.z - cameraPos.z;

			camera.setTarget(cameraOffset);
		}
		if (bulletSpeed == 1) {

			if (flipped)
				cameraYaw += 10;

			if (angle > bulletCount) {
				angle -= 1024 / bossPhase;
			} else {

				angle = bulletCount;
				flipped = false;
				if (fadingOut) {
					bonusCount = 1;
					fadingOut = false;
				}
				bulletSpeed = -1;
				deltaX = 0;
				deltaZ = 0;
				int startX = cameraPos.x;
				int startZ = cameraPos.z;
			}
			offsetX = fogDistance * renderer.cos(angle) / 4096;
			offsetZ = fogDistance * renderer.sin(angle) / 4096;

			cameraPos.x = playerPos.x + offsetX;
			cameraPos.y = playerPos.y + offsetY;
			cameraPos.z = playerPos.z + offsetZ;

			camera.setTranslationX(cameraPos.x);
			camera.setTranslationY(cameraPos.y);
			camera.setTranslationZ(cameraPos.z);

			cameraOffset.x = playerPos.x - cameraPos.x;
			cameraOffset.y = playerPos.y - cameraPos.y;
			cameraOffset.z = playerPos.z - cameraPos.z;

			camera.setTarget(cameraOffset);
		}

		// This zooms in: it lowers offsetY toward floorY and shrinks the horizontal offset toward
		// cooldown. The key state is cleared only when floorY is reached. That return also skips
		// key3 handling this frame.
		if (game.isKeyDown(game.key1) && !blocked) {
			if (offsetY <= floorY) {
				offsetY = floorY;
				attemptCount = 0;
				game.keyStates[game.key1] = false;
				return;
			}

			offsetY -= hitFlash;

			// ballScale picks the axis the camera sits on: 1024 is +z, 2048 is -x, 3072 is -z and
			// 4096 is +x. fogDistance is changed in step so later orbits keep the new radius.
			switch (ballScale) {

			case 1024:
				if (offsetZ > cooldown) {
					offsetZ -= bounceCount;
					fogDistance -= bounceCount;
				} else {
					offsetZ = cooldown;
					fogDistance = cooldown;
					attemptCount = 0;
				}
				break;

			case 2048:
				if (-offsetX > cooldown) {
					offsetX += bounceCount;
					fogDistance -= bounceCount;
				} else {
					offsetX = -cooldown;
					fogDistance = cooldown;
					attemptCount = 0;
				}
				break;

			case 3072:
				if (-offsetZ > cooldown) {
					offsetZ += bounceCount;
					fogDistance -= bounceCount;
				} else {
					offsetZ = -cooldown;
					fogDistance = cooldown;
					attemptCount = 0;
				}
				break;

			case 4096:
				if (offsetX > cooldown) {
					offsetX -= bounceCount;
					fogDistance -= bounceCount;
				} else {
					offsetX = cooldown;
					fogDistance = cooldown;
					attemptCount = 0;
				}
				break;
			}
		}

		if (game.isKeyDown(game.key3)) {
			// This zooms out toward ballCount and reloadTimer, mirroring key1.
			if (offsetY >= ballCount) {
				offsetY = ballCount;

				attemptCount = 0;

				game.keyStates[game.key3] = false;

				if (airTime > 100) {
					attemptCount = 2;
				}
				return;
			}

			offsetY += hitFlash;

			switch (ballScale) {

			case 1024:
				if (offsetZ < reloadTimer) {
					offsetZ += bounceCount;
					fogDistance += bounceCount;
				} else {
					offsetZ = reloadTimer;
					fogDistance = reloadTimer;
					attemptCount = 0;
				}
				break;

			case 2048:
				if (-offsetX < reloadTimer) {
					offsetX -= bounceCount;
					fogDistance += bounceCount;
				} else {
					offsetX = -reloadTimer;
					fogDistance = reloadTimer;
					attemptCount = 0;
				}
				break;

			case 3072:
				if (-offsetZ < reloadTimer) {
					offsetZ -= bounceCount;
					fogDistance += bounceCount;
				} else {
					offsetZ = -reloadTimer;
					fogDistance = reloadTimer;
					attemptCount = 0;
				}
				break;

			case 4096:
				if (offsetX < reloadTimer) {
					offsetX += bounceCount;
					fogDistance += bounceCount;
				} else {
					offsetX = reloadTimer;
					fogDistance = reloadTimer;
					attemptCount = 0;
				}
				break;
			}
		}
	}

	/**
	 * Sets the per-step move size (mapWidth) and the speed cap (cameraFar), then applies jump and
	 * movement keys.
	 */
	void updateState() {

		// Steps are 0 while airborne below surfaceY. They are 2500 for a jump in the air above it,
		// and 1500 otherwise.
		if (!body.grounded && playerPos.y < game.level.surfaceY) {
			mapWidth = 0;
		} else {
			mapWidth = 1500;
		}
		if (!body.grounded && cameraLocked && playerPos.y > game.level.surfaceY) {
			mapWidth = 2500;
		}

		if (body.isFloating()) {
			// gameOver latches on the first floating frame. fallStartY is taken only if y grew
			// since the previous frame, since pathStep still holds last frame's y here.
			if (!gameOver) {
				cameraFar = 13000;

				if (playerPos.y <= pathStep) {
				} else {
					fallStartY = playerPos.y;
				}
				gameOver = true;
			}

			// In mode 0, once y exceeds fallStartY by more than 1950, the cap drains 1400 per
			// frame. It is forced to 0 past 2050, and steering stops.
			if (mode != 0 || playerPos.y <= fallStartY + 1950) {
				mapWidth = 1500;
			} else {
				cameraFar -= 1400;
				if (cameraFar < 0) {
					cameraFar = 0;
				}
				if (playerPos.y > fallStartY + 2050) {
					cameraFar = 0;
				}
				body.heavy = false;
				mapWidth = 0;
			}

			// Rising (y greater than last frame) lowers the cap and clears heavy. Falling raises
			// the cap and sets heavy. Each mode uses its own rates and limit.
			if (mode != 0) {
				if (playerPos.y > pathStep) {
					cameraFar -= 400;
					if (cameraFar < 0) {
						cameraFar = 0;
					}
					body.heavy = false;
				}
				if (pathStep > playerPos.y) {

					cameraFar += 600;
					if (cameraFar > 12000) {
						cameraFar = 12000;
					}

					body.heavy = true;
				}
			} else {

				if (playerPos.y > pathStep) {

					cameraFar -= 150;
					if (cameraFar < 0) {
						cameraFar = 0;
					}

					body.heavy = false;
				} else if (pathStep > playerPos.y) {
					cameraFar += 200;
					body.heavy = true;

					if (cameraFar > 12500) {
						cameraFar = 12500;
					}
				}

			}

			if (cameraFar < 0) {
				cameraFar = 0;
			}

		} else {
			cameraFar = 15000;

			gameOver = false;
		}

		// This must come after the floating checks, which compare against the previous frame's y.
		pathStep = playerPos.y;

		// Go on only when one key of a pair is pressed without its counterpart
		if (game.isKeyDown(game.keySoftLeft) != game.isKeyDown(game.key5)
				|| game.isKeyDown(game.keyDown) != game.isKeyDown(game.keyUp)
				|| game.isKeyDown(game.keyLeft) != game.isKeyDown(game.keyRight)
				|| game.isKeyDown(game.key2) != game.isKeyDown(game.key8)
				|| game.isKeyDown(game.key4) != game.isKeyDown(game.key6)) {
		} else {
			if (game.keyHeld != true) {
				forwardMoving = false;
				bumped = false;
				boosting = false;
				sideMoving = false;
			}
			return;
		}
		// Clearing both key states makes one press jump once. The jump needs the player grounded
		// and not on a slope.
		if (game.isKeyDown(game.keySoftLeft) || game.isKeyDown(game.key5)) {
			game.keyStates[game.keySoftLeft] = false;
			game.keyStates[game.key5] = false;

			if (!body.onSlope && !aimingNearHole && body.grounded) {
				checkpointIndex = playerPos.y;

				if (mode == 1) {
					if (game.frameDelay == 1) {
						body.push(new Vector3D(0, 290, 0));
					} else {
						body.push(new Vector3D(0, 270, 0));
					}
				} else {
					body.push(new Vector3D(0, 194, 0));
				}
				cameraLocked = true;
			}
		}
		if (game.isKeyDown(game.keyDown) || game.isKeyDown(game.key2)) {
			forwardMoving = true;
			if (!body.onSlope && !aimingNearHole) {
				stepPlayerBackward();

				body.setDrift(cameraPosition);
			}
		}
		if (game.isKeyDown(game.keyUp) || game.isKeyDown(game.key8)) {
			bumped = true;
			if (!body.onSlope && !aimingNearHole) {
				stepPlayerForward();
				body.setDrift(cameraPosition);
			}
		}
		if (game.isKeyDown(game.keyLeft) || game.isKeyDown(game.key4)) {
			sideMoving = true;
			if (!body.onSlope && !aimingNearHole) {
				stepCameraBackward();

				body.setDrift(camPos);
			}
		}
		if (game.isKeyDown(game.keyRight) || game.isKeyDown(game.key6)) {
			boosting = true;
			if (!body.onSlope && !aimingNearHole) {
				stepCameraForward();

				body.setDrift(camPos);
			}
		}
	}

	/**
	 * The step axis and sign follow direction. A direction that is not a multiple of 1024 moves
	 * nothing. A component pointing the other way is zeroed first, so reversing acts at once. The
	 * result is clamped to plus or minus cameraFar. Example: z -800, mapWidth 1500 gives 0, then
	 * 1500.
	 */
	public static void stepPlayerForward() {
		switch (direction) {

		case 0:
			if (cameraPosition.z < 0) {
				cameraPosition.z = 0;
			}

			cameraPosition.setZ(cameraPosition.getZ() + mapWidth);
			if (cameraPosition.getZ() > cameraFar) {
				cameraPosition.setZ(cameraFar);
			}
			break;

		case 1024:
			if (cameraPosition.x > 0) {
				cameraPosition.x = 0;
			}

			cameraPosition.setX(cameraPosition.getX() - mapWidth);

			if (cameraPosition.getX() < -cameraFar) {
				cameraPosition.setX(-cameraFar);
			}
			break;

		case 2048:
			if (cameraPosition.z > 0) {
				cameraPosition.z = 0;
			}

			cameraPosition.setZ(cameraPosition.getZ() - mapWidth);

			if (cameraPosition.getZ() < -cameraFar) {
				cameraPosition.setZ(-cameraFar);
			}
			break;

		case 3072:
			if (cameraPosition.x < 0) {
				cameraPosition.x = 0;
			}

			cameraPosition.setX(cameraPosition.getX() + mapWidth);

			if (cameraPosition.getX() > cameraFar) {
				cameraPosition.setX(cameraFar);
			}
			break;
		}
	}

	/**
	 * This mirrors stepPlayerForward on the same axis.
	 */
	public static void stepPlayerBackward() {
		switch (direction) {

		case 0:
			if (cameraPosition.z > 0) {
				cameraPosition.z = 0;
			}

			cameraPosition.setZ(cameraPosition.getZ() - mapWidth);

			if (cameraPosition.getZ() < -cameraFar) {
				cameraPosition.setZ(-cameraFar);
			}
			break;

		case 1024:
			if (cameraPosition.x < 0) {
				cameraPosition.x = 0;
			}

			cameraPosition.setX(cameraPosition.getX() + mapWidth);

			if (cameraPosition.getX() > cameraFar) {
				cameraPosition.setX(cameraFar);
			}
			break;

		case 2048:
			if (cameraPosition.z < 0) {
				cameraPosition.z = 0;
			}

			cameraPosition.setZ(cameraPosition.getZ() + mapWidth);

			if (cameraPosition.getZ() > cameraFar) {
				cameraPosition.setZ(cameraFar);
			}
			break;

		case 3072:
			if (cameraPosition.x > 0) {
				cameraPosition.x = 0;
			}

			cameraPosition.setX(cameraPosition.getX() - mapWidth);

			if (cameraPosition.getX() < -cameraFar) {
				cameraPosition.setX(-cameraFar);
			}
			break;
		}
	}

	/**
	 * These are sideways steps on camPos, along the axis perpendicular to the forward steps.
	 */
	public static void stepCameraBackward() {
		switch (direction) {

		case 0:
			if (camPos.x > 0) {
				camPos.x = 0;
			}

			camPos.setX(camPos.getX() - mapWidth);

			if (camPos.getX() < -cameraFar) {
				camPos.setX(-cameraFar);
			}
			break;

		case 1024:
			if (camPos.z > 0) {
				camPos.z = 0;
			}

			camPos.setZ(camPos.getZ() - mapWidth);

			if (camPos.getZ() < -cameraFar) {
				camPos.setZ(-cameraFar);
			}
			break;

		case 2048:
			if (camPos.x < 0) {
				camPos.x = 0;
			}

			camPos.setX(camPos.getX() + mapWidth);

			if (camPos.getX() > cameraFar) {
				camPos.setX(cameraFar);
			}
			break;

		case 3072:
			if (camPos.z < 0) {
				camPos.z = 0;
			}

			camPos.setZ(camPos.getZ() + mapWidth);

			if (camPos.getZ() > cameraFar) {
				camPos.setZ(cameraFar);
			}
			break;
		}
	}

	public static void stepCameraForward() {
		switch (direction) {

		case 0:
			if (camPos.x < 0) {
				camPos.x = 0;
			}

			camPos.setX(camPos.getX() + mapWidth);

			if (camPos.getX() > cameraFar) {
				camPos.setX(cameraFar);
			}
			break;

		case 1024:
			if (camPos.z < 0) {
				camPos.z = 0;
			}

			camPos.setZ(camPos.getZ() + mapWidth);

			if (camPos.getZ() > cameraFar) {
				camPos.setZ(cameraFar);
			}
			break;

		case 2048:
			if (camPos.x > 0) {
				camPos.x = 0;
			}

			camPos.setX(camPos.getX() - mapWidth);

			if (camPos.getX() < -cameraFar) {
				camPos.setX(-cameraFar);
			}
			break;

		case 3072:
			if (camPos.z > 0) {
				camPos.z = 0;
			}

			camPos.setZ(camPos.getZ() - mapWidth);

			if (camPos.getZ() < -cameraFar) {
				camPos.setZ(-cameraFar);
			}
			break;
		}
	}

	public void copyVector(Vector3D dest, Vector3D src) {
		dest.x = src.x;
		dest.y = src.y;
		dest.z = src.z;
	}

	/**
	 * bgState keeps the previous angleIndex. angleIndex advances in proportion to horizontal speed
	 * and wraps at 360.
	 */
	void updateHeading() {
		bgState = angleIndex;

		Vector3D move = new Vector3D();

		copyVector(move, body.velocity);

		move.y = 0;

		move.x /= 15;
		move.z /= 15;

		double speed = Math.sqrt(move.x * move.x + move.y * move.y + move.z * move.z);
		// The cast binds before the multiply. Example: velocity x 45, z 60 becomes 3 and 4, so
		// speed is 5, stepCount 20, and angleIndex advances 10. Components under 15 count as zero.
		int stepCount = (int) speed * 4;

		// When grounded with a move key but zero speed, angleIndex still advances by 1 per frame.
		if (speed == 0.0) {
			if (body.grounded && (forwardMoving || bumped || sideMoving || boosting)) {
				stepCount = 3;
			}
		}

		int turn = stepCount % 360;
		angleIndex += turn / 2;
		angleIndex %= 360;

		copyVector(cameraDir, body.facing);
	}

	/**
	 * Scales src to length 4096 in dest. A zero-length src leaves dest untouched.
	 */
	void normalizeScaled(Vector3D dest, Vector3D src) {
		int length = (int) Math.sqrt(src.x * src.x + src.y * src.y + src.z * src.z);
		if (length == 0)
			return;

		// Example: (3,0,4) has length 5, giving (2457,0,3276).
		dest.x = (src.x << 12) / length;
		dest.y = (src.y << 12) / length;
		dest.z = (src.z << 12) / length;
	}
}
