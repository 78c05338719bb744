package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * The playing scene of one level: input, menus, respawn, goal and lift sequence, scripted
 * flythrough and per-frame updates of level objects.
 */
public class CrateSimulator implements Scene {
	boolean launchLocked;
	boolean liftStarted;
	boolean hintsDisabled = false;
	int liftFrame = 0;
	int liftHeight = 0;
	int liftOffset = 0;
	int bonusTime = 0;
	long score = 0L;
	boolean goalTimedOut = false;
	boolean bannerDone = true;
	int bannerY;
	int bannerState;
	boolean liftReady = false;
	boolean fallHandled = false;
	boolean pathClear = true;
	int menuIndex;
	int groundY = 0;
	int goalCounter = 0;
	int spin;
	boolean moved = false;
	boolean paused;
	boolean pauseRequested;
	boolean optionsOpen;
	boolean quitConfirm;
	int stepSize = 5;
	int heightOffset = 0;
	int messageTicks = 0;
	int hintTicks = 0;
	template.MidiPlayer music = null;
	int cameraYaw;
	template.FigureModel shadow;
	boolean[] itemFlags;
	BoundingBox goalBox;
	Image hudImage;
	Image titleImage = null;
	Image arrowImage = null;
	Image iconImage = null;
	Image bannerImage = null;
	Image overlayImage = null;
	boolean highScore = false;
	boolean steerForward;
	boolean steerBack;
	boolean steerLeft;
	boolean steerRight;
	/**
	 * green lights
	 */
	boolean[] lightsOn;
	/**
	 * Sentinel larger than any respawn distance. It is reset after each respawn.
	 */
	double nearestDistance = 5E06;
	Image snapshot = null;
	public boolean snapshotTaken = false;
	/**
	 * -1 means not measured yet, so the centering test "!= 0" passes until the ball is first
	 * measured in the goal.
	 */
	int alignDx = -1;
	int alignDy = -1;
	int alignDz = -1;
	/**
	 * app manager ref
	 */
	MainCanvas game;
	public boolean rewardGiven;
	public boolean falling = false;
	/**
	 * Vertical speed below which an airborne ball counts as falling. It is restored to -137 on
	 * respawn.
	 */
	public int fallThreshold = -137;
	Vector3D cameraStart;
	int slopeX;
	int slopeZ;
	boolean yawLocked;
	Vector3D playerPos = new Vector3D(0, 0, 0);
	float speedScale;
	int rollAngle;
	Vector3D cameraDir;
	int[] padRoll;
	Vector3D[] padAxes;
	int[] padRollOffset;
	int[] padTimers;
	boolean tutorialActive = false;
	boolean firstHit = true;
	boolean[] objectVisible;
	Vector3D anchor;
	int bonusPoints;
	int bonusLimit;
	boolean[] padActive;
	boolean[] crateActive;
	boolean[] crateLanded;
	public Texture floorTexture = null;
	public Texture wallTexture = null;
	public Texture skyTexture = null;
	int bonusTicks;
	/**
	 * timer
	 */
	int countdown = 99;
	int triesLeft;
	int attemptsUsed = 0;
	float maxTries;
	Body ball;
	BoundingBox[] forceZones;
	MenuList pauseMenu;
	String[] labels;
	static boolean debugMode = false;
	template.RailTrack guide;
	public static int guideCount;
	template.FigureModel[] extraModels;
	boolean[] lightFlags;
	boolean inGoal;
	int goalTime;
	int boostTime = 0;
	boolean checkpointHit;
	boolean crateFell;
	boolean padFell;
	int cameraOffsetX;
	int cameraOffsetZ;
	int cameraOffsetY;
	int ballLight = 128;
	int heading;
	public static int syncStamp;
	int syncSnapshot;
	int hudOffset;
	public int level = 0;
	int pageIndex;
	int controlMode;
	boolean cameraReset;
	template.Camera3D camera;
	template.Camera3D freeCamera;
	boolean freeCameraMode = false;
	AffineTrans viewTrans = new AffineTrans();
	public template.StageData stage;
	Vector3D[] startPositions;
	Vector3D[] actorPositions;
	int[] actorStates;
	int[] actorTypes;
	boolean[] actorFlags;
	String message;
	ActorSet actors;
	BoundingBox ballBox;
	boolean scoreSaved = false;
	template.FigureModel liftModel;
	Physics physics = new Physics();
	int tick = 0;
	int introStep = 0;
	int fallStep = 0;
	template.FigureModel[] doorShadows;
	boolean[] doorFlags;
	public Vector3D[] switchPositions;
	public boolean[] switchActive;
	public int[] switchTimers;
	public boolean onSolidGround;
	int[] switchHold;
	public int doorStep;
	public boolean blinkLights;
	public int blinkTick;
	public int flashTick;
	int ballType;
	Effect[] lightEffects;
	Effect fallEffect;
	Effect checkpointGlow;
	Effect checkpointRing;
	Effect checkpointSpark;
	Effect liftEffect;
	template.BSplineCurve script;
	boolean scriptPlaying;
	int scriptFrame;
	boolean[] targetFlags;
	int bonusCount = 0;
	boolean gameOver;
	public Vector3D cameraTarget = new Vector3D(0, 0, 0);
	public Vector3D cameraPos = new Vector3D(0, 0, 0);
	public Vector3D cameraVelocity = new Vector3D(0, 0, 0);
	int cameraDamping = 15;
	boolean cameraFollowing = false;

