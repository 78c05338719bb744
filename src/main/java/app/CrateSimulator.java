/*
 * Runs one ball-rolling level as a MainCanvas screen. The constructor reads StageData, then
 * runStateMachine builds models, bodies, emitters and menus one stage per call while
 * MainCanvas.playTicks climbs to 100, and paint moves it past 101 once a key is held. After that,
 * update runs each frame: menus, fall respawn, the per-frame physics and trigger helpers, the goal
 * and lift-out, and model placement. paint draws the scene and HUD from the same fields. Much
 * state is shared with MainCanvas and game.level, and the static direction, cameraPosition,
 * camPos, mapWidth and cameraFar feed the static step methods. release2 frees everything when the
 * level ends.
 */
package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import template.BSplineCurve;
import template.Camera3D;
import template.FigureModel;
import template.MidiPlayer;
import template.RailTrack;
import template.StageData;
import javax.microedition.lcdui.Display;

public class CrateSimulator implements Screen {

    boolean sceneReady;
    /**
     * Set when the clock runs out in updateTimer or when a respawn uses up the last unit; update
     * then waits only for fire to leave to state 19, and paint draws the dead screen instead of
     * the scene.
     */
    boolean dead;
    int tickCount = 0;
    int scoreValue = 0;
    int bonusValue = 0;
    long startTime = 0L;
    /**
     * Set by activateGroup when a checkpoint fires during a camera turn (bulletSpeed not -1);
     * updateMovement turns it into bonusCount = 1 once the turn ends, so the camera visit waits
     * for the turn.
     */
    boolean fadingOut;
    boolean firstFrame = true;
    int cameraMode;
    int stepCount;
    boolean crashed = false;
    boolean goalReached = false;
    boolean timeUp = false;
    boolean showHud = true;
    int lapCount;
    int menuIndex = 0;
    int menuOffset = 0;
    int gear;
    boolean braking;
    int[] lapTimes;
    boolean soundOn = false;
    boolean leftPressed;
    boolean rightPressed;
    boolean upPressed;
    boolean downPressed;
    int lives = 5;
    int combo = 0;
    int speed = 0;
    int distance = 0;
    template.MidiPlayer midiPlayer = null;
    int figureCount;
    template.FigureModel[] figures;
    template.FigureModel[] shadowFigures;
    template.FigureModel playerFigure;
    Vehicle[] vehicles;
    boolean[] vehicleActive;
    Vehicle playerVehicle;
    Image bgImage;
    Image loadingLight = null;
    Image titleImage = null;
    Image progressFrameImage = null;
    Image hintIcon = null;
    Image buttonImage = null;
    Image hudGreenImage = null;
    Image blinkImage = null;
    Image cursorOnImage = null;
    int medalFrame = 0;
    /**
     * Set when the result panel reaches its blinking medal stage; a second confirm in the goal
     * starts the lift-out only after that.
     */
    boolean medalShown = false;
    boolean checkpointPassed;
    boolean reversing;
    boolean boosting;
    boolean skidding;
    boolean[] keyStates;
    double bestTime = 5E06;
    public boolean exitRequested = false;
    int selectedItem = -1;
    int hoveredItem = -1;
    int lastItem = -1;
    MainCanvas game;
    /**
     * Forward and backward drift handed to ballBody.setDrift. The static step methods add mapWidth
     * along the axis of the current direction, and reduceOffsets pulls x and z back by 1024 each
     * play frame.
     */
    public static Vector3D cameraPosition;
    public boolean loaded;
    public boolean restarting = false;
    public int cameraAngle = -137;
    int rotation = 0;
    Vector3D velocity;
    int pitch;
    boolean grounded;
    Vector3D position = new Vector3D(0, 0, 0);
    float throttle;
    int steering;
    Vector3D lookDirection;
    int[] pathIndices;
    Vector3D[] pathPoints;
    int[] pathAngles;
    int[] pathSpeeds;
    boolean pathLoaded = false;
    int pathIndex = 0;
    boolean[] itemsCollected;
    boolean[] itemsVisible;
    Vector3D lightDirection;
    int gridWidth = 9;
    int gridHeight = 9;
    int gridX;
    int gridY;
    int gridZ;
    int offsetX;
    int offsetY;
    int offsetZ;
    int cellSize;
    boolean[] cellsVisible;
    boolean[] cellsLoaded;
    boolean[] cellsSolid;
    public Texture roadTexture = null;
    public Texture skyTexture = null;
    public Texture carTexture = null;
    public Texture groundTexture = null;
    public Texture wallTexture = null;
    public Texture effectTexture = null;
    public Texture itemTexture = null;
    int textureIndex;
    int rank = 99;
    String statusText = "";
    int messageTimer;
    int messageIndex = 0;
    float goal;
    Vehicle[] opponents;
    String[] messages;
    static boolean debug = false;
    public static int viewWidth;
    template.FigureModel[] itemFigures;
    template.FigureModel[] obstacleFigures;
    boolean[] obstaclesHit;
    boolean[] obstaclesVisible;
    boolean collided;
    int collisionTimer;
    int shakeTimer = 0;
    boolean shaking;
    boolean replay;
    boolean ghostEnabled;
    int originX;
    int originY;
    int centerX;
    int centerY;
    public Util3D util3D;
    int zoom = 128;
    int perspective;
    int nearClip;
    public static int viewHeight;
    int farClip;
    int fieldOfView;
    int cameraDistance;
    int cameraHeight;
    Vector3D cameraOffset = new Vector3D(0, 0, 0);
    public int level = 0;
    int stageCount;
    int elapsed;
    int lastTick;
    int tickDelta;
    int frameDelay;
    int fps;
    boolean slowMotion;
    boolean layersReady = false;
    /**
     * View transform for this frame, set from camera or lightSource at the end of update and
     * passed to every model pose in paint.
     */
    AffineTrans affine = new AffineTrans();
    public static int originScreenX;
    public static int originScreenY;
    public Vector3D worldUp;
    int turnRate;
    int turnLimit;
    public template.StageData stageData;
    Vector3D[] checkpointPositions;
    Vector3D[] spawnPositions;
    Vector3D[] itemPositions;
    int[] checkpointAngles;
    int[] spawnAngles;
    boolean[] checkpointsPassed;
    String stageName;
    Vehicle ghostVehicle;
    boolean ghostActive = false;
    template.FigureModel ghostFigure;
    int currentCheckpoint = 0;
    int completedLaps = 0;
    int checkpointCount = 0;
    template.FigureModel[] signFigures;
    template.FigureModel[] treeFigures;
    template.FigureModel[] buildingFigures;
    boolean[] signsVisible;
    template.FigureModel skyFigure;
    public Vector3D[] markerPositions;
    public boolean[] markersActive;
    public int[] markerTypes;
    public boolean markersReady;
    int[] rankOrder;
    public int playerRank;
    public boolean raceStarted;
    public boolean raceFinished;
    public int finishTime;
    public int bestLapTime;
    int elementCount;
    int curveIndex = 0;
    template.BSplineCurve curve;
    boolean curveReady;
    int curveLength;
    Vehicle[] trafficVehicles;
    boolean trafficEnabled;
    template.FigureModel[] bonusFigures;
    Vehicle[] bonusVehicles;
    boolean[] bonusCollected;
    boolean[] bonusVisible;
    /**
     * 0 in normal play. activateGroup sets it to 1, and updateCamera counts it up each frame until
     * it resets to 0 at 30, so player input, the clock and ball physics pause for a short camera
     * visit to the activated checkpoint.
     */
    int bonusCount = 0;
    int bonusTimer = 0;
    boolean bonusActive;
    public Vector3D eyePosition = new Vector3D(0, 0, 0);
    public Vector3D targetPosition = new Vector3D(0, 0, 0);
    public Vector3D upVector = new Vector3D(0, 0, 0);
    int speedLimit = 15;
    boolean turbo = false;

    boolean running = true;
    int cachedSlotCount;
    boolean drawEnabled = true;
    /**
     * Ball y at the last jump; set to 0 at stage 10.
     */
    int checkpointIndex;
    int bgState;
    /**
     * Latch for updateState. It is set on the first frame of ground state so that fallStartY and
     * cameraFar are set once, and cleared whenever the ball leaves that state.
     */
    boolean gameOver;
    /**
     * One row the width of the screen, filled with a single value at stage 83 and drawn row by row
     * with drawRGB (alpha on) behind panels and menus.
     */
    int[] bgPixels;
    /**
     * True while the pause menu is shown; update handles only its keys then.
     */
    boolean paused2;
    /**
     * When true, the next update opens the pause menu whatever the other conditions are, and
     * clears the flag.
     */
    boolean readyFlag;
    /**
     * True while the difficulty sub-menu opened from pause entry 1 is shown; that menu's second
     * entry returns to the pause menu.
     */
    boolean retired;
    /**
     * True while the exit screen from pause entry 5 is shown. Fire leaves to the main menu, and
     * back returns to the pause menu.
     */
    boolean debugView;
    int stepSize = 5;
    int hpRestoreRate = 0;
    int ammoCenterX = 0;
    /**
     * Horizontal scroll of the background image in pixels. Turns move it by 10 per frame, and
     * rolling on a slope moves it by the camera's move shifted right by 5.
     */
    int cameraYaw;
    /**
     * Two barrier models per stage point. Each is placed 1700 to one side, in x or in z, according
     * to pointActive and pointHidden.
     */
    FigureModel[] barrierFront;
    FigureModel[] barrierBack;
    FigureModel cellCursor;
    /**
     * Collision boxes for the stage points, built at stage 95. applyBonuses pushes any body that
     * touches one on its side.
     */
    Vehicle[] actors;
    /**
     * Per stage point, whether updateCollision found it inside the view wedge; paint draws its
     * barriers only then.
     */
    boolean[] actorFlags;
    /**
     * Box at playerStart. It detects the ball in the goal, pushes levers and switches out of it,
     * and applyCollision pushes the ball when it is in its lane.
     */
    Vehicle ballCollider;
    Image overlayImage = null;
    Image frameImage = null;
    /**
     * Per lift, whether its resolveCollision pushed the ball this frame. Any true value lets the
     * pause menu offer the replay entry.
     */
    boolean[] contactFlags;
    /**
     * Running minimum of the respawn search. It is reset to 5E06 after each respawn so the next
     * search starts above any real distance.
     */
    double maxDistance = 5E06;
    /**
     * Sideways drift handed to ballBody.setDrift. stepCameraForward and stepCameraBackward change
     * it, and reduceOffsets decays it the same way as cameraPosition.
     */
    public static Vector3D camPos;
    public boolean finished2;
    int deltaX;
    int deltaZ;
    boolean tailOn;
    /**
     * Ball facing copied from ballBody.facing and normalised to length 4096; it becomes the ball
     * model's axis.
     */
    Vector3D cameraDir;
    /**
     * Per switch, the rolling angle in degrees, kept in 0..359 by updateAngles. bumpCounts holds
     * the value before the last step, so the model yaw gets only the change.
     */
    int[] angles;
    Vector3D[] anchors;
    int[] bumpCounts;
    /**
     * Per switch, the milliseconds it has been falling while active. At 1000 its body is stopped,
     * and at 100 or more it rides up during the lift-out.
     */
    int[] holdTimes;
    /**
     * Per launchpad, whether the ball was on it last frame, so a pad toggles mode only on entry.
     * All entries start true, so a pad under the ball at the start does nothing until the ball
     * leaves it.
     */
    boolean[] edgeFlags;
    /**
     * Per level object, whether it is inside the view wedge. paint draws only flagged objects. It
     * also clears flags for fallen crates, dropped zone tiles and checkpoint tiles it has drawn in
     * another form.
     */
    boolean[] activeFlags;
    /**
     * Fixed (0, 4096, 0) passed to every insideTriangle test.
     */
    Vector3D anchorPosition;
    int pageTimer;
    int lightIntensity;
    int hiddenAnchor;
    int activeAnchor;
    int currentCell;
    int sensorIndex;
    int currentStep;
    /**
     * Per switch, false once it is more than 15000 below minHeight. Inactive switches are skipped
     * by physics and drawing until a checkpoint box restores them.
     */
    boolean[] crateActive;
    /**
     * Per lever, the same role as crateActive, with a limit of 10000 below minHeight.
     */
    boolean[] visibleFlags;
    /**
     * Per lever, whether the ball touched it in the last resolveStacking. The respawn search
     * rejects a point while a touched type-0 lever is flagged in mode 1.
     */
    boolean[] armedFlags;
    public Texture ballTexture = null;
    public Texture redTexture = null;
    public Texture blarVTexture = null;
    public Texture blarTexture = null;
    public Texture errorMessage = null;
    public Texture sparkTexture = null;
    public Texture purpleTexture = null;
    /**
     * Milliseconds into the current clock unit, kept below 1500 by updateTimer.
     */
    int gravityTick;
    /**
     * Whole clock units left, starting at (int) goal. updateTimer removes one every 1500 ms. The
     * first key press of an attempt and most respawns remove one each. A collected diamond adds 20
     * when its icon lands.
     */
    int minutes;
    /**
     * Physics body of the ball. levelMesh.integrate moves it, and the helpers add pushes to it.
     */
    PhysicsBody ballBody;
    /**
     * Boxes that lift the ball with computeLift: one in levels 6 and 24, three in level 22.
     */
    Vehicle[] aimTargets;
    MenuList pauseMenu;
    String[] labels;
    /**
     * Built in initLevel for levels 4, 7, 11, 13, 23 and 26. update passes it the movement flags
     * each frame.
     */
    RailTrack railTrack;
    /**
     * Vertex count of railTrack at load, 0 without a track. A respawn resets the track only when
     * this is above 0.
     */
    public static int activeCount;
    FigureModel[] fan1Models;
    FigureModel[] fan2Models;
    /**
     * Per lift, which of the two fan models was drawn last; it flips each frame an active lift is
     * drawn.
     */
    boolean[] cellFlags;
    /**
     * Per lift, whether its origin is in the view wedge. Only such lifts push the ball, and only
     * they are drawn.
     */
    boolean[] fanSpinning;
    /**
     * While true, jumps and drift steps are ignored; it is set false at stage 90.
     */
    boolean aimingNearHole;
    int aimingTimer;
    boolean collidedNow;
    boolean falling;
    boolean fallingFlag;
    /**
     * Orbit radius of the camera around the ball. It starts at 4000, and key1 and key3 keep it
     * between cooldown (2700) and reloadTimer (5400).
     */
    int fogDistance;
    /**
     * Current orbit angle, 4096 per full turn. During a turn it moves 1024 / bossPhase = 64 per
     * frame toward the target.
     */
    int angle;
    /**
     * Target orbit angle for key7 turns, in 1024..4096. The key1 and key3 zoom switch on it to
     * choose which offset axis shrinks or grows.
     */
    int ballScale;
    /**
     * Camera facing: 0, 1024, 2048 or 3072, quarter turns of 4096. key7 adds 1024 and key9
     * subtracts it, with wrap. The step methods, updateCollision and updateCamera switch on it.
     */
    public static int direction;
    /**
     * Value of direction captured on each frame the ball is outside the goal; the lift-out runs
     * only while direction still equals it.
     */
    int baseDirection;
    int bossPhase;
    /**
     * Target orbit angle for a key9 turn.
     */
    int bulletCount;
    /**
     * -1 when no turn is running, 0 during a key7 turn, 1 during a key9 turn.
     */
    int bulletSpeed;
    /**
     * Limits of the camera height offsetY for key3 and key1: ballCount (8000) here and floorY
     * (4000) below. reloadTimer and cooldown bound the radius, and hitFlash (90) and bounceCount
     * (60) are the height and radius steps per frame.
     */
    int ballCount;
    int floorY;
    int reloadTimer;
    int cooldown;
    int hitFlash;
    int bounceCount;
    /**
     * Becomes 2 when key3 reaches its top height while the ball has been more than 100 ms in the
     * goal; update then holds key7 instead of key3.
     */
    int controlMode;
    boolean cameraReset;
    Camera3D camera;
    /**
     * Step that the static step methods add to the drift vectors; updateState chooses it each
     * frame.
     */
    public static int mapWidth;
    /**
     * Limit for the drift vectors in the step methods. updateState lowers it while the ball rises
     * and raises it while the ball drops.
     */
    public static int cameraFar;
    /**
     * Start position from initLevel, used to build ballBody and ballBounds.
     */
    public Vector3D ballPos;
    int tailDir;
    /**
     * Per path segment, its centre at the previous updateActors call. deltas holds how far each
     * segment moved since then.
     */
    Vector3D[] normalsA;
    Vector3D[] deltas;
    /**
     * Snapshot of each segment's centre, with depthOrder, depthValues and depthFlags holding its
     * count, timer and active flag. It is taken before hudOverlay is rebuilt at another scale.
     */
    Vector3D[] ballStartPos;
    int[] depthValues;
    int[] depthOrder;
    boolean[] depthFlags;
    String debugTextFile;
    /**
     * PathScript holding the moving segments; refreshNodes rebuilds it whenever the scene scale
     * changes.
     */
    PathScript hudOverlay;
    /**
     * Ball collision box, moved to the body every frame. It is 70 per side at the start and set to
     * 560 on each frame the ball is outside the goal.
     */
    Vehicle ballBounds;
    boolean resetPending = false;
    FigureModel beamModel;
    /**
     * Collision mesh loaded from level<level>.dat; it integrates the ball, levers and switches.
     */
    Level levelMesh = new Level();
    int selectedIndex = 0;
    /**
     * Per door, models placed with the door. refreshNodes indexes them by the type-15 objects in
     * level order.
     */
    FigureModel[] ballShadows;
    FigureModel[] backNodes;
    FigureModel[] cellsG;
    /**
     * Per checkpoint, set by activateGroup and cleared by deactivateGroup; paint uses it to decide
     * whether the checkpoint tile itself is drawn.
     */
    boolean[] barrierPassed;
    /**
     * One model shared by every checkpoint whose actor is active; it ends up at the last such
     * checkpoint placed.
     */
    FigureModel anchorCell;
    /**
     * Per zone, the current position of its tile while it drops; a respawn resets it from
     * zonePositions.
     */
    public Vector3D[] linkOffsets;
    /**
     * Per zone, false once its tile has dropped 30000 below its object's stored y, which hides it.
     */
    public boolean[] projectedFlags;
    /**
     * Per zone, -1 before the ball touches it, then milliseconds of contact used to decide when
     * the tile gives way.
     */
    public int[] projectedIndex;
    /**
     * False while the ball is inside the bounds of a triggered zone. It is passed to the ball's
     * integration and is required for the replay entry.
     */
    public boolean atRest;
    /**
     * Per zone, the tumbling angle while the tile drops: +20 per frame, wrapped at 360.
     */
    int[] railTimers;
    /**
     * Frame counter for the timed door openings while stageData.locked is set.
     */
    public int doorStep;
    /**
     * Copied from stageData.scrolling. When true, lifts 0 and 2 and lifts 1 and 3 take turns every
     * 40 frames.
     */
    public boolean autoCamera;
    public boolean cameraLocked2;
    /**
     * Counter for that alternation; it runs 0 to 80 and restarts.
     */
    public int buttonStep;
    /**
     * Counter for blinking lift stageData.phase while stageData.paused is set.
     */
    public int clipTop;
    /**
     * Ball form, 0 or 1, choosing game.ballModels[mode]. Launchpads toggle it, and it changes jump
     * strength, tile break time and the climb rule.
     */
    int mode;
    ParticleEmitter[] jetEmitters;
    /**
     * Particle bursts. buttonA, buttonB and animOpen fire on diamonds. animOpen, animHit and
     * animDone fire on launchpads. animClose, animHit and animDone fire when crates reset at a
     * checkpoint box. buttonG is the lift-out jet.
     */
    ParticleEmitter buttonA;
    ParticleEmitter buttonB;
    ParticleEmitter animOpen;
    ParticleEmitter animClose;
    ParticleEmitter animHit;
    ParticleEmitter animDone;
    ParticleEmitter buttonG;
    /**
     * Camera path loaded from BSScript<level>.dat; it is cleared and dropped when the script ends
     * or is skipped.
     */
    BSplineCurve routeTemplate;
    /**
     * True while the scene is drawn at 1/8 scale for a scripted camera, in the intro or in the
     * replay. Normal play runs only while it is false.
     */
    boolean levelValid;
    /**
     * Boxes at the stage spawn points that repel the ball, levers and switches.
     */
    Vehicle[] doorProbes;
    boolean flashing;
    /**
     * Diamond models at the stage targets. backEffects are their 80x100x80 pick-up boxes,
     * backFlags marks them in view, and backDone marks them not yet collected.
     */
    FigureModel[] backSprites;
    Vehicle[] backEffects;
    boolean[] backFlags;
    boolean[] backDone;
    int ammo = 0;

	/**
	 * Set by the first confirm in the goal; it stops further centering.
	 */
	boolean launchLocked;
	/**
	 * Set by the second confirm, after medalShown; it starts the lift-out.
	 */
	boolean liftStarted;
	boolean hintsDisabled = false;
	/**
	 * Lift-out frame counter: 0 before the lift, 1 to 50 while it rises, then 51. Any value above
	 * 50 makes the next update finish the level.
	 */
	int jetsEmitting = 0;
	/**
	 * Y offset given to the ball, goal tile, beam and raised switches during the lift-out. It
	 * starts at playerStart.y on the first confirm and grows by jetsEmitting * 10 each frame.
	 */
	int liftHeight = 0;
	/**
	 * Last per-frame rise of the lift-out. paint draws the buttonG jet only while it is above 0.
	 */
	int liftOffset = 0;
	int bonusTime = 0;
	/**
	 * Finished time in hundredths of a clock unit: (animFrame - 1) * 100 + (100 - countdown).
	 */
	long score = 0L;
	boolean goalTimedOut = false;
	/**
	 * False while the start banner slides across. It is set false when the intro script ends or is
	 * skipped.
	 */
	boolean hudVisible = true;
	/**
	 * Stage of the result panel. 0 and 1 slide its lines in, 2 counts the time up, 3 shows the
	 * medal, and 4 blinks it and sets medalShown. A first confirm in the goal jumps straight to 4.
	 */
	int cursorY;
	boolean fallHandled = false;
	/**
	 * False while the ball is inside the trigger of a zone that has already been triggered; paint
	 * draws the ball's shadow only while it is true.
	 */
	boolean active = true;
	int groundY = 0;
	/**
	 * Frames the ball has sat centred in the goal; the lift-out needs it to be above 1.
	 */
	int goalCounter = 0;
	/**
	 * Spin applied to the ball model: +5 per frame in the scaled scene, reset to 0 in the goal.
	 */
	int spin;
	/**
	 * Set by the first movement or jump key of an attempt, which also costs one clock unit. The
	 * clock runs only after it, and a respawn clears it again.
	 */
	boolean idleCounted = false;
	/**
	 * Extra y added to the ball model above its body: 700 when blocked, 1000 otherwise in play, 0
	 * in the scaled scene.
	 */
	int heightOffset = 0;
	int messageTicks = 0;
	int hintTicks = 0;
	/**
	 * Looping MidiPlayer of game.musicPath, used only when easyMode is on and mediumMode off. It
	 * is created on the first drawn play frame and stopped on pause, in the goal and at death.
	 */
	template.MidiPlayer hintBox = null;
	Image hudImage;
	Image arrowImage = null;
	Image iconImage = null;
	/**
	 * Set at the end of the lift-out when the new time beats the stored one; update then runs the
	 * four-letter name entry and paint draws it.
	 */
	boolean menuOpen = false;
	boolean steerForward;
	boolean steerBack;
	boolean steerLeft;
	boolean steerRight;
	/**
	 * Copy of the back buffer taken on the frame the intro script ends; the next update drops it.
	 */
	Image capturedImage = null;
	public boolean captureRequested = false;
	/**
	 * Per-axis distance from the ball to the goal tile. All three start at -1 so the first frame
	 * in the goal runs the centering step. When x and z both reach 0, the ball counts as seated.
	 */
	int alignDx = -1;
	int alignDy = -1;
	int alignDz = -1;
	public boolean rewardGiven;
	/**
	 * Downward y velocity below which an unsupported ball is marked as falling, so the landing bob
	 * in bobVertical runs.
	 */
	public int fallThreshold = -137;
	/**
	 * Ball position as returned by ballBody.getPosition. A respawn writes the new start point into
	 * it before ballBody.reset.
	 */
	Vector3D playerPos = new Vector3D(0, 0, 0);
	float speedScale;
	int rollAngle;
	/**
	 * True while a hint text is shown; it stops player input, the clock and the player part of
	 * update.
	 */
	boolean gridVisible = false;
	/**
	 * Re-armed on the first frame in the goal so the goal sound plays once. In the scaled scene it
	 * alternates every frame, making the ball bob by 8.
	 */
	boolean firstHit = true;
	Vector3D anchor;
	int bonusPoints;
	int bonusLimit;
	public Texture floorTexture = null;
	/**
	 * timer
	 */
	int countdown = 99;
	/**
	 * Clock units used when the ball is in the goal, taken as goal minus minutes on each frame
	 * there.
	 */
	int animFrame = 0;
	static boolean debugMode = false;
	template.FigureModel[] extraModels;
	boolean inGoal;
	/**
	 * Milliseconds the ball has spent touching the goal collider, reset to 0 outside it. Above
	 * 1000 it blocks input and pausing, above 2000 the ball is stopped, and above
	 * AIR_TIME_HUD_HIDE_THRESHOLD paint shows the result panel.
	 */
	int airTime;
	/**
	 * Milliseconds the ball has spent out of ground state; it is reset once it passes 350 on the
	 * ground.
	 */
	int boostTime = 0;
	boolean checkpointHit;
	/**
	 * Set when a lever (crateFell) or a switch (padFell) falls 10000 below minHeight; the next
	 * checkpoint box the ball enters restores them.
	 */
	boolean crateFell;
	boolean padFell;
	/**
	 * Near distance passed to the ball model's setPerspectiveDegrees every frame.
	 */
	int ballLight = 128;
	int hudOffset;
	int pageIndex;
	/**
	 * Camera of the free replay. Pause entry 3 creates it, and it is released when back ends the
	 * replay.
	 */
	template.Camera3D lightSource;
	/**
	 * True during the free replay started from pause entry 3. lightSource then replaces camera for
	 * the view, up and down step through the script frames, and back returns to the pause menu.
	 */
	boolean ended = false;
	Vector3D[] startPositions;
	boolean scoreSaved = false;
	int tick = 0;
	/**
	 * Step of bobVertical's three-frame rise: 0, 1, 2, then back to 0.
	 */
	int frameTick = 0;
	boolean[] doorFlags;
	ParticleEmitter fallEffect;
	/**
	 * Index into routeTemplate's sampled curve. The intro advances it by one per update, while the
	 * replay moves it with up and down and wraps at both ends.
	 */
	int scriptFrame;
	/**
	 * Camera position during the glide after a respawn. It starts where the camera was, and
	 * updateShake moves it by cameraVelocity each frame.
	 */
	public Vector3D cameraTarget = new Vector3D(0, 0, 0);
	public Vector3D cameraPos = new Vector3D(0, 0, 0);
	public Vector3D cameraVelocity = new Vector3D(0, 0, 0);
	/**
	 * Frames left in the respawn glide, also the divisor for cameraVelocity. updateShake counts it
	 * down and resets it to 15 when the glide ends.
	 */
	int cameraDamping = 15;
	/**
	 * True during the respawn glide, which is set only when more than 2 clock units remain. While
	 * true, the ball is neither drawn nor integrated, and updateShake replaces updateMovement.
	 */
	boolean cameraFollowing = false;

	/**
	 * Milliseconds in the goal after which paint draws the result panel, 500 ms after the ball is
	 * stopped at 2000.
	 */
	private static final int AIR_TIME_HUD_HIDE_THRESHOLD = 2500;
	private static final int INITIAL_COUNTDOWN = 99;
	boolean hideSummary;
	/**
	 * True on frames where paint draws the start banner.
	 */
	boolean finished = false;
	/**
	 * Shared by the HUD warning blinks: blinkOn flips on every other increment of blinkCount.
	 */
	boolean blinkOn = false;
	boolean cameraLocked = false;
	int tickCounter;
	int blinkCount = 0;
	boolean holdFlag;
	/**
	 * Frames left in stage 2 of the result panel, where the time counts up over five frames before
	 * the medal appears.
	 */
	int frameLimit = 5;
	int waitTicks = 0;
	/**
	 * Screen position of the flying bonus-time icon after a diamond is collected. It starts at
	 * MainCanvas.centerY and drops by 10 each frame, and the bonus is added when it equals 20.
	 */
	int flashX = 0;
	int animOffset = 0;
	boolean stopped;
	double limitDistance = 5E06;
	/**
	 * Level number within its world as shown on screen: level, level - 10 or level - 20 for worlds
	 * 0, 1 and 2.
	 */
	int levelNo = 0;
	/**
	 * Index of the hint box the ball entered; it is passed to onKey and to the painted text
	 * section.
	 */
	int lastKey = 0;
	public Texture primaryTexture = null;
	public Texture secondaryTexture = null;
	int stageIndex;
	PhysicsBody player;
	boolean[] liftVisible;
	int stepCounter;
	int baseY;
	int count;
	int boxIndex;
	String headerLabel;
	boolean stored = false;
	FigureModel anchorModel;
	int attemptIndex = 0;
	int frameSkip = 0;
	FigureModel[] checkpointModels;
	public boolean enabled;
	public boolean started;
	/**
	 * Turn of the goal tile and the diamonds in degrees, +2 per drawn frame.
	 */
	int spinAngle = 0;
	boolean airborne;
	public Vector3D lookOffset = new Vector3D(0, 0, 0);

