/*
 * Loads a game stage in small steps, one step per call of advanceLoadTask, using the static
 * GameCanvas.playTime as the step key: 0, 5, 10, 20, 25, 55, 60, 65, 70, 75, 83, 87, 90, 95, 99,
 * then 100. Each step reads counts and positions from world.levelLoader and levelData and sizes
 * the per-object arrays from them. Later steps fill or position arrays made by earlier ones, for
 * example aiming made at 65 and set at 70, or switchFlags made at 10 and read at 70. Most failures
 * are caught, printed and copied into world.statusMessage with a short code such as " G3 ".
 */
package app;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Image;

import template.BSpline;
import template.Camera;
import template.LevelLayout;
import template.ModelInstance;
import template.VertexBuffer;

/** Game stage; its resources are loaded step by step before play starts. */
public final class GameStage implements GameScreen {

	boolean running;
	boolean drawn;
	int tick = 0;
	int frame = 0;
	long lastTime = 0L;
	boolean paused = false;
	boolean ready;
	boolean firstUpdate = true;
	int currentLevel;
	int selection;
	boolean dirty = false;
	boolean rotating = false;
	boolean falling = false;
	boolean onGround = true;
	int timer = 0;
	int delay = 0;
	int fieldIndex;
	boolean isMenuOpen;
	int[] indices;
	boolean holding = false;
	boolean finished;
	boolean finished2;
	boolean exiting;
	boolean finished3;
	int lives = 5;
	int hudTimer = 0;
	int combo = 0;
	int bankIndex;
	ModelInstance[] barriers;
	ModelInstance[] backSprites;
	ModelInstance shadow;
	CollisionBox[] enemies;
	boolean[] enemyAlive;
	CollisionBox boss;
	Image background;
	Image overlay = null;
	Image panel = null;
	Image frameImage = null;
	int scrollY = 0;
	boolean blink;
	boolean[] charSelected;
	/**
	 * Initialised here but not read by the loading steps below.
	 */
	double maxDistance = 5E06;
	int selectedIndex = -1;
	GameCanvas world;
	/**
	 * Static, so all instances share these two vectors; step 5 replaces both with fresh zero
	 * vectors on every load.
	 */
	public static Vector3D cameraPos;
	public static Vector3D cameraTarget;
	public boolean levelEnded;
	public int baseHeight = -137;
	Vector3D cameraPos2;
	int ballAngle;
	int ballSpin;
	boolean isBonusRound;
	Vector3D ballOffset;
	int[] angles;
	Vector3D[] axes;
	int[] fanTimers;
	int[] baseAngles;
	boolean[] keyHeld;
	boolean[] aiming;
	Vector3D aimPoint;
	int extentA;
	int extentB;
	int extentC;
	int extentD;
	int polyCursor;
	int cameraZoom;
	int maxPhase;
	boolean[] crateActive;
	boolean[] bumpers;
	boolean[] boxActive;
	public Texture ballTexture = null;
	public Texture redTexture = null;
	public Texture blurVTexture = null;
	public Texture ballTexture2 = null;
	public Texture greenTexture = null;
	public Texture floorTexture = null;
	public Texture purpleTexture = null;
	int elapsed;
	int attempts;
	float elapsed2;
	ActorBody player;
	CollisionBox[] bumpers2;
	ScrollMenu hud;
	String[] labels;
	VertexBuffer audio2;
	/**
	 * Set at step 83 to the vertex count of audio2, or 0 when audio2 is null.
	 */
	public static int instanceCount;
	ModelInstance[] fanTop;
	ModelInstance[] downSprites;
	boolean[] fanFlagA;
	boolean[] downFlags;
	boolean isNightMode;
	int elapsedFrames;
	boolean bgm;
	boolean hasBallHit;
	boolean hasDoorHit;
	int offsetX;
	int offsetZ;
	int offsetY;
	int boxLimit;
	int cameraAngle;
	int missCount;
	public static int facing;
	int lastFacing;
	int columnCount;
	int scale;
	int cameraLock;
	public int stageNumber = 0;
	int jumpPower;
	int minHeight;
	int sideLimitMax;
	int sideLimitMin;
	int ballMin;
	int ballMax;
	int buttonMode;
	Camera camera;
	/**
	 * Static limits set to fixed values (1500 and 15000) at step 0 of every load.
	 */
	public static int maxFall;
	public static int maxDistance2;
	public Vector3D cameraFocus;
	int ballIndex;
	public LevelLayout levelData;
	Vector3D[] ballPathsA;
	Vector3D[] ballPathsB;
	Vector3D[] ballPathsC;
	int[] indexList;
	int[] faceList;
	boolean[] faceVisible;
	String message;
	ChainSimulator body;
	CollisionBox activeEnemy;
	ModelInstance activeBlock;
	/**
	 * Created with the stage object; step 75 loads it from "level<stageNumber>.dat".
	 */
	DataStore dataStore = new DataStore();
	ModelInstance[] upperModels;
	ModelInstance[] lowerModels;
	ModelInstance[] explosionSprites;
	boolean[] switchFlags;
	ModelInstance switchModel;
	/**
	 * Holds copies of the loader's camera points made at step 65, so changing these vectors leaves
	 * world.levelLoader.cameraPoints untouched.
	 */
	public Vector3D[] cameraPoints;
	public boolean[] activeFlags;
	/**
	 * Every entry starts at -1 at step 65, while the matching activeFlags entry starts true.
	 */
	public int[] activeTimers;
	public boolean isAutoPlay;
	int[] enemyAngles;
	public int bonusCount;
	public boolean levelOption;
	public int doorFrame;
	public int doorPhase;
	int enemyType;
	Sound[] effects;
	Sound effectMain;
	Sound effectSecond;
	Sound effectThird;
	Sound effectFourth;
	Sound effectFifth;
	Sound effectSixth;
	Sound bonusSpinner;
	BSpline levelData2;
	/**
	 * Set true at step 0 and cleared only when the BSScript file fails to load at step 65; step 99
	 * calls updateSpriteLayout(false) only in that cleared case.
	 */
	boolean disabled;
	CollisionBox[] obstacles;
	boolean bonusCollected;
	ModelInstance[] bonusModels;
	CollisionBox[] markers;
	boolean[] bonusVisible;
	boolean[] bonusActive;
	boolean bonusPending;

