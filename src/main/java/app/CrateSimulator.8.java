package app;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Image;
import template.Camera3D;
import template.FigureModel;
import template.StageData;

/**
 * Screen that positions the level's models, the camera and the marker overlay, either at full size
 * or at 1/8 scale for the minimap.
 */
public class CrateSimulator implements Screen {

	int offsetY;
	int offsetX;
	int offsetZ;
	public StageData stageData;

	PathScript hudOverlay;

	Vector3D cameraOffset = new Vector3D(0, 0, 0);
	Vector3D playerPos = new Vector3D(0, 0, 0);
	public Vector3D[] linkOffsets;
	FigureModel beamModel;
	Vector3D cameraPosition;
	FigureModel anchorCell;
	Image titleImage = null;
	FigureModel[] fanModels;
	Camera3D camera;

	FigureModel[] barrierFront;
	FigureModel[] barrierBack;
	FigureModel[] ballSprites;

	String debugText;
	int[] depthOrder;
	int[] depthValues;

	FigureModel[] fanEffects;
	FigureModel[] cellsG;
	int cornerSpan;

	PhysicsBody audioPlayer;

	FigureModel[] ballShadows;
	boolean[] depthFlags;

	Image bgImage;

	int attemptCount;
	int comboCount = 0;

	boolean ended = false;

	int activeGroup = 0;

	public Vector3D cameraTarget = new Vector3D(0, 0, 0);
	public Vector3D cameraVelocity = new Vector3D(0, 0, 0);

	boolean dead;

	MainCanvas game;
	int frameLimit = 5;
	int bonusCount = 0;

	int angle;
	public static int direction;
	int cameraYaw;

	FigureModel[] backSprites;
	boolean[] backDone;
	Vector3D[] ballStartPos;
	int frameTick = 0;

	int cameraDamping = 15;

	boolean cameraFollowing = false;

