package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Image;
import template.Camera3D;
import template.FigureModel;
import template.MidiPlayer;
import template.RailTrack;
import template.StageData;

public class CrateSimulator implements Screen {
	boolean active = true;
	int checkpointIndex;
	int[] bgPixels;
	int heightOffset = 0;
	MidiPlayer hintBox = null;
	int cameraYaw;
	FigureModel[] barrierFront;
	FigureModel[] barrierBack;
	FigureModel cellCursor;
	Vehicle[] actors;
	boolean[] actorFlags;
	Vehicle ballCollider;
	Image bgImage;
	Image titleImage = null;
	Image arrowImage = null;
	Image buttonImage = null;
	Image hudGreenImage = null;
	Image blinkImage = null;
	Image cursorOnImage = null;
	Image overlayImage = null;
	boolean flag;
	boolean[] contactFlags;
	double maxRange = 5E06;
	MainCanvas game;
	public static Vector3D camPos;
	public static Vector3D cameraPosition;
	Vector3D tempPos;
	Vector3D playerPos = new Vector3D(0, 0, 0);
	Vector3D cameraDir;
	int[] angles;
	Vector3D[] anchors;
	int[] bumpCounts;
	int[] holdTimes;
	boolean[] activeFlags;
	Vector3D anchorPosition;
	int frontSpan;
	int checkpointIndex2;
	int backSpan;
	int cornerSpan;
	boolean[] crateActive;
	boolean[] visibleFlags;
	boolean[] armedFlags;
	public Texture ballTexture = null;
	public Texture redTexture = null;
	public Texture blarVTexture = null;
	public Texture blarTexture = null;
	public Texture errorMessage = null;
	public Texture sparkTexture = null;
	public Texture purpleTexture = null;
	int gravityTick;
	int countdown = 99;
	String statusText = "";
	int minutes;
	PhysicsBody audioPlayer;
	Vehicle[] aimTargets;
	MenuList hud;
	String[] labels;
	RailTrack bonusCounter;
	FigureModel[] cellsC;
	FigureModel[] ballSprites;
	boolean[] cellFlags;
	boolean[] fanSpinning;
	int stepIndex;
	int cursorIndex;
	public Util3D renderer;
	int drawDepth;
	Vector3D cameraOffset = new Vector3D(0, 0, 0);
	public int level = 0;
	Camera3D camera;
	Camera3D lightSource;
	AffineTrans affine = new AffineTrans();
	public Vector3D ballPos;
	public StageData stageData;
	Vector3D[] normalsA;
	Vector3D[] deltas;
	Vector3D[] ballStartPos;
	int[] depthValues;
	int[] depthOrder;
	boolean[] depthFlags;
	String debugText;
	PathScript hudOverlay;
	Vehicle ballBounds;
	FigureModel ballModel;
	Level dataReader = new Level();
	int activeGroup = 0;
	int frameTick = 0;
	FigureModel[] ballShadows;
	FigureModel[] backNodes;
	FigureModel[] cellsG;
	boolean[] barrierPassed;
	FigureModel anchorCell;
	public Vector3D[] linkOffsets;
	public boolean[] projectedFlags;
	public int[] projectedIndex;
	public boolean release;
	int[] railTimers;
	ParticleEmitter[] animators;
	ParticleEmitter buttonA;
	ParticleEmitter buttonB;
	ParticleEmitter animOpen;
	ParticleEmitter animClose;
	ParticleEmitter animHit;
	ParticleEmitter animDone;
	ParticleEmitter buttonG;
	Vehicle[] doorProbes;
	boolean flashing;
	FigureModel[] backSprites;
	Vehicle[] backEffects;
	boolean[] backFlags;
	boolean[] backDone;
	boolean dead;

