/*
 * Runs a full-screen game canvas whose worker thread repeatedly advances a menu and game state
 * machine and draws it into an offscreen image, which paint then copies to the display. Key events
 * only set or clear flags in keyStates; update reads them, acts on the current value of state, and
 * clears the flags it has handled. The frameLock monitor keeps update and render apart from the
 * work showNotify does on a resumed game. Settings, level progress and 21 best times are kept in
 * one record: an int header, then 21 longs, then 21 four-byte names. buildLevel turns a
 * LevelLoader's object list into positioned and rotated FigureModel meshes, choosing the mesh by
 * object type and by selectedWorld.
 */
package app;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import template.FigureModel;
import template.MidiPlayer;
import template.RecordStorage;

/**
 * Main game class - handles gameplay and invokes all game routines
 */
public class MainCanvas extends Canvas implements Runnable {

	public Mobile3DevMIDlet midlet;
	/**
	 * Read once full-screen mode is on. centerX and centerY are half these values and serve both
	 * as the anchor for centred text and as the projection centre given to every FigureModel.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int centerX;
	public static int centerY;
	public Image backBuffer;
	public short frameDelay = 8; // delay between frames (ms)
	/**
	 * Holds diagnostic text only: catch blocks replace it and hideNotify appends markers to it.
	 * Nothing in this class draws it.
	 */
	public String statusText = new String(" ");
	public String lifecycleLog = new String(" ");
	public static short selectedWorld = 0;
	public Screen[] scenes;
	/**
	 * The state machine's current screen; update and render both switch on it. The meanings the
	 * code bears out are 0 splash, 1 title, 2 main menu, 4 and 7 read-only lists, 5 world list, 9
	 * settings, 13 exit prompt, 17 music picker, 21 score-reset prompt, 23 difficulty picker, and
	 * 3, 6, 15 and 16 handed to scenes.
	 */
	public int state;
	/**
	 * The same value is passed as the first argument to every setPerspectiveScale and
	 * setPerspectiveDegrees call in buildLevel.
	 */
	public int nearClip = 128; // Z Clipping
	/**
	 * Holds the last two decimal digits of the stored header. loadData sets it, and
	 * saveData(false) advances it before writing it back.
	 */
	public int savedLevel;
	public long scoreTimer = 0L;
	public MenuPanel slotGrid;
	/**
	 * Set by any key press and cleared by any release. State 1 uses it as an "any key" test,
	 * because that state wipes keyStates on every frame.
	 */
	boolean keyHeld;

	/**
	 * Written by the platform's show and hide callbacks and read by the worker thread. While it is
	 * true, run skips update, render and repaint.
	 */
	public volatile boolean paused;
	/**
	 * update and render run inside this monitor, and so does the in-game block of showNotify. A
	 * resume therefore never steps the game scene while a frame is half built.
	 */
	final Object frameLock = new Object();
	/**
	 * True while the music picker has the five tracks loaded. showNotify then reloads and restarts
	 * them, and hideNotify releases them.
	 */
	public boolean musicPending = false;
	public boolean soundOn = true;
	/**
	 * Read by paint, by the music picker's exit branches and by both notify handlers to tell
	 * gameplay apart from the menus. The shown code never assigns it true.
	 */
	public boolean inGame = false;

	final String recordStoreName = "Scores";

	int unusedIndex = 0;
	public int glowOffset; // for animation of menu
	/**
	 * Indexed by difficultyIndex (0, 1 or 2) to pick the string id drawn by drawTextSelector. An
	 * index outside 0..2 throws.
	 */
	public int[] diffTextIds = { 83, 82, 38 };
	public int animCounter;
	/**
	 * Taken from the stored level in loadData. It is passed to the new CrateSimulator in state 19
	 * and caps the advance in saveData(false).
	 */
	int maxLevelReached;

	public String[] rootItems; //MENU ITEMS
	/**
	 * Read only by showNotify, which auto-pauses a resumed level only once this is above 101.
	 */
	public static int playTicks = 0;
	public static boolean globalFlag = false;

	public Light light;
	public Effect3D effect;
	public Graphics3D renderer3D;

	// menu backgrounds
	public Image titleImage;
	public Image insideImage;
	public Image textFieldImage;
	public Image greenBall;
	public Image greenLight;
	public Image redLight;
	// high-score medals
	public Image goldImage;
	public Image silverImage;
	public Image bronzeImage;
	public Image bgImage = null;

	/**
	 * fpsCounter counts frames in the current window, and frameRate keeps the finished count (see
	 * countFrame).
	 */
	public static int fpsCounter = 0, frameRate = 0;
	private static long startMillis = 0L; // system start time

	/**
	 * These bytes index keyStates. The values 0 to 20 cover every slot of the 21-element array, so
	 * they must stay unique and below its length.
	 */
	public static byte key0 = 0,
			key1 = 1, key2 = 2, key3 = 3,
			key4 = 4, key5 = 5, key6 = 6,
			key7 = 7, key8 = 8, key9 = 9,
			keyStar = 10, keyHash = 11;
	public static byte keyDown = 12,
			keyUp = 13,
			keyLeft = 14, keyRight = 15;

	public static byte keySoftLeft = 16,
			keyFire = 17,
			keyBack = 18,
			keyMenu = 19,
			keyCancel = 20;
	/**
	 * One flag per logical key. keyPressed and keyReleased write it, while update reads and clears
	 * it, so a flag that update does not clear stays set until the key is released.
	 */
	public boolean[] keyStates = new boolean[21];