	public void refreshNodes(boolean miniMap) {
		int c1 = 0;
		int cele = 0;

		// the minimap draws everything at 1/8 scale
		int DIV;
		if (miniMap) {
			DIV = 8;
		} else {
			DIV = 1;
		}
		// Counters c1 and cele advance once per type 25 and type 15 object, in level order.
		// cellsG, ballShadows and ballSprites must have at least that many entries. Type 14
		// objects are skipped and keep their previous offsets.
		for (int i = 0; i < game.level.objectCount; i++) {
			if (game.level.objectTypes[i] == 14)
				continue;
			game.tileModels[i].setOffsetX(game.level.positions[i].x / DIV);
			if (game.level.objectTypes[i] == 19 || game.level.objectTypes[i] == 20)
				game.tileModels[i].setOffsetY((game.level.positions[i].y + 200) / DIV);
			else if (game.level.objectTypes[i] == 23)
				game.tileModels[i].setOffsetY((game.level.positions[i].y + 200) / DIV);
			else if (game.level.objectTypes[i] == 25) {
				game.tileModels[i].setOffsetY((game.level.positions[i].y + 150) / DIV);
				cellsG[c1].setOffsetX(game.level.positions[i].x / DIV);
				cellsG[c1].setOffsetY((game.level.positions[i].y + 150) / DIV);
				cellsG[c1].setOffsetZ(game.level.positions[i].z / DIV);
				c1++;
			} else if (game.level.objectTypes[i] == 15) {
				game.tileModels[i].setOffsetY(game.level.positions[i].y / DIV);
				ballShadows[cele].setOffsetX(game.level.positions[i].x / DIV);
				ballShadows[cele].setOffsetY(game.level.positions[i].y / DIV);
				ballShadows[cele].setOffsetZ(game.level.positions[i].z / DIV);
				ballSprites[cele].setOffsetX(game.level.positions[i].x / DIV);
				ballSprites[cele].setOffsetY(game.level.positions[i].y / DIV);
				ballSprites[cele].setOffsetZ(game.level.positions[i].z / DIV);
				cele++;
			} else {
				game.tileModels[i].setOffsetY(game.level.positions[i].y / DIV);
			}
			game.tileModels[i].setOffsetZ(game.level.positions[i].z / DIV);
		}
		for (int i = 0; i < stageData.pointCount; i++) {
			if (stageData.pointActive[i]) {
				// The front barrier sits 1700 units to +x when the point is active and 1700 to -x
				// when not. The back barrier likewise moves ±1700 in z on pointHidden.
				barrierFront[i].setOffsetX((stageData.points[i].x + 1700) / DIV);
				barrierFront[i].setOffsetY((stageData.points[i].y + 500) / DIV);
				barrierFront[i].setOffsetZ(stageData.points[i].z / DIV);
			} else {
				barrierFront[i].setOffsetX((stageData.points[i].x - 1700) / DIV);
				barrierFront[i].setOffsetY((stageData.points[i].y + 500) / DIV);
				barrierFront[i].setOffsetZ(stageData.points[i].z / DIV);
			}
			if (stageData.pointHidden[i]) {
				barrierBack[i].setOffsetX(stageData.points[i].x / DIV);
				barrierBack[i].setOffsetY((stageData.points[i].y + 500) / DIV);
				barrierBack[i].setOffsetZ((stageData.points[i].z + 1700) / DIV);
			} else {
				barrierBack[i].setOffsetX(stageData.points[i].x / DIV);
				barrierBack[i].setOffsetY((stageData.points[i].y + 500) / DIV);
				barrierBack[i].setOffsetZ((stageData.points[i].z - 1700) / DIV);
			}
		}

		beamModel.setOffsetX(game.level.playerStart.x / DIV);
		beamModel.setOffsetY(game.level.playerStart.y / DIV);
		beamModel.setOffsetZ(game.level.playerStart.z / DIV);

		// There is a single anchorCell, so when several checkpoints are active the last one in the
		// list sets its position.
		for (int i = 0; i < game.level.checkpointCount; i++) {
			if (stageData.actors[i].active) {
				anchorCell.setOffsetX(game.level.checkpoints[i].position.x / DIV);
				anchorCell.setOffsetY((game.level.checkpoints[i].position.y + 150) / DIV);
				anchorCell.setOffsetZ(game.level.checkpoints[i].position.z / DIV);
			}
		}
		for (int i = 0; i < game.level.zoneCount; i++) {
			// Link offsets replace the zone tile positions only after the stage has ended.
			if (game.level.zones[i].active && ended == true) {
				game.tileModels[game.level.zoneIndices[i]].setOffsetX(linkOffsets[i].x / DIV);
				game.tileModels[game.level.zoneIndices[i]].setOffsetY(linkOffsets[i].y / DIV);
				game.tileModels[game.level.zoneIndices[i]].setOffsetZ(linkOffsets[i].z / DIV);
			}
		}
		// cameraOffset is the vector from the camera to the player. With player (0,0,0) and offset
		// (0,500,-1000), the camera sits at (0,500,-1000) and the target vector is (0,-500,1000).
		if (miniMap == false && ended == false) {
			camera.setRotationX(0);
			camera.setRotationY(0);
			camera.setRotationZ(0);
			cameraPosition.x = playerPos.x + offsetX;
			cameraPosition.y = playerPos.y + offsetY;
			cameraPosition.z = playerPos.z + offsetZ;
			camera.setTranslationX(cameraPosition.x);
			camera.setTranslationY(cameraPosition.y);
			camera.setTranslationZ(cameraPosition.z);
			cameraOffset.x = playerPos.x - cameraPosition.x;
			cameraOffset.y = playerPos.y - cameraPosition.y;
			cameraOffset.z = playerPos.z - cameraPosition.z;
			camera.setTarget(cameraOffset);
		}
		// The overlay is rebuilt on every call, so hudOverlay must already be non-null whenever
		// markerCount is above zero.
		if (game.level.markerCount > 0) {
			hudOverlay.dispose();
			hudOverlay = null;
			if (miniMap) {
				hudOverlay = new PathScript(debugText, 1);
			} else {
				hudOverlay = new PathScript(debugText, 8);
			}
			for (int i = 0; i < game.level.markerCount; i++) {
				if (ended == true) {
					if (miniMap) {
						hudOverlay.setPosition(ballStartPos[i].x / 8, ballStartPos[i].y / 8, ballStartPos[i].z / 8, i);
					} else {
						hudOverlay.setPosition(ballStartPos[i].x, ballStartPos[i].y, ballStartPos[i].z, i);
					}

					hudOverlay.segments[i].order = depthOrder[i];
					hudOverlay.segments[i].depth = depthValues[i];
					hudOverlay.segments[i].flag = depthFlags[i];
				} else {
					// Before the end, stored marker positions and depths are multiplied by 8
					// whatever the scale.
					hudOverlay.setPosition(ballStartPos[i].x * 8, ballStartPos[i].y * 8, ballStartPos[i].z * 8, i);
					hudOverlay.segments[i].order = depthOrder[i];
					hudOverlay.segments[i].depth = depthValues[i] * 8;
					hudOverlay.segments[i].flag = depthFlags[i];
				}
			}


			updateActors();
		}

		// The first failing target stops the rest of this loop. The error is shown in statusText
		// with the tag " 2 ".
		try {
			for (int i = 0; i < stageData.targetCount; i++) {
				if (backDone[i] == true) {
					backSprites[i].setOffsetX(stageData.targets[i].x / DIV);
					backSprites[i].setOffsetY(stageData.targets[i].y / DIV);
					backSprites[i].setOffsetZ(stageData.targets[i].z / DIV);
				}
			}
		} catch (Exception e) {
			System.out.println("Exception in Points " + e.toString());
			game.statusText = " 2 " + e.toString();
		}

		for (int i = 0; i < game.level.doorCount; i++) {
			game.level.doors[i].setScale(miniMap);
		}

		for (int i = 0; i < game.level.liftCount; i++) {
			// Each lift has its own try, so one failure (tag " 3 ") does not stop the remaining
			// lifts.
			try {
				// A size with only a y extent gets its fan pushed 1000 units out along the lift
				// direction. Any other size is lifted vertically instead.
				if (game.level.liftSizes[i].x == 0 && game.level.liftSizes[i].z == 0 && game.level.liftSizes[i].y != 0) {
					if (game.level.liftDirections[i].x != 0) {
						if (game.level.liftDirections[i].x > 0) {
							fanModels[i].setOffsetX((game.level.lifts[i].position.x + 1000) / DIV);
							fanEffects[i].setOffsetX((game.level.lifts[i].position.x + 1000) / DIV);
						}
						fanModels[i].setOffsetY(game.level.lifts[i].position.y / DIV);
						fanEffects[i].setOffsetY(game.level.lifts[i].position.y / DIV);
						fanModels[i].setOffsetZ(game.level.lifts[i].position.z / DIV);
						fanEffects[i].setOffsetZ(game.level.lifts[i].position.z / DIV);
					} else {
						if (game.level.liftDirections[i].z != 0) {
							fanModels[i].setOffsetX(game.level.lifts[i].position.x / DIV);
							fanModels[i].setOffsetY(game.level.lifts[i].position.y / DIV);
							fanEffects[i].setOffsetX(game.level.lifts[i].position.x / DIV);
							fanEffects[i].setOffsetY(game.level.lifts[i].position.y / DIV);
							if (game.level.liftDirections[i].z < 0) {
								fanModels[i].setOffsetZ((game.level.lifts[i].position.z - 1000) / DIV);
								fanEffects[i].setOffsetZ((game.level.lifts[i].position.z - 1000) / DIV);
							} else {
								fanModels[i].setOffsetZ((game.level.lifts[i].position.z + 1000) / DIV);
								fanEffects[i].setOffsetZ((game.level.lifts[i].position.z + 1000) / DIV);
							}
						}
					}
				} else {
					fanModels[i].setOffsetX(game.level.lifts[i].position.x / DIV);
					fanModels[i].setOffsetZ(game.level.lifts[i].position.z / DIV);
					// The minimap adds 2000 before dividing, and full scale adds 1800. For y=400
					// that gives 300 and 2200.
					if (DIV == 8) {
						fanModels[i].setOffsetY((game.level.lifts[i].position.y + 2000) / 8);
						fanEffects[i].setOffsetY((game.level.lifts[i].position.y + 2000) / 8);
					} else {
						fanModels[i].setOffsetY(game.level.lifts[i].position.y + 1800);
						fanEffects[i].setOffsetY(game.level.lifts[i].position.y + 1800);
					}
					fanEffects[i].setOffsetX(game.level.lifts[i].position.x / DIV);
					fanEffects[i].setOffsetZ(game.level.lifts[i].position.z / DIV);
				}
			} catch (Exception e) {
				System.out.println("Exception in fans");
				game.statusText = " 3 " + e.toString();
			}
		}
	}


