/*
 * Runs one frame of a ball-rolling stage. Keys are routed in turn through the pause menu, the
 * sound submenu, record-name entry, the exit prompt and the game-over screen, and most of these
 * return before any play logic runs. During play the frame respawns a fallen ball at the nearest
 * usable level object, ticks crumbling tiles, bumpers, the goal pad and the goal lift, then steps
 * blocks, crates, fans, switches, doors and chains. During a cutscene or replay it instead drives
 * the camera from a loaded spline script. Consumed keys are cleared in world.keyStates so one
 * press acts once, and the frame ends by updating the camera transform, the player's physics and
 * the shadow.
 */
package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import template.AudioPlayer;
import template.BSpline;
import template.Camera;
import template.ModelInstance;
import template.RailGenerator;
import template.Stage;

public final class GameStage implements Scene
{
	/**
	 * Set when select or fire is pressed while the ball sits centred on the goal pad; once set,
	 * the slide-onto-pad step no longer runs.
	 */
	boolean goalPressed;
	/**
	 * Set by a later select press, once bannerMode is already 4 and goalReady holds; while set and
	 * the facing is unchanged, the goal lift rises one step per frame.
	 */
	boolean liftStarted;
	/**
	 * Counts lift frames from 0 to 50, and each frame adds liftStep * 10 to the heights; 51 marks
	 * a finished lift, and any value above 50 makes the next frame leave for the next stage. The
	 * pause menu cannot open while it is above 0.
	 */
	int liftStep = 0;
	/**
	 * Starts at the goal's y when the goal press happens and grows by liftStep * 10 per lift
	 * frame, so 50 frames add 10 * (0 + 1 + ... + 49) = 12250.
	 */
	int liftHeight = 0;
	int stepCounter = 0;
	/**
	 * Filled in when the lift finishes as (attemptsUsed - 1) * 100 + (100 - timeTaken); for
	 * example 2 attempts used and timeTaken 40 give 100 + 60 = 160.
	 */
	long score = 0L;
	/**
	 * Becomes true once goalTime passes 2000 on the pad.
	 */
	boolean goalReached = false;
	boolean overlayShown;
	boolean bannerDone = true;
	/**
	 * Slides the banner: while bannerDone is false it drops by 8 each frame, and when it goes
	 * below 0 it is parked at -120. Once the ball is centred on the goal, bannerMode 0 adds 30 and
	 * bannerMode 1 subtracts 30 each frame.
	 */
	int bannerOffset;
	int bannerMode;
	boolean goalReady = false;
	boolean messageShown = false;
	boolean falling = false;
	boolean crumbleFree = true;
	int frameTimer = 0;
	/**
	 * The lift needs this above 1 to move; here it is only reset to 0, when the goal sound plays.
	 */
	int goalDelay = 0;
	/**
	 * Subtracted from rollAngle to give the ball's drawn angle; during a cutscene it grows by 5
	 * each frame to spin the ball.
	 */
	int spinOffset;
	boolean shadowVisible;
	int[] objectFlags;
	boolean started = false;
	boolean menuOpen;
	boolean menuRequested;
	boolean soundMenuOpen;
	boolean exitPrompt;
	int maxLives = 5;
	/**
	 * Vertical offset added to the player's y for the ball model: 700 while crouching, 0 in a
	 * cutscene, otherwise 1000.
	 */
	int camHeight = 0;
	int hudX = 0;
	int hudY = 0;
	AudioPlayer levelMusic = null;
	int beltOffset;
	ModelInstance[] decorModels;
	ModelInstance[] markerModels;
	ModelInstance shadow;
	CollisionBox[] barrierBoxes;
	boolean[] barrierActive;
	CollisionBox goalBox;
	Image background;
	Image buttonImage = null;
	Image lifeIcon = null;
	Image bannerImage = null;
	Image hudImage = null;
	Image medalBgImage = null;
	int medalFrame = 0;
	boolean newRecord = false;
	boolean inputA;
	boolean dead;
	boolean boostHeld;
	boolean brakeHeld;
	boolean[] fanFlags;
	/**
	 * Running minimum of the respawn search, a Manhattan distance; it is put back to 5E06 after
	 * each respawn so that the next search is not held to the last result.
	 */
	double nearestDistance = 5E06;
	/**
	 * Snapshot of the back buffer taken when a script runs to its end; the next update clears it
	 * together with freezeFrameReady, so it survives one frame.
	 */
	Image freezeFrame = null;
	public boolean freezeFrameReady = false;
	/**
	 * -1 means not yet measured. Because -1 is non-zero, the slide toward the goal runs on first
	 * contact and keeps running until both the X and the Z distance reach 0.
	 */
	int distX = -1;
	int distY = -1;
	int distZ = -1;
	GameCanvas world;
	public static Vector3D tempVector;
	public static Vector3D tempNormal;
	public boolean onCheckpoint;
	/**
	 * Set when the ball, airborne and not sliding, crouching or blocked, drops faster than
	 * fallThreshold; cleared once the landing camera bob finishes or a respawn happens.
	 */
	public boolean fallStarted = false;
	public int fallThreshold = -137;
	Vector3D cameraPosition;
	/**
	 * Per-frame movement inputs; on a belt the one matching cameraHeading, shifted right by 5,
	 * feeds beltOffset.
	 */
	int moveX;
	int moveZ;
	boolean beltLocked;
	/**
	 * Working position used for respawn and goal sliding. From the lift on it refers to the same
	 * Vector3D as player.position, so writes to one show up in the other.
	 */
	Vector3D position = new Vector3D(0, 0, 0);
	int rollAngle;
	Vector3D rollAxis;
	/**
	 * Per-crate roll and spin angles; the drawn angle is crateRoll - crateSpin while crateTimers
	 * stays below 1000, and crates with crateTimers of 100 or more ride the goal lift.
	 */
	int[] crateRoll;
	Vector3D[] crateAxes;
	int[] crateSpin;
	int[] crateTimers;
	boolean tutorialActive = false;
	boolean pulse = true;
	boolean[] objectActive;
	int animFrame;
	int animTimer;
	int hudTimer;
	int popupX;
	int popupY;
	boolean[] crateActive;
	boolean[] blockActive;
	boolean[] blockEnabled;
	public Texture ballTexture = null;
	public Texture greenTexture = null;
	public Texture floorTexture = null;
	public Texture purpleTexture = null;
	int starCount;
	/**
	 * Used as 100 - timeTaken in the score, and set to 0 on game over.
	 */
	int timeTaken = 99;
	String timeText = "";
	/**
	 * Remaining attempts. The first move key after a start or a respawn spends one, and a respawn
	 * may spend another; at 0 the game is over. attemptsUsed is maxAttempts - attempts, taken
	 * while on the goal.
	 */
	int attempts;
	int attemptsUsed = 0;
	float maxAttempts;
	ActorBody player;
	CollisionBox[] bumpers;
	ScrollMenu pauseMenu;
	RailGenerator railGenerator;
	public static int railCount;
	boolean[] fanEnabled;
	/**
	 * goalTime adds up frameDelta milliseconds while the ball touches the goal box, and once
	 * centred it is added twice per frame. Above 1000 it blocks input and the pause menu; above
	 * 2000 the player body is turned off.
	 */
	boolean atGoal;
	int goalTime;
	int spinTime = 0;
	boolean resetHit;
	/**
	 * Set when any block or crate falls more than 10000 below baseHeight; a reset switch then
	 * restores the inactive ones.
	 */
	boolean blockFell;
	boolean crateFell;
	/**
	 * Added to the respawn position to give the target of the respawn camera pan.
	 */
	int camOffsetX;
	int camOffsetZ;
	int camOffsetY;
	int ballLight = 128;
	/**
	 * Only the values 0, 1024, 2048, 3072 and 4096 are tested here; each picks which movement
	 * input, and with which sign, drives beltOffset.
	 */
	int cameraHeading;
	public static int facing;
	int lastFacing;
	public int stageNumber = 0;
	/**
	 * When 2, the lift's forced key is Num7 rather than Num3.
	 */
	int controlMode;
	Camera camera;
	Camera replayCamera;
	boolean replayMode = false;
	AffineTrans viewTransform = new AffineTrans();
	public Stage stage;
	/**
	 * Snapshot of every chain's position, segment, state and visibility, taken when a replay
	 * starts and when a cutscene ends or is skipped.
	 */
	Vector3D[] savedChainPositions;
	int[] savedChainStates;
	int[] savedChainSegments;
	boolean[] savedChainVisible;
	ChainSimulator chains;
	CollisionBox ballBox;
	ModelInstance liftModel;
	/**
	 * Runs the physics step for the player, blocks and crates; it also supplies lastSafePosition
	 * for respawns and groundY for the shadow.
	 */
	DataStore physics = new DataStore();
	/**
	 * Non-zero while the stage intro runs: input and movement are skipped and updateRotation runs
	 * instead; select or fire jumps it straight to 29.
	 */
	int introStep = 0;
	int bobStep = 0;
	ModelInstance[] doorModels;
	/**
	 * Crumbling tile state: a timer of -1 means untouched, and a respawn restores start positions,
	 * re-enables every tile and clears its falling and collapsed flags.
	 */
	public Vector3D[] crumbleStartPositions;
	public boolean[] crumbleEnabled;
	public int[] crumbleTimers;
	public boolean onSolidGround;
	int[] crumbleStates;
	/**
	 * Frame counter for opening synchronised doors; steps 0, 7 and 14 each open one door.
	 */
	public int doorSyncStep;
	/**
	 * When set, fans 0 and 2 and fans 1 and 3 take turns running on an 81-frame cycle driven by
	 * fanAlternateStep; fanBlinkStep runs the same cycle for the single blinking fan.
	 */
	public boolean fansAlternating;
	public int fanAlternateStep;
	public int fanBlinkStep;
	/**
	 * Selects the ball model and changes rules: ball 0 collapses tiles at 650 ms or on a hard
	 * landing, ball 1 at 850 ms, and ball 1 treats enabled kind-0 blocks as blocking respawns.
	 */
	int ballIndex;
	Sound[] fanSounds;
	Sound switchSound;
	Sound blockResetSound;
	Sound crateResetSound;
	Sound liftSound;
	/**
	 * Spline camera script; scriptFrame indexes its keys, one per update during a cutscene, or
	 * stepped by Up and Down in a replay.
	 */
	BSpline script;
	boolean cutscenePlaying;
	int scriptFrame;
	boolean[] markerActive;
	boolean gameOver;
	/**
	 * Respawn camera pan: cameraStep is (start - target) / cameraSteps, so with 15 steps a start x
	 * of 3000 and a target x of 1500 give a step of 100.
	 */
	public Vector3D cameraStart = new Vector3D(0, 0, 0);
	public Vector3D cameraTarget = new Vector3D(0, 0, 0);
	public Vector3D cameraStep = new Vector3D(0, 0, 0);
	int cameraSteps = 15;
	boolean respawnPan = false;