	// Frees the level's resources; each stage is guarded on its own so a failure does not skip the rest.
	public void release2() {
		try {
			game.inGame = false;
			renderer = null;
			cameraOffset = null;
			bgImage = null;
			statusText = null;
			ballTexture.dispose();
			ballTexture = null;
			redTexture.dispose();
			redTexture = null;
			// The two lift textures exist only when the level has lifts, so they are disposed
			// under the same condition.
			if (game.level.liftCount > 0) {
				blarVTexture.dispose();
				blarVTexture = null;
				blarTexture.dispose();
				blarTexture = null;
			}
			errorMessage.dispose();
			errorMessage = null;
			sparkTexture.dispose();
			sparkTexture = null;
			purpleTexture.dispose();
			purpleTexture = null;
			camera.release();
			camera = null;
			if (hintBox != null) {
				hintBox.close();
				hintBox = null;
			}
			buttonImage = null;
			hudGreenImage = null;
			blinkImage = null;
			cursorOnImage = null;
			if (arrowImage != null) {
				arrowImage = null;
			}
			affine = null;
			cameraPosition = null;
			camPos = null;
			tempPos = null;
			playerPos = null;
			anchorPosition = null;
			for (int i = 0; i < stageData.pointCount; i++) {
				barrierFront[i].release();
				barrierFront[i] = null;
				barrierBack[i].release();
				barrierBack[i] = null;
			}
			barrierFront = null;
			barrierBack = null;
			actorFlags = null;
			ballCollider.clear();
			ballCollider = null;
			cellCursor.release();
			cellCursor = null;
			contactFlags = null;
			for (int i = 0; i < game.level.switchCount; i++) {
				anchors[i] = null;
			}
			anchors = null;
			angles = null;
			bumpCounts = null;
			cameraDir = null;
			holdTimes = null;
			armedFlags = null;
			for (int i = 0; i < 6; i++) {
				labels[i] = null;
			}
			labels = null;
			hud.release();
			hud = null;
			bgPixels = null;
			if (game.level.pathCount > 0) {
				debugText = null;
				hudOverlay.dispose();
				hudOverlay = null;
				for (int i = 0; i < game.level.pathCount; i++) {
					normalsA[i] = null;
					deltas[i] = null;
					ballStartPos[i] = null;
				}
				normalsA = null;
				deltas = null;
				ballStartPos = null;
				depthValues = null;
				depthOrder = null;
				depthFlags = null;
			}
			activeFlags = null;
			visibleFlags = null;
			crateActive = null;
			// How many aim targets there are depends on the level: three on level 22, one on
			// levels 24 and 6, and none elsewhere.
			if (level == 22) {
				aimTargets[0].clear();
				aimTargets[0] = null;
				aimTargets[1].clear();
				aimTargets[1] = null;
				aimTargets[2].clear();
				aimTargets[2] = null;
			} else if (level == 24 || level == 6) {
				aimTargets[0].clear();
				aimTargets[0] = null;
			}
			aimTargets = null;
			for (int i = 0; i < game.level.zoneCount; i++) {
				linkOffsets[i] = null;
				game.level.zones[i].release();
			}
			linkOffsets = null;
			projectedFlags = null;
			projectedIndex = null;
			railTimers = null;
			ballPos = null;
			ballBounds.clear();
			ballBounds = null;
		} catch (Exception e) {
			System.out.println("Exception in Destroy 1" + e.toString());
			game.statusText = " 22 " + e.toString();
			e.printStackTrace();
		}
		// A rail track is created only on some levels, so it may be null here. The physics body is
		// taken off the slope before the track is reset.
		try {
			if (bonusCounter != null) {
				audioPlayer.setOnSlope(false);
				bonusCounter.reset();
				bonusCounter.release();
				bonusCounter = null;
			}
		} catch (Exception e) {
			System.out.println("Exception in Destroy2" + e.toString());
			game.statusText = " 23 " + e.toString();
		}
		// This block runs even if an earlier one failed, so a bad texture or model does not keep
		// the audio body and the per-lift emitters from being freed.
		try {
			audioPlayer.release();
			audioPlayer = null;
			dataReader.destroy();
			dataReader = null;
			ballModel.release();
			ballModel = null;
			for (int i = 0; i < game.level.liftCount; i++) {
				cellsC[i].release();
				cellsC[i] = null;
				ballSprites[i].release();
				ballSprites[i] = null;
				animators[i].dispose();
				animators[i] = null;
			}
			cellFlags = null;
			cellsC = null;
			ballSprites = null;
			fanSpinning = null;
			animators = null;
			buttonG.dispose();
			buttonG = null;
			buttonA.dispose();
			buttonB.dispose();
			animOpen.dispose();
			buttonA = null;
			buttonB = null;
			animOpen = null;
			animClose.dispose();
			animHit.dispose();
			animDone.dispose();
			animClose = null;
			animHit = null;
			animDone = null;
			for (int i = 0; i < stageData.spawnCount; i++) {
				doorProbes[i].clear();
				doorProbes[i] = null;
			}
			doorProbes = null;
			// These loops read their counts from stageData, which is cleared in the next block, so
			// this block must run first.
			for (int i = 0; i < stageData.pointCount; i++) {
				actors[i].clear();
				actors[i] = null;
			}
			actors = null;
		} catch (Exception e) {
			System.out.println("Exception in Destroy 3" + e.toString());
			game.statusText = " 24 " + e.toString();
			e.printStackTrace();
		}
		try {
			for (int i = 0; i < stageData.targetCount; i++) {
				backSprites[i].release();
				backSprites[i] = null;
				backEffects[i].clear();
				backEffects[i] = null;
			}
			backSprites = null;
			backEffects = null;
			backFlags = null;
			backDone = null;
			// stageData is released only after every loop that reads its point, spawn and target
			// counts.
			stageData.release(level);
			stageData = null;
		} catch (Exception e) {
			System.out.println("Exception in Destroy 4" + e.toString());
			game.statusText = " 25 " + e.toString();
		}
		try {
			for (int i = 0; i < game.level.leverCount; i++) {
				game.level.levers[i].dispose();
				game.level.levers[i] = null;
			}
			game.level.levers = null;
			for (int i = 0; i < game.level.switchCount; i++) {
				game.level.switches[i].dispose();
				game.level.switches[i] = null;
			}
			game.level.switches = null;
			for (int i = 0; i < game.level.doorCount; i++) {
				ballShadows[i].release();
				backNodes[i].release();
				ballShadows[i] = null;
				backNodes[i] = null;
				game.level.doors[i].dispose();
				game.level.doors[i] = null;
			}
			ballShadows = null;
			backNodes = null;
			game.level.doors = null;
			for (int i = 0; i < game.level.boxCount; i++) {
				game.level.boxes[i].dispose();
				game.level.boxes[i] = null;
			}
			game.level.boxes = null;
			for (int i = 0; i < game.level.liftCount; i++) {
				game.level.lifts[i].dispose();
				game.level.lifts[i] = null;
			}
			game.level.lifts = null;
			for (int i = 0; i < game.level.launchpadCount; i++) {
				game.level.launchpads[i].dispose();
				game.level.launchpads[i] = null;
			}
			game.level.launchpads = null;
			for (int i = 0; i < game.level.checkpointCount; i++) {
				game.level.checkpoints[i].dispose();
				game.level.checkpoints[i] = null;
				cellsG[i].release();
				cellsG[i] = null;
			}
			anchorCell.release();
			anchorCell = null;
			game.level.checkpoints = null;
			cellsG = null;
			barrierPassed = null;
			game.level.playerStart = null;
			game.ballModels[0].release();
			game.ballModels[0] = null;
			game.ballModels[1].release();
			game.ballModels[1] = null;
			game.ballModels = null;
		} catch (Exception e) {
			System.out.println("Exception in Destroy 5" + e.toString());
			game.statusText = " 26 " + e.toString();
		}
		try {
			for (int i = 0; i < game.level.objectCount; i++) {
				game.tileModels[i].release();
				game.tileModels[i] = null;
			}
			game.tileModels = null;
			// game.level is cleared last because every earlier block reads its counts and arrays.
			game.level = null;
			System.gc();
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			System.out.println("Exception in Destroy 6" + e.toString());
			game.statusText = " 27 " + e.toString();
			e.printStackTrace();
		}
	}