	/**
	 * Moves the camera against cameraVelocity for 15 calls, then clears cameraFollowing and
	 * re-arms the counter. For example, velocity y=10 shifts it by -150 in total.
	 */
	public void updateShake() {
		if (cameraDamping > 0) {
			cameraTarget.x = cameraTarget.x - cameraVelocity.x;
			cameraTarget.y = cameraTarget.y - cameraVelocity.y;
			cameraTarget.z = cameraTarget.z - cameraVelocity.z;
		}
		cameraDamping--;
		if (cameraDamping == 0) {
			cameraFollowing = false;
			cameraDamping = 15;
		}
		// The translation is applied on every call, even when no shift happens.
		camera.setTranslationX(cameraTarget.x);
		camera.setTranslationY(cameraTarget.y);
		camera.setTranslationZ(cameraTarget.z);
	}


	/**
	 * Runs in a 30-call cycle. On the call where attemptCount is 1, the camera snaps to the active
	 * actor's position and turns toward its angle, and the current direction is saved in
	 * comboCount.
	 */
	public void updateCamera() {
		int gc = 0;
		int crp = 0;

		// Maps angle 1024/2048/3072/0 to 0/270/180/90 degrees. Any other angle leaves crp at 0.
		switch (angle) {
			case 1024:
				crp = 0;
				break;
			case 2048:
				crp = 270;
				break;
			case 3072:
				crp = 180;
				break;
			case 0:
				crp = 90;
				break;
		}
		if (attemptCount == 1) {
			camera.setTranslationX(stageData.actors[activeGroup].position.x);
			camera.setTranslationY(stageData.actors[activeGroup].position.y);
			camera.setTranslationZ(stageData.actors[activeGroup].position.z);
			comboCount = direction;
			if (crp != stageData.actors[activeGroup].angle) {
				gc = stageData.actors[activeGroup].angle - crp;
				camera.setRotationY(gc);
				// Actor angles 0/90/180/270 set direction to 0/3072/2048/1024. Other angles leave
				// direction unchanged.
				switch (stageData.actors[activeGroup].angle) {
					case 0:
						direction = 0;
						break;
					case 90:
						direction = 3072;
						break;
					case 180:
						direction = 2048;
						break;
					case 270:
						direction = 1024;
						break;
				}
			}
			cameraPosition.x = camera.posX;
			cameraPosition.y = camera.posY;
			cameraPosition.z = camera.posZ;
		}
		attemptCount++;
		// after 30 frames the saved direction is restored
		if (attemptCount == 30) {
			attemptCount = 0;
			if (crp != stageData.actors[activeGroup].angle) {
				camera.setRotationY(-gc);
			}
			direction = comboCount;
		}
	}