	/*
	 * Main game logic, run once per frame
	 */
	public final void update()
	{
		// OutOfMemoryError is caught around the main section, so the camera, ball transform,
		// player physics and shadow below still run on such a frame.
		try
		{
			// For the first 100 ticks of playTime only the intro runs, and all 20 key flags are
			// wiped so that presses made during it don't carry into play.
			if (GameCanvas.playTime < 101)
			{
				updateIntro();
				for (int i = 0; i < 20; i++)
				{
					world.keyStates[i] = false;
				}
				return;
			}
			// && binds tighter than ||, so menuRequested alone opens the menu; a soft-right press
			// needs every other condition, including the ball being no more than 12000 below
			// baseHeight.
			if (world.isKeyHeld(GameCanvas.keySoftRight) && !menuOpen && goalTime < 1000 && !exitPrompt
					&& position.y >= world.levelLoader.baseHeight - 12000 && !replayMode && !gameOver && liftStep <= 0
					|| menuRequested)
			{
				pauseMenu.reset();
				menuRequested = false;
				menuOpen = true;
				// toggleValue 0 shows hints on and 1 shows them off; menu item 2 flips both
				// together.
				if (world.hintsOn)
					pauseMenu.toggleValue = 0;
				else
					pauseMenu.toggleValue = 1;
				// Only in the music-only setting (music on, effects off) is the level music
				// stopped and released; resuming from item 0 builds a new player.
				if (world.musicOn && !world.sfxOn)
				{
					levelMusic.stop();
					levelMusic.release();
				}
				world.keyStates[GameCanvas.keySoftRight] = false;
			}
			// The menu only takes input while the ball is no more than 13000 below baseHeight,
			// goalTime is under 1000 and the game is not over; otherwise the code below closes it.
			if (menuOpen && !soundMenuOpen && position.y >= world.levelLoader.baseHeight - 13000 && goalTime < 1000 && !gameOver)
			{
				// Any fan flag counts as support, alongside being on the ground or crouching, when
				// choosing how many items the menu offers.
				boolean fanOn = false;
				for (int i = 0; i < world.levelLoader.fanCount; i++)
				{
					if (fanFlags[i])
						fanOn = true;
				}
				// the longer menu is offered only while the ball rests on solid ground
				if (goalTime <= 0 && liftStep <= 0 && (player.onGround || fanOn || player.crouching) && onSolidGround)
					pauseMenu.visibleItems = pauseMenu.items.length + 2;
				else
					pauseMenu.visibleItems = 3;
				// Up and Down only move the selection, and the frame ends there.
				if (world.isKeyHeld(GameCanvas.keyDown))
				{
					pauseMenu.selectNext();
					world.keyStates[GameCanvas.keyDown] = false;
					return;
				}
				if (world.isKeyHeld(GameCanvas.keyUp))
				{
					pauseMenu.selectPrevious();
					world.keyStates[GameCanvas.keyUp] = false;
					return;
				}
				// Nothing is chosen until soft-left or fire is pressed, and both are cleared so
				// that the choice acts once.
				if (!world.isKeyHeld(GameCanvas.keySoftLeft) && !world.isKeyHeld(GameCanvas.keyFire))
					return;
				world.keyStates[GameCanvas.keySoftLeft] = false;
				world.keyStates[GameCanvas.keyFire] = false;
				switch (pauseMenu.getSelectedIndex())
				{
				// Resume: in music-only mode the level music is rebuilt from world.currentMusic
				// with loop count -1 and started, then progress is saved.
				case 0:
					menuOpen = false;
					if (world.musicOn && !world.sfxOn)
					{
						world.stopSounds();
						levelMusic = new AudioPlayer(world.currentMusic);
						levelMusic.setLoopCount(-1);
						levelMusic.enabled = true;
						levelMusic.play();
					}
					world.saveProgress(true);
					return;
				// Seeds the sound submenu from the flags: music on gives 0, effects only gives 1,
				// neither gives 2. musicOn is tested first, so having both on also maps to 0.
				case 1:
					if (world.musicOn)
						world.soundSetting = 0;
					else if (world.sfxOn)
						world.soundSetting = 1;
					else if (!world.musicOn && !world.sfxOn)
						world.soundSetting = 2;
					soundMenuOpen = true;
					world.soundMenu.reset();
					return;
				// Flips the hints setting and its displayed toggle in one step.
				case 2:
					if (pauseMenu.toggleValue == 0)
					{
						world.hintsOn = false;
						pauseMenu.toggleValue = 1;
						return;
					}
					if (pauseMenu.toggleValue == 1)
					{
						world.hintsOn = true;
						pauseMenu.toggleValue = 0;
						return;
					}
					return;
				// Snapshots the chains, re-enables every object, marker, fan and barrier, then
				// loads the spline file "/BSScript" + stageNumber + ".dat"; for stage 12 that is
				// "/BSScript12.dat". A load failure only logs and writes " G7 " plus the exception
				// text to the status message.
				case 3:
					// replay of the level flythrough
					replayMode = true;
					// Replay camera at z 500 looking toward z -500, with (0, 4096, 0) as the up
					// vector.
					replayCamera = new Camera(new Vector3D(0, 0, 500), new Vector3D(0, 0, -500), new Vector3D(0, 4096, 0));
					for (int i = 0; i < world.levelLoader.chainCount; i++)
					{
						savedChainPositions[i].x = chains.chains[i].position.x;
						savedChainPositions[i].y = chains.chains[i].position.y;
						savedChainPositions[i].z = chains.chains[i].position.z;
						savedChainSegments[i] = chains.chains[i].segment;
						savedChainStates[i] = chains.chains[i].state;
						savedChainVisible[i] = chains.chains[i].visible;
					}
					for (int i = 0; i < LevelObjects.count; i++)
					{
						objectActive[i] = true;
					}
					for (int i = 0; i < stage.markerCount; i++)
					{
						markerActive[i] = true;
					}
					for (int i = 0; i < world.levelLoader.fanCount; i++)
					{
						fanEnabled[i] = true;
					}
					for (int i = 0; i < stage.barrierCount; i++)
					{
						barrierActive[i] = true;
					}
					new String();
					try
					{
						String path = "/" + "BSScript" + stageNumber + ".dat";
						script = new BSpline();
						script.load(path);
					}
					catch (Exception e)
					{
						System.out.println("Exception Game : No Scripted File Found");
						cutscenePlaying = false;
						world.statusMessage = " G7 " + e.toString();
					}
					setCutsceneMode(true);
					cutscenePlaying = true;
					menuOpen = false;
					return;
				// Opens level select: five entries from font strings 127 to 131, focus and music
				// on world.selectedLevel, then world.state 17.
				case 4:
					world.levelSelectItems = new String[5];
					for (int i = 0; i < world.levelSelectItems.length; i++)
					{
						world.levelSelectItems[i] = FontRenderer.getString(i + 127);
					}
					world.activeMenu = new ScrollMenu(world.levelSelectItems, world.barImage, FontRenderer.getString(24), "", 60, 5, 10, null, null, false, 5, 15);
					world.activeMenu.split = true;
					world.activeMenu.tile = world.tileImage;
					world.activeMenu.arrowUp = world.greenGlow;
					world.activeMenu.arrowDown = world.redGlow;
					world.prepareMenu();
					world.musicActive = true;
					world.activeMenu.setFocusIndex(world.selectedLevel);
					world.musicTracks[world.selectedLevel].enabled = true;
					world.musicTracks[world.selectedLevel].play();
					world.state = 17;
					return;
				// Closes the menu and raises the exit confirmation.
				case 5:
					menuOpen = false;
					world.keyStates[GameCanvas.keySoftRight] = false;
					exitPrompt = true;
					return;
				default:
					return;
				}
			}
			// Reached only when the menu block did not handle the frame, so an open menu closes
			// here, for example when the ball dropped below the height limit. The sound submenu's
			// back item reopens it.
			menuOpen = false;
			if (soundMenuOpen)
			{
				// Moving the selection also discards any pending select press, so a move and an
				// activation can't happen in the same frame.
				if (world.isKeyHeld(GameCanvas.keyDown))
				{
					world.soundMenu.selectNext();
					world.keyStates[GameCanvas.keyDown] = false;
					world.keyStates[GameCanvas.keySoftLeft] = false;
					world.keyStates[GameCanvas.keyFire] = false;
				}
				else if (world.isKeyHeld(GameCanvas.keyUp))
				{
					world.soundMenu.selectPrevious();
					world.keyStates[GameCanvas.keyUp] = false;
					world.keyStates[GameCanvas.keySoftLeft] = false;
					world.keyStates[GameCanvas.keyFire] = false;
				}
				switch (world.soundMenu.getSelectedIndex())
				{
				// Left and Right cycle soundSetting over 0 to 2 with wraparound and rewrite the
				// flags: 0 is music only, 1 is effects only, 2 is silent. From 0, Left gives -1,
				// which wraps to 2 and turns both off.
				case 0:
					if (world.isKeyHeld(GameCanvas.keyLeft))
					{
						world.soundSetting--;
						if (world.soundSetting < 0)
							world.soundSetting = 2;
						if (world.soundSetting == 0)
						{
							world.sfxOn = false;
							world.musicOn = true;
						}
						else if (world.soundSetting == 1)
						{
							world.sfxOn = true;
							world.musicOn = false;
						}
						else if (world.soundSetting == 2)
						{
							world.sfxOn = false;
							world.musicOn = false;
						}
						world.keyStates[GameCanvas.keyLeft] = false;
						return;
					}
					if (world.isKeyHeld(GameCanvas.keyRight))
					{
						world.soundSetting++;
						if (world.soundSetting > 2)
							world.soundSetting = 0;
						if (world.soundSetting == 0)
						{
							world.sfxOn = false;
							world.musicOn = true;
						}
						else if (world.soundSetting == 1)
						{
							world.sfxOn = true;
							world.musicOn = false;
						}
						else if (world.soundSetting == 2)
						{
							world.sfxOn = false;
							world.musicOn = false;
						}
						world.keyStates[GameCanvas.keyRight] = false;
						return;
					}
					// Select on this row is only consumed; it changes nothing.
					if (!world.isKeyHeld(GameCanvas.keyFire) && !world.isKeyHeld(GameCanvas.keySoftLeft))
						return;
					world.keyStates[GameCanvas.keySoftLeft] = false;
					world.keyStates[GameCanvas.keyFire] = false;
					return;
				// Back: returns to the pause menu, which the next frame shows again.
				case 1:
					if (!world.isKeyHeld(GameCanvas.keyFire) && !world.isKeyHeld(GameCanvas.keySoftLeft))
						return;
					soundMenuOpen = false;
					menuOpen = true;
					world.keyStates[GameCanvas.keySoftLeft] = false;
					world.keyStates[GameCanvas.keyFire] = false;
					return;
				default:
					return;
				}
			}
			// The first move or fire key after a start or a respawn starts the run and spends one
			// attempt; the timer only runs once started is true.
			if (!started && !menuOpen && (world.keyStates[GameCanvas.keyNum2] || world.keyStates[GameCanvas.keyNum4]
					|| world.keyStates[GameCanvas.keyNum6] || world.keyStates[GameCanvas.keyNum8] || world.keyStates[GameCanvas.keyNum5]
					|| world.keyStates[GameCanvas.keyLeft] || world.keyStates[GameCanvas.keyRight] || world.keyStates[GameCanvas.keyUp]
					|| world.keyStates[GameCanvas.keyDown] || world.keyStates[GameCanvas.keyFire]))
			{
				started = true;
				attempts--;
			}
			if (newRecord && liftStep > 50)
			{
				// name entry for a new record
				if (world.isKeyHeld(GameCanvas.keyUp))
				{
					// Up steps the letter under the cursor back with wraparound: 65 + (c - 1 + 26
					// - 65) % 26, so 'A' (65) gives 25, which is 'Z'. Down steps it forward: 'Z'
					// (90) gives (91 - 65) % 26 = 0, which is 'A'.
					world.defaultName = world.defaultName.substring(0, world.spareIndex)
							+ (char) (65 + (world.defaultName.charAt(world.spareIndex) - 1 + 26 - 65) % 26)
							+ world.defaultName.substring(world.spareIndex + 1);
					world.keyStates[GameCanvas.keyUp] = false;
				}
				else if (world.isKeyHeld(GameCanvas.keyDown))
				{
					world.defaultName = world.defaultName.substring(0, world.spareIndex)
							+ (char) (65 + (world.defaultName.charAt(world.spareIndex) + 1 - 65) % 26)
							+ world.defaultName.substring(world.spareIndex + 1);
					world.keyStates[GameCanvas.keyDown] = false;
				}
				else if (world.isKeyHeld(GameCanvas.keyLeft))
				{
					// The cursor wraps over positions 0 to 3, the four letters of the "AAAA" name.
					world.spareIndex--;
					if (world.spareIndex < 0)
						world.spareIndex = 3;
					world.keyStates[GameCanvas.keyLeft] = false;
				}
				else if (world.isKeyHeld(GameCanvas.keyRight))
				{
					world.spareIndex++;
					if (world.spareIndex > 3)
						world.spareIndex = 0;
					world.keyStates[GameCanvas.keyRight] = false;
				}
				else if (world.isKeyHeld(GameCanvas.keyFire) || world.isKeyHeld(GameCanvas.keySoftLeft))
				{
					world.keyStates[GameCanvas.keyFire] = false;
					world.keyStates[GameCanvas.keySoftLeft] = false;
					// Confirming the name tears the stage down and records the score before moving
					// to the next stage.
					liftHeight = 0;
					liftStep = 0;
					world.saveProgress(false);
					destroy();
					GameCanvas.playTime = 0;
					long finalScore = 0L;
					// Bonus tier from score / maxAttempts: up to 50 adds 100000, above 50 up to 65
					// adds 200000, above 65 adds 300000. A score of 160 with maxAttempts 5 gives
					// 32, so 100160 is stored.
					float ratio = score / maxAttempts;
					if (ratio <= 50.0F)
						finalScore = score + 100000L;
					else if (ratio > 50.0F && ratio <= 65.0F)
						finalScore = score + 200000L;
					else if (ratio > 65.0F)
						finalScore = score + 300000L;
					// Stages run 1 to 7, 11 to 17 and 21 to 27, and subtracting 0, 3 or 6 packs
					// them into table slots 1 to 21; stage 14 goes to slot 11 and stage 21 to slot
					// 15.
					if (stageNumber <= 7)
						((HighScores) world.screens[15]).insertScore(world.defaultName, finalScore, stageNumber);
					else if (stageNumber >= 11 && stageNumber <= 17)
						((HighScores) world.screens[15]).insertScore(world.defaultName, finalScore, stageNumber - 3);
					else if (stageNumber >= 21 && stageNumber <= 27)
						((HighScores) world.screens[15]).insertScore(world.defaultName, finalScore, stageNumber - 6);
					// The last stage of a world (7 or 17) jumps to the first stage of the next
					// world and sets currentWorld and the level menu's selection; stage 27 saves
					// and switches to state 8; any other stage builds the next one in screens[3].
					if (stageNumber == 7)
					{
						stageNumber = 11;
						world.screens[3] = new GameStage(world, stageNumber);
						GameCanvas.currentWorld = 1;
						((LevelMenu) world.screens[6]).selected = 7;
					}
					else if (stageNumber == 17)
					{
						stageNumber = 21;
						world.screens[3] = new GameStage(world, stageNumber);
						GameCanvas.currentWorld = 2;
						((LevelMenu) world.screens[6]).selected = 14;
					}
					else if (stageNumber == 27)
					{
						GameCanvas.playTime = 0;
						world.saveProgress(true);
						world.state = 8;
					}
					else
					{
						world.screens[3] = new GameStage(world, stageNumber + 1);
						((LevelMenu) world.screens[6]).selected++;
					}
					// Resets the name entry for the next record.
					world.defaultName = "AAAA";
					world.spareIndex = 0;
					// world.timer is loaded from the level menu's time for the newly selected
					// level; after stage 27 the selection goes back to 0 instead.
					if (stageNumber != 27)
					{
						world.timer = ((LevelMenu) world.screens[6]).levelTimes[((LevelMenu) world.screens[6]).selected];
						return;
					}
					((LevelMenu) world.screens[6]).selected = 0;
					return;
				}
			}
			else if (liftStep > 50)
			{
				// Same stage progression as above, for a finished lift with no new record to
				// enter.
				liftHeight = 0;
				liftStep = 0;
				world.saveProgress(false);
				destroy();
				GameCanvas.playTime = 0;
				if (stageNumber == 7)
				{
					stageNumber = 11;
					world.screens[3] = new GameStage(world, stageNumber);
					GameCanvas.currentWorld = 1;
					((LevelMenu) world.screens[6]).selected = 7;
				}
				else if (stageNumber == 17)
				{
					stageNumber = 21;
					world.screens[3] = new GameStage(world, stageNumber);
					GameCanvas.currentWorld = 2;
					((LevelMenu) world.screens[6]).selected = 14;
				}
				else if (stageNumber == 27)
				{
					GameCanvas.playTime = 0;
					world.saveProgress(true);
					world.state = 8;
				}
				else
				{
					world.screens[3] = new GameStage(world, stageNumber + 1);
					((LevelMenu) world.screens[6]).selected++;
				}
				world.defaultName = "AAAA";
				world.spareIndex = 0;
				if (stageNumber != 27)
				{
					world.timer = ((LevelMenu) world.screens[6]).levelTimes[((LevelMenu) world.screens[6]).selected];
					return;
				}
				((LevelMenu) world.screens[6]).selected = 0;
				return;
			}
			// In the exit prompt soft-right goes back to the menu on item 5, while select or fire
			// saves and returns to level select (state 2).
			if (exitPrompt)
			{
				if (!world.isKeyHeld(GameCanvas.keySoftLeft) && !world.isKeyHeld(GameCanvas.keyFire))
				{
					if (world.isKeyHeld(GameCanvas.keySoftRight))
					{
						world.keyStates[GameCanvas.keySoftRight] = false;
						exitPrompt = false;
						menuOpen = true;
						pauseMenu.selectedIndex = 5;
					}
					return;
				}
				world.keyStates[GameCanvas.keySoftLeft] = false;
				world.keyStates[GameCanvas.keyFire] = false;
				destroy();
				GameCanvas.playTime = 0;
				world.saveProgress(true);
				world.levelSelect.reset();
				world.levelSelect.refresh();
				world.state = 2;
				return;
			}
			// Below 1000 under baseHeight in mid-air, vertical speed is scaled by 20 and then
			// doubled in the velocity passed on, so -10 becomes -200 stored and -400 set.
			if (!player.onGround && position.y < world.levelLoader.baseHeight - 1000)
			{
				player.velocity.y = player.velocity.y * 20;
				player.setVelocity(new Vector3D(player.velocity.x, player.velocity.y * 2, player.velocity.z));
			}
			// The search skips object types 5, 6 and 15 to 25 and measures the Manhattan distance
			// from physics.lastSafePosition. Type 14 is measured from its model's current position
			// rather than its stored one.
			if (position.y < world.levelLoader.baseHeight - 23000)
			{
				// the ball fell off: respawn at the nearest usable object
				goalTime = 0;
				atGoal = false;
				int nearest = 0;
				onCheckpoint = false;
				for (int i = 0; i < LevelObjects.count; i++)
				{
					if ((LevelObjects.types[i] < 15 || LevelObjects.types[i] > 25) && LevelObjects.types[i] != 5 && LevelObjects.types[i] != 6)
					{
						double distance;
						if (LevelObjects.types[i] != 14)
						{
							distance = Math.abs(LevelObjects.positions[i].x - physics.lastSafePosition.x)
									+ Math.abs(LevelObjects.positions[i].y - physics.lastSafePosition.y)
									+ Math.abs(LevelObjects.positions[i].z - physics.lastSafePosition.z);
						}
						else
						{
							distance = Math.abs(world.objectModels[i].posX - physics.lastSafePosition.x)
									+ Math.abs(world.objectModels[i].posY - physics.lastSafePosition.y)
									+ Math.abs(world.objectModels[i].posZ - physics.lastSafePosition.z);
						}
						if (distance < nearestDistance)
						{
							nearestDistance = distance;
							nearest = i;
						}
					}
				}
				// Stage-specific overrides apply when the nearest object is type 14: on stage 15 a
				// pressed first or second switch forces object 10 or 11, and on stage 16 all
				// switches pressed forces object 7.
				if (stageNumber == 15 && LevelObjects.types[nearest] == 14)
				{
					if (stage.switches[0].pressed)
						nearest = 10;
					if (stage.switches[1].pressed)
						nearest = 11;
				}
				if (stageNumber == 16)
				{
					boolean allPressed = true;
					if (LevelObjects.types[nearest] == 14)
					{
						for (int k = 0; k < world.levelLoader.switchCount; k++)
						{
							if (!stage.switches[k].pressed)
								allPressed = false;
						}
						if (allPressed)
							nearest = 7;
					}
				}
				// Steps down from the chosen index, at most LevelObjects.count times, until an
				// object of type 0, 1 or 3 is found that lies 2000 or more from every fan. When
				// ballIndex is 1, any enabled kind-0 block also rejects the candidate.
				boolean blocked = false;
				for (int tries = 0; tries < LevelObjects.count; tries++)
				{
					if (LevelObjects.types[nearest] != 0 && LevelObjects.types[nearest] != 1 && LevelObjects.types[nearest] != 3)
					{
						nearest--;
						continue;
					}
					position.x = LevelObjects.positions[nearest].x;
					position.y = LevelObjects.positions[nearest].y;
					position.z = LevelObjects.positions[nearest].z;
					for (int k = 0; k < world.levelLoader.fanCount; k++)
					{
						if (Math.abs(position.x - world.levelLoader.fans[k].position.x) + Math.abs(position.y - world.levelLoader.fans[k].position.y)
								+ Math.abs(position.z - world.levelLoader.fans[k].position.z) < 2000)
							blocked = true;
					}
					updateBoxes();
					for (int k = 0; k < world.levelLoader.blockCount; k++)
					{
						if (blockEnabled[k] && world.levelLoader.blocks[k].box.kind == 0 && ballIndex == 1)
							blocked = true;
					}
					if (blocked)
					{
						blocked = false;
						nearest--;
						continue;
					}
					position.x = LevelObjects.positions[nearest].x;
					position.y = LevelObjects.positions[nearest].y;
					position.z = LevelObjects.positions[nearest].z;
					break;
				}
				// Stage 24 places the respawn 1000 lower.
				if (stageNumber == 24)
					position.y -= 1000;
				new Vector3D(0, 0, 0);
				// Blocks within 1000 of the spawn point get a (150, 0, 150) nudge, except kind-0
				// blocks when ballIndex is 1.
				Vector3D push = new Vector3D(150, 0, 150);
				for (int k = 0; k < world.levelLoader.blockCount; k++)
				{
					Vector3D blockPosition = world.levelLoader.blocks[k].box.position;
					double distance = Math.abs(blockPosition.x - position.x) + Math.abs(blockPosition.y - position.y)
							+ Math.abs(blockPosition.z - position.z);
					if (distance < 1000.0 && (world.levelLoader.blocks[k].box.kind != 0 || ballIndex != 1))
						world.levelLoader.blocks[k].body.applyImpulse(push);
				}
				// The ball reappears 2000 above the chosen object and drops onto it.
				position.y += 2000;
				for (int k = 0; k < 20; k++)
				{
					world.keyStates[k] = false;
				}
				started = false;
				// Attempts of exactly 1 are not spent here; that one is spent by the next start
				// press. At 0 or below the run ends with timeTaken 0.
				if (attempts >= 2 || attempts < 1)
					attempts--;
				if (attempts <= 0)
				{
					attempts = 0;
					timeTaken = 0;
					gameOver = true;
				}
				// nearestDistance must be reset after the respawn, or the next search would only
				// accept objects closer than this one.
				player.respawn(position);
				nearestDistance = 5E06;
				// Sets up a cameraSteps-long pan from the current camera to the new position plus
				// the camera offsets; the pan only plays while more than 2 attempts remain.
				cameraStart.x = cameraPosition.x;
				cameraStart.y = cameraPosition.y;
				cameraStart.z = cameraPosition.z;
				cameraTarget.x = position.x + camOffsetX;
				cameraTarget.y = position.y + camOffsetY;
				cameraTarget.z = position.z + camOffsetZ;
				cameraStep.x = (cameraStart.x - cameraTarget.x) / cameraSteps;
				cameraStep.y = (cameraStart.y - cameraTarget.y) / cameraSteps;
				cameraStep.z = (cameraStart.z - cameraTarget.z) / cameraSteps;
				if (attempts > 2)
					respawnPan = true;
				fallStarted = false;
				fallThreshold = -137;
				try
				{
					// The ball's rotation axis is put back to the x axis, (4096, 0, 0), and both
					// axes are normalised.
					world.ballModels[ballIndex].axis.x = 4096;
					world.ballModels[ballIndex].axis.y = 0;
					world.ballModels[ballIndex].axis.z = 0;
					normalize(world.ballModels[ballIndex].axis, world.ballModels[ballIndex].axis);
					normalize(rollAxis, rollAxis);
					onSolidGround = true;
					if (railCount > 0)
						railGenerator.reset();
					// Every crumbling tile is restored, and the object model named by
					// crumbleObjectIndex is re-centred, relit and turned about Y by its angle,
					// with the sign taken from its direction's y. The inner reset is repeated once
					// for each level object.
					for (int i = 0; i < LevelObjects.count; i++)
					{
						for (int k = 0; k < world.levelLoader.crumbleCount; k++)
						{
							crumbleStartPositions[k].x = world.levelLoader.crumblePositions[k].x;
							crumbleStartPositions[k].y = world.levelLoader.crumblePositions[k].y;
							crumbleStartPositions[k].z = world.levelLoader.crumblePositions[k].z;
							crumbleEnabled[k] = true;
							crumbleTimers[k] = -1;
							world.levelLoader.crumblers[k].falling = false;
							world.levelLoader.crumblers[k].collapsed = false;
							crumbleStates[k] = 0;
							if (i == world.levelLoader.crumbleObjectIndex[k])
							{
								world.objectModels[i].setCenter(GameCanvas.centerX, GameCanvas.centerY);
								world.objectModels[i].setLighting(128, 32767, 70);
								world.objectModels[i].setRotationX(0);
								world.objectModels[i].setRotationZ(0);
								if (LevelObjects.directions[i].y != 0)
								{
									if (LevelObjects.directions[i].y < 0)
										world.objectModels[i].setRotationY(-LevelObjects.angles[i]);
									else
										world.objectModels[i].setRotationY(LevelObjects.angles[i]);
								}
								world.objectModels[i].posX = LevelObjects.positions[i].x;
								world.objectModels[i].posY = LevelObjects.positions[i].y;
								world.objectModels[i].posZ = LevelObjects.positions[i].z;
								// crumblePositions[k] is made to refer to the level object's own
								// position vector.
								world.levelLoader.crumblePositions[k] = LevelObjects.positions[i];
							}
						}
					}
				}
				catch (Exception e)
				{
					System.out.println(" Exception in reset" + e);
					e.printStackTrace();
					world.statusMessage = " 10 " + e.toString();
				}
			}
			// Game over waits for select or fire, then tears down and switches to state 19.
			if (gameOver)
			{
				if (world.musicOn && !world.sfxOn)
					levelMusic.stop();
				if (!world.isKeyHeld(GameCanvas.keySoftLeft) && !world.isKeyHeld(GameCanvas.keyFire))
					return;
				world.keyStates[GameCanvas.keySoftLeft] = false;
				world.keyStates[GameCanvas.keyFire] = false;
				destroy();
				GameCanvas.playTime = 0;
				world.state = 19;
				return;
			}
			// skip the intro cutscene or leave the replay
			if ((world.isKeyHeld(GameCanvas.keySoftLeft) || world.isKeyHeld(GameCanvas.keyFire)) && cutscenePlaying && !replayMode
					|| world.isKeyHeld(GameCanvas.keySoftRight) && replayMode)
			{
				// The select/fire case skips a non-replay cutscene, snapshots the chains and
				// starts the banner; soft-right in a replay releases the replay camera and reopens
				// the pause menu.
				cutscenePlaying = false;
				script.release();
				script = null;
				scriptFrame = 0;
				world.keyStates[GameCanvas.keySoftLeft] = false;
				world.keyStates[GameCanvas.keyFire] = false;
				if (!replayMode)
				{
					for (int i = 0; i < world.levelLoader.chainCount; i++)
					{
						savedChainPositions[i].x = chains.chains[i].position.x;
						savedChainPositions[i].y = chains.chains[i].position.y;
						savedChainPositions[i].z = chains.chains[i].position.z;
						savedChainSegments[i] = chains.chains[i].segment;
						savedChainStates[i] = chains.chains[i].state;
						savedChainVisible[i] = chains.chains[i].visible;
					}
					bannerDone = false;
				}
				setCutsceneMode(false);
				if (replayMode)
				{
					replayCamera.release();
					replayCamera = null;
					menuOpen = true;
					world.keyStates[GameCanvas.keySoftRight] = false;
				}
				replayMode = false;
				for (int i = 0; i < 20; i++)
				{
					world.keyStates[i] = false;
				}
			}
			// Drops the freeze frame captured on the previous update.
			if (freezeFrameReady)
			{
				freezeFrameReady = false;
				freezeFrame = null;
			}
			if (!cutscenePlaying)
			{
				if (introStep == 0)
				{
					// Input and heading are skipped on the goal, during a respawn pan and while a
					// tutorial shows; past 1000 on the goal the roll angles are zeroed.
					if (goalTime < 1000 && !gameOver && !respawnPan && !tutorialActive)
					{
						updateInput();
						updateHeading();
					}
					else if (goalTime > 1000)
					{
						rollAngle = 0;
						spinOffset = 0;
					}
					// The timer only runs once started, off the goal, without a tutorial, and with
					// the ball no more than 10000 below baseHeight.
					if (!atGoal && !tutorialActive && !gameOver && started && position.y >= world.levelLoader.baseHeight - 10000)
						updateTimer();
					if (!respawnPan)
						updateMovement();
					else
						updateRespawnCamera();
				}
				else
				{
					// Select or fire during the intro jumps it to step 29.
					if (world.isKeyHeld(GameCanvas.keySoftLeft) || world.isKeyHeld(GameCanvas.keyFire))
					{
						world.keyStates[GameCanvas.keySoftLeft] = false;
						world.keyStates[GameCanvas.keyFire] = false;
						introStep = 29;
					}
					updateRotation();
				}
				// Collision checks can end the game, so the frame stops there when they do.
				checkCollisions();
				if (gameOver)
					return;
				// Stage 22 checks three bumpers and stages 24 and 6 check one; a hit applies the
				// bounce impulse computed from the ball's vertical speed.
				if (stageNumber == 22)
				{
					for (int i = 0; i < 3; i++)
					{
						if (bumpers[i].intersects(ballBox))
							player.applyImpulse(bumpers[i].bounce(ballBox, player.velocity.y));
					}
				}
				else if ((stageNumber == 24 || stageNumber == 6) && bumpers[0].intersects(ballBox))
				{
					player.applyImpulse(bumpers[0].bounce(ballBox, player.velocity.y));
				}
				if (player.velocity.y < fallThreshold && !player.isSliding() && !ballBox.blocked && !player.onGround && !player.crouching && !fallStarted)
					fallStarted = true;
				// After a counted fall, landing runs the camera bob until bobStep is back to 0,
				// which clears both fall flags.
				if (player.onGround && fallStarted)
				{
					updateCameraBob();
					if (bobStep == 0)
					{
						fallStarted = false;
						falling = false;
					}
				}
				// On a belt the movement input along the camera's heading, shifted right by 5, is
				// added to beltOffset: with heading 1024 and moveX 64, -64 >> 5 adds -2.
				if (player.onBelt && introStep == 0)
				{
					if (cameraHeading == 1024 && !beltLocked)
						beltOffset += -moveX >> 5;
					else if (cameraHeading == 3072 && !beltLocked)
						beltOffset += moveX >> 5;
					else if (cameraHeading == 2048 && !beltLocked)
						beltOffset += -moveZ >> 5;
					else if ((cameraHeading == 4096 || cameraHeading == 0) && !beltLocked)
						beltOffset += moveZ >> 5;
				}
				try
				{
					// Touching a tile starts its timer at 1. Each frame adds frameDelta capped at
					// 50 (fixed 30 on stage 27), or two thirds of that while sliding, so an 80 ms
					// frame while sliding adds 33. The timer stops growing at 1500, where the tile
					// is forced to collapse.
					for (int i = 0; i < world.levelLoader.crumbleCount; i++)
					{
						if (crumbleEnabled[i])
						{
							if (world.levelLoader.crumblers[i].touches(ballBox) && crumbleTimers[i] < 0)
								crumbleTimers[i] = 1;
							if (crumbleTimers[i] > 0 && crumbleTimers[i] < 1500)
							{
								int step;
								if (world.frameDelta > 50)
									step = 50;
								else
									step = world.frameDelta;
								if (stageNumber == 27)
									step = 30;
								if (player.isSliding())
									crumbleTimers[i] += step * 2 / 3;
								else
									crumbleTimers[i] += step;
								// Ball 0 landing faster than -100 collapses the tile at once;
								// otherwise ball 0 collapses it past 650 and ball 1 past 850. The
								// sound plays only on the first collapse.
								if (ballIndex == 0 && player.velocity.y < -100)
								{
									if (!world.levelLoader.crumblers[i].collapsed && world.sfxOn)
									{
										world.sfxClips[5].enabled = true;
										world.sfxClips[5].play();
										world.sfxClips[5].enabled = false;
									}
									world.levelLoader.crumblers[i].collapse();
								}
								if (ballIndex == 0 && crumbleTimers[i] > 650 || ballIndex == 1 && crumbleTimers[i] > 850)
								{
									if (!world.levelLoader.crumblers[i].collapsed && world.sfxOn)
									{
										world.sfxClips[5].enabled = true;
										world.sfxClips[5].play();
										world.sfxClips[5].enabled = false;
									}
									world.levelLoader.crumblers[i].collapse();
								}
							}
							else if (crumbleTimers[i] >= 1500)
							{
								world.levelLoader.crumblers[i].collapse();
								fallStarted = false;
							}
						}
					}
					// crumbleFree and onSolidGround go false for the first collapsed tile that is
					// near or touched. onSolidGround is passed to the player's physics step at the
					// end of the frame.
					for (int i = 0; i < world.levelLoader.crumbleCount; i++)
					{
						if (world.levelLoader.crumblers[i].isNear(ballBox) && world.levelLoader.crumblers[i].collapsed)
						{
							crumbleFree = false;
							break;
						}
						crumbleFree = true;
					}
					for (int i = 0; i < world.levelLoader.crumbleCount; i++)
					{
						if (world.levelLoader.crumblers[i].touches(ballBox) && world.levelLoader.crumblers[i].collapsed)
						{
							onSolidGround = false;
							break;
						}
						onSolidGround = true;
					}
					if (world.levelLoader.crumbleCount > 0)
						updateSinking();
				}
				catch (Exception e)
				{
					System.out.println("Rot detection" + e.toString());
					world.statusMessage = " 7 " + e.toString();
				}
				// Tutorial zones exist only in stages 1 to 7 of world 0. A zone either shows its
				// hint or, with hints off, disables itself, and either way the frame ends there.
				if (GameCanvas.currentWorld == 0 && stageNumber >= 1 && stageNumber <= 7 && !menuOpen && bannerDone)
				{
					for (int i = 0; i < stage.tutorialCount; i++)
					{
						if (stage.tutorialEnabled[i] && stage.tutorialZones[i].intersects(ballBox))
						{
							if (world.hintsOn)
							{
								tutorialActive = true;
								showTutorial(i);
								return;
							}
							stage.tutorialEnabled[i] = false;
							tutorialActive = false;
							return;
						}
					}
				}
				// push blocks and crates off the goal
				for (int i = 0; i < world.levelLoader.blockCount; i++)
				{
					// The push follows the block's dominant horizontal axis: velocity / 3 plus 20
					// toward its motion, with only velocity / 3 on the other axis. With vx 30 and
					// vz 10 that gives (30, 3). Equal speeds take the z branch, and no push is
					// applied while acceleration.y is 10 or more.
					if (blockActive[i] && goalBox.intersects(world.levelLoader.blocks[i].box))
					{
						Vector3D push = new Vector3D(0, 0, 0);
						int pushX = 20;
						int pushZ = 20;
						if (Math.abs(world.levelLoader.blocks[i].body.velocity.x) > Math.abs(world.levelLoader.blocks[i].body.velocity.z))
						{
							if (world.levelLoader.blocks[i].body.velocity.x > 0)
							{
								pushZ = 0;
							}
							else
							{
								pushZ = 0;
								pushX = -20;
							}
						}
						else if (world.levelLoader.blocks[i].body.velocity.z > 0)
						{
							pushX = 0;
						}
						else
						{
							pushX = 0;
							pushZ = -20;
						}
						push.x = world.levelLoader.blocks[i].body.velocity.x / 3 + pushX;
						push.z = world.levelLoader.blocks[i].body.velocity.z / 3 + pushZ;
						if (world.levelLoader.blocks[i].body.acceleration.y < 10)
							world.levelLoader.blocks[i].body.applyImpulse(push);
					}
				}
				// Same goal-clearing push as for blocks, applied to crates.
				for (int i = 0; i < world.levelLoader.crateCount; i++)
				{
					if (crateActive[i] && goalBox.intersects(world.levelLoader.crates[i].box))
					{
						Vector3D push = new Vector3D(0, 0, 0);
						int pushX = 20;
						int pushZ = 20;
						if (Math.abs(world.levelLoader.crates[i].body.velocity.x) > Math.abs(world.levelLoader.crates[i].body.velocity.z))
						{
							if (world.levelLoader.crates[i].body.velocity.x > 0)
							{
								pushZ = 0;
							}
							else
							{
								pushZ = 0;
								pushX = -20;
							}
						}
						else if (world.levelLoader.crates[i].body.velocity.z > 0)
						{
							pushX = 0;
						}
						else
						{
							pushX = 0;
							pushZ = -20;
						}
						push.x = world.levelLoader.crates[i].body.velocity.x / 3 + pushX;
						push.z = world.levelLoader.crates[i].body.velocity.z / 3 + pushZ;
						if (world.levelLoader.crates[i].body.acceleration.y < 10)
							world.levelLoader.crates[i].body.applyImpulse(push);
					}
				}
				// pulse is raised on first contact so that the goal sound plays once. Past 2000 ms
				// the goal counts as reached and the player body is switched off.
				if (goalBox.intersects(ballBox))
				{
					if (goalTime == 0)
						pulse = true;
					goalTime += world.frameDelta;
					if (goalTime > 2000)
						goalReached = true;
					if (goalTime > 2000)
						player.active = false;
					atGoal = true;
					attemptsUsed = (int) maxAttempts - attempts;
					// Each frame moves the ball 1/10 of the remaining distance plus 1 toward the
					// goal model on each axis, which never overshoots: 95 moves 10, then 85 moves
					// 9, down to 1 moving 1. Only X and Z decide when it is centred.
					if (!goalPressed && (distX != 0 || distZ != 0))
					{
						// slide the ball onto the goal pad
						distX = Math.abs(world.objectModels[world.levelLoader.goalModelIndex].posX - position.x);
						distY = Math.abs(world.objectModels[world.levelLoader.goalModelIndex].posY - position.y);
						distZ = Math.abs(world.objectModels[world.levelLoader.goalModelIndex].posZ - position.z);
						if (distX > 0)
							position.x = position.x + (world.objectModels[world.levelLoader.goalModelIndex].posX < position.x ? -1 : 1) * (distX / 10 + 1);
						if (distY > 0)
							position.y = position.y + (world.objectModels[world.levelLoader.goalModelIndex].posY < position.y ? -1 : 1) * (distY / 10 + 1);
						if (distZ > 0)
							position.z = position.z + (world.objectModels[world.levelLoader.goalModelIndex].posZ < position.z ? -1 : 1) * (distZ / 10 + 1);
						player.setPosition(position);
					}
					// Once centred, control is taken away, the roll is zeroed, music-only mode
					// stops the music, and the goal clip plays once.
					if (distX == 0 && distZ == 0)
					{
						player.controllable = false;
						rollAngle = 0;
						spinOffset = 0;
						world.ballModels[ballIndex].angle = 0;
						if (world.musicOn && !world.sfxOn)
							levelMusic.stop();
						if (world.musicOn && pulse)
						{
							world.sfxClips[4].enabled = true;
							world.sfxClips[4].play();
							world.sfxClips[4].enabled = false;
						}
						goalTime += world.frameDelta;
						if (world.sfxOn && pulse)
						{
							world.sfxClips[4].enabled = true;
							world.sfxClips[4].play();
							world.sfxClips[4].enabled = false;
							goalDelay = 0;
						}
						pulse = false;
					}
				}
				else
				{
					// Leaving the goal resets its timer, restores the 560 ball box and records the
					// current facing for the lift check.
					goalTime = 0;
					ballBox.setSize(new Vector3D(560, 560, 560));
					lastFacing = facing;
				}
				if (distX == 0 && distZ == 0)
				{
					// The first press sets bannerMode to 4; a later press starts the lift only
					// once goalReady holds.
					if ((world.isKeyHeld(GameCanvas.keySoftLeft) || world.isKeyHeld(GameCanvas.keyFire)) && !liftStarted)
					{
						liftHeight = world.levelLoader.goalPosition.y;
						goalPressed = true;
						world.keyStates[GameCanvas.keySoftLeft] = false;
						world.keyStates[GameCanvas.keyFire] = false;
						if (bannerMode != 4)
							bannerMode = 4;
						else if (goalReady)
							liftStarted = true;
					}
					if (bannerMode == 0)
						bannerOffset += 30;
					else if (bannerMode == 1)
						bannerOffset -= 30;
					// The lift only rises while the facing matches the one recorded before
					// reaching the goal; otherwise Num3 (or Num7 when controlMode is 2) is held on
					// as if pressed.
					if (liftStarted && facing == lastFacing && goalReady && goalDelay > 1)
					{
						if (liftStep == 0)
							liftSound.play();
						if (liftStep < 50)
						{
							// raise the goal lift with the ball and the crates on it
							liftHeight += liftStep * 10;
							Vector3D lifted = new Vector3D(0, 0, 0);
							for (int i = 0; i < world.levelLoader.crateCount; i++)
							{
								// Only crates whose timer has reached 100 ride up, their body and
								// model moving with the lift.
								if (crateTimers[i] >= 100)
								{
									lifted.x = world.levelLoader.crates[i].body.position.x;
									lifted.y = world.levelLoader.crates[i].body.position.y;
									lifted.z = world.levelLoader.crates[i].body.position.z;
									lifted.y += liftStep * 10;
									world.levelLoader.crates[i].body.position.x = lifted.x;
									world.levelLoader.crates[i].body.position.y = lifted.y;
									world.levelLoader.crates[i].body.position.z = lifted.z;
									world.objectModels[world.levelLoader.crateModelIndex[i]].posY = liftHeight;
								}
							}
							// Aliases position to the player's own vector, so the rise is applied
							// directly to the player.
							position = player.position;
							position.y += liftStep * 10;
							player.setPosition(position);
							world.ballModels[ballIndex].posY = liftHeight;
							world.objectModels[world.levelLoader.goalModelIndex].posY = liftHeight;
							// The lift sound level follows the height, offset by 1400.
							liftSound.setLevel(liftHeight - 1400);
							liftModel.posY = liftHeight;
							liftStep++;
						}
						else
						{
							// Finishing the lift releases the forced keys and scores the run. A
							// new record needs a score of at most maxAttempts * 100 that is below
							// world.timer % 100000: with timer 100250 the bound is 250, so a score
							// of 160 qualifies.
							world.keyStates[GameCanvas.keyNum7] = false;
							world.keyStates[GameCanvas.keyNum3] = false;
							score = (attemptsUsed - 1) * 100;
							score += (long) (100 - timeTaken);
							if (score <= maxAttempts * 100.0F)
								newRecord = score < world.timer % 100000L;
							else
								newRecord = false;
							liftStep = 51;
						}
					}
					else if (controlMode != 2)
					{
						world.keyStates[GameCanvas.keyNum3] = true;
					}
					else
					{
						world.keyStates[GameCanvas.keyNum7] = true;
					}
					if (liftStarted && facing != lastFacing)
					{
						if (controlMode != 2)
							world.keyStates[GameCanvas.keyNum3] = true;
						else
							world.keyStates[GameCanvas.keyNum7] = true;
					}
				}
				try
				{
					// Boxes are moved to their bodies before collision resolution, and blocks and
					// crates are updated after it.
					if (world.levelLoader.blockCount > 0 || world.levelLoader.crateCount > 0)
					{
						updateBoxes();
						resolveBoxCollisions();
						if (world.levelLoader.blockCount > 0)
							updateBlocks();
						if (world.levelLoader.crateCount > 0)
							updateCrates();
					}
					if (world.levelLoader.fanCount > 0)
						updateFans();
					if (world.levelLoader.switchCount > 0)
						updateSwitches();
					if (stage.barrierCount > 0)
						updateBarriers();
					if (stage.decorationCount > 0)
						collideDecorations();
					if (stage.markerCount > 0)
						triggerMarkers();
					collideBoss();
					if (world.levelLoader.liftCount > 0)
						updateLifts();
					recenterCamera();
					if (blockFell || crateFell)
					{
						// a reset switch brings fallen blocks and crates back
						for (int i = 0; i < world.levelLoader.resetSwitchCount; i++)
						{
							// Touching any reset switch restores only inactive blocks and crates:
							// a block's toggled flag comes from blockResetMode (0 false, 1 true),
							// while crates keep their own. Both fell flags are then cleared.
							resetHit = world.levelLoader.resetSwitches[i].intersects(ballBox);
							if (resetHit)
							{
								if (world.sfxOn)
								{
									world.sfxClips[10].enabled = true;
									world.sfxClips[10].play();
									world.sfxClips[10].enabled = false;
								}
								// The three reset sounds are set to non-looping and to the
								// switch's soundLevel.
								switchSound.setLooping(false);
								switchSound.setLevel(world.levelLoader.resetSwitches[i].soundLevel);
								blockResetSound.setLooping(false);
								blockResetSound.setLevel(world.levelLoader.resetSwitches[i].soundLevel);
								crateResetSound.setLooping(false);
								crateResetSound.setLevel(world.levelLoader.resetSwitches[i].soundLevel);
								for (int k = 0; k < world.levelLoader.blockCount; k++)
								{
									if (!blockActive[k])
									{
										world.objectModels[world.levelLoader.blockModelIndex[k]].angle = 0;
										if (world.levelLoader.blockResetMode[k] == 0)
										{
											world.levelLoader.blocks[k].reset(world.levelLoader.blockStartPositions[k]);
											world.levelLoader.blocks[k].toggled = false;
										}
										else if (world.levelLoader.blockResetMode[k] == 1)
										{
											world.levelLoader.blocks[k].reset(world.levelLoader.blockStartPositions[k]);
											world.levelLoader.blocks[k].toggled = true;
										}
										blockActive[k] = true;
										resetHit = false;
									}
								}
								blockFell = false;
								for (int k = 0; k < world.levelLoader.crateCount; k++)
								{
									if (!crateActive[k])
									{
										crateRoll[k] = 0;
										crateSpin[k] = 0;
										if (world.levelLoader.crates[k].toggled)
										{
											world.levelLoader.crates[k].reset(world.levelLoader.crateStartPositions[k]);
											world.levelLoader.crates[k].toggled = true;
										}
										else if (!world.levelLoader.crates[k].toggled)
										{
											world.levelLoader.crates[k].reset(world.levelLoader.crateStartPositions[k]);
											world.levelLoader.crates[k].toggled = false;
										}
										crateActive[k] = true;
										resetHit = false;
									}
								}
								crateFell = false;
							}
						}
					}
				}
				catch (Exception e)
				{
					System.out.println("Exception in Update" + e.toString());
					world.statusMessage = " 8 " + e.toString();
				}
			}
			else if (scriptFrame < script.keyCount)
			{
				if (!replayMode)
				{
					camera.posX = (int) script.posX[scriptFrame];
					camera.posY = (int) script.posY[scriptFrame];
					camera.posZ = (int) script.posZ[scriptFrame];
					camera.setAngleX(script.angleX[scriptFrame]);
					camera.setAngleZ(script.angleZ[scriptFrame]);
					camera.setAngleY(script.angleY[scriptFrame]);
					scriptFrame++;
					Display.getDisplay(world.midlet).flashBacklight(200);
				}
				else
				{
					replayCamera.posX = (int) script.posX[scriptFrame];
					replayCamera.posY = (int) script.posY[scriptFrame];
					replayCamera.posZ = (int) script.posZ[scriptFrame];
					replayCamera.setAngleX(script.angleX[scriptFrame]);
					replayCamera.setAngleZ(script.angleZ[scriptFrame]);
					replayCamera.setAngleY(script.angleY[scriptFrame]);
					if (world.keyStates[GameCanvas.keyUp])
					{
						if (scriptFrame == script.keyCount - 1)
							scriptFrame = 0;
						else
							scriptFrame++;
					}
					if (world.keyStates[GameCanvas.keyDown])
					{
						scriptFrame--;
						if (scriptFrame < 0)
							scriptFrame = script.keyCount - 1;
					}
				}
			}
			else
			{
				// At the end of the script the last rendered frame is captured, the chains are
				// snapshotted and the banner starts.
				freezeFrame = Image.createImage(world.backBuffer);
				freezeFrameReady = true;
				cutscenePlaying = false;
				script.release();
				script = null;
				scriptFrame = 0;
				bannerDone = false;
				for (int i = 0; i < world.levelLoader.chainCount; i++)
				{
					savedChainPositions[i].x = chains.chains[i].position.x;
					savedChainPositions[i].y = chains.chains[i].position.y;
					savedChainPositions[i].z = chains.chains[i].position.z;
					savedChainSegments[i] = chains.chains[i].segment;
					savedChainStates[i] = chains.chains[i].state;
					savedChainVisible[i] = chains.chains[i].visible;
				}
				setCutsceneMode(false);
			}
			if (stage.fanBlinking)
			{
				// The blinking fan runs on an 81-frame cycle: on at step 0, off at 40, and at 80
				// the step goes to -1, so the increment brings it back to 0.
				if (fanBlinkStep == 0)
					world.levelLoader.fans[stage.blinkFanIndex].running = true;
				else if (fanBlinkStep == 40)
					world.levelLoader.fans[stage.blinkFanIndex].running = false;
				else if (fanBlinkStep == 80)
					fanBlinkStep = -1;
				fanBlinkStep++;
			}
			if (!bannerDone)
			{
				// The banner slides 8 per frame until it passes 0, then it is parked and its image
				// dropped.
				bannerOffset -= 8;
				if (bannerOffset < 0)
				{
					bannerDone = true;
					bannerImage = null;
					bannerOffset = -120;
					bannerMode = 0;
				}
			}
			if (fansAlternating)
			{
				// Same 81-frame cycle, switching between fans 0 and 2 and fans 1 and 3.
				if (fanAlternateStep == 0)
				{
					world.levelLoader.fans[0].running = true;
					world.levelLoader.fans[2].running = true;
					world.levelLoader.fans[1].running = false;
					world.levelLoader.fans[3].running = false;
				}
				else if (fanAlternateStep == 40)
				{
					world.levelLoader.fans[0].running = false;
					world.levelLoader.fans[2].running = false;
					world.levelLoader.fans[1].running = true;
					world.levelLoader.fans[3].running = true;
				}
				else if (fanAlternateStep == 80)
				{
					fanAlternateStep = -1;
				}
				fanAlternateStep++;
			}
			for (int i = 0; i < world.levelLoader.fanCount; i++)
			{
				// Each fan's looping sound follows its running flag every frame.
				if (world.levelLoader.fans[i].running)
					fanSounds[i].play();
				else
					fanSounds[i].stop();
			}
			if (world.levelLoader.chainCount > 0 && !replayMode && !menuOpen)
			{
				// Chains advance by frameDelta * 24, except during a replay or while the menu is
				// open.
				chains.update(world.frameDelta * 24, ballBox);
				syncChains();
			}
			try
			{
				if (railGenerator != null)
					railGenerator.update(player, inputA, dead, boostHeld, brakeHeld, this);
				int doorSlot = 0;
				if (world.levelLoader.doorCount > 0)
				{
					if (!cutscenePlaying)
						updateDoors();
					if (cutscenePlaying)
					{
						for (int i = 0; i < world.levelLoader.doorCount; i++)
						{
							// In a cutscene door models are placed at pivot / 8, the scaled-down
							// space used for the whole cutscene; in play they are placed at the
							// pivot, lowered by 100 for the object model and by 140 for the extra
							// model.
							world.objectModels[world.levelLoader.doorModelIndex[i]].posX = world.levelLoader.doors[i].pivot.position.x / 8;
							world.objectModels[world.levelLoader.doorModelIndex[i]].posY = world.levelLoader.doors[i].pivot.position.y / 8;
							world.objectModels[world.levelLoader.doorModelIndex[i]].posZ = world.levelLoader.doors[i].pivot.position.z / 8;
							doorModels[doorSlot].posX = world.levelLoader.doors[i].pivot.position.x / 8;
							doorModels[doorSlot].posY = world.levelLoader.doors[i].pivot.position.y / 8;
							doorModels[doorSlot].posZ = world.levelLoader.doors[i].pivot.position.z / 8;
							doorSlot++;
						}
					}
					else
					{
						for (int i = 0; i < world.levelLoader.doorCount; i++)
						{
							world.objectModels[world.levelLoader.doorModelIndex[i]].posX = world.levelLoader.doors[i].pivot.position.x;
							world.objectModels[world.levelLoader.doorModelIndex[i]].posY = world.levelLoader.doors[i].pivot.position.y - 100;
							world.objectModels[world.levelLoader.doorModelIndex[i]].posZ = world.levelLoader.doors[i].pivot.position.z;
							doorModels[doorSlot].posX = world.levelLoader.doors[i].pivot.position.x;
							doorModels[doorSlot].posY = world.levelLoader.doors[i].pivot.position.y - 140;
							doorModels[doorSlot].posZ = world.levelLoader.doors[i].pivot.position.z;
							doorSlot++;
						}
					}
				}
			}
			catch (Exception e)
			{
				System.out.println("Exception in Update 2" + e.toString());
				world.statusMessage = " 8.1 " + e.toString();
			}
			try
			{
				// open the synchronised doors one after another
				if (stage.doorSync)
				{
					// Doors open on steps 0, 7 and 14; with only two doors listed, the sequence
					// ends after step 7.
					switch (doorSyncStep)
					{
					case 0:
						world.levelLoader.doors[stage.syncDoors[0]].open();
						break;
					case 7:
						world.levelLoader.doors[stage.syncDoors[1]].open();
						if (stage.syncDoors.length < 3)
							stage.doorSync = false;
						break;
					case 14:
						world.levelLoader.doors[stage.syncDoors[2]].open();
						stage.doorSync = false;
						break;
					default:
						break;
					}
					doorSyncStep++;
				}
			}
			catch (Exception e)
			{
				System.out.println("Exception in Sync door" + e);
				world.statusMessage = " 9 " + e.toString();
			}
			// Doors move at 1.5 times frameDelta in play and at plain frameDelta in a cutscene,
			// and they don't move during a replay.
			if (world.levelLoader.doorCount > 0)
			{
				if (cutscenePlaying && !replayMode)
				{
					for (int i = 0; i < world.levelLoader.doorCount; i++)
					{
						world.levelLoader.doors[i].update(world.frameDelta);
					}
				}
				else if (!replayMode)
				{
					for (int i = 0; i < world.levelLoader.doorCount; i++)
					{
						world.levelLoader.doors[i].update(world.frameDelta * 3 / 2);
					}
				}
			}
			// The ball's collision box follows the body every frame.
			ballBox.setPosition(player.position);
			// Both of the last two branches give 1000.
			if (player.crouching)
				camHeight = 700;
			else if (cutscenePlaying)
				camHeight = 0;
			else if (distX == 0 && distZ == 0)
				camHeight = 1000;
			else
				camHeight = 1000;
			// In a cutscene the ball is drawn at 1/8 scale. Outside a replay it bobs between +129
			// and +121 as pulse flips each frame and spins 5 more per frame; in a replay it sits
			// at +50.
			if (cutscenePlaying)
			{
				world.ballModels[ballIndex].posX = player.position.x / 8;
				if (!replayMode)
				{
					if (pulse)
						world.ballModels[ballIndex].posY = player.position.y / 8 + 129;
					else
						world.ballModels[ballIndex].posY = player.position.y / 8 + 121;
					pulse = !pulse;
					spinOffset += 5;
					world.ballModels[ballIndex].setRotationX(-spinOffset);
					world.ballModels[ballIndex].setRotationY(-spinOffset);
				}
				else
				{
					world.ballModels[ballIndex].posY = player.position.y / 8 + 50;
				}
				world.ballModels[ballIndex].posZ = player.position.z / 8;
			}
			else
			{
				world.ballModels[ballIndex].posX = player.position.x;
				world.ballModels[ballIndex].posY = player.position.y + camHeight;
				world.ballModels[ballIndex].posZ = player.position.z;
			}
			if (goalTime <= 1000)
			{
				normalize(rollAxis, rollAxis);
				normalize(world.ballModels[ballIndex].axis, world.ballModels[ballIndex].axis);
				// spinTime adds up while spinning and resets once it has passed 350 after the spin
				// ends. On stage 21, sliding with 200 to 350 ms of spin switches the player off.
				if (player.isSpinning())
					spinTime += world.frameDelta;
				else if (spinTime > 350)
					spinTime = 0;
				if (spinTime > 200 && spinTime < 350 && player.isSliding() && stageNumber == 21)
				{
					player.active = false;
					spinOffset = 0;
					spinTime = 0;
				}
				// The net effect of the chain: 0 during the intro; rollAngle - spinOffset while
				// the player is active, or while sliding and inactive; otherwise 0.
				if (magnitude(rollAxis) != 0)
				{
					setVector(world.ballModels[ballIndex].axis, rollAxis);
					if (introStep != 0)
						world.ballModels[ballIndex].angle = 0;
					else if (player.active && Math.sqrt(player.velocity.x * player.velocity.x + player.velocity.z * player.velocity.z) != 21.0)
						world.ballModels[ballIndex].angle = rollAngle - spinOffset;
					else if (player.isSliding() && !player.active)
						world.ballModels[ballIndex].angle = rollAngle - spinOffset;
					else if (Math.sqrt(player.velocity.x * player.velocity.x + player.velocity.z * player.velocity.z) == 21.0 && player.active)
						world.ballModels[ballIndex].angle = rollAngle - spinOffset;
					else
						world.ballModels[ballIndex].angle = 0;
				}
			}
			for (int i = 0; i < world.levelLoader.crateCount; i++)
			{
				// Crate axes are normalised and copied to the model, and the angle is only updated
				// while the crate's timer stays below 1000.
				normalize(crateAxes[i], crateAxes[i]);
				normalize(world.objectModels[world.levelLoader.crateModelIndex[i]].axis, world.objectModels[world.levelLoader.crateModelIndex[i]].axis);
				setVector(world.objectModels[world.levelLoader.crateModelIndex[i]].axis, crateAxes[i]);
				if (crateTimers[i] < 1000)
					world.objectModels[world.levelLoader.crateModelIndex[i]].angle = crateRoll[i] - crateSpin[i];
				if (crateActive[i])
				{
					if (cutscenePlaying)
					{
						world.objectModels[world.levelLoader.crateModelIndex[i]].posX = world.levelLoader.crates[i].body.position.x / 8;
						world.objectModels[world.levelLoader.crateModelIndex[i]].posY = world.levelLoader.crates[i].body.position.y / 8 + 60;
						world.objectModels[world.levelLoader.crateModelIndex[i]].posZ = world.levelLoader.crates[i].body.position.z / 8;
					}
					else
					{
						world.objectModels[world.levelLoader.crateModelIndex[i]].posX = world.levelLoader.crates[i].body.position.x;
						world.objectModels[world.levelLoader.crateModelIndex[i]].posY = world.levelLoader.crates[i].body.position.y + 1000;
						world.objectModels[world.levelLoader.crateModelIndex[i]].posZ = world.levelLoader.crates[i].body.position.z;
					}
					new Vector3D(0, 0, 0);
					Vector3D velocity = world.levelLoader.crates[i].body.velocity;
					int horizontalSpeed = velocity.x * velocity.x + velocity.z * velocity.z;
					// A crate can be stepped twice in one frame: once when its body is active
					// outside a replay and the intro, and once more above baseHeight if it moves
					// horizontally or falls faster than -30, or at or below baseHeight.
					if (world.levelLoader.crates[i].body.active && !replayMode && introStep == 0)
						physics.simulate(world, world.levelLoader.crates[i].body, world.frameDelta, true);
					if (world.levelLoader.crates[i].body.position.y > world.levelLoader.baseHeight && !replayMode && world.levelLoader.crates[i].body.active)
					{
						if (horizontalSpeed > 0)
							physics.simulate(world, world.levelLoader.crates[i].body, world.frameDelta, true);
						else if (velocity.y < -30)
							physics.simulate(world, world.levelLoader.crates[i].body, world.frameDelta, true);
					}
					else if (!replayMode && world.levelLoader.crates[i].body.active)
					{
						physics.simulate(world, world.levelLoader.crates[i].body, world.frameDelta, true);
					}
				}
				// A crate more than 10000 below baseHeight counts as fallen, so touching a reset
				// switch can restore it.
				if (world.levelLoader.crates[i].body.position.y <= world.levelLoader.baseHeight - 10000)
					crateFell = true;
			}
			for (int i = 0; i < world.levelLoader.blockCount; i++)
			{
				if (blockActive[i])
				{
					if (cutscenePlaying)
					{
						world.objectModels[world.levelLoader.blockModelIndex[i]].posX = world.levelLoader.blocks[i].body.position.x / 8;
						world.objectModels[world.levelLoader.blockModelIndex[i]].posY = world.levelLoader.blocks[i].body.position.y / 8 + 100;
						world.objectModels[world.levelLoader.blockModelIndex[i]].posZ = world.levelLoader.blocks[i].body.position.z / 8;
					}
					else
					{
						world.objectModels[world.levelLoader.blockModelIndex[i]].posX = world.levelLoader.blocks[i].body.position.x;
						world.objectModels[world.levelLoader.blockModelIndex[i]].posY = world.levelLoader.blocks[i].body.position.y + 1300;
						world.objectModels[world.levelLoader.blockModelIndex[i]].posZ = world.levelLoader.blocks[i].body.position.z;
					}
					// Blocks always turn about the vertical axis.
					world.objectModels[world.levelLoader.blockModelIndex[i]].axis.x = 0;
					world.objectModels[world.levelLoader.blockModelIndex[i]].axis.y = 4096;
					world.objectModels[world.levelLoader.blockModelIndex[i]].axis.z = 0;
					new Vector3D(0, 0, 0);
					Vector3D velocity = world.levelLoader.blocks[i].body.velocity;
					int horizontalSpeed = velocity.x * velocity.x + velocity.z * velocity.z;
					// Blocks follow the same possible double step as crates, without the intro
					// check.
					if (world.levelLoader.blocks[i].body.active && !replayMode)
						physics.simulate(world, world.levelLoader.blocks[i].body, world.frameDelta, true);
					if (world.levelLoader.blocks[i].body.position.y > world.levelLoader.baseHeight && !replayMode)
					{
						if (horizontalSpeed > 0)
							physics.simulate(world, world.levelLoader.blocks[i].body, world.frameDelta, true);
						else if (velocity.y < -30)
							physics.simulate(world, world.levelLoader.blocks[i].body, world.frameDelta, true);
					}
					else if (!replayMode)
					{
						physics.simulate(world, world.levelLoader.blocks[i].body, world.frameDelta, true);
					}
				}
				if (world.levelLoader.blocks[i].body.position.y < world.levelLoader.baseHeight - 10000)
					blockFell = true;
			}
		}
		catch (OutOfMemoryError e)
		{
			System.out.println("Out if memory in Update" + e.toString());
			world.statusMessage = " OOM " + e.toString();
		}
		// The camera is updated outside the guarded section so that the view transform is always
		// refreshed.
		if (!replayMode)
		{
			camera.update();
			viewTransform.set(camera.transform);
		}
		else
		{
			replayCamera.update();
			viewTransform.set(replayCamera.transform);
		}
		try
		{
			// The ball is relit and transformed every frame, with the cutscene flag passed so that
			// scaled cutscene drawing is used.
			world.ballModels[ballIndex].setLighting(ballLight, 32767, 70);
			if (cutscenePlaying)
				world.ballModels[ballIndex].setTransform(viewTransform, 0L, cutscenePlaying);
			else
				world.ballModels[ballIndex].setTransform(viewTransform, 0L);
		}
		catch (Exception e)
		{
			System.out.println("Exception in Ball Rotation" + e.toString());
			world.statusMessage = " 13 " + e.toString();
		}
		// Clears a leftover soft-left press outside a cutscene so that it doesn't linger into the
		// next frame.
		if (world.isKeyHeld(GameCanvas.keySoftLeft) && !cutscenePlaying)
			world.keyStates[GameCanvas.keySoftLeft] = false;
		// The player's physics runs only in normal play; onSolidGround tells the step whether a
		// collapsed tile is underfoot.
		if (player.active && !cutscenePlaying && introStep == 0 && !respawnPan)
			physics.simulate(world, player, world.frameDelta, onSolidGround);
		if (cutscenePlaying)
		{
			shadow.posX = player.position.x / 8;
			shadow.posY = player.position.y / 8 + 50;
			shadow.posZ = player.position.z / 8;
			return;
		}
		// Outside a cutscene the shadow follows the ball in x and z and sits 700 above the ground
		// height found by the physics step.
		shadow.posX = world.ballModels[ballIndex].posX;
		shadow.posY = physics.groundY + 700;
		shadow.posZ = world.ballModels[ballIndex].posZ;
	}
}