	/**
	 * Set-up runs in order: display size, fonts, sound effects, back buffer and images, then
	 * initRender, the record store and finally the worker thread. If any image fails to load, the
	 * single catch skips everything after it, including thread start and loadData.
	 */
	public MainCanvas(Mobile3DevMIDlet app) {
		try {
			midlet = app;
			// Full-screen mode is switched on first so that getWidth and getHeight report the
			// whole display.
			setFullScreenMode(true);
			screenWidth = getWidth();
			screenHeight = getHeight();
			centerX = screenWidth / 2;
			centerY = screenHeight / 2;
			FileStore.initGraphics(null, this);
			FileStore.setFontImages(
					Image.createImage("/F1_r.png"),
					Image.createImage("/font_big.png"));
			loadSounds();
			musicPath = "/1.mid";
			screenWidth = getWidth();
			screenHeight = getHeight();
			centerX = screenWidth / 2;
			centerY = screenHeight / 2;
			// All drawing goes to this image through backGraphics, and paint only blits it. That
			// keeps a half-drawn frame off the screen.
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
			keyHeld = false;
			titleImage = Image.createImage("/3D Superball_Title_176_220.png");
			insideImage = Image.createImage("/3D Superball_Inside_176_220.png");
			greenLight = Image.createImage("/greenlight_glow.png");
			redLight = Image.createImage("/redlight_glow.png");
			goldImage = Image.createImage("/golden.png");
			silverImage = Image.createImage("/silver.png");
			bronzeImage = Image.createImage("/bronze.png");
			textFieldImage = Image.createImage("/text field.png");
			greenBall = Image.createImage("/green_ball.png");
			// Must run before the thread starts, because it creates the scenes array and sets
			// state 0, and the first update and render index both.
			initRender();
			frameTime = 0;
			lastFrameTime = 0;
			deltaMillis = 0;
			savedLevel = 1;
			recordStore = new RecordStorage(recordStoreName);
			// The thread starts before the mode flags and loadData below run, so the first frames
			// may run with default settings until the saved ones are read.
			gameThread = new Thread(this);
			gameThread.start();

			mediumMode = false;
			easyMode = false;
			playerName = new String("AAAA");
			loadData(recordStoreName);
		} catch (Exception e) {
			System.out.println("Exception in Mobile3Dev constructor" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Builds the menus that states 2 and 23 use, plus the level and score scenes in slots 6 and
	 * 15. It has to run before the main menu is reached, and the state 12 branch calls it.
	 */
	public void initMenus() {
		scenes[6] = new LevelMenu(this);
		scenes[15] = new HighScores(this);
		slotGrid = new MenuPanel(this);
		// Each section gets the next run of indices. With slotCounts {3,2,2,1,3,4,1} the starts
		// are 63, 66, 68, 70, 71, 74 and 78, so the sections cover 63 to 78 with no gaps.
		int idx = 63;
		for (int i = 0; i < slotCounts.length; i++) {
			slotGrid.buildSection(i, idx, slotCounts[i]);
			idx += slotCounts[i];
		}
		// Two entries: in state 23, selection 0 is the difficulty row cycled with left and right,
		// and selection 1 returns to settings.
		rootItems = new String[2]; // MENU ITEMS text
		rootItems[0] = FileStore.getString(24);
		rootItems[1] = FileStore.getString(84);
		rootMenu = new MenuList(rootItems, null, FileStore.getString(23),
				null, screenHeight / 3 + 5, 7, 5, null, null, false, 10, 15);
		// The six main-menu entries come from string ids 0 to 5, which matches selections 0 to 5
		// handled in state 2.
		difficultyNames = new String[6];
		for (int i = 0; i < 6; i++) {
			difficultyNames[i] = FileStore.translate(FileStore.getString(i));
		}
		mainMenu = new MenuList(difficultyNames, insideImage,
				FileStore.getString(23), null, 9, 6, 11,
				ARROW_UP_FILE, ARROW_DN_FILE, false, 6, 15);
		mainMenu.corner = null;
		mainMenu.scrollBar = greenBall;
		mainMenu.scrollKnob = greenLight;
		mainMenu.scrollArrow = redLight;
		mainMenu.compact = true;
		mainMenu.loadImages();
	}

	/**
	 * The worker loop: it updates under the lock, renders into the back buffer, then repaints.
	 * Nothing runs while paused is set.
	 */
	public void run() {
		while (true) {
			if (paused != true) {
				synchronized (frameLock) {
					update();
					render(backGraphics);
				}
				// serviceRepaints blocks until paint has run, so the next update cannot start
				// drawing into backBuffer while it is still being copied.
				repaint();
				serviceRepaints();
				try {
					Thread.sleep((long) frameDelay);
				} catch (Exception e) {
					statusText = new StringBuffer().append(" ").append(e).toString();
					System.out.println("Exception -->  in canvas constructor " + e);
				}
			}
		}
	}

	/**
	 * Creates the 18-slot scene table with only slot 16 filled; initMenus fills slots 6 and 15 and
	 * state 19 fills slot 3. It also sets up one light, a transparency-enabled effect and the
	 * Graphics3D renderer, and starts the frame-rate window.
	 */
	public void initRender() {
		try {
			state = 0; // Start in splash screen
			scenes = new Screen[18];
			scenes[16] = new LanguageMenu(this);
			light = new Light(new Vector3D(0, 1024, 4096), 5734, 0);
			effect = new Effect3D(light, 0, true, null);
			effect.setTransparency(true);
			renderer3D = new Graphics3D();
			startMillis = System.currentTimeMillis();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Exception -->  init of canvas").append(e).toString());
		}
	}

	/**
	 * Anchor 20 is Graphics.TOP | Graphics.LEFT. During play, a capture the game scene has asked
	 * for replaces the usual back buffer.
	 */
	public void paint(Graphics g) {
		if (inGame) {
			if (((CrateSimulator) scenes[3]).captureRequested) {
				g.drawImage(((CrateSimulator) scenes[3]).capturedImage, 0, 0, 20);
			} else {
				g.drawImage(backBuffer, 0, 0, 20);
			}
		} else {
			g.drawImage(backBuffer, 0, 0, 20);
		}
	}

	public void update() {
		try {
			frameTime = System.currentTimeMillis();
			// The gap is capped so a long stall counts as at most 120 ms. For example, a 500 ms
			// gap after a pause yields deltaMillis 120.
			deltaMillis = (int) (frameTime - lastFrameTime);
			if (deltaMillis > 120)
				deltaMillis = 120;
			// Outside gameplay, or while the game scene is paused or its level is valid, key 5 and
			// the soft key at index 16 are turned into the fire flag. Key 5 is left alone in state
			// 14.
			if (state != 3 || ((CrateSimulator) scenes[3]).paused2 || ((CrateSimulator) scenes[3]).levelValid) {
				if (this.isKeyDown((int) key5) && state != 14) {
					keyStates[keyFire] = true;
					keyStates[key5] = false;
				}
				if (isKeyDown((int) keySoftLeft)) {
					keyStates[keyFire] = true;
					keyStates[keySoftLeft] = false;
				}
			}
			lastFrameTime = frameTime;
			switch (state) {
			// The splash screen ignores input, so every flag is dropped. render moves state on
			// once the splash has finished.
			case 0:
				for (int k = 0; k < keyStates.length; k++)
					keyStates[k] = false;
				break;
			// drawSplash sets splashDone, which makes this branch run initMenus before the title
			// is shown. Fire enters the title in easy mode; back enters it after silencing the
			// sound effects and clearing both mode flags (the hard setting).
			case 12:
				if (splashDone) {
					initMenus();
					splashDone = false;
				}
				if (isKeyDown((int) keyFire)) {
					state = 1;
					easyMode = true;
					mediumMode = false;
					keyHeld = false;
					break;
				}
				if (isKeyDown((int) keyBack)) {
					state = 1;
					stopSounds();
					easyMode = false;
					mediumMode = false;
					keyHeld = false;
				}
				break;
			// The blink prompt toggles every 10 frames. menuFrame is a byte and wraps after 127,
			// so one cycle near the wrap is uneven.
			case 1:
				menuFrame++;
				if (menuFrame % 10 == 0)
					blinkOn = !blinkOn;
				for (int k = 0; k < keyStates.length; k++)
					keyStates[k] = false;
				// Any key press leaves the title. The title image is dropped on the way out, and
				// the main menu's animation and the blink counter restart.
				if (keyHeld) {
					keyHeld = false;
					for (int jj = 0; jj < keyStates.length; jj++)
						keyStates[jj] = false;
					titleImage = null;
					state = 2;
					mainMenu.resetAnimation();
					menuFrame = 0;
					blinkOn = true;
				}
				break;
			// Each handled key flag is cleared so one press moves the menu once. Only the first
			// matching key acts in a frame, and the break skips the rest.
			case 2:
				if (isKeyDown((int) keyDown)) {
					mainMenu.moveUp();
					keyStates[keyDown] = false;
					break;
				}
				if (isKeyDown((int) keyUp)) {
					mainMenu.moveDown();
					keyStates[keyUp] = false;
					break;
				}
				if (isKeyDown((int) keyFire)) {
					int selected = mainMenu.getSelected();
					keyStates[keyFire] = false;
					// Selections 0 and 2 both open the world list (2 also sets retryMode), 1 opens
					// an 11-line list, 3 opens settings, 4 opens a 9-line list and 5 opens the
					// exit prompt.
					switch (selected) {
					case 0:
					case 2: {
						extraNames = new String[3];
						for (int i = 0; i < 3; i++) {
							extraNames[i] = FileStore.translate(FileStore.getString(i + 7));
						}
						activeMenu = new MenuList(extraNames, insideImage,
								FileStore.getString(23), FileStore.getString(24), 50, 7, 11,
								ARROW_UP_FILE, ARROW_DN_FILE, false, 10, 15);
						activeMenu.paged = true;
						activeMenu.corner = textFieldImage;
						activeMenu.scrollBar = greenBall;
						activeMenu.scrollKnob = greenLight;
						activeMenu.scrollArrow = redLight;
						state = 5;
						// retryMode changes what fire does in state 5: it opens the score scene
						// instead of the level list.
						if (selected == 2)
							retryMode = true;
						break;
					}
					case 1:
						// String ids 25 to 35 fill the list shown in state 7.
						levelNames = new String[11];
						for (int i = 0; i < levelNames.length; i++) {
							levelNames[i] = FileStore.getString(i + 25);
						}

						activeMenu = new MenuList(levelNames, insideImage,
								FileStore.getString(24), null, 25, 5, 5,
								ARROW_UP_FILE, ARROW_DN_FILE, true, 5, 12);
						activeMenu.corner = textFieldImage;
						activeMenu.scrollBar = greenBall;
						activeMenu.scrollKnob = greenLight;
						activeMenu.scrollArrow = redLight;
						state = 7;
						break;
					case 3:
						try {
							// settingIndex mirrors soundOn (0 on, 1 off) at the moment the menu
							// opens.
							if (soundOn == false)
								settingIndex = 1;
							else
								settingIndex = 0;

							// The five entries are string 21, translated 84 and 85, translated 126
							// and translated 24. State 9 handles cursor positions 0 to 4 in that
							// order.
							settingNames = new String[5];
							for (int i = 0; i < 5; i++) {
								if (i == 0)
									settingNames[i] = FileStore.getString(21);
								if ((i > 0) && (i < 3))
									settingNames[i] = FileStore.translate(FileStore.getString(i + 83));
								else if (i == 4)
									settingNames[i] = FileStore.translate(FileStore.getString(24));
								else if (i == 3) {
									settingNames[i] = FileStore.translate(FileStore.getString(126));
								}
							}

							soundMenu = new MenuList(settingNames, insideImage,
									FileStore.getString(23), null, 40, 5, 5,
									ARROW_UP_FILE, ARROW_DN_FILE, false, 5, 15);
							soundMenu.corner = textFieldImage;
							soundMenu.scrollBar = greenBall;
							soundMenu.scrollKnob = greenLight;
							soundMenu.scrollArrow = redLight;
							soundMenu.wrapped = true;

							// mode shows the current sound setting in the menu. State 9 flips it
							// together with soundOn.
							if (soundOn)
								soundMenu.mode = 0;
							else
								soundMenu.mode = 1;

							state = 9;
							break;
						} catch (Exception e) {
							System.out.println(" Settings Menu " + e);
							break;
						}
					case 4: {
						// String ids 40 to 48 fill the list shown in state 4.
						optionItems = new String[9];
						for (int i = 0; i < optionItems.length; i++) {
							optionItems[i] = FileStore.getString(i + 40);
						}

						activeMenu = new MenuList(optionItems, insideImage,
								FileStore.getString(24), null, 25, 5, 7,
								ARROW_UP_FILE, ARROW_DN_FILE, true, 5, 12);
						activeMenu.corner = textFieldImage;
						activeMenu.scrollBar = greenBall;
						activeMenu.scrollKnob = greenLight;
						activeMenu.scrollArrow = redLight;
						this.state = 4;
						break;
					}
					case 5:
						state = 13;
						break;
					}
				}
				break;
			// Fire returns to a reset main menu. Nothing in the shown switch enters this state.
			case 8:
				if (isKeyDown((int) keyFire)) {
					state = 2;
					mainMenu.reset();
					mainMenu.resetAnimation();
					keyStates[keyFire] = false;
				}
				break;
			// The title is reapplied every frame. Unlike state 2, the direction flags are not
			// cleared here, so the cursor moves on every frame while the key is held.
			case 4:
				activeMenu.title = FileStore.getString(4);
				if (isKeyDown((int) keyDown)) {
					activeMenu.moveUp();
					break;
				}
				if (isKeyDown((int) keyUp)) {
					activeMenu.moveDown();
					break;
				}
				if (isKeyDown((int) keyFire)) {
					state = 2;
					mainMenu.resetAnimation();
					activeMenu.release();
					activeMenu = null;
					// The nine strings and the menu are dropped on leaving, and state 2 rebuilds
					// them on the next visit.
					for (int i = 0; i < 9; i++) {
						optionItems[i] = null;
					}
					optionItems = null;
					keyStates[keyFire] = false;
				}
				break;
			// These four states hand the frame to their scene objects, which handle their own
			// input and transitions.
			case 15:
			case 16:
			case 3:
			case 6:
				scenes[state].update();
				break;
			// This behaves like state 4 but shows the 11 strings from ids 25 to 35, and it frees
			// them the same way on fire.
			case 7:
				activeMenu.title = FileStore.getString(1);
				if (isKeyDown((int) keyDown)) {
					activeMenu.moveUp();
					break;
				}
				if (isKeyDown((int) keyUp)) {
					activeMenu.moveDown();
					break;
				}
				if (isKeyDown((int) keyFire)) {
					state = 2;
					mainMenu.resetAnimation();
					activeMenu.release();
					activeMenu = null;
					for (int i = 0; i < levelNames.length; i++) {
						levelNames[i] = null;
					}
					levelNames = null;
					keyStates[keyFire] = false;
				}
				break;
			// World list. Back frees the three names and the menu and clears retryMode. Fire
			// stores the cursor in selectedWorld, which buildLevel later uses to pick mesh
			// colours.
			case 5:
				if (retryMode)
					activeMenu.title = FileStore.getString(2);
				if (isKeyDown((int) keyDown)) {
					activeMenu.moveUp();
					keyStates[keyDown] = false;
					break;
				}
				if (isKeyDown((int) keyUp)) {
					activeMenu.moveDown();
					keyStates[keyUp] = false;
					break;
				}
				if (isKeyDown((int) keyBack)) {
					keyStates[keyBack] = false;
					for (int i = 0; i < 3; i++) {
						extraNames[i] = null;
					}
					extraNames = null;
					activeMenu.release();
					activeMenu = null;
					state = 2;
					mainMenu.resetAnimation();
					if (retryMode)
						retryMode = false;
					break;
				}
				if (isKeyDown((int) keyFire)) {
					short selectedIndex = (short) activeMenu.getSelected();
					selectedWorld = selectedIndex;
					// In retry mode the score scene is released before it is entered.
					if (retryMode) {
						scenes[15].release();
						state = 15;
					} else {
						// Each world passes a different starting value to the level menu. Cursor
						// values other than 0 to 2 skip initLevels but still enter state 6.
						switch (selectedIndex) {
						case 0:
							((LevelMenu) scenes[6]).initLevels(10);
							break;
						case 1:
							((LevelMenu) scenes[6]).initLevels(106);
							break;
						case 2:
							((LevelMenu) scenes[6]).initLevels(116);
							break;

						}
						state = 6;

						// High Scores
						String scoreNames[] = new String[21];
						long scoreValues[] = new long[21];
						for (int i = 0; i < 21; i++) {
							scoreValues[i] = 99;
							scoreNames[i] = "XXXX";
						}
						try {
							ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.read());
							DataInputStream ins = new DataInputStream(bais);
							// The header int is read only to move past it.
							ins.readInt();
							for (int j = 0; j < 21; j++) {
								scoreValues[j] = ins.readLong();
							}
							// Names are read and then thrown away. Only the 21 times reach the
							// level menu.
							byte[] name = new byte[4];
							for (int i = 0; i < 21; i++) {
								ins.read(name, 0, name.length);
								scoreNames[i] = new String(name);
							}
							// times is assigned only after all 21 longs and names have been read.
							// A short or missing record throws before this, which leaves the old
							// times in place.
							for (int i = 0; i < 21; i++) {
								((LevelMenu) scenes[6]).times[i] = scoreValues[i];
							}
							for (int i = 0; i < 21; i++) {
								scoreNames[i] = null;
							}
							scoreNames = null;
							scoreValues = null;
						} catch (Exception e) {
							System.out.println(new StringBuffer().append("MainGame::getscores:- ").append(e.toString()).toString());
							statusText = new StringBuffer().append(" 1 Reset HS ").append(e.toString()).toString();
						}
					}
					keyStates[keyFire] = false;
				}
				break;
			// Music picker. Moving the cursor stops the current track and starts the one under the
			// new cursor, so each step previews a track. musicTracks must be loaded, which state 9
			// does before entering.
			case 17:
				if (isKeyDown((int) keyDown)) {
					int i = activeMenu.getCursor();
					musicTracks[i].stop();
					musicTracks[i].setPlaying(false);
					activeMenu.stepUp();
					int j = activeMenu.getCursor();
					musicTracks[j].setPlaying(true);
					musicTracks[j].play();
					keyStates[keyDown] = false;
					break;
				}
				if (isKeyDown((int) keyUp)) {
					int i = activeMenu.getCursor();
					musicTracks[i].stop();
					musicTracks[i].setPlaying(false);
					activeMenu.stepDown();
					int j = activeMenu.getCursor();
					musicTracks[j].setPlaying(true);
					musicTracks[j].play();
					keyStates[keyUp] = false;
					break;
				} else

				if (isKeyDown((int) keyFire)) {
					int i = activeMenu.getCursor();
					musicTracks[i].stop();
					musicTracks[i].setPlaying(false);
					releaseMusic();
					musicPending = false;
					// Cases 0 to 4 follow the order of the files in loadMusic, so index i names
					// the same file in both places.
					switch (i) {
					case 0:
						musicPath = "/1.mid";
						break;
					case 1:
						musicPath = "/Level - The city.mid";
						break;
					case 2:
						musicPath = "/bg 3.mid";
						break;
					case 3:
						musicPath = "/Level - The cityOLD.mid";
						break;
					case 4:
						musicPath = "/Level - Cavern depthsOLD.mid";
						break;
					}
					levelIndex = i;
					keyStates[keyFire] = false;
					activeMenu.release();
					activeMenu = null;
					mediumMode = false;
					easyMode = true;
					for (int j = 0; j < 5; j++) {
						musicNames[j] = null;
					}
					musicNames = null;
					// The picker returns to the game scene when it was opened during play, and to
					// settings otherwise.
					if (inGame) {
						state = 3;
						break;
					}
					state = 9;
					break;
				} else if (isKeyDown((int) keyBack)) {
					int i = activeMenu.getCursor();
					musicTracks[i].stop();
					musicTracks[i].setPlaying(false);
					musicPending = false;
					releaseMusic();
					keyStates[keyBack] = false;
					activeMenu.release();
					activeMenu = null;
					for (int j = 0; j < 5; j++) {
						musicNames[j] = null;
					}
					musicNames = null;
					if (inGame) {
						state = 3;
						break;
					}
					state = 9;
				}
				break;
			// Settings menu. Up and down step the cursor, and fire acts on cursor positions 0 to 4
			// in the order the entries were built in state 2.
			case 9:
				if (isKeyDown((int) keyDown)) {
					soundMenu.stepUp();
					keyStates[keyDown] = false;
					break;
				}
				if (isKeyDown((int) keyUp)) {
					soundMenu.stepDown();
					keyStates[keyUp] = false;
					break;
				}
				if (isKeyDown((int) keyFire)) {
					int k = soundMenu.getCursor();
					keyStates[keyFire] = false;
					switch (k) {
					// Turns the mode flags into difficultyIndex: easy gives 0, medium 1, and
					// neither gives 2. This index is then used by state 23 and drawTextSelector.
					case 0:
						if (easyMode)
							difficultyIndex = 0;
						else if (mediumMode)
							difficultyIndex = 1;
						else if (easyMode == false && mediumMode == false)
							difficultyIndex = 2;

						rootMenu.reset();
						state = 23;
						break;
					case 1:
						state = 21;
						break;
					// Toggles soundOn and sets the menu's mode to match; sound on becomes mode 1
					// and off, and sound off becomes mode 0 and on.
					case 2:
						if (soundOn == true) {
							soundMenu.mode = 1;
							soundOn = soundOn != true;
							break;
						}
						soundMenu.mode = 0;
						soundOn = soundOn != true;
						break;
					// Builds the picker from string ids 127 to 131, loads all five tracks, and
					// starts the remembered levelIndex track before entering state 17.
					case 3:
						musicNames = new String[5];
						for (int iii = 0; iii < musicNames.length; iii++) {
							musicNames[iii] = FileStore.getString(iii + 127);
						}

						activeMenu = new MenuList(musicNames, insideImage,
								FileStore.getString(23), FileStore.getString(24), 40, 5, 5,
								ARROW_UP_FILE, ARROW_DN_FILE, false, 5, 15);
						activeMenu.corner = textFieldImage;
						activeMenu.scrollBar = greenBall;
						activeMenu.scrollKnob = greenLight;
						activeMenu.scrollArrow = redLight;

						musicPending = true;
						loadMusic();
						activeMenu.setCursor(levelIndex);
						musicTracks[levelIndex].setPlaying(true);
						musicTracks[levelIndex].play();
						state = 17;
						break;
					// Leaving settings writes the settings header (saveData(true)) before the main
					// menu returns.
					case 4:
						soundMenu.release();
						for (int iii = 0; iii < 5; iii++) {
							settingNames[iii] = null;
						}
						settingNames = null;
						saveData(true);
						state = 2;
						mainMenu.resetAnimation();
						break;
					}
				}
				break;
			// Difficulty picker. Up and down choose the row. On row 0, left and right cycle
			// difficultyIndex through 0, 1, 2 with wrap-around and set the matching mode flags. On
			// row 1, back, soft key or fire returns to settings.
			case 23:
				try {
					if (isKeyDown((int) keyUp)) {
						rootMenu.moveDown();
						keyStates[keyUp] = false;
						break;
					}
					if (isKeyDown((int) keyDown)) {
						rootMenu.moveUp();
						keyStates[keyDown] = false;
						break;
					}
					int z = rootMenu.getSelected();
					switch (z) {
					// Example: at index 0, left gives -1, which wraps to 2, so both easyMode and
					// mediumMode become false. At index 2, right wraps to 0 and sets easyMode.
					case 0:
						if (isKeyDown((int) keyLeft)) {
							difficultyIndex--;
							if (difficultyIndex < 0)
								difficultyIndex = 2;

							if (difficultyIndex == 0) {
								mediumMode = false;
								easyMode = true;
							} else if (difficultyIndex == 1) {
								mediumMode = true;
								easyMode = false;
							} else if (difficultyIndex == 2) {
								mediumMode = false;
								easyMode = false;
							}
							keyStates[keyLeft] = false;
							break;
						}
						if (isKeyDown((int) keyRight)) {
							difficultyIndex++;
							if (difficultyIndex > 2)
								difficultyIndex = 0;

							if (difficultyIndex == 0) {
								mediumMode = false;
								easyMode = true;
							} else if (difficultyIndex == 1) {
								mediumMode = true;
								easyMode = false;
							} else if (difficultyIndex == 2) {
								mediumMode = false;
								easyMode = false;
							}

							keyStates[keyRight] = false;
						}
						break;
					case 1:
						if (isKeyDown((int) keyBack) || isKeyDown((int) keySoftLeft) || isKeyDown((int) keyFire)) {
							keyStates[keyBack] = false;
							keyStates[keySoftLeft] = false;
							keyStates[keyFire] = false;
							state = 9;
							break;
						}
						break;
					}
				} catch (Exception e) {
					System.out.println(new StringBuffer().append(" Execption in Sound SettingsMenu").append(e).toString());
				}
				break;
			// Exit prompt: fire saves the settings header and then asks the MIDlet to terminate,
			// and back returns to the main menu.
			case 13:
				if (isKeyDown((int) keyFire)) {
					saveData(true);
					keyHeld = false;
					midlet.terminate(true);
					break;
				}
				if (isKeyDown((int) keyBack)) {
					keyStates[keyBack] = false;
					state = 2;
					mainMenu.resetAnimation();
					keyHeld = false;
				}
				break;
			// Score-reset prompt: fire resets the scores through the score scene, frees the
			// settings menu and saves before returning to the main menu, and back goes back to
			// settings.
			case 21:
				if (isKeyDown((int) keyFire)) {
					keyStates[keyFire] = false;

					((HighScores) scenes[15]).resetScores();
					soundMenu.release();
					for (int iii = 0; iii < 5; iii++) {
						settingNames[iii] = null;
					}
					settingNames = null;
					saveData(true);
					mainMenu.reset();
					state = 2;
					mainMenu.resetAnimation();
					break;
				}
				if (isKeyDown((int) keyBack)) {
					keyStates[keyBack] = false;
					state = 9;
					break;
				}
				break;
			// Fire builds a new game scene from maxLevelReached and enters play. Back is still
			// checked in the same frame, and if it is also set it sends the player to the main
			// menu instead.
			case 19:
				if (isKeyDown((int) keyFire)) {
					keyStates[keyFire] = false;
					state = 3;
					scenes[3] = new CrateSimulator(this, maxLevelReached);
				}
				if (isKeyDown((int) keyBack)) {
					keyStates[keyBack] = false;
					mainMenu.reset();
					state = 2;
					mainMenu.resetAnimation();
					break;
				}
				break;
			}
		} catch (Exception e) {
			System.out.println("Exception in Mobile3Dev Update " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Render the application
	 */
	public void render(Graphics g) {
		// Draws whichever screen state selects. States with no case here draw nothing new, so the
		// previous back-buffer contents stay visible.
		switch (state) {
		case 0:
			drawSplash(g);
			break;
		case 1: {
			g.setColor(200, 200, 200);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(titleImage, 0, 0, 20);
			if (blinkOn) {
				try {
					// The prompt is wrapped at 26, and only the first two lines are drawn: the
					// second sits on the bottom edge and the first 15 pixels above it.
					String[] lines = FileStore.wrapText(FileStore.getString(59), 26);
					if (lines.length > 1) {
						FileStore.drawText(lines[0],
								centerX - FileStore.measureSmall(lines[0]) / 2,
								screenHeight - (FileStore.charHeight + 2) - 15, 1, g);
						FileStore.drawText(lines[1],
								centerX - FileStore.measureSmall(lines[1]) / 2,
								screenHeight - (FileStore.charHeight + 2), 1, g);
						lines[0] = null;
						lines[1] = null;
						lines = null;
					} else {
						FileStore.drawText(lines[0], centerX - (FileStore.measureSmall(lines[0])) / 2, screenHeight - (FileStore.charHeight + 2), 1, g);
						lines[0] = null;
						lines = null;
					}
				} catch (Exception e) {
					System.out.println(new StringBuffer().append("chhhhhh").append(e).toString());
				}
			}
			break;
		}
		// The background is loaded from the JAR on every frame and dropped after drawing. If
		// loading fails, the catch is empty and a null image is passed on.
		case 8: {
			try {
				bgImage = Image.createImage("/BluBG.png");
			} catch (Exception e) {
			}
			g.drawImage(bgImage, 0, 0, 20);
			FileStore.drawText(FileStore.getString(61), centerX - FileStore.measureSmall(FileStore.getString(61)) / 2, centerY - 20, 1, g);
			FileStore.drawText(FileStore.getString(62), centerX - FileStore.measureSmall(FileStore.getString(62)) / 2, centerY, 1, g);
			FileStore.drawText(FileStore.getString(36), centerX - FileStore.measureSmall(FileStore.getString(36)) / 2, centerY + 20, 1, g);
			FileStore.drawText(FileStore.getString(89), 3, 148, 1, g);
			bgImage = null;
			break;
		}
		// The soft-key labels sit at fixed x positions 3 and 110 and at y 148, not derived from
		// the screen size.
		case 12: {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			FileStore.drawText(FileStore.getString(80), centerX - FileStore.measureSmall(FileStore.getString(80)) / 2, centerY, 1, g);
			FileStore.drawText(FileStore.getString(52), 3, 148, 1, g);
			FileStore.drawText(FileStore.getString(53), 110, 148, 1, g);

			break;
		}
		case 2:
			mainMenu.paintScroller(g);
			break;
		// Menus drawn over drawBackdrop centre their text on screenWidth / 3 + 5 rather than
		// centerX, which keeps it off the ornaments drawn at the right edge.
		case 9:
			soundMenu.paintPaged(g);
			FileStore.drawText(FileStore.getString(3), screenWidth / 3 + 5 - FileStore.measureSmall(FileStore.getString(3)) / 2, 9, 1, g);
			break;
		case 15: {
			scenes[15].paint(g);
			break;
		}
		case 3: {
			scenes[3].paint(g);
			break;
		}
		// Up to two wrapped lines go at y 32 and 50. A single line is drawn at 37 instead.
		case 21: {
			drawBackdrop(g);
			String scr[] = FileStore.wrapText(FileStore.getString(84), 20);
			if (scr.length > 1) {
				FileStore.drawText(scr[0], screenWidth / 3 + 5 - FileStore.measureSmall(scr[0]) / 2, 32, 1, g);
				FileStore.drawText(scr[1], screenWidth / 3 + 5 - FileStore.measureSmall(scr[1]) / 2, 50, 1, g);
				scr[0] = null;
				scr[1] = null;
				scr = null;
			} else {
				FileStore.drawText(scr[0], screenWidth / 3 + 5 - FileStore.measureSmall(scr[0]) / 2, 37, 1, g);
				scr[0] = null;
				scr = null;
			}
			FileStore.drawText(FileStore.getString(99), screenWidth / 3 + 5 - FileStore.measureSmall(FileStore.getString(99)) / 2, centerY, 1, g);
			FileStore.drawText(FileStore.getString(52), 3, 148, 1, g);
			FileStore.drawText(FileStore.getString(53), screenWidth - FileStore.measureSmall(FileStore.getString(53)) - 45, 148, 1, g);
			break;
		}
		case 6: {
			scenes[6].paint(g);
			break;
		}
		case 7: {
			activeMenu.paintScroller(g);
			break;
		}

		case 5: {
			activeMenu.paintScroller(g);
			break;
		}
		case 4: {
			activeMenu.paintScroller(g);
			break;
		}
		case 16: {
			scenes[16].paint(g);
			break;
		}
		// Wrapped lines are centred by the width of their translated form, at centerY minus 10 and
		// plus 10, or at centerY for a single line.
		case 13: {
			drawBackdrop(g);
			FileStore.drawText(FileStore.getString(5), screenWidth / 3 + 4 - FileStore.measureSmall(FileStore
					.getString(5)) / 2, 9, 1, g);
			String aaaa[] = FileStore.wrapText(
					FileStore.getString(81), 15);
			if (aaaa.length > 1) {
				FileStore.drawText(aaaa[0],
						screenWidth / 3 + 4 - FileStore.measureSmall(FileStore.translate(aaaa[0])) / 2, centerY - 10, 1, g);
				FileStore.drawText(aaaa[1],
						screenWidth / 3 + 4 - FileStore.measureSmall(FileStore.translate(aaaa[1])) / 2, centerY + 10, 1, g);
				aaaa[0] = null;
				aaaa[1] = null;
			} else {
				FileStore.drawText(aaaa[0], screenWidth / 3 + 4 - FileStore.measureSmall(FileStore.translate(aaaa[0])) / 2, centerY, 1, g);
				aaaa[0] = null;
			}
			FileStore.drawText(FileStore.getString(52), 3, 148, 1, g);
			FileStore.drawText(FileStore.getString(53), screenWidth - FileStore.measureSmall(FileStore.getString(53)) - 45, 148, 1, g);
			aaaa[0] = null;
			aaaa = null;
			break;
		}
		// Nothing is drawn for this state while activeMenu is null.
		case 17: {
			if (activeMenu != null) {
				activeMenu.paintPaged(g);
				FileStore.drawText(FileStore.getString(126), screenWidth / 3 + 5 - FileStore.measureSmall(FileStore
						.getString(126)) / 2, 9, 1, g);
			}
			break;
		}
		case 23: {
			drawBackdrop(g);
			drawTextSelector(g);
			break;
		}
		case 19: {
			drawBackdrop(g);
			String filerror[] = FileStore.wrapText(FileStore.getString(101), 15);
			if (filerror.length > 1) {
				FileStore.drawText(filerror[0], screenWidth / 3 + 5 - FileStore.measureSmall(filerror[0]) / 2, centerY
						- (FileStore.charHeight + 5), 1, g);
				FileStore.drawText(filerror[1], screenWidth / 3 + 5 - FileStore.measureSmall(filerror[1]) / 2, centerY,
						1, g);
				filerror[0] = null;
				filerror[1] = null;
				filerror = null;
			} else {
				FileStore.drawText(filerror[0], screenWidth / 3 + 5 - FileStore.measureSmall(filerror[0]) / 2, centerY, 1, g);
				filerror[0] = null;
				filerror = null;
			}
			FileStore.drawText(FileStore.getString(52), 3, 148, 1, g);
			FileStore.drawText(FileStore.getString(53), screenWidth - FileStore.measureSmall(FileStore.getString(53)) - 45, 148, 1, g);

			break;
		}
		}
		// Counted once per rendered frame, whatever the state, so frameRate reflects render calls.
		countFrame();
	}

	/**
	 * frameRate holds the number of frames counted in the last window of just over a second; the
	 * counter restarts when the window closes.
	 */
	private static void countFrame() {
		fpsCounter++;
		if (System.currentTimeMillis() - startMillis > 1000) {
			frameRate = fpsCounter;
			fpsCounter = 0;
			startMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Maps platform key codes to keyStates indices. Digit, star and hash codes are their character
	 * codes. The negative codes are mapped exactly as listed, and any other code sets keyHeld
	 * only.
	 */
	public void keyPressed(int keyCode) {
		keyHeld = true;
		switch (keyCode) {
		// Code -1 sets the flag named keyDown, and the menus turn that flag into moveUp or stepUp.
		case -1:
			keyStates[keyDown] = true;
			break;
		case 42: // Key *
			keyStates[keyStar] = true;
			break;
		case 35: // Key #
			keyStates[keyHash] = true;
			break;
		case 48: // Key 0
			keyStates[key0] = true;
			break;
		case 49: // Key 1
			keyStates[key1] = true;
			break;
		case 50: // Key 2
			keyStates[key2] = true;
			break;
		case 51: // Key 3
			keyStates[key3] = true;
			break;
		case 52: // Key 4
			keyStates[key4] = true;
			break;
		case 53: // Key 5
			keyStates[key5] = true;
			break;
		case 54: // Key 6
			keyStates[key6] = true;
			break;
		case 55: // Key 7
			keyStates[key7] = true;
			break;
		case 56: // Key 8
			keyStates[key8] = true;
			break;
		case 57: // Key 9
			keyStates[key9] = true;
			break;
		case -2:
			keyStates[keyUp] = true;
			break;
		case -5:
			keyStates[keySoftLeft] = true;
			break;
		case -6:
			keyStates[keyFire] = true;
			break;
		case -7:
			keyStates[keyBack] = true;
			break;
		case -8:
			keyStates[keyCancel] = true;
			break;
		case -11:
			keyStates[keyMenu] = true;
			break;
		case -3: // Key Left
			keyStates[keyLeft] = true;
			break;
		case -4: // Key Right
			keyStates[keyRight] = true;
			break;
		}
	}

	/**
	 * Mirrors keyPressed code for code, so each flag is cleared when its own key is released.
	 * keyHeld is cleared by any release, even when another key is still down.
	 */
	public void keyReleased(int keyCode) {
		keyHeld = false;
		switch (keyCode) {
		case -1:
			keyStates[keyDown] = false;
			break;
		case 42: // Key *
			keyStates[keyStar] = false;
			break;
		case 35: // Key #
			keyStates[keyHash] = false;
			break;
		case 48: // Key 0
			keyStates[key0] = false;
			break;
		case 49: // Key 1
			keyStates[key1] = false;
			break;
		case 50: // Key 2
			keyStates[key2] = false;
			break;
		case 51: // Key 3
			keyStates[key3] = false;
			break;
		case 52: // Key 4
			keyStates[key4] = false;
			break;
		case 53: // Key 5
			keyStates[key5] = false;
			break;
		case 54: // Key 6
			keyStates[key6] = false;
			break;
		case 55: // Key 7
			keyStates[key7] = false;
			break;
		case 56: // Key 8
			keyStates[key8] = false;
			break;
		case 57: // Key 9
			keyStates[key9] = false;
			break;
		case -2:
			keyStates[keyUp] = false;
			break;
		case -5:
			keyStates[keySoftLeft] = false;
			break;
		case -6:
			keyStates[keyFire] = false;
			break;
		case -7:
			keyStates[keyBack] = false;
			break;
		case -8:
			keyStates[keyCancel] = false;
			break;
		case -11:
			keyStates[keyMenu] = false;
			break;
		case -3: // Key Left
			keyStates[keyLeft] = false;
			break;
		case -4: // Key Right
			keyStates[keyRight] = false;
			break;
		}
	}

	/**
	 * key must be a valid keyStates index from 0 to 20; any other value throws.
	 */
	public boolean isKeyDown(int key) {
		if (keyStates[key]) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces the current level data. buildLevel reads this object, so it must be called first.
	 */
	public void loadLevel(short levelNumber) {
		level = new LevelLoader(levelNumber); // Creates new level loader
	}

	/**
	 * Creates the two ball meshes and one mesh per level object. Each mesh is placed at the
	 * object's position divided by 8 and rotated from the object's size and rotation entries.
	 * Switch and type-15 objects also create extra meshes inside the game scene, so scenes[3] must
	 * already hold a CrateSimulator whose arrays are large enough.
	 */
	public void buildLevel(Texture skin, int option) {
		Vector3D[] temp_translate = new Vector3D[level.objectCount];
		int backNodes = 0;
		int shadows = 0;
		for (int i = 0; i < level.objectCount; i++) {
			temp_translate[i] = new Vector3D(0, 0, 0);
		}
		try {
			// Both ball meshes use the screen-size perspective (setPerspectiveScale), while level
			// meshes below use setPerspectiveDegrees.
			ballModels = new FigureModel[2];
			ballModels[0] = new FigureModel("/heavy_ ball.mbac", skin, null, true);
			ballModels[0].setCenter(centerX, centerY);
			ballModels[0].setPerspectiveScale(nearClip, 32767, screenWidth, screenHeight);
			ballModels[1] = new FigureModel("/ball.mbac", skin, null, true);
			ballModels[1].setCenter(centerX, centerY);
			ballModels[1].setPerspectiveScale(nearClip, 32767, screenWidth, screenHeight);

			tileModels = new FigureModel[level.objectCount];

			for (int i = 0; i < level.objectCount; i++) {
				// Integer division truncates toward zero. For example, a position of (400, -60,
				// 13) gives an offset of (50, -7, 1).
				temp_translate[i].x = level.positions[i].x / 8;
				temp_translate[i].y = level.positions[i].y / 8;
				temp_translate[i].z = level.positions[i].z / 8;
				// For types 0 to 4, 13 and 14, selectedWorld must be 0, 1 or 2, and every type
				// must be one listed here. Otherwise tileModels[i] stays null, the setCenter call
				// after the switch throws, and the catch ends the loop with the remaining objects
				// unbuilt.
				switch (level.objectTypes[i]) {
				case 3:
					switch (selectedWorld) {
					case 0:
						tileModels[i] = new FigureModel("/square 75x76_blue.mbac", skin, null, false);
						break;
					case 1:
						tileModels[i] = new FigureModel("/square 75x75.mbac", skin, null, false);
						break;

					case 2:
						tileModels[i] = new FigureModel("/square 75x76_yellow.mbac", skin, null, false);
						break;
					}
					break;
				case 0:
					switch (selectedWorld) {
					case 0:
						tileModels[i] = new FigureModel("/square 50x51_blue.mbac", skin, null, false);
						break;
					case 1:
						tileModels[i] = new FigureModel("/square 50x50.mbac", skin, null, false);
						break;
					case 2:
						tileModels[i] = new FigureModel("/square 50x51_yellow.mbac", skin, null, false);
						break;
					}
					break;
				case 1:
					switch (selectedWorld) {
					case 0:
						tileModels[i] = new FigureModel("/path_blue.mbac", skin, null, false);
						break;
					case 1:
						tileModels[i] = new FigureModel("/path.mbac", skin, null, false);
						break;
					case 2:
						tileModels[i] = new FigureModel("/path_yellow.mbac", skin, null, false);
						break;
					}
					break;
				case 2:
					switch (selectedWorld) {
					case 0:
						tileModels[i] = new FigureModel("/slope_blue.mbac", skin, null, false);
						break;
					case 1:
						tileModels[i] = new FigureModel("/slope.mbac", skin, null, false);
						break;
					case 2:
						tileModels[i] = new FigureModel("/slope_yellow.mbac", skin, null, false);
						break;
					}
					break;
				case 4:
					switch (selectedWorld) {
					case 0:
						tileModels[i] = new FigureModel("/connector_blue.mbac", skin, null, false);
						break;
					case 1:
						tileModels[i] = new FigureModel("/connector.mbac", skin, null, false);
						break;
					case 2:
						tileModels[i] = new FigureModel("/connector_yellow.mbac", skin, null, false);
						break;
					}
					break;
				case 13:
					switch (selectedWorld) {
					case 0:
						tileModels[i] = new FigureModel("/finish_blue.mbac", skin, null, false);
						break;
					case 1:
						tileModels[i] = new FigureModel("/finish.mbac", skin, null, false);
						break;
					case 2:
						tileModels[i] = new FigureModel("/finish_yellow.mbac", skin, null, false);
						break;
					}
					break;
				case 14:
					switch (selectedWorld) {
					case 0:
						tileModels[i] = new FigureModel("/moving platform_blue.mbac", skin, null, false);
						break;
					case 1:
						tileModels[i] = new FigureModel("/moving platform.mbac", skin, null, false);
						break;
					case 2:
						tileModels[i] = new FigureModel("/moving platform_yellow.mbac", skin, null, false);
						// drawSplash sets splashDone. Menus are built here once from FileStore
						// strings, and the flag is cleared so they are not rebuilt.
						break;
					}
					break;
				// The wooden variants (types 26 to 34) use one mesh each, whatever world is
				// chosen.
				case 26:
					tileModels[i] = new FigureModel("/square 50x51_wooden.mbac", skin, null, false);
					break;
				case 27:
					tileModels[i] = new FigureModel("/path_wooden_1.mbac", skin, null, false);
					break;
				case 28:
					tileModels[i] = new FigureModel("/path_wooden_2.mbac", skin, null, false);
					break;
				case 29:
					tileModels[i] = new FigureModel("/path_wooden_3.mbac", skin, null, false);
					break;
				case 30:
					tileModels[i] = new FigureModel("/slope_wooden_1.mbac", skin, null, false);
					break;
				case 31:
					tileModels[i] = new FigureModel("/slope_wooden_2.mbac", skin, null, false);
					break;
				case 32:
					tileModels[i] = new FigureModel("/slope_wooden_3.mbac", skin, null, false);
					break;
				case 33:
					tileModels[i] = new FigureModel("/square 75x76_wooden.mbac", skin, null, false);
					break;
				case 34:
					tileModels[i] = new FigureModel("/connector_wooden.mbac", skin, null, false);
					break;
				case 16:
					tileModels[i] = new FigureModel("/heavy_ ball.mbac", skin, null, true);
					break;
				case 17:
					tileModels[i] = new FigureModel("/ball.mbac", skin, null, true);
					break;
				case 21:
					tileModels[i] = new FigureModel("/Heavy Crate.mbac", skin, null, true);
					break;
				case 22:
					tileModels[i] = new FigureModel("/Light Crate.mbac", skin, null, true);
					break;
				// A jet sized only along y turns about Y by its rotation value. Any other size
				// gets a fixed 90 about Z. The generic rotation step below skips type 24, so this
				// is its only rotation.
				case 24:
					tileModels[i] = new FigureModel("/Jet.mbac", skin, null, false);
					if ((level.sizes[i].x == 0) && (level.sizes[i].z == 0) && (level.sizes[i].y != 0)) {
						tileModels[i].setRotationY(level.rotations[i]);
					} else {
						tileModels[i].setRotationZ(90);
					}
					break;
				// Each switch also gets a feedback mesh at the same place and angle, stored in the
				// game scene's cellsG array.
				case 25:
					tileModels[i] = new FigureModel("/switch.mbac", skin, null, false);
					((CrateSimulator) scenes[3]).cellsG[backNodes] = new FigureModel("/switch_feedback.mbac", skin, null, false);
					((CrateSimulator) scenes[3]).cellsG[backNodes].setCenter(centerX, centerY);
					((CrateSimulator) scenes[3]).cellsG[backNodes].setPerspectiveDegrees(nearClip, 32767, 70);
					((CrateSimulator) scenes[3]).cellsG[backNodes].setRotationY(level.rotations[i]);
					((CrateSimulator) scenes[3]).cellsG[backNodes].setOffsetX(temp_translate[i].x);
					((CrateSimulator) scenes[3]).cellsG[backNodes].setOffsetY(temp_translate[i].y);
					((CrateSimulator) scenes[3]).cellsG[backNodes].setOffsetZ(temp_translate[i].z);
					// This local counter indexes cellsG. The game scene's backNodes array is
					// indexed by shadows instead.
					backNodes++;
					break;
				case 18:
					tileModels[i] = new FigureModel("/door.mbac", skin, null, false);
					break;
				case 19:
					tileModels[i] = new FigureModel("/dense converter.mbac", skin, null, false);
					break;
				case 20:
					tileModels[i] = new FigureModel("/dense converter.mbac", skin, null, false);
					break;
				case 23:
					tileModels[i] = new FigureModel("/Time Warp.mbac", skin, null, false);
					break;
				// A type-15 object gets a door mesh, plus two frame meshes (inner and outer) in
				// the game scene's ballShadows and backNodes arrays, both at the door's position
				// and Y rotation.
				case 15:
					tileModels[i] = new FigureModel("/door.mbac", skin, null, false);

					((CrateSimulator) scenes[3]).ballShadows[shadows] = new FigureModel("/frame_in.mbac", skin, null, false);
					((CrateSimulator) scenes[3]).ballShadows[shadows].setCenter(centerX, centerY);
					((CrateSimulator) scenes[3]).ballShadows[shadows].setPerspectiveDegrees(nearClip, 32767, 70);
					((CrateSimulator) scenes[3]).ballShadows[shadows].setRotationY(level.rotations[i]);

					((CrateSimulator) scenes[3]).ballShadows[shadows].setOffsetX(temp_translate[i].x);
					((CrateSimulator) scenes[3]).ballShadows[shadows].setOffsetY(temp_translate[i].y);
					((CrateSimulator) scenes[3]).ballShadows[shadows].setOffsetZ(temp_translate[i].z);

					((CrateSimulator) scenes[3]).backNodes[shadows] = new FigureModel("/frame.mbac", skin, null, false);
					((CrateSimulator) scenes[3]).backNodes[shadows].setCenter(centerX, centerY);
					((CrateSimulator) scenes[3]).backNodes[shadows].setPerspectiveDegrees(nearClip, 32767, 70);
					((CrateSimulator) scenes[3]).backNodes[shadows].setRotationY(level.rotations[i]);

					((CrateSimulator) scenes[3]).backNodes[shadows].setOffsetX(temp_translate[i].x);
					((CrateSimulator) scenes[3]).backNodes[shadows].setOffsetY(temp_translate[i].y);
					((CrateSimulator) scenes[3]).backNodes[shadows].setOffsetZ(temp_translate[i].z);
					// Counts type-15 objects, so the two frame arrays are filled in level order
					// from index 0.
					shadows++;
					break;
				// Rail pieces apply the rotation on every axis whose size is non-zero, and the
				// sign of that size sets the direction. The generic step below skips type 6.
				case 6:
					tileModels[i] = new FigureModel("/rail straight.mbac", skin, null, false);
					if (level.sizes[i].y != 0) {
						if (level.sizes[i].y < 0)
							tileModels[i].setRotationY(-level.rotations[i]);
						else
							tileModels[i].setRotationY(level.rotations[i]);
					}
					if (level.sizes[i].x != 0) {
						if (level.sizes[i].x < 0)
							tileModels[i].setRotationX(-level.rotations[i]);
						else
							tileModels[i].setRotationX(level.rotations[i]);
					}
					if (level.sizes[i].z != 0) {
						if (level.sizes[i].z < 0)
							tileModels[i].setRotationZ(-level.rotations[i]);
						else
							tileModels[i].setRotationZ(level.rotations[i]);
					}
					break;
				case 8:
					tileModels[i] = new FigureModel("/rail curved.mbac", skin, null, false);
					break;
				case 10:
					tileModels[i] = new FigureModel("/rail curved slope right.mbac", skin, null, false);
					break;
				case 12:
					tileModels[i] = new FigureModel("/rail curved slope left.mbac", skin, null, false);
					break;
				}
				// Every mesh gets the same projection centre and perspective and is moved to its
				// scaled position.
				tileModels[i].setCenter(centerX, centerY);
				tileModels[i].setPerspectiveDegrees(nearClip, 32767, 70);
				tileModels[i].setOffsetX(temp_translate[i].x);
				tileModels[i].setOffsetY(temp_translate[i].y);
				tileModels[i].setOffsetZ(temp_translate[i].z);
				// Only the first non-zero size among y, x and z picks the rotation axis, and its
				// sign picks the direction. Example: size (0, -1, 0) with rotation 45 gives
				// setRotationY(-45). Size (0, 0, 0) falls through to setRotationZ(rotation).
				if ((level.objectTypes[i] != 24) && (level.objectTypes[i] != 6))
					if (level.sizes[i].y != 0) {
						if (level.sizes[i].y < 0)
							tileModels[i].setRotationY(-level.rotations[i]);
						else
							tileModels[i].setRotationY(level.rotations[i]);
					} else if (level.sizes[i].x != 0) {
						if (level.sizes[i].x < 0)
							tileModels[i].setRotationX(-level.rotations[i]);
						else
							tileModels[i].setRotationX(level.rotations[i]);
					} else if (level.sizes[i].z < 0)
						tileModels[i].setRotationZ(-level.rotations[i]);
					else
						tileModels[i].setRotationZ(level.rotations[i]);
				// Each scratch vector is dropped once its mesh is placed.
				temp_translate[i] = null;
			}
			temp_translate = null;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Exception -->  init of canvas").append(e).toString());
		}
	}

	/**
	 * Eleven sound effects, indexed 0 to 10 in the order loadSounds opens them.
	 */
	MidiPlayer sounds[] = new MidiPlayer[11];

	/**
	 * Each effect is set to a loop count of 1. If one file fails to open, the catch skips it and
	 * every later one, and those slots stay null.
	 */
	public void loadSounds() {
		try {
			sounds[0] = new MidiPlayer("/Bonus pick-up.mid");
			sounds[1] = new MidiPlayer("/Converter.mid");
			sounds[2] = new MidiPlayer("/Die (fall).mid");
			sounds[3] = new MidiPlayer("/Door.mid");
			sounds[4] = new MidiPlayer("/Exit level.mid");
			sounds[5] = new MidiPlayer("/Path collapse.mid");
			sounds[6] = new MidiPlayer("/Strike - Dense to dense.mid");
			sounds[7] = new MidiPlayer("/Strike - Light to dense.mid");
			sounds[8] = new MidiPlayer("/Strike - Light to light.mid");
			sounds[9] = new MidiPlayer("/Switch click.mid");
			sounds[10] = new MidiPlayer("/Time warp.mid");
			sounds[0].setLoopCount(1);
			sounds[1].setLoopCount(1);
			sounds[2].setLoopCount(1);
			sounds[3].setLoopCount(1);
			sounds[4].setLoopCount(1);
			sounds[5].setLoopCount(1);
			sounds[6].setLoopCount(1);
			sounds[7].setLoopCount(1);
			sounds[8].setLoopCount(1);
			sounds[9].setLoopCount(1);
			sounds[10].setLoopCount(1);
		} catch (Exception e) {
			System.out.println(" Exception in Setting Up Sound " + e.toString());
		}
	}

	/**
	 * Needs all 11 slots filled by loadSounds. A null slot throws out of this method.
	 */
	public void stopSounds() {
		sounds[0].stop();
		sounds[1].stop();
		sounds[2].stop();
		sounds[3].stop();
		sounds[4].stop();
		sounds[5].stop();
		sounds[6].stop();
		sounds[7].stop();
		sounds[8].stop();
		sounds[9].stop();
		sounds[10].stop();
	}

	/**
	 * Splash progress: splashProgress drives the loading bar, splashScrollX moves the arrow, and
	 * splashPhase (starting at 3) picks the arrow step.
	 */
	int splashTextY = 0,
			splashScrollX = 0,
			splashPhase = 3,
			splashProgress = 0;
	boolean splashActive = true;
	int blinkCounter = 0;
	Image logoImage = null,
			arrowImage = null,
			spareImage = null;
	Thread gameThread;
	LevelLoader level;

	FigureModel ballModels[];
	FigureModel tileModels[];

	Graphics backGraphics;
	/**
	 * splashDone is set by the last splash phase and cleared by state 12 after initMenus. blinkOn
	 * toggles the title prompt.
	 */
	boolean splashDone = false,
			blinkOn = true;
	byte menuFrame = 0;

	/**
	 * Draws one splash frame per call. The bar grows 2 pixels a frame up to 70 (35 frames), then
	 * the arrow sweeps in steps of 20. Once splashDone is set, this method itself moves state to
	 * 16 and draws that scene straight into the back buffer.
	 */
	public void drawSplash(Graphics g) {
		try {
			// Both images are reloaded on every call, and released only once the splash ends.
			logoImage = Image.createImage("/iglogo.png");
			arrowImage = Image.createImage(ARROW_FILE);
		} catch (Exception ee) {
			System.out.println("Unable to open Image files for splash screen");
		}
		try {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			// Loading bar
			if ((splashProgress < 70) && splashActive) {
				g.setColor(255, 0, 0);
				if (splashProgress <= 70) {
					g.fillRect(28, 110, splashProgress, 10);
				}
				splashProgress += 2;
				if (splashProgress > 70)
					splashProgress = 70;
				g.setColor(255, 255, 255);
				g.drawRect(28, 110, 70, 10);
				splashTextY = 104;
				splashScrollX = 0;
			} else if (splashProgress < 100) {
				switch (splashPhase) {
				// splashScrollX starts at 0, so the moving arrow is drawn at x -4, 16, 36 and 56.
				// After the fourth draw the value is 60, which is above 50, so phase 4 starts.
				case 3: {
					if (splashActive) {
						g.setClip(60, 110, 34, 15);
						g.drawImage(arrowImage, 26, 110, 20);
						g.setClip(splashScrollX - 4, 110, 34, 15);
						g.drawImage(arrowImage, splashScrollX - 4, 110, 20);
					}
					if ((splashScrollX > 50) && splashActive)
						splashPhase++;
					else if (splashActive)
						splashScrollX += 20;
					break;
				}
				// Phase 4 draws the arrow at rest and sets splashDone, which hands over to state
				// 16 at the end of this same call.
				case 4: {
					if (splashActive) {
						g.setClip(60, 110, 34, 15);
						g.drawImage(arrowImage, 26, 110, 20);
						g.setClip(56, 110, 34, 15);
						g.drawImage(arrowImage, 56, 110, 20);
						splashDone = true;
					}
					splashProgress += 2;
				}
				}
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append(" Exception in Splash").append(e.toString()).toString());
		}
		// The clip is reset first, because the arrow drawing left a narrow clip on the shared
		// graphics context.
		if (splashDone) {
			logoImage = null;
			arrowImage = null;
			Runtime.getRuntime().gc();
			g.setClip(0, 0, screenWidth, screenHeight);
			state = 16;
			scenes[16].release();
			scenes[16].update();
			scenes[16].paint(backGraphics);
			repaint();
		}
	}

	/**
	 * Item counts for the sections built in initMenus, summed to assign consecutive starting
	 * indices.
	 */
	public int[] slotCounts = { 3, 2, 2, 1, 3, 4, 1 };
	/**
	 * Index of the chosen music track. The picker opens on it, and it is updated when a track is
	 * confirmed.
	 */
	public int levelIndex = 0;
	String musicPath = "";
	/**
	 * mainMenu and rootMenu live from initMenus onward. soundMenu and activeMenu are rebuilt each
	 * time their state is entered and released on exit.
	 */
	MenuList mainMenu;
	MenuList soundMenu;
	MenuList activeMenu;
	MenuList rootMenu;
	String difficultyNames[],
			settingNames[],
			levelNames[], musicNames[], extraNames[], optionItems[],
			playerName;
	int settingIndex;
	int difficultyIndex;

	/**
	 * Null until loadMusic, and nulled again by releaseMusic. Only states 9 and 17 and the notify
	 * handlers touch them.
	 */
	MidiPlayer musicTracks[] = new MidiPlayer[5];
	static final String ARROW_FILE = "/arrow.png";
	static final String ARROW_UP_FILE="/arrowUp.png" ;
	static final String ARROW_DN_FILE="/arrowDn.png" ;

	/**
	 * easyMode and mediumMode together encode difficulty: easy is easyMode alone, medium is
	 * mediumMode alone, and neither is the third setting.
	 */
	boolean easyMode, mediumMode, retryMode = false;

	/**
	 * Written as the 21 stored times when no saved data exists.
	 */
	long frameTime, lastFrameTime, defaultScores[] = {
			302000, 303000, 303000,
			302500, 302000, 302500,
			303000, 304000, 303500,
			303500, 304000, 306500,
			306000, 307000, 310000,
			305500, 304000, 303000,
			306500, 308000, 305500 };
	int deltaMillis;

	/**
	 * The stored header packs settings and progress as d*1000 + s*100 + level. d is 2 for medium
	 * and 1 otherwise, s is 1 for sound on and 2 for off, and level takes two digits.
	 */
	public void loadData(String recordStoreName) {

		try {
			// Initializing the rms
			byte ggg[] = recordStore.read();
			// A one-byte record, or one whose first byte is -1, counts as no saved data, and a
			// default record is written instead.
			if ((ggg.length == 1) || (ggg[0] == -1)) {
				String scoreNames[] = new String[21];
				for (int i = 0; i < 21; i++)
					scoreNames[i] = "XXXX";
				ByteArrayOutputStream scoreStream = new ByteArrayOutputStream();
				DataOutputStream ins = new DataOutputStream(scoreStream);
				// The default header 1101 stands for easy, sound on and level 1 in the layout that
				// saveData writes.
				ins.writeInt(1101);
				for (int j = 0; j < 21; j++)
					ins.writeLong(defaultScores[j]);
				for (int i = 0; i < 21; i++) {
					// Each name must encode to exactly 4 bytes, because the readers take 4 bytes
					// per name.
					byte[] name = scoreNames[i].getBytes();
					ins.write(name, 0, name.length);
				}
				byte scoreData[] = scoreStream.toByteArray();
				recordStore.write(scoreData);
				for (int i = 0; i < 21; i++) {
					scoreNames[i] = null;
				}
				scoreNames = null;
			} else {
				// Example: a header of 2117 gives level 17, leaves 21, so sound is on (21 % 10 ==
				// 1) and mediumMode is set (21 / 10 == 2). 1201 gives level 1 with sound off and
				// easyMode.
				ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.read());
				DataInputStream ins = new DataInputStream(bais);
				savedLevel = ins.readInt();
				int reserved = savedLevel % 100;
				savedLevel /= 100;
				if (savedLevel % 10 == 1)
					soundOn = true;
				else
					soundOn = false;
				if (savedLevel / 10 == 1)
					easyMode = true;
				else
					mediumMode = true;
				savedLevel = reserved;
				maxLevelReached = savedLevel;
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("MainGame::Savedata:- ").append(e.toString()).toString());
			statusText = new StringBuffer().append(" 1 loadData RMS ").append(e.toString()).toString();
		}
	}

	/**
	 * Point-in-triangle test, projected onto the plane that drops the
	 * dominant axis of faceVector.
	 */
	public static boolean insideTriangle(Vector3D pt, Vector3D tri[], Vector3D faceVector) {
		// Counts how often a ray from pt, in the positive direction of the second kept axis,
		// crosses the triangle's edges. An odd count means inside.
		boolean flag = false;
		// Ties go to the lower axis: a face vector of (3, 3, 3) drops x, and (0, 5, 5) drops y.
		int ax = Math.abs(faceVector.x),
				ay = Math.abs(faceVector.y), az = Math.abs(faceVector.z);
		int dominant;
		if (az > ay) {
			dominant = (az > ax) ? 2 : 0;
		} else {
			dominant = (ay > ax) ? 1 : 0;
		}
		switch (dominant) {
		case 0: {
			int i2 = 0;
			int k2 = 2;
			while (i2 < 3) {
				// The half-open range test fails for an edge whose two ends share the same y, so
				// the division after && never divides by zero. Integer division truncates the
				// crossing point toward zero.
				if (((tri[i2].y <= pt.y && pt.y < tri[k2].y) || (tri[k2].y <= pt.y && pt.y < tri[i2].y))
						&& pt.z < (tri[k2].z - tri[i2].z) * (pt.y - tri[i2].y) / (tri[k2].y - tri[i2].y) + tri[i2].z) {
					flag = !flag;
				}
				// k2 trails i2, so the edges visited are (2,0), (0,1) and (1,2). For example, with
				// triangle (0,0),(10,0),(0,10) in x,y and pt (2,2), only edge (1,2) has a crossing
				// to the right (x 8), which gives inside.
				k2 = i2++;
			}
			break;
		}
		case 1: {
			int i2 = 0;
			int k2 = 2;
			while (i2 < 3) {
				if (((tri[i2].z <= pt.z && pt.z < tri[k2].z) || (tri[k2].z <= pt.z && pt.z < tri[i2].z))
						&& pt.x < (tri[k2].x - tri[i2].x) * (pt.z - tri[i2].z) / (tri[k2].z - tri[i2].z) + tri[i2].x) {
					flag = !flag;
				}
				k2 = i2++;
			}
			break;
		}
		case 2: {
			int i2 = 0;
			int k2 = 2;
			while (i2 < 3) {
				if (((tri[i2].y <= pt.y && pt.y < tri[k2].y) || (tri[k2].y <= pt.y && pt.y < tri[i2].y))
						&& pt.x < (tri[k2].x - tri[i2].x) * (pt.y - tri[i2].y) / (tri[k2].y - tri[i2].y) + tri[i2].x) {
					flag = !flag;
				}
				k2 = i2++;
			}
			break;
		}
		}
		return flag;
	}

	/**
	 * Resumes the worker loop and restores whatever hideNotify tore down. If the music picker was
	 * open, the tracks are reloaded and track 0 plays with the cursor on it.
	 */
	public void showNotify() {
		lifecycleLog = new StringBuffer().append(lifecycleLog).append("S_Not").toString();
		try {
			paused = false;
			if (musicPending) {
				loadMusic();
				activeMenu.setCursor(0);
				musicTracks[0].setPlaying(true);
				musicTracks[0].play();
			}
			// When play resumes after more than 101 ticks, and the game scene shows no debug view,
			// no active jets, no death and no end, the game is paused and its pause menu reset. An
			// ended level gets a simulated back press instead. The scene is then updated and
			// released once under the frame lock.
			if (inGame) {
				synchronized (frameLock) {
				MainCanvas game = ((CrateSimulator) scenes[3]).game;
				// Pause the level when it comes back mid-play
				if (playTicks > 101)
					if (!((CrateSimulator) scenes[3]).debugView)
						if (((CrateSimulator) scenes[3]).jetsEmitting <= 0)
							if (!((CrateSimulator) scenes[3]).dead)
								if (!((CrateSimulator) scenes[3]).ended) {
									((CrateSimulator) scenes[3]).paused2 = true;
									((CrateSimulator) scenes[3]).pauseMenu.reset();
									lifecycleLog = new StringBuffer().append(lifecycleLog).append(" 1 Pa").toString();
								}
				if (((CrateSimulator) scenes[3]).ended) {
					keyStates[keyBack] = true;
					((CrateSimulator) scenes[3]).pauseMenu.reset();
				}
				((CrateSimulator) scenes[3]).update();
				((CrateSimulator) scenes[3]).release();
				}
			} else
				clearKeys();

			Runtime.getRuntime().gc();
			System.gc();
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Exception in Canvas : showNotify").append(e.toString()).toString());
		}
	}

	public void hideNotify() {
		Runtime.getRuntime().gc();
		System.gc();
		statusText = new StringBuffer().append(statusText).append("H_Not").toString();
		try {
			// Stops the worker loop before any audio is released, so update does not run while
			// players are being closed.
			paused = true;
			// Only in easy mode during play is the game scene's hint player stopped and closed.
			if (((inGame) && easyMode) && (!mediumMode)) {
				((CrateSimulator) scenes[3]).hintBox.stop();
				((CrateSimulator) scenes[3]).hintBox.close();
			}
			if (musicPending)
				releaseMusic();
			if (sounds != null) {
				stopSounds();
				statusText = new StringBuffer().append(statusText).append(" 1").toString();
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("Exception in Canvas : hideNotify").append(e.toString()).toString());
		}
	}

	/**
	 * Drops every key flag and the any-key flag, so presses made before the screen was hidden are
	 * not acted on.
	 */
	public void clearKeys() {
		for (int i = 0; i < keyStates.length; i++)
			keyStates[i] = false;
		keyHeld = false;
	}

	/**
	 * Rewrites the whole record. It reads the current times and names (defaults 100 and "XXXX" if
	 * reading fails), then writes a new header followed by them. flag true stores the current
	 * settings, and false advances the saved level.
	 */
	public void saveData(boolean flag) {
		String scoreNames[] = new String[21];
		long scoreValues[] = new long[21];
		for (int j = 0; j < 21; j++) {
			scoreValues[j] = 100;
			scoreNames[j] = "XXXX";
		}
		int num = 0;
		try {
			int count = 5;
			ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.read());
			DataInputStream ins = new DataInputStream(bais);
			num = ins.readInt();
			for (int j = 0; j < 21; j++) {
				scoreValues[j] = ins.readLong();
			}
			byte[] name = new byte[4];
			for (int i = 0; i < 21; i++) {
				ins.read(name, 0, name.length);
				scoreNames[i] = new String(name);
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("MainGame::getscores in Canvas:- ").append(e.toString()).toString());
			statusText = new StringBuffer().append(" 2 saveData RMS ").append(e.toString()).toString();
		}
		try {
			ByteArrayOutputStream scoreStream = new ByteArrayOutputStream();
			DataOutputStream ins = new DataOutputStream(scoreStream);
			int v;
			// The settings digits are rebuilt and the old level digits kept. Example: medium with
			// sound off over a stored 1107 gives 2000 + 200 + 7 = 2207.
			if (flag) {
				int writeVal = 0;
				if (mediumMode) {
					writeVal = 2000;
				} else
					writeVal = 1000;
				if (soundOn)
					writeVal += 100;
				else
					writeVal += 200;
				v = writeVal + (num % 100);
			} else {
				// The settings digits are kept and the level advances by one if it has not passed
				// maxLevelReached, stopping at 27. Level 8 jumps to 11 and 18 to 21. Example:
				// header 1107 with savedLevel 7 and maxLevelReached 7 gives 8, then 11, so 1111 is
				// written.
				int i = num - num % 100;
				if (savedLevel <= maxLevelReached) {
					if (maxLevelReached == 27) {
						savedLevel = 27;
					} else {
						savedLevel = savedLevel + 1;
					}
					if (savedLevel == 8)
						savedLevel = 11;
					else if (savedLevel == 18) {
						savedLevel = 21;
					}
				}
				v = i + savedLevel;
			}
			ins.writeInt(v);
			for (int j = 0; j < 21; j++)
				ins.writeLong(scoreValues[j]);
			// Names are written back with the same 4-byte-per-name assumption the readers rely on.
			for (int i = 0; i < 21; i++) {
				byte[] name = scoreNames[i].getBytes();
				ins.write(name, 0, name.length);
			}
			byte scoreData[] = scoreStream.toByteArray();
			recordStore.write(scoreData);
			for (int i = 0; i < 21; i++) {
				scoreNames[i] = null;
			}
			scoreNames = null;
			scoreValues = null;
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("ERROR WHILE SAVING ::Savedata in Canvas:- ").append(e.toString()).toString());
			statusText = new StringBuffer().append(" 3 Data RMS ").append(e.toString()).toString();
		}
	}

	RecordStorage recordStore;

	///////////////////////////////////////////////////////////
	public void drawBackdrop(Graphics g) {
		// Paints the shared menu backdrop and its animated lights. Each call also advances the
		// light animation, so it steps once per frame drawn.
		g.drawImage(insideImage, 0, 0, 20);
		g.drawImage(textFieldImage, 4, 17, 20);
		g.drawImage(greenBall, screenWidth - 30, centerY - 13, 0);
		g.drawImage(greenLight, (screenWidth) - 26, 15 + glowOffset, 0);
		g.drawImage(redLight, (screenWidth) - 20, 7 + (glowOffset + 1), 0);
		g.drawImage(redLight, (screenWidth) - 20, 152 - (glowOffset + 1), 0);
		g.drawImage(greenLight, (screenWidth) - 26, 140 - (glowOffset + 1), 0);

		// glowOffset grows by 19 on every tenth call and is reset to 0 once it reaches 57.
		// Starting from 0, it takes the values 19, 38, then 0, and keeps cycling.
		if ((animCounter % 10) == 0)
			glowOffset += 19;
		animCounter++;
		if (glowOffset == 57)
			glowOffset = 0;
	}

	/**
	 * Draws the difficulty picker's text: the current difficulty's label and a back entry below
	 * it, with "_" and "^" markers around whichever row rootMenu has selected.
	 */
	public void drawTextSelector(Graphics g) {
		int selectedOption = 0;
		int itemCount = 0;
		int textCentreX = inGame ? centerX : (screenWidth / 3 + 5);
		blinkCounter++;
		int pulse;
		// pulse moves through 0,1,2,3,4,5,4,3,2,1 over ten calls, so the markers drift outward and
		// back.
		if ((blinkCounter % 10) < 5)
			pulse = (blinkCounter % 10) + 0;
		else
			pulse = 10 - (blinkCounter % 10) + 0;
		// When row 0 is selected, a two-line label has the left marker placed next to its second
		// line.
		int sel = rootMenu.getSelected();
		if (sel == 0) {
			String filerror[] = FileStore.wrapText(
					FileStore.getString(diffTextIds[difficultyIndex]), 15);
			if (filerror.length > 1) {
				FileStore.drawText(filerror[0], textCentreX - (FileStore.measureSmall(filerror[0])) / 2, rootMenu.baseY - 15, 1, g);
				FileStore.drawText(filerror[1], textCentreX - (FileStore.measureSmall(filerror[1])) / 2, rootMenu.baseY, 1, g);
			} else {
				FileStore.drawText(filerror[0], textCentreX - (FileStore.measureSmall(filerror[0])) / 2, rootMenu.baseY, 1, g);
			}
			if (filerror.length > 1) {
				FileStore.drawText("_", textCentreX - (FileStore.measureSmall(FileStore.translate(filerror[1]))) / 2 - 18 - pulse, rootMenu.baseY - 17, 1, g);
			} else {
				FileStore.drawText("_", textCentreX - (FileStore.measureSmall(FileStore.translate(filerror[0]))) / 2 - 8 - pulse, rootMenu.baseY - 2, 1, g);

			}
			if (filerror.length > 1) {
				FileStore.drawText("^", textCentreX + (FileStore.measureSmall(FileStore.translate(filerror[1]))) / 2 + 2 + pulse, rootMenu.baseY - 2, 1, g);
			} else {
				FileStore.drawText("^", textCentreX + (FileStore.measureSmall(FileStore.translate(filerror[0]))) / 2 + 2 + pulse, rootMenu.baseY - 2, 1, g);
			}
			filerror[0] = null;
			filerror = null;
		} else {
			String filerror[] = FileStore.wrapText(
					FileStore.getString(diffTextIds[difficultyIndex]), 15);
			if (filerror.length > 1) {
				FileStore.drawText(filerror[0], textCentreX - (FileStore.measureSmall(filerror[0])) / 2, rootMenu.baseY - 15, 1, g);
				FileStore.drawText(filerror[1], textCentreX - (FileStore.measureSmall(filerror[1])) / 2, rootMenu.baseY, 1, g);
				filerror[1] = null;
			} else {
				FileStore.drawText(filerror[0], textCentreX - (FileStore.measureSmall(filerror[0])) / 2, rootMenu.baseY, 1, g);
			}
			filerror[0] = null;
			filerror = null;
		}
		// The back entry (string 24) sits 20 pixels below the label's base line, whether or not it
		// is selected.
		if (sel == 1) {
			FileStore.drawText(FileStore.getString(24), textCentreX - (FileStore.measureSmall(FileStore.getString(24))) / 2, rootMenu.baseY + 20, 1, g);
			FileStore.drawText("_", textCentreX - (FileStore.measureSmall(FileStore.getString(24))) / 2 - 17 - pulse, rootMenu.baseY + 18, 1, g);
			FileStore.drawText("^", textCentreX + (FileStore.measureSmall(FileStore.getString(24))) / 2 + 5 + pulse, rootMenu.baseY + 18, 1, g);

		} else
			FileStore.drawText(FileStore.getString(24), textCentreX - (FileStore.measureSmall(FileStore.getString(24))) / 2, rootMenu.baseY + 20, 1, g);

	}

	/**
	 * Opens all five tracks with a loop count of -1, in the same order as the paths in the state
	 * 17 switch. Each call replaces the previous players without closing them.
	 */
	public void loadMusic() {
		musicTracks[0] = new MidiPlayer("/1.mid");
		musicTracks[1] = new MidiPlayer("/Level - The city.mid");
		musicTracks[2] = new MidiPlayer("/bg 3.mid");
		musicTracks[3] = new MidiPlayer("/Level - The cityOLD.mid");
		musicTracks[4] = new MidiPlayer("/Level - Cavern depthsOLD.mid");
		musicTracks[0].setLoopCount(-1);
		musicTracks[1].setLoopCount(-1);
		musicTracks[2].setLoopCount(-1);
		musicTracks[3].setLoopCount(-1);
		musicTracks[4].setLoopCount(-1);
	}

	/**
	 * Stops, closes and drops all five players. It needs loadMusic to have run since the last
	 * release, otherwise it throws on a null slot; callers test musicPending or are inside the
	 * picker first.
	 */
	public void releaseMusic() {
		for (int i = 0; i < 5; i++) {
			musicTracks[i].stop();
			musicTracks[i].close();
			musicTracks[i] = null;
		}
	}
	///////////////////////////////////////////////////////////

}