	/**
	 * One frame. Stages return early, so the order of the checks decides which mode handles the
	 * frame. An out-of-memory error skips the rest of the frame, but the camera and ball transform
	 * still run.
	 */
	public void update() {
		try {
			// For the first 100 ticks only the startup runs. All 20 key states are cleared so
			// presses then do not reach play.
			if (MainCanvas.playTicks < 101) {
				this.updateStartup();
				for (int i = 0; i < 20; i++) {
					this.game.keyStates[i] = false;
				}
				return;
			}
			// By operator precedence, pauseRequested alone opens the pause menu. The key test
			// needs every other condition: not paused, goalTime below 1000, not confirming quit,
			// ball no lower than floorY - 12000, no free camera, not game over and lift idle.
			if (this.game.isKeyDown(MainCanvas.keyBack) && !this.paused && this.goalTime < 1000 && !this.quitConfirm
					&& this.playerPos.y >= this.game.level.floorY - 12000 && !this.freeCameraMode && !this.gameOver
					&& this.liftFrame <= 0 || this.pauseRequested) {
				this.pauseMenu.reset();
				this.pauseRequested = false;
				this.paused = true;
				if (this.game.soundOn) {
					this.pauseMenu.mode = 0;
				} else {
					this.pauseMenu.mode = 1;
				}
				if (this.game.musicOn && !this.game.effectsOn) {
					this.music.stop();
					this.music.close();
				}
				this.game.keyStates[MainCanvas.keyBack] = false;
			}
			// pause menu
			if (this.paused && !this.optionsOpen && this.playerPos.y >= this.game.level.floorY - 13000
					&& this.goalTime < 1000 && !this.gameOver) {
				boolean anyLightOn = false;
				for (int i = 0; i < this.game.level.lightCount; i++) {
					if (this.lightsOn[i]) {
						anyLightOn = true;
					}
				}
				if (this.goalTime <= 0 && this.liftFrame <= 0 && (this.ball.onGround || anyLightOn || this.ball.sunk)
						&& this.onSolidGround) {
					// The longer menu, with two more entries, is offered only when the ball is
					// idle before the goal and the lift, and is resting, lit or sunk on solid
					// ground. Otherwise only the first three entries are selectable.
					this.pauseMenu.setItemCount(this.pauseMenu.items.length + 2);
				} else {
					this.pauseMenu.setItemCount(3);
				}
				if (this.game.isKeyDown(MainCanvas.keyUp)) {
					this.pauseMenu.moveUp();
					this.game.keyStates[MainCanvas.keyUp] = false;
					// Each menu key is consumed and ends the update, so one action happens per
					// frame.
					return;
				}
				if (this.game.isKeyDown(MainCanvas.keyDown)) {
					this.pauseMenu.moveDown();
					this.game.keyStates[MainCanvas.keyDown] = false;
					return;
				}
				if (!this.game.isKeyDown(MainCanvas.keyFire) && !this.game.isKeyDown(MainCanvas.keySoftLeft)) {
					return;
				}
				this.game.keyStates[MainCanvas.keyFire] = false;
				this.game.keyStates[MainCanvas.keySoftLeft] = false;
				switch (this.pauseMenu.getSelected()) {
				case 0:
					this.paused = false;
					if (this.game.musicOn && !this.game.effectsOn) {
						this.game.stopSounds();
						this.music = new template.MidiPlayer(this.game.musicData);
						this.music.setLoopCount(-1);
						this.music.setPlaying(true);
						this.music.play();
					}
					this.game.setActive(true);
					return;
				case 1:
					if (this.game.musicOn) {
						this.game.audioMode = 0;
					} else if (this.game.effectsOn) {
						this.game.audioMode = 1;
					} else if (!this.game.musicOn && !this.game.effectsOn) {
						this.game.audioMode = 2;
					}
					this.optionsOpen = true;
					this.game.optionsMenu.reset();
					return;
				case 2:
					if (this.pauseMenu.mode == 0) {
						this.game.soundOn = false;
						this.pauseMenu.mode = 1;
						return;
					}
					if (this.pauseMenu.mode == 1) {
						this.game.soundOn = true;
						this.pauseMenu.mode = 0;
					}
					return;
				case 3: {
					// free camera replay of the level script
					this.freeCameraMode = true;
					this.freeCamera = new template.Camera3D(new Vector3D(0, 0, 500), new Vector3D(0, 0, -500),
							new Vector3D(0, 4096, 0));
					for (int i = 0; i < this.game.level.actorCount; i++) {
						this.actorPositions[i].x = this.actors.actors[i].position.x;
						this.actorPositions[i].y = this.actors.actors[i].position.y;
						this.actorPositions[i].z = this.actors.actors[i].position.z;
						this.actorTypes[i] = this.actors.actors[i].type;
						this.actorStates[i] = this.actors.actors[i].state;
						this.actorFlags[i] = this.actors.actors[i].active;
					}
					for (int i = 0; i < Level.objectCount; i++) {
						this.objectVisible[i] = true;
					}
					for (int i = 0; i < this.stage.targetCount; i++) {
						this.targetFlags[i] = true;
					}
					for (int i = 0; i < this.game.level.lightCount; i++) {
						this.lightFlags[i] = true;
					}
					for (int i = 0; i < this.stage.itemCount; i++) {
						this.itemFlags[i] = true;
					}
					// The script file name is built from the level, for example level 3 loads
					// "/BSScript3.dat".
					String fileName = new String();
					try {
						fileName = "/" + "BSScript" + this.level + ".dat";
						this.script = new template.BSplineCurve();
						this.script.load(fileName);
					} catch (Exception e) {
						System.out.println("Exception Game : No Scripted File Found");
						this.scriptPlaying = false;
						this.game.statusText = " G7 " + e.toString();
					}
					this.setCinematic(true);
					this.scriptPlaying = true;
					this.paused = false;
					return;
				}
				case 4:
					this.game.musicNames = new String[5];
					for (int i = 0; i < this.game.musicNames.length; i++) {
						// Music names come from string ids 127 to 131.
						this.game.musicNames[i] = FileStore.getString(i + 127);
					}
					this.game.activeMenu = new MenuList(this.game.musicNames, this.game.insideImage, FileStore.getString(24),
							"", 40, 5, 5, "/arrowUp.png", "/arrowDn.png", false, 5, 15);
					this.game.activeMenu.cursorImage = this.game.textFieldImage;
					this.game.activeMenu.scrollBar = this.game.greenBall;
					this.game.activeMenu.scrollKnob = this.game.greenLight;
					this.game.activeMenu.scrollArrow = this.game.redLight;
					this.game.stopMusic();
					this.game.musicPending = true;
					this.game.activeMenu.setCursor(this.game.trackIndex);
					this.game.musicTracks[this.game.trackIndex].setPlaying(true);
					this.game.musicTracks[this.game.trackIndex].play();
					this.game.state = 17;
					return;
				case 5:
					this.paused = false;
					this.game.keyStates[MainCanvas.keyBack] = false;
					this.quitConfirm = true;
					return;
				default:
					return;
				}
			}
			// Reached when the pause menu was not handled. Any state that blocks the menu (deep
			// fall, goal time, game over) clears paused here.
			this.paused = false;
			// options menu
			if (this.optionsOpen) {
				if (this.game.isKeyDown(MainCanvas.keyUp)) {
					this.game.optionsMenu.moveUp();
					this.game.keyStates[MainCanvas.keyUp] = false;
					this.game.keyStates[MainCanvas.keyFire] = false;
					this.game.keyStates[MainCanvas.keySoftLeft] = false;
				} else if (this.game.isKeyDown(MainCanvas.keyDown)) {
					this.game.optionsMenu.moveDown();
					this.game.keyStates[MainCanvas.keyDown] = false;
					this.game.keyStates[MainCanvas.keyFire] = false;
					this.game.keyStates[MainCanvas.keySoftLeft] = false;
				}
				switch (this.game.optionsMenu.getSelected()) {
				case 0:
					if (this.game.isKeyDown(MainCanvas.keyLeft)) {
						// audioMode cycles 0-2, wrapping both ways: 0 is music only, 1 is effects
						// only, 2 is neither.
						this.game.audioMode--;
						if (this.game.audioMode < 0) {
							this.game.audioMode = 2;
						}
						if (this.game.audioMode == 0) {
							this.game.effectsOn = false;
							this.game.musicOn = true;
						} else if (this.game.audioMode == 1) {
							this.game.effectsOn = true;
							this.game.musicOn = false;
						} else if (this.game.audioMode == 2) {
							this.game.effectsOn = false;
							this.game.musicOn = false;
						}
						this.game.keyStates[MainCanvas.keyLeft] = false;
						return;
					}
					if (this.game.isKeyDown(MainCanvas.keyRight)) {
						this.game.audioMode++;
						if (this.game.audioMode > 2) {
							this.game.audioMode = 0;
						}
						if (this.game.audioMode == 0) {
							this.game.effectsOn = false;
							this.game.musicOn = true;
						} else if (this.game.audioMode == 1) {
							this.game.effectsOn = true;
							this.game.musicOn = false;
						} else if (this.game.audioMode == 2) {
							this.game.effectsOn = false;
							this.game.musicOn = false;
						}
						this.game.keyStates[MainCanvas.keyRight] = false;
						return;
					}
					if (!this.game.isKeyDown(MainCanvas.keySoftLeft) && !this.game.isKeyDown(MainCanvas.keyFire)) {
						return;
					}
					this.game.keyStates[MainCanvas.keyFire] = false;
					this.game.keyStates[MainCanvas.keySoftLeft] = false;
					return;
				case 1:
					if (!this.game.isKeyDown(MainCanvas.keySoftLeft) && !this.game.isKeyDown(MainCanvas.keyFire)) {
						return;
					}
					this.optionsOpen = false;
					this.paused = true;
					this.game.keyStates[MainCanvas.keyFire] = false;
					this.game.keyStates[MainCanvas.keySoftLeft] = false;
					return;
				default:
					return;
				}
			}
			// the first key press of an attempt uses up a try
			if (!this.moved && !this.paused) {
				if (this.game.keyStates[MainCanvas.key2] || this.game.keyStates[MainCanvas.key4]
						|| this.game.keyStates[MainCanvas.key6] || this.game.keyStates[MainCanvas.key8]
						|| this.game.keyStates[MainCanvas.key5] || this.game.keyStates[MainCanvas.keyLeft]
						|| this.game.keyStates[MainCanvas.keyRight] || this.game.keyStates[MainCanvas.keyDown]
						|| this.game.keyStates[MainCanvas.keyUp] || this.game.keyStates[MainCanvas.keySoftLeft]) {
					this.moved = true;
					this.triesLeft--;
				}
			}
			if (this.highScore && this.liftFrame > 50) {
				// high score name entry
				if (this.game.isKeyDown(MainCanvas.keyDown)) {
					this.game.playerName = this.game.playerName.substring(0, this.game.nameCursor)
							+ (char) (65 + (this.game.playerName.charAt(this.game.nameCursor) - 1 + 26 - 65) % 26)
							+ this.game.playerName.substring(this.game.nameCursor + 1);
					this.game.keyStates[MainCanvas.keyDown] = false;
				} else if (this.game.isKeyDown(MainCanvas.keyUp)) {
					this.game.playerName = this.game.playerName.substring(0, this.game.nameCursor)
							+ (char) (65 + (this.game.playerName.charAt(this.game.nameCursor) + 1 - 65) % 26)
							+ this.game.playerName.substring(this.game.nameCursor + 1);
					this.game.keyStates[MainCanvas.keyUp] = false;
				} else if (this.game.isKeyDown(MainCanvas.keyLeft)) {
					// The cursor wraps over the four positions 0-3 of the four-letter name set to
					// "AAAA" below.
					this.game.nameCursor--;
					if (this.game.nameCursor < 0) {
						this.game.nameCursor = 3;
					}
					this.game.keyStates[MainCanvas.keyLeft] = false;
				} else if (this.game.isKeyDown(MainCanvas.keyRight)) {
					this.game.nameCursor++;
					if (this.game.nameCursor > 3) {
						this.game.nameCursor = 0;
					}
					this.game.keyStates[MainCanvas.keyRight] = false;
				} else if (this.game.isKeyDown(MainCanvas.keySoftLeft) || this.game.isKeyDown(MainCanvas.keyFire)) {
					this.game.keyStates[MainCanvas.keySoftLeft] = false;
					this.game.keyStates[MainCanvas.keyFire] = false;
					this.liftHeight = 0;
					this.liftOffset = 0;
					this.liftFrame = 0;
					this.game.setActive(false);
					this.release();
					MainCanvas.playTicks = 0;
					float ratio = 0.0F;
					long finalScore = 0L;
					// maxTries is a float, so this is a float division. For example score 120 with
					// maxTries 3 gives ratio 40, which adds the 100000 bonus; a ratio above 65
					// adds 300000.
					ratio = this.score / this.maxTries;
					if (ratio <= 50.0F) {
						finalScore = this.score + 100000L;
					} else if (ratio > 50.0F && ratio <= 65.0F) {
						finalScore = this.score + 200000L;
					} else if (ratio > 65.0F) {
						finalScore = this.score + 300000L;
					}
					// Levels map onto high-score slots: 0-7 keep their number, 11-17 become 8-14,
					// 21-27 become 15-21. Any other level records nothing.
					if (this.level <= 7) {
						((HighScores) this.game.scenes[15]).addScore(this.game.playerName, finalScore, this.level);
					} else if (this.level >= 11 && this.level <= 17) {
						((HighScores) this.game.scenes[15]).addScore(this.game.playerName, finalScore, this.level - 3);
					} else if (this.level >= 21 && this.level <= 27) {
						((HighScores) this.game.scenes[15]).addScore(this.game.playerName, finalScore, this.level - 6);
					}
					// Levels 7 and 17 end a world and jump to 11 and 21, resetting the
					// level-select cursor to 7 or 14. Level 27 ends the game. Any other level
					// moves to the next one.
					if (this.level == 7) {
						this.level = 11;
						this.game.scenes[3] = new CrateSimulator(this.game, this.level);
						MainCanvas.selectedWorld = 1;
						((LevelSelect) this.game.scenes[6]).selected = 7;
					} else if (this.level == 17) {
						this.level = 21;
						this.game.scenes[3] = new CrateSimulator(this.game, this.level);
						MainCanvas.selectedWorld = 2;
						((LevelSelect) this.game.scenes[6]).selected = 14;
					} else if (this.level == 27) {
						MainCanvas.playTicks = 0;
						this.game.setActive(true);
						this.game.state = 8;
					} else {
						this.game.scenes[3] = new CrateSimulator(this.game, this.level + 1);
						((LevelSelect) this.game.scenes[6]).selected++;
					}
					this.game.playerName = "AAAA";
					this.game.nameCursor = 0;
					// this.level has already moved on for 7 and 17, so bestScore is read for the
					// newly selected level.
					if (this.level != 27) {
						this.game.bestScore = ((LevelSelect) this.game.scenes[6]).bestScores[((LevelSelect) this.game.scenes[6]).selected];
						return;
					}
					((LevelSelect) this.game.scenes[6]).selected = 0;
					return;
				}
			} else if (this.liftFrame > 50) {
				this.liftHeight = 0;
				this.liftOffset = 0;
				this.liftFrame = 0;
				this.game.setActive(false);
				this.release();
				MainCanvas.playTicks = 0;
				if (this.level == 7) {
					this.level = 11;
					this.game.scenes[3] = new CrateSimulator(this.game, this.level);
					MainCanvas.selectedWorld = 1;
					((LevelSelect) this.game.scenes[6]).selected = 7;
				} else if (this.level == 17) {
					this.level = 21;
					this.game.scenes[3] = new CrateSimulator(this.game, this.level);
					MainCanvas.selectedWorld = 2;
					((LevelSelect) this.game.scenes[6]).selected = 14;
				} else if (this.level == 27) {
					MainCanvas.playTicks = 0;
					this.game.setActive(true);
					this.game.state = 8;
				} else {
					this.game.scenes[3] = new CrateSimulator(this.game, this.level + 1);
					((LevelSelect) this.game.scenes[6]).selected++;
				}
				this.game.playerName = "AAAA";
				this.game.nameCursor = 0;
				if (this.level != 27) {
					this.game.bestScore = ((LevelSelect) this.game.scenes[6]).bestScores[((LevelSelect) this.game.scenes[6]).selected];
					return;
				}
				((LevelSelect) this.game.scenes[6]).selected = 0;
				return;
			}
			// While confirming quit, fire leaves for the menu. Back returns to the pause menu on
			// the quit entry.
			if (this.quitConfirm) {
				if (!this.game.isKeyDown(MainCanvas.keyFire) && !this.game.isKeyDown(MainCanvas.keySoftLeft)) {
					if (this.game.isKeyDown(MainCanvas.keyBack)) {
						this.game.keyStates[MainCanvas.keyBack] = false;
						this.quitConfirm = false;
						this.paused = true;
						this.pauseMenu.select(5);
					}
					return;
				}
				this.game.keyStates[MainCanvas.keyFire] = false;
				this.game.keyStates[MainCanvas.keySoftLeft] = false;
				this.release();
				MainCanvas.playTicks = 0;
				this.game.setActive(true);
				this.game.menuMusic.prepare();
				this.game.menuMusic.start();
				this.game.state = 2;
				return;
			}
			// Below floorY - 1000 in the air, velocity.y is first multiplied by 20 in place.
			// setVelocity then gets twice that value.
			if (!this.ball.onGround && this.playerPos.y < this.game.level.floorY - 1000) {
				this.ball.velocity.y = this.ball.velocity.y * 20;
				this.ball.setVelocity(new Vector3D(this.ball.velocity.x, this.ball.velocity.y * 2, this.ball.velocity.z));
			}
			// the ball fell off the level: respawn at the nearest free start point
			if (this.playerPos.y < this.game.level.floorY - 23000) {
				this.goalTime = 0;
				this.inGoal = false;
				int nearest = 0;
				this.rewardGiven = false;
				// The nearest respawn candidate is found by Manhattan distance to the last safe
				// point. Types 5, 6 and 15-25 are skipped, and type 14 is measured from its model
				// rather than its level position.
				for (int i = 0; i < Level.objectCount; i++) {
					if (Level.objectTypes[i] >= 15 && Level.objectTypes[i] <= 25) {
						continue;
					}
					if (Level.objectTypes[i] != 5 && Level.objectTypes[i] != 6) {
						double distance = 0.0;
						if (Level.objectTypes[i] != 14) {
							int partial = Math.abs(Level.positions[i].x - this.physics.lastSafe.x);
							partial = partial + Math.abs(Level.positions[i].y - this.physics.lastSafe.y);
							distance = partial + Math.abs(Level.positions[i].z - this.physics.lastSafe.z);
						} else {
							distance = Math.abs(this.game.models[i].posX - this.physics.lastSafe.x)
									+ Math.abs(this.game.models[i].posY - this.physics.lastSafe.y)
									+ Math.abs(this.game.models[i].posZ - this.physics.lastSafe.z);
						}
						if (distance < this.nearestDistance) {
							this.nearestDistance = distance;
							nearest = i;
						}
					}
				}
				if (this.level == 15) {
					if (Level.objectTypes[nearest] == 14) {
						if (this.stage.liftSwitches[0].activated) {
							nearest = 10;
						}
						if (this.stage.liftSwitches[1].activated) {
							nearest = 11;
						}
					}
				}
				if (this.level == 16) {
					boolean allActivated = true;
					if (Level.objectTypes[nearest] == 14) {
						for (int i = 0; i < this.game.level.liftCount; i++) {
							if (!this.stage.liftSwitches[i].activated) {
								allActivated = false;
							}
						}
						if (allActivated) {
							nearest = 7;
						}
					}
				}
				// Walks nearest downward, one per pass, looking for a start point of type 0, 1 or
				// 3. A point is skipped if it lies within Manhattan distance 2000 of a light, or a
				// landed kind-0 crate is present while ballType is 1.
				boolean blocked = false;
				for (int i = 0; i < Level.objectCount; i++) {
					if (Level.objectTypes[nearest] == 0 || Level.objectTypes[nearest] == 1 || Level.objectTypes[nearest] == 3) {
						this.playerPos.x = Level.positions[nearest].x;
						this.playerPos.y = Level.positions[nearest].y;
						this.playerPos.z = Level.positions[nearest].z;
						for (int k = 0; k < this.game.level.lightCount; k++) {
							if (Math.abs(this.playerPos.x - this.game.level.lights[k].position.x)
									+ Math.abs(this.playerPos.y - this.game.level.lights[k].position.y)
									+ Math.abs(this.playerPos.z - this.game.level.lights[k].position.z) < 2000) {
								blocked = true;
							}
						}
						this.resolveStacking();
						for (int k = 0; k < this.game.level.crateCount; k++) {
							if (this.crateLanded[k] && this.game.level.crates[k].box.kind == 0 && this.ballType == 1) {
								blocked = true;
							}
						}
						if (!blocked) {
							this.playerPos.x = Level.positions[nearest].x;
							this.playerPos.y = Level.positions[nearest].y;
							this.playerPos.z = Level.positions[nearest].z;
							break;
						}
						blocked = false;
					}
					nearest--;
				}
				if (this.level == 24) {
					this.playerPos.y -= 1000;
				}
				Vector3D origin = new Vector3D(0, 0, 0);
				Vector3D push = new Vector3D(150, 0, 150);
				// Crates within Manhattan distance 1000 of the respawn point are pushed by (150,
				// 0, 150) so the ball does not start inside them, except kind-0 crates when
				// ballType is 1.
				for (int i = 0; i < this.game.level.crateCount; i++) {
					double distance = 0.0;
					Vector3D crateCenter = this.game.level.crates[i].box.center;
					if (Math.abs(crateCenter.x - this.playerPos.x) + Math.abs(crateCenter.y - this.playerPos.y)
							+ Math.abs(crateCenter.z - this.playerPos.z) < 1000.0
							&& (this.game.level.crates[i].box.kind != 0 || this.ballType != 1)) {
						this.game.level.crates[i].body.applyForce(push);
					}
				}
				// The ball respawns 2000 units above the chosen point and falls onto it.
				this.playerPos.y += 2000;
				origin = null;
				push = null;
				for (int i = 0; i < 20; i++) {
					this.game.keyStates[i] = false;
				}
				this.moved = false;
				// Loses a try except when exactly one is left. For example 2 becomes 1, and 0
				// becomes -1, which is clamped to 0 and ends the game.
				if (this.triesLeft >= 2 || this.triesLeft < 1) {
					this.triesLeft--;
				}
				if (this.triesLeft <= 0) {
					this.triesLeft = 0;
					this.countdown = 0;
					this.gameOver = true;
				}
				this.ball.respawn(this.playerPos);
				// nearestDistance is a field, so it must go back to the 5E06 sentinel after each
				// respawn or later searches would compare against a stale minimum.
				this.nearestDistance = 5E06;
				this.cameraTarget.x = this.cameraStart.x;
				this.cameraTarget.y = this.cameraStart.y;
				this.cameraTarget.z = this.cameraStart.z;
				this.cameraPos.x = this.playerPos.x + this.cameraOffsetX;
				this.cameraPos.y = this.playerPos.y + this.cameraOffsetY;
				this.cameraPos.z = this.playerPos.z + this.cameraOffsetZ;
				// The camera closes the gap to its target in steps of 1/15 of the distance
				// (cameraDamping).
				this.cameraVelocity.x = (this.cameraTarget.x - this.cameraPos.x) / this.cameraDamping;
				this.cameraVelocity.y = (this.cameraTarget.y - this.cameraPos.y) / this.cameraDamping;
				this.cameraVelocity.z = (this.cameraTarget.z - this.cameraPos.z) / this.cameraDamping;
				if (this.triesLeft > 2) {
					this.cameraFollowing = true;
				}
				this.falling = false;
				this.fallThreshold = -137;
				try {
					this.game.ballModels[this.ballType].axis.x = 4096;
					this.game.ballModels[this.ballType].axis.y = 0;
					this.game.ballModels[this.ballType].axis.z = 0;
					this.normalize(this.game.ballModels[this.ballType].axis, this.game.ballModels[this.ballType].axis);
					this.normalize(this.cameraDir, this.cameraDir);
					this.onSolidGround = true;
					if (guideCount > 0) {
						this.guide.reset();
					}
					this.cameraReset = false;
					for (int i = 0; i < Level.objectCount; i++) {
						// Every switch's state is reset on each outer pass. Only the object
						// matching the switch also gets its model restored.
						for (int k = 0; k < this.game.level.switchCount; k++) {
							this.switchPositions[k].x = this.game.level.switchStarts[k].x;
							this.switchPositions[k].y = this.game.level.switchStarts[k].y;
							this.switchPositions[k].z = this.game.level.switchStarts[k].z;
							this.switchActive[k] = true;
							this.switchTimers[k] = -1;
							this.game.level.switches[k].touched = false;
							this.game.level.switches[k].broken = false;
							this.switchHold[k] = 0;
							if (i == this.game.level.switchObjects[k]) {
								this.game.models[i].setCenter(MainCanvas.centerX, MainCanvas.centerY);
								this.game.models[i].setLighting(128, 32767, 70);
								this.game.models[i].setSpin(0);
								this.game.models[i].setAnimation(0);
								if (Level.sizes[i].y != 0) {
									if (Level.sizes[i].y < 0) {
										this.game.models[i].setRotation(-Level.rotations[i]);
									} else {
										this.game.models[i].setRotation(Level.rotations[i]);
									}
								}
								this.game.models[i].setX(Level.positions[i].x);
								this.game.models[i].setY(Level.positions[i].y);
								this.game.models[i].setZ(Level.positions[i].z);
								// This stores a reference, so switchStarts[k] and
								// Level.positions[i] become the same Vector3D and later writes to
								// one show in the other.
								this.game.level.switchStarts[k] = Level.positions[i];
							}
						}
					}
				} catch (Exception e) {
					System.out.println(" Exception in reset" + e);
					e.printStackTrace();
					this.game.statusText = " 10 " + e.toString();
				}
			}
			if (this.gameOver) {
				if (this.game.musicOn && !this.game.effectsOn) {
					this.music.stop();
				}
				if (!this.game.isKeyDown(MainCanvas.keyFire) && !this.game.isKeyDown(MainCanvas.keySoftLeft)) {
					return;
				}
				this.game.keyStates[MainCanvas.keyFire] = false;
				this.game.keyStates[MainCanvas.keySoftLeft] = false;
				this.release();
				MainCanvas.playTicks = 0;
				this.game.state = 19;
				return;
			}
			// skip the level script, or leave the free camera
			if ((this.game.isKeyDown(MainCanvas.keyFire) || this.game.isKeyDown(MainCanvas.keySoftLeft))
					&& this.scriptPlaying && !this.freeCameraMode
					|| this.game.isKeyDown(MainCanvas.keyBack) && this.freeCameraMode) {
				this.scriptPlaying = false;
				this.script.clear();
				this.script = null;
				this.scriptFrame = 0;
				this.game.keyStates[MainCanvas.keyFire] = false;
				this.game.keyStates[MainCanvas.keySoftLeft] = false;
				if (!this.freeCameraMode) {
					for (int i = 0; i < this.game.level.actorCount; i++) {
						this.actorPositions[i].x = this.actors.actors[i].position.x;
						this.actorPositions[i].y = this.actors.actors[i].position.y;
						this.actorPositions[i].z = this.actors.actors[i].position.z;
						this.actorTypes[i] = this.actors.actors[i].type;
						this.actorStates[i] = this.actors.actors[i].state;
						this.actorFlags[i] = this.actors.actors[i].active;
					}
					this.bannerDone = false;
				}
				this.setCinematic(false);
				if (this.freeCameraMode) {
					this.freeCamera.release();
					this.freeCamera = null;
					this.paused = true;
					this.game.keyStates[MainCanvas.keyBack] = false;
				}
				this.freeCameraMode = false;
				for (int i = 0; i < 20; i++) {
					this.game.keyStates[i] = false;
				}
			}
			if (this.snapshotTaken) {
				this.snapshotTaken = false;
				this.snapshot = null;
			}
			if (!this.scriptPlaying) {
				if (this.introStep == 0) {
					if (this.goalTime < 1000 && !this.gameOver && !this.cameraFollowing && !this.tutorialActive) {
						this.handleInput();
						this.updateHeading();
					} else if (this.goalTime > 1000) {
						this.rollAngle = 0;
						this.spin = 0;
					}
					if (!this.inGoal && !this.tutorialActive && !this.gameOver && this.moved
							&& this.playerPos.y >= this.game.level.floorY - 10000) {
						this.updateTimer();
					}
					if (!this.cameraFollowing) {
						this.updateCamera();
					} else {
						this.flyCamera();
					}
				} else {
					if (this.game.isKeyDown(MainCanvas.keyFire) || this.game.isKeyDown(MainCanvas.keySoftLeft)) {
						this.game.keyStates[MainCanvas.keyFire] = false;
						this.game.keyStates[MainCanvas.keySoftLeft] = false;
						this.introStep = 29;
					}
					this.updateIntro();
				}
				this.checkGameOver();
				if (this.gameOver) {
					return;
				}
				// Level 22 has three force zones; levels 24 and 6 use only the first.
				if (this.level == 22) {
					for (int i = 0; i < 3; i++) {
						if (this.forceZones[i].intersects(this.ballBox)) {
							this.ball.applyForce(this.forceZones[i].forceOn(this.ballBox, this.ball.velocity.y));
						}
					}
				} else if ((this.level == 24 || this.level == 6) && this.forceZones[0].intersects(this.ballBox)) {
					this.ball.applyForce(this.forceZones[0].forceOn(this.ballBox, this.ball.velocity.y));
				}
				// Falling starts once vertical speed drops below fallThreshold while the ball is
				// airborne, unboosted, not submerged and not sunk.
				if (this.ball.velocity.y < this.fallThreshold && !this.ball.isBoosted() && !this.ballBox.submerged
						&& !this.ball.onGround && !this.ball.sunk && !this.falling) {
					this.falling = true;
				}
				if (this.ball.onGround && this.falling) {
					this.handleFall();
					if (this.fallStep == 0) {
						this.falling = false;
						this.fallHandled = false;
					}
				}
				if (this.ball.onSlope && this.introStep == 0) {
					if (this.heading == 1024 && !this.yawLocked) {
						// Unary minus binds before >>, and >> 5 divides by 32 rounding toward
						// negative infinity. Headings 0 and 4096 are the same direction, a full
						// turn being 4096.
						this.cameraYaw += -this.slopeX >> 5;
					} else if (this.heading == 3072 && !this.yawLocked) {
						this.cameraYaw += this.slopeX >> 5;
					} else if (this.heading == 2048 && !this.yawLocked) {
						this.cameraYaw += -this.slopeZ >> 5;
					} else if ((this.heading == 4096 || this.heading == 0) && !this.yawLocked) {
						this.cameraYaw += this.slopeZ >> 5;
					}
				}
				// crumbling switch tiles
				try {
					for (int i = 0; i < this.game.level.switchCount; i++) {
						if (this.switchActive[i]) {
							if (this.game.level.switches[i].contains(this.ballBox) && this.switchTimers[i] < 0) {
								this.switchTimers[i] = 1;
							}
							// Switch timer: -1 is idle, touching sets it to 1. It then advances by
							// the frame time capped at 50 ms (fixed at 25 on levels 26 and 27), or
							// by 2/3 of that when boosted.
							if (this.switchTimers[i] > 0 && this.switchTimers[i] < 1500) {
								int rate = 0;
								if (this.game.deltaMillis > 50) {
									rate = 50;
								} else {
									rate = this.game.deltaMillis;
								}
								if (this.level == 26 || this.level == 27) {
									rate = 25;
								}
								if (this.ball.isBoosted()) {
									this.switchTimers[i] += rate * 2 / 3;
								} else {
									this.switchTimers[i] += rate;
								}
								// A ballType 0 ball landing faster than -100 breaks the tile at
								// once. Otherwise the tile breaks after 650 ms (type 0) or 850 ms
								// (type 1), and always at 1500. The sound plays only if the tile
								// was not already broken.
								if (this.ballType == 0 && this.ball.velocity.y < -100) {
									if (!this.game.level.switches[i].broken && this.game.effectsOn) {
										this.game.sounds[5].setPlaying(true);
										this.game.sounds[5].play();
										this.game.sounds[5].setPlaying(false);
									}
									this.game.level.switches[i].crumble();
								}
								if (this.ballType == 0 && this.switchTimers[i] > 650 || this.ballType == 1 && this.switchTimers[i] > 850) {
									if (!this.game.level.switches[i].broken && this.game.effectsOn) {
										this.game.sounds[5].setPlaying(true);
										this.game.sounds[5].play();
										this.game.sounds[5].setPlaying(false);
									}
									this.game.level.switches[i].crumble();
								}
							} else if (this.switchTimers[i] >= 1500) {
								this.game.level.switches[i].crumble();
								this.falling = false;
							}
						}
					}
					// pathClear ends false if the ball is over any broken switch, otherwise true.
					// With no switches it keeps its previous value. onSolidGround below follows
					// the same rule.
					for (int i = 0; i < this.game.level.switchCount; i++) {
						if (this.game.level.switches[i].isUnder(this.ballBox) && this.game.level.switches[i].broken) {
							this.pathClear = false;
							break;
						}
						this.pathClear = true;
					}
					for (int i = 0; i < this.game.level.switchCount; i++) {
						if (this.game.level.switches[i].contains(this.ballBox) && this.game.level.switches[i].broken) {
							this.onSolidGround = false;
							break;
						}
						this.onSolidGround = true;
					}
					if (this.game.level.switchCount > 0) {
						this.updateSwitches();
					}
				} catch (Exception e) {
					System.out.println("Rot detection" + e.toString());
					this.game.statusText = " 7 " + e.toString();
				}
				// Hints appear only in world 0, levels below 8. Either way update returns here, so
				// the rest of this frame is skipped. With sound off, the hint is disabled for good
				// instead of shown.
				if (MainCanvas.selectedWorld == 0 && this.level < 8 && !this.paused && !this.hintsDisabled) {
					for (int i = 0; i < this.stage.hintCount; i++) {
						if (this.stage.hintEnabled[i] && this.stage.hintBoxes[i].intersects(this.ballBox)) {
							if (this.game.soundOn && !this.hintsDisabled) {
								this.tutorialActive = true;
								this.showHint(i);
								return;
							}
							this.stage.hintEnabled[i] = false;
							this.tutorialActive = false;
							return;
						}
					}
				}
				// crates and pads pushed out of the goal
				for (int i = 0; i < this.game.level.crateCount; i++) {
					if (this.crateActive[i] && this.goalBox.intersects(this.game.level.crates[i].box)) {
						Vector3D push = new Vector3D(0, 0, 0);
						// The push is 20 along the dominant velocity axis plus a third of the
						// velocity. For example velocity (90, -30) gives push (50, -10). Nothing
						// is pushed while impulse.y is 10 or more.
						int pushX = 20;
						int pushZ = 20;
						if (Math.abs(this.game.level.crates[i].body.velocity.x) > Math.abs(this.game.level.crates[i].body.velocity.z)) {
							if (this.game.level.crates[i].body.velocity.x > 0) {
								pushZ = 0;
							} else {
								pushZ = 0;
								pushX = -20;
							}
						} else if (this.game.level.crates[i].body.velocity.z > 0) {
							pushX = 0;
						} else {
							pushX = 0;
							pushZ = -20;
						}
						push.x = this.game.level.crates[i].body.velocity.x / 3 + pushX;
						push.z = this.game.level.crates[i].body.velocity.z / 3 + pushZ;
						if (this.game.level.crates[i].body.impulse.y < 10) {
							this.game.level.crates[i].body.applyForce(push);
						}
						push = null;
					}
				}
				for (int i = 0; i < this.game.level.padCount; i++) {
					if (this.padActive[i] && this.goalBox.intersects(this.game.level.pads[i].box)) {
						Vector3D push = new Vector3D(0, 0, 0);
						int pushX = 20;
						int pushZ = 20;
						if (Math.abs(this.game.level.pads[i].body.velocity.x) > Math.abs(this.game.level.pads[i].body.velocity.z)) {
							if (this.game.level.pads[i].body.velocity.x > 0) {
								pushZ = 0;
							} else {
								pushZ = 0;
								pushX = -20;
							}
						} else if (this.game.level.pads[i].body.velocity.z > 0) {
							pushX = 0;
						} else {
							pushX = 0;
							pushZ = -20;
						}
						push.x = this.game.level.pads[i].body.velocity.x / 3 + pushX;
						push.z = this.game.level.pads[i].body.velocity.z / 3 + pushZ;
						if (this.game.level.pads[i].body.impulse.y < 10) {
							this.game.level.pads[i].body.applyForce(push);
						}
						push = null;
					}
				}
				// ball inside the goal: center it on the goal model
				if (this.goalBox.intersects(this.ballBox)) {
					if (this.goalTime == 0) {
						this.firstHit = true;
					}
					this.goalTime += this.game.deltaMillis;
					if (this.goalTime > 2000) {
						this.goalTimedOut = true;
					}
					if (this.goalTime > 2000) {
						this.ball.setSpinning(false);
					}
					this.inGoal = true;
					this.attemptsUsed = (int) this.maxTries - this.triesLeft;
					// launchLocked freezes centering once the player has confirmed the lift.
					if (!this.launchLocked && (this.alignDx != 0 || this.alignDz != 0)) {
						this.alignDx = Math.abs(this.game.models[this.game.level.goalIndex].posX - this.playerPos.x);
						this.alignDy = Math.abs(this.game.models[this.game.level.goalIndex].posY - this.playerPos.y);
						this.alignDz = Math.abs(this.game.models[this.game.level.goalIndex].posZ - this.playerPos.z);
						// The ball moves toward the goal model by dist / 10 + 1 per frame on each
						// axis. The step never exceeds the distance, so it lands exactly on 0; for
						// example 95 steps by 10 to 85, then by 9 to 76, and so on. Only X and Z
						// decide when centering is done.
						if (this.alignDx > 0) {
							this.playerPos.x = this.playerPos.x
									+ (this.game.models[this.game.level.goalIndex].posX < this.playerPos.x ? -1 : 1) * (this.alignDx / 10 + 1);
						}
						if (this.alignDy > 0) {
							this.playerPos.y = this.playerPos.y
									+ (this.game.models[this.game.level.goalIndex].posY < this.playerPos.y ? -1 : 1) * (this.alignDy / 10 + 1);
						}
						if (this.alignDz > 0) {
							this.playerPos.z = this.playerPos.z
									+ (this.game.models[this.game.level.goalIndex].posZ < this.playerPos.z ? -1 : 1) * (this.alignDz / 10 + 1);
						}
						this.ball.setPosition(this.playerPos);
					}
					if (this.alignDx == 0 && this.alignDz == 0) {
						this.ball.controllable = false;
						this.rollAngle = 0;
						this.spin = 0;
						this.game.ballModels[this.ballType].roll = 0;
						if (this.game.musicOn && !this.game.effectsOn) {
							this.music.stop();
						}
						if (this.game.musicOn && this.firstHit) {
							this.game.sounds[4].setPlaying(true);
							this.game.sounds[4].play();
							this.game.sounds[4].setPlaying(false);
						}
						// After centering, goalTime grows here as well as above, so it climbs by
						// twice deltaMillis per frame.
						this.goalTime += this.game.deltaMillis;
						if (this.game.effectsOn && this.firstHit) {
							this.game.sounds[4].setPlaying(true);
							this.game.sounds[4].play();
							this.game.sounds[4].setPlaying(false);
							this.goalCounter = 0;
						}
						this.firstHit = false;
					}
				} else {
					this.goalTime = 0;
					// Outside the goal the ball box returns to 560 on each side and the sync stamp
					// is captured.
					this.ballBox.setSize(new Vector3D(560, 560, 560));
					this.syncSnapshot = syncStamp;
				}
				// the ball sits in the goal: confirm and raise the lift
				if (this.alignDx == 0 && this.alignDz == 0) {
					if (this.game.isKeyDown(MainCanvas.keyFire) || this.game.isKeyDown(MainCanvas.keySoftLeft)) {
						if (!this.liftStarted) {
							this.liftHeight = this.game.level.liftStart.y;
							this.launchLocked = true;
							this.game.keyStates[MainCanvas.keyFire] = false;
							this.game.keyStates[MainCanvas.keySoftLeft] = false;
							// The first confirm shows the banner (state 4). A later confirm starts
							// the lift only once liftReady is set.
							if (this.bannerState != 4) {
								this.bannerState = 4;
							} else if (this.liftReady) {
								this.liftStarted = true;
							}
						}
					}
					if (this.bannerState == 0) {
						this.bannerY += 30;
					} else if (this.bannerState == 1) {
						this.bannerY -= 30;
					}
					// The lift runs only while syncStamp still equals the value captured on the
					// last frame the ball was outside the goal, the player has confirmed twice,
					// and goalCounter has passed 1.
					if (this.liftStarted && syncStamp == this.syncSnapshot && this.liftReady && this.goalCounter > 1) {
						if (this.liftFrame == 0) {
							this.liftEffect.start();
						}
						if (this.liftFrame < 50) {
							// liftHeight grows by frame * 10, so it rises by 0 + 10 + ... + 490 =
							// 12250 over the 50 frames. liftOffset holds only the current step.
							this.liftHeight += this.liftFrame * 10;
							this.liftOffset = this.liftFrame * 10;
							Vector3D offset = new Vector3D(0, 0, 0);
							for (int i = 0; i < this.game.level.padCount; i++) {
								// Only pads whose timer has reached 100 ride up with the lift.
								if (this.padTimers[i] >= 100) {
									offset.x = this.game.level.pads[i].body.center.x;
									offset.y = this.game.level.pads[i].body.center.y;
									offset.z = this.game.level.pads[i].body.center.z;
									offset.y += this.liftFrame * 10;
									this.game.level.pads[i].body.center.x = offset.x;
									this.game.level.pads[i].body.center.y = offset.y;
									this.game.level.pads[i].body.center.z = offset.z;
									this.game.models[this.game.level.padModels[i]].setY(this.liftHeight);
								}
							}
							offset = null;
							this.playerPos = this.ball.getPosition();
							this.playerPos.y += this.liftFrame * 10;
							this.ball.setPosition(this.playerPos);
							this.game.ballModels[this.ballType].setY(this.liftHeight);
							this.game.models[this.game.level.goalIndex].setY(this.liftHeight);
							this.liftEffect.setHeight(this.liftHeight - 1400);
							this.liftModel.setY(this.liftHeight);
							this.liftFrame++;
						} else {
							this.game.keyStates[MainCanvas.key7] = false;
							this.game.keyStates[MainCanvas.key3] = false;
							// Score is (attemptsUsed - 1) * 100 plus the time taken off the
							// countdown; for example 2 attempts with countdown 40 give 100 + 60 =
							// 160. Lower is better, as the high-score test below shows.
							this.score = (this.attemptsUsed - 1) * 100;
							this.score += (long) (100 - this.countdown);
							if (this.score <= this.maxTries * 100.0F) {
								// bestScore is compared modulo 100000 because saved scores carry a
								// bonus of 100000, 200000 or 300000 added at name entry.
								this.highScore = this.score < this.game.bestScore % 100000L;
							} else {
								this.highScore = false;
							}
							// Setting liftFrame to 51 hands control to the level-end branch
							// (liftFrame > 50) on the next update.
							this.liftFrame = 51;
						}
					} else if (this.controlMode != 2) {
						// While waiting, a key press is injected each frame: key3, or key7 when
						// controlMode is 2.
						this.game.keyStates[MainCanvas.key3] = true;
					} else {
						this.game.keyStates[MainCanvas.key7] = true;
					}
					if (this.liftStarted && syncStamp != this.syncSnapshot) {
						if (this.controlMode != 2) {
							this.game.keyStates[MainCanvas.key3] = true;
						} else {
							this.game.keyStates[MainCanvas.key7] = true;
						}
					}
				}
				try {
					if (this.game.level.crateCount > 0 || this.game.level.padCount > 0) {
						// Stacking is resolved before crates move, so the updates below see
						// settled contacts.
						this.resolveStacking();
						this.updateCrates();
						if (this.game.level.crateCount > 0) {
							this.updateCrateRotation();
						}
						if (this.game.level.padCount > 0) {
							this.updatePads();
						}
					}
					if (this.game.level.lightCount > 0) {
						this.updateLights();
					}
					if (this.game.level.liftCount > 0) {
						this.updateLifts();
					}
					if (this.stage.itemCount > 0) {
						this.updateItems();
					}
					if (this.stage.gateCount > 0) {
						this.updateGates();
					}
					if (this.stage.targetCount > 0) {
						this.updateTargets();
					}
					this.updateObstacles();
					if (this.game.level.fanCount > 0) {
						this.updateFans();
					}
					this.updateEffects();
					// a crate or pad fell off: reset them at the next checkpoint
					if (this.crateFell || this.padFell) {
						// A fallen crate or pad is restored only when the ball reaches a
						// checkpoint. Only inactive ones are reset to their starts, keeping their
						// flip mode.
						for (int i = 0; i < this.game.level.checkpointCount; i++) {
							this.checkpointHit = this.game.level.checkpoints[i].reached(this.ballBox);
							if (this.checkpointHit) {
								if (this.game.effectsOn) {
									this.game.sounds[10].setPlaying(true);
									this.game.sounds[10].play();
									this.game.sounds[10].setPlaying(false);
								}
								this.checkpointGlow.setVisible(false);
								this.checkpointGlow.setPosition(this.game.level.checkpoints[i].position);
								this.checkpointRing.setVisible(false);
								this.checkpointRing.setPosition(this.game.level.checkpoints[i].position);
								this.checkpointSpark.setVisible(false);
								this.checkpointSpark.setPosition(this.game.level.checkpoints[i].position);
								for (int k = 0; k < this.game.level.crateCount; k++) {
									if (!this.crateActive[k]) {
										this.game.models[this.game.level.crateModels[k]].roll = 0;
										if (this.game.level.crateModes[k] == 0) {
											this.game.level.crates[k].reset(this.game.level.crateStarts[k]);
											this.game.level.crates[k].setFlipped(false);
										} else if (this.game.level.crateModes[k] == 1) {
											this.game.level.crates[k].reset(this.game.level.crateStarts[k]);
											this.game.level.crates[k].setFlipped(true);
										}
										this.crateActive[k] = true;
										this.checkpointHit = false;
									}
								}
								this.crateFell = false;
								for (int k = 0; k < this.game.level.padCount; k++) {
									if (!this.padActive[k]) {
										this.padRoll[k] = 0;
										this.padRollOffset[k] = 0;
										if (this.game.level.pads[k].flipped) {
											this.game.level.pads[k].reset(this.game.level.padStarts[k]);
											this.game.level.pads[k].setFlipped(true);
										} else if (!this.game.level.pads[k].flipped) {
											this.game.level.pads[k].reset(this.game.level.padStarts[k]);
											this.game.level.pads[k].setFlipped(false);
										}
										this.padActive[k] = true;
										this.checkpointHit = false;
									}
								}
								this.padFell = false;
							}
						}
					}
				} catch (Exception e) {
					System.out.println("Exception in Update" + e.toString());
					this.game.statusText = " 8 " + e.toString();
				}
			} else if (this.scriptFrame < this.script.sampleCount) {
				if (!this.freeCameraMode) {
					this.camera.setX((int) this.script.curveX[this.scriptFrame]);
					this.camera.setY((int) this.script.curveY[this.scriptFrame]);
					this.camera.setZ((int) this.script.curveZ[this.scriptFrame]);
					// Pitch, roll and yaw come from the spline tangents X, Z and Y in that order.
					this.camera.setPitch(this.script.tangentX[this.scriptFrame]);
					this.camera.setRoll(this.script.tangentZ[this.scriptFrame]);
					this.camera.setYaw(this.script.tangentY[this.scriptFrame]);
					this.scriptFrame++;
					// The backlight is flashed for 200 ms each frame so it stays on during the
					// script.
					Display.getDisplay(this.game.midlet).flashBacklight(200);
				} else {
					this.freeCamera.setX((int) this.script.curveX[this.scriptFrame]);
					this.freeCamera.setY((int) this.script.curveY[this.scriptFrame]);
					this.freeCamera.setZ((int) this.script.curveZ[this.scriptFrame]);
					this.freeCamera.setPitch(this.script.tangentX[this.scriptFrame]);
					this.freeCamera.setRoll(this.script.tangentZ[this.scriptFrame]);
					this.freeCamera.setYaw(this.script.tangentY[this.scriptFrame]);
					// In free camera, down and up step through the samples, wrapping at both ends.
					if (this.game.keyStates[MainCanvas.keyDown]) {
						if (this.scriptFrame == this.script.sampleCount - 1) {
							this.scriptFrame = 0;
						} else {
							this.scriptFrame++;
						}
					}
					if (this.game.keyStates[MainCanvas.keyUp]) {
						this.scriptFrame--;
						if (this.scriptFrame < 0) {
							this.scriptFrame = this.script.sampleCount - 1;
						}
					}
				}
			} else {
				// On script end, the last frame is kept as an image. It is dropped at the
				// snapshotTaken check on the next update.
				this.snapshot = Image.createImage(this.game.backBuffer);
				this.snapshotTaken = true;
				this.scriptPlaying = false;
				this.script.clear();
				this.script = null;
				this.scriptFrame = 0;
				this.bannerDone = false;
				for (int i = 0; i < this.game.level.actorCount; i++) {
					this.actorPositions[i].x = this.actors.actors[i].position.x;
					this.actorPositions[i].y = this.actors.actors[i].position.y;
					this.actorPositions[i].z = this.actors.actors[i].position.z;
					this.actorTypes[i] = this.actors.actors[i].type;
					this.actorStates[i] = this.actors.actors[i].state;
					this.actorFlags[i] = this.actors.actors[i].active;
				}
				this.setCinematic(false);
			}
			if (this.stage.flashing) {
				// Cycle of 81 frames: on at 0, off at 40. At 80 the tick is set to -1 so the
				// increment returns it to 0.
				if (this.flashTick == 0) {
					this.game.level.lights[this.stage.flashIndex].setOn(true);
				} else if (this.flashTick == 40) {
					this.game.level.lights[this.stage.flashIndex].setOn(false);
				} else if (this.flashTick == 80) {
					this.flashTick = -1;
				}
				this.flashTick++;
			}
			if (!this.bannerDone) {
				this.bannerY -= 8;
				if (this.bannerY < 0) {
					this.bannerDone = true;
					this.bannerImage = null;
					this.bannerY = -80;
					this.bannerState = 0;
				}
			}
			if (this.blinkLights) {
				// Lights 0 and 2 alternate with 1 and 3, so blinking needs at least four lights.
				if (this.blinkTick == 0) {
					this.game.level.lights[0].setOn(true);
					this.game.level.lights[2].setOn(true);
					this.game.level.lights[1].setOn(false);
					this.game.level.lights[3].setOn(false);
				} else if (this.blinkTick == 40) {
					this.game.level.lights[0].setOn(false);
					this.game.level.lights[2].setOn(false);
					this.game.level.lights[1].setOn(true);
					this.game.level.lights[3].setOn(true);
				} else if (this.blinkTick == 80) {
					this.blinkTick = -1;
				}
				this.blinkTick++;
			}
			for (int i = 0; i < this.game.level.lightCount; i++) {
				if (this.game.level.lights[i].isOn()) {
					this.lightEffects[i].start();
				} else {
					this.lightEffects[i].stop();
				}
			}
			if (MainCanvas.frameRate >= 0) {
				// This is a float division.
				this.speedScale = 1.0F / MainCanvas.frameRate;
			}
			if (this.game.level.actorCount > 0 && !this.freeCameraMode && !this.paused) {
				// Actors advance by 24 times the frame time.
				this.actors.update(this.game.deltaMillis * 24, this.ballBox);
				this.updateActors();
			}
			try {
				if (this.guide != null) {
					this.guide.update(this.ball, this.steerForward, this.steerBack, this.steerLeft, this.steerRight, this);
				}
				int shadowIndex = 0;
				if (this.game.level.doorCount > 0) {
					if (!this.scriptPlaying) {
						this.updateDoors();
					}
					if (this.scriptPlaying) {
						for (int i = 0; i < this.game.level.doorCount; i++) {
							// During the script the scene is drawn at 1/8 scale, so positions are
							// divided by 8. In play, models and shadows sit 100 and 140 below the
							// body.
							this.game.models[this.game.level.doorModels[i]].setX(this.game.level.doors[i].body.position.x / 8);
							this.game.models[this.game.level.doorModels[i]].setY(this.game.level.doors[i].body.position.y / 8);
							this.game.models[this.game.level.doorModels[i]].setZ(this.game.level.doors[i].body.position.z / 8);
							this.doorShadows[shadowIndex].setX(this.game.level.doors[i].body.position.x / 8);
							this.doorShadows[shadowIndex].setY(this.game.level.doors[i].body.position.y / 8);
							this.doorShadows[shadowIndex].setZ(this.game.level.doors[i].body.position.z / 8);
							shadowIndex++;
						}
					} else {
						for (int i = 0; i < this.game.level.doorCount; i++) {
							this.game.models[this.game.level.doorModels[i]].setX(this.game.level.doors[i].body.position.x);
							this.game.models[this.game.level.doorModels[i]].setY(this.game.level.doors[i].body.position.y - 100);
							this.game.models[this.game.level.doorModels[i]].setZ(this.game.level.doors[i].body.position.z);
							this.doorShadows[shadowIndex].setX(this.game.level.doors[i].body.position.x);
							this.doorShadows[shadowIndex].setY(this.game.level.doors[i].body.position.y - 140);
							this.doorShadows[shadowIndex].setZ(this.game.level.doors[i].body.position.z);
							shadowIndex++;
						}
					}
				}
			} catch (Exception e) {
				System.out.println("Exception in Update 2" + e.toString());
				this.game.statusText = " 8.1 " + e.toString();
			}
			// doors that open one after another
			try {
				// Opens the listed doors 7 frames apart, stopping after the second when only two
				// ids are given. doorStep is not reset here.
				if (this.stage.doorsSyncing) {
					switch (this.doorStep) {
					case 0:
						this.game.level.doors[this.stage.doorIds[0]].open();
						break;
					case 7:
						this.game.level.doors[this.stage.doorIds[1]].open();
						if (this.stage.doorIds.length < 3) {
							this.stage.doorsSyncing = false;
						}
						break;
					case 14:
						this.game.level.doors[this.stage.doorIds[2]].open();
						this.stage.doorsSyncing = false;
						break;
					default:
						break;
					}
					this.doorStep++;
				}
			} catch (Exception e) {
				System.out.println("Exception in Sync door" + e);
				this.game.statusText = " 9 " + e.toString();
			}
			if (this.game.level.doorCount > 0) {
				// Doors move at normal rate during the script, 1.5 times in play, and not at all
				// in free camera.
				if (this.scriptPlaying && !this.freeCameraMode) {
					for (int i = 0; i < this.game.level.doorCount; i++) {
						this.game.level.doors[i].update(this.game.deltaMillis);
					}
				} else if (!this.freeCameraMode) {
					for (int i = 0; i < this.game.level.doorCount; i++) {
						this.game.level.doors[i].update(this.game.deltaMillis * 3 / 2);
					}
				}
			}
			this.ballBox.setCenter(this.ball.getPosition());
			// The model sits 700 above the body when sunk, 0 during the script, otherwise 1000.
			if (this.ball.sunk) {
				this.heightOffset = 700;
			} else if (this.scriptPlaying) {
				this.heightOffset = 0;
			} else if (this.alignDx == 0 && this.alignDz == 0) {
				this.heightOffset = 1000;
			} else {
				this.heightOffset = 1000;
			}
			if (this.scriptPlaying) {
				this.game.ballModels[this.ballType].setX(this.ball.getPosition().x / 8);
				if (!this.freeCameraMode) {
					// firstHit is reused as a toggle, making the ball bob between +129 and +121
					// each script frame.
					if (this.firstHit) {
						this.game.ballModels[this.ballType].setY(this.ball.getPosition().y / 8 + 129);
					} else {
						this.game.ballModels[this.ballType].setY(this.ball.getPosition().y / 8 + 121);
					}
					this.firstHit = !this.firstHit;
					this.spin += 5;
					this.game.ballModels[this.ballType].setSpin(-this.spin);
					this.game.ballModels[this.ballType].setRotation(-this.spin);
				} else {
					this.game.ballModels[this.ballType].setY(this.ball.getPosition().y / 8 + 50);
				}
				this.game.ballModels[this.ballType].setZ(this.ball.getPosition().z / 8);
			} else {
				this.game.ballModels[this.ballType].setX(this.ball.getPosition().x);
				this.game.ballModels[this.ballType].setY(this.ball.getPosition().y + this.heightOffset);
				this.game.ballModels[this.ballType].setZ(this.ball.getPosition().z);
			}
			if (this.ball.onGround) {
				this.groundY = this.game.ballModels[this.ballType].posY;
			}
			if (this.goalTime <= 1000) {
				this.normalize(this.cameraDir, this.cameraDir);
				this.normalize(this.game.ballModels[this.ballType].axis, this.game.ballModels[this.ballType].axis);
				// boostTime accumulates while airborne and resets on landing after 350 ms. On
				// level 21 a boosted jump between 200 and 350 ms stops the spin.
				if (this.ball.isAirborne()) {
					this.boostTime += this.game.deltaMillis;
				} else if (this.boostTime > 350) {
					this.boostTime = 0;
				}
				if (this.boostTime > 200 && this.boostTime < 350 && this.ball.isBoosted() && this.level == 21) {
					this.ball.setSpinning(false);
					this.spin = 0;
					this.boostTime = 0;
				}
				if (this.length(this.cameraDir) != 0) {
					this.copyVector(this.game.ballModels[this.ballType].axis, this.cameraDir);
					if (this.introStep != 0) {
						this.game.ballModels[this.ballType].roll = 0;
					} else if (this.ball.isMoving()
							&& Math.sqrt(this.ball.velocity.x * this.ball.velocity.x + this.ball.velocity.z * this.ball.velocity.z) != 21.0) {
						this.game.ballModels[this.ballType].roll = this.rollAngle - this.spin;
					} else if (this.ball.isBoosted() && !this.ball.isMoving()) {
						this.game.ballModels[this.ballType].roll = this.rollAngle - this.spin;
					} else if (Math.sqrt(this.ball.velocity.x * this.ball.velocity.x + this.ball.velocity.z * this.ball.velocity.z) == 21.0
							&& this.ball.isMoving()) {
						this.game.ballModels[this.ballType].roll = this.rollAngle - this.spin;
					} else {
						this.game.ballModels[this.ballType].roll = 0;
					}
				}
			}
			for (int i = 0; i < this.game.level.padCount; i++) {
				this.normalize(this.padAxes[i], this.padAxes[i]);
				this.normalize(this.game.models[this.game.level.padModels[i]].axis, this.game.models[this.game.level.padModels[i]].axis);
				this.copyVector(this.game.models[this.game.level.padModels[i]].axis, this.padAxes[i]);
				if (this.padTimers[i] < 1000) {
					this.game.models[this.game.level.padModels[i]].roll = this.padRoll[i] - this.padRollOffset[i];
				}
				if (this.padActive[i]) {
					if (this.scriptPlaying) {
						this.game.models[this.game.level.padModels[i]].setX(this.game.level.pads[i].body.center.x / 8);
						this.game.models[this.game.level.padModels[i]].setY(this.game.level.pads[i].body.center.y / 8 + 60);
						this.game.models[this.game.level.padModels[i]].setZ(this.game.level.pads[i].body.center.z / 8);
					} else {
						this.game.models[this.game.level.padModels[i]].setX(this.game.level.pads[i].body.center.x);
						this.game.models[this.game.level.padModels[i]].setY(this.game.level.pads[i].body.center.y + 1000);
						this.game.models[this.game.level.padModels[i]].setZ(this.game.level.pads[i].body.center.z);
					}
					Vector3D velocity = new Vector3D(0, 0, 0);
					velocity = this.game.level.pads[i].body.velocity;
					int horizontalSpeed = velocity.x * velocity.x + velocity.z * velocity.z;
					// A moving pad can be stepped twice in one frame, here and below. Changing
					// either call changes pad speed.
					if (this.game.level.pads[i].body.isMoving() && !this.freeCameraMode && this.introStep == 0) {
						this.physics.step(this.game, this.game.level.pads[i].body, this.game.deltaMillis, true);
					}
					if (this.game.level.pads[i].body.center.y > this.game.level.floorY && !this.freeCameraMode
							&& this.game.level.pads[i].body.isMoving()) {
						if (horizontalSpeed > 0) {
							this.physics.step(this.game, this.game.level.pads[i].body, this.game.deltaMillis, true);
						} else if (velocity.y < -30) {
							this.physics.step(this.game, this.game.level.pads[i].body, this.game.deltaMillis, true);
						}
					} else if (!this.freeCameraMode && this.game.level.pads[i].body.isMoving()) {
						this.physics.step(this.game, this.game.level.pads[i].body, this.game.deltaMillis, true);
					}
				}
				// Anything below floorY - 10000 counts as fallen and waits for the next
				// checkpoint.
				if (this.game.level.pads[i].body.center.y <= this.game.level.floorY - 10000) {
					this.padFell = true;
				}
			}
			for (int i = 0; i < this.game.level.crateCount; i++) {
				if (this.crateActive[i]) {
					if (this.scriptPlaying) {
						this.game.models[this.game.level.crateModels[i]].setX(this.game.level.crates[i].body.center.x / 8);
						this.game.models[this.game.level.crateModels[i]].setY(this.game.level.crates[i].body.center.y / 8 + 100);
						this.game.models[this.game.level.crateModels[i]].setZ(this.game.level.crates[i].body.center.z / 8);
					} else {
						this.game.models[this.game.level.crateModels[i]].setX(this.game.level.crates[i].body.center.x);
						this.game.models[this.game.level.crateModels[i]].setY(this.game.level.crates[i].body.center.y + 1300);
						this.game.models[this.game.level.crateModels[i]].setZ(this.game.level.crates[i].body.center.z);
					}
					this.game.models[this.game.level.crateModels[i]].axis.x = 0;
					this.game.models[this.game.level.crateModels[i]].axis.y = 4096;
					this.game.models[this.game.level.crateModels[i]].axis.z = 0;
					Vector3D velocity = new Vector3D(0, 0, 0);
					velocity = this.game.level.crates[i].body.velocity;
					int horizontalSpeed = velocity.x * velocity.x + velocity.z * velocity.z;
					if (this.game.level.crates[i].body.isMoving() && !this.freeCameraMode) {
						this.physics.step(this.game, this.game.level.crates[i].body, this.game.deltaMillis, true);
					}
					if (this.game.level.crates[i].body.center.y > this.game.level.floorY && !this.freeCameraMode) {
						if (horizontalSpeed > 0) {
							this.physics.step(this.game, this.game.level.crates[i].body, this.game.deltaMillis, true);
						} else if (velocity.y < -30) {
							this.physics.step(this.game, this.game.level.crates[i].body, this.game.deltaMillis, true);
						}
					} else if (!this.freeCameraMode) {
						this.physics.step(this.game, this.game.level.crates[i].body, this.game.deltaMillis, true);
					}
				}
				if (this.game.level.crates[i].body.center.y < this.game.level.floorY - 10000) {
					this.crateFell = true;
				}
			}
		} catch (OutOfMemoryError e) {
			System.out.println("Out if memory in Update" + e.toString());
			this.game.statusText = " OOM " + e.toString();
		}
		// The view transform must be set from the active camera before the ball model is
		// transformed below.
		if (!this.freeCameraMode) {
			this.camera.update();
			this.viewTrans.set(this.camera.matrix);
		} else {
			this.freeCamera.update();
			this.viewTrans.set(this.freeCamera.matrix);
		}
		try {
			this.game.ballModels[this.ballType].setLighting(this.ballLight, 32767, 70);
			if (this.scriptPlaying) {
				this.game.ballModels[this.ballType].applyTransformScaled(this.viewTrans, 0L, this.scriptPlaying);
			} else {
				this.game.ballModels[this.ballType].applyTransform(this.viewTrans, 0L);
			}
		} catch (Exception e) {
			System.out.println("Exception in Ball Rotation" + e.toString());
			this.game.statusText = " 13 " + e.toString();
		}
		if (this.game.isKeyDown(MainCanvas.keyFire) && !this.scriptPlaying) {
			this.game.keyStates[MainCanvas.keyFire] = false;
		}
		// The ball is stepped after its model was placed, so the model shows this frame's pre-step
		// position.
		if (this.ball.isMoving() && !this.scriptPlaying && this.introStep == 0 && !this.cameraFollowing) {
			this.physics.step(this.game, this.ball, this.game.deltaMillis, this.onSolidGround);
		}
		if (this.scriptPlaying) {
			this.shadow.setX(this.ball.getPosition().x / 8);
			this.shadow.setY(this.ball.getPosition().y / 8 + 50);
			this.shadow.setZ(this.ball.getPosition().z / 8);
		} else {
			this.shadow.setX(this.game.ballModels[this.ballType].posX);
			this.shadow.setY(this.physics.shadowY + 700);
			this.shadow.setZ(this.game.ballModels[this.ballType].posZ);
		}
	}
}