	/** Runs one step of the stage loading sequence; {@link GameCanvas#playTime} holds the current step. */
	private void advanceLoadTask() {
		// Each case sets playTime to the next key before it breaks, so the caller must keep
		// calling until playTime reaches 100; 100 and any other unlisted value fall to default and
		// do nothing. Steps 25 and 55 set the next key only on success, so a failure there repeats
		// the same step on the next call.
		switch (GameCanvas.playTime) {
		case 0:
			// Up vector (0,4096,0) is a unit y axis in the micro3d fixed-point scale, where 4096
			// stands for 1.0.
			camera = new Camera(new Vector3D(0, 0, 500), new Vector3D(0, 0, -500), new Vector3D(0, 4096, 0));
			world.lifecycleLog = " ";
			world.statusMessage = " ";

			isMenuOpen = false;
			fieldIndex = 0;
			disabled = true;
			finished = false;
			finished2 = false;
			finished3 = false;
			exiting = false;
			elapsed = 0;
			message = new String(" ");

			/* Load the per-mode stage background image. */

			try {
				// Only colorScheme 0, 1 or 2 loads an image; any other value, or a failed load,
				// leaves background as it was before this step.
				switch (GameCanvas.colorScheme) {  case 0: background = Image.createImage("/bg176-220.png"); break;
				case 1:			    background = Image.createImage("/Super_Ball_176x220 city final.png"); break;
				case 2:			    background = Image.createImage("/Super_Ball_176x220 _cavefinal.png");
				break;}

			} catch (Exception ex) {
				System.out.println("Error in creating BG image" + ex.toString());
			}

			bgm=false;
			hasBallHit=false;
			hasDoorHit=false;
			bonusCount=0;
			doorFrame=0;
			doorPhase=0;
			bankIndex=0;
			// The next key is set partway through the case; the resets below still run in the same
			// call before the break.
			GameCanvas.playTime = 5;
			offsetX=0;
			offsetY=6000;
			offsetZ=4000;
			boxLimit=4000;
			
			maxFall=1500;
			maxDistance2=15000;
			
			cameraLock=-1;
			missCount = 1024;
			facing = 0;
			lastFacing = 0;
			cameraAngle = 1024;
			scale=1024;
			columnCount=16;
			jumpPower=8000;
			minHeight=4000;
			sideLimitMax=5400;
			sideLimitMin=2700;
			ballMin=90;
			ballMax=60;
			buttonMode=0;
			break;


		case 5:

			try {

				// This texture is passed to nearly every model built later (switch, barriers,
				// fans, beam, diamonds); if loading fails it stays null and those constructors
				// receive null.
				ballTexture = new Texture("/super_ball.bmp", true);

			} catch (Exception e) {
				System.out.println("Life indicator image not found");
				world.statusMessage = " G1 "+e.toString();
			}
			cameraTarget = new Vector3D(0, 0, 0);
			cameraPos = new Vector3D(0, 0, 0);
			cameraPos2 = new Vector3D(0, 0, 0);
			ballAngle = 0;
			ballSpin = 0;
			GameCanvas.playTime = 10;
			break;

		case 10:
			/* Load Levels */
			try {

				// A failed load is only logged, and the step goes on to read world.levelLoader in
				// whatever state it was left.
				world.loadLevel((short) stageNumber);/* Loading Level */

			} catch (Exception ex) {

				System.out.println(" Exception in Level Reading  " + ex);
				world.statusMessage = " G11 "+ex.toString();
				ex.printStackTrace();
			}

			// Only stages 6, 22 and 24 build bumpers2, each box sized (185,150,185); on other
			// stages the field keeps its previous value, null on a first load. Stage 6 places its
			// box 200 units below the start point.
			if(stageNumber==6)
			{
				bumpers2=new CollisionBox[1];
				bumpers2[0]=new CollisionBox(new Vector3D(world.levelLoader.startPoint.x, world.levelLoader.startPoint.y - 200, world.levelLoader.startPoint.z), new Vector3D(185,150,185));
			} 
			else if(stageNumber==22)
			{
				bumpers2=new CollisionBox[3];
				bumpers2[0]=new CollisionBox(new Vector3D(0,4536,-9696), new Vector3D(185,150,185));
				bumpers2[1]=new CollisionBox(new Vector3D(-9696,9176,-9696), new Vector3D(185,150,185));
				bumpers2[2]=new CollisionBox(new Vector3D(-9696,13808,0), new Vector3D(185,150,185));
			}
			else if(stageNumber==24)
			{
				bumpers2=new CollisionBox[1];
				bumpers2[0]=new CollisionBox(new Vector3D(32, 4632, -19200), new Vector3D(185,150,185));
			}
			currentLevel = GameCanvas.screenWidth;
			try {

				// These arrays are allocated with null entries; no element is created in this
				// step.
				upperModels = new ModelInstance[world.levelLoader.modelPairCount];
				lowerModels = new ModelInstance[world.levelLoader.modelPairCount];
				
				explosionSprites = new ModelInstance[world.levelLoader.switchCount];
				switchFlags = new boolean[world.levelLoader.switchCount];
				for (int i = 0; i < world.levelLoader.switchCount; ++i)
					switchFlags[i] = false;
				// A single switch model serves every switch, so step 70 leaves it placed at the
				// last enabled switch in loader order.
				switchModel = new ModelInstance("/switch2.mbac", ballTexture, null, false);
				switchModel.setCenter(GameCanvas.centerX, GameCanvas.centerY);
				switchModel.setPerspectiveDegrees(world.viewDistance, 32767, 70);
				shadow = new ModelInstance("/shadow.mbac", null, null, false);

				shadow.setCenter(GameCanvas.centerX, GameCanvas.centerY);
				shadow.setPerspectiveDegrees(world.viewDistance, 32767, 70);
			} catch (Exception ex) {

				System.out.println(" Exception in Switch Feedback  " + ex);
				world.statusMessage = " G11.1 " + ex.toString();
				ex.printStackTrace();
			}
			GameCanvas.playTime = 20;

			break;
		case 20:
			try {

				// Two barrier models are built per rail. The front one is rotated 180 about X and
				// 90 about Y and shifted 1700 along x by railSideX. The back one is only rotated
				// 180 about X and is shifted 1700 along z by railSideZ. World coordinates are
				// divided by 8 to get model offsets, truncating toward zero: a rail at x=800,
				// y=100, z=-1600 with railSideX true gives offsets (312, 75, -200).
				barriers = new ModelInstance[levelData.railCount];
				backSprites = new ModelInstance[levelData.railCount];
				enemyAlive = new boolean[levelData.railCount];

				for (int i = 0; i < levelData.railCount; i++) {

					enemyAlive[i] = true;
					barriers[i] = new ModelInstance("/safety_barrier.mbac", ballTexture,
							null, false);

					barriers[i].setCenter(GameCanvas.centerX, GameCanvas.centerY);
					barriers[i].setPerspectiveDegrees(world.viewDistance, 32767, 70);

					backSprites[i] = new ModelInstance("/safety_barrier.mbac", ballTexture,
							null, false);

					backSprites[i].setCenter(GameCanvas.centerX, GameCanvas.centerY);
					backSprites[i].setPerspectiveDegrees(world.viewDistance, 32767, 70);

					barriers[i].setRotationX(180);
					barriers[i].setRotationY(90);
					backSprites[i].setRotationX(180);
					if (levelData.railSideX[i]) {
						barriers[i].offsetX = (levelData.railPositions[i].x + 1700) / 8;
						barriers[i].offsetY = (levelData.railPositions[i].y + 500) / 8;
						barriers[i].offsetZ = levelData.railPositions[i].z / 8;
					} else {
						barriers[i].offsetX = (levelData.railPositions[i].x - 1700) / 8;
						barriers[i].offsetY = (levelData.railPositions[i].y + 500) / 8;
						barriers[i].offsetZ = levelData.railPositions[i].z / 8;
					}
					if (levelData.railSideZ[i]) {
						backSprites[i].offsetX = levelData.railPositions[i].x / 8;
						backSprites[i].offsetY = (levelData.railPositions[i].y + 500) / 8;
						backSprites[i].offsetZ = (levelData.railPositions[i].z + 1700) / 8;
					} else {
						backSprites[i].offsetX = levelData.railPositions[i].x / 8;
						backSprites[i].offsetY = (levelData.railPositions[i].y + 500) / 8;
						backSprites[i].offsetZ = (levelData.railPositions[i].z - 1700) / 8;
					}
				}

				// One exception in this block skips every later texture in it; for example, a
				// missing Forred.bmp leaves green, floor and purple textures unloaded.
				redTexture = new Texture("/Forred.bmp", true);
				// Blur textures are loaded only when the level has fans; otherwise both fields are
				// set to null.
				if (world.levelLoader.fanCount > 0) {
					blurVTexture = new Texture("/blarV.bmp", true);
					ballTexture2 = new Texture("/blar.bmp", true);
				} else {
					blurVTexture = null;
					ballTexture2 = null;
				}
				greenTexture = new Texture("/Green.bmp", true);
				floorTexture = new Texture("/spark_red.bmp", true);
				purpleTexture = new Texture("/purple.bmp", true);
			} catch (Exception ex) {
				System.out.println("Problem in texture creation");
			}

			/* All six point scripts share one origin vector. */
			final Vector3D SFX_POS = new Vector3D(0, 0, 0);
			// These constructors sit outside any try, so an exception leaves this method with
			// playTime still at 20 and the whole step runs again on the next call.
			effectMain = new Sound("/PointsConScript3.txt", world, SFX_POS);

			effectSecond = new Sound("/PointsConScript4.txt", world, SFX_POS);

			effectThird = new Sound("/PointsConScript5.txt", world, SFX_POS);

			effectFourth = new Sound("/PointsConScript.txt", world, SFX_POS);

			effectFifth = new Sound("/PointsConScript1.txt", world, SFX_POS);

			effectSixth = new Sound("/PointsConScript2.txt", world, SFX_POS);

			GameCanvas.playTime = 25;
			break;
		case 25:
			try {

				// The next key is set only after buildScene returns without error.
				world.buildScene(ballTexture);

				GameCanvas.playTime = 55;
			} catch (Exception ex) {
				System.out.println(" Exception in Level Load  " + ex);
				world.statusMessage = " G3 "+ex.toString();
				ex.printStackTrace();
			}
			break;
				
				
		case 55:
			try
			{
				for(int i=0;i< world.levelLoader.rotatingCount;i++)
				{
					// Resets each rotating track model to a vertical axis (0,4096,0) and angle 0
					// before play.
					copyVector(world.trackModels[ world.levelLoader.rotatingModelIndex[i]].rotationAxis, new Vector3D(0,4096,0));
					world.trackModels[ world.levelLoader.rotatingModelIndex[i]].rotationAngle=0;
				}


				// Four parallel per-crate arrays are created and zeroed, one slot per crate.
				axes = new Vector3D[world.levelLoader.crateCount];
				angles = new int[world.levelLoader.crateCount];
				fanTimers = new int[world.levelLoader.crateCount];
				baseAngles = new int[world.levelLoader.crateCount];

				for (int i2 = 0; i2 < world.levelLoader.crateCount; i2++) 
				{

					axes[i2] = new Vector3D(0,0,0);
					angles[i2] =0;
					fanTimers[i2]=0;
					baseAngles[i2]=0;
				}

				ballOffset = new Vector3D(0,0,0);

				GameCanvas.playTime = 60;

			}
			catch( Exception ex)
			{
				System.out.println("Exception while reading worldpos error"+ex);
				ex.printStackTrace();
				world.statusMessage = " G4 "+ex.toString();
			}
			break;
		case 60:
			/**** Reading play bodies */

			if(world.levelLoader.bodyCount>0)
			{
				message= "Script_info"+ stageNumber +".txt";
				try 
				{
					
					body=new ChainSimulator(message,1);
					
					
				} catch (Exception ex) 
				{
					System.out.println("Exception "+ex);			
					ex.printStackTrace();
				}
			}
			else
				message=null;

			
			for( int i=0;i<world.levelLoader.bodyCount;i++)
			{
				
				// Feeds each body's level data into the simulator by index, in loader order.
				body.update(i, levelData.bodyData[i] );
			}

			/**** Reading End */
			GameCanvas.playTime = 65;
			break;

			
		case 65: {
			String totalScriptFile = new String();
			Object tempScriptFile = null;
			/** Loading Scripted File */
			try {
				// The script name is built from the stage number, e.g. stage 3 gives
				// "/BSScript3.dat".
				String filename = new StringBuffer().append("/").append("BSScript").append(stageNumber).append(".dat").toString();
				
				
				levelData2 = new BSpline();
				levelData2.load(filename);
				
			} catch (Exception ex) {
				System.out.println("Exception Game : No Scripted File Found");
				// A missing script file clears disabled, which makes step 99 call
				// updateSpriteLayout(false).
				disabled = false;
				world.statusMessage = " G7 "+ex.toString();
			}
			// Sized by the static TrackData.entryCount and set all true at step 70.
			aiming = new boolean[TrackData.entryCount];
			aimPoint = new Vector3D(0, 4096, 0);
			maxPhase  =0;
			cameraZoom  = 0;
			polyCursor = 0;
			extentD  = 0;
			extentC  = 0;
			extentB  = 0;
			extentA  = 0;
			bumpers = new boolean[world.levelLoader.rotatingCount];
			crateActive = new boolean[world.levelLoader.crateCount];
			boxActive = new boolean[world.levelLoader.rotatingCount];
			isBonusRound =false;
			ballPathsA = new Vector3D[ world.levelLoader.bodyCount ];
			ballPathsB = new Vector3D[ world.levelLoader.bodyCount ];
			ballPathsC = new Vector3D[ world.levelLoader.bodyCount ];
			indexList = new int[ world.levelLoader.bodyCount ];
			faceList = new int[ world.levelLoader.bodyCount ];
			faceVisible= new boolean[ world.levelLoader.bodyCount ];
			cameraPoints = new Vector3D[world.levelLoader.cameraPointCount];
			activeFlags = new boolean[world.levelLoader.cameraPointCount];
			activeTimers = new int[world.levelLoader.cameraPointCount];
			enemyAngles = new int[world.levelLoader.cameraPointCount];
			isAutoPlay=true;
			// Coordinates are copied into new vectors; each point starts active with timer -1 and
			// angle 0.
			for (int index = 0; index <  world.levelLoader.cameraPointCount; index++) 
			{
				cameraPoints[index] = new Vector3D(0, 0, 0);
				activeFlags[index] = true;
				cameraPoints[index].x =  world.levelLoader.cameraPoints[index].x;
				cameraPoints[index].y =  world.levelLoader.cameraPoints[index].y;
				cameraPoints[index].z =  world.levelLoader.cameraPoints[index].z;
				enemyAngles[index] = 0;
				activeTimers[index] = -1;
			}
			// The body path arrays get new zero vectors, so later steps can write into them
			// without null checks.
			ballIndex=0;
			for (int index = 0; index <  world.levelLoader.bodyCount; index++)
			{
				ballPathsA[index] = new Vector3D(0,0,0);
			    ballPathsB[index] = new Vector3D(0,0,0);
			    ballPathsC[index] = new Vector3D(0,0,0);
			    indexList[index] = 0;
			    faceList[index] = 0;
			    faceVisible[index] = false;
			}
			GameCanvas.playTime = 70;
		}
			break;
		case 70:
				
			for(int i=0;i<TrackData.entryCount;i++)
	    	{
			  aiming[i] = true;
	    	}
			  
			for(int i=0;i<world.levelLoader.switchCount;i++)
			{
				
			  // An enabled switch moves the shared switch model to its position at 1/8 scale plus
			  // 20 in y, e.g. (1600, 800, -800) gives (200, 120, -100). A disabled switch instead
			  // sets only the y offset of its own explosion sprite.
			  if (levelData.switchStates[i].enabled)
			  {
				 switchModel.offsetX=world.levelLoader.switches[i].position.x/8;
				 switchModel.offsetY=(world.levelLoader.switches[i].position.y/8)+20;
				 switchModel.offsetZ=world.levelLoader.switches[i].position.z/8;
			  }
			  else 
			  {
				explosionSprites[i].offsetY=(world.levelLoader.switches[i].position.y/8)+20;
			  }
			}
			
			for(int i=0;i< world.levelLoader.rotatingCount;i++)
			{
				bumpers[i] = true;
				boxActive[i] = false;
			}

			for(int i=0;i< world.levelLoader.crateCount;i++)
			    crateActive[i] = true;
			
			// Positioned at the level start point and set to loop.
			bonusSpinner = new Sound("/tailScript.txt", world, world.levelLoader.startPoint);
			
			bonusSpinner.looping=true;

			GameCanvas.playTime = 75;
			break;

		case 75:
			// Runs before the player and enemy box are made, and both of them take cameraFocus.
			initStage();
			
			Vector3D size=new Vector3D(70,70,70);
			player = new ActorBody(-8384, cameraFocus, 185, true, true);
			
			
			// colorScheme 2 selects enemy box type 0 with boosting on; every other scheme selects
			// type 1 with boosting off.
			if(GameCanvas.colorScheme !=2)
			{
				
				activeEnemy=new CollisionBox(cameraFocus,size,(short) 1);
				enemyType=1;
				player.boosting = false;
			}
			else
			{
				activeEnemy=new CollisionBox(cameraFocus,size,(short) 0);
				enemyType=0;
				player.boosting = true;
			}
			

			// The beam model sits at the start point at 1/8 scale and is mirrored.
			activeBlock = new ModelInstance("/beamtest.mbac", ballTexture, null, false);
			activeBlock.setCenter( GameCanvas.centerX, GameCanvas.centerY);
			
			activeBlock.setPerspectiveDegrees(world.viewDistance, 32767, 70);
			activeBlock.offsetX =world.levelLoader.startPoint.x / 8;
			activeBlock.offsetY =world.levelLoader.startPoint.y / 8;
			activeBlock.offsetZ =world.levelLoader.startPoint.z / 8;
			activeBlock.mirrored=true;
			
			// For example, stage 4 reads "level4.dat". The two gc calls that follow ask the VM to
			// reclaim memory after the heavy loading above.
			dataStore.load(new StringBuffer().append("level").append(stageNumber).append(".dat").toString());
			GameCanvas.playTime = 83;
			System.gc();
			Runtime.getRuntime().gc();

			break;
		case 83:
			try {
				player.setAirborne(false);
				instanceCount = 0;
				
				// The count falls back to 0 when audio2 is null, and reset is called only for a
				// positive count.
				instanceCount = audio2 != null ? audio2.getVertexCount() : 0;
				
				if (instanceCount > 0 && audio2 != null) 
				{
					audio2.reset();
				}
			} catch (Exception e) {
				System.out.println("Exception in const"+e.toString());
				world.statusMessage = " G5 "+e.toString();
			}

			// One entry per screen column, each set to the same constant start value.
			indices = new int[GameCanvas.screenWidth];

			for (int i = 0; i < GameCanvas.screenWidth; i++)
				indices[i] = -1285266332;

			levelEnded =  false;
			GameCanvas.playTime = 87;
			break;
		case 87:
			
			// Five per-fan arrays are created; each fan gets a top and a bottom model, both using
			// a near value of 128 instead of world.viewDistance.
			fanTop = new ModelInstance[world.levelLoader.fanCount];
			downSprites = new ModelInstance[world.levelLoader.fanCount];
			fanFlagA = new boolean[world.levelLoader.fanCount];
			downFlags = new boolean[world.levelLoader.fanCount];
			charSelected = new boolean[world.levelLoader.fanCount];
			
			for (int i = 0; i < world.levelLoader.fanCount; i++) 
			{
				try {
					fanTop[i] = new ModelInstance("/fan1.mbac", ballTexture, null, false);

					fanTop[i].setCenter(GameCanvas.centerX, GameCanvas.centerY);
					fanTop[i].setPerspectiveDegrees(128, 32767, 70);
					
					downSprites[i] = new ModelInstance("/fan2.mbac", ballTexture, null, false);

					downSprites[i].setCenter(GameCanvas.centerX, GameCanvas.centerY);
					downSprites[i].setPerspectiveDegrees(128, 32767, 70);
					
					fanTop[i].offsetX = world.levelLoader.fans[i].position.x / 8;
					
					downSprites[i].offsetX = world.levelLoader.fans[i].position.x / 8;
							
					// A fan whose axis has only a y component is turned by its fan angle about Y.
					// Any other axis is turned 90 about Z and raised 2000 units; for a fan at
					// y=800 this gives offsetY 100 in the first case and 350 in the second.
					if (world.levelLoader.fanAxes[i].x == 0 && world.levelLoader.fanAxes[i].z == 0
							&& world.levelLoader.fanAxes[i].y != 0) {

						fanTop[i].setRotationY(world.levelLoader.fanAngles[i]);
						fanTop[i].offsetY = world.levelLoader.fans[i].position.y / 8;
						
						downSprites[i].setRotationY(world.levelLoader.fanAngles[i]);
						downSprites[i].offsetY = world.levelLoader.fans[i].position.y / 8;
						
					} else {
						fanTop[i].setRotationZ(90);
						fanTop[i].offsetY = (world.levelLoader.fans[i].position.y + 2000) / 8;
						
						downSprites[i].setRotationZ(90);
						downSprites[i].offsetY = (world.levelLoader.fans[i].position.y + 2000) / 8;
					}
					fanTop[i].offsetZ = world.levelLoader.fans[i].position.z / 8;
					
					downSprites[i].offsetZ = world.levelLoader.fans[i].position.z / 8;
							
					fanFlagA[i] = false;
					
					downFlags[i] = true;
					
					charSelected[i] = false;
					
				} catch (Exception ex) {
					System.out.println("Exception in fans");
					world.statusMessage = " G6 "+ex.toString();
				}
			}

			GameCanvas.playTime = 90;
			break;
		case 90:
			// Derived from the screen centre; for example, centerX 88 gives combo 43.
			hudTimer = GameCanvas.centerY+10;
			combo = GameCanvas.centerX-45;
			keyHeld = new boolean[world.levelLoader.platformCount];
			
			for(int i=0;i<world.levelLoader.platformCount;i++)
			{
				// Each platform's track model is lifted to its y at 1/8 scale plus 20.
				world.trackModels[world.levelLoader.platformModelIndex[i]].offsetY=(world.levelLoader.platforms[i].position.y/8)+20;
				keyHeld[i]=true;
			}
			
			effects = new Sound[world.levelLoader.fanCount];
		
			for ( int i = 0; i < world.levelLoader.fanCount; i++) {
				
				Vector3D tmpV = new Vector3D(0,0,0);

				// An upward or downward fan places its sound 1500 above the fan. Other fans first
				// set y to 300 below the fan, with x and z still 0.
				if (world.levelLoader.fans[i].direction.y != 0) 
				{
					tmpV.x =world.levelLoader.fans[i].position.x;
					tmpV.y =world.levelLoader.fans[i].position.y + 1500;
					tmpV.z =world.levelLoader.fans[i].position.z;
				}
				else
					tmpV.y  =world.levelLoader.fans[i].position.y-300;

				if (world.levelLoader.fans[i].direction.y != 0) 
				{
					effects[i] = new Sound("/jetScript.txt", world, tmpV);
				} else if (world.levelLoader.fans[i].direction.x != 0) 
				{
					if (world.levelLoader.fans[i].direction.x > 0) 
					{
						tmpV.x =world.levelLoader.fans[i].position.x + 1800;
						tmpV.z =world.levelLoader.fans[i].position.z;

						{
							effects[i] = new Sound("/PositiveX.txt",world, tmpV);
						}
					}
				}
				else if (world.levelLoader.fans[i].direction.z != 0) 
				{
					if (world.levelLoader.fans[i].direction.z < 0) {
						tmpV.x  =world.levelLoader.fans[i].position.x;
						tmpV.z  =world.levelLoader.fans[i].position.z - 2000;
						{
							effects[i] = new Sound("/NegativeZ.txt",world,
									tmpV);
						}
					} else {
						tmpV.x  =world.levelLoader.fans[i].position.x;
						tmpV.z  =world.levelLoader.fans[i].position.z + 1800;

						{
							effects[i] = new Sound("/PositiveZ.txt", world, tmpV);
						}
					}
				}
			}
			
			levelOption = levelData.levelOption;

			isNightMode = false;
			elapsedFrames = 0;


			try {
				// Each jet setting overwrites all six settings of the fan at its fanIndex. Fans
				// not named keep the loader's values, and when an index repeats, the later entry
				// wins.
				if (levelData.jetSettingCount != 0)
				{
					
					for (int i = 0; i < levelData.jetSettingCount; i++) 
					{
						world.levelLoader.fans[levelData.jetSettings[i].fanIndex].setting1 = levelData.jetSettings[i].setting1;
						world.levelLoader.fans[levelData.jetSettings[i].fanIndex].setting2 = levelData.jetSettings[i].setting2;
						world.levelLoader.fans[levelData.jetSettings[i].fanIndex].setting3 = levelData.jetSettings[i].setting3;
						world.levelLoader.fans[levelData.jetSettings[i].fanIndex].setting4 = levelData.jetSettings[i].setting4;
						world.levelLoader.fans[levelData.jetSettings[i].fanIndex].setting5 = levelData.jetSettings[i].setting5;
						world.levelLoader.fans[levelData.jetSettings[i].fanIndex].setting6 = levelData.jetSettings[i].setting6;

					}
				}
			} catch (Exception ex) {
				System.out.println("Exception Game : jetset  error");
			}

			GameCanvas.playTime = 95;

			break;
		case 95:
			try {
				// Obstacle positions are copied into new vectors, while the size vectors from
				// levelData are passed as they are. One exception skips all the remaining boxes,
				// including enemies and boss.
				obstacles = new CollisionBox[levelData.obstacleCount];
				Vector3D tmpV;
				for (int i = 0; i < levelData.obstacleCount; i++) {

						tmpV = new Vector3D(0, 0, 0);

						tmpV.x  =levelData.obstaclePositions[i].x;
						tmpV.y  =levelData.obstaclePositions[i].y;
						tmpV.z  =levelData.obstaclePositions[i].z;
						obstacles[i] = new CollisionBox(tmpV, levelData.obstacleSizes[i]);
				}

				// One box per rail, built from the rail position and its two side flags; boss sits
				// at the start point with startBoxSize.
				enemies = new CollisionBox[levelData.railCount];
				boss=new CollisionBox(world.levelLoader.startPoint, levelData.startBoxSize);
				for (int i = 0; i < levelData.railCount; i++) {
					tmpV = new Vector3D(0, 0, 0);

					tmpV.x  =levelData.railPositions[i].x;
					tmpV.y  =levelData.railPositions[i].y;
					tmpV.z  =levelData.railPositions[i].z;
					enemies[i] = new CollisionBox(tmpV, levelData.railSideX[i], levelData.railSideZ[i]);

					

				}
			} catch (Exception ex) {
				System.out.println("Exception in OBS Rails");
				world.statusMessage = " G8 "+ex.toString();
			}

			

			GameCanvas.playTime = 99;

			break;
		case 99:
			try {
				bonusPending=false;
				bonusModels = new ModelInstance[levelData.diamondCount];
				markers = new CollisionBox[levelData.diamondCount];
				bonusCollected = false;

				bonusVisible = new boolean[levelData.diamondCount];
				bonusActive = new boolean[levelData.diamondCount];

				// Each diamond model is placed at 1/8 scale, while its collision box uses
				// full-scale coordinates with size (80,100,80).
				for (int i = 0; i < levelData.diamondCount; i++) {

					Vector3D tmpV = new Vector3D(0, 0, 0);
					Vector3D cube = new Vector3D(80, 100, 80);

					tmpV.x  =levelData.diamondPositions[i].x/8;
					tmpV.y  =levelData.diamondPositions[i].y/8;
					tmpV.z  =levelData.diamondPositions[i].z/8;
					{

						bonusModels[i] = new ModelInstance("/diamond.mbac", ballTexture, null, false);
						bonusModels[i].setCenter(GameCanvas.centerX, GameCanvas.centerY);
						bonusModels[i].setPerspectiveDegrees(world.viewDistance, 32767, 70);
						bonusModels[i].offsetX = tmpV.x;
						bonusModels[i].offsetY = tmpV.y;
						bonusModels[i].offsetZ = tmpV.z;

						tmpV.y   += tmpV.y + 700;
						markers[i] = new CollisionBox(new Vector3D(levelData.diamondPositions[i].x,levelData.diamondPositions[i].y,levelData.diamondPositions[i].z), cube);
						bonusVisible[i] = true;

						bonusActive[i] = true;
					}
				}
			} catch (Exception e) {
				System.out.println("Exception in LIves "+e.toString());
				world.statusMessage = " G10 "+e.toString();
			}
			// The float is truncated toward zero, so 2.9 becomes 2.
			attempts = (int) elapsed2;
			labels = new String[6];

			// The menu labels come from fixed string ids by slot: 0 uses 49, 1 uses 21, 2 uses 85,
			// 3 uses 105, 4 uses 126 and 5 uses 89.
			for (int i = 0; i < 6; i++) {

				if (i == 1) {
					labels[i] = FontRenderer.getString(21);

				} else if (i == 2) {

					labels[i] = FontRenderer.getString(85);

				} else if (i == 0) {
					labels[i] = FontRenderer.getString(i + 49);

				} else if (i == 3) {
					labels[i] = FontRenderer.getString(105);

				} else if (i == 4) {
					labels[i] = FontRenderer.getString(126);

				} else {
					labels[i] = FontRenderer.getString(89);

				}

			}
			{

				// The menu is titled with string 23 and placed at a third of the screen height
				// minus 10; a 220-pixel-high screen gives 63.
				hud = new ScrollMenu(labels, null,
						FontRenderer.getString(23),
						null,

						GameCanvas.screenHeight/ 3 - 10, 7, 5, null, null, false,
						10,15);

				hud.visible = true;
			}
			
			if (!disabled) {
				updateSpriteLayout(false);
			}
			
			// Key 100 falls to default, so the following calls do no further loading.
			GameCanvas.playTime = 100;
			break;
		default:
			break;
		}
	}
}
