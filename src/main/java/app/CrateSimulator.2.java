package app;

import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Image;
import template.BSplineCurve;
import template.Camera3D;
import template.FigureModel;
import template.RailTrack;
import template.StageData;

/**
 * Loads a level over many calls, one stage per call, before play starts.
 */
public class CrateSimulator implements Scene {
    int frameCount = 0;
    boolean running = true;
    int cachedSlotCount;
    boolean drawEnabled = true;
    int checkpointIndex;
    int bgState;
    boolean gameOver;
    int[] bgPixels;
    boolean paused2;
    boolean dirty;
    boolean debugView;
    /**
     * The stage number only moves on inside the try. If buildLevel throws, playTicks stays at 25,
     * so buildLevel runs again on every call until it succeeds.
     */
    boolean stageRebuilding;
    int stepSize = 5;
    int hpRestoreRate = 0;
    int ammoCenterX = 0;
    int cameraYaw;
    FigureModel[] barrierFront;
    FigureModel[] barrierBack;
    FigureModel cellCursor;
    Vehicle[] actors;
    boolean[] actorFlags;
    Vehicle ballCollider;
    Image bgImage;
    Image overlayImage = null;
    Image frameImage = null;
    boolean loaded;
    boolean[] contactFlags;
    double maxDistance = 5E06;
    MainGame game;
    public static Vector3D camPos;
    public static Vector3D cameraPosition;
    public boolean finished2;
    Vector3D scratchPos;
    int deltaX;
    int deltaZ;
    boolean tailOn;
    Vector3D cameraDir;
    int[] angles;
    Vector3D[] anchors;
    int[] bumpCounts;
    int[] holdTimes;
    boolean[] edgeFlags;
    boolean[] activeFlags;
    Vector3D anchorPosition;
    int pageTimer;
    int lightIntensity;
    int hiddenAnchor;
    int activeAnchor;
    int currentCell;
    int sensorIndex;
    int currentStep;
    boolean[] cellStartImage;
    boolean[] visibleFlags;
    boolean[] altBoolArray;
    public Texture ballTexture = null;
    public Texture redTexture = null;
    public Texture blarVTexture = null;
    public Texture blarTexture = null;
    public Texture errorMessage = null;
    public Texture sparkTexture = null;
    public Texture purpleTexture = null;
    int gravityTick;
    int minutes;
    float goal;
    PhysicsBody audioPlayer;
    Vehicle[] aimTargets;
    ListMenu hud;
    String[] labels;
    RailTrack bonusCounter;
    public static int activeCount;
    FigureModel[] cellsC;
    FigureModel[] ballSprites;
    boolean[] cellFlags;
    boolean[] fanSpinning;
    boolean aimingNearHole;
    int aimingTimer;
    boolean collidedNow;
    boolean falling;
    boolean fallingFlag;
    int offsetX;
    int offsetZ;
    int offsetY;
    int fogDistance;
    int angle;
    int ballScale;
    public static int direction;
    int baseDirection;
    int bossPhase;
    int bulletCount;
    int bulletSpeed;
    public int level = 0;
    int ballCount;
    int floorY;
    int reloadTimer;
    int cooldown;
    int hitFlash;
    int bounceCount;
    int attemptCount;
    boolean cameraReset;
    Camera3D camera;
    public static int mapWidth;
    public static int cameraFar;
    public Vector3D ballPos;
    int tailDir;
    public StageData stageData;
    Vector3D[] normalsA;
    Vector3D[] deltas;
    Vector3D[] ballStartPos;
    int[] depthValues;
    int[] depthOrder;
    boolean[] depthFlags;
    String debugTextFile;
    PathScript hudOverlay;
    Vehicle ballVehicle;
    boolean resetPending = false;
    FigureModel beamModel;
    LevelFileReader dataReader = new LevelFileReader();
    int selectedIndex = 0;
    FigureModel[] ballShadows;
    FigureModel[] backNodes;
    FigureModel[] cellsG;
    boolean[] barrierPassed;
    FigureModel anchorCell;
    public Vector3D[] lookX;
    public boolean[] isProjected;
    public int[] isProjectedInv;
    public boolean atRest;
    int[] railTimers;
    public int doorStep;
    public boolean autoCamera;
    public boolean cameraLocked2;
    public int buttonStep;
    public int clipTop;
    int mode;
    ParticleEmitter[] animators;
    ParticleEmitter buttonA;
    ParticleEmitter buttonB;
    ParticleEmitter animOpen;
    ParticleEmitter animClose;
    ParticleEmitter animHit;
    ParticleEmitter animDone;
    ParticleEmitter buttonG;
    BSplineCurve routeTemplate;
    boolean levelValid;
    Vehicle[] doors;
    boolean flashing;
    FigureModel[] backSprites;
    Vehicle[] backEffects;
    boolean[] backFlags;
    boolean[] backDone;
    int ammo = 0;
    boolean dead;

