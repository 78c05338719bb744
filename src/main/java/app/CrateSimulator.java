package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Image;

/**
 * Scene for one level. The constructor binds it to the game, loads the stage data for that level
 * and loads the loading-screen and HUD images.
 */
public class CrateSimulator implements Scene {
    boolean sceneReady;
    boolean airborne;
    boolean paused = false;
    int frameCount = 0;
    int tickCount = 0;
    int scoreValue = 0;
    int bonusValue = 0;
    long startTime = 0L;
    boolean finished = false;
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
    int countdown = 0;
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
    Image screenImage;
    Image loadingLightImage = null;
    Image blueBgImage = null;
    Image loadingBarImage = null;
    Image overlayImage = null;
    Image goMotionImage = null;
    Image image20 = null;
    Image hudGreenImage = null;
    Image effectRedImage = null;
    Image effectBlueImage = null;
    Image medalFlashingBgImage = null;
    int medalFrame = 0;
    boolean medalShown = false;
    boolean checkpointPassed;
    boolean reversing;
    boolean boosting;
    boolean skidding;
    boolean[] keyStates;
    double bestTime = 5E06;
    Image titleImage = null;
    public boolean exitRequested = false;
    int selectedItem = -1;
    int hoveredItem = -1;
    int lastItem = -1;
    MainGame game;
    /**
     * Static, so all instances share these and a new scene sees the camera values left by the
     * previous one.
     */
    public static Vector3D cameraPosition;
    public static Vector3D cameraTarget;
    public boolean loaded;
    public boolean restarting = false;
    public int cameraAngle = -137;
    int rotation = 0;
    Vector3D velocity;
    int heading;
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
    boolean autoCamera = true;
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
    Controller controller;
    Vehicle[] opponents;
    Track track;
    String[] messages;
    static boolean debug = false;
    template.Hud hud;
    /**
     * Static like the camera vectors, so the view size is shared by every instance.
     */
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
    int stage;
    int stageCount;
    int elapsed;
    int lastTick;
    int tickDelta;
    int frameDelay;
    int fps;
    boolean slowMotion;
    template.Layer backgroundLayer;
    template.Layer foregroundLayer;
    boolean layersReady = false;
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
    Effect effect;
    Vehicle ghostVehicle;
    boolean ghostActive = false;
    template.FigureModel ghostFigure;
    Particles particles = new Particles();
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
    Element[] elements;
    Element startElement;
    Element goalElement;
    Element arrowElement;
    Element shadowElement;
    Element smokeElement;
    Element sparkElement;
    Element dustElement;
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
    int bonusCount = 0;
    int bonusTimer = 0;
    boolean bonusActive;
    public Vector3D eyePosition = new Vector3D(0, 0, 0);
    public Vector3D targetPosition = new Vector3D(0, 0, 0);
    public Vector3D upVector = new Vector3D(0, 0, 0);
    int speedLimit = 15;
    boolean turbo = false;

    /**
     * Marks the game's scene as active before any loading, so the flag is set even if stage data
     * or images fail to load.
     */
    public CrateSimulator(MainGame game, int levelNumber) {
        game.sceneActive = true;
        sceneReady = false;
        airborne = false;
        frameCount = 0;
        fadingOut = false;
        this.game = game;
        level = levelNumber;
        // Keeps the game's level in step with this scene's level.
        game.currentLevel = level;
        // The transform must start as identity so later operations on it begin from no rotation or
        // translation.
        affine.setIdentity();
        try {
            stageData = new template.StageData(level);
        } catch (Exception e) {
            // A stage data failure is logged to the console and stored in the game's error message
            // with a " G2 " prefix; construction goes on.
            System.out.println(new StringBuffer().append("Game : Comp Info").append(e.toString()).toString());
            game.errorMessage = new StringBuffer().append(" G2 ").append(e.toString()).toString();
        }
        // The time limit comes from the stage data built above.
        goal = stageData.timeLimit;
        // Missing images are reported but do not stop the scene from being built
        try {
            // All images load in one try block, so the first one that fails leaves itself and
            // every later image in this list null. Images loaded before it are kept.
            loadingBarImage = Image.createImage("/loading_bar.png");
            blueBgImage = Image.createImage("/BluBG.png");
            loadingLightImage = Image.createImage("/loading_light.png");
            goMotionImage = Image.createImage("/go_motion.png");
            image20 = Image.createImage("/20.png");
            hudGreenImage = Image.createImage("/hud_green.png");
            effectRedImage = Image.createImage("/effect_red.png");
            effectBlueImage = Image.createImage("/effect_blue.png");
            medalFlashingBgImage = Image.createImage("/medal_flashing_bg.png");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Check some image file missing").append(e.toString())
                    .toString());
        }
    }
}