    /**
     * bumped, forwardMoving, sideMoving and boosting are set by updateState from up, down, left
     * and right and passed to railTrack.updateOnRail. They are cleared when no key pair is
     * unbalanced, unless keyHeld is set.
     */
    boolean bumped = false;
    Image hintImage = null;
    boolean changed = false;
    /**
     * Sizes of the visibility wedge used by updateCollision, set in initLevel: cornerSpan 20000 is
     * the half-width at the far edge.
     */
    int cornerSpan;
    int activeGroup = 0;

	/**
	 * backSpan 18000 is the wedge depth, while frontSpan and checkpointIndex2, both 3500, are the
	 * near offset and near half-width.
	 */
	int backSpan;
	int frontSpan;
	int checkpointIndex2;
	/**
	 * True while a key7 or key9 camera turn runs. It blocks starting another turn, and
	 * updateCollision tests four triangles instead of two while it is set.
	 */
	boolean flipped;
	/**
	 * Per-kind counters that updateCollision uses to step through levers, switches and path
	 * segments in level order.
	 */
	int floorIndex;
	int hitCount;

	boolean flag;
	double maxRange = 5E06;
	int stepIndex;
	int cursorIndex;
	/**
	 * Util3D supplying sin and cos for the camera orbit in updateMovement.
	 */
	public Util3D renderer;
	int drawDepth;

	/**
	 * Direction saved by updateCamera when a camera visit starts and restored when it ends.
	 */
	int comboCount = 0;

	boolean buttonHeld = false;
	int angleIndex;
	/**
	 * While true, key9 turns and key1 zoom-in are ignored.
	 */
	boolean blocked = false;
	/**
	 * Ball y at the previous updateState call; comparing against it tells whether the ball rose or
	 * dropped this frame.
	 */
	int pathStep;
	boolean panelHidden = true;
	/**
	 * Ball y recorded when ground state starts, if the ball rose since the previous frame. In mode
	 * 0 stepping stops once the ball is more than 1950 above it.
	 */
	int fallStartY;
	int bonusScore = 0;
	boolean sideMoving;
	boolean forwardMoving;