	// Moves the x and z of both camera vectors one step toward zero.
	public void reduceOffsets() {
		// Each call moves x and z by 1024, and y is left alone. Only multiples of 1024 land on
		// zero; other values swap sign each call, for example 500, then -524, then 500.
		if (cameraPosition.getZ() > 0)
			cameraPosition.setZ(cameraPosition.getZ() - 1024);
		else if (cameraPosition.getZ() < 0)
			cameraPosition.setZ(cameraPosition.getZ() + 1024);
		if (cameraPosition.getX() > 0)
			cameraPosition.setX(cameraPosition.getX() - 1024);
		else if (cameraPosition.getX() < 0)
			cameraPosition.setX(cameraPosition.getX() + 1024);
		if (camPos.getZ() > 0)
			camPos.setZ(camPos.getZ() - 1024);
		else if (camPos.getZ() < 0)
			camPos.setZ(camPos.getZ() + 1024);
		if (camPos.getX() > 0)
			camPos.setX(camPos.getX() - 1024);
		else if (camPos.getX() < 0)
			camPos.setX(camPos.getX() + 1024);
	}

	public void initLevel() {
		// These spans are reset on every level start, so values from the previous level never
		// carry over.
		frontSpan = 3500;
		checkpointIndex2 = 3500;
		backSpan = 18000;
		cornerSpan = 20000;
		this.ballPos = new Vector3D(0, 0, 0);
		// The ball starts 1000 above the first stored position. Its x and z stay at 0 except on
		// levels 13, 14 and 15.
		ballPos.y = game.level.positions[0].y + 1000;
		switch (level) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				// A rail track is built only on levels 4, 7, 11, 13, 23 and 26. An existing one is
				// reused, not rebuilt.
				if (bonusCounter == null)
					bonusCounter = new RailTrack(level, game.level);
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				if (bonusCounter == null)
					bonusCounter = new RailTrack(level, game.level);
				break;
			case 8:
				break;
			case 9:
				break;
			case 10:
				break;
			case 11:
				if (bonusCounter == null)
					bonusCounter = new RailTrack(level, game.level);
				break;
			case 12:
				break;
			case 13:
				ballPos.z = game.level.positions[0].z + 30;
				if (bonusCounter == null)
					bonusCounter = new RailTrack(level, game.level);
				break;
			case 14:
				ballPos.x = game.level.positions[0].x;
				ballPos.y = game.level.positions[0].y + 1000;
				ballPos.z = game.level.positions[0].z;
				break;
			case 15:
				ballPos.x = game.level.positions[1].x;
				ballPos.y = game.level.positions[1].y + 1000;
				ballPos.z = game.level.positions[1].z + 2500;
				break;
			case 16:
				break;
			case 17:
				break;
			case 18:
				break;
			case 19:
				break;
			case 20:
				break;
			case 21:
				break;
			case 22:
				break;
			case 23:
				if (bonusCounter == null)
					bonusCounter = new RailTrack(level, game.level);
				break;
			case 24:
				break;
			case 25:
				break;
			case 26:
				if (bonusCounter == null)
					bonusCounter = new RailTrack(level, game.level);
				break;
		}
	}

	public void updateAngles() {
		for (int i = 0; i < game.level.switchCount; i++) {
			if (crateActive[i]) {
				// The angle from before this step is kept, then the new one is computed.
				bumpCounts[i] = angles[i];
				Vector3D vector = new Vector3D();
				copyVector(vector, game.level.switches[i].body.velocity);
				// Only horizontal speed turns the crate, scaled down by 10. For example, velocity
				// x=300 and z=400 becomes 30 and 40, magnitude 50, then 200 after the ×4 mod 360,
				// so the angle advances by 100.
				vector.y = 0;
				vector.x /= 10;
				vector.z /= 10;
				int mag = (int) Math.sqrt(vector.x * vector.x + vector.y * vector.y + vector.z * vector.z);
				mag = mag * 4 % 360;
				angles[i] += mag / 2;
				angles[i] %= 360;
				copyVector(anchors[i], game.level.switches[i].body.facing);
			}
		}
	}

	public void updateDescent() {
		for (int i = 0; i < game.level.zoneCount; i++) {
			// The timer wraps before the 20 is added, so the value passed as a rotation can reach
			// 379.
			railTimers[i] %= 360;
			if (game.level.zones[i].triggered) {
				railTimers[i] += 20;
				// The bands are measured below the zone's base position. Because each check sees
				// the y already lowered by earlier steps in the same call, one call can drop the
				// block by 600 or more.
				if (linkOffsets[i].y <= game.level.positions[game.level.zoneIndices[i]].y - 1500
						&& linkOffsets[i].y > game.level.positions[game.level.zoneIndices[i]].y - 3000) {
					game.tileModels[game.level.zoneIndices[i]].setRotationX(railTimers[i]);
					linkOffsets[i].y -= 300;
					game.tileModels[game.level.zoneIndices[i]].setOffsetY(linkOffsets[i].y);
				}
				if (linkOffsets[i].y > game.level.positions[game.level.zoneIndices[i]].y - 4500 && linkOffsets[i].y <= game.level.positions[game.level.zoneIndices[i]].y - 3000) {
					game.tileModels[game.level.zoneIndices[i]].setRotationX(railTimers[i]);
					linkOffsets[i].y -= 300;
					game.tileModels[game.level.zoneIndices[i]].setOffsetY(linkOffsets[i].y);
				}
				if (linkOffsets[i].y > game.level.positions[game.level.zoneIndices[i]].y - 30000 && linkOffsets[i].y <= game.level.positions[game.level.zoneIndices[i]].y - 4500) {
					linkOffsets[i].y -= 450;
					game.tileModels[game.level.zoneIndices[i]].setOffsetY(linkOffsets[i].y);
				}
				// The fall stops once the block is 30000 below its base. The projected flag is
				// cleared at that point and y no longer changes.
				if (linkOffsets[i].y <= game.level.positions[game.level.zoneIndices[i]].y - 30000)
					projectedFlags[i] = false;
				else {
					game.tileModels[game.level.zoneIndices[i]].setRotationX(-20);
					linkOffsets[i].y -= 300;
					game.tileModels[game.level.zoneIndices[i]].setOffsetY(linkOffsets[i].y);
				}
			}
		}
	}

	public void applyTriggers() {
		for (int i = 0; i < stageData.spawnCount; i++) {
			// Each probe pushes the ball, every switch body and every lever body that overlaps it.
			// Nothing prevents several probes from pushing the same body in one frame.
			if (doorProbes[i].intersectsBox(ballBounds))
				audioPlayer.push(doorProbes[i].computeRepulsion(ballBounds, audioPlayer.velocity));
			for (int n = 0; n < game.level.switchCount; n++) {
				if (doorProbes[i].intersectsBox(game.level.switches[n].hitbox))
					game.level.switches[n].body.push(doorProbes[i].computeRepulsion(game.level.switches[n].hitbox, game.level.switches[n].body.velocity));
			}
			for (int n = 0; n < game.level.leverCount; n++) {
				if (doorProbes[i].intersectsBox(game.level.levers[n].hitbox))
					game.level.levers[n].body.push(doorProbes[i].computeRepulsion(game.level.levers[n].hitbox, game.level.levers[n].body.velocity));
			}
		}
	}

	public void applyBonuses() {
		for (int i = 0; i < stageData.pointCount; i++) {
			// Actors only react to boxes on their side and use a chase push instead of a
			// repulsion.
			if (actors[i].intersectsBoxOnSide(ballBounds))
				audioPlayer.push(actors[i].computeChase(ballBounds, audioPlayer.velocity));
			for (int n = 0; n < game.level.switchCount; n++) {
				if (actors[i].intersectsBoxOnSide(game.level.switches[n].hitbox))
					game.level.switches[n].body.push(actors[i].computeChase(game.level.switches[n].hitbox, game.level.switches[n].body.velocity));
			}
			for (int n = 0; n < game.level.leverCount; n++) {
				if (actors[i].intersectsBoxOnSide(game.level.levers[n].hitbox))
					game.level.levers[n].body.push(actors[i].computeChase(game.level.levers[n].hitbox, game.level.levers[n].body.velocity));
			}
		}
	}

	public void applyCollision() {
		if (ballCollider.intersectsInLane(ballBounds))
			audioPlayer.push(ballCollider.computeChase(ballBounds, audioPlayer.velocity));
	}

	public void checkHits() {
		for (int i = 0; i < stageData.targetCount; i++) {
			// A target fires only while it is flagged and not yet done. Clearing backDone below
			// makes each target fire once until something sets it again.
			if (backFlags[i] && backDone[i] && backEffects[i].intersectsBox(ballBounds)) {
				// The hit sound plays only in medium mode. The playing flag is set around play()
				// and then cleared.
				if (game.mediumMode) {
					game.sounds[0].setPlaying(true);
					game.sounds[0].play();
					game.sounds[0].setPlaying(false);
				}
				buttonA.selectTexture(false);
				buttonA.emit(backEffects[i].position);
				buttonB.selectTexture(false);
				buttonB.emit(backEffects[i].position);
				animOpen.selectTexture(false);
				animOpen.emit(backEffects[i].position);
				flashing = true;
				backDone[i] = false;
			}
		}
	}

	public void updateTimer() {
		// gravityTick counts milliseconds; each 1500 ms costs one unit of minutes.
		gravityTick += game.deltaMillis;
		// countdown runs from 100 down toward 0 over the period. For example, 750 ms gives 50.
		countdown = 100 - gravityTick * 100 / 1500;

		// Readings of 7 or less show as 0. That happens from about 1395 ms on.
		if (countdown <= 7)
			countdown = 0;
		if (gravityTick > 1500) {
			// The overflow past 1500 is kept, so time is not lost between periods. Only one period
			// is taken per call, even if deltaMillis is larger.
			gravityTick -= 1500;
			minutes--;
			countdown = 99;
		}
		// The player is dead only when minutes goes below zero, so a value of 0 still allows one
		// full period.
		if (minutes < 0) {
			dead = true;
		}
	}
}