	/**
	 * A three-step rise of 700, 350 and 150 (1200 per cycle), pushed to audioPlayer each step. A
	 * frameTick outside 0..2 does nothing.
	 */
	public void bobVertical() {
		switch (frameTick) {
			case 0:
				playerPos.y = playerPos.y + 700;
				audioPlayer.setPosition(playerPos);
				frameTick = 1;
				break;
			case 1:
				playerPos.y = playerPos.y + 350;
				audioPlayer.setPosition(playerPos);
				frameTick = 2;
				break;
			case 2:
				playerPos.y = playerPos.y + 150;
				audioPlayer.setPosition(playerPos);
				frameTick = 0;
				break;
		}
	}

	// offset from a, scaled by its clamped x/z size, chosen by the sign of b and the direction d (0..3)
	public Vector3D computeOffset(Vector3D a, Vector3D b, int d) {
		Vector3D greatest = new Vector3D(0, 0, 0);
		Vector3D result = new Vector3D(0, 0, 0);
		int offsetFactor = 1;
		// |a.x| and |a.z| are capped at 150. The common form 30 + n + n/2 gives 180 for n=100 and
		// 255 at the cap.
		int absX = Math.abs(a.x);
		if (absX > 150) absX = 150;
		int absZ = Math.abs(a.z);
		if (absZ > 150) absZ = 150;
		// A nonzero b.x takes precedence over b.z. Only these two branches set y to -30.
		if (b.x != 0) {
			if (b.x > 0) {
				if (d == 1) {
					result.x = offsetFactor * (30 + absX * 1 + absX / 2);
				} else if (d == 3) {
					result.x = offsetFactor * -(30 + absX);
				} else if (d == 0) {
					result.z = offsetFactor * (30 + absZ * 1 + absZ / 2);
				} else {
					result.z = offsetFactor * -(30 + absZ * 1 + absZ / 2);
				}
				result.y = -30;
			} else {
				if (d == 1) {
					result.x = offsetFactor * (absX + 30);
				} else if (d == 3) {
					result.x = offsetFactor * -(30 + absX * 1 + absX / 2);
				} else if (d == 0) {
					result.z = offsetFactor * (30 + absZ * 1 + absZ / 2);
				} else {
					result.z = offsetFactor * -(30 + absZ * 1 + absZ / 2);
				}
				result.y = -30;
			}
		} else if (b.z != 0) {
			if (b.z > 0) {
				if (d == 0) {
					result.z = offsetFactor * (30 + absZ * 1 + absZ / 2);
				} else if (d == 2) {
					result.z = offsetFactor * -(absZ + 10);
				} else if (d == 1) {
					result.x = offsetFactor * (absX * 1 + absX / 2 + 30);
				} else {
					result.x = offsetFactor * -(30 + absX * 1 + absX / 2);
				}
				result.y = -30;
			} else {
				if (d == 0) {
					result.z = offsetFactor * (absZ + 30);
				} else if (d == 2) {
					result.z = offsetFactor * -(30 + absZ * 1 + absZ / 2);
				} else if (d == 1) {
					result.x = offsetFactor * (absX * 1 + absX / 2 + 30);
				} else {
					result.x = offsetFactor * -(30 + absX * 1 + absX / 2);
				}
				result.y = -30;
			}
		} else {
			// When b has no x or z, the summed size is clamped to 50..200, giving 105..330. A d
			// outside 0..3 returns the zero vector.
			int total = absX + absZ;
			if (total < 50) total = 50;
			if (total > 200) total = 200;
			if (d == 0) {
				result.z = offsetFactor * (30 + total * 1 + total / 2);
			} else if (d == 1) {
				result.x = offsetFactor * (30 + total * 1 + total / 2);
			} else if (d == 2) {
				result.z = -offsetFactor * (30 + total * 1 + total / 2);
			} else if (d == 3) {
				result.x = -offsetFactor * (30 + total * 1 + total / 2);
			}
		}
		return result;
	}


}
