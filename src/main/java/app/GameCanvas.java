/*
 * Runs a full-screen MIDP canvas game whose own thread loops forever, calling update and then
 * render into an off-screen image while holding frameLock, then asking for a repaint so paint
 * copies that image to the display. The int field state picks what each pass does. Menus, prompts
 * and the splash are handled here, while states 3, 6, 15 and 16 are handed to the objects stored
 * at those indexes of screens. Key events only set flags in keyStates, which update polls and
 * clears after acting on them. Settings and times are persisted through ScoreStore as one int
 * code, 21 longs and 21 four-byte names, and buildScene turns the static TrackData arrays into
 * positioned 3D models.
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

import template.AudioPlayer;
import template.ModelInstance;
import template.ScoreStore;

/**
 * Implements Runnable so the constructor can start the game loop on this same object; the event
 * thread delivers keyPressed, keyReleased, paint and the notify calls while the loop thread runs
 * update and render, so keyStates and state are touched from both threads.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public Mobile3DevMIDlet midlet;
    boolean musicOff;
    boolean sfxOff;
    long currentTime;
    long lastFrameTime;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    /**
     * Initial per-entry times written, one long each, into a fresh record by loadSaveData; every
     * record written by this class holds exactly 21 such longs, matching this array's length.
     */
    long[] defaultScores = {302000, 303000, 303000, 302500, 302000, 302500,
                            303000, 304000, 303500, 303500, 304000, 306500,
                            306000, 307000, 311000, 305500, 304000, 303000,
                            306500, 308000, 305500};

    /**
     * Set by every keyPressed and cleared by every keyReleased whatever the key, so it reflects
     * only the most recent event; the title state uses it as its any-key signal.
     */
    boolean anyKeyHeld;
    public boolean hidden;
    public boolean musicActive = false;

    public Image backBuffer;
    Graphics backGraphics;
    public short frameDelay = 2; // sleep between frames in ms

    public String platformName = "";
    public String statusMessage = new String(" ");
    public String lifecycleLog = new String(" ");

    /**
     * Chosen in the mode menu (state 5) as the selected row, 0 to 2, and read by buildScene to
     * pick the blue, plain or yellow variant of each coloured track piece.
     */
    public static short colorScheme = 0;

    /**
     * Allocated with 18 slots in initRenderer; update and render index it directly by state for
     * states 3, 6, 15 and 16, so those slots must hold a screen before their state is entered.
     */
    public Screen[] screens;

    /**
     * Current mode of the state machine in update and render; values used here are 0 splash, 1
     * title, 2 main menu, 4, 5, 7, 9, 17 and 23 lists, 8, 12, 13, 19 and 21 prompts, and 3, 6, 15,
     * 16 delegated screens.
     */
    public int state;

    /**
     * Passed as the first argument of setPerspectiveDegrees for every model that buildScene and
     * the sprite setup create.
     */
    public int viewDistance = 128;
    /**
     * Holds the last two decimal digits of the stored code after loadSaveData, and is advanced by
     * saveProgress(false) before being packed back into that code.
     */
    public int levelIndex;

    ScoreStore recordStore;
    boolean bonusMenu = false;

    public long timer = 0;
    TrackData levelLoader;
    /**
     * Eleven one-shot effect players created by loadSounds; stopSounds stops each one, so all
     * eleven slots must be filled first.
     */
    AudioPlayer[] sfxClips = new AudioPlayer[11];
    /**
     * Five background tracks created by loadLevelMusic and torn down by releaseMusic; index order
     * matches the file paths chosen in state 17.
     */
    AudioPlayer[] musicTracks = new AudioPlayer [5];
    /**
     * Resource path of the confirmed background track; state 17 sets it using the same
     * index-to-file order that loadLevelMusic uses.
     */
    String currentMusic = "";
    /**
     * Index into musicTracks of the last confirmed track; opening the music list in state 9
     * focuses and plays this entry, so it must stay within 0 to 4.
     */
    public int selectedLevel = 0;
    /**
     * Built in initMenus by feeding it seven consecutive groups whose sizes come from tileCounts.
     */
    public ListPanel levelLayout;

    int splashFrame = 0;
    int splashOffset = 0;
    /**
     * Starts at 3 so drawSplash begins with its arrow sweep once the progress bar has filled, then
     * moves to 4 for the final frames.
     */
    int splashPhase = 3;
    /**
     * Width in pixels of the red splash progress bar; after the bar fills it keeps counting up as
     * a frame counter for the later splash phases.
     */
    int loadProgress = 0;
    boolean splashRunning=true;
    int blinkCounter=0;
    Image logoImage = null;
    Image arrowImage = null;
    Image beatImage = null;

    boolean splashDone = false;
    boolean blinkVisible = true;
    /**
     * Byte counter driving the title blink; blinkVisible flips whenever it is a multiple of 10.
     */
    byte tickCounter = 0;

    /////////////////////       Menus and Menu Items  ////////////////////
    ScrollMenu activeMenu;
    String[] menuItems;
    String[] stageItems;
    String[] levelSelectItems;

    ScrollMenu mainMenu;
    String[] mainMenuItems;
    String[] modeItems;

    String defaultName;
    int spareIndex = 0;
    ScrollMenu settingsMenu;
    String[] settingsItems;

    int soundSetting;
    ScrollMenu soundMenu;
    public String[] pauseItems;
    /**
     * String ids for the three sound choices, indexed by soundSetting in drawSoundMenu, so
     * soundSetting must stay within 0 to 2 as the state 23 wrap-around keeps it.
     */
    public int[] labelIds = {83, 82, 38};

    /**
     * Tied to settingsMenu.mode: true shows mode 0 and false mode 1; toggled by settings row 2 and
     * packed into the save code's hundreds digit.
     */
    public boolean soundOn = true;

    ModelInstance[] ballModels;
    ModelInstance[] trackModels;

    /**
     * Read by paint, showNotify, hideNotify, drawSoundMenu and the music list's exit to decide
     * whether the game stage in screens[3] is the active context.
     */
    public boolean inGame = false;
    public static int playTime = 0;
    int maxLevel;
    /**
     * Call counter for drawSidePanel; every tenth call moves the glow images.
     */
    public int animStep;
    /**
     * Vertical shift of the side-panel glow images, stepped by 39 and reset to 0 on reaching 117.
     */
    public int cloudOffset;
    /**
     * Milliseconds since the previous update, capped at 120.
     */
    int frameDelta;
    public Light sceneLight;
    public Effect3D sceneEffect;
    public Graphics3D renderer3D;
    public Image titleImage;
    public Image barImage;
    public Image tileImage;
    public Image greenGlow;
    public Image redGlow;
    public Image goldMedal;
    public Image silverMedal;
    public Image bronzeMedal;
    public static int fpsCounter = 0;
    /**
     * Frames counted during the last window of just over one second, refreshed by countFrame.
     */
    public static int fps = 0;
    /**
     * These variables are used to determine the framerate.
     */
    private static long fpsTimestamp = 0;
    Thread gameThread;
    /**
     * Held for one whole update plus render pass; showNotify takes the same lock before driving
     * the game stage so it cannot interleave with a frame in progress.
     */
    private final Object frameLock = new Object();

    /**
     * Sizes of the seven groups passed to levelLayout in initMenus; each group's start offset is
     * 63 plus the sum of the sizes before it.
     */
    public int[] tileCounts = {3, 2, 2, 1, 3, 4, 1};

    /**
     * One pressed flag per key constant below, 21 in all, indexed by keyNum0 to keyClear.
     */
    public boolean   keyStates[] = { false, false, false, false, false, false,
                                     false, false, false, false, false, false,
                                     false, false, false, false, false, false,
                                     false, false, false};

    /**
     * Static indexes into keyStates; keyPressed and keyReleased map device key codes onto them,
     * and every value must stay below keyStates.length, which is 21.
     */
    public static byte keyNum0          =0;
    public static byte keyNum1          =1;
    public static byte keyNum2          =2;
    public static byte keyNum3          =3;
    public static byte keyNum4          =4;
    public static byte keyNum5          =5;
    public static byte keyNum6          =6;
    public static byte keyNum7          =7;
    public static byte keyNum8          =8;
    public static byte keyNum9          =9;
    public static byte keyStar          =10;
    public static byte keyHash          =11;
    public static byte keyUp            =12;
    public static byte keyDown          =13;
    public static byte keyLeft          =14;
    public static byte keyRight         =15;
    public static byte keyFire          =16;
    public static byte keySoftLeft      =17;
    public static byte keySoftRight     =18;
    public static byte keyMenu          =19;
    public static byte keyClear         =20;

    /**
     * Sets up display metrics, fonts, sounds, images and the 3D renderer, starts the loop thread
     * and then loads saved settings; any exception is only logged, leaving the remaining fields at
     * their defaults.
     */
    public GameCanvas(Mobile3DevMIDlet midlet) {
        try {
            this.midlet = midlet;

            // Full-screen mode is requested before the size is read so the centre values and back
            // buffer are based on the full-screen area.
            setFullScreenMode(true);

            screenWidth = getWidth();
            screenHeight = getHeight();
            centerX = (screenWidth/2);
            centerY = (screenHeight/2);

            // FontRenderer is set up before anything else calls getString or drawString, which
            // initMenus and every menu rely on.
            FontRenderer.initCanvas(null, this);
            FontRenderer.setFontImages(Image.createImage("/F1_r.png"), 
                                       Image.createImage("/font_big.png"));

            loadSounds();
            //setting up level music
            currentMusic = "/1.mid";

            screenWidth = getWidth();
            screenHeight = getHeight();
            centerX = (screenWidth/2);
            centerY = (screenHeight/2);
            // Off-screen image that render draws into and paint copies; backGraphics is its one
            // Graphics, reused every frame.
            backBuffer = Image.createImage(screenWidth,screenHeight);
            backGraphics = backBuffer.getGraphics();

            anyKeyHeld = false;

            titleImage = Image.createImage("/3D Superball_Title_176_220.png");
            barImage = Image.createImage("/3D Superball_Inside_176_220_bar.png");
            greenGlow = Image.createImage("/greenlight_glow.png");
            redGlow = Image.createImage("/redlight_glow.png");
            goldMedal = Image.createImage("/golden.png");
            silverMedal = Image.createImage("/silver.png");
            bronzeMedal = Image.createImage("/bronze.png");
            tileImage = Image.createImage("/3D Superball_Inside_176_220_tile.png");
            // Must run before the thread starts below, since it sets state to 0 and creates the
            // screens array that update and render index.
            initRenderer();

            currentTime = 0;
            lastFrameTime = 0;
            frameDelta = 0;
            levelIndex = 1;

            // Record store named "Scores", read and rewritten whole by loadSaveData, saveProgress
            // and the state 5 score load.
            recordStore = new ScoreStore("Scores");
            gameThread = new Thread(this);
            // From here on run executes concurrently with the rest of this constructor; state 0
            // only clears keys and draws the splash, which does not depend on the fields set
            // below.
            gameThread.start();

            // Set before loadSaveData, so any settings it decodes from the stored code overwrite
            // these defaults.
            musicOff = false;
            sfxOff =false;

            defaultName = new String("AAAA");
            loadSaveData();

        } catch(java.lang.Exception e) {
            System.out.println("Exception in Mobile3Dev constructor"+e);
            e.printStackTrace();
        }
    }

    /**
     * Builds the level and score screens, the level layout panel and the main and sound menus;
     * update calls it once from state 12 after the splash, and states 1 and 2 use mainMenu, so
     * that call has to come first.
     */
    private void initMenus() {
        screens[6] = new LevelMenu(this);
        screens[15] = new HighScores(this);

        /*          LEVEL DATA MENU OPTIONS     */
        int offset = 63;
        levelLayout = new ListPanel(this);
        // Feeds each group its running start offset and size: with tileCounts {3, 2, 2, 1, 3, 4,
        // 1} the starts are 63, 66, 68, 70, 71, 74 and 78.
        for(int i=0; i<tileCounts.length; i++) {
            levelLayout.loadLines(i, offset, tileCounts[i]);
            offset += tileCounts[i];
        }
        /*          SOUND MENU OPTIONS      */
        pauseItems = new String[2];
        // The two rows of the sound submenu: row 0 is the value cycled with left and right in
        // state 23, row 1 returns to settings.
        pauseItems[0] =  FontRenderer.getString(24);
        pauseItems[1] =  FontRenderer.getString(84);

        soundMenu = new ScrollMenu(pauseItems, null, null, null, (screenHeight/3-10), 2, 
                                   5, null, null, false, 2, 15);

        /*          MAIN MENU OPTIONS       */
        mainMenuItems = new String[6];
        // Main menu rows are string ids 0 to 5; update's state 2 switch maps rows 0 and 2 to
        // modes, 1 to the stage list, 3 to settings, 4 to help and 5 to exit.
        for(int i=0; i<6; i++) {
            mainMenuItems[i] = FontRenderer.translate(FontRenderer.getString(i));
        }

        mainMenu = new ScrollMenu(mainMenuItems, barImage, 
                                  FontRenderer.getString(23),
                                  null, 65, 7, 17, 
                                  "/arrowUp.png", 
                                  "/arrowDn.png", false, 10, 15);
        // The tile and glow images are shared with every other ScrollMenu built in update, and
        // loadImages runs only after they are assigned.
        mainMenu.tile = tileImage;
        mainMenu.arrowUp = greenGlow;
        mainMenu.arrowDown = redGlow;
        mainMenu.compact = true;
        mainMenu.loadImages();
    } 

    /**
     * Endless frame loop: state changes and drawing happen under frameLock, and the repaint
     * happens outside it so the event thread's paint is not held up by the lock.
     */
    public final void run() {
        while (true) {
            synchronized(frameLock) {
            update();
            render(backGraphics);
            }
            repaint();
            // serviceRepaints waits until the pending paint has run, so the next update cannot
            // start drawing into backBuffer while paint is still copying it.
            serviceRepaints();
            try {
                // Short pause after each frame; an interrupt is logged into statusMessage and the
                // loop carries on.
                Thread.sleep(frameDelay);
            } catch (Exception e) {       
                statusMessage = " "+e;
                System.out.println("Exception -->  in canvas constructor "+e);
            }
        }
    }


    /**
     * Puts the state machine in state 0, creates the screens array with the loading screen at 16,
     * and builds the shared light, effect and Graphics3D used for 3D drawing.
     */
    private void initRenderer(){
        try {
            state = 0;
            platformName = System.getProperty("microedition.platform");
            // Only a platform string of at least 16 characters is shortened; a null value becomes
            // empty and a shorter one is kept whole.
            if(platformName == null) platformName = "";
            // For a 20-character platform string, for example, this keeps the characters at
            // indexes 12 to 15.
            if(platformName.length() >= 16) platformName = platformName.substring(12,16);

            screens = new Screen [18];
            screens[16] = new LoadingScreen(this);
            // Light direction is the vector (0, 1024, 4096); the effect built from it has
            // transparency turned on for every model drawn with sceneEffect.
            sceneLight = new Light(new Vector3D(0, 1024, 4096), 0x1666, 0);
            sceneEffect = new Effect3D (sceneLight, 0, true, null);
            sceneEffect.setTransparency(true);
            renderer3D     = new Graphics3D();

            /* initialize the frame rate. */
            fpsTimestamp = System.currentTimeMillis();
        } catch(Exception e) {
           System.out.println("Exception -->  init of canvas"+e);
        }
    }

    /**
     * Copies the frame prepared by run; while in game, a GameStage with isDebug set has its
     * overlayImage shown instead of the back buffer.
     */
    public final void paint( Graphics g ) {
        if(inGame) {
            if(((GameStage)screens[3]).isDebug) {
                g.drawImage(((GameStage)screens[3]).overlayImage, 0, 0, 
                                                             Graphics.TOP | 
                                                             Graphics.LEFT);
                return;
            }
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
           g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

/////////////////////////////////////////////////////////////////
    private void update() {
        try {
            currentTime = System.currentTimeMillis();
            // The gap between calls is capped at 120 ms, so a 500 ms stall is recorded as 120.
            frameDelta = (int)(currentTime - lastFrameTime);
            if(frameDelta > 120) {
                frameDelta = 120;
            }
            // Outside active play, or when the stage is finished2 or disabled, the key 5 and fire
            // are turned into soft-left so each menu only needs to test soft-left to confirm;
            // screens[3] is only cast when state is 3, because the first test short-circuits
            // otherwise.
            if(state != 3 || 
               ((GameStage)screens[3]).finished2 || 
               ((GameStage)screens[3]).disabled) {
                // Key 5 is left alone in state 14, where it keeps its own meaning.
                if(isKeyHeld(keyNum5) && state != 14) {
                    keyStates[keySoftLeft] = true;
                    keyStates[keyNum5] = false;
                }
                if(isKeyHeld(keyFire)) {
                    keyStates[keySoftLeft] = true;
                    keyStates[keyFire] = false;
                }

            }
            lastFrameTime = currentTime;

            switch(state) {
                case 0:
//update default state
                    for (int i=0; i < keyStates.length; i++) {
                        keyStates[i] = false;
                    }
                    break;
                case 1:
//update title state
                    tickCounter++;
                    if(tickCounter % 10 == 0) {
                        blinkVisible = !blinkVisible;
                    }
                    for( int i = 0; i < keyStates.length; i++ )
                        keyStates[i] = false;
                    // Any key pressed and not yet released leaves the title; the title image is
                    // dropped, so render's state 1 cannot be shown again without reloading it.
                    if( anyKeyHeld ) {
                        anyKeyHeld = false;
                        for( int i = 0; i < keyStates.length; i++ ) {
                            keyStates[i] = false;
                        }

                        titleImage = null;
                        state = 2;
                        mainMenu.resetPhase();
                        tickCounter = 0;
                        blinkVisible = true;
                    }
                    break;

                case 2:
//update main menu state
                    if(isKeyHeld(keyUp)) {
                        mainMenu.selectPrevious();
                        keyStates[keyUp] = false;
                        break;
                    }
                    else if(isKeyHeld(keyDown)) {
                        mainMenu.selectNext();
                        keyStates[keyDown] = false;
                        break;
                    }
                    else if(isKeyHeld(keySoftLeft)) {
                        // The confirmed row decides which list is built; each list gets the shared
                        // tile and glow images before its state is entered.
                        int choice = mainMenu.getSelectedIndex();
                        keyStates[keySoftLeft] = false;
                        switch(choice) {
                            case 0:
                            case 2:
        //quick-race    or             campaign  mode
                                modeItems = new String[3];
                                for(int i=0; i<3; i++) {
                                    modeItems[i] = FontRenderer.
                              translate(FontRenderer.getString((i+7)));
                                }
                                activeMenu = new ScrollMenu(modeItems, 
                                                            barImage, 
                                                            FontRenderer.
                                                             getString(23), 
                                                            FontRenderer.
                                                             getString(24), 
                                                            100, 
                                                            3, 
                                                            10, 
                                                            "/arrowUp.png", 
                                                            "/arrowDn.png", 
                                                            false, 
                                                            3, 
                                                            17);

                                activeMenu.tile = tileImage;
                                activeMenu.arrowUp = greenGlow;
                                activeMenu.arrowDown = redGlow;
                                activeMenu.wrapped = true;
                                state = 5;
                                if(choice == 2) {
                                    bonusMenu = true;
                                }
                                break;
                            case 1:
        //select stage
                                stageItems = new String[11];
                                for(int i=0; i<stageItems.length; i++) {
                                    stageItems[i] = FontRenderer.
                                                                getString((i+25));
                                }
                                activeMenu = new ScrollMenu(stageItems,
                                                             barImage, 
                                                             FontRenderer.
                                                              getString(24), 
                                                             null, 
                                                             57, 
                                                             8, 
                                                             7, 
                                                             "/arrowUp.png", 
                                                             "/arrowDn.png",
                                                             true,
                                                             8,
                                                             20);
                                activeMenu.tile = tileImage;
                                activeMenu.arrowUp = greenGlow;
                                activeMenu.arrowDown = redGlow;
                                state = 7;
                                break;
                            case 3:
        //options
                              try {      
                                // Five settings rows: 0 uses string 21, rows 1 and 2 string ids 84
                                // and 85, row 3 id 126 and row 4 id 24; the row order must match
                                // the state 9 switch.
                                settingsItems = new String[5];
                                for(int i=0; i<5; i++) {
                                    if(i==0) {
                                        settingsItems[i] = FontRenderer.
                                                   getString(21);
                                    }
                                    if (i>0 && i<3) {
                                        settingsItems[i] = FontRenderer.
                                       translate(FontRenderer.
                                       getString((i+83)));
                                    }
                                    else if(i == 4) {
                                        settingsItems[i] = FontRenderer.
                                       translate(FontRenderer.
                                       getString(24));
                                    }
                                    else if(i == 3) {
                                        settingsItems[i] = FontRenderer.
                                       translate(FontRenderer.
                                       getString(126));
                                    }
                                } 
                                settingsMenu = new ScrollMenu(settingsItems, 
                                                               barImage, 
                                                               FontRenderer
                                                               .getString(23), 
                                                               null, 
                                                               70, 
                                                               5, 
                                                               5, 
                                                               "/arrowUp.png", 
                                                               "/arrowDn.png", 
                                                               false, 
                                                               5, 
                                                               20);
                                settingsMenu.tile = tileImage;
                                settingsMenu.arrowUp = greenGlow;
                                settingsMenu.arrowDown = redGlow;
                                settingsMenu.split = true;
                                // The menu's mode mirrors soundOn, 0 for on and 1 for off, the
                                // same mapping the state 9 row 2 toggle keeps.
                                if(soundOn)
                                  settingsMenu.mode = 0;
                                else
                                  settingsMenu.mode = 1;
                                state = 9;
                              } 
                              catch(Exception e) {
                                System.out.println(" Settings Menu "+e);
                              }
                              
                                break;
                            case 4:
        //how to play
                                menuItems = new String[9];
                                for(int i=0; i<menuItems.length; i++) {
                                    menuItems[i] = FontRenderer.
                                                   getString((i+40));
                                }
                                activeMenu = new ScrollMenu(menuItems, 
                                                             barImage, 
                                                             FontRenderer.
                                                              getString(24), 
                                                             null,
                                                             57, 
                                                             8, 
                                                             7, 
                                                             "/arrowUp.png", 
                                                             "/arrowDn.png",
                                                             true, 8, 17);
                                activeMenu.tile = tileImage;
                                activeMenu.arrowUp = greenGlow;
                                activeMenu.arrowDown = redGlow;
                                state = 4;
                                break;

                            case 5:
        //exit
                                state = 13;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 3:
                case 6:
                case 15:
                case 16:
//update active gameplay state
                    screens[state].update();
                    break;
                case 4:
        //how to play sub-menu
                    activeMenu.title = FontRenderer.getString(4);
                    if(isKeyHeld(keyUp)) {
                        activeMenu.selectPrevious();
                        break;
                    }
                    else if(isKeyHeld(keyDown)) {
                        activeMenu.selectNext();
                        break;
                    }
                    else if(isKeyHeld(keySoftLeft)) {
        //back to main menu
                        state = 2;
                        mainMenu.resetPhase();
                        activeMenu.release();
                        activeMenu = null;
                        for(int i=0; i<9; i++) menuItems[i] = null;
                        menuItems = null;
                        keyStates[keySoftLeft] = false;
                        }
                    break;
                case 5:
      //quick race and championship mode sub-menu
                    if(bonusMenu)
                      activeMenu.title = FontRenderer.getString(2);
                    if(isKeyHeld(keyUp)) {
                        activeMenu.selectPrevious();
                        keyStates[keyUp] = false;
                        break;
                    }
                    else if(isKeyHeld(keyDown)) {
                        activeMenu.selectNext();
                        keyStates[keyDown] = false;
                        break;
                    }
          else if(isKeyHeld(keySoftRight))
          {
            // Soft-right cancels: the mode list and its items are released and bonusMenu is
            // cleared so a later normal mode choice goes to the level menu.
            keyStates[keySoftRight] = false;
            for(int i=0; i<3; i++) {
              modeItems[i] = null;
            }
            modeItems = null;
            activeMenu.release();
            activeMenu = null;
            state = 2;
            mainMenu.resetPhase();

            if(bonusMenu)
              bonusMenu = false;
            
          }
                    else if(isKeyHeld(keySoftLeft)) {
                        // The row index doubles as the colour scheme, so the mode chosen here
                        // decides which model variants buildScene loads later.
                        short choice = (short)activeMenu.getSelectedIndex();

                        colorScheme = choice;
                        if(bonusMenu) {
                          // On the bonus path the score screen is started and shown; no level data
                          // or times are loaded.
                          screens[15].start();
                          state = 15;
                        }
                        else {
                        // Each mode row loads a different starting id into the level menu: 10 for
                        // row 0, 106 for row 1 and 116 for row 2.
                        switch(choice) {
                          case 0:
                            ((LevelMenu)screens[6]).loadLevels(10);
                            break;
                          case 1:
                            ((LevelMenu)screens[6]).loadLevels(106);
                            break;
                          case 2:
                            ((LevelMenu)screens[6]).loadLevels(116);
                            break;
                          default:
                            break;
                        }
                        state = 6;
                        String[] lbNames = new String[21];
                        long[] sTimes = new long[21];
                        for(int i=0; i<21; i++)
                        {
                          sTimes[i] = 99;
                          lbNames[i] = "XXXX";
                        }

                        try {
                          // Reads the stored record in its fixed layout: one int code, 21 longs
                          // and 21 four-byte names; only the longs are copied into the level
                          // menu's times.
                          ByteArrayInputStream in = new ByteArrayInputStream(recordStore.read());
                          DataInputStream dis = new DataInputStream(in);

                          // The leading settings code is read only to move the stream past it.
                          dis.readInt();
                          
                          for(int i=0; i<21; i++)
                            sTimes[i] = dis.readLong(); 
                          byte[] temp = new byte[4];
                          for(int i=0; i<21; i++)
                          {
                            dis.read(temp, 0, 4);
                            lbNames[i] = new String(temp);
                          }
                          for(int i=0; i<21; i++)
                             ((LevelMenu)screens[6]).levelTimes[i] = sTimes[i]; 

                          for(int i=0; i<21; i++)
                            lbNames[i] = null;
                        }
                          catch(Exception e) {
                            System.out.println("MainGame::getscores:- "+e.toString());
                            statusMessage = " 1 Reset HS "+e.toString();
                          }
                  
                        }
                        keyStates[keySoftLeft] = false;
                    }
                    break;
                case 7:
        //select stage
                  activeMenu.title = FontRenderer.getString(1);
                    if(isKeyHeld(keyUp)) {
                        activeMenu.selectPrevious();
                        break;
                    }
                    else if(isKeyHeld(keyDown)) {
                        activeMenu.selectNext();
                        break;
                    }
                    else if(isKeyHeld(keySoftLeft)) {
        //back to main menu
                        state = 2;
                        mainMenu.resetPhase();
                        activeMenu.release();
                        activeMenu = null;
                        for(int i=0; i<stageItems.length; i++) stageItems[i] = null;
                        stageItems = null;
                        keyStates[keySoftLeft] = false;
                        }
                      
                    break;
          case 8:
        //info screen
          if( isKeyHeld( keySoftLeft ) ) {
            state = 2;
            mainMenu.reset();
            mainMenu.resetPhase();
            keyStates[keySoftLeft] = false;
          }
          break;
          
                case 9:
        //settings sub-menu
                    if(isKeyHeld(keyUp)) {
                        settingsMenu.moveFocusUp();
                        keyStates[keyUp] = false;
                        break;
                    }
                    else if(isKeyHeld(keyDown)) {
                        settingsMenu.moveFocusDown();
                        keyStates[keyDown] = false;
                        break;
                    }
                    else if(isKeyHeld(keySoftLeft)) {
                        int choice = settingsMenu.getFocusIndex();
                        keyStates[keySoftLeft] = false;
                        switch(choice) {
                            // The current flags are turned into the submenu value: sfxOff gives 0,
                            // else musicOff gives 1, and both clear gives 2, the same mapping
                            // state 23 applies in reverse.
                            case 0:
  //sound
                                if(sfxOff) 
                                  soundSetting = 0;
                                else if(musicOff)
                                  soundSetting = 1;
                                else if(!sfxOff && !musicOff )
                                  soundSetting = 2; 
                                // Resets the sound submenu before it is shown in state 23.
                                soundMenu.reset();
                                
                                state = 23;
                                break;
                            case 1:
  //reset high scores
                                state = 21;
                                break;
                            // Flips soundOn and keeps the menu's mode in step with it; the change
                            // is saved when settings are left through row 4.
                            case 2:
                                if(soundOn) {
                                  settingsMenu.mode  = 1;
                                  soundOn = !soundOn;
                                }
                                else {
                                  settingsMenu.mode  = 0;
                                  soundOn = !soundOn;
                                }
                                break;
                            case 3:
  //music selection
                                levelSelectItems = new String[5];
                               for(int i=0; i<levelSelectItems.length; i++) {
                                   levelSelectItems[i] = FontRenderer.
                                                   getString(i+127);
                               }
                                activeMenu = new ScrollMenu(levelSelectItems, 
                                                             barImage, 
                                                             FontRenderer.
                                                              getString(23), 
                                                             FontRenderer.
                                                               getString(24), 
                                                             60, 
                                                             5, 
                                                             10, 
                                                             null, 
                                                             null,
                                                             false, 
                                                             5, 
                                                             15);
            activeMenu.tile = tileImage;
            activeMenu.split = true;
            activeMenu.arrowUp = greenGlow;
            activeMenu.arrowDown = redGlow;
            // musicActive stays true while the list is open, so hideNotify releases the tracks and
            // showNotify reloads them if the display is hidden meanwhile.
            musicActive = true;
            loadLevelMusic();
            activeMenu.setFocusIndex(selectedLevel);
            musicTracks[selectedLevel].active = true;
            musicTracks[selectedLevel].play();
                                state = 17;
                                break;
                            case 4:
  //back to main menu
                                settingsMenu.release();
                                for(int i=0; i<5; i++)
                                  settingsItems[i] = null;
                                settingsItems = null;
                                saveProgress(true);//save High Scores also
                                state = 2;
                                mainMenu.resetPhase();
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 12:
        //sound prompt
                    if(splashDone) {
                      initMenus();
                      splashDone = false;
                    }
                    // Soft-left enters the title with effects off and music on; soft-right stops
                    // the effects and enters it with both on; anyKeyHeld is cleared so the title
                    // does not take this same press as its any-key signal.
                    if(isKeyHeld(keySoftLeft)) {
                      state = 1;
                      sfxOff = true;
                      musicOff = false;
                      anyKeyHeld = false;
                    }
                    else if(isKeyHeld(keySoftRight)) {
                      state = 1;
                      stopSounds();
                      sfxOff = false;
                      musicOff = false;
                      anyKeyHeld = false;
                    }
                    break;
                // Exit confirmation: soft-left saves settings and quits, soft-right returns to the
                // main menu.
                case 13:
        //exit confirmation
                    if(isKeyHeld(keySoftLeft)) {
        //quit
                        saveProgress(true);
                        anyKeyHeld = false;
                        midlet.quit(true);
                    }
                    else if(isKeyHeld(keySoftRight)) {
        //back to main menu
                        keyStates[keySoftRight] = false;
                        state = 2;
                        mainMenu.resetPhase();
                        anyKeyHeld = false;
                    }
                    break;
                case 17:
                  // select background music
                    if(isKeyHeld(keyUp)) {
                        int value_1 = activeMenu.getFocusIndex();
                        musicTracks[value_1].stop();
                        musicTracks[value_1].active = false;
                        
                        activeMenu.moveFocusUp();
                        value_1 = activeMenu.getFocusIndex();
                        musicTracks[value_1].active = true;
                        musicTracks[value_1].play();
                        keyStates[keyUp] = false;
                    }
                    else if(isKeyHeld(keyDown)) {
                        int value_1 = activeMenu.getFocusIndex();
                        musicTracks[value_1].stop();
                        musicTracks[value_1].active = false;

                        activeMenu.moveFocusDown();
                        value_1 = activeMenu.getFocusIndex();
                        musicTracks[value_1].active = true;
                        musicTracks[value_1].play();
                        keyStates[keyDown] = false;
                    }
                    else if(isKeyHeld(keySoftLeft)) {
                        // Confirming stops the preview, frees all five tracks and records the
                        // chosen file and index; the cases follow the same order as
                        // loadLevelMusic.
                        int choice = activeMenu.getFocusIndex();
                        musicTracks[choice].stop();
                        musicTracks[choice].active = false;
                        releaseMusic();
                        musicActive = false;
                        switch(choice) {
                          case 0:
                            currentMusic = "/1.mid";
                            break;
                          case 1:
                            currentMusic = "/Level - The city.mid";
                            break;
                          case 2:
                            currentMusic = "/bg 3.mid";
                            break;
                          case 3:
                            currentMusic = "/Level - The cityOLD.mid";
                            break;
                          case 4:
                            currentMusic = "/Level - Cavern depthsOLD.mid";
                            break;
                          default:
                            break;
                        }
                        selectedLevel = choice;
                        keyStates[keySoftLeft] = false;
                        activeMenu.release();
                        activeMenu = null;  
                        // A confirmed track sets music on and effects off, as soundSetting 0 does
                        // in state 23.
                        musicOff = false;
                        sfxOff = true;
                        for(int i=0; i<5; i++) {
                           levelSelectItems[i] = null;
                        }
                        levelSelectItems = null;
                        // The list can be opened from play as well as from settings, so it returns
                        // to whichever of the two is current.
                        if(inGame) {
                          state = 3;
                        }
                        else {
                          state = 9;
                        }
                    }
                    else if(isKeyHeld(keySoftRight)) {
                        // Soft-right cancels: the preview is stopped and all tracks freed, but
                        // currentMusic and selectedLevel keep their earlier values.
                        int choice = activeMenu.getFocusIndex();
                        musicTracks[choice].stop();
                        musicTracks[choice].active = false;
                        musicActive = false;
                        releaseMusic();
                        keyStates[keySoftRight] = false;
                        activeMenu.release();
                        activeMenu = null;
                        for(int i=0; i<5; i++) {
                           levelSelectItems[i] = null;
                        }
                        levelSelectItems = null;
                        if(inGame) {
                          state = 3;
                        }
                        else {
                          state = 9;
                        }
                    }
                    break;
                case 19:
        //proceed prompt
                    if(isKeyHeld(keySoftLeft)) {
        //proceed to game
                        keyStates[keySoftLeft] = false;
                        state = 3;
                        screens[3] = new GameStage(this, maxLevel);
                    }
                    if(isKeyHeld(keySoftRight)) {
        //back to main menu
                        keyStates[keySoftRight] = false;
                        mainMenu.reset();
                        state = 2;
                        mainMenu.resetPhase();
                    }
                    break;
                // Soft-left clears the stored high scores, closes settings, rewrites the record
                // and returns to the main menu; soft-right goes back to the settings list.
                case 21:
                  if(isKeyHeld(keySoftLeft)) {
                        keyStates[keySoftLeft] = false;
                        ((HighScores)screens[15]).resetScores();
                        settingsMenu.release();
                        for(int i=0; i<5; i++)
                          settingsItems[i] = null;
                        settingsItems = null;
                        saveProgress(true);
                        mainMenu.reset();
                        state = 2;
                        mainMenu.resetPhase();  
                  }
                  else if(isKeyHeld( keySoftRight )) {
        //back to settings menu
                        keyStates[ keySoftRight ] = false;
                        state = 9;
                    }
                    break;
          // Sound submenu: up and down change row; on row 0, left and right cycle soundSetting
          // through 0, 1 and 2 and set the two flags to match.
          case 23:
        //sound sub-menu
              try {
                    if(isKeyHeld(keyDown)) {
                        soundMenu.selectNext();
                        keyStates[keyDown] = false;
                        break;
                    }
                    else if(isKeyHeld(keyUp)) {
                        soundMenu.selectPrevious();
                        keyStates[keyUp] = false;
                        break;
                    }
                    else {
                       int choice = soundMenu.getSelectedIndex();
                       switch(choice) {
                         case 0:
                         // Left steps down and wraps, so from 0 it goes to -1 and then back to 2,
                         // which turns both effects and music on.
                         if(isKeyHeld(keyLeft)) {
        //select previous option
                          soundSetting--;
                          if(soundSetting < 0) {
                              soundSetting = 2;
                          }
                          if(soundSetting == 0) {
                            musicOff = false;
                            sfxOff = true;
                          }
                          else if(soundSetting == 1) {
                            musicOff = true;
                            sfxOff = false;
                          }
                          else if(soundSetting == 2 ) {
                              musicOff = false;
                              sfxOff = false;
                            }
                            keyStates[keyLeft] = false;
                         }
                        else if(isKeyHeld(keyRight)) {
                            soundSetting++;
                
                // Right steps up and wraps from 3 back to 0; setting 0 means music on and effects
                // off, 1 music off and effects on, 2 both on.
                if(soundSetting > 2 ) {
                  soundSetting = 0;
                }
                if(soundSetting == 0) {
                  musicOff = false;
                  sfxOff = true;
                }
                else if(soundSetting == 1) {
                  musicOff = true;
                  sfxOff = false;
                }
                else if(soundSetting == 2 ) {
                  musicOff = false;
                  sfxOff = false;
                }
                            keyStates[keyRight] = false;
                        }
                        break;
                        case 1:
                          // Fire and key 5 have already been turned into soft-left at the top of
                          // update in this state, so any of these keys leaves the row.
                          if( isKeyHeld( keySoftRight ) || isKeyHeld( keyFire ) || isKeyHeld( keySoftLeft ) ) {
        //back to settings menu
                            keyStates[keySoftRight] = false;
                            keyStates[keyFire] = false;
                            keyStates[keySoftLeft] = false;
                            state = 9;
                        }
                        break;
                        default:
                            break;
                        }
                    }
              }   catch(Exception e) {
                      System.out.println(" Execption in Sound SettingsMenu"+e);
                    }
                    break;

                default:
                    break;
            }
        } catch( Exception e ) {
            // Any exception thrown while handling a state is logged here and the state stays as it
            // was for the next frame.
            System.out.println("Exception in Mobile3Dev Update "+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Counts rendered frames and, once more than 1000 ms have passed since the last reset,
     * publishes the count as fps and starts a new window.
     */
    private static void countFrame() {
        fpsCounter++;
        if (System.currentTimeMillis()-fpsTimestamp > 1000) {
            fps = fpsCounter;
            fpsCounter = 0;
            fpsTimestamp = System.currentTimeMillis();
        }
    }

    /**
     * Draws the current state into the given graphics, which run always passes as backGraphics,
     * and counts the frame for the fps figure.
     */
    private void render(Graphics g) {
        switch(state) {
            case 0:
//default render
                drawSplash(g);
                break;
            case 1:
                // The title screen: fixed grey fill, the title image and, on visible blink phases,
                // string 59 wrapped at 26 characters near the bottom.
                g.setColor(200,200,200);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if(blinkVisible) {
                try {
                String[] disc = FontRenderer.wrapText(
                                          FontRenderer.getString(59),26);
                if(disc.length > 1){
                // Each line is centred by subtracting half its width from centerX; on a
                // 176-pixel-wide screen, centerX is 88, so a 60-pixel line starts at x 58.
                FontRenderer.drawString(disc[0], centerX - FontRenderer.measureSmall(disc[0])/2, screenHeight-(
                                        FontRenderer.charHeight+2)-20, 
                                        1, g);
                FontRenderer.drawString(disc[1], centerX - FontRenderer.measureSmall(disc[1])/2, screenHeight-(
                                        FontRenderer.charHeight+2), 
                                        1, g);
                disc[0] = null;
                disc[1] = null;
                }
                else {
                FontRenderer.drawString(disc[0], centerX - FontRenderer.measureSmall(disc[0])/2, screenHeight-(
                                        FontRenderer.charHeight+2), 
                                        1, g);  
                disc[0] = null;
                }
                }
                catch(Exception e) {
                System.out.println("chhhhhh"+e); 
                }    
                }

                break;
            case 2:
//main menu render
                mainMenu.paintList(g);
                break;
            case 3:
            case 6:
            case 15:
            case 16:
//active gameplay render
                screens[state].render( g );
                break;
            // States 4, 5 and 7 all draw activeMenu, which update builds before entering each of
            // them.
            case 4:
    //how to play sub-menu
            case 7:
    //select stage sub-menu
                activeMenu.paintList(g);
                break;
            case 5:
    //quick race and championship mode sub-menu
                activeMenu.paintList(g);
                break;
            case 8:
        //info screen
            try {
              // Info screen: three lines centred at 50 pixels above, at and below the centre, and
              // a key label at the bottom left.
              g.setColor(55,112,141);
              g.fillRect(0, 0, screenWidth, screenHeight);
            }
            catch(Exception e) {} 
              FontRenderer.drawString(FontRenderer.getString(61), centerX - FontRenderer.measureSmall(FontRenderer.getString(61))/2, centerY - 50, 1, g);
              FontRenderer.drawString(FontRenderer.getString(62), centerX - FontRenderer.measureSmall(FontRenderer.getString(62))/2, centerY, 1, g);
              FontRenderer.drawString(FontRenderer.getString(36), centerX - FontRenderer.measureSmall(FontRenderer.getString(36))/2, centerY + 50, 1, g);

              FontRenderer.drawString(FontRenderer.getString(89),5, screenHeight-FontRenderer.charHeight, 1, g);
              break;
            case 9:
  //settings sub-menu
              settingsMenu.paintFull(g);
              // The title is centred on a point a third of the width in, plus 5, the same column
              // the side-panel prompts use.
              FontRenderer.drawString(FontRenderer.getString(3), (screenWidth/3+5)-FontRenderer.measureSmall(FontRenderer.getString(3))/2, 20, 1, g);
              break;
            case 12:
    //sound prompt
             g.setColor(0,0,0);
             g.fillRect(0, 0, screenWidth, screenHeight);
              // Sound prompt on black: message centred, string 52 at the bottom left for soft-left
              // and string 53 right-aligned 5 pixels from the right edge for soft-right.
              FontRenderer.drawString(FontRenderer.getString(80), centerX - FontRenderer.measureSmall(FontRenderer.getString(80))/2, centerY, 1, g);
              FontRenderer.drawString(FontRenderer.getString(52), 5, screenHeight-FontRenderer.charHeight-5, 1, g);
              FontRenderer.drawString(FontRenderer.getString(53), screenWidth-FontRenderer.measureSmall(FontRenderer.getString(53))-5, screenHeight-FontRenderer.charHeight-5, 1, g);
              break;
            case 13:
    //exit confirmation
                drawSidePanel(g);
                // Exit confirmation drawn over the side panel, with its message wrapped at 15
                // characters onto one or two lines.
                FontRenderer.drawString(FontRenderer.getString(5), (screenWidth/3+4)-FontRenderer.measureSmall(FontRenderer.getString(5))/2, 70, 1, g);
                String[] credits = FontRenderer.wrapText(FontRenderer.getString(81),15);
                if(credits.length > 1){
                FontRenderer.drawString(credits[0], (screenWidth/3+4)-FontRenderer.measureSmall(FontRenderer.translate(credits[0]))/2, centerY-10, 1, g);
                FontRenderer.drawString(credits[1], (screenWidth/3+4)-FontRenderer.measureSmall(FontRenderer.translate(credits[1]))/2, centerY+10, 1, g);
                credits[0] = null;
                credits[1] = null;
                }
                else {
                FontRenderer.drawString(credits[0], (screenWidth/3+4)-FontRenderer.measureSmall(FontRenderer.translate(credits[0]))/2, centerY, 1, g);
                credits[0] = null;
                }
                FontRenderer.drawString(FontRenderer.getString(52), 5, screenHeight-FontRenderer.charHeight-5, 1, g);
                FontRenderer.drawString(FontRenderer.getString(53), screenWidth-FontRenderer.measureSmall(FontRenderer.getString(53))-80, screenHeight-FontRenderer.charHeight-5, 1, g);
                break;
          // Guarded because activeMenu is nulled in the same update that leaves this state.
          case 17:
              if(activeMenu != null)
              {
                activeMenu.title = FontRenderer.getString(126);
                activeMenu.paintFull(g);
              }
                break;
          case 19:
        //proceed prompt
                drawSidePanel(g);
                // Proceed prompt: string 101 wrapped at 15 characters, one line at centerY or two
                // lines ending there.
                String[] data = FontRenderer.wrapText(FontRenderer.getString(101),15);
                if(data.length > 1){
                FontRenderer.drawString(data[0], (screenWidth/3+5)-FontRenderer.measureSmall(data[0])/2, centerY-(FontRenderer.charHeight+5), 1, g);
                FontRenderer.drawString(data[1], (screenWidth/3+5)-FontRenderer.measureSmall(data[1])/2, centerY, 1, g);
                data[0] = null;
                data[1] = null;
                }
                else {
                FontRenderer.drawString(data[0], (screenWidth/3+5)-FontRenderer.measureSmall(data[0])/2, centerY, 1, g);
                data[0] = null;
                }
                FontRenderer.drawString(FontRenderer.getString(52), 5, screenHeight-FontRenderer.charHeight-5, 1, g);
                FontRenderer.drawString(FontRenderer.getString(53), screenWidth-FontRenderer.measureSmall(FontRenderer.getString(53))-70, screenHeight-FontRenderer.charHeight-5, 1, g);
            break;

          case 21:
        //reset high scores prompt
                drawSidePanel(g);
                // Reset prompt: string 84 wrapped at 19 characters onto one or two lines near the
                // top, then string 99 at the centre and the two key labels.
                String[] reset = FontRenderer.wrapText(FontRenderer.getString(84),19);
                if(reset.length > 1){
                FontRenderer.drawString(reset[0], (screenWidth/3+5)-FontRenderer.measureSmall(reset[0])/2, 60, 1, g);
                FontRenderer.drawString(reset[1], (screenWidth/3+5)-FontRenderer.measureSmall(reset[1])/2, 80, 1, g);
                reset[0] = null;
                reset[1] = null;
                }
                else {
                FontRenderer.drawString(reset[0], (screenWidth/3+5)-FontRenderer.measureSmall(reset[0])/2, 70, 1, g);
                reset[0] = null;
                }
                FontRenderer.drawString(FontRenderer.getString(99), (screenWidth/3+5)-FontRenderer.measureSmall(FontRenderer.getString(99))/2, centerY, 1, g);
                FontRenderer.drawString(FontRenderer.getString(52), 5, screenHeight-FontRenderer.charHeight-5, 1, g);
                FontRenderer.drawString(FontRenderer.getString(53), screenWidth-FontRenderer.measureSmall(FontRenderer.getString(53))-80, screenHeight-FontRenderer.charHeight-5, 1, g);
                break;
          // The sound submenu is drawn on top of the side panel.
          case 23:
            //sound sub-menu
                drawSidePanel(g);
                drawSoundMenu(g);
                break;
            default:
                break;
        }
        // Runs once per render call in every state, so fps counts all frames, menus included.
        countFrame();
    }


    /**
     * Records a press: the navigation and soft-key codes (-1 to -8 and -11) and the digit, star
     * and hash characters each set their flag; any other code only sets anyKeyHeld.
     */
    public final void keyPressed( int keyCode ) {
        anyKeyHeld = true;
        switch( keyCode ) {
            case -1:
                keyStates[ keyUp ] = true;
                return;
            case -2:
                keyStates[ keyDown ] = true;
                return;
            case -3:
                keyStates[ keyLeft ] = true;
                return;
            case -4:
                keyStates[ keyRight ] = true;
                return;
            case -5:
                keyStates[ keyFire ] = true;
                return;
            case -6:
                keyStates[ keySoftLeft ] = true;
                return;
            case -7:
                keyStates[ keySoftRight ] = true;
                return;
            case -11:
                keyStates[ keyMenu ] = true;
                return;
            case -8:
                keyStates[ keyClear ] = true;
                break;
            case '1':
                keyStates[ keyNum1 ] = true;
                return;
            case '2':
                keyStates[ keyNum2 ] = true;
                return;
            case '3':
                keyStates[ keyNum3 ] = true;
                return;
            case '4':
                keyStates[ keyNum4 ] = true;
                return;
            case '5':
                keyStates[ keyNum5 ] = true;
                return;
            case '6':
                keyStates[ keyNum6 ] = true;
                return;
            case '7':
                keyStates[ keyNum7 ] = true;
                return;
            case '8':
                keyStates[ keyNum8 ] = true;
                return;
            case '9':
                keyStates[ keyNum9 ] = true;
                return;
            case '0':
                keyStates[ keyNum0 ] = true;
                return;
            case '*':
                keyStates[ keyStar ] = true;
                return;
            case '#':
                keyStates[ keyHash ] = true;
                return;
            default:
        }
    }

    /**
     * Clears the flag for the released key, using the numeric values of the same characters that
     * keyPressed matches; anyKeyHeld drops on any release, even if another key is still down.
     */
    public final void keyReleased( int keyCode ) {
        anyKeyHeld = false;
        switch( keyCode ) {
            case -1:
                keyStates[ keyUp ] = false;
                return;
            case -2:
                keyStates[ keyDown ] = false;
                return;
            case -3:
                keyStates[ keyLeft ] = false;
                return;
            case -4:
                keyStates[ keyRight ] = false;
                return;
            case -5:
                keyStates[ keyFire ] = false;
                return;
            case -6:
                keyStates[ keySoftLeft ] = false;
                return;
            case -7:
                keyStates[ keySoftRight ] = false;
                return;
            case -8:
                keyStates[ keyClear ] = false;
                break;
            case -11:
                keyStates[ keyMenu ] = false;
                return;
            case 35:
                keyStates[ keyHash ] = false;
                return;
            case 48:
                keyStates[ keyNum0 ] = false;
                return;
            case 49:
                keyStates[ keyNum1 ] = false;
                return;
            case 50:
                keyStates[ keyNum2 ] = false;
                return;
            case 51:
                keyStates[ keyNum3 ] = false;
                return;
            case 52:
                keyStates[ keyNum4 ] = false;
                return;
            case 53:
                keyStates[ keyNum5 ] = false;
                return;
            case 54:
                keyStates[ keyNum6 ] = false;
                return;
            case 55:
                keyStates[ keyNum7 ] = false;
                return;
            case 56:
                keyStates[ keyNum8 ] = false;
                return;
            case 57:
                keyStates[ keyNum9 ] = false;
                return;
            case 42:
                keyStates[ keyStar ] = false;
                return;
            default:
        }
    }

    /**
     * Returns the stored flag for one key index; the index must be one of the key constants, below
     * 21.
     */
    public final boolean isKeyHeld( int key ) {
        if( keyStates[ key ] )
            return true;
        else return false;
    }
    /**
     * Creates the TrackData for the given level; buildScene then reads the static TrackData
     * fields.
     */
    public final void loadLevel(short levelNumber) {
        levelLoader = new TrackData(levelNumber);
     }

    /**
     * Builds the two ball models and one model per track piece from the static TrackData arrays,
     * placing each at its position scaled down by 8 and rotating it by its axis and angle; door
     * and switch pieces also fill sprite arrays on the GameStage in screens[3], which must exist
     * with room for them.
     */
    public final void buildScene( Texture textureMap ) {

        // Scratch vectors for the scaled positions; each is dropped as soon as its model has been
        // placed.
        Vector3D[] translations = new Vector3D[TrackData.count];
        // Running counts of switch and door pieces, used as the next free index into the
        // GameStage's sprite arrays.
        int explosion = 0;
        int bullet = 0;
        for(int i=0; i<TrackData.count; i++) {
            translations[i] = new Vector3D(0, 0, 0);
        }
        try {
            // Slot 0 uses the heavy ball file and slot 1 the normal ball, both centred on the
            // screen with a full-screen viewport.
            ballModels = new ModelInstance [2];
// Model for Normal and heavy ball initialization
            ballModels[0] = new ModelInstance("/heavy_ ball.mbac", 
                                              textureMap, null, true);
            ballModels[0].setCenter( centerX, centerY );
            ballModels[0].setViewport(screenWidth, screenHeight);
            ballModels[1] = new ModelInstance("/ball.mbac", textureMap, null, true);
            ballModels[1].setCenter( centerX, centerY );
            ballModels[1].setViewport(screenWidth, screenHeight);

            // One model slot per piece, indexed the same as the TrackData arrays.
            trackModels = new ModelInstance [TrackData.count];
//model loading starts here //////////////////////////
        for(int i=0; i<TrackData.count; i++) {
//calculating translations for each model
           translations[i].x = (TrackData.positions[i].x/8);
           // All three position components are divided by 8 with integer division, so 400 becomes
           // 50 and -12 becomes -1.
           translations[i].y = (TrackData.positions[i].y/8);
           translations[i].z = (TrackData.positions[i].z/8); 
     // The piece type selects the model file; for coloured pieces colorScheme 0, 1 or 2 picks the
     // blue, plain or yellow file.
     switch(TrackData.types[i])
         {
          case 0:
              // small square
              switch( colorScheme ) {
                case 0:
                    trackModels[i] = new ModelInstance("/square 50x51_blue.mbac", 
                                                       textureMap, null, false);
                    break;
                case 1:
                  trackModels[i] = new ModelInstance("/square 50x50.mbac", 
                                                       textureMap, null, false);
                    break;
                case 2:
                  trackModels[i] = new ModelInstance("/square 50x51_yellow.mbac", 
                                                       textureMap, null, false);
                    break;
                default:
                    break;
              }
            break;
           case 1:
             // path
             switch( colorScheme ) {
                case 0:
                    trackModels[i] = new ModelInstance("/path_blue.mbac", 
                                                       textureMap, null, false);
                    break;
                case 1:
                  trackModels[i] = new ModelInstance("/path.mbac", textureMap, 
                                                       null, false);
                    break;
                case 2:
                  trackModels[i] = new ModelInstance("/path_yellow.mbac", 
                                                       textureMap, null, false);
                    break;
                default:
                    break;
              }
            break;
           case 2:
             // slope
             switch( colorScheme ) {
                case 0:
                    trackModels[i] = new ModelInstance("/slope_blue.mbac", 
                                                       textureMap, null, false);
                    break;
                case 1:
                  trackModels[i] = new ModelInstance("/slope.mbac", textureMap, 
                                                       null, false);
                    break;
                case 2:
                  trackModels[i] = new ModelInstance("/slope_yellow.mbac", 
                                                       textureMap, null, false);
                    break;
                default:
                    break;
              }
              break;
          case 3:
              // large square
              switch( colorScheme ) {
                case 0:
                    trackModels[i] = new ModelInstance("/square 75x76_blue.mbac", 
                                                       textureMap, null, false);
                    break;
                case 1:
                  trackModels[i] = new ModelInstance("/square 75x75.mbac", 
                                                       textureMap, null, false);
                    break;
                case 2:
                  trackModels[i] = new ModelInstance("/square 75x76_yellow.mbac", 
                                                       textureMap, null, false);
                    break;
                default:
                    break;
              }
            break;
            case 4:
              //connector file
              switch( colorScheme ) 
              {
                case 0:
                  trackModels[i] = new ModelInstance("/connector_blue.mbac", 
                                                       textureMap, null, false);
                    break;
                case 1:
                  trackModels[i] = new ModelInstance("/connector.mbac", 
                                                       textureMap, null, false);
                    break;
                case 2:
                  trackModels[i] = new ModelInstance("/connector_yellow.mbac", 
                                                       textureMap, null, false);
                    break;
                default:
                    break;
              }
            break;
          case 6:
              // straight rail
                  trackModels[i] = new ModelInstance("/rail straight.mbac", 
                                                       textureMap, null, false);
                  // Straight rails apply a rotation for every non-zero axis component, not just
                  // the first, negating the angle when that component is negative; they are
                  // skipped by the common rotation below.
                  if(TrackData.axes[i].y != 0) {
                  if( TrackData.axes[i].y < 0)
                  trackModels[i].setRotationY( -TrackData.angles[i] );
                  else
                    trackModels[i].setRotationY( TrackData.angles[i] );    
                  }
                  if(TrackData.axes[i].x != 0) {
                  if( TrackData.axes[i].x < 0)
                  trackModels[i].setRotationX( -TrackData.angles[i] );
                  else
                    trackModels[i].setRotationX( TrackData.angles[i] );    
                  }
                  if(TrackData.axes[i].z != 0) {
                  if( TrackData.axes[i].z < 0)
                  trackModels[i].setRotationZ( -TrackData.angles[i] );
                  else
                    trackModels[i].setRotationZ( TrackData.angles[i] );    
                  }
            break;
          case 8:
                trackModels[i] = new ModelInstance("/rail curved.mbac", 
                                                       textureMap, null, false);
            break;
          case 10:
                trackModels[i] = new ModelInstance("/rail curved slope right.mbac", 
                                                       textureMap, null, false);
            break;   
          case 12:
                trackModels[i] = new ModelInstance("/rail curved slope left.mbac", 
                                                       textureMap, null, false);
            break;
         case 13:
              switch( colorScheme ) {
                case 0:
                    trackModels[i] = new ModelInstance("/finish_blue.mbac", 
                                                       textureMap, null, false);
                    break;
                case 1:
                  trackModels[i] = new ModelInstance("/finish.mbac", 
                                                       textureMap, null, false);
                    break;
                case 2:
                  trackModels[i] = new ModelInstance("/finish_yellow.mbac", 
                                                       textureMap, null, false);
                    break;
                default:
                    break;
              }
            break;
      case 14:
          switch( colorScheme ) {
                case 0:
                    trackModels[i] = new ModelInstance("/moving platform_blue.mbac", 
                                                       textureMap, null, false);
                    break;
                case 1:
                  trackModels[i] = new ModelInstance("/moving platform.mbac", 
                                                       textureMap, null, false);
                    break;
                case 2:
                  trackModels[i] = new ModelInstance("/moving platform_yellow.mbac", 
                                                       textureMap, null, false);
                    break;
                default:
                    break;
              }
            break;
          // Each door piece also gets a frame model and a frame shadow model placed at the same
          // scaled position and turned about Y by the piece's angle, stored at the next bullet
          // index, which is then advanced.
          case 15:
                trackModels[i] = new ModelInstance("/door.mbac", 
                                                       textureMap, null, false);
                //////////////  ADD FRAMES HERE  ////////////
                ((GameStage)screens[3]).bulletSprites[bullet] = new ModelInstance("/frame_in.mbac", 
                                                       textureMap, null, false);
                  ((GameStage)screens[3]).bulletSprites[bullet].setCenter( centerX, centerY );
                  ((GameStage)screens[3]).bulletSprites[bullet].setPerspectiveDegrees( viewDistance, 32767, 70 );
                  ((GameStage)screens[3]).bulletSprites[bullet].setRotationY(TrackData.angles[i]);    
                  ((GameStage)screens[3]).bulletSprites[bullet].offsetX = translations[i].x;
                  ((GameStage)screens[3]).bulletSprites[bullet].offsetY = translations[i].y;
                  ((GameStage)screens[3]).bulletSprites[bullet].offsetZ = translations[i].z;
                  
                  ((GameStage)screens[3]).bulletShadows[bullet] = new ModelInstance("/frame.mbac", 
                                                       textureMap, null, false);
                  ((GameStage)screens[3]).bulletShadows[bullet].setCenter( centerX, centerY );
                  ((GameStage)screens[3]).bulletShadows[bullet].setPerspectiveDegrees( viewDistance, 32767, 70 );
                  ((GameStage)screens[3]).bulletShadows[bullet].setRotationY(TrackData.angles[i]);    
                  ((GameStage)screens[3]).bulletShadows[bullet].offsetX = translations[i].x;
                  ((GameStage)screens[3]).bulletShadows[bullet].offsetY = translations[i].y;
                  ((GameStage)screens[3]).bulletShadows[bullet].offsetZ = translations[i].z;
                /////////////////////////////////////////////////
                ++bullet;
                break;
          case 16:
                trackModels[i] = new ModelInstance("/heavy_ ball.mbac", 
                                                       textureMap, null, true);
                break;
          case 17:
                trackModels[i] = new ModelInstance("/ball.mbac", 
                                                       textureMap, null, true);
                break;
          case 18:
                trackModels[i] = new ModelInstance("/door.mbac", 
                                                       textureMap, null, false);
                break;
          case 19:
                trackModels[i] = new ModelInstance("/dense converter.mbac", 
                                                       textureMap, null, false);
                break;
          case 20:
                trackModels[i] = new ModelInstance("/dense converter.mbac", 
                                                       textureMap, null, false);
                break;
            case 21:
                trackModels[i] = new ModelInstance("/Heavy Crate.mbac", 
                                                      textureMap, null, true);
                break;
          case 22:
                trackModels[i] = new ModelInstance("/Light Crate.mbac", 
                                                       textureMap, null, true);
                break;
            case 23:
                trackModels[i] = new ModelInstance("/Time Warp.mbac", 
                                                       textureMap, null, false);
            break;
      case 24:
                trackModels[i] = new ModelInstance("/Jet.mbac", 
                                                       textureMap, null, false);
                // A jet whose axis lies purely along Y turns about Y by its angle; any other axis
                // gives a fixed 90 about Z; like straight rails it skips the common rotation.
                if(TrackData.axes[i].x ==0 && TrackData.axes[i].z ==0 && TrackData.axes[i].y !=0)
                    trackModels[i].setRotationY(TrackData.angles[i]);
                else
                    trackModels[i].setRotationZ(90);
            break;

      // Each switch piece also gets a feedback model at the next explosion index, placed and
      // turned about Y the same way as the switch.
      case 25:
          trackModels[i] = new ModelInstance("/switch.mbac", 
                                                       textureMap, null, false);
          ((GameStage)screens[3]).explosionSprites[explosion] = new ModelInstance("/switch_feedback.mbac", 
                                                       textureMap, null, false);
                  ((GameStage)screens[3]).explosionSprites[explosion].setCenter( centerX, centerY );
                  ((GameStage)screens[3]).explosionSprites[explosion].setPerspectiveDegrees( viewDistance, 32767, 70 );
                  ((GameStage)screens[3]).explosionSprites[explosion].setRotationY(TrackData.angles[i]);
                  ((GameStage)screens[3]).explosionSprites[explosion].offsetX = translations[i].x;
                  ((GameStage)screens[3]).explosionSprites[explosion].offsetY = translations[i].y;
                  ((GameStage)screens[3]).explosionSprites[explosion].offsetZ = translations[i].z;
                  ++explosion; 
          break;
       case 26:
                trackModels[i] = new ModelInstance("/square 50x51_wooden.mbac", 
                                                       textureMap, null, false);
                break;
      case 27:
              //wood path 1
                trackModels[i] = new ModelInstance("/path_wooden_1.mbac", 
                                                       textureMap, null, false);
                break;
       case 28:
                trackModels[i] = new ModelInstance("/path_wooden_2.mbac", 
                                                       textureMap, null, false);
                break;
       case 29:
                trackModels[i] = new ModelInstance("/path_wooden_3.mbac", 
                                                       textureMap, null, false);
                break;
      case 30:
              //wood slope 1
                trackModels[i] = new ModelInstance("/slope_wooden_1.mbac", 
                                                       textureMap, null, false);
                break;
       case 31:
                trackModels[i] = new ModelInstance("/slope_wooden_2.mbac", 
                                                       textureMap, null, false);
                break;
       case 32:
                trackModels[i] = new ModelInstance("/slope_wooden_3.mbac", 
                                                       textureMap, null, false);
                break;
        case 33:
                trackModels[i] = new ModelInstance("/square 75x76_wooden.mbac", 
                                                       textureMap, null, false);
                break;
        case 34:
              //connector file
                trackModels[i] = new ModelInstance("/connector_wooden.mbac", 
                                                       textureMap, null, false);
                break;
            default:
            break;
         }
            // Common setup for every piece: centred on the screen, given the shared perspective,
            // and offset by its scaled position.
            trackModels[i].setCenter(centerX, centerY);
            trackModels[i].setPerspectiveDegrees( viewDistance, 32767, 70 );
            trackModels[i].offsetX = translations[i].x;
            trackModels[i].offsetY = translations[i].y;
            trackModels[i].offsetZ = translations[i].z;

             // Only the first non-zero axis component, tested in the order y, x, then z, sets the
             // rotation, and its sign flips the angle: axis (0, -1, 0) with angle 45 gives
             // setRotationY(-45), and an all-zero axis falls to the z branch with the angle as is.
             if(TrackData.types[i] == 24 ||
                TrackData.types[i] == 6) {
              //nothing to add for rotation
            translations[i] = null;
        }
            else  if( TrackData.axes[i].y != 0 ) { 
        //rotation according to vector axis
            if( TrackData.axes[i].y < 0)
                    trackModels[i].setRotationY( -TrackData.angles[i]);
            else    trackModels[i].setRotationY( TrackData.angles[i] );    
                translations[i] = null;
          }
          else if (TrackData.axes[i].x != 0)
          {
            if( TrackData.axes[i].x  < 0)
                    trackModels[i].setRotationX( -TrackData.angles[i]);
            else    trackModels[i].setRotationX( TrackData.angles[i] );    
            translations[i] = null;
          }
          else    {
            if( TrackData.axes[i].z < 0)
                 trackModels[i].setRotationZ( -TrackData.angles[i]);
            else    trackModels[i].setRotationZ( TrackData.angles[i] );    
              translations[i] = null;
          }
        }
        } catch( Exception e ) {
            System.out.println("Exception -->  init of canvas"+e);
        }
    }

    /**
     * Creates the eleven effect players in a fixed index order and sets each to play once; the
     * first failure is logged and leaves the remaining slots null.
     */
    private void loadSounds() {
    try {
      sfxClips[0] = new AudioPlayer("/Bonus pick-up.mid");
      sfxClips[1] = new AudioPlayer("/Converter.mid");
      sfxClips[2] = new AudioPlayer("/Die (fall).mid");
      sfxClips[3] = new AudioPlayer("/Door.mid");
      sfxClips[4] = new AudioPlayer("/Exit level.mid");
      sfxClips[5] = new AudioPlayer("/Path collapse.mid");
      sfxClips[6] = new AudioPlayer("/Strike - Dense to dense.mid");
      sfxClips[7] = new AudioPlayer("/Strike - Light to dense.mid");
      sfxClips[8] = new AudioPlayer("/Strike - Light to light.mid");
      sfxClips[9] = new AudioPlayer("/Switch click.mid");
      sfxClips[10] = new AudioPlayer("/Time warp.mid");

      sfxClips[0].setLoops(1);
      sfxClips[1].setLoops(1);
      sfxClips[2].setLoops(1);
      sfxClips[3].setLoops(1);
      sfxClips[4].setLoops(1);
      sfxClips[5].setLoops(1);
      sfxClips[6].setLoops(1);
      sfxClips[7].setLoops(1);
      sfxClips[8].setLoops(1);
      sfxClips[9].setLoops(1);
      sfxClips[10].setLoops(1);
    }
    catch(Exception e) {
      System.out.println(" Exception in Setting Up Sound "+e.toString());
    }
    }

    /**
     * Stops all eleven effect players; it needs every slot filled by loadSounds.
     */
    public final void stopSounds() {
      sfxClips[0].stop();
      sfxClips[1].stop();
      sfxClips[2].stop();
      sfxClips[3].stop();
      sfxClips[4].stop();
      sfxClips[5].stop();
      sfxClips[6].stop();
      sfxClips[7].stop();
      sfxClips[8].stop();
      sfxClips[9].stop();
      sfxClips[10].stop();
    }

    /**
     * Draws one frame of the splash: a filling progress bar, then an arrow sweep, then a short
     * hold; when done it frees the splash images and switches to the loading screen in state 16.
     */
    private void drawSplash(Graphics g) {
        try
        {
            // The three images are created again on every splash frame and the previous ones
            // become garbage.
            logoImage = Image.createImage("/iglogo.png");
            beatImage = Image.createImage("/beat.png");
            arrowImage = Image.createImage("/arrow.png");
        }
        catch(Exception e)
        {
            System.out.println("Unable to open Image files for splash screen");
        }
        try
        {
            //Draw the logo on screen 
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logoImage,centerX,centerY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(beatImage,70,210, Graphics.TOP | Graphics.LEFT);


            // With splashRunning set, the bar grows 12 pixels a frame through 0, 12 up to 120,
            // then 132 is clamped to 130, which ends this phase on the next frame; splashFrame and
            // splashOffset are primed for the phases that follow.
            if(loadProgress < 126 && splashRunning) 
            {
                g.setColor(255, 0, 0);
                if(loadProgress >= 0)
                    g.fillRect(55, 230, loadProgress, 17);
                loadProgress+=12;
                if(loadProgress > 126)
                    loadProgress = 130;
                g.setColor(255, 255, 255); 
                g.drawRect(55, 230, 126, 17);
                splashFrame = 140;
                splashOffset = 0;
            }
            else if (loadProgress < 160)
            {
                // Phase 3 draws the arrow image through clip windows; splashOffset goes 0, 30, 60,
                // and once it passes 40 the phase moves to 4 with the offset reset to 0.
                switch(splashPhase) 
                {
                    case 3:   
                        if(splashRunning)
                        {
                            g.setClip(150, 240, 33, 15);
                            g.drawImage(arrowImage, 150, 240, Graphics.TOP | Graphics.LEFT);
                            g.setClip(splashOffset-20, 240, 33, 15);
                            g.drawImage(arrowImage, splashOffset-54, 240, Graphics.TOP | Graphics.LEFT);
                        }
                        if(splashOffset > 40 && splashRunning)
                        {
                            splashPhase++;
                            if(splashRunning)
                                splashOffset = 0;
                        }
                        else
                        { 
                            if(splashRunning)
                                splashOffset += 30;
                            else
                                splashOffset-=30;
                        }
                        break;
                    case 4:
                        // Phase 4 draws while splashFrame is 140 or 141, so two frames, and sets
                        // splashDone on the third; loadProgress keeps counting so this branch
                        // stays under 160.
                        if(splashRunning && splashFrame < 142)
                        {
                            g.setClip(150, 240, 34, 20);
                            g.drawImage(arrowImage,116,240, Graphics.TOP | Graphics.LEFT );
                            g.setClip(145, 240, 34, 20);
                            g.drawImage(arrowImage,145,240, Graphics.TOP | Graphics.LEFT );
                            splashFrame++;
                        }
                        else
                        {
                            splashDone=true;
                        }
                        loadProgress++;
                        break;
                    default:
                        break;
                }
            }
        }
        catch(Exception e)
        {
            System.out.println(" Exception in Splash"+e.toString());
        }
        // Clearing the clip matters because the arrow phases left a small clip on backGraphics;
        // the loading screen is started, updated and drawn right away so its first frame replaces
        // the splash.
        if( splashDone ) {
            logoImage = null;
            arrowImage = null;
            beatImage = null;
            Runtime.getRuntime().gc();
            g.setClip( 0, 0, screenWidth, screenHeight );
            state = 16;
            screens[16].start();
            screens[16].update();
            
            screens[16].render(backGraphics);
            repaint();
        }
    }
    /**
     * Restores settings and progress from the stored code, or, when there is no usable record,
     * writes a fresh one with code 1101, the default times and 21 "XXXX" names.
     */
    private void loadSaveData() {
      try {  
        byte[] save;
        save = recordStore.read();
        // A record is decoded unless it is exactly one byte long or its first byte is -1; those
        // two cases write the default record instead.
        if(save.length != 1 && save[0] != -1) {
          ByteArrayInputStream in = new ByteArrayInputStream(recordStore.read());
          DataInputStream dis = new DataInputStream(in);
          // The code packs four decimal digits: for 1101, e is 1, the remaining 11 gives soundOn
          // from 11 % 10 == 1 and sfxOff from 11 / 10 == 1, so level and maxLevel are 1; a leading
          // 2 sets musicOff instead.
          levelIndex = dis.readInt();
          int e = levelIndex%100;
          levelIndex/=100;
          if(((levelIndex%10) == 1))
            soundOn = true;
          else
            soundOn = false;
          if(((levelIndex/10)==1) )
            sfxOff = true;
          else
            musicOff = true;
          levelIndex = e;
          maxLevel = levelIndex;
        }
        else {
          String[] lbNames = new String[21];
          for(int i=0; i<21; i++)
            lbNames[i] = "XXXX";

          ByteArrayOutputStream out = new ByteArrayOutputStream();
          DataOutputStream dos = new DataOutputStream(out);

          // Same layout as saveProgress writes: code, 21 longs, then the 4-byte names back to back
          // with no lengths.
          dos.writeInt(1101);
          for(int i=0; i<21; i++)
            dos.writeLong(defaultScores[i]);
          for(int i=0; i<21; i++)
          {
            byte[] name = lbNames[i].getBytes();
            dos.write(name,0,name.length);
          }
          byte[] nData = out.toByteArray();
          recordStore.write(nData);
          for(int i=0; i<21; i++)
            lbNames[i] = null;
        }
      }
      catch(Exception e) {
        System.out.println("MainGame::Savedata:- "+e.toString());
        statusMessage = " 1 loadData RMS "+e.toString();
      }
  }

  /**
   * Tests whether point P lies inside a triangle by projecting onto the plane that drops the
   * normal's largest component and counting crossings of a ray towards larger first coordinate; an
   * odd count means inside.
   */
  public static boolean pointInTriangle( final Vector3D P, final Vector3D [] triangleVertices, final Vector3D normal ) {
    int i = 0, j = 0;
    boolean inside = false;

    // Picks the axis to drop: 2 when |z| is largest, 1 when |y| beats |x| and |z| does not beat
    // |y|, otherwise 0; ties fall to dropping X or Y rather than Z.
    switch( Math.abs( normal.z ) > Math.abs( normal.y )
            ? Math.abs( normal.z ) > Math.abs( normal.x ) ? 2 : 0
            : Math.abs( normal.y ) > Math.abs( normal.x ) ? 1 : 0 ) {
      case 0: // skip X axis, use Y/Z
        // Edges run (2,0), (0,1), (1,2); the half-open test counts a vertex at P's level only once
        // and skips edges flat in that coordinate, so the division never has a zero divisor.
        for( i = 0, j = 2; i < 3; j = i++ )
          if( ( triangleVertices[ i ].y <= P.y && P.y < triangleVertices[ j ].y ) || ( triangleVertices[ j ].y <= P.y && P.y < triangleVertices[ i ].y ) )
            if(  P.z < ( ( triangleVertices[ j ].z - triangleVertices[ i ].z ) * ( P.y - triangleVertices[ i ].y ) / ( triangleVertices[ j ].y - triangleVertices[ i ].y ) + triangleVertices[ i ].z ) )
              inside = !inside;
        break;
      case 1: // skip Y axis, use X/Z
        for( i = 0, j = 2; i < 3; j = i++ )
          if( ( triangleVertices[ i ].z <= P.z && P.z < triangleVertices[ j ].z ) || ( triangleVertices[ j ].z <= P.z && P.z < triangleVertices[ i ].z ) )
            if( P.x < ( ( triangleVertices[ j ].x - triangleVertices[ i ].x ) * ( P.z - triangleVertices[ i ].z ) / ( triangleVertices[ j ].z - triangleVertices[ i ].z ) + triangleVertices[ i ].x ) )
              inside = !inside;
        break;
      case 2: // skip Z axis, use X/Y
        for( i = 0, j = 2; i < 3; j = i++ )
          if( ( triangleVertices[ i ].y <= P.y && P.y < triangleVertices[ j ].y ) || ( triangleVertices[ j ].y <= P.y && P.y < triangleVertices[ i ].y ) )
            if( P.x < ( ( triangleVertices[ j ].x - triangleVertices[ i ].x ) * ( P.y - triangleVertices[ i ].y ) / ( triangleVertices[ j ].y - triangleVertices[ i ].y ) + triangleVertices[ i ].x ) )
              inside = !inside;
        break;
      default:
        break;
    }

    // Example with normal (0, 0, 1) and vertices (0,0), (10,0), (0,10): for P at (2,2), edge
    // (0,10)-(0,0) crosses at x 0 and does not count, edge (10,0)-(0,0) is flat, edge
    // (0,10)-(10,0) crosses at x 8 and counts, so the result is true.
    return inside;
  }
///////////////////////////////////////////////////////////////
  public final void showNotify()
  {

    // Restores state when the canvas becomes visible: restarts music previews if the list was
    // open, and either resumes the game stage under frameLock or clears stale key flags.
    lifecycleLog = lifecycleLog+"S_Not";
    try 
    {
      hidden = false;
      // hideNotify released the tracks, so they are recreated and the first one is played with the
      // focus moved to row 0.
      if(musicActive) {
        loadLevelMusic();
        activeMenu.setFocusIndex(0);
        musicTracks[0].active = true;
        musicTracks[0].play();
      }
     if(inGame) {
        synchronized(frameLock) {
        // Once playTime exceeds 101, a stage that is not exiting, not in a positive phase, and has
        // neither flagU nor altView set is marked finished2 and its hud reset.
        if(playTime > 101 && 
           ((GameStage)screens[3]).exiting == false && 
           ((GameStage)screens[3]).phase <= 0 && 
           ((GameStage)screens[3]).flagU == false &&
           ((GameStage)screens[3]).altView == false) { 
          ((GameStage)screens[3]).finished2 = true;
          ((GameStage)screens[3]).hud.reset();
          
          lifecycleLog = lifecycleLog+" 1 Pa";
        }
        // With altView set, a soft-right press is injected for the stage to handle on its next
        // update.
        if(((GameStage)screens[3]).altView) {
          keyStates[keySoftRight] = true;
          ((GameStage)screens[3]).hud.reset();
        }
        ((GameStage)screens[3]).update();
        ((GameStage)screens[3]).start();
        }
      }
      else {
        // Outside play, flags left from before the hide are cleared, since keyReleased may not
        // have arrived while hidden.
        clearKeys();
      }
      Runtime.getRuntime().gc();
      System.gc();
    }
    catch(Exception e) {
      System.out.println( "Exception in Canvas : showNotify"+e.toString());
    }
  } 
  
  /**
   * Releases audio when the canvas is hidden: the stage's audio in play when effects are off and
   * music on, the preview tracks if the music list is open, and all effect players.
   */
  public final void hideNotify()
  {
    Runtime.getRuntime().gc();
    System.gc();
    statusMessage = statusMessage+"H_Not";
    try 
    {
      hidden = true;
      if(inGame) {
        if(sfxOff && !musicOff ) {
                ((GameStage)screens[3]).audio.stop();
                ((GameStage)screens[3]).audio.release();
        }
      }
      if(musicActive) {
        releaseMusic();
      }
      if(sfxClips != null) {
        stopSounds();
        statusMessage = statusMessage+" 1";
      }
    }               
    catch(Exception e) {
      System.out.println( "Exception in Canvas : hideNotify"+e.toString());
    }
  }
  /**
   * Resets every key flag and anyKeyHeld, as if all keys were released.
   */
  public final void clearKeys() {
    for(int i=0; i<keyStates.length; i++)
      keyStates[i] = false;
    anyKeyHeld = false;
  }
  /**
   * Rewrites the stored record keeping its 21 times and names; with flag true it stores the
   * current sound settings and keeps the level digits, with flag false it keeps the setting digits
   * and stores the advanced level.
   */
  public final void saveProgress(boolean flag) {
    String[] lbNames = new String[21];
    long[] sTimes = new long[21];
    for(int i=0; i<21; i++)
    {
      // If the read below fails, these defaults and a stageCode of 0 are written back, so a failed
      // read resets the stored times to 100.
      sTimes[i] = 100;
      lbNames[i] = "XXXX";
    }
    int stageCode = 0;
    try
    {
      ByteArrayInputStream in = new ByteArrayInputStream(recordStore.read());
      DataInputStream dis = new DataInputStream(in);
      stageCode = dis.readInt();
      for(int i=0; i<21; i++)
        sTimes[i] = dis.readLong(); 
      byte[] temp = new byte[4];
      for(int i=0; i<21; i++)
      {
        dis.read(temp, 0, 4);
        lbNames[i] = new String(temp);
      }
    }
    catch(Exception e) {
      System.out.println("MainGame::getscores in Canvas:- "+e.toString());
      statusMessage = " 2 saveData RMS "+e.toString();
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(out);

      int code;
      // Settings form: 1000 or, with musicOff, 2000, plus 100 for soundOn or 200 otherwise, plus
      // the stored level; musicOff false, soundOn true and stored 1107 give 1107 again.
      if(flag) {
        if(musicOff) {
          code = 2000;
        }
        else {
          code = 1000;
        }
        if(soundOn) {
          code += 100;
        }
        else
          code += 200;
        code += stageCode%100; 
      }
      else {
        // Progress form: the setting digits are kept and levelIndex is advanced only while it does
        // not exceed maxLevel, staying at 27 once maxLevel is 27 and jumping 8 to 11 and 18 to 21;
        // stored 1107 with levelIndex 7 and maxLevel 7 gives 1111.
        code = stageCode-(stageCode%100); 

        if(levelIndex <= maxLevel) {
          if(maxLevel == 27)
            levelIndex = 27;
          else
            levelIndex++;
          if(levelIndex == 8)
            levelIndex = 11;
          else if(levelIndex == 18)
            levelIndex = 21;
        }
        code += levelIndex;
      }

      dos.writeInt(code);
      for(int i=0; i<21; i++) {
        dos.writeLong(sTimes[i]);
      }
      for(int i=0; i<21; i++)
      {
        byte[] name = lbNames[i].getBytes();
        dos.write(name,0,name.length);
      }
      byte[] nData = out.toByteArray();
      recordStore.write(nData);
      for(int i=0; i<21; i++)
        lbNames[i] = null;

    }
    catch(Exception e) {
      System.out.println("ERROR WHILE SAVING ::Savedata in Canvas:- "+e.toString());
      statusMessage = " 3 Data RMS "+e.toString();
    }
  }
  /**
   * Draws the shared prompt background: a 3-by-3 grid of tiles at x 0, 58, 116 and y 0, 107, 214,
   * the bar image at x 173, a framed rounded panel, and four glow images that move with
   * cloudOffset.
   */
  public final void drawSidePanel(Graphics g) {
    short y = 0;
    for(short k = 0; k<3; k++) {
        g.drawImage(tileImage,0, y, 0);
        g.drawImage(tileImage,58, y, 0);
        g.drawImage(tileImage,116, y, 0);
        y+=107;
      }
      g.drawImage(barImage, 173, 0, 0);
        g.setColor(181,189,189);
        g.fillRoundRect(13, 44, 146, 235, 10, 10);
        
        g.setColor(218,242,251);
        g.drawRoundRect(13, 44, 144, 233, 10, 10);
        
        g.setColor(92,123,149);
        g.drawRoundRect(13, 44, 146, 235, 10, 10);
        g.drawRoundRect(14, 45, 144, 233, 10, 10);
//moving light glow animation
    g.drawImage(greenGlow, screenWidth - 49, 28+cloudOffset, 0);
    g.drawImage(redGlow, screenWidth - 37, 13+cloudOffset, 0);
    g.drawImage(redGlow, screenWidth - 37, 302-cloudOffset, 0);
    g.drawImage(greenGlow, screenWidth - 49, 276-cloudOffset, 0);
    // Every tenth call adds 39 to cloudOffset and 117 resets it, so the glows hold each of 39, 78
    // and 0 for ten calls in turn, starting from 0 on the first call.
    if(animStep%10==0)
      cloudOffset+=39;
    animStep++;
    if(cloudOffset == 117)
      cloudOffset = 0;
  } 
  /**
   * Draws the two sound submenu rows around a centre column (centerX in play, a third of the width
   * plus 5 otherwise), with a current row framed by markers that bob in and out.
   */
  public final void drawSoundMenu(Graphics g)
  {
    int leftTextCords = 0;
    if(inGame)
      leftTextCords = centerX;
    else
      leftTextCords = screenWidth/3+5;
    blinkCounter++;
    int temp = 0;
    // The marker shift is a triangle wave of blinkCounter % 10: 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, then
    // it repeats.
    if(blinkCounter%10 < 5)
      temp = blinkCounter%10;
    else
      temp  = 10 - blinkCounter%10;
    int select  = soundMenu.getSelectedIndex();
    if(select == 0) {
      // Row 0 shows the label for the current soundSetting; each marker is placed from half the
      // label's width, so it moves with the text length.
      FontRenderer.drawString(FontRenderer.getString(labelIds[soundSetting]), leftTextCords - FontRenderer.measureSmall(FontRenderer.getString(labelIds[soundSetting]))/2, soundMenu.originY, 1, g);
      
      FontRenderer.drawString("_", leftTextCords - FontRenderer.measureSmall(FontRenderer.getString(labelIds[soundSetting]))/2-18-temp, soundMenu.originY-2, 1, g);
      FontRenderer.drawString("^", leftTextCords + FontRenderer.measureSmall(FontRenderer.getString(labelIds[soundSetting]))/2+9+temp, soundMenu.originY-2, 1, g);
    }
    else {
      FontRenderer.drawString(FontRenderer.getString(labelIds[soundSetting]), leftTextCords - FontRenderer.measureSmall(FontRenderer.getString(labelIds[soundSetting]))/2, soundMenu.originY, 1, g);
    }
    if(select == 1) {
      FontRenderer.drawString(FontRenderer.getString(24), leftTextCords - FontRenderer.measureSmall(FontRenderer.getString(24))/2, soundMenu.originY+20, 1, g);
      
      FontRenderer.drawString("_", leftTextCords - FontRenderer.measureSmall(FontRenderer.getString(24))/2-17-temp, soundMenu.originY+18, 1, g);
      FontRenderer.drawString("^", leftTextCords + FontRenderer.measureSmall(FontRenderer.getString(24))/2+5+temp, soundMenu.originY+18, 1, g);
    }
    else {
      FontRenderer.drawString(FontRenderer.getString(24), leftTextCords - FontRenderer.measureSmall(FontRenderer.getString(24))/2, soundMenu.originY+20, 1, g);
    }
  }
    /**
     * Creates the five preview tracks in the order the state 17 switch uses for file paths and
     * sets each to loop without end; earlier players in these slots are replaced, not released.
     */
    public final void loadLevelMusic() {
      musicTracks[0] = new AudioPlayer("/1.mid");
      musicTracks[1] = new AudioPlayer("/Level - The city.mid");
      musicTracks[2] = new AudioPlayer("/bg 3.mid");
      musicTracks[3] = new AudioPlayer("/Level - The cityOLD.mid");
      musicTracks[4] = new AudioPlayer("/Level - Cavern depthsOLD.mid");

      musicTracks[0].setLoops(-1);  
      musicTracks[1].setLoops(-1);
      musicTracks[2].setLoops(-1);
      musicTracks[3].setLoops(-1);
      musicTracks[4].setLoops(-1);
    }

    /**
     * Stops, releases and nulls all five tracks; every slot must hold a player from
     * loadLevelMusic, so it runs only while musicActive is true or right after a preview ends.
     */
    private void releaseMusic() {
      for(int i=0; i<5; i++) {
        musicTracks[i].stop();
        musicTracks[i].release();
        musicTracks[i] = null;
      }
    }
}