    // Runs one level-loading stage per call; MainGame.playTicks holds the current stage.
    public void runStateMachine() {
        // Stages run in a fixed order: 0, 5, 10, 20, 25, 55, 60, 65, 70, 75, 83, 87, 90, 95, 99,
        // then 100. Later stages read arrays and models built by earlier ones, so stages cannot be
        // reordered freely. For example, activeFlags is allocated in 65 and filled in 70, and
        // anchorCell is made in 10 and placed in 70.
        switch(MainGame.playTicks) {
            case 0:
            {
                camera = new Camera3D( new Vector3D (0,0,500), new Vector3D (0,0,-500), new Vector3D (0,4096,0));
                game.lifecycleLog=" ";
                game.statusText=" ";
                gameOver=false;
                bgState = 0;
                levelValid = true;
                paused2 = false;
                dirty = false;
                stageRebuilding = false;
                debugView = false;

                gravityTick = 0;
                debugTextFile = new String(" ");
                try
                {
                    switch(MainGame.selectedWorld)
                    {
                        case 0:
                            // Worlds other than 0 to 2 leave bgImage unchanged. A failed load is
                            // only logged.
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
                // The stage moves to 5 before the remaining fields are reset. They are still set
                // in this same call, so the order within the case does not matter.
                MainGame.playTicks = 5;
                offsetX = 0;
                offsetY = 6000;
                offsetZ = 4000;
                fogDistance = 4000;
                mapWidth = 1500;
                cameraFar = 15000;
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
                attemptCount = 0;
                cameraReset = false;
                break;
            }

            case 5:
                try
                {
                    // Every later model is given ballTexture. If this load fails, it keeps its
                    // previous value.
                    ballTexture = new  Texture("/super_ball.bmp",true);
                }
                catch(Exception ex)
                {
                    System.out.println("Life indicator image not found");
                    game.statusText=" G1 "+ex.toString();
                }
                // These statics are shared by all instances and are replaced with new zero vectors
                // on each load.
                cameraPosition=new Vector3D(0,0,0);
                camPos=new Vector3D(0,0,0);
                scratchPos=new Vector3D(0,0,0);
                deltaX=0;
                deltaZ=0;
                MainGame.playTicks = 10;
                break;

            case 10:

                checkpointIndex=0;

                try
                {
                    // A failed load is only logged. The code after this still reads game.level, so
                    // it works with whatever game.level holds at that point.
                    game.loadLevel((short)(level));
                }
                catch(Exception ex)
                {
                    System.out.println(" Exception in Level Reading  "+ex);
                    game.statusText=" G11 "+ex.toString();
                    ex.printStackTrace();
                }
                // Level 6 places its one aim target 200 below the player start. Levels 22 and 24
                // use fixed world positions. Other levels do not reassign aimTargets here.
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

                cachedSlotCount=MainGame.screenWidth;

                try
                {
                    // Slot and shadow arrays are sized from the level just loaded, so loadLevel
                    // must come first.
                    ballShadows = new FigureModel[(game.level.shadowCount)];
                    backNodes=new FigureModel[(game.level.shadowCount)];
                    cellsG=new FigureModel[game.level.slotCount];
                    barrierPassed= new boolean[game.level.slotCount];
                    for(int idx=0;idx< game.level.slotCount;idx++)
                    {
                        barrierPassed[idx]=false;
                    }

                    anchorCell =new  FigureModel("/switch2.mbac", ballTexture, null, false);
                    anchorCell.setCenter(MainGame.centerX,MainGame.centerY);
                    anchorCell.setPerspectiveDegrees(game.nearClip,32767,70);
                    cellCursor =new  FigureModel("/shadow.mbac", null, null, false);
                    cellCursor.setCenter(MainGame.centerX,MainGame.centerY);
                    cellCursor.setPerspectiveDegrees(game.nearClip,32767,70);

                }
                catch(Exception ex)
                {
                    System.out.println(" Exception in Switch Feedback  "+ex);
                    game.statusText=" G11.1 "+ex.toString();
                    ex.printStackTrace();
                }
                MainGame.playTicks = 20;
                break;
            case 20:
                try{
                    barrierFront=new FigureModel[stageData.pointCount];
                    barrierBack=new FigureModel[stageData.pointCount];
                    actorFlags=new boolean[stageData.pointCount];
                    for(int idx=0;idx< stageData.pointCount;idx++)
                    {
                        actorFlags[idx]=true;
                        barrierFront[idx]=  new FigureModel("/safety_barrier.mbac", ballTexture, null, false);
                        barrierFront[idx].setCenter(MainGame.centerX,MainGame.centerY);
                        barrierFront[idx].setPerspectiveDegrees(game.nearClip,32767,70);
                        barrierBack[idx]=  new FigureModel("/safety_barrier.mbac", ballTexture, null, false);
                        barrierBack[idx].setCenter(MainGame.centerX,MainGame.centerY);
                        barrierBack[idx].setPerspectiveDegrees(game.nearClip,32767,70);

                        barrierFront[idx].setRotationX(180);
                        barrierFront[idx].setRotationY(90);
                        barrierBack[idx].setRotationX(180);
                        if(stageData.pointActive[idx]){
                            // Model offsets are world coordinates divided by 8, and Java integer
                            // division truncates toward zero. The front barrier sits 1700 to one
                            // side in x, chosen by pointActive, and 500 up. For a point at (8000,
                            // 0, 400) this gives offsets 1212, 62 and 50.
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
                            // The back barrier shifts along z instead of x, and pointHidden picks
                            // the side. For z = 0 the offset is 212 or -212.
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
                    // All texture loads share one try, so one failure skips the loads that follow
                    // it, and those fields keep their earlier values.
                    redTexture = new  Texture("/Forred.bmp",true);
                    // The fan textures are loaded only when the level has fans. Otherwise they are
                    // cleared to null.
                    if(game.level.fanCount>0){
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
                Vector3D temp=new Vector3D(0,0,0);
                // All six emitters are built from the same temp vector. temp is dropped
                // afterwards, and the local variable is reused in later stages.
                buttonA=new ParticleEmitter("/PointsConScript3.txt",game,temp);
                buttonB=new ParticleEmitter("/PointsConScript4.txt",game,temp);
                animOpen=new ParticleEmitter("/PointsConScript5.txt",game,temp);
                animClose=new ParticleEmitter("/PointsConScript.txt",game,temp);
                animHit=new ParticleEmitter("/PointsConScript1.txt",game,temp);
                animDone=new ParticleEmitter("/PointsConScript2.txt",game,temp);
                temp=null;
                MainGame.playTicks = 25;
                break;
            case 25:
                try{

                    game.buildLevel(ballTexture,level);
                    MainGame.playTicks = 55;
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
                    for(int idx=0;idx< game.level.linkCount;idx++)
                    {
                        // Each linked tile is reset to a +Y axis with angle 0 before the crate
                        // arrays are built.
                        copyVector(game.tileModels[game.level.linkTileIndices[idx]].axis,new Vector3D(0,4096,0));
                        game.tileModels[game.level.linkTileIndices[idx]].angle=0;
                    }
                    anchors=new Vector3D[(game.level.crateCount)];
                    angles = new int[(game.level.crateCount)];
                    bumpCounts = new int[(game.level.crateCount)];
                    holdTimes = new int[(game.level.crateCount)];
                    for(int idx=0;idx< game.level.crateCount;idx++)
                    {
                        anchors[idx]= new Vector3D(0,0,0);
                        angles[idx]=0;
                        bumpCounts[idx]=0;
                        holdTimes[idx]=0;

                    }
                    cameraDir= new Vector3D(0,0,0);
                    // This is set inside the try, so an exception keeps the machine at stage 55
                    // and the whole stage runs again on the next call.
                    MainGame.playTicks = 60;

                }   catch(Exception ex)
                {
                    System.out.println("Exception while reading worldpos error"+ex);
                    ex.printStackTrace();
                    game.statusText=" G4 "+ex.toString();
                }
                break;
            case 60:
                if(game.level.scriptCount>0){

                    // The script file name also follows the level number, for example
                    // "Script_info3.txt". When there are no scripts, the name is null and the loop
                    // below runs zero times.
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
                for(int idx=0;idx<game.level.scriptCount;idx++)
                {

                    // Feeds one trigger per script index, so stageData.triggers must have at least
                    // scriptCount entries.
                    hudOverlay.update(idx, stageData.triggers[idx]);

                }

                MainGame.playTicks = 65;
                break;
            case 65:

                String fname=new String();
                try
                {
                    // The route file name follows the level number, so level 3 reads
                    // "/BSScript3.dat". A failed load is logged, and loading continues with
                    // levelValid false.
                    fname="/"+"BSScript"+level+".dat";
                    routeTemplate = new BSplineCurve();
                    routeTemplate.load(fname);

                }
                catch(Exception ex){
                    System.out.println("Exception Game : No Scripted File Found");
                    levelValid=false;
                    game.statusText=" G7 "+ex.toString();


                }
                activeFlags=new boolean [LevelData.flagCount];
                anchorPosition=new Vector3D(0,4096,0);
                currentStep =0 ;

                sensorIndex =0 ;
                currentCell = 0;

                activeAnchor = 0;
                hiddenAnchor = 0;

                lightIntensity = 0;
                pageTimer=0;
                visibleFlags =new boolean [game.level.linkCount];

                cellStartImage=new boolean [game.level.crateCount];
                altBoolArray=new boolean [game.level.linkCount];
                tailOn=false;

                // These arrays are sized by scriptCount and filled below. A count of zero gives
                // empty arrays, not null.
                normalsA=new Vector3D[game.level.scriptCount];
                deltas=new Vector3D[game.level.scriptCount];
                ballStartPos=new Vector3D[game.level.scriptCount];
                depthValues=new int[game.level.scriptCount];
                depthOrder = new int[game.level.scriptCount];
                depthFlags = new boolean[game.level.scriptCount];
                lookX=new Vector3D[game.level.anchorCount];
                isProjected =new boolean[game.level.anchorCount];
                isProjectedInv =new int[game.level.anchorCount];
                railTimers=new int[game.level.anchorCount];
                atRest=true;

                // lookX gets fresh vectors with copied components, so later changes to lookX do
                // not touch game.level.anchorPositions. isProjectedInv starts at -1 for every
                // anchor.
                for (int idx=0 ; idx<game.level.anchorCount; idx++)
                {
                    lookX[idx]= new Vector3D(0,0,0);
                    isProjected[idx]=true;
                    lookX[idx].x=game.level.anchorPositions[idx].x;
                    lookX[idx].y=game.level.anchorPositions[idx].y;
                    lookX[idx].z=game.level.anchorPositions[idx].z;
                    railTimers[idx]=0;
                    isProjectedInv[idx]=-1;
                }
                tailDir=0;
                for (int idx=0 ; idx<game.level.scriptCount; idx++)
                {

                    normalsA[idx]= new Vector3D(0,0,0);
                    deltas[idx]= new Vector3D(0,0,0);
                    ballStartPos[idx]= new Vector3D(0,0,0);
                    depthValues[idx]=0;
                    depthOrder[idx]=0;
                    depthFlags[idx] = false;

                }
                MainGame.playTicks = 70;
                break;
            case 70:
                for(int idx=0;idx< LevelData.flagCount;idx++)
                {
                    activeFlags[idx]=true;
                }

                for(int idx=0;idx< game.level.slotCount;idx++)
                {
                    // All attached slots move the one shared anchorCell, so when several slots are
                    // attached, the last such index sets its position. Requires stageData.actors
                    // to hold at least slotCount entries.
                    if(stageData.actors[idx].attached)
                    {
                        anchorCell.setOffsetX((game.level.checkpoints[idx].position.x)/8);
                        // The +20 is added after scaling, so it lifts by 20 model units. A
                        // checkpoint at y = 800 gives 800/8 + 20 = 120.
                        anchorCell.setOffsetY((game.level.checkpoints[idx].position.y)/8+20);
                        anchorCell.setOffsetZ((game.level.checkpoints[idx].position.z)/8);
                    }else
                    {
                        // Unattached slots only get their height set here. Their x and z are not
                        // touched in this stage.
                        cellsG[idx].setOffsetY((game.level.checkpoints[idx].position.y)/8+20);
                    }
                }

                for( int idx=0;idx< game.level.linkCount;idx++)
                {
                    visibleFlags[idx]=true;
                    altBoolArray[idx]=false;
                }

                for( int idx=0;idx< game.level.crateCount;idx++)
                {
                    cellStartImage[idx]=true;
                }

                buttonG=new ParticleEmitter("/tailScript.txt",game,game.level.playerStart);
                buttonG.looping=true;

                MainGame.playTicks = 75;
                break;
            case 75:
                // initLevel must run before the vehicles below, because they read ballPos.
                initLevel();

                Vector3D tempP=new Vector3D(70,70,70);
                audioPlayer=new PhysicsBody(-8384,ballPos,185,true,true);

                // World 2 starts the ball in vehicle mode 0 and airborne. Every other world uses
                // mode 1 on the ground.
                if (MainGame.selectedWorld!=2){
                    ballVehicle = new Vehicle( ballPos, tempP,(short) 1);
                    mode=1;
                    audioPlayer.airborne = false;
                }else {
                    ballVehicle = new Vehicle( ballPos, tempP,(short) 0);
                    mode=0;
                    audioPlayer.airborne = true;
                }

                beamModel= new FigureModel("/beamtest.mbac", ballTexture, null, false);
                beamModel.setCenter(MainGame.centerX,MainGame.centerY);
                beamModel.setPerspectiveDegrees(game.nearClip,32767,70);
                beamModel.setOffsetX(game.level.playerStart.x/8);
                beamModel.setOffsetY(game.level.playerStart.y/8);
                beamModel.setOffsetZ(game.level.playerStart.z/8);
                beamModel.flatten=true;
                dataReader.loadLevel("level"+level+".dat");
                tempP=null;

                MainGame.playTicks = 83;
                // Stage 75 makes several large allocations, so collection is requested before the
                // next stage.
                System.gc();
                Runtime.getRuntime().gc();

                break;
            case 83:
                try{
                    audioPlayer.setOnSlope(false);
                    activeCount=0;
                    // activeCount is static, so this value is visible to every instance. The
                    // counter is reset only when it has vertices.
                    activeCount = bonusCounter != null ? bonusCounter.getVertexCount() : 0;
                    if( activeCount > 0) {
                        if( bonusCounter != null ) {
                            bonusCounter.reset();
                        }
                    }

                }catch(Exception ex){
                    System.out.println("Exception in const"+ex.toString());
                    game.statusText=" G5 "+ex.toString();
                }
                // One entry per screen column, each set to the same ARGB value.
                bgPixels=new int[MainGame.screenWidth];
                for(int idx=0;idx<MainGame.screenWidth;idx++){
                    bgPixels[idx]=0xB3646464;
                }
                finished2=false;

                MainGame.playTicks = 87;
                break;
            case 87:
                cellsC = new FigureModel[(game.level.fanCount)];
                ballSprites = new FigureModel[(game.level.fanCount)];
                cellFlags=new boolean[game.level.fanCount];
                fanSpinning=new  boolean[game.level.fanCount];
                contactFlags=new boolean[game.level.fanCount];
                for(int idx=0;idx< game.level.fanCount;idx++)
                {
                    // Each fan has its own try, so a failure leaves only that fan's entries unset
                    // and the loop goes on with the next fan.
                    try{

                        cellsC[idx]=  new FigureModel("/fan1.mbac", ballTexture, null, false);
                        cellsC[idx].setCenter(MainGame.centerX,MainGame.centerY);
                        // Fans use a fixed near clip of 128 instead of game.nearClip.
                        cellsC[idx].setPerspectiveDegrees(128,32767,70);
                        ballSprites[idx]=  new FigureModel("/fan2.mbac", ballTexture, null, false);
                        ballSprites[idx].setCenter(MainGame.centerX,MainGame.centerY);
                        ballSprites[idx].setPerspectiveDegrees(128,32767,70);

                        cellsC[idx].setOffsetX(game.level.jets[idx].position.x/8);

                        ballSprites[idx].setOffsetX(game.level.jets[idx].position.x/8);


                        // A fan whose axis is pure Y is turned by its stored angle and sits at jet
                        // height. Any other axis turns the model 90 degrees about Z and raises it
                        // by 2000 before scaling, so a jet at y = 0 gets offset 250.
                        if(game.level.fanAxes[idx].x == 0 && game.level.fanAxes[idx].z == 0 && game.level.fanAxes[idx].y != 0){

                            cellsC[idx].setRotationY(game.level.fanAngles[idx]);
                            cellsC[idx].setOffsetY(game.level.jets[idx].position.y/8);


                            ballSprites[idx].setRotationY(game.level.fanAngles[idx]);
                            ballSprites[idx].setOffsetY(game.level.jets[idx].position.y/8);

                        }else{
                            cellsC[idx].setRotationZ(90);
                            cellsC[idx].setOffsetY((game.level.jets[idx].position.y +2000)/8);


                            ballSprites[idx].setRotationZ(90);
                            ballSprites[idx].setOffsetY((game.level.jets[idx].position.y +2000)/8);


                        }
                        cellsC[idx].setOffsetZ(game.level.jets[idx].position.z/8);


                        ballSprites[idx].setOffsetZ(game.level.jets[idx].position.z/8);


                        cellFlags[idx]=false;
                        fanSpinning[idx]=true;
                        contactFlags[idx]=false;
                    }
                    catch(Exception ex){
                        System.out.println("Exception in fans");
                        game.statusText=" G6 "+ex.toString();

                    }
                }

                MainGame.playTicks = 90;
                break;
            case 90:
                // Both values follow the screen centre. With a centre of (88, 110) they come out
                // as 120 and 43.
                hpRestoreRate =  MainGame.centerY+10;
                ammoCenterX =  MainGame.centerX-45;
                edgeFlags=new boolean[game.level.launchpadCount];
                // Launchpad tiles are lifted 20 model units above their scaled height, the same as
                // checkpoints. A pad at y = 1600 gets 220.
                for(int idx1=0;idx1<game.level.launchpadCount;idx1++) {
                    game.tileModels[game.level.platformIndices[idx1]].setOffsetY((game.level.launchpads[idx1].position.y)/8+20);
                    edgeFlags[idx1]=true;
                }
                animators=new ParticleEmitter[game.level.fanCount] ;
                for(int idx=0;idx< game.level.fanCount;idx++)
                {
                    temp=new Vector3D(0,0,0);
                    // Jets pointing along y get their emitter 1500 above the jet. All other jets
                    // start 300 below jet height, with x and z at 0 until a direction branch below
                    // sets them.
                    if(game.level.jets[idx].direction.y != 0){

                        temp.x= game.level.jets[idx].position.x;
                        temp.y= game.level.jets[idx].position.y +1500;

                        temp.z= game.level.jets[idx].position.z;
                    }
                    else
                        temp.y= game.level.jets[idx].position.y-300 ;

                    if(game.level.jets[idx].direction.y != 0){

                        animators[idx]=new ParticleEmitter("/jetScript.txt", game,temp);

                    }
                    else if(game.level.jets[idx].direction.x != 0){

                        // Only positive x is handled. A jet with negative x, or with an all-zero
                        // direction, gets no emitter, so that animators entry stays null and
                        // readers must allow for it.
                        if(game.level.jets[idx].direction.x > 0)
                        {

                            temp.x= game.level.jets[idx].position.x+1800;
                            temp.z= game.level.jets[idx].position.z;
                            animators[idx]=new ParticleEmitter("/PositiveX.txt",game,temp);
                        }
                    }
                    else if(game.level.jets[idx].direction.z != 0){

                        if(game.level.jets[idx].direction.z <0)
                        {

                            temp.x= game.level.jets[idx].position.x;
                            temp.z= game.level.jets[idx].position.z-2000;
                            animators[idx]=new ParticleEmitter("/NegativeZ.txt",game,temp);
                        }
                        else{

                            temp.x= game.level.jets[idx].position.x;
                            temp.z= game.level.jets[idx].position.z+1800;
                            animators[idx]=new ParticleEmitter("/PositiveZ.txt",game,temp);
                        }


                    }

                }
                autoCamera=stageData.scrolling;
                aimingNearHole=false;
                aimingTimer=0;


                try{

                    if(stageData.pathCount!= 0)
                    {
                        for(int idx=0;idx<stageData.pathCount ;idx++)
                        {

                            // Path overrides are copied into the jet named by jetIndex. Each
                            // jetIndex must be below the number of jets, and when two paths name
                            // the same jet, the later path wins.
                            game.level.jets[stageData.paths[idx].jetIndex].longSpan =stageData.paths[idx].longSpan;
                            game.level.jets[stageData.paths[idx].jetIndex].shortSpan =stageData.paths[idx].shortSpan;
                            game.level.jets[stageData.paths[idx].jetIndex].longSpanAlt =stageData.paths[idx].longSpanAlt;
                            game.level.jets[stageData.paths[idx].jetIndex].shortSpanAlt =stageData.paths[idx].shortSpanAlt;
                            game.level.jets[stageData.paths[idx].jetIndex].baseSize =stageData.paths[idx].baseSize;
                            game.level.jets[stageData.paths[idx].jetIndex].topSize =stageData.paths[idx].topSize;
                        }
                    }

                }
                catch(Exception ex)
                {
                    System.out.println("Exception Game : jetset  error");


                }


                MainGame.playTicks = 95;
                break;
            case 95:

                try
                {

                    // Each door and actor gets its own new position vector, copied from the stage
                    // data.
                    doors = new Vehicle[(stageData.spawnCount)];

                    for(int idx=0;idx<stageData.spawnCount;idx++)
                    {

                        temp=new Vector3D(0,0,0);

                        temp.x=stageData.spawnPoints[idx].x;
                        temp.y=stageData.spawnPoints[idx].y;
                        temp.z=stageData.spawnPoints[idx].z;
                        doors[idx] = new Vehicle( temp, stageData.spawnFlags[idx]);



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

                MainGame.playTicks = 99;
                break;
            case 99:

                try{


                    // The ammo count starts equal to the number of targets in the stage.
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

                        // Sprites use the 1/8 model scale, while backEffects below are built from
                        // the unscaled world coordinates, so the two must not be mixed.
                        temp.x=stageData.targets[idx].x/8;
                        temp.y=stageData.targets[idx].y/8;
                        temp.z=stageData.targets[idx].z/8;

                        backSprites[idx]=new FigureModel("/diamond.mbac", ballTexture, null, false);
                        backSprites[idx].setCenter(MainGame.centerX,MainGame.centerY);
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

                // The cast truncates goal toward zero, so 2.9 becomes 2.
                minutes =(int)(goal);
                labels = new String[6];
                // Only index 0 uses a computed text id, idx + 49, which is 49. The others are
                // fixed: 1 -> 21, 2 -> 85, 3 -> 105, 4 -> 126, 5 -> 89.
                for(int idx=0;idx<6;idx++){
                    if(idx==1){

                        labels[idx]=Texts.getText(21);

                    }
                    else if(idx==2){

                        labels[idx]=Texts.getText(85);

                    }else if(idx==0){

                        labels[idx]=Texts.getText(idx+49);

                    }else if(idx==3){

                        labels[idx]=Texts.getText(105);


                    }else if(idx==4){

                        labels[idx]=Texts.getText(126);


                    } else{

                        labels[idx]=Texts.getText(89);
                    }

                }
                // The menu is placed a third of the way down the screen, less 8. A height of 220
                // gives 65.
                hud= new ListMenu(labels, null,Texts.getText(23) , null, MainGame.screenHeight/3-8, 5, 3, null, null, false,10,15);
                hud.visible=true;

                // levelValid is cleared in stage 65 when the route file cannot be loaded, and that
                // case is handled here once every other part is built.
                if(levelValid==false){
                    refreshNodes(false);
                }
                // Stage 100 matches no case and falls to default, so later calls do nothing until
                // playTicks is set to another stage.
                MainGame.playTicks = 100;
                break;

            default:
                break;
        }
    }

}