    /**
     * Reads StageData for the level and the images used by the loading screen and HUD. The 3D
     * scene is built later by runStateMachine, whose stages start from whatever
     * MainCanvas.playTicks holds, so callers set it to 0 first, as update does before creating the
     * next level.
     */
    public CrateSimulator(MainCanvas game, int levelNumber) {
        game.inGame = true;
        sceneReady = false;
        dead = false;
        fadingOut = false;
        this.game = game;
        level = levelNumber;
        game.maxLevelReached = level;
        affine.setIdentity();
        try {
            stageData = new template.StageData(level);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Game : Comp Info").append(e.toString()).toString());
            game.statusText = new StringBuffer().append(" G2 ").append(e.toString()).toString();
        }
        // goal is the par time. It seeds minutes at stage 99, scales the medal limits, and caps
        // the diamond bonus at goal - 1.
        goal = stageData.timeLimit;
        // Missing images are reported but do not stop the scene from being built
        try {
            progressFrameImage = Image.createImage("/loading_bar.png");
            titleImage = Image.createImage("/BluBG.png");
            loadingLight = Image.createImage("/loading_light.png");
            hintIcon = Image.createImage("/go_motion.png");
            buttonImage = Image.createImage("/20.png");
            hudGreenImage = Image.createImage("/hud_green.png");
            blinkImage = Image.createImage("/effect_red.png");
            cursorOnImage = Image.createImage("/effect_blue.png");
            overlayImage = Image.createImage("/medal_flashing_bg.png");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Check some image file missing").append(e.toString())
                    .toString());
        }
    }

    // Runs one level-loading stage per call; MainCanvas.playTicks holds the current stage.
    public void runStateMachine() {
        // Stages run 0, 5, 10, 20, 25, 55, 60, 65, 70, 75, 83, 87, 90, 95 and 99, and stop at 100.
        // Each stage writes the next value, so paint's progress line grows as they run. Stage 25
        // writes its next value inside the try, so a failing buildLevel is retried on every frame.
        switch(MainCanvas.playTicks) {
            case 0:
            {
                // Stage 0 resets the per-attempt flags, picks the backdrop for the selected world,
                // and sets the camera tuning values.
                camera = new Camera3D( new Vector3D (0,0,500), new Vector3D (0,0,-500), new Vector3D (0,4096,0));
                game.lifecycleLog=" ";
                game.statusText=" ";
                gameOver=false;
                bgState = 0;
                levelValid = true;
                paused2 = false;
                readyFlag = false;
                debugView = false;
                retired = false;

                gravityTick = 0;
                debugTextFile = new String(" ");
                try
                {
                    switch(MainCanvas.selectedWorld)
                    {
                        case 0:
                            bgImage =Image.createImage("/bg176-220.png");
                            break;

                        case 1:
                            bgImage =Image.createImage("/Super_Ball_176x220 city final.png");
                            break;

                        case 2:
                            bgImage =Image.createImage("/Super_Ball_176x220 _cavefinal.png");
                            break;
                        default:
                            break;
                    }
                }
                catch(Exception ex)
                {
                    System.out.println("Error in creating BG image"+ex.toString());
                }
                collidedNow = false;
                falling = false;
                fallingFlag = false;
                doorStep = 0;

                cameraLocked2 = true;

                buttonStep = 0;
                clipTop = 0;

                cameraYaw=0;
                MainCanvas.playTicks = 5;
                // The camera starts 6000 above the ball and 4000 along z. With angle 1024, a
                // quarter of Util3D's 4096-step turn, the orbit in updateMovement gives offsetX =
                // 4000 * cos / 4096 = 0 and offsetZ = 4000 * sin / 4096 = 4000, the same spot.
                offsetX = 0;
                offsetY = 6000;
                offsetZ = 4000;
                fogDistance = 4000;
                mapWidth = 1500;
                cameraFar = 15000;
                // bulletSpeed -1 means no turn is running. bossPhase 16 makes a quarter turn take
                // 16 frames at 64 per frame. The other values bound the camera height to
                // 4000..8000 and the radius to 2700..5400, with steps of 90 and 60 per frame.
                bulletSpeed = -1;
                ballScale = 1024;
                direction = 0;
                baseDirection = 0;
                angle = 1024;
                bulletCount = 1024;
                bossPhase = 16;
                ballCount = 8000;
                floorY = 4000;
                reloadTimer = 5400;
                cooldown = 2700;
                hitFlash = 90;
                bounceCount = 60;
                controlMode = 0;
                cameraReset = false;
                break;
            }

            case 5:
                try
                {
                    // The ball texture is shared by nearly every model built in the later stages,
                    // so it is loaded on its own stage first.
                    ballTexture = new  Texture("/super_ball.bmp",true);
                }
                catch(Exception ex)
                {
                    System.out.println("Life indicator image not found");
                    game.statusText=" G1 "+ex.toString();
                }
                // Fresh drift vectors at zero; the static step methods read these.
                cameraPosition=new Vector3D(0,0,0);
                camPos=new Vector3D(0,0,0);
                position=new Vector3D(0,0,0);
                deltaX=0;
                deltaZ=0;
                MainCanvas.playTicks = 10;
                break;

            case 10:

                checkpointIndex=0;

                try
                {
                    // loadLevel fills game.level, whose counts size every array built in the
                    // following stages.
                    game.loadLevel((short)(level));
                }
                catch(Exception ex)
                {
                    System.out.println(" Exception in Level Reading  "+ex);
                    game.statusText=" G11 "+ex.toString();
                    ex.printStackTrace();
                }
                // Levels 6, 22 and 24 get lift boxes of 185x150x185. Level 6 places its box 200
                // below the player start; the others use fixed coordinates.
                if(level==6){
                    aimTargets=new Vehicle[1];
                    aimTargets[0]=new Vehicle(new Vector3D(game.level.playerStart.x, game.level.playerStart.y-200, game.level.playerStart.z), new Vector3D(185, 150, 185));
                }
                else if(level==22){
                    aimTargets=new Vehicle[3];
                    aimTargets[0]=new Vehicle(new Vector3D(0, 4536, -9696), new Vector3D(185, 150, 185));
                    aimTargets[1]=new Vehicle(new Vector3D(-9696, 9176, -9696), new Vector3D(185, 150, 185));
                    aimTargets[2]=new Vehicle(new Vector3D(-9696, 13808, 0), new Vector3D(185, 150, 185));
                }
                else if (level==24){
                    aimTargets=new Vehicle[1];
                    aimTargets[0]=new Vehicle(new Vector3D(32, 4632, -19200), new Vector3D(185, 150, 185));
                }

                // The start banner begins at the right screen edge and slides left 8 pixels per
                // frame once hudVisible goes false.
                cachedSlotCount=MainCanvas.screenWidth;

                try
                {
                    ballShadows = new FigureModel[(game.level.doorCount)];
                    backNodes=new FigureModel[(game.level.doorCount)];
                    cellsG=new FigureModel[game.level.checkpointCount];
                    barrierPassed= new boolean[game.level.checkpointCount];
                    for(int idx=0;idx< game.level.checkpointCount;idx++)
                    {
                        barrierPassed[idx]=false;
                    }

                    // A single switch model serves all active checkpoints; later setOffset calls
                    // move it to each one.
                    anchorCell =new  FigureModel("/switch2.mbac", ballTexture, null, false);
                    anchorCell.setCenter(MainCanvas.centerX,MainCanvas.centerY);
                    anchorCell.setPerspectiveDegrees(game.nearClip,32767,70);
                    cellCursor =new  FigureModel("/shadow.mbac", null, null, false);
                    cellCursor.setCenter(MainCanvas.centerX,MainCanvas.centerY);
                    cellCursor.setPerspectiveDegrees(game.nearClip,32767,70);

                }
                catch(Exception ex)
                {
                    System.out.println(" Exception in Switch Feedback  "+ex);
                    game.statusText=" G11.1 "+ex.toString();
                    ex.printStackTrace();
                }
                MainCanvas.playTicks = 20;
                break;
            case 20:
                try{
                    // Stage 20 builds two barrier models per stage point, placed at 1/8 scale for
                    // the scaled scene. Example: an active point at (8000, 0, 1600) puts the front
                    // barrier at ((8000 + 1700) / 8, (0 + 500) / 8, 1600 / 8) = (1212, 62, 200).
                    barrierFront=new FigureModel[stageData.pointCount];
                    barrierBack=new FigureModel[stageData.pointCount];
                    actorFlags=new boolean[stageData.pointCount];
                    for(int idx=0;idx< stageData.pointCount;idx++)
                    {
                        actorFlags[idx]=true;
                        barrierFront[idx]=  new FigureModel("/safety_barrier.mbac", ballTexture, null, false);
                        barrierFront[idx].setCenter(MainCanvas.centerX,MainCanvas.centerY);
                        barrierFront[idx].setPerspectiveDegrees(game.nearClip,32767,70);
                        barrierBack[idx]=  new FigureModel("/safety_barrier.mbac", ballTexture, null, false);
                        barrierBack[idx].setCenter(MainCanvas.centerX,MainCanvas.centerY);
                        barrierBack[idx].setPerspectiveDegrees(game.nearClip,32767,70);

                        barrierFront[idx].setRotationX(180);
                        barrierFront[idx].setRotationY(90);
                        barrierBack[idx].setRotationX(180);
                        if(stageData.pointActive[idx]){
                            barrierFront[idx].setOffsetX((stageData.points[idx].x+1700)/8);
                            barrierFront[idx].setOffsetY((stageData.points[idx].y+500)/8);
                            barrierFront[idx].setOffsetZ((stageData.points[idx].z)/8);
                        }
                        else{
                            barrierFront[idx].setOffsetX((stageData.points[idx].x-1700)/8);
                            barrierFront[idx].setOffsetY((stageData.points[idx].y+500)/8);
                            barrierFront[idx].setOffsetZ((stageData.points[idx].z)/8);
                        }
                        if(stageData.pointHidden[idx]){
                            barrierBack[idx].setOffsetX((stageData.points[idx].x)/8);
                            barrierBack[idx].setOffsetY((stageData.points[idx].y+500)/8);
                            barrierBack[idx].setOffsetZ((stageData.points[idx].z+1700)/8);
                        }
                        else{
                            barrierBack[idx].setOffsetX((stageData.points[idx].x)/8);
                            barrierBack[idx].setOffsetY((stageData.points[idx].y+500)/8);
                            barrierBack[idx].setOffsetZ((stageData.points[idx].z-1700)/8);
                        }

                    }
                    redTexture = new  Texture("/Forred.bmp",true);
                    // blarVTexture and blarTexture load only when the level has lifts, and
                    // release2 disposes them under the same test.
                    if(game.level.liftCount>0){
                        blarVTexture = new  Texture("/blarV.bmp",true);
                        blarTexture = new  Texture("/blar.bmp",true);

                    }else{
                        blarVTexture = null;
                        blarTexture = null;
                    }

                    errorMessage = new  Texture("/Green.bmp",true);
                    sparkTexture = new  Texture("/spark_red.bmp",true);
                    purpleTexture = new  Texture("/purple.bmp",true);
                }
                catch(Exception ex){
                    System.out.println("Problem in texture creation");
                }
                // All six burst emitters share a start vector at the origin; emit later supplies
                // the real position.
                Vector3D temp=new Vector3D(0,0,0);
                buttonA=new ParticleEmitter("/PointsConScript3.txt",game,temp);
                buttonB=new ParticleEmitter("/PointsConScript4.txt",game,temp);
                animOpen=new ParticleEmitter("/PointsConScript5.txt",game,temp);
                animClose=new ParticleEmitter("/PointsConScript.txt",game,temp);
                animHit=new ParticleEmitter("/PointsConScript1.txt",game,temp);
                animDone=new ParticleEmitter("/PointsConScript2.txt",game,temp);
                temp=null;
                MainCanvas.playTicks = 25;
                break;
            case 25:
                try{

                    // buildLevel makes game.tileModels and the ball models from the loaded level.
                    game.buildLevel(ballTexture,level);
                    MainCanvas.playTicks = 55;
                }
                catch(Exception ex)
                {
                    System.out.println(" Exception in Level Load  "+ex);
                    game.statusText=" G3 "+ex.toString();
                    ex.printStackTrace();
                }
                break;
            case 55:
                try{
                    // Stage 55 stands each lever model upright with yaw 0 and zeroes the
                    // per-switch rolling state.
                    for(int idx=0;idx< game.level.leverCount;idx++)
                    {
                        copyVector(game.tileModels[game.level.leverIndices[idx]].axis,new Vector3D(0,4096,0));
                        game.tileModels[game.level.leverIndices[idx]].yaw=0;
                    }
                    anchors=new Vector3D[(game.level.switchCount)];
                    angles = new int[(game.level.switchCount)];
                    bumpCounts = new int[(game.level.switchCount)];
                    holdTimes = new int[(game.level.switchCount)];
                    for(int idx=0;idx< game.level.switchCount;idx++)
                    {
                        anchors[idx]= new Vector3D(0,0,0);
                        angles[idx]=0;
                        bumpCounts[idx]=0;
                        holdTimes[idx]=0;

                    }
                    cameraDir= new Vector3D(0,0,0);
                    MainCanvas.playTicks = 60;

                }   catch(Exception ex)
                {
                    System.out.println("Exception while reading worldpos error"+ex);
                    ex.printStackTrace();
                    game.statusText=" G4 "+ex.toString();
                }
                break;
            case 60:
                // The segment script is read only when the level has markers, and each marker's
                // fixed state then comes from stageData.triggers.
                if(game.level.markerCount>0){

                    debugTextFile="Script_info"+level+".txt";
                    try{
                        hudOverlay =new PathScript(debugTextFile,1);
                    }
                    catch(Exception ex)
                    {
                        System.out.println("Exception "+ex);
                        ex.printStackTrace();
                    }
                }
                else
                    debugTextFile=null;
                for(int idx=0;idx<game.level.markerCount;idx++)
                {

                    hudOverlay.setFixed(idx, stageData.triggers[idx]);

                }

                MainCanvas.playTicks = 65;
                break;
            case 65:

                String fname=new String();
                try
                {
                    // Loads the intro path. If it is missing, levelValid goes false, so the level
                    // starts straight in full-scale play and stage 99 calls refreshNodes(false).
                    fname="/"+"BSScript"+level+".dat";
                    routeTemplate = new BSplineCurve();
                    routeTemplate.load(fname);

                }
                catch(Exception ex){
                    System.out.println("Exception Game : No Scripted File Found");
                    levelValid=false;
                    game.statusText=" G7 "+ex.toString();


                }
                // Stage 65 sizes the per-object, per-lever, per-switch, per-marker and per-zone
                // arrays.
                activeFlags=new boolean [LevelLoader.objectCount];
                anchorPosition=new Vector3D(0,4096,0);
                currentStep =0 ;

                sensorIndex =0 ;
                currentCell = 0;

                activeAnchor = 0;
                hiddenAnchor = 0;

                lightIntensity = 0;
                pageTimer=0;
                visibleFlags =new boolean [game.level.leverCount];

                crateActive=new boolean [game.level.switchCount];
                armedFlags=new boolean [game.level.leverCount];
                tailOn=false;

                normalsA=new Vector3D[game.level.markerCount];
                deltas=new Vector3D[game.level.markerCount];
                ballStartPos=new Vector3D[game.level.markerCount];
                depthValues=new int[game.level.markerCount];
                depthOrder = new int[game.level.markerCount];
                depthFlags = new boolean[game.level.markerCount];
                linkOffsets=new Vector3D[game.level.zoneCount];
                projectedFlags =new boolean[game.level.zoneCount];
                projectedIndex =new int[game.level.zoneCount];
                railTimers=new int[game.level.zoneCount];
                atRest=true;

                // linkOffsets gets fresh vectors with copied components, so later changes to linkOffsets do
                // not touch game.level.zonePositions. projectedIndex starts at -1 for every
                // anchor.
                for (int idx=0 ; idx<game.level.zoneCount; idx++)
                {
                    linkOffsets[idx]= new Vector3D(0,0,0);
                    projectedFlags[idx]=true;
                    linkOffsets[idx].x=game.level.zonePositions[idx].x;
                    linkOffsets[idx].y=game.level.zonePositions[idx].y;
                    linkOffsets[idx].z=game.level.zonePositions[idx].z;
                    railTimers[idx]=0;
                    projectedIndex[idx]=-1;
                }
                tailDir=0;
                for (int idx=0 ; idx<game.level.markerCount; idx++)
                {

                    normalsA[idx]= new Vector3D(0,0,0);
                    deltas[idx]= new Vector3D(0,0,0);
                    ballStartPos[idx]= new Vector3D(0,0,0);
                    depthValues[idx]=0;
                    depthOrder[idx]=0;
                    depthFlags[idx] = false;

                }
                MainCanvas.playTicks = 70;
                break;
            case 70:
                // Stage 70 marks every object visible until the first updateCollision, and places
                // the shared checkpoint model at active checkpoints, 20 above them at 1/8 scale.
                for(int idx=0;idx< LevelLoader.objectCount;idx++)
                {
                    activeFlags[idx]=true;
                }

                for(int idx=0;idx< game.level.checkpointCount;idx++)
                {
                    if(stageData.actors[idx].active)
                    {
                        anchorCell.setOffsetX((game.level.checkpoints[idx].position.x)/8);
                        anchorCell.setOffsetY((game.level.checkpoints[idx].position.y)/8+20);
                        anchorCell.setOffsetZ((game.level.checkpoints[idx].position.z)/8);
                    }else
                    {
                        cellsG[idx].setOffsetY((game.level.checkpoints[idx].position.y)/8+20);
                    }
                }

                for( int idx=0;idx< game.level.leverCount;idx++)
                {
                    visibleFlags[idx]=true;
                    armedFlags[idx]=false;
                }

                for( int idx=0;idx< game.level.switchCount;idx++)
                {
                    crateActive[idx]=true;
                }

                // The lift-out jet starts at the player start and is drawn flat.
                buttonG=new ParticleEmitter("/tailScript.txt",game,game.level.playerStart);
                buttonG.flat=true;

                MainCanvas.playTicks = 75;
                break;
            case 75:
                // initLevel sets the wedge sizes, ballPos and any rail track, so it must run
                // before the ball body is built from ballPos.
                initLevel();

                Vector3D tempP=new Vector3D(70,70,70);
                ballBody=new PhysicsBody(-8384,ballPos,185,true,true);

                // Worlds 0 and 1 start in mode 1 with airborne false; world 2 starts in mode 0
                // with airborne true.
                if (MainCanvas.selectedWorld!=2){
                    ballBounds = new Vehicle( ballPos, tempP,(short) 1);
                    mode=1;
                    ballBody.airborne = false;
                }else {
                    ballBounds = new Vehicle( ballPos, tempP,(short) 0);
                    mode=0;
                    ballBody.airborne = true;
                }

                beamModel= new FigureModel("/beamtest.mbac", ballTexture, null, false);
                beamModel.setCenter(MainCanvas.centerX,MainCanvas.centerY);
                beamModel.setPerspectiveDegrees(game.nearClip,32767,70);
                beamModel.setOffsetX(game.level.playerStart.x/8);
                beamModel.setOffsetY(game.level.playerStart.y/8);
                beamModel.setOffsetZ(game.level.playerStart.z/8);
                beamModel.flatten=true;
                // The collision mesh loads last, then garbage collection is requested before the
                // next stages.
                levelMesh.loadLevel("level"+level+".dat");
                tempP=null;

                MainCanvas.playTicks = 83;
                System.gc();
                Runtime.getRuntime().gc();

                break;
            case 83:
                try{
                    ballBody.setOnSlope(false);
                    activeCount=0;
                    // A level without a rail track gives activeCount 0, which the respawn checks
                    // before resetting the track.
                    activeCount = railTrack != null ? railTrack.getVertexCount() : 0;
                    if( activeCount > 0) {
                        if( railTrack != null ) {
                            railTrack.reset();
                        }
                    }

                }catch(Exception ex){
                    System.out.println("Exception in const"+ex.toString());
                    game.statusText=" G5 "+ex.toString();
                }
                bgPixels=new int[MainCanvas.screenWidth];
                for(int idx=0;idx<MainCanvas.screenWidth;idx++){
                    bgPixels[idx]=0xB3646464;
                }
                finished2=false;

                MainCanvas.playTicks = 87;
                break;
            case 87:
                // Stage 87 builds two fan models per lift, drawn in turn. A lift whose size is
                // only on y is rotated about Y by liftRotations at origin height. Any other lift
                // is turned 90 about Z and raised 2000 before the 1/8 scale.
                fan1Models = new FigureModel[(game.level.liftCount)];
                fan2Models = new FigureModel[(game.level.liftCount)];
                cellFlags=new boolean[game.level.liftCount];
                fanSpinning=new  boolean[game.level.liftCount];
                contactFlags=new boolean[game.level.liftCount];
                for(int idx=0;idx< game.level.liftCount;idx++)
                {
                    try{

                        fan1Models[idx]=  new FigureModel("/fan1.mbac", ballTexture, null, false);
                        fan1Models[idx].setCenter(MainCanvas.centerX,MainCanvas.centerY);
                        fan1Models[idx].setPerspectiveDegrees(128,32767,70);
                        fan2Models[idx]=  new FigureModel("/fan2.mbac", ballTexture, null, false);
                        fan2Models[idx].setCenter(MainCanvas.centerX,MainCanvas.centerY);
                        fan2Models[idx].setPerspectiveDegrees(128,32767,70);

                        fan1Models[idx].setOffsetX(game.level.lifts[idx].origin.x/8);

                        fan2Models[idx].setOffsetX(game.level.lifts[idx].origin.x/8);


                        if(game.level.liftSizes[idx].x == 0 && game.level.liftSizes[idx].z == 0 && game.level.liftSizes[idx].y != 0){

                            fan1Models[idx].setRotationY(game.level.liftRotations[idx]);
                            fan1Models[idx].setOffsetY(game.level.lifts[idx].origin.y/8);


                            fan2Models[idx].setRotationY(game.level.liftRotations[idx]);
                            fan2Models[idx].setOffsetY(game.level.lifts[idx].origin.y/8);

                        }else{
                            fan1Models[idx].setRotationZ(90);
                            fan1Models[idx].setOffsetY((game.level.lifts[idx].origin.y +2000)/8);


                            fan2Models[idx].setRotationZ(90);
                            fan2Models[idx].setOffsetY((game.level.lifts[idx].origin.y +2000)/8);


                        }
                        fan1Models[idx].setOffsetZ(game.level.lifts[idx].origin.z/8);


                        fan2Models[idx].setOffsetZ(game.level.lifts[idx].origin.z/8);


                        cellFlags[idx]=false;
                        fanSpinning[idx]=true;
                        contactFlags[idx]=false;
                    }
                    catch(Exception ex){
                        System.out.println("Exception in fans");
                        game.statusText=" G6 "+ex.toString();

                    }
                }

                MainCanvas.playTicks = 90;
                break;
            case 90:
                hpRestoreRate =  MainCanvas.centerY+10;
                ammoCenterX =  MainCanvas.centerX-45;
                // Every launchpad tile is set 20 above its position at 1/8 scale, and edgeFlags
                // starts true.
                edgeFlags=new boolean[game.level.launchpadCount];
                for(int idx1=0;idx1<game.level.launchpadCount;idx1++) {
                    game.tileModels[game.level.launchpadIndices[idx1]].setOffsetY((game.level.launchpads[idx1].position.y)/8+20);
                    edgeFlags[idx1]=true;
                }
                jetEmitters=new ParticleEmitter[game.level.liftCount] ;
                for(int idx=0;idx< game.level.liftCount;idx++)
                {
                    // Emitter position per lift: 1500 above the origin for lifts with a y
                    // direction. For the others it is 300 below the origin and 1800 or 2000 out
                    // along the x or z direction.
                    temp=new Vector3D(0,0,0);
                    if(game.level.lifts[idx].direction.y != 0){

                        temp.x= game.level.lifts[idx].origin.x;
                        temp.y= game.level.lifts[idx].origin.y +1500;

                        temp.z= game.level.lifts[idx].origin.z;
                    }
                    else
                        temp.y= game.level.lifts[idx].origin.y-300 ;

                    if(game.level.lifts[idx].direction.y != 0){

                        jetEmitters[idx]=new ParticleEmitter("/jetScript.txt", game,temp);

                    }
                    else if(game.level.lifts[idx].direction.x != 0){

                        // Only positive x is handled. A jet with negative x, or with an all-zero
                        // direction, gets no emitter, so that jetEmitters entry stays null and
                        // readers skip it.
                        if(game.level.lifts[idx].direction.x > 0)
                        {

                            temp.x= game.level.lifts[idx].origin.x+1800;
                            temp.z= game.level.lifts[idx].origin.z;
                            jetEmitters[idx]=new ParticleEmitter("/PositiveX.txt",game,temp);
                        }
                    }
                    else if(game.level.lifts[idx].direction.z != 0){

                        if(game.level.lifts[idx].direction.z <0)
                        {

                            temp.x= game.level.lifts[idx].origin.x;
                            temp.z= game.level.lifts[idx].origin.z-2000;
                            jetEmitters[idx]=new ParticleEmitter("/NegativeZ.txt",game,temp);
                        }
                        else{

                            temp.x= game.level.lifts[idx].origin.x;
                            temp.z= game.level.lifts[idx].origin.z+1800;
                            jetEmitters[idx]=new ParticleEmitter("/PositiveZ.txt",game,temp);
                        }


                    }

                }
                // When autoCamera is on, update switches lifts 0 to 3 in pairs.
                autoCamera=stageData.scrolling;
                aimingNearHole=false;
                aimingTimer=0;


                try{

                    // Each stage path names a lift by its left field and overrides that lift's
                    // span and size values.
                    if(stageData.pathCount!= 0)
                    {
                        for(int idx=0;idx<stageData.pathCount ;idx++)
                        {

                            game.level.lifts[stageData.paths[idx].left].longSpan =stageData.paths[idx].right;
                            game.level.lifts[stageData.paths[idx].left].shortSpan =stageData.paths[idx].top;
                            game.level.lifts[stageData.paths[idx].left].longSpanAlt =stageData.paths[idx].bottom;
                            game.level.lifts[stageData.paths[idx].left].shortSpanAlt =stageData.paths[idx].width;
                            game.level.lifts[stageData.paths[idx].left].baseSize =stageData.paths[idx].height;
                            game.level.lifts[stageData.paths[idx].left].topSize =stageData.paths[idx].depth;
                        }
                    }

                }
                catch(Exception ex)
                {
                    System.out.println("Exception Game : jetset  error");


                }


                MainCanvas.playTicks = 95;
                break;
            case 95:

                try
                {

                    // Stage 95 builds the repelling boxes at spawn points, the goal collider at
                    // playerStart with stageData.mode, and one box per stage point.
                    doorProbes = new Vehicle[(stageData.spawnCount)];

                    for(int idx=0;idx<stageData.spawnCount;idx++)
                    {

                        temp=new Vector3D(0,0,0);

                        temp.x=stageData.spawnPoints[idx].x;
                        temp.y=stageData.spawnPoints[idx].y;
                        temp.z=stageData.spawnPoints[idx].z;
                        doorProbes[idx] = new Vehicle( temp, stageData.spawnFlags[idx]);



                    }

                    actors = new Vehicle[(stageData.pointCount)];


                    ballCollider = new Vehicle( game.level.playerStart, stageData.mode);

                    for(int idx=0;idx<stageData.pointCount;idx++)
                    {
                        temp=new Vector3D(0,0,0);
                        temp.x=stageData.points[idx].x;
                        temp.y=stageData.points[idx].y;
                        temp.z=stageData.points[idx].z;
                        actors[idx] = new Vehicle( temp, stageData.pointActive[idx],stageData.pointHidden[idx]);

                    }



                }
                catch(Exception ex)
                {
                    System.out.println("Exception in OBS Rails");
                    game.statusText=" G8 "+ex.toString();
                }

                MainCanvas.playTicks = 99;
                break;
            case 99:

                try{


                    // Stage 99 builds the diamonds. Each model sits at target / 8 for the scaled
                    // scene, while backEffects keeps the full-scale 80x100x80 box used once play
                    // starts.
                    ammo=stageData.targetCount;
                    dead=false;
                    backSprites=new FigureModel[stageData.targetCount];
                    backEffects=new Vehicle[stageData.targetCount];
                    flashing=false;
                    backFlags = new boolean[stageData.targetCount];
                    backDone= new boolean[stageData.targetCount];
                    for(int idx=0;idx< stageData.targetCount;idx++)
                    {
                        temp=new Vector3D(0,0,0);
                        Vector3D range=new Vector3D(80,100,80);

                        temp.x=stageData.targets[idx].x/8;
                        temp.y=stageData.targets[idx].y/8;
                        temp.z=stageData.targets[idx].z/8;

                        backSprites[idx]=new FigureModel("/diamond.mbac", ballTexture, null, false);
                        backSprites[idx].setCenter(MainCanvas.centerX,MainCanvas.centerY);
                        backSprites[idx].setPerspectiveDegrees(game.nearClip,32767,70);
                        backSprites[idx].setOffsetX(temp.x);
                        backSprites[idx].setOffsetY(temp.y);
                        backSprites[idx].setOffsetZ(temp.z);

                        temp.y=temp.y+temp.y+700;
                        backEffects[idx] = new Vehicle( new Vector3D(stageData.targets[idx].x,stageData.targets[idx].y,stageData.targets[idx].z), range);
                        backFlags[idx] = true;
                        backDone[idx] = true;
                    }


                }
                catch(Exception ex){
                    System.out.println("Exception in LIves "+ex.toString());
                    game.statusText=" G10 "+ex.toString();

                }

                // The clock starts at the whole part of the par time; 45.5, for example, gives 45.
                minutes =(int)(goal);
                // Pause entries in order: entry i is handled by case i of the pause switch in
                // update, and each text comes from FileStore by id.
                labels = new String[6];
                for(int idx=0;idx<6;idx++){
                    if(idx==1){

                        labels[idx]=FileStore.getString(21);

                    }
                    else if(idx==2){

                        labels[idx]=FileStore.getString(85);

                    }else if(idx==0){

                        labels[idx]=FileStore.getString(idx+49);

                    }else if(idx==3){

                        labels[idx]=FileStore.getString(105);


                    }else if(idx==4){

                        labels[idx]=FileStore.getString(126);


                    } else{

                        labels[idx]=FileStore.getString(89);
                    }

                }
                pauseMenu= new MenuList(labels, null,FileStore.getString(23) , null, MainCanvas.screenHeight/3-8, 5, 3, null, null, false,10,15);
                pauseMenu.centered=true;

                // Without an intro the scene is placed at full scale now; otherwise refreshNodes
                // runs when the script ends or is skipped.
                if(levelValid==false){
                    refreshNodes(false);
                }
                MainCanvas.playTicks = 100;
                break;

            default:
                break;
        }
    }

	/**
	 * One frame of the level. While loading, it only runs one build stage. Otherwise input goes in
	 * order: pause menu, difficulty menu, name entry or level exit, then the exit screen. The fall
	 * respawn, death, and the script skip follow, then either normal play (levelValid false) or
	 * the scripted camera. Lifts, doors, crates and pads are placed after that, and the view and
	 * ball pose are refreshed last. Most menu branches return early, which skips the rest of the
	 * frame.
	 */
	public void update() {
		try {
			if (MainCanvas.playTicks < 101) {
				this.runStateMachine();
				// Keys pressed while loading are cleared every frame, so they do not act on the
				// first play frame.
				for (int i = 0; i < 20; i++) {
					this.game.keyStates[i] = false;
				}
				return;
			}
			// Back opens the pause menu only while the ball is playable: not already paused, under
			// 1000 ms in the goal, not on the exit screen, above minHeight - 12000, no replay, not
			// dead and no lift-out. readyFlag opens it alone, since the || is evaluated last.
			if (this.game.isKeyDown(MainCanvas.keyBack) && !this.paused2 && this.airTime < 1000 && !this.debugView
					&& this.playerPos.y >= this.game.level.minHeight - 12000 && !this.ended && !this.dead
					&& this.jetsEmitting <= 0 || this.readyFlag) {
				this.pauseMenu.reset();
				this.readyFlag = false;
				this.paused2 = true;
				// The sound entry's label follows pauseMenu.mode: 0 while sound is on, 1 while it
				// is off.
				if (this.game.soundOn) {
					this.pauseMenu.mode = 0;
				} else {
					this.pauseMenu.mode = 1;
				}
				if (this.game.easyMode && !this.game.mediumMode) {
					this.hintBox.stop();
					this.hintBox.close();
				}
				this.game.keyStates[MainCanvas.keyBack] = false;
			}
			// pause menu
			if (this.paused2 && !this.retired && this.playerPos.y >= this.game.level.minHeight - 13000
					&& this.airTime < 1000 && !this.dead) {
				boolean anyLightOn = false;
				for (int i = 0; i < this.game.level.liftCount; i++) {
					if (this.contactFlags[i]) {
						anyLightOn = true;
					}
				}
				// Entry 3, the replay, is passed to setSkipIndex unless the ball is settled.
				// Settled means not in the goal, no lift-out, grounded or in a lift stream or
				// blocked, and atRest. A settled ball gets an index past the end of the list.
				if (this.airTime <= 0 && this.jetsEmitting <= 0 && (this.ballBody.grounded || anyLightOn || this.ballBody.blocked)
						&& this.atRest) {
					this.pauseMenu.setSkipIndex(this.pauseMenu.items.length + 2);
				} else {
					this.pauseMenu.setSkipIndex(3);
				}
				// Up calls moveDown and down calls moveUp. Each clears its key and returns, so the
				// selection moves once per press.
				if (this.game.isKeyDown(MainCanvas.keyUp)) {
					this.pauseMenu.moveDown();
					this.game.keyStates[MainCanvas.keyUp] = false;
					return;
				}
				if (this.game.isKeyDown(MainCanvas.keyDown)) {
					this.pauseMenu.moveUp();
					this.game.keyStates[MainCanvas.keyDown] = false;
					return;
				}
				// Choosing an entry needs fire or the left soft key, and both are cleared before
				// acting.
				if (!this.game.isKeyDown(MainCanvas.keyFire) && !this.game.isKeyDown(MainCanvas.keySoftLeft)) {
					return;
				}
				this.game.keyStates[MainCanvas.keyFire] = false;
				this.game.keyStates[MainCanvas.keySoftLeft] = false;
				switch (this.pauseMenu.getSelected()) {
				// Resume: in easyMode without mediumMode the music is restarted with a new looping
				// player, and saveData(true) runs on every resume.
				case 0:
					this.paused2 = false;
					if (this.game.easyMode && !this.game.mediumMode) {
						this.game.stopSounds();
						this.hintBox = new template.MidiPlayer(this.game.musicPath);
						this.hintBox.setLoopCount(-1);
						this.hintBox.setPlaying(true);
						this.hintBox.play();
					}
					this.game.saveData(true);
					return;
				case 1:
					// The difficulty sub-menu starts from the current mode flags: easy gives 0,
					// medium 1, neither 2.
					if (this.game.easyMode) {
						this.game.difficultyIndex = 0;
					} else if (this.game.mediumMode) {
						this.game.difficultyIndex = 1;
					} else if (!this.game.easyMode && !this.game.mediumMode) {
						this.game.difficultyIndex = 2;
					}
					this.retired = true;
					this.game.rootMenu.reset();
					return;
				case 2:
					// The sound entry flips game.soundOn and the label mode together.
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
					this.ended = true;
					// ended is set before refreshNodes(true), whose marker rebuild reads it and
					// divides the snapshot by 8. The snapshot, the visibility flags and the route
					// are restored, so the replay shows everything along the script path.
					this.lightSource = new template.Camera3D(new Vector3D(0, 0, 500), new Vector3D(0, 0, -500),
							new Vector3D(0, 4096, 0));
					for (int i = 0; i < this.game.level.markerCount; i++) {
						this.ballStartPos[i].x = this.hudOverlay.segments[i].center.x;
						this.ballStartPos[i].y = this.hudOverlay.segments[i].center.y;
						this.ballStartPos[i].z = this.hudOverlay.segments[i].center.z;
						this.depthOrder[i] = this.hudOverlay.segments[i].count;
						this.depthValues[i] = this.hudOverlay.segments[i].timer;
						this.depthFlags[i] = this.hudOverlay.segments[i].active;
					}
					for (int i = 0; i < LevelLoader.objectCount; i++) {
						this.activeFlags[i] = true;
					}
					for (int i = 0; i < this.stageData.targetCount; i++) {
						this.backFlags[i] = true;
					}
					for (int i = 0; i < this.game.level.liftCount; i++) {
						this.fanSpinning[i] = true;
					}
					for (int i = 0; i < this.stageData.pointCount; i++) {
						this.actorFlags[i] = true;
					}
					String fileName = new String();
					try {
						fileName = "/" + "BSScript" + this.level + ".dat";
						this.routeTemplate = new template.BSplineCurve();
						this.routeTemplate.load(fileName);
					} catch (Exception e) {
						System.out.println("Exception Game : No Scripted File Found");
						this.levelValid = false;
						this.game.statusText = " G7 " + e.toString();
					}
					this.refreshNodes(true);
					this.levelValid = true;
					this.paused2 = false;
					return;
				}
				case 4:
					// Music menu: builds the five track names, starts the current track, and moves
					// game.state to 17.
					this.game.musicNames = new String[5];
					for (int i = 0; i < this.game.musicNames.length; i++) {
						this.game.musicNames[i] = FileStore.getString(i + 127);
					}
					this.game.activeMenu = new MenuList(this.game.musicNames, this.game.insideImage, FileStore.getString(24),
							"", 40, 5, 5, "/arrowUp.png", "/arrowDn.png", false, 5, 15);
					this.game.activeMenu.corner = this.game.textFieldImage;
					this.game.activeMenu.scrollBar = this.game.greenBall;
					this.game.activeMenu.scrollKnob = this.game.greenLight;
					this.game.activeMenu.scrollArrow = this.game.redLight;
					this.game.loadMusic();
					this.game.musicPending = true;
					this.game.activeMenu.setCursor(this.game.levelIndex);
					this.game.musicTracks[this.game.levelIndex].setPlaying(true);
					this.game.musicTracks[this.game.levelIndex].play();
					this.game.state = 17;
					return;
				case 5:
					// The last entry shows the exit screen handled by debugView below.
					this.paused2 = false;
					this.game.keyStates[MainCanvas.keyBack] = false;
					this.debugView = true;
					return;
				default:
					return;
				}
			}
			// Any frame that reaches here is not in a valid pause, so paused2 is dropped. For
			// example, a ball below minHeight - 13000 closes the menu.
			this.paused2 = false;
			// options menu
			if (this.retired) {
				if (this.game.isKeyDown(MainCanvas.keyUp)) {
					this.game.rootMenu.moveDown();
					this.game.keyStates[MainCanvas.keyUp] = false;
					this.game.keyStates[MainCanvas.keyFire] = false;
					this.game.keyStates[MainCanvas.keySoftLeft] = false;
				} else if (this.game.isKeyDown(MainCanvas.keyDown)) {
					this.game.rootMenu.moveUp();
					this.game.keyStates[MainCanvas.keyDown] = false;
					this.game.keyStates[MainCanvas.keyFire] = false;
					this.game.keyStates[MainCanvas.keySoftLeft] = false;
				}
				switch (this.game.rootMenu.getSelected()) {
				case 0:
					// Left and right cycle difficultyIndex through 0, 1 and 2 with wrap (0 and
					// left gives 2), and set easyMode and mediumMode to match.
					if (this.game.isKeyDown(MainCanvas.keyLeft)) {
						this.game.difficultyIndex--;
						if (this.game.difficultyIndex < 0) {
							this.game.difficultyIndex = 2;
						}
						if (this.game.difficultyIndex == 0) {
							this.game.mediumMode = false;
							this.game.easyMode = true;
						} else if (this.game.difficultyIndex == 1) {
							this.game.mediumMode = true;
							this.game.easyMode = false;
						} else if (this.game.difficultyIndex == 2) {
							this.game.mediumMode = false;
							this.game.easyMode = false;
						}
						this.game.keyStates[MainCanvas.keyLeft] = false;
						return;
					}
					if (this.game.isKeyDown(MainCanvas.keyRight)) {
						this.game.difficultyIndex++;
						if (this.game.difficultyIndex > 2) {
							this.game.difficultyIndex = 0;
						}
						if (this.game.difficultyIndex == 0) {
							this.game.mediumMode = false;
							this.game.easyMode = true;
						} else if (this.game.difficultyIndex == 1) {
							this.game.mediumMode = true;
							this.game.easyMode = false;
						} else if (this.game.difficultyIndex == 2) {
							this.game.mediumMode = false;
							this.game.easyMode = false;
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
					// The second entry returns to the pause menu.
					if (!this.game.isKeyDown(MainCanvas.keySoftLeft) && !this.game.isKeyDown(MainCanvas.keyFire)) {
						return;
					}
					this.retired = false;
					this.paused2 = true;
					this.game.keyStates[MainCanvas.keyFire] = false;
					this.game.keyStates[MainCanvas.keySoftLeft] = false;
					return;
				default:
					return;
				}
			}
			// the first key press of an attempt uses up a try
			if (!this.idleCounted && !this.paused2) {
				if (this.game.keyStates[MainCanvas.key2] || this.game.keyStates[MainCanvas.key4]
						|| this.game.keyStates[MainCanvas.key6] || this.game.keyStates[MainCanvas.key8]
						|| this.game.keyStates[MainCanvas.key5] || this.game.keyStates[MainCanvas.keyLeft]
						|| this.game.keyStates[MainCanvas.keyRight] || this.game.keyStates[MainCanvas.keyDown]
						|| this.game.keyStates[MainCanvas.keyUp] || this.game.keyStates[MainCanvas.keySoftLeft]) {
					this.idleCounted = true;
					this.minutes--;
				}
			}
			// Name entry runs once the lift-out is done (jetsEmitting 51) and menuOpen was set for
			// a better time.
			if (this.menuOpen && this.jetsEmitting > 50) {
				// high score name entry
				if (this.game.isKeyDown(MainCanvas.keyDown)) {
					// Down steps the selected letter back through A to Z with wrap: for 'A' (65),
					// (65 - 1 + 26 - 65) % 26 = 25 gives 'Z'. Up steps forward: 'Z' (90) gives (90
					// + 1 - 65) % 26 = 0, which is 'A'.
					this.game.playerName = this.game.playerName.substring(0, this.game.unusedIndex)
							+ (char) (65 + (this.game.playerName.charAt(this.game.unusedIndex) - 1 + 26 - 65) % 26)
							+ this.game.playerName.substring(this.game.unusedIndex + 1);
					this.game.keyStates[MainCanvas.keyDown] = false;
				} else if (this.game.isKeyDown(MainCanvas.keyUp)) {
					this.game.playerName = this.game.playerName.substring(0, this.game.unusedIndex)
							+ (char) (65 + (this.game.playerName.charAt(this.game.unusedIndex) + 1 - 65) % 26)
							+ this.game.playerName.substring(this.game.unusedIndex + 1);
					this.game.keyStates[MainCanvas.keyUp] = false;
				} else if (this.game.isKeyDown(MainCanvas.keyLeft)) {
					// The cursor moves over the four letters, 0 to 3, with wrap.
					this.game.unusedIndex--;
					if (this.game.unusedIndex < 0) {
						this.game.unusedIndex = 3;
					}
					this.game.keyStates[MainCanvas.keyLeft] = false;
				} else if (this.game.isKeyDown(MainCanvas.keyRight)) {
					this.game.unusedIndex++;
					if (this.game.unusedIndex > 3) {
						this.game.unusedIndex = 0;
					}
					this.game.keyStates[MainCanvas.keyRight] = false;
				} else if (this.game.isKeyDown(MainCanvas.keySoftLeft) || this.game.isKeyDown(MainCanvas.keyFire)) {
					this.game.keyStates[MainCanvas.keySoftLeft] = false;
					this.game.keyStates[MainCanvas.keyFire] = false;
					this.liftHeight = 0;
					this.liftOffset = 0;
					this.jetsEmitting = 0;
					this.game.saveData(false);
					this.release2();
					MainCanvas.playTicks = 0;
					float ratio = 0.0F;
					long finalScore = 0L;
					// ratio is the time used as a percent of goal, since score counts hundredths.
					// The tier (1 up to 50 percent, 2 up to 65, 3 above) is stored in the
					// hundred-thousands place above the time. Example: goal 60 and score 2500 give
					// 41.7 percent, so 102500 is saved.
					ratio = this.score / this.goal;
					if (ratio <= 50.0F) {
						finalScore = this.score + 100000L;
					} else if (ratio > 50.0F && ratio <= 65.0F) {
						finalScore = this.score + 200000L;
					} else if (ratio > 65.0F) {
						finalScore = this.score + 300000L;
					}
					// Score slots run on across worlds. Levels up to 7 keep their number, 11 to 17
					// use level - 3 (8 to 14), and 21 to 27 use level - 6 (15 to 21).
					if (this.level <= 7) {
						((HighScores) this.game.scenes[15]).saveScore(this.game.playerName, finalScore, this.level);
					} else if (this.level >= 11 && this.level <= 17) {
						((HighScores) this.game.scenes[15]).saveScore(this.game.playerName, finalScore, this.level - 3);
					} else if (this.level >= 21 && this.level <= 27) {
						((HighScores) this.game.scenes[15]).saveScore(this.game.playerName, finalScore, this.level - 6);
					}
					// Worlds are chained: after 7 comes 11 in world 1, and after 17 comes 21 in
					// world 2. 27 ends the game at state 8. Any other level builds level + 1 in
					// scene slot 3 and moves the level menu on.
					if (this.level == 7) {
						this.level = 11;
						this.game.scenes[3] = new CrateSimulator(this.game, this.level);
						MainCanvas.selectedWorld = 1;
						((LevelMenu) this.game.scenes[6]).selected = 7;
					} else if (this.level == 17) {
						this.level = 21;
						this.game.scenes[3] = new CrateSimulator(this.game, this.level);
						MainCanvas.selectedWorld = 2;
						((LevelMenu) this.game.scenes[6]).selected = 14;
					} else if (this.level == 27) {
						MainCanvas.playTicks = 0;
						this.game.saveData(true);
						this.game.state = 8;
					} else {
						this.game.scenes[3] = new CrateSimulator(this.game, this.level + 1);
						((LevelMenu) this.game.scenes[6]).selected++;
					}
					this.game.playerName = "AAAA";
					this.game.unusedIndex = 0;
					// For the next level, scoreTimer takes the stored record of the level now
					// selected in the menu; the loading screen reads it for its medal line.
					if (this.level != 27) {
						this.game.scoreTimer = ((LevelMenu) this.game.scenes[6]).times[((LevelMenu) this.game.scenes[6]).selected];
						return;
					}
					((LevelMenu) this.game.scenes[6]).selected = 0;
					return;
				}
			} else if (this.jetsEmitting > 50) {
				this.liftHeight = 0;
				this.liftOffset = 0;
				this.jetsEmitting = 0;
				this.game.saveData(false);
				this.release2();
				MainCanvas.playTicks = 0;
				if (this.level == 7) {
					this.level = 11;
					this.game.scenes[3] = new CrateSimulator(this.game, this.level);
					MainCanvas.selectedWorld = 1;
					((LevelMenu) this.game.scenes[6]).selected = 7;
				} else if (this.level == 17) {
					this.level = 21;
					this.game.scenes[3] = new CrateSimulator(this.game, this.level);
					MainCanvas.selectedWorld = 2;
					((LevelMenu) this.game.scenes[6]).selected = 14;
				} else if (this.level == 27) {
					MainCanvas.playTicks = 0;
					this.game.saveData(true);
					this.game.state = 8;
				} else {
					this.game.scenes[3] = new CrateSimulator(this.game, this.level + 1);
					((LevelMenu) this.game.scenes[6]).selected++;
				}
				this.game.playerName = "AAAA";
				this.game.unusedIndex = 0;
				if (this.level != 27) {
					this.game.scoreTimer = ((LevelMenu) this.game.scenes[6]).times[((LevelMenu) this.game.scenes[6]).selected];
					return;
				}
				((LevelMenu) this.game.scenes[6]).selected = 0;
				return;
			}
			// Exit screen: back returns to the pause menu with entry 5 selected, while fire frees
			// the level, saves, and goes to the main menu at state 2.
			if (this.debugView) {
				if (!this.game.isKeyDown(MainCanvas.keyFire) && !this.game.isKeyDown(MainCanvas.keySoftLeft)) {
					if (this.game.isKeyDown(MainCanvas.keyBack)) {
						this.game.keyStates[MainCanvas.keyBack] = false;
						this.debugView = false;
						this.paused2 = true;
						this.pauseMenu.setSelected(5);
					}
					return;
				}
				this.game.keyStates[MainCanvas.keyFire] = false;
				this.game.keyStates[MainCanvas.keySoftLeft] = false;
				this.release2();
				MainCanvas.playTicks = 0;
				this.game.saveData(true);
				this.game.mainMenu.reset();
				this.game.mainMenu.resetAnimation();
				this.game.state = 2;
				return;
			}
			// Below minHeight - 1000 while not grounded, the y velocity is multiplied by 20, and
			// ballBody.copy is then called with the velocity and a vector whose y is twice that,
			// so the fall speeds up sharply.
			if (!this.ballBody.grounded && this.playerPos.y < this.game.level.minHeight - 1000) {
				this.ballBody.velocity.y = this.ballBody.velocity.y * 20;
				this.ballBody.copy(this.ballBody.velocity, new Vector3D(this.ballBody.velocity.x, this.ballBody.velocity.y * 2, this.ballBody.velocity.z));
			}
			// the ball fell off the level: respawn at the nearest free start point
			if (this.playerPos.y < this.game.level.minHeight - 23000) {
				// Respawn begins once the ball is 23000 below minHeight.
				this.airTime = 0;
				this.inGoal = false;
				int nearest = 0;
				this.rewardGiven = false;
				// Finds the nearest start point by Manhattan distance to levelMesh.hitPoint; types
				// 5, 6 and 15 to 25 are never chosen. Type 14 objects move, so their tile model
				// offsets are measured instead of the stored positions.
				for (int i = 0; i < LevelLoader.objectCount; i++) {
					if (LevelLoader.objectTypes[i] >= 15 && LevelLoader.objectTypes[i] <= 25) {
						continue;
					}
					if (LevelLoader.objectTypes[i] != 5 && LevelLoader.objectTypes[i] != 6) {
						double distance = 0.0;
						if (LevelLoader.objectTypes[i] != 14) {
							int partial = Math.abs(LevelLoader.positions[i].x - this.levelMesh.hitPoint.x);
							partial = partial + Math.abs(LevelLoader.positions[i].y - this.levelMesh.hitPoint.y);
							distance = partial + Math.abs(LevelLoader.positions[i].z - this.levelMesh.hitPoint.z);
						} else {
							distance = Math.abs(this.game.tileModels[i].offsetX - this.levelMesh.hitPoint.x)
									+ Math.abs(this.game.tileModels[i].offsetY - this.levelMesh.hitPoint.y)
									+ Math.abs(this.game.tileModels[i].offsetZ - this.levelMesh.hitPoint.z);
						}
						if (distance < this.maxDistance) {
							this.maxDistance = distance;
							nearest = i;
						}
					}
				}
				// Level-specific overrides apply when the nearest point is a type-14 object. Level
				// 15 uses object 10 or 11 depending on which checkpoint actor is active. Level 16
				// uses object 7 once every checkpoint is active.
				if (this.level == 15) {
					if (LevelLoader.objectTypes[nearest] == 14) {
						if (this.stageData.actors[0].active) {
							nearest = 10;
						}
						if (this.stageData.actors[1].active) {
							nearest = 11;
						}
					}
				}
				if (this.level == 16) {
					boolean allActivated = true;
					if (LevelLoader.objectTypes[nearest] == 14) {
						for (int i = 0; i < this.game.level.checkpointCount; i++) {
							if (!this.stageData.actors[i].active) {
								allActivated = false;
							}
						}
						if (allActivated) {
							nearest = 7;
						}
					}
				}
				boolean blocked = false;
				// Walks nearest downward until it finds a type 0, 1 or 3 point with no lift origin
				// within 2000 and no touched type-0 lever in mode 1. It tries at most objectCount
				// indices.
				for (int i = 0; i < LevelLoader.objectCount; i++) {
					if (LevelLoader.objectTypes[nearest] == 0 || LevelLoader.objectTypes[nearest] == 1 || LevelLoader.objectTypes[nearest] == 3) {
						this.playerPos.x = LevelLoader.positions[nearest].x;
						this.playerPos.y = LevelLoader.positions[nearest].y;
						this.playerPos.z = LevelLoader.positions[nearest].z;
						for (int k = 0; k < this.game.level.liftCount; k++) {
							if (Math.abs(this.playerPos.x - this.game.level.lifts[k].origin.x)
									+ Math.abs(this.playerPos.y - this.game.level.lifts[k].origin.y)
									+ Math.abs(this.playerPos.z - this.game.level.lifts[k].origin.z) < 2000) {
								blocked = true;
							}
						}
						this.resolveStacking();
						for (int k = 0; k < this.game.level.leverCount; k++) {
							if (this.armedFlags[k] && this.game.level.levers[k].hitbox.type == 0 && this.mode == 1) {
								blocked = true;
							}
						}
						if (!blocked) {
							this.playerPos.x = LevelLoader.positions[nearest].x;
							this.playerPos.y = LevelLoader.positions[nearest].y;
							this.playerPos.z = LevelLoader.positions[nearest].z;
							break;
						}
						blocked = false;
					}
					nearest--;
				}
				// Level 24 lowers the respawn by 1000.
				if (this.level == 24) {
					this.playerPos.y -= 1000;
				}
				Vector3D origin = new Vector3D(0, 0, 0);
				Vector3D push = new Vector3D(150, 0, 150);
				// Levers within 1000 of the respawn point are pushed aside by (150, 0, 150),
				// except type-0 levers in mode 1.
				for (int i = 0; i < this.game.level.leverCount; i++) {
					double distance = 0.0;
					Vector3D crateCenter = this.game.level.levers[i].hitbox.position;
					if (Math.abs(crateCenter.x - this.playerPos.x) + Math.abs(crateCenter.y - this.playerPos.y)
							+ Math.abs(crateCenter.z - this.playerPos.z) < 1000.0
							&& (this.game.level.levers[i].hitbox.type != 0 || this.mode != 1)) {
						this.game.level.levers[i].body.push(push);
					}
				}
				// The ball reappears 2000 above the point and drops onto it.
				this.playerPos.y += 2000;
				origin = null;
				push = null;
				for (int i = 0; i < 20; i++) {
					this.game.keyStates[i] = false;
				}
				this.idleCounted = false;
				// A respawn costs one clock unit unless exactly one is left, and reaching 0 or
				// less ends the attempt. Example: 5 becomes 4, 1 stays 1, and 0 becomes -1 and
				// ends the attempt.
				if (this.minutes >= 2 || this.minutes < 1) {
					this.minutes--;
				}
				if (this.minutes <= 0) {
					this.minutes = 0;
					this.countdown = 0;
					this.dead = true;
				}
				this.ballBody.reset(this.playerPos);
				this.maxDistance = 5E06;
				// Sets up the camera glide. cameraTarget starts at the old camera spot, and
				// cameraVelocity is one fifteenth of the gap to the new one. Example: old x 10000
				// and new x 4000 give 400, so updateShake reaches 4000 after 15 frames.
				this.cameraTarget.x = this.position.x;
				this.cameraTarget.y = this.position.y;
				this.cameraTarget.z = this.position.z;
				this.cameraPos.x = this.playerPos.x + this.offsetX;
				this.cameraPos.y = this.playerPos.y + this.offsetY;
				this.cameraPos.z = this.playerPos.z + this.offsetZ;
				this.cameraVelocity.x = (this.cameraTarget.x - this.cameraPos.x) / this.cameraDamping;
				this.cameraVelocity.y = (this.cameraTarget.y - this.cameraPos.y) / this.cameraDamping;
				this.cameraVelocity.z = (this.cameraTarget.z - this.cameraPos.z) / this.cameraDamping;
				if (this.minutes > 2) {
					this.cameraFollowing = true;
				}
				this.falling = false;
				this.fallThreshold = -137;
				try {
					// The ball axis is reset to x and normalised to 4096.
					this.game.ballModels[this.mode].axis.x = 4096;
					this.game.ballModels[this.mode].axis.y = 0;
					this.game.ballModels[this.mode].axis.z = 0;
					this.normalizeScaled(this.game.ballModels[this.mode].axis, this.game.ballModels[this.mode].axis);
					this.normalizeScaled(this.cameraDir, this.cameraDir);
					this.atRest = true;
					if (activeCount > 0) {
						this.railTrack.reset();
					}
					this.cameraReset = false;
					// Every zone is restored: the tile goes back to its stored place and angle,
					// and flags, timers and linkOffsets are reset, so dropped tiles return for the
					// new try.
					for (int i = 0; i < LevelLoader.objectCount; i++) {
						for (int k = 0; k < this.game.level.zoneCount; k++) {
							this.linkOffsets[k].x = this.game.level.zonePositions[k].x;
							this.linkOffsets[k].y = this.game.level.zonePositions[k].y;
							this.linkOffsets[k].z = this.game.level.zonePositions[k].z;
							this.projectedFlags[k] = true;
							this.projectedIndex[k] = -1;
							this.game.level.zones[k].fired = false;
							this.game.level.zones[k].triggered = false;
							this.railTimers[k] = 0;
							if (i == this.game.level.zoneIndices[k]) {
								this.game.tileModels[i].setCenter(MainCanvas.centerX, MainCanvas.centerY);
								this.game.tileModels[i].setPerspectiveDegrees(128, 32767, 70);
								this.game.tileModels[i].setRotationX(0);
								this.game.tileModels[i].currentFrame = 0;
								if (LevelLoader.sizes[i].y != 0) {
									if (LevelLoader.sizes[i].y < 0) {
										this.game.tileModels[i].setRotationY(-LevelLoader.rotations[i]);
									} else {
										this.game.tileModels[i].setRotationY(LevelLoader.rotations[i]);
									}
								}
								this.game.tileModels[i].setOffsetX(LevelLoader.positions[i].x);
								this.game.tileModels[i].setOffsetY(LevelLoader.positions[i].y);
								this.game.tileModels[i].setOffsetZ(LevelLoader.positions[i].z);
								// This stores a reference, so switchStarts[k] and
								// LevelLoader.positions[i] become the same Vector3D and later writes to
								// one show in the other.
								this.game.level.zonePositions[k] = LevelLoader.positions[i];
							}
						}
					}
				} catch (Exception e) {
					System.out.println(" Exception in reset" + e);
					e.printStackTrace();
					this.game.statusText = " 10 " + e.toString();
				}
			}
			// Death waits for fire or the left soft key, then frees the level and shows state 19.
			if (this.dead) {
				if (this.game.easyMode && !this.game.mediumMode) {
					this.hintBox.stop();
				}
				if (!this.game.isKeyDown(MainCanvas.keyFire) && !this.game.isKeyDown(MainCanvas.keySoftLeft)) {
					return;
				}
				this.game.keyStates[MainCanvas.keyFire] = false;
				this.game.keyStates[MainCanvas.keySoftLeft] = false;
				this.release2();
				MainCanvas.playTicks = 0;
				this.game.state = 19;
				return;
			}
			// skip the level script, or leave the free camera
			if ((this.game.isKeyDown(MainCanvas.keyFire) || this.game.isKeyDown(MainCanvas.keySoftLeft))
					&& this.levelValid && !this.ended
					|| this.game.isKeyDown(MainCanvas.keyBack) && this.ended) {
				// Leaving the script drops the route, takes the segment snapshot unless this is
				// the replay, and lets refreshNodes(false) return the scene to full scale. Leaving
				// the replay goes back to the pause menu.
				this.levelValid = false;
				this.routeTemplate.clear();
				this.routeTemplate = null;
				this.scriptFrame = 0;
				this.game.keyStates[MainCanvas.keyFire] = false;
				this.game.keyStates[MainCanvas.keySoftLeft] = false;
				if (!this.ended) {
					for (int i = 0; i < this.game.level.markerCount; i++) {
						this.ballStartPos[i].x = this.hudOverlay.segments[i].center.x;
						this.ballStartPos[i].y = this.hudOverlay.segments[i].center.y;
						this.ballStartPos[i].z = this.hudOverlay.segments[i].center.z;
						this.depthOrder[i] = this.hudOverlay.segments[i].count;
						this.depthValues[i] = this.hudOverlay.segments[i].timer;
						this.depthFlags[i] = this.hudOverlay.segments[i].active;
					}
					this.hudVisible = false;
				}
				this.refreshNodes(false);
				if (this.ended) {
					this.lightSource.release();
					this.lightSource = null;
					this.paused2 = true;
					this.game.keyStates[MainCanvas.keyBack] = false;
				}
				this.ended = false;
				for (int i = 0; i < 20; i++) {
					this.game.keyStates[i] = false;
				}
			}
			// The back-buffer copy made when the script ends is dropped one frame later.
			if (this.captureRequested) {
				this.captureRequested = false;
				this.capturedImage = null;
			}
			if (!this.levelValid) {
				// bonusCount 0 is normal play. Otherwise the camera visit in updateCamera runs,
				// and fire skips to its last frame by setting 29, which the next increment turns
				// into 30.
				if (this.bonusCount == 0) {
					// Player input and heading run only when not over 1000 ms in the goal, not
					// dead, not gliding and no hint shown; once over 1000 ms in the goal the roll
					// is stopped.
					if (this.airTime < 1000 && !this.dead && !this.cameraFollowing && !this.gridVisible) {
						this.updateState();
						this.updateHeading();
					} else if (this.airTime > 1000) {
						this.rollAngle = 0;
						this.spin = 0;
					}
					// The clock runs only after the first key, outside the goal, without a hint,
					// and while above minHeight - 10000.
					if (!this.inGoal && !this.gridVisible && !this.dead && this.idleCounted
							&& this.playerPos.y >= this.game.level.minHeight - 10000) {
						this.updateTimer();
					}
					if (!this.cameraFollowing) {
						this.updateMovement();
					} else {
						this.updateShake();
					}
				} else {
					if (this.game.isKeyDown(MainCanvas.keyFire) || this.game.isKeyDown(MainCanvas.keySoftLeft)) {
						this.game.keyStates[MainCanvas.keyFire] = false;
						this.game.keyStates[MainCanvas.keySoftLeft] = false;
						this.bonusCount = 29;
					}
					this.updateCamera();
				}
				// updateCollision recomputes which objects, lifts, diamonds and points are in view
				// before anything later uses those flags.
				this.updateCollision();
				if (this.dead) {
					return;
				}
				// Lift boxes push the ball upward by computeLift.
				if (this.level == 22) {
					for (int i = 0; i < 3; i++) {
						if (this.aimTargets[i].intersectsBox(this.ballBounds)) {
							this.ballBody.push(this.aimTargets[i].computeLift(this.ballBounds, this.ballBody.velocity.y));
						}
					}
				} else if ((this.level == 24 || this.level == 6) && this.aimTargets[0].intersectsBox(this.ballBounds)) {
					this.ballBody.push(this.aimTargets[0].computeLift(this.ballBounds, this.ballBody.velocity.y));
				}
				// falling latches when the ball drops faster than fallThreshold with no support.
				// On landing, bobVertical raises the ball 700, 350 and 150 over three grounded
				// frames, and falling clears when frameTick returns to 0.
				if (this.ballBody.velocity.y < this.fallThreshold && !this.ballBody.airborne && !this.ballBounds.finished
						&& !this.ballBody.grounded && !this.ballBody.blocked && !this.falling) {
					this.falling = true;
				}
				if (this.ballBody.grounded && this.falling) {
					this.bobVertical();
					if (this.frameTick == 0) {
						this.falling = false;
						this.fallHandled = false;
					}
				}
				// Rolling on a slope scrolls the background by the camera's move shifted right by
				// 5, with the sign set by facing. Example: deltaX 320 at angle 1024 moves it 10
				// pixels left.
				if (this.ballBody.onSlope && this.bonusCount == 0) {
					if (this.angle == 1024 && !this.tailOn) {
						this.cameraYaw += -this.deltaX >> 5;
					} else if (this.angle == 3072 && !this.tailOn) {
						this.cameraYaw += this.deltaX >> 5;
					} else if (this.angle == 2048 && !this.tailOn) {
						this.cameraYaw += -this.deltaZ >> 5;
					} else if ((this.angle == 4096 || this.angle == 0) && !this.tailOn) {
						this.cameraYaw += this.deltaZ >> 5;
					}
				}
				// crumbling switch tiles
				try {
					for (int i = 0; i < this.game.level.zoneCount; i++) {
						if (this.projectedFlags[i]) {
							// projectedIndex starts the contact clock at 1 on first touch, then
							// adds the frame time capped at 50 ms (25 on levels 26 and 27), two
							// thirds of it when airborne. The tile triggers past 650 in mode 0 or
							// 850 in mode 1, at once in mode 0 when falling faster than -100, and
							// always at 1500. Example: mode 1 with 40 ms frames passes 850 on the
							// 22nd frame (1 + 22 * 40 = 881).
							if (this.game.level.zones[i].checkBounds(this.ballBounds) && this.projectedIndex[i] < 0) {
								this.projectedIndex[i] = 1;
							}
							if (this.projectedIndex[i] > 0 && this.projectedIndex[i] < 1500) {
								int rate = 0;
								if (this.game.deltaMillis > 50) {
									rate = 50;
								} else {
									rate = this.game.deltaMillis;
								}
								if (this.level == 26 || this.level == 27) {
									rate = 25;
								}
								if (this.ballBody.airborne) {
									this.projectedIndex[i] += rate * 2 / 3;
								} else {
									this.projectedIndex[i] += rate;
								}
								if (this.mode == 0 && this.ballBody.velocity.y < -100) {
									// The sound plays only on the frame that first triggers the
									// zone, and only in mediumMode.
									if (!this.game.level.zones[i].triggered && this.game.mediumMode) {
										this.game.sounds[5].setPlaying(true);
										this.game.sounds[5].play();
										this.game.sounds[5].setPlaying(false);
									}
									this.game.level.zones[i].markTriggered();
								}
								if (this.mode == 0 && this.projectedIndex[i] > 650 || this.mode == 1 && this.projectedIndex[i] > 850) {
									if (!this.game.level.zones[i].triggered && this.game.mediumMode) {
										this.game.sounds[5].setPlaying(true);
										this.game.sounds[5].play();
										this.game.sounds[5].setPlaying(false);
									}
									this.game.level.zones[i].markTriggered();
								}
							} else if (this.projectedIndex[i] >= 1500) {
								this.game.level.zones[i].markTriggered();
								this.falling = false;
							}
						}
					}
					// active and atRest take the result for the first matching zone and break.
					// With no match they end true, and with no zones they keep their old values.
					for (int i = 0; i < this.game.level.zoneCount; i++) {
						if (this.game.level.zones[i].checkTrigger(this.ballBounds) && this.game.level.zones[i].triggered) {
							this.active = false;
							break;
						}
						this.active = true;
					}
					for (int i = 0; i < this.game.level.zoneCount; i++) {
						if (this.game.level.zones[i].checkBounds(this.ballBounds) && this.game.level.zones[i].triggered) {
							this.atRest = false;
							break;
						}
						this.atRest = true;
					}
					if (this.game.level.zoneCount > 0) {
						this.updateDescent();
					}
				} catch (Exception e) {
					System.out.println("Rot detection" + e.toString());
					this.game.statusText = " 7 " + e.toString();
				}
				// Hint boxes exist only in world 0 levels below 8. With sound on, entering one
				// opens its text and ends this frame; with sound off the box is just disabled.
				if (MainCanvas.selectedWorld == 0 && this.level < 8 && !this.paused2 && !this.hintsDisabled) {
					for (int i = 0; i < this.stageData.boxCount; i++) {
						if (this.stageData.boxEnabled[i] && this.stageData.boxes[i].intersectsBox(this.ballBounds)) {
							if (this.game.soundOn && !this.hintsDisabled) {
								this.gridVisible = true;
								this.onKey(i);
								return;
							}
							this.stageData.boxEnabled[i] = false;
							this.gridVisible = false;
							return;
						}
					}
				}
				// crates and pads pushed out of the goal
				for (int i = 0; i < this.game.level.leverCount; i++) {
					if (this.visibleFlags[i] && this.ballCollider.intersectsBox(this.game.level.levers[i].hitbox)) {
						// A lever in the goal is pushed along its main horizontal direction by 20
						// plus a third of its velocity, unless it is being lifted (impulse.y 10 or
						// more). Example: velocity (-90, 0, 30) gives push (-50, 0, 10).
						Vector3D push = new Vector3D(0, 0, 0);
						int pushX = 20;
						int pushZ = 20;
						if (Math.abs(this.game.level.levers[i].body.velocity.x) > Math.abs(this.game.level.levers[i].body.velocity.z)) {
							if (this.game.level.levers[i].body.velocity.x > 0) {
								pushZ = 0;
							} else {
								pushZ = 0;
								pushX = -20;
							}
						} else if (this.game.level.levers[i].body.velocity.z > 0) {
							pushX = 0;
						} else {
							pushX = 0;
							pushZ = -20;
						}
						push.x = this.game.level.levers[i].body.velocity.x / 3 + pushX;
						push.z = this.game.level.levers[i].body.velocity.z / 3 + pushZ;
						if (this.game.level.levers[i].body.impulse.y < 10) {
							this.game.level.levers[i].body.push(push);
						}
						push = null;
					}
				}
				// Switches in the goal are pushed by the same rule.
				for (int i = 0; i < this.game.level.switchCount; i++) {
					if (this.crateActive[i] && this.ballCollider.intersectsBox(this.game.level.switches[i].hitbox)) {
						Vector3D push = new Vector3D(0, 0, 0);
						int pushX = 20;
						int pushZ = 20;
						if (Math.abs(this.game.level.switches[i].body.velocity.x) > Math.abs(this.game.level.switches[i].body.velocity.z)) {
							if (this.game.level.switches[i].body.velocity.x > 0) {
								pushZ = 0;
							} else {
								pushZ = 0;
								pushX = -20;
							}
						} else if (this.game.level.switches[i].body.velocity.z > 0) {
							pushX = 0;
						} else {
							pushX = 0;
							pushZ = -20;
						}
						push.x = this.game.level.switches[i].body.velocity.x / 3 + pushX;
						push.z = this.game.level.switches[i].body.velocity.z / 3 + pushZ;
						if (this.game.level.switches[i].body.impulse.y < 10) {
							this.game.level.switches[i].body.push(push);
						}
						push = null;
					}
				}
				// ball inside the goal: center it on the goal model
				if (this.ballCollider.intersectsBox(this.ballBounds)) {
					// firstHit is re-armed on the first frame of contact, so the goal sound can
					// play again.
					if (this.airTime == 0) {
						this.firstHit = true;
					}
					// Time in the goal accumulates, and after 2000 ms the ball is stopped.
					this.airTime += this.game.deltaMillis;
					if (this.airTime > 2000) {
						this.goalTimedOut = true;
					}
					if (this.airTime > 2000) {
						this.ballBody.setActive(false);
					}
					this.inGoal = true;
					this.animFrame = (int) this.goal - this.minutes;
					// Until the first confirm, the ball is drawn toward the goal tile on each axis
					// by a tenth of the gap plus 1; for example, a gap of 95 moves 10, leaving 85.
					// It stops once the x and z gaps reach 0.
					if (!this.launchLocked && (this.alignDx != 0 || this.alignDz != 0)) {
						this.alignDx = Math.abs(this.game.tileModels[this.game.level.playerStartIndex].offsetX - this.playerPos.x);
						this.alignDy = Math.abs(this.game.tileModels[this.game.level.playerStartIndex].offsetY - this.playerPos.y);
						this.alignDz = Math.abs(this.game.tileModels[this.game.level.playerStartIndex].offsetZ - this.playerPos.z);
						if (this.alignDx > 0) {
							this.playerPos.x = this.playerPos.x
									+ (this.game.tileModels[this.game.level.playerStartIndex].offsetX < this.playerPos.x ? -1 : 1) * (this.alignDx / 10 + 1);
						}
						if (this.alignDy > 0) {
							this.playerPos.y = this.playerPos.y
									+ (this.game.tileModels[this.game.level.playerStartIndex].offsetY < this.playerPos.y ? -1 : 1) * (this.alignDy / 10 + 1);
						}
						if (this.alignDz > 0) {
							this.playerPos.z = this.playerPos.z
									+ (this.game.tileModels[this.game.level.playerStartIndex].offsetZ < this.playerPos.z ? -1 : 1) * (this.alignDz / 10 + 1);
						}
						this.ballBody.setPosition(this.playerPos);
					}
					// Seated in the goal, the ball stops and music stops in easyMode. The goal
					// sound plays on the first seated frame, and goalCounter counts seated frames,
					// restarting from 0 on that frame in mediumMode.
					if (this.alignDx == 0 && this.alignDz == 0) {
						this.ballBody.setActive(false);
						this.rollAngle = 0;
						this.spin = 0;
						this.game.ballModels[this.mode].yaw = 0;
						if (this.game.easyMode && !this.game.mediumMode) {
							this.hintBox.stop();
						}
						if (this.game.easyMode && this.firstHit) {
							this.game.sounds[4].setPlaying(true);
							this.game.sounds[4].play();
							this.game.sounds[4].setPlaying(false);
						}
						this.airTime += this.game.deltaMillis;
						if (this.game.mediumMode && this.firstHit) {
							this.game.sounds[4].setPlaying(true);
							this.game.sounds[4].play();
							this.game.sounds[4].setPlaying(false);
							this.goalCounter = 0;
						}
						this.firstHit = false;
						this.goalCounter++;
					}
				} else {
					// Outside the goal the ball box is 560 per side, and baseDirection follows
					// direction.
					this.airTime = 0;
					this.ballBounds.setSize(new Vector3D(560, 560, 560));
					this.baseDirection = direction;
				}
				// the ball sits in the goal: confirm and raise the lift
				if (this.alignDx == 0 && this.alignDz == 0) {
					// The first confirm locks centering and jumps the result panel to its last
					// stage. Once the medal is shown, another confirm starts the lift-out.
					if (this.game.isKeyDown(MainCanvas.keyFire) || this.game.isKeyDown(MainCanvas.keySoftLeft)) {
						if (!this.liftStarted) {
							this.liftHeight = this.game.level.playerStart.y;
							this.launchLocked = true;
							this.game.keyStates[MainCanvas.keyFire] = false;
							this.game.keyStates[MainCanvas.keySoftLeft] = false;
							if (this.cursorY != 4) {
								this.cursorY = 4;
							} else if (this.medalShown) {
								this.liftStarted = true;
							}
						}
					}
					// Slides the result text: stage 0 moves it right 30 per frame, and stage 1
					// moves the second line left.
					if (this.cursorY == 0) {
						this.cachedSlotCount += 30;
					} else if (this.cursorY == 1) {
						this.cachedSlotCount -= 30;
					}
					// The lift runs only while direction still equals the value captured on the
					// last frame the ball was outside the goal, the player has confirmed twice,
					// and goalCounter has passed 1.
					if (this.liftStarted && direction == this.baseDirection && this.medalShown && this.goalCounter > 1) {
						// Lift-out: on frame n (0 to 49) the ball, goal tile, beam and jet rise by
						// n * 10, so the whole lift rises 10 * (0 + 1 + ... + 49) = 12250.
						// Switches that have been falling at least 100 ms ride along.
						if (this.jetsEmitting == 0) {
							this.buttonG.start();
						}
						if (this.jetsEmitting < 50) {
							this.liftHeight += this.jetsEmitting * 10;
							this.liftOffset = this.jetsEmitting * 10;
							Vector3D offset = new Vector3D(0, 0, 0);
							for (int i = 0; i < this.game.level.switchCount; i++) {
								if (this.holdTimes[i] >= 100) {
									offset.x = this.game.level.switches[i].body.position.x;
									offset.y = this.game.level.switches[i].body.position.y;
									offset.z = this.game.level.switches[i].body.position.z;
									offset.y += this.jetsEmitting * 10;
									this.game.level.switches[i].body.position.x = offset.x;
									this.game.level.switches[i].body.position.y = offset.y;
									this.game.level.switches[i].body.position.z = offset.z;
									this.game.tileModels[this.game.level.switchIndices[i]].setOffsetY(this.liftHeight);
								}
							}
							offset = null;
							// playerPos is taken from the body, raised, and written back, so the
							// physics body rises with the models.
							this.playerPos = this.ballBody.getPosition();
							this.playerPos.y += this.jetsEmitting * 10;
							this.ballBody.setPosition(this.playerPos);
							this.game.ballModels[this.mode].setOffsetY(this.liftHeight);
							this.game.tileModels[this.game.level.playerStartIndex].setOffsetY(this.liftHeight);
							this.buttonG.setOffsetY(this.liftHeight - 1400);
							this.beamModel.setOffsetY(this.liftHeight);
							this.jetsEmitting++;
						} else {
							// At frame 50 the time is scored. The name entry opens only when the
							// time is within goal and below the stored record in scoreTimer %
							// 100000. jetsEmitting 51 ends the level on the next frame.
							this.game.keyStates[MainCanvas.key7] = false;
							this.game.keyStates[MainCanvas.key3] = false;
							this.score = (this.animFrame - 1) * 100;
							this.score += (long) (100 - this.countdown);
							if (this.score <= this.goal * 100.0F) {
								this.menuOpen = this.score < this.game.scoreTimer % 100000L;
							} else {
								this.menuOpen = false;
							}
							this.jetsEmitting = 51;
						}
					} else if (this.controlMode != 2) {
						this.game.keyStates[MainCanvas.key3] = true;
					} else {
						this.game.keyStates[MainCanvas.key7] = true;
					}
					// After the lift-out is requested, the same key stays held while direction
					// differs from baseDirection, so the camera keeps turning a quarter at a time
					// until it matches again.
					if (this.liftStarted && direction != this.baseDirection) {
						if (this.controlMode != 2) {
							this.game.keyStates[MainCanvas.key3] = true;
						} else {
							this.game.keyStates[MainCanvas.key7] = true;
						}
					}
				}
				try {
					// Per-frame interaction order: crate contacts, crate sync and roll, lift
					// streams, checkpoints, point boxes, spawn repellers, diamonds, goal lane,
					// launchpads, then drift decay. Each step runs only when its objects exist.
					if (this.game.level.leverCount > 0 || this.game.level.switchCount > 0) {
						this.resolveStacking();
						this.updateCrates();
						if (this.game.level.leverCount > 0) {
							this.rotateCrates();
						}
						if (this.game.level.switchCount > 0) {
							this.updateAngles();
						}
					}
					if (this.game.level.liftCount > 0) {
						this.applyForces();
					}
					if (this.game.level.checkpointCount > 0) {
						this.updateTriggers();
					}
					if (this.stageData.pointCount > 0) {
						this.applyBonuses();
					}
					if (this.stageData.spawnCount > 0) {
						this.applyTriggers();
					}
					if (this.stageData.targetCount > 0) {
						this.checkHits();
					}
					this.applyCollision();
					if (this.game.level.launchpadCount > 0) {
						this.updateSwitches();
					}
					this.reduceOffsets();
					// a crate or pad fell off: reset them at the next checkpoint
					if (this.crateFell || this.padFell) {
						// A fallen crate or pad is restored when the ball enters any checkpoint
						// box. Fallen levers move back to leverPositions with wide set from
						// leverStates, fallen switches move back to switchPositions keeping their
						// wide flag, and particles burst at the box.
						for (int i = 0; i < this.game.level.boxCount; i++) {
							this.checkpointHit = this.game.level.boxes[i].checkBounds(this.ballBounds);
							if (this.checkpointHit) {
								if (this.game.mediumMode) {
									this.game.sounds[10].setPlaying(true);
									this.game.sounds[10].play();
									this.game.sounds[10].setPlaying(false);
								}
								this.animClose.selectTexture(false);
								this.animClose.emit(this.game.level.boxes[i].position);
								this.animHit.selectTexture(false);
								this.animHit.emit(this.game.level.boxes[i].position);
								this.animDone.selectTexture(false);
								this.animDone.emit(this.game.level.boxes[i].position);
								for (int k = 0; k < this.game.level.leverCount; k++) {
									if (!this.visibleFlags[k]) {
										this.game.tileModels[this.game.level.leverIndices[k]].yaw = 0;
										if (this.game.level.leverStates[k] == 0) {
											this.game.level.levers[k].moveTo(this.game.level.leverPositions[k]);
											this.game.level.levers[k].setWide(false);
										} else if (this.game.level.leverStates[k] == 1) {
											this.game.level.levers[k].moveTo(this.game.level.leverPositions[k]);
											this.game.level.levers[k].setWide(true);
										}
										this.visibleFlags[k] = true;
										this.checkpointHit = false;
									}
								}
								this.crateFell = false;
								for (int k = 0; k < this.game.level.switchCount; k++) {
									if (!this.crateActive[k]) {
										this.angles[k] = 0;
										this.bumpCounts[k] = 0;
										if (this.game.level.switches[k].wide) {
											this.game.level.switches[k].moveTo(this.game.level.switchPositions[k]);
											this.game.level.switches[k].setWide(true);
										} else if (!this.game.level.switches[k].wide) {
											this.game.level.switches[k].moveTo(this.game.level.switchPositions[k]);
											this.game.level.switches[k].setWide(false);
										}
										this.crateActive[k] = true;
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
			} else if (this.scriptFrame < this.routeTemplate.sampleCount) {
				if (!this.ended) {
					this.camera.setTranslationX((int) this.routeTemplate.curveX[this.scriptFrame]);
					this.camera.setTranslationY((int) this.routeTemplate.curveY[this.scriptFrame]);
					this.camera.setTranslationZ((int) this.routeTemplate.curveZ[this.scriptFrame]);
					this.camera.setRotationXDegrees(this.routeTemplate.tangentX[this.scriptFrame]);
					this.camera.setRotationZDegrees(this.routeTemplate.tangentZ[this.scriptFrame]);
					this.camera.setRotationYDegrees(this.routeTemplate.tangentY[this.scriptFrame]);
					this.scriptFrame++;
					Display.getDisplay(this.game.midlet).flashBacklight(200);
				} else {
					this.lightSource.setTranslationX((int) this.routeTemplate.curveX[this.scriptFrame]);
					this.lightSource.setTranslationY((int) this.routeTemplate.curveY[this.scriptFrame]);
					this.lightSource.setTranslationZ((int) this.routeTemplate.curveZ[this.scriptFrame]);
					this.lightSource.setRotationXDegrees(this.routeTemplate.tangentX[this.scriptFrame]);
					this.lightSource.setRotationZDegrees(this.routeTemplate.tangentZ[this.scriptFrame]);
					this.lightSource.setRotationYDegrees(this.routeTemplate.tangentY[this.scriptFrame]);
					if (this.game.keyStates[MainCanvas.keyDown]) {
						if (this.scriptFrame == this.routeTemplate.sampleCount - 1) {
							this.scriptFrame = 0;
						} else {
							this.scriptFrame++;
						}
					}
					if (this.game.keyStates[MainCanvas.keyUp]) {
						this.scriptFrame--;
						if (this.scriptFrame < 0) {
							this.scriptFrame = this.routeTemplate.sampleCount - 1;
						}
					}
				}
			} else {
				// Script finished: the back buffer is copied, the segment snapshot is taken, the
				// scene returns to full scale, and the start banner begins.
				this.capturedImage = Image.createImage(this.game.backBuffer);
				this.captureRequested = true;
				this.levelValid = false;
				this.routeTemplate.clear();
				this.routeTemplate = null;
				this.scriptFrame = 0;
				this.hudVisible = false;
				for (int i = 0; i < this.game.level.markerCount; i++) {
					this.ballStartPos[i].x = this.hudOverlay.segments[i].center.x;
					this.ballStartPos[i].y = this.hudOverlay.segments[i].center.y;
					this.ballStartPos[i].z = this.hudOverlay.segments[i].center.z;
					this.depthOrder[i] = this.hudOverlay.segments[i].count;
					this.depthValues[i] = this.hudOverlay.segments[i].timer;
					this.depthFlags[i] = this.hudOverlay.segments[i].active;
				}
				this.refreshNodes(false);
			}
			if (this.stageData.paused) {
				// While stageData.paused is set, lift stageData.phase is switched on at count 0
				// and off at 40, and at 80 the count restarts, so one cycle lasts 81 frames.
				if (this.clipTop == 0) {
					this.game.level.lifts[this.stageData.phase].setActive(true);
				} else if (this.clipTop == 40) {
					this.game.level.lifts[this.stageData.phase].setActive(false);
				} else if (this.clipTop == 80) {
					this.clipTop = -1;
				}
				this.clipTop++;
			}
			if (!this.hudVisible) {
				// The start banner moves 8 pixels left per frame. Once it passes 0 the HUD
				// returns, cachedSlotCount parks at -80 for the result slide, and cursorY restarts
				// at 0.
				this.cachedSlotCount -= 8;
				if (this.cachedSlotCount < 0) {
					this.hudVisible = true;
					this.hintIcon = null;
					this.cachedSlotCount = -80;
					this.cursorY = 0;
				}
			}
			if (this.autoCamera) {
				// The same 81-frame cycle switches lifts 0 and 2 against lifts 1 and 3.
				if (this.buttonStep == 0) {
					this.game.level.lifts[0].setActive(true);
					this.game.level.lifts[2].setActive(true);
					this.game.level.lifts[1].setActive(false);
					this.game.level.lifts[3].setActive(false);
				} else if (this.buttonStep == 40) {
					this.game.level.lifts[0].setActive(false);
					this.game.level.lifts[2].setActive(false);
					this.game.level.lifts[1].setActive(true);
					this.game.level.lifts[3].setActive(true);
				} else if (this.buttonStep == 80) {
					this.buttonStep = -1;
				}
				this.buttonStep++;
			}
			// Jets follow their lift's active state; lifts without an emitter are skipped.
			for (int i = 0; i < this.game.level.liftCount; i++) {
				if (this.jetEmitters[i] == null) {
					continue;
				}
				if (this.game.level.lifts[i].getActive()) {
					this.jetEmitters[i].start();
				} else {
					this.jetEmitters[i].stop();
				}
			}
			if (MainCanvas.frameRate >= 0) {
				this.speedScale = 1.0F / MainCanvas.frameRate;
			}
			// Segments advance by deltaMillis * 24 per update, then ride and push through
			// updateActors. They stay frozen while paused or in the replay.
			if (this.game.level.markerCount > 0 && !this.ended && !this.paused2) {
				this.hudOverlay.update(this.game.deltaMillis * 24, this.ballBounds);
				this.updateActors();
			}
			try {
				if (this.railTrack != null) {
					this.railTrack.updateOnRail(this.ballBody, this.forwardMoving, this.bumped, this.sideMoving, this.boosting, this);
				}
				int shadowIndex = 0;
				// Door tiles and their shadow models follow each door's current position: divided
				// by 8 in the scaled scene, and at full scale in play with the tile 100 lower and
				// the shadow 140 lower.
				if (this.game.level.doorCount > 0) {
					if (!this.levelValid) {
						this.updateDoors();
					}
					if (this.levelValid) {
						for (int i = 0; i < this.game.level.doorCount; i++) {
							this.game.tileModels[this.game.level.doorIndices[i]].setOffsetX(this.game.level.doors[i].current.x / 8);
							this.game.tileModels[this.game.level.doorIndices[i]].setOffsetY(this.game.level.doors[i].current.y / 8);
							this.game.tileModels[this.game.level.doorIndices[i]].setOffsetZ(this.game.level.doors[i].current.z / 8);
							this.ballShadows[shadowIndex].setOffsetX(this.game.level.doors[i].current.x / 8);
							this.ballShadows[shadowIndex].setOffsetY(this.game.level.doors[i].current.y / 8);
							this.ballShadows[shadowIndex].setOffsetZ(this.game.level.doors[i].current.z / 8);
							shadowIndex++;
						}
					} else {
						for (int i = 0; i < this.game.level.doorCount; i++) {
							this.game.tileModels[this.game.level.doorIndices[i]].setOffsetX(this.game.level.doors[i].current.x);
							this.game.tileModels[this.game.level.doorIndices[i]].setOffsetY(this.game.level.doors[i].current.y - 100);
							this.game.tileModels[this.game.level.doorIndices[i]].setOffsetZ(this.game.level.doors[i].current.z);
							this.ballShadows[shadowIndex].setOffsetX(this.game.level.doors[i].current.x);
							this.ballShadows[shadowIndex].setOffsetY(this.game.level.doors[i].current.y - 140);
							this.ballShadows[shadowIndex].setOffsetZ(this.game.level.doors[i].current.z);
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
				// Up to three keyed doors open in sequence, at steps 0, 7 and 14, after which
				// locked clears; with only two keys it clears after the second.
				if (this.stageData.locked) {
					switch (this.doorStep) {
					case 0:
						this.game.level.doors[this.stageData.keys[0]].activate();
						break;
					case 7:
						this.game.level.doors[this.stageData.keys[1]].activate();
						if (this.stageData.keys.length < 3) {
							this.stageData.locked = false;
						}
						break;
					case 14:
						this.game.level.doors[this.stageData.keys[2]].activate();
						this.stageData.locked = false;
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
				// Doors run at normal speed in the scaled scene and at one and a half times in
				// play, so 40 ms frames advance them 60 ms.
				if (this.levelValid && !this.ended) {
					for (int i = 0; i < this.game.level.doorCount; i++) {
						this.game.level.doors[i].update(this.game.deltaMillis);
					}
				} else if (!this.ended) {
					for (int i = 0; i < this.game.level.doorCount; i++) {
						this.game.level.doors[i].update(this.game.deltaMillis * 3 / 2);
					}
				}
			}
			this.ballBounds.setPosition(this.ballBody.getPosition());
			// Ball model height above the body: 700 when blocked, 1000 otherwise in play, 0 in the
			// scaled scene.
			if (this.ballBody.blocked) {
				this.heightOffset = 700;
			} else if (this.levelValid) {
				this.heightOffset = 0;
			} else if (this.alignDx == 0 && this.alignDz == 0) {
				this.heightOffset = 1000;
			} else {
				this.heightOffset = 1000;
			}
			if (this.levelValid) {
				// In the scaled scene the ball is drawn at 1/8. Outside the replay it alternates
				// between 129 and 121 above the body each frame while spinning 5 per frame.
				this.game.ballModels[this.mode].setOffsetX(this.ballBody.getPosition().x / 8);
				if (!this.ended) {
					if (this.firstHit) {
						this.game.ballModels[this.mode].setOffsetY(this.ballBody.getPosition().y / 8 + 129);
					} else {
						this.game.ballModels[this.mode].setOffsetY(this.ballBody.getPosition().y / 8 + 121);
					}
					this.firstHit = !this.firstHit;
					this.spin += 5;
					this.game.ballModels[this.mode].setRotationX(-this.spin);
					this.game.ballModels[this.mode].setRotationY(-this.spin);
				} else {
					this.game.ballModels[this.mode].setOffsetY(this.ballBody.getPosition().y / 8 + 50);
				}
				this.game.ballModels[this.mode].setOffsetZ(this.ballBody.getPosition().z / 8);
			} else {
				this.game.ballModels[this.mode].setOffsetX(this.ballBody.getPosition().x);
				this.game.ballModels[this.mode].setOffsetY(this.ballBody.getPosition().y + this.heightOffset);
				this.game.ballModels[this.mode].setOffsetZ(this.ballBody.getPosition().z);
			}
			if (this.ballBody.grounded) {
				this.groundY = this.game.ballModels[this.mode].offsetY;
			}
			// The ball's axis and yaw are refreshed only while it has spent at most 1000 ms in the
			// goal.
			if (this.airTime <= 1000) {
				this.normalizeScaled(this.cameraDir, this.cameraDir);
				this.normalizeScaled(this.game.ballModels[this.mode].axis, this.game.ballModels[this.mode].axis);
				// On level 21, an airborne ball that has been out of ground state for 200 to 350
				// ms is stopped.
				if (!this.ballBody.isGroundState()) {
					this.boostTime += this.game.deltaMillis;
				} else if (this.boostTime > 350) {
					this.boostTime = 0;
				}
				if (this.boostTime > 200 && this.boostTime < 350 && this.ballBody.airborne && this.level == 21) {
					this.ballBody.setActive(false);
					this.spin = 0;
					this.boostTime = 0;
				}
				// The ball faces cameraDir. Its yaw is rollAngle - spin whenever the body is
				// active, or airborne and inactive, whatever its horizontal speed. It is 0 during
				// a camera visit and in every other case.
				if (this.length(this.cameraDir) != 0) {
					this.copyVector(this.game.ballModels[this.mode].axis, this.cameraDir);
					if (this.bonusCount != 0) {
						this.game.ballModels[this.mode].yaw = 0;
					} else if (this.ballBody.isActive()
							&& Math.sqrt(this.ballBody.velocity.x * this.ballBody.velocity.x + this.ballBody.velocity.z * this.ballBody.velocity.z) != 21.0) {
						this.game.ballModels[this.mode].yaw = this.rollAngle - this.spin;
					} else if (this.ballBody.airborne && !this.ballBody.isActive()) {
						this.game.ballModels[this.mode].yaw = this.rollAngle - this.spin;
					} else if (Math.sqrt(this.ballBody.velocity.x * this.ballBody.velocity.x + this.ballBody.velocity.z * this.ballBody.velocity.z) == 21.0
							&& this.ballBody.isActive()) {
						this.game.ballModels[this.mode].yaw = this.rollAngle - this.spin;
					} else {
						this.game.ballModels[this.mode].yaw = 0;
					}
				}
			}
			// Switch models take their normalised facing as axis and, until they have been falling
			// 1000 ms, the roll change since the last updateAngles as yaw.
			for (int i = 0; i < this.game.level.switchCount; i++) {
				this.normalizeScaled(this.anchors[i], this.anchors[i]);
				this.normalizeScaled(this.game.tileModels[this.game.level.switchIndices[i]].axis, this.game.tileModels[this.game.level.switchIndices[i]].axis);
				this.copyVector(this.game.tileModels[this.game.level.switchIndices[i]].axis, this.anchors[i]);
				if (this.holdTimes[i] < 1000) {
					this.game.tileModels[this.game.level.switchIndices[i]].yaw = this.angles[i] - this.bumpCounts[i];
				}
				if (this.crateActive[i]) {
					if (this.levelValid) {
						this.game.tileModels[this.game.level.switchIndices[i]].setOffsetX(this.game.level.switches[i].body.position.x / 8);
						this.game.tileModels[this.game.level.switchIndices[i]].setOffsetY(this.game.level.switches[i].body.position.y / 8 + 60);
						this.game.tileModels[this.game.level.switchIndices[i]].setOffsetZ(this.game.level.switches[i].body.position.z / 8);
					} else {
						this.game.tileModels[this.game.level.switchIndices[i]].setOffsetX(this.game.level.switches[i].body.position.x);
						this.game.tileModels[this.game.level.switchIndices[i]].setOffsetY(this.game.level.switches[i].body.position.y + 1000);
						this.game.tileModels[this.game.level.switchIndices[i]].setOffsetZ(this.game.level.switches[i].body.position.z);
					}
					// An active switch body can be integrated twice in a frame. The first call
					// happens outside a camera visit. The second happens when the switch is above
					// minHeight and moving sideways or dropping faster than -30, or when it is
					// below minHeight.
					Vector3D velocity = new Vector3D(0, 0, 0);
					velocity = this.game.level.switches[i].body.velocity;
					int horizontalSpeed = velocity.x * velocity.x + velocity.z * velocity.z;
					if (this.game.level.switches[i].body.isActive() && !this.ended && this.bonusCount == 0) {
						this.levelMesh.integrate(this.game, this.game.level.switches[i].body, this.game.deltaMillis, true);
					}
					if (this.game.level.switches[i].body.position.y > this.game.level.minHeight && !this.ended
							&& this.game.level.switches[i].body.isActive()) {
						if (horizontalSpeed > 0) {
							this.levelMesh.integrate(this.game, this.game.level.switches[i].body, this.game.deltaMillis, true);
						} else if (velocity.y < -30) {
							this.levelMesh.integrate(this.game, this.game.level.switches[i].body, this.game.deltaMillis, true);
						}
					} else if (!this.ended && this.game.level.switches[i].body.isActive()) {
						this.levelMesh.integrate(this.game, this.game.level.switches[i].body, this.game.deltaMillis, true);
					}
				}
				// A switch 10000 below minHeight sets padFell for the checkpoint-box reset.
				if (this.game.level.switches[i].body.position.y <= this.game.level.minHeight - 10000) {
					this.padFell = true;
				}
			}
			// Visible levers follow their bodies the same way and stand upright on the y axis.
			// They can likewise be integrated twice per frame, and their first integration does
			// not wait for a camera visit.
			for (int i = 0; i < this.game.level.leverCount; i++) {
				if (this.visibleFlags[i]) {
					if (this.levelValid) {
						this.game.tileModels[this.game.level.leverIndices[i]].setOffsetX(this.game.level.levers[i].body.position.x / 8);
						this.game.tileModels[this.game.level.leverIndices[i]].setOffsetY(this.game.level.levers[i].body.position.y / 8 + 100);
						this.game.tileModels[this.game.level.leverIndices[i]].setOffsetZ(this.game.level.levers[i].body.position.z / 8);
					} else {
						this.game.tileModels[this.game.level.leverIndices[i]].setOffsetX(this.game.level.levers[i].body.position.x);
						this.game.tileModels[this.game.level.leverIndices[i]].setOffsetY(this.game.level.levers[i].body.position.y + 1300);
						this.game.tileModels[this.game.level.leverIndices[i]].setOffsetZ(this.game.level.levers[i].body.position.z);
					}
					this.game.tileModels[this.game.level.leverIndices[i]].axis.x = 0;
					this.game.tileModels[this.game.level.leverIndices[i]].axis.y = 4096;
					this.game.tileModels[this.game.level.leverIndices[i]].axis.z = 0;
					Vector3D velocity = new Vector3D(0, 0, 0);
					velocity = this.game.level.levers[i].body.velocity;
					int horizontalSpeed = velocity.x * velocity.x + velocity.z * velocity.z;
					if (this.game.level.levers[i].body.isActive() && !this.ended) {
						this.levelMesh.integrate(this.game, this.game.level.levers[i].body, this.game.deltaMillis, true);
					}
					if (this.game.level.levers[i].body.position.y > this.game.level.minHeight && !this.ended) {
						if (horizontalSpeed > 0) {
							this.levelMesh.integrate(this.game, this.game.level.levers[i].body, this.game.deltaMillis, true);
						} else if (velocity.y < -30) {
							this.levelMesh.integrate(this.game, this.game.level.levers[i].body, this.game.deltaMillis, true);
						}
					} else if (!this.ended) {
						this.levelMesh.integrate(this.game, this.game.level.levers[i].body, this.game.deltaMillis, true);
					}
				}
				// A lever more than 10000 below minHeight sets crateFell.
				if (this.game.level.levers[i].body.position.y < this.game.level.minHeight - 10000) {
					this.crateFell = true;
				}
			}
		} catch (OutOfMemoryError e) {
			System.out.println("Out if memory in Update" + e.toString());
			this.game.statusText = " OOM " + e.toString();
		}
		// The view comes from the replay camera during the replay and from the play camera
		// otherwise.
		if (!this.ended) {
			this.camera.updateView();
			this.affine.set(this.camera.view);
		} else {
			this.lightSource.updateView();
			this.affine.set(this.lightSource.view);
		}
		try {
			this.game.ballModels[this.mode].setPerspectiveDegrees(this.ballLight, 32767, 70);
			if (this.levelValid) {
				this.game.ballModels[this.mode].updateAnimatedPose(this.affine, 0L, this.levelValid);
			} else {
				this.game.ballModels[this.mode].updateYawPose(this.affine, 0L);
			}
		} catch (Exception e) {
			System.out.println("Exception in Ball Rotation" + e.toString());
			this.game.statusText = " 13 " + e.toString();
		}
		if (this.game.isKeyDown(MainCanvas.keyFire) && !this.levelValid) {
			this.game.keyStates[MainCanvas.keyFire] = false;
		}
		// Ball physics run only in play, outside a camera visit and the respawn glide, with atRest
		// handed to the integrator.
		if (this.ballBody.isActive() && !this.levelValid && this.bonusCount == 0 && !this.cameraFollowing) {
			this.levelMesh.integrate(this.game, this.ballBody, this.game.deltaMillis, this.atRest);
		}
		// Shadow position: at the ball's 1/8 position in the scaled scene. In play it sits under
		// the ball model at height levelMesh.collisionCount + 700.
		if (this.levelValid) {
			this.cellCursor.setOffsetX(this.ballBody.getPosition().x / 8);
			this.cellCursor.setOffsetY(this.ballBody.getPosition().y / 8 + 50);
			this.cellCursor.setOffsetZ(this.ballBody.getPosition().z / 8);
		} else {
			this.cellCursor.setOffsetX(this.game.ballModels[this.mode].offsetX);
			this.cellCursor.setOffsetY(this.levelMesh.collisionCount + 700);
			this.cellCursor.setOffsetZ(this.game.ballModels[this.mode].offsetZ);
		}
	}

	/**
	 * Draws one frame, and the first matching screen wins: loading, dead, exit screen, name entry.
	 * Otherwise it draws the 3D scene followed by the start banner, result panel, prompts, HUD,
	 * bonus icon, and the pause, difficulty or hint panel. paint also moves playTicks from 100 to
	 * 103 and advances several HUD animations, so loading finishes only through it.
	 */
	public void paint(Graphics g)
	{
		// loading screen
		if (MainCanvas.playTicks < 101) {

			g.drawImage(this.titleImage, 0, 0, 20);

			if (MainCanvas.playTicks < 100) {

				g.drawImage(this.progressFrameImage, MainCanvas.centerX - MainCanvas.screenWidth / 4 - 6,
						MainCanvas.screenHeight - 27, 20);
				FileStore.drawText(FileStore.getString(98),
						MainCanvas.centerX - FileStore.measureSmall(FileStore.getString(98)) / 2,
						MainCanvas.screenHeight - 43, 1, g);

			}
			// The loading light steps 11 pixels per frame over six positions, 0 to 55.
			this.animOffset += 11;
			if (this.animOffset == 66)
				this.animOffset = 0;

			g.setColor(255, 255, 0);

			String tempStr1 = " ";

			// Level number within the world: level 13 in world 1, for example, shows #3.
			switch (MainCanvas.selectedWorld) {
				case 0:
					this.levelNo = this.level;
					tempStr1 = FileStore.getString(this.levelNo + 9);
					break;
				case 1:
					this.levelNo = this.level - 10;
					tempStr1 = FileStore.getString(this.levelNo + 105);
					break;
				case 2:
					this.levelNo = this.level - 20;
					tempStr1 = FileStore.getString(this.levelNo + 115);
					break;
			}

			FileStore.drawText(FileStore.getString(55) + " #" + this.levelNo,
					MainCanvas.centerX
							- FileStore.measureSmall(FileStore.getString(55) + " #" + this.levelNo) / 2,
					15, 1, g);

			FileStore.drawText(tempStr1,
					MainCanvas.centerX - FileStore.measureSmall(tempStr1) / 2, 30,
					1, g);

			FileStore.drawText(FileStore.getString(92) + " : " + this.goal,
					MainCanvas.centerX - FileStore.measureSmall(FileStore.getString(92) + " : " + this.goal)
							/ 2,
					50, 1, g);

			// Medal line: if the stored record's time equals the par time, the bronze medal with
			// goal is shown. Otherwise the tier digit of scoreTimer, its hundred-thousands, picks
			// gold with half of goal for tiers 1 and 2, or silver with 0.65 of goal for tier 3.
			if (this.game.scoreTimer % 100000L / 100L == this.goal) {

				FileStore.drawText(FileStore.getString(104),
						MainCanvas.centerX - FileStore.measureSmall(FileStore.getString(104))
								/ 2,
						73, 1, g);
				g.drawImage(this.game.bronzeImage, 40, 90, 20);
				FileStore.drawText("  " + (int) this.goal, 70, 93,
						1, g);
			} else {

				int medalTier = (int) (this.game.scoreTimer / 100000L);
				if (medalTier != 1)
					FileStore.drawText(FileStore.getString(104),
							MainCanvas.centerX - FileStore.measureSmall(FileStore.getString(104))
									/ 2,
							73, 1, g);

				switch (medalTier) {
					case 1:
					case 2:
						g.drawImage(this.game.goldImage, 40, 90, 20);
						FileStore.drawText("  " + (int) (this.goal * 0.5), 70, 93, 1, g);
						break;
					case 3:
						g.drawImage(this.game.silverImage, 40, 90, 20);
						FileStore.drawText("  " + (int) (this.goal * 0.65), 70, 93,
								1, g);
						break;
				}

			}

			g.drawImage(this.progressFrameImage, MainCanvas.centerX - MainCanvas.screenWidth / 4 - 6, MainCanvas.screenHeight - 27, 20);
			g.drawImage(this.loadingLight, MainCanvas.centerX - MainCanvas.screenWidth / 4 + 4 + (this.animOffset - 2), MainCanvas.screenHeight - 17, 20);
			g.setColor(255, 0, 0);
			// The red progress line is 75 * playTicks / 100 pixels wide, so stage 60 gives 45.
			g.fillRoundRect(MainCanvas.centerX - MainCanvas.screenWidth / 4 - 5, MainCanvas.screenHeight - 23, 75 * MainCanvas.playTicks / 100, 2, 7, 7);
			if (MainCanvas.playTicks == 100) {

				// At 100 the prompt blinks every 10 frames and keys are cleared each frame; only
				// keyHeld moves on to 101.
				if (this.game.renderer3D != null) {
					this.game.menuFrame++;
					if (this.game.menuFrame % 10 == 0) {
						this.game.blinkOn = !this.game.blinkOn;
					}
					for (int i = 0; i < this.game.keyStates.length; i++) {

						this.game.keyStates[i] = false;
					}
					if (this.game.keyHeld) {
						this.game.keyHeld = false;
						for (int i = 0; i < this.game.keyStates.length; i++) {

							this.game.keyStates[i] = false;
						}
						MainCanvas.playTicks = 101;
					}

					if (this.game.blinkOn) {
						String lines[] = FileStore.wrapText(FileStore.getString(59), 26);
						if (lines.length > 1) {

							FileStore.drawText(lines[0],
									MainCanvas.centerX - FileStore.measureSmall(lines[0]) / 2,
									MainCanvas.screenHeight - 38
											- 20,
									1, g);
							FileStore.drawText(lines[1],
									MainCanvas.centerX - FileStore.measureSmall(lines[1]) / 2,
									MainCanvas.screenHeight - 38,
									1, g);
							lines[0] = null;
							lines[1] = null;
						} else {
							FileStore.drawText(lines[0],
									MainCanvas.centerX - FileStore.measureSmall(lines[0]) / 2,
									MainCanvas.screenHeight - 43,
									1, g);
							lines[0] = null;
						}
						lines = null;
					}

				}

				this.game.repaint();

			}
			// 101 drops the loading images and moves to 102, which the end of paint turns into 103
			// after starting the music.
			if (MainCanvas.playTicks == 101) {

				this.loadingLight = null;
				this.titleImage = null;
				this.progressFrameImage = null;

				MainCanvas.playTicks = 102;

			}

			return;
		}

		// Dead screen: a zero time, the message, and the prompt.
		if (this.dead) {
			g.drawImage(this.hudGreenImage, 0, 0, 20);
			g.drawImage(this.blinkImage, 3, 2, 20);

			FileStore.drawText(" 0.00", 7, 8, 1, g);

			String flightLines[] = FileStore.wrapText(FileStore.getString(94), 7);
			FileStore.drawText(flightLines[0],
					MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(flightLines[0])) / 2,
					MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 + 8, 2, g);
			FileStore.drawText(flightLines[1],
					MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(flightLines[1])) / 2 - 2,
					MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 + 32, 2, g);

			FileStore.drawText(FileStore.getString(60),
					5, MainCanvas.screenHeight - FileStore.charHeight - 6, 1, g);
			flightLines[0] = null;
			flightLines[1] = null;
			return;
		}

		// Exit screen drawn over the backdrop, with its two soft-key labels.
		if (this.debugView) {

			this.game.drawBackdrop(g);
			FileStore.drawText(FileStore.getString(99),
					MainCanvas.screenWidth / 3 + 5 - FileStore.measureSmall(FileStore.getString(99)) / 2,
					MainCanvas.centerY, 1, g);

			FileStore.drawText(FileStore.getString(52), 3, 148, 1, g);
			FileStore.drawText(FileStore.getString(53),
					MainCanvas.screenWidth - FileStore.measureSmall(FileStore.getString(53)) - 45, 148,
					1, g);
			return;
		}

		// Name entry screen: two wrapped message blocks, then the four letters.
		if (this.menuOpen) {

			this.game.drawBackdrop(g);

			FileStore.drawText(FileStore.getString(57),
					MainCanvas.screenWidth / 3 + 5 - FileStore.measureSmall(FileStore.getString(57)) /
							2,
					32, 1, g);
			String mainMenuLines[] = FileStore.wrapText(FileStore.getString(133), 15);
			if (mainMenuLines.length > 1) {

				FileStore.drawText(mainMenuLines[0],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[0])) / 2 + 5,
						50, 1, g);
				FileStore.drawText(mainMenuLines[1],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[1])) / 2 + 5,
						65, 1, g);
				mainMenuLines[0] = null;
				mainMenuLines[1] = null;
			} else {
				FileStore.drawText(mainMenuLines[0],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[0])) / 2 + 5,
						57, 1, g);
				mainMenuLines[0] = null;
			}
			mainMenuLines = FileStore.wrapText(FileStore.getString(58), 15);
			if (mainMenuLines.length > 1) {

				FileStore.drawText(mainMenuLines[0],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[0])) / 2 + 5,
						85, 1, g);
				FileStore.drawText(mainMenuLines[1],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[1])) / 2 + 5,
						100, 1, g);
				mainMenuLines[0] = null;
				mainMenuLines[1] = null;
			} else {
				FileStore.drawText(mainMenuLines[0],
						MainCanvas.screenWidth / 3 -
								FileStore.measureSmall(FileStore.translate(mainMenuLines[0])) / 2 + 5,
						92, 1, g);
				mainMenuLines[0] = null;
			}
			// player name entry with blinking cursor under the selected letter
			try {
				// The letter row starts at (screenWidth - width of MMMM + 8) / 3 - 8 and steps by
				// the width of M plus 2. The selected letter gets a blinking mark below it.
				int i = (FileStore.screenWidth - FileStore.measureSmall("MMMM") + 8) / 3;
				i -= 8;
				int k = 120;
				for (int l = 0; l < 4; l++) {
					if (this.game.unusedIndex == l) {

						this.game.menuFrame++;
						if (this.game.menuFrame % 10 == 0) {
							this.game.blinkOn = !this.game.blinkOn;
						}
						if (this.game.blinkOn) {
							FileStore.drawText("}", i + l * (FileStore.measureSmall("M") + 2) - 2, k + 5, 1, g);
						}
						FileStore.drawText("" + this.game.playerName.charAt(l),
								i + l * (FileStore.measureSmall("M") + 2), k, 1, g);
					} else {
						FileStore.drawText("" + this.game.playerName.charAt(l),
								i + l * (FileStore.measureSmall("M") + 2), k, 1, g);
					}
				}

			} catch (Exception e) {
				System.out.println("MMMMMMMM" + e.toString());
			}

			FileStore.drawText(FileStore.getString(60), 3, 148, 1, g);
			return;
		}

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		// scrolling background, drawn twice to wrap around
		if (this.cameraYaw % MainCanvas.screenWidth >= 0) {

			// Java's % keeps the sign, so a negative remainder needs the second copy to the right
			// and a positive one to the left. Example: width 176 and yaw -50 draw at -50 and at
			// -50 plus the image width.
			g.drawImage(this.bgImage, this.cameraYaw % MainCanvas.screenWidth, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.bgImage, this.cameraYaw % MainCanvas.screenWidth - this.bgImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(this.bgImage, this.cameraYaw % MainCanvas.screenWidth, 0, Graphics.TOP | Graphics.LEFT);
			g.drawImage(this.bgImage, this.cameraYaw % MainCanvas.screenWidth + this.bgImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
		}

		// The goal tile and diamonds turn 2 degrees per drawn frame.
		this.spinAngle = (this.spinAngle + 2) % 360;
		this.game.renderer3D.bind(g);
		try {

			if (!this.cameraFollowing) {
				this.game.ballModels[this.mode].render(this.game.renderer3D, 0, 0, this.game.effect);
			}

			// Fallen crates are hidden here, levers at 10000 and switches at 15000 below
			// minHeight, and their object flags are cleared too.
			for (int i = 0; i < this.game.level.leverCount; i++) {
				if (this.game.level.levers[i].body.position.y < this.game.level.minHeight - 10000) {
					this.visibleFlags[i] = false;
					this.activeFlags[this.game.level.leverIndices[i]] = false;

				}
			}

			for (int i = 0; i < this.game.level.switchCount; i++) {
				if (this.game.level.switches[i].body.position.y < this.game.level.minHeight - 15000) {
					this.crateActive[i] = false;
					this.activeFlags[this.game.level.switchIndices[i]] = false;

				}
			}

			// Per object: dropped zone tiles are hidden, and door objects draw their two models.
			// Checkpoint objects draw the shared active model or their own inactive model, then
			// clear their flag so the plain tile is skipped, unless the checkpoint was passed and
			// is in view.
			for (int i = 0; i < LevelLoader.objectCount; i++) {

				int j;
				for (j = 0; j < this.game.level.zoneCount; j++) {
					if (i == this.game.level.zoneIndices[j] && !this.projectedFlags[j]) {
						this.activeFlags[i] = false;
					}
				}

				for (j = 0; j < this.game.level.doorCount; j++)
				{
					if (i == this.game.level.doorIndices[j] && this.activeFlags[i])
					{
						this.ballShadows[j].updateAnimatedPose(this.affine, 0L, this.levelValid);
						this.backNodes[j].updateAnimatedPose(this.affine, 0L, this.levelValid);

						this.ballShadows[j].render(this.game.renderer3D, 0, 0, this.game.effect);
						this.backNodes[j].render(this.game.renderer3D, 0, 0, this.game.effect);
					}
				}

				for (j = 0; j < this.game.level.checkpointCount; j++) {
					if (i == this.game.level.checkpointIndices[j] && (!this.barrierPassed[j] || this.activeFlags[i])) {
						if (this.barrierPassed[j] && this.activeFlags[i]) {
							this.activeFlags[i] = true;
							break;
						}
						if (this.stageData.actors[j].active && this.activeFlags[i] && !this.levelValid) {

							this.anchorCell.updateAnimatedPose(this.affine, 0L, this.levelValid);
							this.anchorCell.render(this.game.renderer3D, 0, 0, this.game.effect);
						} else if (this.stageData.actors[j].active && this.levelValid) {

							this.anchorCell.updateAnimatedPose(this.affine, 0L, this.levelValid);
							this.anchorCell.render(this.game.renderer3D, 0, 0, this.game.effect);
						}
						if (!this.levelValid && this.activeFlags[i] && !this.stageData.actors[j].active) {
							this.cellsG[j].updateAnimatedPose(this.affine, 0L, this.levelValid);
							this.cellsG[j].render(this.game.renderer3D, 0, 0, this.game.effect);
						} else if (this.levelValid && !this.stageData.actors[j].active) {
							this.cellsG[j].updateAnimatedPose(this.affine, 0L, this.levelValid);
							this.cellsG[j].render(this.game.renderer3D, 0, 0, this.game.effect);
						}
						this.activeFlags[i] = false;
					}
				}

				// The goal tile spins except while paused or in the replay.
				if (i == this.game.level.playerStartIndex && !this.paused2 && !this.ended) {
					this.game.tileModels[i].setRotationY(this.spinAngle);
				}
				if (this.activeFlags[i]) {

					// Levers (21, 22) and switches (16, 17) use their rotating or yaw poses in
					// play and the animated pose in the scaled scene.
					if (LevelLoader.objectTypes[i] == 21 || LevelLoader.objectTypes[i] == 22) {
						if (this.levelValid) {
							this.game.tileModels[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
						} else {
							this.game.tileModels[i].updateRotatingPose(this.affine, 0L);
						}
					} else if (LevelLoader.objectTypes[i] == 16 || LevelLoader.objectTypes[i] == 17) {
						if (this.levelValid) {
							this.game.tileModels[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
						} else {
							this.game.tileModels[i].updateYawPose(this.affine, 0L);
						}
					} else {
						this.game.tileModels[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
					}
					this.game.tileModels[i].render(this.game.renderer3D, 0, 0, this.game.effect);

				}
			}

			// Shadow, drawn when the ball moves and is not in a triggered zone. It lies flat in
			// the air; otherwise it tilts 30 degrees by the sign of spare about z, or of pending
			// about x. It is scaled by |frame| after a jump or while not grounded, hidden on
			// slopes, and drawn unlit.
			if (this.ballBody.moving && this.active) {

				if (!this.ballBody.isGroundState() && !this.ballBody.jumping) {

					this.cellCursor.setRotationZ(0);
					this.cellCursor.setRotationX(0);
				} else if (this.ballBody.spare != 0) {
					if (this.ballBody.spare > 0)
						this.cellCursor.setRotationZ(30);
					else
						this.cellCursor.setRotationZ(-30);
				} else if (this.ballBody.pending > 0)
					this.cellCursor.setRotationX(30);
				else
					this.cellCursor.setRotationX(-30);
				if (this.cameraLocked || !this.ballBody.grounded) {

					this.cellCursor.updateScaledPose(this.affine, this.levelValid, Math.abs(this.ballBody.frame));
				} else {

					this.cellCursor.updateScaledPose(this.affine, this.levelValid, 0);
				}
				this.game.effect.setLight(null);
				if (!this.ballBody.onSlope) {

					this.cellCursor.render(this.game.renderer3D, 0, 0, this.game.effect);
				}
			}

			// The beam is drawn unlit, and only while the goal tile is in view.
			this.game.effect.setLight(null);

			this.beamModel.updateAnimatedPose(this.affine, 0L, this.levelValid);
			if (this.activeFlags[this.game.level.playerStartIndex]) {
				this.beamModel.render(this.game.renderer3D, 0, 0, this.game.effect);
			}

			this.game.effect.setLight(this.game.light);

			// Barriers of a stage point draw only while the point is in view.
			for (int i = 0; i < this.stageData.pointCount; i++) {
				if (this.actorFlags[i]) {

					this.barrierFront[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
					this.barrierBack[i].updateAnimatedPose(this.affine, 0L, this.levelValid);

					this.barrierFront[i].render(this.game.renderer3D, 0, 0, this.game.effect);
					this.barrierBack[i].render(this.game.renderer3D, 0, 0, this.game.effect);
				}
			}

			// active lifts alternate between two models each frame
			for (int i = 0; i < this.game.level.liftCount; i++)
			{
				if ((this.game.level.lifts[i].getActive()) && (!this.paused2))
				{
					// fanSpinning flips on every frame, so an active, unpaused lift shows fan1Models
					// and fan2Models on alternate frames. A lift with liftVisible false draws
					// nothing.
					if (!this.cellFlags[i] && this.fanSpinning[i])
					{

						this.fan1Models[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
						this.fan1Models[i].render(this.game.renderer3D, 0, 0, this.game.effect);

						this.cellFlags[i] = true;

						// Particle rotation in degrees from the orbit angle is (angle - 1024) *
						// 360 / 4096 % 360, so 3072 gives 180. It is 0 when facing 0 with no turn
						// running.
						if (this.jetEmitters[i] == null) {
							// a jet without an emitter draws no particles
						} else if ((direction == 0) && (this.bulletSpeed == -1)) {
							this.jetEmitters[i].render(0, this.levelValid, this.paused2, this.affine,
									this.game.renderer3D, this.game.effect);
						} else {
							this.jetEmitters[i].render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
									this.affine, this.game.renderer3D, this.game.effect);
						}
					}
					else if (this.fanSpinning[i]) {
						this.fan2Models[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
						this.fan2Models[i].render(this.game.renderer3D, 0, 0, this.game.effect);

						this.cellFlags[i] = false;
						if (this.jetEmitters[i] == null) {
							// a jet without an emitter draws no particles
						} else if ((direction == 0) && (this.bulletSpeed == -1)) {
							this.jetEmitters[i].render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
									this.game.effect);
						} else {
							this.jetEmitters[i].render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
									this.affine, this.game.renderer3D, this.game.effect);
						}
					}

				}
				else if (this.fanSpinning[i]) {
					// Inactive lifts, and all lifts while paused, show only fan2Models, yet
					// fan1Models still gets its pose updated.
					this.fan2Models[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
					this.fan1Models[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
					this.fan2Models[i].render(this.game.renderer3D, 0, 0, this.game.effect);
				}

			}

			// The lift-out jet draws only once the lift is rising.
			if (this.liftOffset > 0) {
				if ((direction == 0) && (this.bulletSpeed == -1)) {
					this.buttonG.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
							this.game.effect);
				} else {
					this.buttonG.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
							this.affine, this.game.renderer3D, this.game.effect);
				}
			}

			// Diamonds draw while in view and not yet collected.
			for (int i = 0; i < this.stageData.targetCount; i++) {
				if (this.backFlags[i] && this.backDone[i]) {
					this.backSprites[i].setRotationY(this.spinAngle);
					this.backSprites[i].updateAnimatedPose(this.affine, 0L, this.levelValid);
					this.backSprites[i].render(this.game.renderer3D, 0, 0, this.game.effect);
				}
			}

			if ((direction == 0) && (this.bulletSpeed == -1)) {
				this.buttonA.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
				this.buttonB.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
				this.animOpen.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
				this.animClose.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
				this.animHit.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
				this.animDone.render(0, this.levelValid, this.paused2, this.affine, this.game.renderer3D,
						this.game.effect);
			} else {
				this.buttonA.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
				this.buttonB.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
				this.animOpen.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
				this.animClose.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
				this.animHit.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
				this.animDone.render((this.angle - 1024) * 360 / 4096 % 360, this.levelValid, this.paused2,
						this.affine, this.game.renderer3D, this.game.effect);
			}
		} catch (Exception e) {
			System.out.println("Exception in Render loop ");
			this.game.statusText = " 15 " + e.toString();
			e.printStackTrace();
		}

		// flush then release ends the 3D pass before the 2D overlays.
		this.game.renderer3D.flush();
		this.game.renderer3D.release(g);

		// Start banner: the text is right-aligned at cachedSlotCount with the hint icon after it.
		if (!this.hudVisible && !this.paused2 && !this.retired) {
			this.finished = true;

			FileStore.drawText(FileStore.getString(22),
					this.cachedSlotCount - FileStore.measureLarge(FileStore.getString(22)),
					MainCanvas.centerY, 2, g);
			g.drawImage(this.hintIcon, this.cachedSlotCount + 3, MainCanvas.centerY + 1, 20);
		} else {
			this.finished = false;
		}
		// Result panel after 2500 ms in the goal. Its text is picked separately for level 27, for
		// levels 7 and 17, and for the other levels.
		if (this.airTime > AIR_TIME_HUD_HIDE_THRESHOLD) {
			String seekLines[];
			if (this.level != 7 && this.level != 17) {
				if (this.level == 27) {
					seekLines = FileStore.wrapText(FileStore.getString(100), 13);
				} else {
					seekLines = FileStore.wrapText(FileStore.getString(54), 13);
				}
			} else {
				seekLines = FileStore.wrapText(FileStore.getString(56), 13);
			}

			// Rows 75 to screenHeight - 36 are backed once the count-up stage is reached.
			if (!this.hideSummary && this.cursorY >= 2) {
				for (int i = 75; i < MainCanvas.screenHeight - 35; i++) {

					g.drawRGB(this.bgPixels, 0, MainCanvas.screenWidth, 0, i, MainCanvas.screenWidth, 1, true);

				}
			}

			// the result text slides in line by line
			if (!this.hideSummary) {

				if (this.cursorY == 0) {
					FileStore.drawText(seekLines[0],
							this.cachedSlotCount - FileStore.measureLarge(FileStore.translate(seekLines[0])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 - 15, 2, g);
					if (this.cachedSlotCount > MainCanvas.centerX) {
						if (seekLines.length == 1) {

							this.cursorY = 2;
						} else {
							this.cursorY = 1;
							this.cachedSlotCount = MainCanvas.screenWidth + 30;
						}
					}
				} else if (this.cursorY == 1) {

					FileStore.drawText(seekLines[0],
							MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(seekLines[0])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 - 15, 2, g);

					FileStore.drawText(seekLines[1],
							this.cachedSlotCount - FileStore.measureLarge(FileStore.translate(seekLines[1])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 + 5, 2, g);

					if (this.cachedSlotCount < MainCanvas.centerX) {
						this.cursorY = 2;
					}

				} else if (seekLines.length > 1) {

					FileStore.drawText(seekLines[0],
							MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(seekLines[0])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 - 18,
							2, g);
					FileStore.drawText(seekLines[1],
							MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(seekLines[1])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 + 5, 2, g);
					seekLines[1] = null;
				} else {

					FileStore.drawText(seekLines[0],
							MainCanvas.centerX - FileStore.measureLarge(FileStore.translate(seekLines[0])) / 2,
							MainCanvas.screenHeight / 3 - FileStore.charHeight / 3 + 5, 2, g);
				}

			}

			if (this.countdown == 0) {
				seekLines[0] = FileStore.getString(92) + " : " + this.animFrame + "." + 0;
			} else if (100 - this.countdown < 10) {
				seekLines[0] = FileStore.getString(92) + " : " + (this.animFrame - 1) + ".0" +
						(100 - this.countdown);
			} else {
				seekLines[0] = FileStore.getString(92) + " : " + (this.animFrame - 1) + "." +
						(100 - this.countdown);
			}
			float ratio = this.animFrame * 100 / this.goal;
			try {
				if (ratio <= 50.0F) {
					this.arrowImage = this.game.goldImage;
				} else if (ratio > 50.0F && ratio <= 65.0F) {
					this.arrowImage = this.game.silverImage;
				} else if (ratio > 65.0F) {
					this.arrowImage = this.game.bronzeImage;
				}
			} catch (Exception e) {
				System.out.println("Check for medal Image" + e.toString());
			}

			if (!this.hideSummary && this.cursorY >= 2) {

				switch (this.cursorY) {

					case 2:
						seekLines[0] = FileStore.getString(92) + "  : " +
								(this.animFrame - 1 - this.frameLimit);
						FileStore.drawText(seekLines[0], MainCanvas.centerX - 40, 85, 1, g);
						this.frameLimit--;
						if (this.frameLimit == 0) {

							this.frameLimit = 5;
							this.cursorY = 3;
						}
						break;
					case 3:
						FileStore.drawText(seekLines[0], MainCanvas.centerX - 40, 85, 1, g);
						if (this.arrowImage != null) {
							g.drawImage(this.arrowImage, MainCanvas.centerX - 13, 100, 0);
						}
						this.cursorY = 4;
						break;
					case 4:

						FileStore.drawText(seekLines[0], MainCanvas.centerX - 40, 85, 1, g);

						if (this.arrowImage != null) {
							this.game.menuFrame++;
							if (this.game.menuFrame % 10 == 0) {
								this.game.blinkOn = !this.game.blinkOn;
							}
							if (this.game.blinkOn) {
								g.drawImage(this.overlayImage, MainCanvas.centerX - 10, 96, 0);
							}
							g.drawImage(this.arrowImage, MainCanvas.centerX - 6, 100, 0);
						}
						this.medalShown = true;

						break;

					default:
						break;
				}

			}
			if (!this.hideSummary) {
				FileStore.drawText(FileStore.getString(88), 3, 148, 1, g);
			}
			seekLines[0] = null;
			seekLines = null;
		}

		if (this.levelValid && !this.paused2 && !this.ended && !this.retired)
			FileStore.drawText(FileStore.getString(90), 3, 148, 1, g);
		if (this.levelValid && !this.paused2 && this.ended && !this.retired) {

			for (int i = 0; i < 31; i++) {

				g.drawRGB(this.bgPixels, 0, MainCanvas.screenWidth, 0, i, MainCanvas.screenWidth, 1, true);

			}
			String[] temp = FileStore.wrapText(FileStore.getString(20), 26);

			if (temp.length > 1) {
				FileStore.drawText(temp[0],
						MainCanvas.centerX - FileStore.measureSmall(temp[0]) / 2,
						3, 1, g);
				FileStore.drawText(temp[1],
						MainCanvas.centerX - FileStore.measureSmall(temp[1]) / 2,
						16, 1, g);
				temp[0] = null;
				temp[1] = null;
			} else {
				FileStore.drawText(temp[0],
						MainCanvas.centerX - FileStore.measureSmall(temp[0]) / 2,
						9, 1, g);
				temp[0] = null;
			}
			temp = null;

			String continueText = FileStore.getString(24);
			FileStore.drawText(continueText,
					MainCanvas.screenWidth - FileStore.measureSmall(FileStore.getString(24)) - 1,
					150, 1, g);

		}
		if (this.bonusCount != 0 && !this.paused2 && !this.ended && !this.retired)
			FileStore.drawText(FileStore.getString(90), 3, 148, 1, g);
		if (this.cursorY < 2 && this.hudVisible && !this.levelValid) {
			g.drawImage(this.hudGreenImage, 0, 0, 20);
			if (this.buttonA.active && !this.paused2) {

				if (this.blinkOn) {
					g.drawImage(this.cursorOnImage, 5, 4, 20);
				}
				if (this.blinkCount % 2 == 0) {
					this.blinkOn = !this.blinkOn;

				}
				this.blinkCount++;
			}
			if (this.minutes < 10 && !this.paused2) {

				if (this.blinkOn) {

					g.drawImage(this.blinkImage, 5, 4, 20);
				}
				if (this.blinkCount % 2 == 0) {
					this.blinkOn = !this.blinkOn;

				}
				this.blinkCount++;
			}
			if (!this.idleCounted) {

				FileStore.drawText(" " + this.minutes + ".00", 3, 8, 1, g);
			} else {
				if (this.countdown < 10) {
					this.statusText = "0" + this.countdown;
				} else {
					this.statusText = "" + this.countdown;
				}
				if (this.minutes >= 10) {
					FileStore.drawText(" " + this.minutes + "." + this.statusText, 3, 8, 1, g);
				} else {
					FileStore.drawText(" " + this.minutes + "." + this.statusText, 7, 8, 1, g);
				}
			}

		}

		if (MainCanvas.playTicks == 102) {

			MainCanvas.playTicks = 103;

			if (this.game.easyMode && !this.game.mediumMode) {
				this.hintBox = new MidiPlayer(this.game.musicPath);

				this.hintBox.setLoopCount(-1);
				this.hintBox.setPlaying(true);
				this.hintBox.play();
			}

		}
		if (this.flashX >= 20 && this.flashing) {
			this.flashX -= 10;
			this.pageIndex -= 8;

			if (!this.dead) {
				g.drawImage(this.buttonImage, this.flashX, this.pageIndex, 20);
			}
			// bonus time is added once the icon reaches its target
			if (this.flashX == 20) {

				if (this.minutes + 20 > this.goal)
					this.minutes = (int) (this.goal - 1.0F);
				else
					this.minutes += 20;
			}
		} else {

			this.flashX = MainCanvas.centerY;
			this.pageIndex = MainCanvas.centerX - 20;
			this.flashing = false;

		}

		// The panel shows while paused with the camera no more than 13000 below minHeight, or
		// after retiring. Retiring shows the game's text selector instead of the pauseMenu list.
		if ((this.paused2 && this.playerPos.y >= this.game.level.minHeight - 13000) || this.retired) {

			g.setClip(2, 21, 124, 139);

			for (int i = 21; i < 139; i++) {
				g.drawRGB(this.bgPixels, 0, MainCanvas.screenWidth, 0, i, MainCanvas.screenWidth, 1, true);

			}

			g.setColor(0, 0, 0);

			g.drawLine(MainCanvas.centerX - FileStore.measureSmall("Level " + this.levelNo) / 2 - 17, 25,
					MainCanvas.centerX + FileStore.measureSmall("Level " + this.levelNo) / 2 + 15, 25);
			g.drawLine(MainCanvas.centerX - FileStore.measureSmall("Level " + this.levelNo) / 2 - 17, 38,
					MainCanvas.centerX + FileStore.measureSmall("Level " + this.levelNo) / 2 + 15, 38);

			g.drawLine(MainCanvas.centerX - FileStore.measureSmall("Level " + this.levelNo) / 2 - 17, 25,
					MainCanvas.centerX - FileStore.measureSmall("Level " + this.levelNo) / 2 - 17, 38);
			g.drawLine(MainCanvas.centerX +
					FileStore.measureSmall("Level " + this.levelNo) / 2 + 15, 25,
					MainCanvas.centerX + FileStore.measureSmall("Level " + this.levelNo) / 2 + 15, 38);

			g.drawLine(2, 22, 125, 22);

			g.drawLine(2, 32 + (MainCanvas.centerY + 25), 125, 32 + (MainCanvas.centerY + 25));

			g.drawLine(2, 22, 2, 32 + (MainCanvas.centerY + 25));

			g.drawLine(125, 22, 125, 32 + (MainCanvas.centerY + 25));

			FileStore.drawText(FileStore.getString(55) + " " + this.levelNo,
					MainCanvas.centerX - 15, 27, 1, g);

			if (!this.retired) {
				this.pauseMenu.paintList(g);
			} else {
				this.game.drawTextSelector(g);
			}

		}

		else if (this.gridVisible && !this.levelValid && this.game.soundOn) {
			for (int k = MainCanvas.centerY; k < MainCanvas.screenHeight; k++) {

				g.drawRGB(this.bgPixels, 0, MainCanvas.screenWidth, 0, k, MainCanvas.screenWidth, 1, true);

			}

			switch (this.level) {
				case 1:
					this.game.slotGrid.paintSection(0, this.lastKey, 20, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 2:
					this.game.slotGrid.paintSection(1, this.lastKey, 25, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 3:
					this.game.slotGrid.paintSection(2, this.lastKey, 20, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 4:
					this.game.slotGrid.paintSection(3, this.lastKey, 20, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 5:
					this.game.slotGrid.paintSection(4, this.lastKey, 20, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 6:
					this.game.slotGrid.paintSection(5, this.lastKey, 25, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
				case 7:
					this.game.slotGrid.paintSection(6, this.lastKey, 25, MainCanvas.centerY - 5, 10, 7, 0, g);
					break;
			}

			return;
		}

	}

    /**
     * hintBox is started as music only in easyMode without mediumMode, when not paused2, once
     * playTicks reaches 101 and jetsEmitting is 0. Other game sounds are stopped first. The same
     * player is reused and is created only when null.
     */
    public void release()
    {
        if (game.easyMode && (!game.mediumMode) && !paused2)
        {
            if (MainCanvas.playTicks >= 101 && jetsEmitting == 0)
            {
                game.lifecycleLog = game.lifecycleLog + " 2R";
                game.stopSounds();
                if (hintBox != null)
                {
                    hintBox.stop();
                }
                if (hintBox == null)
                {
                    hintBox = new template.MidiPlayer(game.musicPath);
                    hintBox.setLoopCount(-1);
                }
                hintBox.setPlaying(true);
                hintBox.play();
            }
        }
    }

    public void updateActors()
    {
        int i;
        boolean hitFlag;
        int contactCount = 0;

        Vector3D combined = new Vector3D(0, 0, 0);
        for (i = 0; i < game.level.markerCount; i++)
        {
            game.tileModels[game.level.markerIndices[i]].setOffsetX(hudOverlay.segments[i].center.x);
            game.tileModels[game.level.markerIndices[i]].setOffsetY(hudOverlay.segments[i].center.y);
            game.tileModels[game.level.markerIndices[i]].setOffsetZ(hudOverlay.segments[i].center.z);
            levelMesh.buildItemQuad(hudOverlay.segments[i].center, i);
            deltas[i].x = (hudOverlay.segments[i].center.x - normalsA[i].x);
            deltas[i].y = (hudOverlay.segments[i].center.y - normalsA[i].y);
            deltas[i].z = (hudOverlay.segments[i].center.z - normalsA[i].z);
            if (hudOverlay.segments[i].bounds.intersectsBox(ballBounds) && !levelValid && !ended)
            {
                if (deltas[i].x != 0 || deltas[i].z != 0)
                {
                    contactCount--;
                }
                else
                {
                    contactCount++;
                }
                ballBody.resetTimer();
                ballBody.blocked = true;
                combined.x = (playerPos.x + deltas[i].x);
                combined.y = playerPos.y;
                combined.z = (playerPos.z + deltas[i].z);
                // player stands on top of the segment: carry it along, otherwise push it aside
                if ((playerPos.y + 1005 - hudOverlay.segments[i].center.y) > 0)
                {
                    if (!ballBody.onSlope)
                    {
                        hitFlag = false;
                        for (int a = 0; a < stageData.spawnCount; a++)
                        {
                            if (doorProbes[a].intersectsBox(ballBounds))
                            {
                                hitFlag = true;
                            }
                        }
                        if (!hitFlag)
                        {
                            ballBody.setPosition(combined);
                        }
                    }
                }
                else
                {
                    int direction = hudOverlay.segments[i].bounds.nearestSide(ballBounds);
                    ballBody.push(computeOffset(ballBody.velocity, deltas[i], direction));
                }
            }
            else
            {
                contactCount++;
                if (ballBody.grounded)
                {
                    ballBody.blocked = false;
                }
            }
            if (contactCount < game.level.markerCount)
            {
                ballBounds.finished = true;
            }
            else
            {
                ballBounds.finished = false;
            }
            for (int j = 0; j < game.level.leverCount; j++)
            {
                if ((game.level.levers[j].hitbox.intersectsBox(hudOverlay.segments[i].bounds)) && !levelValid)
                {
                    Vector3D tangent = new Vector3D(0, 0, 0);

                    game.level.levers[j].hitbox.finished = true;
                    game.level.levers[j].body.resetTimer();
                    game.level.levers[j].body.blocked = true;
                    tangent = game.level.levers[j].body.getPosition();

                    combined.x = tangent.x + deltas[i].x;
                    combined.y = tangent.y;
                    combined.z = tangent.z + deltas[i].z;

                    if ((combined.y + 1005 - hudOverlay.segments[i].center.y) > 0)
                    {
                        game.level.levers[j].body.setPosition(combined);
                    }
                    else
                    {
                        int direction = hudOverlay.segments[i].bounds.nearestSide(game.level.levers[j].hitbox);

                        game.level.levers[j].body.push(computeOffset(game.level.levers[j].body.velocity, deltas[i], direction));
                    }
                }
                else
                {
                    game.level.levers[j].hitbox.finished = false;
                    if (game.level.levers[j].body.grounded)
                    {
                        game.level.levers[j].body.blocked = false;
                    }
                }
            }
            for (int j = 0; j < game.level.switchCount; j++)
            {
                if (game.level.switches[j].hitbox.intersectsBox(hudOverlay.segments[i].bounds) && !levelValid)
                {
                    game.level.switches[j].hitbox.finished = true;
                    Vector3D tangent = new Vector3D(0, 0, 0);
                    game.level.switches[j].body.resetTimer();
                    game.level.switches[j].body.blocked = true;
                    tangent = game.level.switches[j].body.getPosition();

                    combined.x = tangent.x + deltas[i].x;
                    combined.y = tangent.y;
                    combined.z = tangent.z + deltas[i].z;

                    if ((combined.y + 1005 - hudOverlay.segments[i].center.y) > 0)
                    {
                        game.level.switches[j].body.setPosition(combined);
                    }
                    else
                    {
                        int direction = hudOverlay.segments[i].bounds.nearestSide(game.level.switches[j].hitbox);

                        game.level.switches[j].body.push(computeOffset(game.level.switches[j].body.velocity, deltas[i], direction));
                    }
                }
                else
                {
                    game.level.switches[j].hitbox.finished = false;
                    if (game.level.switches[j].body.grounded)
                    {
                        game.level.switches[j].body.blocked = false;
                    }
                }
            }
            normalsA[i].x = hudOverlay.segments[i].center.x;
            normalsA[i].y = hudOverlay.segments[i].center.y;
            normalsA[i].z = hudOverlay.segments[i].center.z;
        }
    }


    public void rotateCrates()
    {
        try
        {
            for (int a = 0; a < game.level.leverCount; a++)
            {
                boolean boxRolling = true;
                if (visibleFlags[a])
                {
                    Vector3D propVel2 = new Vector3D();

                    copyVector(propVel2, game.level.levers[a].body.velocity);
                    int velocityFactor = 0;
                    propVel2.y = 0;
                    double magnitude2 = Math.sqrt((propVel2.x) * (propVel2.x) + (propVel2.y) * (propVel2.y) + (propVel2.z) * (propVel2.z));
                    if (magnitude2 > 0)
                    {
                        // The roll step is horizontal speed divided by 30, 60 or 90 depending on
                        // its band, truncated, and at least 1 from 40 upward. For example 35 gives
                        // 1, 50 gives 1, 130 gives 2 and 270 gives 3. Below 30 the step is 0 and
                        // the crate does not turn.
                        if (magnitude2 <= 40.0)
                        {
                            double changeInDistance = magnitude2 / 30.0;
                            velocityFactor = (int) changeInDistance;
                        }
                        else if (magnitude2 > 40.0 && magnitude2 <= 140.0)
                        {
                            double changeInDistance = magnitude2 / 60.0;
                            velocityFactor = Math.max(1, (int) changeInDistance);
                        }
                        else if (magnitude2 > 140.0)
                        {
                            double changeInDistance = magnitude2 / 90.0;
                            velocityFactor = (int) changeInDistance;
                        }
                    }
                    else
                    {
                        velocityFactor = 0;
                    }
                    if (velocityFactor == 0)
                    {
                        boxRolling = false;
                    }
                    if (boxRolling)
                    {
                        int amount;

                        amount = 0;

                        if (game.level.levers[a].hitbox.isForward())
                        {
                            game.tileModels[game.level.leverIndices[a]].yaw += velocityFactor;
                            if (game.tileModels[game.level.leverIndices[a]].yaw > 360)
                            {
                                game.tileModels[game.level.leverIndices[a]].yaw -= 360;
                            }
                        }
                        else
                        {
                            game.tileModels[game.level.leverIndices[a]].yaw -= velocityFactor;
                            if (game.tileModels[game.level.leverIndices[a]].yaw < -360)
                            {
                                game.tileModels[game.level.leverIndices[a]].yaw += 360;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println(" Exception in Crate Rotation" + e);
            game.statusText = " 16 " + e.toString();
            return;
        }
    }

    public void applyForces()
    {
        int j;
        for (j = 0; j < game.level.liftCount; j++)
        {
            // Only lifts with fanSpinning set act on the player. contactFlags[j] records
            // whether lift j pushed the player this frame, and is left untouched for the other
            // lifts.
            if (fanSpinning[j])
            {
                if (length(game.level.lifts[j].resolveCollision(playerPos, mode == 1)) > 0)
                {
                    ballBody.pivoting = true;
                    contactFlags[j] = true;
                    bumped = false;
                    ballBody.push(game.level.lifts[j].resolveCollision(playerPos, mode == 1));
                }
                else
                {
                    contactFlags[j] = false;
                }
            }
        }
        for (j = 0; j < game.level.liftCount; j++)
        {
            for (int b = 0; b < game.level.leverCount; b++)
            {
                if (visibleFlags[b])
                {
                    if (length(game.level.lifts[j].resolveCollision(game.level.levers[b].body.position, game.level.levers[b].wide)) > 0)
                    {
                        game.level.levers[b].body.pivoting = true;
                        game.level.levers[b].body.push(game.level.lifts[j].resolveCollision(game.level.levers[b].body.position, game.level.levers[b].wide));
                    }
                }
            }
        }
        for (j = 0; j < game.level.liftCount; j++)
        {
            for (int s = 0; s < game.level.switchCount; s++)
            {
                if (crateActive[s])
                {
                    if (length(game.level.lifts[j].resolveCollision(game.level.switches[s].body.position, game.level.switches[s].wide)) > 0)
                    {
                        game.level.switches[s].body.pivoting = true;
                        game.level.switches[s].body.push(game.level.lifts[j].resolveCollision(game.level.switches[s].body.position, game.level.switches[s].wide));
                    }
                }
            }
        }
    }

    public void updateTriggers()
    {
        int contactId, t;
        boolean rollBall = false, roll2 = false;

        for (contactId = 0; contactId < game.level.checkpointCount; contactId++)
        {
            roll2 = false;
            boolean rolling = false;
            for (t = 0; t < game.level.leverCount; t++)
            {
                if (visibleFlags[t])
                {
                    rolling = game.level.checkpoints[contactId].checkTrigger(game.level.levers[t].hitbox);
                    if (rolling)
                    {
                        break;
                    }
                }
            }

            for (t = 0; t < game.level.switchCount; t++)
            {
                if (crateActive[t])
                {
                    roll2 = game.level.checkpoints[contactId].checkTrigger(game.level.switches[t].hitbox);
                    if (roll2)
                    {
                        break;
                    }
                }
            }
            rollBall = game.level.checkpoints[contactId].checkTrigger(ballBounds);
            if (rollBall || roll2 || rolling)
            {
                if (stageData.actors[contactId].visible)
                {
                    if (!stageData.actors[contactId].active)
                    {
                        activateGroup(contactId);
                        if (game.mediumMode)
                        {
                            game.sounds[9].setPlaying(true);
                            game.sounds[9].play();
                            game.sounds[9].setPlaying(false);
                        }
                        stageData.actors[contactId].active = true;
                    }
                }
                else
                {
                    if (!stageData.actors[contactId].active)
                    {
                        activateGroup(contactId);
                        if (game.mediumMode)
                        {
                            game.sounds[9].setPlaying(true);
                            game.sounds[9].play();
                            game.sounds[9].setPlaying(false);
                        }
                        stageData.actors[contactId].active = true;
                    }
                }
            }
            // a toggleable trigger releases its group once nothing rests on it
            if (!rollBall && !roll2 && !rolling)
            {
                if (stageData.actors[contactId].visible)
                {
                    if (stageData.actors[contactId].active)
                    {
                        deactivateGroup(contactId);
                        stageData.actors[contactId].active = false;
                    }
                }
            }
        }
    }

    /**
     * This undoes activateGroup's hudOverlay and lift settings for one trigger. Only the first matching
     * category is handled: doors before hudOverlay before lifts. Doors are toggled with no state check,
     * unlike in activateGroup. activeGroup, bonusCount and fadingOut are left as they are.
     */
    public void deactivateGroup(int contactId)
    {
        int ga = 0;
        barrierPassed[contactId] = false;
        if (stageData.actors[contactId].dirty)
        {
            for (ga = 0; ga < stageData.actors[contactId].keys.length; ga++)
            {
                game.level.doors[stageData.actors[contactId].keys[ga]].requestCycle();
            }
        }
        else if (stageData.actors[contactId].locked)
        {
            for (ga = 0; ga < stageData.actors[contactId].weights.length; ga++)
            {
                hudOverlay.setFixed(stageData.actors[contactId].weights[ga], false);
            }
        }
        else if (stageData.actors[contactId].selected)
        {
            for (ga = 0; ga < stageData.actors[contactId].values.length; ga++)
            {
                game.level.lifts[stageData.actors[contactId].values[ga]].setActive(false);
            }
        }
    }

    public void activateGroup(int contactId)
    {
        int ga = 0;
        barrierPassed[contactId] = true;
        changed = false;
        if (stageData.actors[contactId].dirty)
        {
            for (ga = 0; ga < stageData.actors[contactId].keys.length; ga++)
            {
                if (!game.level.doors[stageData.actors[contactId].keys[ga]].looping)
                {
                    if (!game.level.doors[stageData.actors[contactId].keys[ga]].moving)
                    {
                        game.level.doors[stageData.actors[contactId].keys[ga]].requestCycle();
                    }
                }
            }
        }
        else
            if (stageData.actors[contactId].locked)
            {
                for (ga = 0; ga < stageData.actors[contactId].weights.length; ga++)
                {
                    hudOverlay.setFixed(stageData.actors[contactId].weights[ga], true);
                }
            }
            else if (stageData.actors[contactId].selected)
            {
                for (ga = 0; ga < stageData.actors[contactId].values.length; ga++)
                {
                    game.level.lifts[stageData.actors[contactId].values[ga]].setActive(true);
                }
            }
        activeGroup = contactId;
        if (bulletSpeed == -1)
        {
            bonusCount = 1;
        }
        else
        {
            fadingOut = true;
        }
    }

    public void updateDoors()
    {
        try
        {
            Vector3D attraction;
            for (int a = 0; a < game.level.doorCount; a++)
            {
                if (game.level.doors[a].hitbox.intersectsBox(ballBounds))
                {
                    if (game.mediumMode)
                    {
                        game.sounds[3].setPlaying(true);
                        game.sounds[3].play();
                        game.sounds[3].setPlaying(false);
                    }

                    if (level != 26)
                    {
                        ballBody.push(game.level.doors[a].hitbox.computeSpeed(ballBounds, ballBody.velocity, false, game.level.doors[a].looping));
                    }
                    else
                    {
                        attraction = new Vector3D(0, 0, 0);
                        attraction = game.level.doors[a].hitbox.computeSpeed(ballBounds, ballBody.velocity, false, game.level.doors[a].looping);

                        attraction.x = attraction.x * 1 / 2;
                        attraction.y = attraction.y;
                        attraction.z = attraction.z * 1 / 2;

                        ballBody.push(attraction);
                    }
                }
                else
                {
                    if (game.level.doors[a].looping)
                    {
                        game.level.doors[a].hitbox.resetPhase();
                    }
                }

                for (int h = 0; h < game.level.leverCount; h++)
                {
                    if (game.level.doors[a].hitbox.intersectsBox(game.level.levers[h].hitbox))
                    {
                        game.level.levers[h].body.push(game.level.doors[a].hitbox.computeSpeed(game.level.levers[h].hitbox, game.level.levers[h].body.velocity, true, game.level.doors[a].looping));
                    }
                }
                for (int h = 0; h < game.level.switchCount; h++)
                {
                    if (game.level.doors[a].hitbox.intersectsBox(game.level.switches[h].hitbox))
                    {
                        game.level.switches[h].body.push(game.level.doors[a].hitbox.computeSpeed(game.level.switches[h].hitbox, game.level.switches[h].body.velocity, true, game.level.doors[a].looping));
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("door exception" + e);
            game.statusText = " 17 " + e.toString();
            return;
        }
    }

    public void updateSwitches()
    {
        int pad;
        boolean hit;
        for (pad = 0; pad < game.level.launchpadCount; pad++)
        {
            hit = game.level.launchpads[pad].checkBounds(ballBounds);
            if (hit && !edgeFlags[pad])
            {
                toggleMode();
                animOpen.selectTexture(false);
                animOpen.emit(game.level.launchpads[pad].position);
                animHit.selectTexture(false);
                animHit.emit(game.level.launchpads[pad].position);
                animDone.selectTexture(false);
                animDone.emit(game.level.launchpads[pad].position);
                edgeFlags[pad] = true;
            }
            if (!hit)
            {
                edgeFlags[pad] = false;
            }
        }
    }

    public void toggleMode()
    {
        if (game.mediumMode)
        {
            game.sounds[1].setPlaying(true);
            game.sounds[1].play();
            game.sounds[1].setPlaying(false);
        }
        if (mode == 0)
        {
            mode = 1;
            ballBody.clearAirborne();
        }
        else
        {
            mode = 0;
            ballBody.setAirborne();
        }
        ballBounds.type = (short) mode;
    }

    public void updateCrates()
    {
        int w;
        for (w = 0; w < game.level.leverCount; w++)
        {
            if (visibleFlags[w])
            {
                game.level.levers[w].sync();
            }
        }
        for (w = 0; w < game.level.switchCount; w++)
        {
            if (crateActive[w])
            {
                game.level.switches[w].sync();
            }
        }
    }

    public void resolveStacking()
    {
        int j;
        for (j = 0; j < game.level.leverCount; j++)
        {
            int method = 0;
            if (visibleFlags[j] && ballBounds.intersectsBox(game.level.levers[j].hitbox))
            {
                armedFlags[j] = true;
                for (int k = 0; k < game.level.switchCount; k++)
                {
                    if (game.level.levers[j].hitbox.intersectsBox(game.level.switches[k].hitbox))
                    {
                        method = 2;
                    }
                }
                for (int k = 0; k < game.level.leverCount; k++)
                {
                    if (k != j)
                    {
                        if (game.level.levers[j].hitbox.intersectsBox(game.level.levers[k].hitbox))
                        {
                            method = 2;
                        }
                    }
                }
                for (int k = 0; k < game.level.doorCount; k++)
                {
                    if (game.level.doors[k].hitbox.intersectsBox(game.level.levers[j].hitbox))
                    {
                        method = 1;
                    }
                }

                // the faster of player and box pushes the other
                int vy, vy2;
                vy = Math.abs(ballBody.velocity.x) + Math.abs(ballBody.velocity.z);
                vy2 = Math.abs(game.level.levers[j].body.velocity.x) + Math.abs(game.level.levers[j].body.velocity.z);
                if (vy >= vy2)
                {
                    ballBody.push(game.level.levers[j].collideSwept(ballBounds, ballBody.getVelocity(), method, mode == 1));
                }
                if (vy2 > vy)
                {
                    game.level.levers[j].body.push(ballBounds.computeAvoidance(game.level.levers[j].hitbox, game.level.levers[j].body.getVelocity(), method));
                    ballBody.push(ballBounds.offset);
                    ballBounds.offset.x = 0;
                    ballBounds.offset.y = 0;
                    ballBounds.offset.z = 0;
                }
                if (game.level.levers[j].stateCode != 0)
                {
                    if (game.mediumMode)
                    {
                        if (game.level.levers[j].stateCode == 1)
                        {
                            game.sounds[6].setPlaying(true);
                            game.sounds[6].play();
                            game.sounds[6].setPlaying(false);
                            game.level.levers[j].stateCode = 0;
                        }
                        if (game.level.levers[j].stateCode == 2)
                        {
                            game.sounds[7].setPlaying(true);
                            game.sounds[7].play();
                            game.sounds[7].setPlaying(false);
                            game.level.levers[j].stateCode = 0;
                        }
                        if (game.level.levers[j].stateCode == 3)
                        {
                            game.sounds[8].setPlaying(true);
                            game.sounds[8].play();
                            game.sounds[8].setPlaying(false);
                            game.level.levers[j].stateCode = 0;
                        }
                    }
                }
            }
            else
            {
                armedFlags[j] = false;
            }
        }
        for (j = 0; j < game.level.switchCount; j++)
        {
            int method = 0;
            if (game.level.switches[j].body.isFalling() && crateActive[j])
            {
                holdTimes[j] += game.deltaMillis;
            }
            else
            {
                holdTimes[j] = 0;
            }
            // falling for a second or more deactivates the crate
            if (holdTimes[j] >= 1000 && crateActive[j])
            {
                game.level.switches[j].body.setActive(false);
            }
            if (crateActive[j])
            {
                if (ballBounds.intersectsSphere(game.level.switches[j].hitbox))
                {
                    for (int k = 0; k < game.level.switchCount; k++)
                    {
                        if (k != j)
                        {
                            if (game.level.switches[j].hitbox.intersectsSphere(game.level.switches[k].hitbox))
                            {
                                method = 2;
                            }
                        }
                    }
                    for (int k = 0; k < game.level.leverCount; k++)
                    {
                        if (game.level.switches[j].hitbox.intersectsBox(game.level.levers[k].hitbox))
                        {
                            method = 2;
                        }
                    }
                    for (int k = 0; k < game.level.doorCount; k++)
                    {
                        if (game.level.doors[k].hitbox.intersectsBox(game.level.switches[j].hitbox))
                        {
                            method = 1;
                        }
                    }

                    int vy, vy2;
                    vy = Math.abs(ballBody.velocity.x) + Math.abs(ballBody.velocity.z);
                    vy2 = Math.abs(game.level.switches[j].body.velocity.x) + Math.abs(game.level.switches[j].body.velocity.z);
                    if (vy >= vy2)
                    {
                        ballBody.push(game.level.switches[j].collide(ballBounds, ballBody.getVelocity(), method));
                    }
                    if (vy2 > vy)
                    {
                        game.level.switches[j].body.push(ballBounds.computeAvoidance(game.level.switches[j].hitbox, game.level.switches[j].body.getVelocity(), method));
                        ballBody.push(ballBounds.offset);
                        ballBounds.offset.x = 0;
                        ballBounds.offset.y = 0;
                        ballBounds.offset.z = 0;
                    }

                    if (game.level.switches[j].stateCode != 0)
                    {
                        if (game.mediumMode)
                        {
                            if (game.level.switches[j].stateCode == 1)
                            {
                                game.sounds[6].setPlaying(true);
                                game.sounds[6].play();
                                game.sounds[6].setPlaying(false);
                                game.level.switches[j].stateCode = 0;
                            }
                            if (game.level.switches[j].stateCode == 2)
                            {
                                game.sounds[8].setPlaying(true);
                                game.sounds[8].play();
                                game.sounds[8].setPlaying(false);
                                game.level.switches[j].stateCode = 0;
                            }
                            if (game.level.switches[j].stateCode == 3)
                            {
                                game.sounds[7].setPlaying(true);
                                game.sounds[7].play();
                                game.sounds[7].setPlaying(false);
                                game.level.switches[j].stateCode = 0;
                            }
                        }
                    }
                }
            }
        }
        ballBounds.resetPhase();
        for (j = 0; j < game.level.leverCount - 1; j++)
        {
            // method is reset for each pair, so a door found for one pair does not carry over.
            int method = 0;
            if (visibleFlags[j])
            {
                for (int k = j + 1; k < game.level.leverCount; k++)
                {
                    method = 0;
                    if (game.level.levers[j].hitbox.intersectsBox(game.level.levers[k].hitbox))
                    {
                        int speed1 = Math.abs(game.level.levers[j].body.velocity.x) + Math.abs(game.level.levers[j].body.velocity.z);
                        int speed2 = Math.abs(game.level.levers[k].body.velocity.x) + Math.abs(game.level.levers[k].body.velocity.z);
                        if (speed1 > speed2)
                        {
                            for (int h = 0; h < game.level.doorCount; h++)
                            {
                                if (game.level.doors[h].hitbox.intersectsBox(game.level.levers[k].hitbox))
                                {
                                    method = 1;
                                }
                            }
                            game.level.levers[j].body.push(game.level.levers[k].collideSwept(game.level.levers[j].hitbox, game.level.levers[j].body.getVelocity(), method, game.level.levers[j].wide));
                        }
                        else if (speed2 > speed1)
                        {
                            for (int h = 0; h < game.level.doorCount; h++)
                            {
                                if (game.level.doors[h].hitbox.intersectsBox(game.level.levers[j].hitbox))
                                {
                                    method = 1;
                                }
                            }
                            game.level.levers[k].body.push(game.level.levers[j].collideSwept(game.level.levers[k].hitbox, game.level.levers[k].body.getVelocity(), method, game.level.levers[k].wide));
                        }
                    }
                }
            }
        }
        for (j = 0; j < game.level.switchCount - 1; j++)
        {
            int method = 0;

            if (crateActive[j])
            {
                for (int k = j + 1; k < game.level.switchCount; k++)
                {
                    method = 0;
                    if (game.level.switches[j].hitbox.intersectsSphere(game.level.switches[k].hitbox))
                    {
                        int speed1 = Math.abs(game.level.switches[j].body.velocity.x) + Math.abs(game.level.switches[j].body.velocity.z);
                        int speed2 = Math.abs(game.level.switches[k].body.velocity.x) + Math.abs(game.level.switches[k].body.velocity.z);
                        if (speed1 > speed2)
                        {
                            for (int h = 0; h < game.level.doorCount; h++)
                            {
                                if (game.level.doors[h].hitbox.intersectsBox(game.level.switches[k].hitbox))
                                {
                                    method = 1;
                                }
                            }
                            game.level.switches[j].body.push(game.level.switches[k].collide(game.level.switches[j].hitbox, game.level.switches[j].body.getVelocity(), method));
                        }
                        else if (speed2 > speed1)
                        {
                            for (int h = 0; h < game.level.doorCount; h++)
                            {
                                if (game.level.doors[h].hitbox.intersectsBox(game.level.switches[j].hitbox))
                                {
                                    method = 1;
                                }
                            }

                            game.level.switches[k].body.push(game.level.switches[j].collide(game.level.switches[k].hitbox, game.level.switches[k].body.getVelocity(), method));
                        }
                    }
                }
            }
        }

        for (j = 0; j < game.level.switchCount; j++)
        {
            int method = 0;
            if (crateActive[j])
            {
                for (int k = 0; k < game.level.leverCount; k++)
                {
                    if (game.level.switches[j].hitbox.intersectsBox(game.level.levers[k].hitbox))
                    {
                        int speed1 = Math.abs(game.level.switches[j].body.velocity.x) + Math.abs(game.level.switches[j].body.velocity.z);
                        int speed2 = Math.abs(game.level.levers[k].body.velocity.x) + Math.abs(game.level.levers[k].body.velocity.z);
                        if (speed1 > speed2)
                        {
                            game.level.switches[j].body.push(game.level.levers[k].collideSwept(game.level.switches[j].hitbox, game.level.switches[j].body.getVelocity(), method, true));
                        }
                        else if (speed2 > speed1)
                        {
                            game.level.levers[k].body.push(game.level.switches[j].collideSwept(game.level.levers[k].hitbox, game.level.levers[k].body.getVelocity(), method, false));
                        }
                    }
                }
            }
        }
    }

	public int length(Vector3D d) {
		return (int) Math.sqrt(d.x * d.x + d.y * d.y + d.z * d.z);

	}

	// Flags every object that lies inside one of the triangles laid out
	// around the current position for the current direction.
	public void updateCollision() {
		int index;
		Vector3D[] endPoints = new Vector3D[3];
		Vector3D[] triangle = new Vector3D[3];
		int i;
		Vector3D temp = new Vector3D(0, 0, 0);
		sensorIndex = 0;
		hitCount = 0;
		floorIndex = 0;

		if (flipped == false) {
			for (i = 0; i < 3; i++) {
				endPoints[i] = new Vector3D(0, 0, 0);
				triangle[i] = new Vector3D(0, 0, 0);
			}
			if (direction == 0) {
				endPoints[0].x = position.x - checkpointIndex2;
				endPoints[0].y = position.y;
				endPoints[0].z = position.z + frontSpan;

				endPoints[1].x = position.x + checkpointIndex2;
				endPoints[1].y = position.y;
				endPoints[1].z = position.z + frontSpan;

				endPoints[2].x = position.x + cornerSpan;
				endPoints[2].y = position.y;
				endPoints[2].z = position.z - backSpan;

				triangle[0].x = position.x - checkpointIndex2;
				triangle[0].y = position.y;
				triangle[0].z = position.z + frontSpan;

				triangle[1].x = position.x + cornerSpan;
				triangle[1].y = position.y;
				triangle[1].z = position.z - backSpan;

				triangle[2].x = position.x - cornerSpan;
				triangle[2].y = position.y;
				triangle[2].z = position.z - backSpan;

			} else if (direction == 1024) {
				endPoints[0].x = position.x - frontSpan;
				endPoints[0].y = position.y;
				endPoints[0].z = position.z - checkpointIndex2;

				endPoints[1].x = position.x - frontSpan;
				endPoints[1].y = position.y;
				endPoints[1].z = position.z + checkpointIndex2;

				endPoints[2].x = position.x + backSpan;
				endPoints[2].y = position.y;
				endPoints[2].z = position.z + cornerSpan;

				triangle[0].x = position.x - frontSpan;
				triangle[0].y = position.y;
				triangle[0].z = position.z - checkpointIndex2;

				triangle[1].x = position.x + backSpan;
				triangle[1].y = position.y;
				triangle[1].z = position.z + cornerSpan;

				triangle[2].x = position.x + backSpan;
				triangle[2].y = position.y;
				triangle[2].z = position.z - cornerSpan;

			} else if (direction == 2048) {
				endPoints[0].x = position.x - checkpointIndex2;
				endPoints[0].y = position.y;
				endPoints[0].z = position.z - frontSpan;

				endPoints[1].x = position.x + checkpointIndex2;
				endPoints[1].y = position.y;
				endPoints[1].z = position.z - frontSpan;

				endPoints[2].x = position.x + cornerSpan;
				endPoints[2].y = position.y;
				endPoints[2].z = position.z + backSpan;

				triangle[0].x = position.x - checkpointIndex2;
				triangle[0].y = position.y;
				triangle[0].z = position.z - frontSpan;

				triangle[1].x = position.x + cornerSpan;
				triangle[1].y = position.y;
				triangle[1].z = position.z + backSpan;

				triangle[2].x = position.x - cornerSpan;
				triangle[2].y = position.y;
				triangle[2].z = position.z + backSpan;

			} else if (direction == 3072) {
				endPoints[0].x = position.x + frontSpan;
				endPoints[0].y = position.y;
				endPoints[0].z = position.z - checkpointIndex2;

				endPoints[1].x = position.x + frontSpan;
				endPoints[1].y = position.y;
				endPoints[1].z = position.z + checkpointIndex2;

				endPoints[2].x = position.x - backSpan;
				endPoints[2].y = position.y;
				endPoints[2].z = position.z + cornerSpan;

				triangle[0].x = position.x + frontSpan;
				triangle[0].y = position.y;
				triangle[0].z = position.z - checkpointIndex2;

				triangle[1].x = position.x - backSpan;
				triangle[1].y = position.y;
				triangle[1].z = position.z + cornerSpan;

				triangle[2].x = position.x - backSpan;
				triangle[2].y = position.y;
				triangle[2].z = position.z - cornerSpan;

			}

			for (index = 0; index < game.level.objectCount; index++) {
				// object types 21/22 are levers, 16/17 switches, 14 path segments
				if (game.level.objectTypes[index] == 21
						|| game.level.objectTypes[index] == 22) {
					temp.y = game.level.levers[floorIndex].body.position.y;
					temp.x = game.level.levers[floorIndex].body.position.x;
					temp.z = game.level.levers[floorIndex].body.position.z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					floorIndex++;
				} else if (game.level.objectTypes[index] == 16
						|| game.level.objectTypes[index] == 17) {
					temp.y = game.level.switches[hitCount].body.position.y;
					temp.x = game.level.switches[hitCount].body.position.x;
					temp.z = game.level.switches[hitCount].body.position.z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					hitCount++;
				} else if (game.level.objectTypes[index] == 14) {
					temp.y = hudOverlay.segments[sensorIndex].center.y;
					temp.x = hudOverlay.segments[sensorIndex].center.x;
					temp.z = hudOverlay.segments[sensorIndex].center.z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					sensorIndex++;
				} else {
					temp.y = LevelLoader.positions[index].y;
					temp.x = LevelLoader.positions[index].x;
					temp.z = LevelLoader.positions[index].z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
				}
				activeFlags[index] = game.insideTriangle(temp, endPoints,
						anchorPosition)
						|| game.insideTriangle(temp, triangle,
								anchorPosition);
			}
			for (i = 0; i < stageData.targetCount; i++) {
				backFlags[i] = game.insideTriangle(backEffects[i].position,
						endPoints, anchorPosition)
						|| game.insideTriangle(backEffects[i].position,
								triangle, anchorPosition);
			}
			for (i = 0; i < game.level.liftCount; i++) {
				fanSpinning[i] = game.insideTriangle(
						game.level.lifts[i].origin, endPoints, anchorPosition)
						|| game.insideTriangle(game.level.lifts[i].origin,
								triangle, anchorPosition);
			}
			for (i = 0; i < stageData.pointCount; i++) {
				actorFlags[i] = game.insideTriangle(stageData.points[i],
						endPoints, anchorPosition)
						|| game.insideTriangle(stageData.points[i],
								triangle, anchorPosition);
			}
		} else {
			if (flipped == true) {
				Vector3D[] sideEndPoints = new Vector3D[3];
				Vector3D[] sideTriangle = new Vector3D[3];
				for (i = 0; i < 3; i++) {
					endPoints[i] = new Vector3D(0, 0, 0);
					sideEndPoints[i] = new Vector3D(0, 0, 0);
					triangle[i] = new Vector3D(0, 0, 0);
					sideTriangle[i] = new Vector3D(0, 0, 0);
				}
				if ((direction == 1024 && bulletSpeed == 0)
						|| ((direction == 0) && bulletSpeed == 1)) {
					endPoints[0].x = position.x - frontSpan;
					endPoints[0].y = position.y;
					endPoints[0].z = position.z + checkpointIndex2;

					endPoints[1].x = position.x + frontSpan;
					endPoints[1].y = position.y;
					endPoints[1].z = position.z + checkpointIndex2;

					endPoints[2].x = position.x + cornerSpan;
					endPoints[2].y = position.y;
					endPoints[2].z = position.z - backSpan;

					triangle[0].x = position.x - frontSpan;
					triangle[0].y = position.y;
					triangle[0].z = position.z + checkpointIndex2;

					triangle[1].x = position.x + cornerSpan;
					triangle[1].y = position.y;
					triangle[1].z = position.z - backSpan;

					triangle[2].x = position.x - cornerSpan;
					triangle[2].y = position.y;
					triangle[2].z = position.z - backSpan;

					sideEndPoints[0].x = position.x - checkpointIndex2;
					sideEndPoints[0].y = position.y;
					sideEndPoints[0].z = position.z - frontSpan;

					sideEndPoints[1].x = position.x - checkpointIndex2;
					sideEndPoints[1].y = position.y;
					sideEndPoints[1].z = position.z + frontSpan;

					sideEndPoints[2].x = position.x + backSpan;
					sideEndPoints[2].y = position.y;
					sideEndPoints[2].z = position.z + cornerSpan;

					sideTriangle[0].x = position.x - checkpointIndex2;
					sideTriangle[0].y = position.y;
					sideTriangle[0].z = position.z - checkpointIndex2;

					sideTriangle[1].x = position.x + backSpan;
					sideTriangle[1].y = position.y;
					sideTriangle[1].z = position.z + cornerSpan;

					sideTriangle[2].x = position.x + backSpan;
					sideTriangle[2].y = position.y;
					sideTriangle[2].z = position.z - cornerSpan;

				}
				if ((direction == 2048 && bulletSpeed == 0)
						|| ((direction == 1024) && bulletSpeed == 1)) {
					endPoints[0].x = position.x - checkpointIndex2;
					endPoints[0].y = position.y;
					endPoints[0].z = position.z - frontSpan;

					endPoints[1].x = position.x - checkpointIndex2;
					endPoints[1].y = position.y;
					endPoints[1].z = position.z + frontSpan;

					endPoints[2].x = position.x + backSpan;
					endPoints[2].y = position.y;
					endPoints[2].z = position.z + cornerSpan;

					triangle[0].x = position.x - checkpointIndex2;
					triangle[0].y = position.y;
					triangle[0].z = position.z - checkpointIndex2;

					triangle[1].x = position.x + backSpan;
					triangle[1].y = position.y;
					triangle[1].z = position.z + cornerSpan;

					triangle[2].x = position.x + backSpan;
					triangle[2].y = position.y;
					triangle[2].z = position.z - cornerSpan;

					sideEndPoints[0].x = position.x - frontSpan;
					sideEndPoints[0].y = position.y;
					sideEndPoints[0].z = position.z - checkpointIndex2;

					sideEndPoints[1].x = position.x + frontSpan;
					sideEndPoints[1].y = position.y;
					sideEndPoints[1].z = position.z - checkpointIndex2;

					sideEndPoints[2].x = position.x + cornerSpan;
					sideEndPoints[2].y = position.y;
					sideEndPoints[2].z = position.z + backSpan;

					sideTriangle[0].x = position.x - frontSpan;
					sideTriangle[0].y = position.y;
					sideTriangle[0].z = position.z - checkpointIndex2;

					sideTriangle[1].x = position.x + cornerSpan;
					sideTriangle[1].y = position.y;
					sideTriangle[1].z = position.z + backSpan;

					sideTriangle[2].x = position.x - cornerSpan;
					sideTriangle[2].y = position.y;
					sideTriangle[2].z = position.z + backSpan;

				}
				if ((direction == 3072 && bulletSpeed == 0)
						|| ((direction == 2048) && bulletSpeed == 1)) {
					endPoints[0].x = position.x - frontSpan;
					endPoints[0].y = position.y;
					endPoints[0].z = position.z - checkpointIndex2;

					endPoints[1].x = position.x + frontSpan;
					endPoints[1].y = position.y;
					endPoints[1].z = position.z - checkpointIndex2;

					endPoints[2].x = position.x + cornerSpan;
					endPoints[2].y = position.y;
					endPoints[2].z = position.z + backSpan;

					triangle[0].x = position.x - frontSpan;
					triangle[0].y = position.y;
					triangle[0].z = position.z - checkpointIndex2;

					triangle[1].x = position.x + cornerSpan;
					triangle[1].y = position.y;
					triangle[1].z = position.z + backSpan;

					triangle[2].x = position.x - cornerSpan;
					triangle[2].y = position.y;
					triangle[2].z = position.z + backSpan;

					sideEndPoints[0].x = position.x + checkpointIndex2;
					sideEndPoints[0].y = position.y;
					sideEndPoints[0].z = position.z - frontSpan;

					sideEndPoints[1].x = position.x + checkpointIndex2;
					sideEndPoints[1].y = position.y;
					sideEndPoints[1].z = position.z + frontSpan;

					sideEndPoints[2].x = position.x - backSpan;
					sideEndPoints[2].y = position.y;
					sideEndPoints[2].z = position.z + cornerSpan;

					sideTriangle[0].x = position.x + checkpointIndex2;
					sideTriangle[0].y = position.y;
					sideTriangle[0].z = position.z - checkpointIndex2;

					sideTriangle[1].x = position.x - backSpan;
					sideTriangle[1].y = position.y;
					sideTriangle[1].z = position.z + cornerSpan;

					sideTriangle[2].x = position.x - backSpan;
					sideTriangle[2].y = position.y;
					sideTriangle[2].z = position.z - cornerSpan;

				}
				if ((direction == 0 && bulletSpeed == 0)
						|| ((direction == 3072) && bulletSpeed == 1)) {
					endPoints[0].x = position.x - frontSpan;
					endPoints[0].y = position.y;
					endPoints[0].z = position.z + checkpointIndex2;

					endPoints[1].x = position.x + frontSpan;
					endPoints[1].y = position.y;
					endPoints[1].z = position.z + checkpointIndex2;

					endPoints[2].x = position.x + cornerSpan;
					endPoints[2].y = position.y;
					endPoints[2].z = position.z - backSpan;

					triangle[0].x = position.x - frontSpan;
					triangle[0].y = position.y;
					triangle[0].z = position.z + checkpointIndex2;

					triangle[1].x = position.x + cornerSpan;
					triangle[1].y = position.y;
					triangle[1].z = position.z - backSpan;

					triangle[2].x = position.x - cornerSpan;
					triangle[2].y = position.y;
					triangle[2].z = position.z - backSpan;

					sideEndPoints[0].x = position.x + checkpointIndex2;
					sideEndPoints[0].y = position.y;
					sideEndPoints[0].z = position.z - frontSpan;

					sideEndPoints[1].x = position.x + checkpointIndex2;
					sideEndPoints[1].y = position.y;
					sideEndPoints[1].z = position.z + frontSpan;

					sideEndPoints[2].x = position.x - backSpan;
					sideEndPoints[2].y = position.y;
					sideEndPoints[2].z = position.z + cornerSpan;

					sideTriangle[0].x = position.x + checkpointIndex2;
					sideTriangle[0].y = position.y;
					sideTriangle[0].z = position.z - checkpointIndex2;

					sideTriangle[1].x = position.x - backSpan;
					sideTriangle[1].y = position.y;
					sideTriangle[1].z = position.z + cornerSpan;

					sideTriangle[2].x = position.x - backSpan;
					sideTriangle[2].y = position.y;
					sideTriangle[2].z = position.z - cornerSpan;

				}
				for (index = 0; index < game.level.objectCount; index++) {
					// object types 21/22 are levers, 16/17 switches, 14 path segments
					if (game.level.objectTypes[index] == 21
							|| game.level.objectTypes[index] == 22) {
						temp.y = game.level.levers[floorIndex].body.position.y;
						temp.x = game.level.levers[floorIndex].body.position.x;
						temp.z = game.level.levers[floorIndex].body.position.z;
						floorIndex++;
					} else if (game.level.objectTypes[index] == 16
							|| game.level.objectTypes[index] == 17) {
						temp.y = game.level.switches[hitCount].body.position.y;
						temp.x = game.level.switches[hitCount].body.position.x;
						temp.z = game.level.switches[hitCount].body.position.z;
						hitCount++;
					} else if (game.level.objectTypes[index] == 14) {
						temp.y = hudOverlay.segments[sensorIndex].center.y;
						temp.x = hudOverlay.segments[sensorIndex].center.x;
						temp.z = hudOverlay.segments[sensorIndex].center.z;
						sensorIndex++;
					} else {
						temp.y = LevelLoader.positions[index].y;
						temp.x = LevelLoader.positions[index].x;
						temp.z = LevelLoader.positions[index].z;
					}
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					sideEndPoints[0].y = temp.y;
					sideEndPoints[1].y = temp.y;
					sideEndPoints[2].y = temp.y;
					triangle[0].y = temp.y;
					triangle[1].y = temp.y;
					triangle[2].y = temp.y;
					sideTriangle[0].y = temp.y;
					sideTriangle[1].y = temp.y;
					sideTriangle[2].y = temp.y;
					activeFlags[index] = game.insideTriangle(temp,
							endPoints, anchorPosition)
							|| game.insideTriangle(temp,
									sideEndPoints, anchorPosition)
							|| game.insideTriangle(temp,
									triangle, anchorPosition)
							|| game.insideTriangle(temp,
									sideTriangle, anchorPosition);
				}
				for (i = 0; i < stageData.targetCount; i++) {
					temp.y = backEffects[i].position.y;
					temp.x = backEffects[i].position.x;
					temp.z = backEffects[i].position.z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					sideEndPoints[0].y = temp.y;
					sideEndPoints[1].y = temp.y;
					sideEndPoints[2].y = temp.y;
					triangle[0].y = temp.y;
					triangle[1].y = temp.y;
					triangle[2].y = temp.y;
					sideTriangle[0].y = temp.y;
					sideTriangle[1].y = temp.y;
					sideTriangle[2].y = temp.y;
					backFlags[i] = game.insideTriangle(temp,
							endPoints, anchorPosition)
							|| game.insideTriangle(temp,
									sideEndPoints, anchorPosition)
							|| game.insideTriangle(temp,
									triangle, anchorPosition)
							|| game.insideTriangle(temp,
									sideTriangle, anchorPosition);
				}
				for (i = 0; i < game.level.liftCount; i++) {
					temp.y = game.level.lifts[i].origin.y;
					temp.x = game.level.lifts[i].origin.x;
					temp.z = game.level.lifts[i].origin.z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					sideEndPoints[0].y = temp.y;
					sideEndPoints[1].y = temp.y;
					sideEndPoints[2].y = temp.y;
					triangle[0].y = temp.y;
					triangle[1].y = temp.y;
					triangle[2].y = temp.y;
					sideTriangle[0].y = temp.y;
					sideTriangle[1].y = temp.y;
					sideTriangle[2].y = temp.y;
					fanSpinning[i] = game.insideTriangle(temp,
							endPoints, anchorPosition)
							|| game.insideTriangle(temp,
									sideEndPoints, anchorPosition)
							|| game.insideTriangle(temp,
									triangle, anchorPosition)
							|| game.insideTriangle(temp,
									sideTriangle, anchorPosition);
				}
				for (i = 0; i < stageData.pointCount; i++) {
					temp.y = stageData.points[i].y;
					temp.x = stageData.points[i].x;
					temp.z = stageData.points[i].z;
					endPoints[0].y = temp.y;
					endPoints[1].y = temp.y;
					endPoints[2].y = temp.y;
					sideEndPoints[0].y = temp.y;
					sideEndPoints[1].y = temp.y;
					sideEndPoints[2].y = temp.y;
					triangle[0].y = temp.y;
					triangle[1].y = temp.y;
					triangle[2].y = temp.y;
					sideTriangle[0].y = temp.y;
					sideTriangle[1].y = temp.y;
					sideTriangle[2].y = temp.y;
					actorFlags[i] = game.insideTriangle(temp,
							endPoints, anchorPosition)
							|| game.insideTriangle(temp,
									sideEndPoints, anchorPosition)
							|| game.insideTriangle(temp,
									triangle, anchorPosition)
							|| game.insideTriangle(temp,
									sideTriangle, anchorPosition);
				}
			}
		}
	}

	public void onKey(int key) {
		lastKey = key;
		if (game.isKeyDown(MainCanvas.keyUp)) {
			try {
				game.slotGrid.staticLayout = true;
				if (game.slotGrid.menu != null) {
					game.slotGrid.menu.moveDown();
				}
				game.keyStates[MainCanvas.keyUp] = false;
			} catch (Exception e) {
				System.out.println("  Down display " + e.toString());
				game.statusText = " 18 "+e.toString();
				e.printStackTrace();
			}

		} else if (game.isKeyDown(MainCanvas.keyDown)) {
			game.slotGrid.staticLayout = true;
			try {

				if (game.slotGrid.menu != null) {
					game.slotGrid.menu.moveUp();
				}

			} catch (Exception e) {
				System.out.println("  Up display " + e.toString());
				game.statusText = " 19 "+e.toString();
				e.printStackTrace();
			}
			game.keyStates[MainCanvas.keyDown] = false;

		} else if (game.isKeyDown(MainCanvas.keyFire)
				|| game.isKeyDown(MainCanvas.keySoftLeft)) {
			if (game.slotGrid.menu != null && game.slotGrid.menu.scrollTop == game.slotGrid.menu.scrollLines.length
					- game.slotGrid.menu.visibleCount) {
				try {
					stageData.boxEnabled[key] = false;
					gridVisible = false;
					if (game.isKeyDown(MainCanvas.keyFire)) {
						game.keyStates[MainCanvas.keyFire] = false;
					}
					if (game.isKeyDown(MainCanvas.keySoftLeft)) {
						game.keyStates[MainCanvas.keySoftLeft] = false;
					}
					game.slotGrid.dirty = true;
				} catch (Exception e) {
					System.out.println(" 3rd display ");
				}
			}

		}

	}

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
			position = null;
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
			pauseMenu.release();
			pauseMenu = null;
			bgPixels = null;
			if (game.level.markerCount > 0) {
				debugTextFile = null;
				hudOverlay.dispose();
				hudOverlay = null;
				for (int i = 0; i < game.level.markerCount; i++) {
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
		try {
			if (railTrack != null) {
				ballBody.setOnSlope(false);
				railTrack.reset();
				railTrack.release();
				railTrack = null;
			}
		} catch (Exception e) {
			System.out.println("Exception in Destroy2" + e.toString());
			game.statusText = " 23 " + e.toString();
		}
		try {
			ballBody.release();
			ballBody = null;
			levelMesh.destroy();
			levelMesh = null;
			beamModel.release();
			beamModel = null;
			for (int i = 0; i < game.level.liftCount; i++) {
				fan1Models[i].release();
				fan1Models[i] = null;
				fan2Models[i].release();
				fan2Models[i] = null;
				if (jetEmitters[i] != null)
					jetEmitters[i].dispose();
				jetEmitters[i] = null;
			}
			cellFlags = null;
			fan1Models = null;
			fan2Models = null;
			fanSpinning = null;
			jetEmitters = null;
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
				game.level.boxes[i].releaseBounds();
				game.level.boxes[i] = null;
			}
			game.level.boxes = null;
			for (int i = 0; i < game.level.liftCount; i++) {
				game.level.lifts[i].release();
				game.level.lifts[i] = null;
			}
			game.level.lifts = null;
			for (int i = 0; i < game.level.launchpadCount; i++) {
				game.level.launchpads[i].releaseBounds();
				game.level.launchpads[i] = null;
			}
			game.level.launchpads = null;
			for (int i = 0; i < game.level.checkpointCount; i++) {
				game.level.checkpoints[i].release();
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
		frontSpan = 3500;
		checkpointIndex2 = 3500;
		backSpan = 18000;
		cornerSpan = 20000;
		this.ballPos = new Vector3D(0, 0, 0);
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
				if (railTrack == null)
					railTrack = new RailTrack(level, game.level);
				break;
			case 5:
				break;
			case 6:
				break;
			case 7:
				if (railTrack == null)
					railTrack = new RailTrack(level, game.level);
				break;
			case 8:
				break;
			case 9:
				break;
			case 10:
				break;
			case 11:
				if (railTrack == null)
					railTrack = new RailTrack(level, game.level);
				break;
			case 12:
				break;
			case 13:
				ballPos.z = game.level.positions[0].z + 30;
				if (railTrack == null)
					railTrack = new RailTrack(level, game.level);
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
				if (railTrack == null)
					railTrack = new RailTrack(level, game.level);
				break;
			case 24:
				break;
			case 25:
				break;
			case 26:
				if (railTrack == null)
					railTrack = new RailTrack(level, game.level);
				break;
		}
	}

	public void updateAngles() {
		for (int i = 0; i < game.level.switchCount; i++) {
			if (crateActive[i]) {
				bumpCounts[i] = angles[i];
				Vector3D vector = new Vector3D();
				copyVector(vector, game.level.switches[i].body.velocity);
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
			railTimers[i] %= 360;
			if (game.level.zones[i].triggered) {
				railTimers[i] += 20;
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
			if (doorProbes[i].intersectsBox(ballBounds))
				ballBody.push(doorProbes[i].computeRepulsion(ballBounds, ballBody.velocity));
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
			if (actors[i].intersectsBoxOnSide(ballBounds))
				ballBody.push(actors[i].computeChase(ballBounds, ballBody.velocity));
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
			ballBody.push(ballCollider.computeChase(ballBounds, ballBody.velocity));
	}

	public void checkHits() {
		for (int i = 0; i < stageData.targetCount; i++) {
			if (backFlags[i] && backDone[i] && backEffects[i].intersectsBox(ballBounds)) {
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
		gravityTick += game.deltaMillis;
		countdown = 100 - gravityTick * 100 / 1500;

		if (countdown <= 7)
			countdown = 0;
		if (gravityTick > 1500) {
			gravityTick -= 1500;
			minutes--;
			countdown = 99;
		}
		if (minutes < 0) {
			dead = true;
		}
	}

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
		// cellsG, ballShadows and backNodes must have at least that many entries. Type 14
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
				backNodes[cele].setOffsetX(game.level.positions[i].x / DIV);
				backNodes[cele].setOffsetY(game.level.positions[i].y / DIV);
				backNodes[cele].setOffsetZ(game.level.positions[i].z / DIV);
				cele++;
			} else {
				game.tileModels[i].setOffsetY(game.level.positions[i].y / DIV);
			}
			game.tileModels[i].setOffsetZ(game.level.positions[i].z / DIV);
		}
		for (int i = 0; i < stageData.pointCount; i++) {
			if (stageData.pointActive[i]) {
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

		for (int i = 0; i < game.level.checkpointCount; i++) {
			if (stageData.actors[i].active) {
				anchorCell.setOffsetX(game.level.checkpoints[i].position.x / DIV);
				anchorCell.setOffsetY((game.level.checkpoints[i].position.y + 150) / DIV);
				anchorCell.setOffsetZ(game.level.checkpoints[i].position.z / DIV);
			}
		}
		for (int i = 0; i < game.level.zoneCount; i++) {
			if (game.level.zones[i].triggered && ended == true) {
				game.tileModels[game.level.zoneIndices[i]].setOffsetX(linkOffsets[i].x / DIV);
				game.tileModels[game.level.zoneIndices[i]].setOffsetY(linkOffsets[i].y / DIV);
				game.tileModels[game.level.zoneIndices[i]].setOffsetZ(linkOffsets[i].z / DIV);
			}
		}
		if (miniMap == false && ended == false) {
			camera.setRotationX(0);
			camera.setRotationY(0);
			camera.setRotationZ(0);
			position.x = playerPos.x + offsetX;
			position.y = playerPos.y + offsetY;
			position.z = playerPos.z + offsetZ;
			camera.setTranslationX(position.x);
			camera.setTranslationY(position.y);
			camera.setTranslationZ(position.z);
			cameraOffset.x = playerPos.x - position.x;
			cameraOffset.y = playerPos.y - position.y;
			cameraOffset.z = playerPos.z - position.z;
			camera.setTarget(cameraOffset);
		}
		if (game.level.markerCount > 0) {
			hudOverlay.dispose();
			hudOverlay = null;
			if (miniMap) {
				hudOverlay = new PathScript(debugTextFile, 1);
			} else {
				hudOverlay = new PathScript(debugTextFile, 8);
			}
			for (int i = 0; i < game.level.markerCount; i++) {
				if (ended == true) {
					if (miniMap) {
						hudOverlay.setPosition(ballStartPos[i].x / 8, ballStartPos[i].y / 8, ballStartPos[i].z / 8, i);
					} else {
						hudOverlay.setPosition(ballStartPos[i].x, ballStartPos[i].y, ballStartPos[i].z, i);
					}

					hudOverlay.segments[i].count = depthOrder[i];
					hudOverlay.segments[i].timer = depthValues[i];
					hudOverlay.segments[i].active = depthFlags[i];
				} else {
					hudOverlay.setPosition(ballStartPos[i].x * 8, ballStartPos[i].y * 8, ballStartPos[i].z * 8, i);
					hudOverlay.segments[i].count = depthOrder[i];
					hudOverlay.segments[i].timer = depthValues[i] * 8;
					hudOverlay.segments[i].active = depthFlags[i];
				}
			}


			updateActors();
		}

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
			try {
				if (game.level.liftSizes[i].x == 0 && game.level.liftSizes[i].z == 0 && game.level.liftSizes[i].y != 0) {
					if (game.level.liftDirections[i].x != 0) {
						if (game.level.liftDirections[i].x > 0) {
							fan1Models[i].setOffsetX((game.level.lifts[i].origin.x + 1000) / DIV);
							fan2Models[i].setOffsetX((game.level.lifts[i].origin.x + 1000) / DIV);
						} else {
							fan1Models[i].setOffsetX((game.level.lifts[i].origin.x - 1000) / DIV);
							fan2Models[i].setOffsetX((game.level.lifts[i].origin.x - 1000) / DIV);
						}
						fan1Models[i].setOffsetY(game.level.lifts[i].origin.y / DIV);
						fan2Models[i].setOffsetY(game.level.lifts[i].origin.y / DIV);
						fan1Models[i].setOffsetZ(game.level.lifts[i].origin.z / DIV);
						fan2Models[i].setOffsetZ(game.level.lifts[i].origin.z / DIV);
					} else {
						if (game.level.liftDirections[i].z != 0) {
							fan1Models[i].setOffsetX(game.level.lifts[i].origin.x / DIV);
							fan1Models[i].setOffsetY(game.level.lifts[i].origin.y / DIV);
							fan2Models[i].setOffsetX(game.level.lifts[i].origin.x / DIV);
							fan2Models[i].setOffsetY(game.level.lifts[i].origin.y / DIV);
							if (game.level.liftDirections[i].z < 0) {
								fan1Models[i].setOffsetZ((game.level.lifts[i].origin.z - 1000) / DIV);
								fan2Models[i].setOffsetZ((game.level.lifts[i].origin.z - 1000) / DIV);
							} else {
								fan1Models[i].setOffsetZ((game.level.lifts[i].origin.z + 1000) / DIV);
								fan2Models[i].setOffsetZ((game.level.lifts[i].origin.z + 1000) / DIV);
							}
						}
					}
				} else {
					fan1Models[i].setOffsetX(game.level.lifts[i].origin.x / DIV);
					fan1Models[i].setOffsetZ(game.level.lifts[i].origin.z / DIV);
					if (DIV == 8) {
						fan1Models[i].setOffsetY((game.level.lifts[i].origin.y + 2000) / 8);
						fan2Models[i].setOffsetY((game.level.lifts[i].origin.y + 2000) / 8);
					} else {
						fan1Models[i].setOffsetY(game.level.lifts[i].origin.y + 1800);
						fan2Models[i].setOffsetY(game.level.lifts[i].origin.y + 1800);
					}
					fan2Models[i].setOffsetX(game.level.lifts[i].origin.x / DIV);
					fan2Models[i].setOffsetZ(game.level.lifts[i].origin.z / DIV);
				}
			} catch (Exception e) {
				System.out.println("Exception in fans");
				game.statusText = " 3 " + e.toString();
			}
		}
	}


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
		camera.setTranslationX(cameraTarget.x);
		camera.setTranslationY(cameraTarget.y);
		camera.setTranslationZ(cameraTarget.z);
	}


	/**
	 * Runs in a 30-call cycle. On the call where bonusCount is 1, the camera snaps to the active
	 * actor's position and turns toward its angle, and the current direction is saved in
	 * comboCount.
	 */
	public void updateCamera() {
		int gc = 0;
		int crp = 0;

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
		if (bonusCount == 1) {
			camera.setTranslationX(stageData.actors[activeGroup].position.x);
			camera.setTranslationY(stageData.actors[activeGroup].position.y);
			camera.setTranslationZ(stageData.actors[activeGroup].position.z);
			comboCount = direction;
			if (crp != stageData.actors[activeGroup].type) {
				gc = stageData.actors[activeGroup].type - crp;
				camera.setRotationY(gc);
				switch (stageData.actors[activeGroup].type) {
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
			position.x = camera.translateX;
			position.y = camera.translateY;
			position.z = camera.translateZ;
		}
		bonusCount++;
		// after 30 frames the saved direction is restored
		if (bonusCount == 30) {
			bonusCount = 0;
			if (crp != stageData.actors[activeGroup].type) {
				camera.setRotationY(-gc);
			}
			direction = comboCount;
		}
	}


	/**
	 * A three-step rise of 700, 350 and 150 (1200 per cycle), pushed to ballBody each step. A
	 * frameTick outside 0..2 does nothing.
	 */
	public void bobVertical() {
		switch (frameTick) {
			case 0:
				playerPos.y = playerPos.y + 700;
				ballBody.setPosition(playerPos);
				frameTick = 1;
				break;
			case 1:
				playerPos.y = playerPos.y + 350;
				ballBody.setPosition(playerPos);
				frameTick = 2;
				break;
			case 2:
				playerPos.y = playerPos.y + 150;
				ballBody.setPosition(playerPos);
				frameTick = 0;
				break;
		}
	}

	// offset from a, scaled by its clamped x/z size, chosen by the sign of b and the direction d (0..3)
	public Vector3D computeOffset(Vector3D a, Vector3D b, int d) {
		Vector3D greatest = new Vector3D(0, 0, 0);
		Vector3D result = new Vector3D(0, 0, 0);
		int offsetFactor = 1;
		int absX = Math.abs(a.x);
		if (absX > 150) absX = 150;
		int absZ = Math.abs(a.z);
		if (absZ > 150) absZ = 150;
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
					result.z = offsetFactor * -(absZ + 30);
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

	public void updateMovement() {
		deltaX = 0;
		deltaZ = 0;

		int dx = 0;
		int dz = 0;
		int oldX = position.x;
		int oldZ = position.z;

		playerPos = ballBody.getPosition();

		if (!dead || direction != baseDirection) {
			if (playerPos.y > game.level.minHeight - 7000) {
				position.x = playerPos.x + offsetX;
				position.y = playerPos.y + offsetY;
				position.z = playerPos.z + offsetZ;
			}
		}

		if (game.mediumMode && !finished2) {
			if (playerPos.y < game.level.minHeight - 7000) {
				game.sounds[2].setPlaying(true);
			    game.sounds[2].play();
			    game.sounds[2].setPlaying(false);
			    
				finished2 = true;
			}
		}

		camera.setTranslationX(position.x);
		camera.setTranslationY(position.y);
		camera.setTranslationZ(position.z);

		deltaX = position.x - oldX;
		deltaZ = position.z - oldZ;

		if (game.isKeyDown(game.key7) && !game.isKeyDown(game.key3) && !game.isKeyDown(game.key1)) {
			if (flipped == false) {
				bulletSpeed = 0;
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

				ballScale = ballScale - 1024;
				direction = direction - 1024;
				bulletCount = ballScale;
				if (direction <= -1024)
					direction = 3072;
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
				int startX = position.x;
				int startZ = position.z;

			}
			offsetX = fogDistance * renderer.cos(angle) / 4096;
			offsetZ = fogDistance * renderer.sin(angle) / 4096;

			position.x = playerPos.x + offsetX;
			position.y = playerPos.y + offsetY;
			position.z = playerPos.z + offsetZ;

			camera.setTranslationX(position.x);
			camera.setTranslationY(position.y);
			camera.setTranslationZ(position.z);

			cameraOffset.x = playerPos.x - position.x;
			cameraOffset.y = playerPos.y - position.y;
			cameraOffset.z = playerPos.z - position.z;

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
				int startX = position.x;
				int startZ = position.z;
			}
			offsetX = fogDistance * renderer.cos(angle) / 4096;
			offsetZ = fogDistance * renderer.sin(angle) / 4096;

			position.x = playerPos.x + offsetX;
			position.y = playerPos.y + offsetY;
			position.z = playerPos.z + offsetZ;

			camera.setTranslationX(position.x);
			camera.setTranslationY(position.y);
			camera.setTranslationZ(position.z);

			cameraOffset.x = playerPos.x - position.x;
			cameraOffset.y = playerPos.y - position.y;
			cameraOffset.z = playerPos.z - position.z;

			camera.setTarget(cameraOffset);
		}

		if (game.isKeyDown(game.key1) && !blocked) {
			if (offsetY <= floorY) {
				offsetY = floorY;
				controlMode = 0;
				game.keyStates[game.key1] = false;
				return;
			}

			offsetY -= hitFlash;

			switch (ballScale) {

			case 1024:
				if (offsetZ > cooldown) {
					offsetZ -= bounceCount;
					fogDistance -= bounceCount;
				} else {
					offsetZ = cooldown;
					fogDistance = cooldown;
					controlMode = 0;
				}
				break;

			case 2048:
				if (-offsetX > cooldown) {
					offsetX += bounceCount;
					fogDistance -= bounceCount;
				} else {
					offsetX = -cooldown;
					fogDistance = cooldown;
					controlMode = 0;
				}
				break;

			case 3072:
				if (-offsetZ > cooldown) {
					offsetZ += bounceCount;
					fogDistance -= bounceCount;
				} else {
					offsetZ = -cooldown;
					fogDistance = cooldown;
					controlMode = 0;
				}
				break;

			case 4096:
				if (offsetX > cooldown) {
					offsetX -= bounceCount;
					fogDistance -= bounceCount;
				} else {
					offsetX = cooldown;
					fogDistance = cooldown;
					controlMode = 0;
				}
				break;
			}
		}

		if (game.isKeyDown(game.key3)) {
			if (offsetY >= ballCount) {
				offsetY = ballCount;

				controlMode = 0;

				game.keyStates[game.key3] = false;

				if (airTime > 100) {
					controlMode = 2;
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
					controlMode = 0;
				}
				break;

			case 2048:
				if (-offsetX < reloadTimer) {
					offsetX -= bounceCount;
					fogDistance += bounceCount;
				} else {
					offsetX = -reloadTimer;
					fogDistance = reloadTimer;
					controlMode = 0;
				}
				break;

			case 3072:
				if (-offsetZ < reloadTimer) {
					offsetZ -= bounceCount;
					fogDistance += bounceCount;
				} else {
					offsetZ = -reloadTimer;
					fogDistance = reloadTimer;
					controlMode = 0;
				}
				break;

			case 4096:
				if (offsetX < reloadTimer) {
					offsetX += bounceCount;
					fogDistance += bounceCount;
				} else {
					offsetX = reloadTimer;
					fogDistance = reloadTimer;
					controlMode = 0;
				}
				break;
			}
		}
	}

	void updateState() {

		// Steps are 0 while dead below surfaceY. They are 2500 for a jump in the air above it,
		// and 1500 otherwise.
		if (!ballBody.grounded && playerPos.y < game.level.minHeight) {
			mapWidth = 0;
		} else {
			mapWidth = 1500;
		}
		if (!ballBody.grounded && cameraLocked && playerPos.y > game.level.minHeight) {
			mapWidth = 2500;
		}

		if (ballBody.isGroundState()) {
			if (!gameOver) {
				cameraFar = 13000;

				if (playerPos.y <= pathStep) {
				} else {
					fallStartY = playerPos.y;
				}
				gameOver = true;
			}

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
				ballBody.heavy = false;
				mapWidth = 0;
			}

			if (mode != 0) {
				if (playerPos.y > pathStep) {
					cameraFar -= 400;
					if (cameraFar < 0) {
						cameraFar = 0;
					}
					ballBody.heavy = false;
				}
				if (pathStep > playerPos.y) {

					cameraFar += 600;
					if (cameraFar > 12000) {
						cameraFar = 12000;
					}

					ballBody.heavy = true;
				}
			} else {

				if (playerPos.y > pathStep) {

					cameraFar -= 150;
					if (cameraFar < 0) {
						cameraFar = 0;
					}

					ballBody.heavy = false;
				} else if (pathStep > playerPos.y) {
					cameraFar += 200;
					ballBody.heavy = true;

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
		if (game.isKeyDown(game.keySoftLeft) || game.isKeyDown(game.key5)) {
			game.keyStates[game.keySoftLeft] = false;
			game.keyStates[game.key5] = false;

			if (!ballBody.onSlope && !aimingNearHole && ballBody.grounded) {
				checkpointIndex = playerPos.y;

				if (mode == 1) {
					if (game.frameDelay == 1) {
						ballBody.push(new Vector3D(0, 290, 0));
					} else {
						ballBody.push(new Vector3D(0, 270, 0));
					}
				} else {
					ballBody.push(new Vector3D(0, 194, 0));
				}
				cameraLocked = true;
			}
		}
		if (game.isKeyDown(game.keyDown) || game.isKeyDown(game.key2)) {
			forwardMoving = true;
			if (!ballBody.onSlope && !aimingNearHole) {
				stepPlayerBackward();

				ballBody.setDrift(cameraPosition);
			}
		}
		if (game.isKeyDown(game.keyUp) || game.isKeyDown(game.key8)) {
			bumped = true;
			if (!ballBody.onSlope && !aimingNearHole) {
				stepPlayerForward();
				ballBody.setDrift(cameraPosition);
			}
		}
		if (game.isKeyDown(game.keyLeft) || game.isKeyDown(game.key4)) {
			sideMoving = true;
			if (!ballBody.onSlope && !aimingNearHole) {
				stepCameraBackward();

				ballBody.setDrift(camPos);
			}
		}
		if (game.isKeyDown(game.keyRight) || game.isKeyDown(game.key6)) {
			boosting = true;
			if (!ballBody.onSlope && !aimingNearHole) {
				stepCameraForward();

				ballBody.setDrift(camPos);
			}
		}
	}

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

	void updateHeading() {
		bgState = angleIndex;

		Vector3D move = new Vector3D();

		copyVector(move, ballBody.velocity);

		move.y = 0;

		move.x /= 15;
		move.z /= 15;

		double speed = Math.sqrt(move.x * move.x + move.y * move.y + move.z * move.z);
		int stepCount = (int) speed * 4;

		if (speed == 0.0) {
			if (ballBody.grounded && (forwardMoving || bumped || sideMoving || boosting)) {
				stepCount = 3;
			}
		}

		int turn = stepCount % 360;
		angleIndex += turn / 2;
		angleIndex %= 360;

		copyVector(cameraDir, ballBody.facing);
	}

	void normalizeScaled(Vector3D dest, Vector3D src) {
		int length = (int) Math.sqrt(src.x * src.x + src.y * src.y + src.z * src.z);
		if (length == 0)
			return;

		dest.x = (src.x << 12) / length;
		dest.y = (src.y << 12) / length;
		dest.z = (src.z << 12) / length;
	}
}
