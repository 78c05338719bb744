/*
 * Holds the state of one game stage drawn with the Micro3D API: models, textures, collision boxes,
 * sound players, camera vectors and per-object flag, angle and timer arrays. initStage places the
 * camera focus relative to the track points and, for some stage numbers, builds a rail generator.
 * The per-frame helpers spin enemy bodies from their velocity, sink flagged track pieces, push the
 * player, enemy and bumper bodies out of fixed boxes, fire bonus markers and run a countdown
 * timer. cameraPos and cameraTarget are static, so every instance and any other class share one
 * pair. destroy frees everything, including arrays owned by world.config, world.ballModels and
 * world.trackModels. After it runs, the helpers that read those nulled fields throw, so it has to
 * be the last call on a stage.
 */
package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;
import javax.microedition.lcdui.Image;
import template.AudioPlayer;
import template.Camera;
import template.ModelInstance;
import template.RailGenerator;
import template.Stage;

public final class GameStage
implements Scene
{
    boolean finished;
    int currentLevel;
    int[] indices;
    boolean paused = false;
    boolean clearing;
    boolean exiting;
    boolean finished2;
    boolean finished3;
    int lives = 5;
    int camHeight = 0;
    int hudTimer = 0;
    int combo = 0;
    AudioPlayer audio = null;
    ModelInstance[] barriers;
    ModelInstance[] backSprites;
    ModelInstance shadow;
    CollisionBox[] enemies;
    boolean[] enemyAlive;
    CollisionBox boss;
    Image background;
    Image lifeIcon = null;
    Image hudImage = null;
    Image hudGreenImage = null;
    Image hudRedImage = null;
    Image blinkAltImage = null;
    boolean[] charSelected;
    GameCanvas world;
    /**
     * Static and shared by every GameStage; recenterCamera reads both without a null check, and
     * destroy sets both to null.
     */
    public static Vector3D cameraPos;
    public static Vector3D cameraTarget;
    Vector3D cameraPos2;
    Vector3D anchor = new Vector3D(0, 0, 0);
    Vector3D ballOffset;
    /**
     * Per-enemy spin angle in degrees, kept in 0..359 by updateSpin; fanTimers holds the value
     * each entry had before the latest updateSpin step.
     */
    int[] angles;
    Vector3D[] axes;
    int[] fanTimers;
    int[] baseAngles;
    boolean[] bumperFlags;
    Vector3D aimPoint;
    int extentA;
    int extentB;
    int extentC;
    int extentD;
    /**
     * Gates updateSpin per enemy index: only enemies whose entry is true have their angle and axis
     * updated.
     */
    boolean[] crateActive;
    boolean[] boxActive;
    boolean[] aiming;
    
    public Texture ballTexture = null;
    public Texture redTexture = null;
    public Texture blurVTexture = null;
    public Texture ballTexture2 = null;
    public Texture greenTexture = null;
    public Texture floorTexture = null;
    public Texture purpleTexture = null;
    
    /**
     * Frame time added up by updateTimer; it wraps back by 1500 each time it passes 1500.
     */
    int elapsed;
    int bestTime = 99;
    String label = "";
    int attempts;
    ActorBody player;
    CollisionBox[] obstacles;
    ScrollMenu hud;
    String[] labels;
    RailGenerator rails;
    ModelInstance[] doorModels;
    ModelInstance[] downSprites;
    boolean[] fanFlagA;
    boolean[] downFlags;
    public Util3D renderer3D;
    Vector3D delta = new Vector3D(0, 0, 0);
    public int stageNumber = 0;
    Camera camera;
    AffineTrans transform = new AffineTrans();
    public Vector3D cameraFocus;
    public Stage levelData;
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
    DataStore dataStore = new DataStore();
    ModelInstance[] explosionSprites;
    ModelInstance[] bulletShadows;
    ModelInstance[] sparkSprites;
    boolean[] explosionActive;
    ModelInstance flagMesh;
    /**
     * One point per flag, whose y is lowered by updateSinking and copied into the matching track
     * model's posY.
     */
    public Vector3D[] cameraPoints;
    public boolean[] activeFlags;
    public int[] activeTimers;
    int[] enemyAngles;
    Sound[] effects;
    Sound effectMain;
    Sound effectSecond;
    Sound effectThird;
    Sound effectFourth;
    Sound effectFifth;
    Sound effectSixth;
    Sound bonusSpinner;
    CollisionBox[] decorations;
    boolean flagO;
    ModelInstance[] bulletSprites;
    CollisionBox[] markers;
    boolean[] bonusVisible;
    boolean[] bonusActive;
    boolean flagU;
    
    // Releases every resource held by the stage and the shared level data.
    private void destroy()
    {
        // Teardown is split into six try blocks, so an exception in one group is printed and
        // stored in world.statusMessage and the later groups still run; whatever that group had
        // not yet reached stays referenced.
        try
        {
            world.inGame = false;
            this.renderer3D = null;
            this.delta = null;
            this.label = null;
            this.background = null;
            this.ballTexture.dispose();
            this.ballTexture = null;
            this.redTexture.dispose();
            this.redTexture = null;
            // The door textures are disposed only when the config has doors; with doorCount 0 they
            // are skipped.
            if(world.config.doorCount > 0)
            {
            this.blurVTexture.dispose();
            this.blurVTexture = null;
            this.ballTexture2.dispose();
            this.ballTexture2 = null;
            }
            this.greenTexture.dispose();
            this.greenTexture = null;
            this.floorTexture.dispose();
            this.floorTexture = null;
            this.purpleTexture.dispose();
            this.purpleTexture = null;
            this.camera.dispose();
            this.camera = null;
            if(this.audio != null)
            {
                this.audio.close();
                this.audio = null;
            }
            this.hudImage = null;
            this.hudGreenImage = null;
            this.hudRedImage = null;
            this.blinkAltImage = null;
            if(this.lifeIcon != null)
            {
                this.lifeIcon = null;
            }
            this.transform = null;
            cameraTarget = null;
            cameraPos = null;
            this.cameraPos2 = null;
            this.anchor = null;
            this.aimPoint = null;
            // barriers and backSprites are indexed up to levelData.anchorCount, the same bound
            // used for enemies in the third block, so all three arrays need at least that many
            // entries.
            for(int i = 0; i < this.levelData.anchorCount; i++)
            {
                barriers[i].dispose();
                barriers[i] = null;
                backSprites[i].dispose();
                backSprites[i] = null;
            }
            barriers = null;
            backSprites= null;
            this.enemyAlive = null;
            this.boss.dispose();
            this.boss = null;
            shadow.dispose();
            shadow = null;
            this.charSelected = null;
            // axes is cleared with world.config.enemyCount, the bound updateSpin also uses for it.
            for(int i = 0; i < world.config.enemyCount; i++)
                this.axes[i] = null;
            this.axes = null;
            this.angles = null;
            this.fanTimers = null;
            this.ballOffset = null;
            this.baseAngles = null;
            this.aiming = null;
            // labels needs at least six entries here; a shorter array throws and ends this first
            // block early.
            for(int i = 0; i < 6; i++)
                this.labels[i] = null;
            this.labels = null;
            this.hud.release();
            this.hud = null;
            this.indices = null;
            // The ball paths, the chain simulator and the face lists are released only when the
            // config has balls; each path array is cleared up to ballCount.
            if(world.config.ballCount > 0)
            {
            this.message = null;
            this.body.release();
            this.body = null;
            for(int i = 0; i < world.config.ballCount; i++)
            {
                this.ballPathsA[i] = null;
                this.ballPathsB[i] = null;
                this.ballPathsC[i] = null;
            }
            this.ballPathsA = null;
            this.ballPathsB = null;
            this.ballPathsC = null;
            this.indexList = null;
            this.faceList = null;
            this.faceVisible = null;
            }
            this.bumperFlags = null;
            this.boxActive = null;
            this.crateActive = null;
            // How many obstacles are disposed depends on the stage: three for stage 22, one for
            // stages 24 and 6, none for the rest, which only drop the array.
            if(stageNumber == 22)
            {
                obstacles[0].dispose();
                obstacles[0] = null;
                obstacles[1].dispose();
                obstacles[1] = null;
                obstacles[2].dispose();
                obstacles[2] = null;
            }
            else if(stageNumber == 24 || stageNumber == 6)
            {
                obstacles[0].dispose();
                obstacles[0] = null;
            }
            this.obstacles = null;
            
            // Each flag's camera point is dropped and the flag object on world.config is released,
            // indexed by flagCount.
            for(int i = 0; i < world.config.flagCount; i++)
            {
                this.cameraPoints[i] = null;
                world.config.flags[i].release();
            }
            this.cameraPoints = null;
            this.activeFlags = null;
            this.activeTimers = null;
            this.enemyAngles = null;
            this.cameraFocus =  null;
            this.activeEnemy.dispose();
            this.activeEnemy = null;
            
        }
        catch(Exception e)
        {
            System.out.println("Exception in Destroy 1"+ e.toString());
            world.statusMessage = " 22 " + e.toString();
            e.printStackTrace();
        }
        // rails is non-null only on the stages where initStage built it. Its own try block means a
        // failure here does not stop the player and sound teardown that follows.
        try
        {
            if(this.rails != null)
            {
                player.setAirborne(false);
                this.rails.reset();
                this.rails.release();
                this.rails = null;
            }
            
        }
        catch(Exception e)
        {
            System.out.println("Exception in Destroy2" + e.toString());
            world.statusMessage = " 23 " + e.toString();
        }
        try
        {
            this.player.release();
            this.player = null;
            this.dataStore.clear();
            this.dataStore = null;
            this.activeBlock.dispose();
            this.activeBlock = null;
            // doorModels, downSprites and effects are all indexed by world.config.doorCount, so
            // they need matching lengths.
            for(int i = 0; i < world.config.doorCount; i++)
            {
                this.doorModels[i].dispose();
                this.doorModels[i] = null;
                this.downSprites[i].dispose();
                this.downSprites[i] = null;
                this.effects[i].release();
                this.effects[i] = null;
            }
            this.fanFlagA = null;
            this.doorModels = null;
            this.downSprites = null;
            this.downFlags = null;
            this.effects = null;
            this.bonusSpinner.release();
            this.bonusSpinner = null;
            effectMain.release();
            effectSecond.release();
            effectThird.release();
            this.effectMain = null;
            this.effectSecond = null;
            this.effectThird = null;
            effectFourth.release();
            effectFifth.release();
            effectSixth.release();
            this.effectFourth = null;
            this.effectFifth = null;
            this.effectSixth = null;
            for(int i = 0; i < levelData.altAnchorCount; i++)
            {
                decorations[i].dispose();
                decorations[i] = null;
            }
            this.decorations = null;
            
            for(int i = 0; i < levelData.anchorCount; i++)
            {
                enemies[i].dispose();
                enemies[i] = null;
            }
            this.enemies = null;
            
        }
        catch(Exception e)
        {
            System.out.println("Exception in Destroy 3"+ e.toString());
            world.statusMessage = " 24 " + e.toString();
            e.printStackTrace();
        }
        try
        {
            // levelData is unloaded only after the bullets and markers sized by its pointCount,
            // and is nulled here; the two blocks after this read world and world.config only.
            for(int i = 0; i < this.levelData.pointCount; i++)
            {
                bulletSprites[i].dispose();
                bulletSprites[i] = null;
                this.markers[i].dispose();
                this.markers[i] = null;
            }
            this.bulletSprites = null;
            this.markers = null;
            this.bonusVisible = null;
            this.bonusActive  = null;
            levelData.unload(stageNumber);
            this.levelData = null;
        }
        catch(Exception e)
        {
            System.out.println("Exception in Destroy 4"+ e.toString());
            world.statusMessage = " 25 " + e.toString();
        }
        try
        {
            // From here on, arrays owned by world.config are disposed and set to null, so whatever
            // runs after this stage finds them empty.
            for(int i = 0; i < world.config.bumperCount; i++)
            {
                world.config.bumpers[i].dispose();
                world.config.bumpers[i] = null;
            }
            world.config.bumpers = null;
            for(int i = 0; i < world.config.enemyCount; i++)
            {
                world.config.enemies[i].dispose();
                world.config.enemies[i] = null;
            }
            world.config.enemies=null;
            // pipeCount indexes explosionSprites, bulletShadows and the config pipes together.
            for(int i = 0; i <world.config.pipeCount; i++)
            {
                this.explosionSprites[i].dispose();
                this.bulletShadows[i].dispose();
                this.explosionSprites[i] = null;
                this.bulletShadows[i] = null;
                
                world.config.pipes[i].release();
                
                world.config.pipes[i] = null;
                
            }
            this.explosionSprites = null;
            this.bulletShadows = null;
            
            world.config.pipes = null;
            for(int i = 0; i < world.config.mineCount; i++)
            {
                world.config.mines[i].dispose();
                world.config.mines[i] = null;
            }
            world.config.mines = null;
            for(int i = 0; i < world.config.doorCount; i++)
            {
                world.config.doors[i].release();
                world.config.doors[i] = null;
            }
            world.config.doors = null;
            for(int i = 0; i < world.config.blockCount; i++)
            {
                world.config.blocks[i].release();
                world.config.blocks[i] = null;
            }
            world.config.blocks = null;
            for(int i = 0; i < world.config.sparkCount; i++)
            {
                world.config.sparks[i].release();
                world.config.sparks[i] = null;
                sparkSprites[i].dispose();
                sparkSprites[i] = null;
            }
            this.flagMesh.dispose();
            this.flagMesh = null;
            world.config.sparks = null;
            this.sparkSprites = null;
            this.explosionActive = null;
            world.config.spareSlots = null;
            // world.ballModels needs exactly two entries at index 0 and 1 before the array itself
            // is dropped.
            world.ballModels[0].dispose();
            world.ballModels[0] = null;
            world.ballModels[1].dispose();
            world.ballModels[1] = null;
            world.ballModels = null;
            
        }
        catch(Exception e)
        {
            System.out.println("Exception in Destroy 5"+ e.toString());
            world.statusMessage = " 26 " + e.toString();
        }
        try
        {
            // world.config is cleared only here, after every earlier block that reads its counts.
            for(int i = 0; i < TrackData.trackCount; i++)
            {
                world.trackModels[i].release();
                world.trackModels[i] = null;
            }
            world.trackModels = null;
            world.config = null;
            
            // Both calls only ask the runtime to collect; neither guarantees memory is freed.
            System.gc();
            Runtime.getRuntime().gc();
        }
        catch(Exception e)
        {
            System.out.println("Exception in Destroy 6"+ e.toString());
            world.statusMessage = " 27 " + e.toString();
            e.printStackTrace();
        }
    }
    
    // Moves the x and z of both camera vectors one step toward zero.
    private static void recenterCamera()
    {
        // Each coordinate moves 1024 per call in the direction of zero, e.g. z = 3072 becomes
        // 2048, then 1024, then 0; a coordinate already at zero is left alone, and y is never
        // changed.
        if(GameStage.cameraTarget.getZ() > 0)
        {
            GameStage.cameraTarget.setZ(GameStage.cameraTarget.getZ() - 1024);
        }
        else if(GameStage.cameraTarget.getZ() < 0)
        {
            GameStage.cameraTarget.setZ(GameStage.cameraTarget.getZ() + 1024);
        }
        
        if(GameStage.cameraTarget.getX() > 0)
        {
            GameStage.cameraTarget.setX(GameStage.cameraTarget.getX() - 1024);
        }
        else if(GameStage.cameraTarget.getX() < 0)
        {
            GameStage.cameraTarget.setX(GameStage.cameraTarget.getX() + 1024);
        }
        
        if(GameStage.cameraPos.getZ() > 0)
        {
            GameStage.cameraPos.setZ(GameStage.cameraPos.getZ() - 1024);
        }
        else if(GameStage.cameraPos.getZ() < 0)
        {
            GameStage.cameraPos.setZ(GameStage.cameraPos.getZ() + 1024);
        }
        
        if(GameStage.cameraPos.getX() > 0)
        {
            GameStage.cameraPos.setX(GameStage.cameraPos.getX() - 1024);
        }
        else if(GameStage.cameraPos.getX() < 0)
        {
            GameStage.cameraPos.setX(GameStage.cameraPos.getX() + 1024);
        }
    }
    
    /**
     * Builds a new cameraFocus 1000 above the first track point with x and z at 0, then changes it
     * per stage. TrackData.trackPoints needs one point, or two for stage 15.
     */
    private void initStage()
    {
        this.extentA = 3500;
        this.extentB = 3500;
        this.extentC = 18000;
        this.extentD = 20000;
        cameraFocus = new Vector3D(0, 0, 0);
        this.cameraFocus.y = TrackData.trackPoints[0].y + 1000;
        
        switch(this.stageNumber)
        {
            
            // Stages 26, 13, 11, 7, 4 and 23 get a RailGenerator built from the stage number and
            // world.config; the null check keeps an existing generator if initStage runs again.
            case 26:
            if(this.rails == null)
            {
                this.rails = new RailGenerator(stageNumber, this.world.config);
            }
            break;
            
            // Stage 15 takes its focus from the second track point, raised 1000 and moved 2500
            // along z; a point (100, 200, 300) gives (100, 1200, 2800).
            case 15:
            this.cameraFocus.x = TrackData.trackPoints[1].x + 0;
            this.cameraFocus.y = TrackData.trackPoints[1].y + 1000;
            this.cameraFocus.z = TrackData.trackPoints[1].z + 2500;
            break;
            // Stage 14 places the focus straight above the first track point, copying its x and z.
            case 14:
            this.cameraFocus.x = TrackData.trackPoints[0].x + 0;
            this.cameraFocus.y = TrackData.trackPoints[0].y + 1000;
            this.cameraFocus.z = TrackData.trackPoints[0].z + 0;
            break;
            // Stage 13 keeps x at 0 but moves z 30 past the first point, and also gets a rail
            // generator.
            case 13:
            this.cameraFocus.z = TrackData.trackPoints[0].z + 30;
            if(this.rails == null)
            {
                this.rails = new RailGenerator(stageNumber, this.world.config);
            }
            break;
            case 11:
            if(this.rails == null)
            {
                this.rails = new RailGenerator(stageNumber, this.world.config);
            }
            break;
            case 7:
            if(this.rails == null)
            {
                this.rails = new RailGenerator(stageNumber, this.world.config);
            }
            break;
            case 4:
            if(this.rails == null)
            {
                this.rails = new RailGenerator(stageNumber, this.world.config);
            }
            break;
            case 23:
            if(this.rails == null)
            {
                this.rails = new RailGenerator(stageNumber, this.world.config);
            }
            break;
            
        }
        
    }
    
    /**
     * Works only on enemies whose crateActive entry is set, indexed by world.config.enemyCount, so
     * angles, axes, fanTimers and crateActive need that many entries.
     */
    private void updateSpin()
    {
        for(int i = 0; i < world.config.enemyCount; i++)
        {
            if(crateActive[i])
            {
                fanTimers[i] = this.angles[i];
                // A copy is made so the body's own velocity is not changed by the scaling below.
                Vector3D bb = new Vector3D();
                copyVector(bb,world.config.enemies[i].body.velocity);
                // Only horizontal motion counts toward the spin; x and z are scaled down by 10
                // with integer division.
                bb.y = 0;
                bb.x /= 10;
                bb.z /= 10;
                double c6 =
                        Math.sqrt(bb.x * bb.x + bb.y * bb.y + bb.z * bb.z);
                // The cast comes before the multiply, so the length is truncated first: velocity
                // (300, 0, 400) scales to (30, 0, 40) with length 50, a = 200, and the angle grows
                // by 100 degrees, wrapping at 360.
                int a = (int)c6 * 4;
                a %= 360;
                this.angles[i] += a / 2;
                this.angles[i] %= 360;
                // The spin axis is taken fresh from the body's up vector on every call.
                copyVector(this.axes[i], world.config.enemies[i].body.upVector);
            }
        }
    }
    
    /**
     * Runs for each flag whose config object is active; world.config.trackIndex maps the flag to
     * the track point and track model it moves.
     */
    private void updateSinking()
    {
        for(int i = 0; i < world.config.flagCount; i++)
        {
            // Wrapping before the add keeps the stored angle below 380 after the 20-degree step.
            this.enemyAngles[i] %= 360;
            if(world.config.flags[i].active)
            {
                enemyAngles[i] += 20;
                // The depth bands are measured below the flag's track point and are checked in
                // order, each against the y already lowered by the checks before it in the same
                // call. From 1500 to 3000 and from 3000 to 4500 below, the model takes the spin
                // angle and drops 300.
                if(cameraPoints[i].y <=TrackData.trackPoints[world.config.trackIndex[i]].y -1500 && cameraPoints[i].y > TrackData.trackPoints[world.config.trackIndex[i]].y -3000)
                {
                    world.trackModels[world.config.trackIndex[i]].setAngle(enemyAngles[i]);
                    cameraPoints[i].y -= 300;
                    world.trackModels[world.config.trackIndex[i]].posY =cameraPoints[i].y;
                }
                if(cameraPoints[i].y <=TrackData.trackPoints[world.config.trackIndex[i]].y -3000 && cameraPoints[i].y > TrackData.trackPoints[world.config.trackIndex[i]].y -4500)
                {
                    world.trackModels[world.config.trackIndex[i]].setAngle(enemyAngles[i]);
                    cameraPoints[i].y -= 300;
                    world.trackModels[world.config.trackIndex[i]].posY =cameraPoints[i].y;
                }
                // From 4500 to 30000 below, the drop is 450 with no change of angle.
                if(cameraPoints[i].y <=TrackData.trackPoints[world.config.trackIndex[i]].y - 4500 && cameraPoints[i].y > TrackData.trackPoints[world.config.trackIndex[i]].y -30000)
                {
                    cameraPoints[i].y -= 450;
                    world.trackModels[world.config.trackIndex[i]].posY = cameraPoints[i].y;
                }
                // Once the point reaches 30000 below, activeFlags is cleared; e.g. with track y 0
                // and the point at -29900, the band above lowers it to -30350, so this check
                // clears the flag in the same call.
                if(cameraPoints[i].y <=TrackData.trackPoints[world.config.trackIndex[i]].y - 30000)
                    activeFlags[i] = false;
                else
                {
                    // Any point not yet 30000 below also gets angle -20 and another 300 drop, so a
                    // point less than 1500 below its track point starts sinking here.
                    world.trackModels[world.config.trackIndex[i]].setAngle(-20);
                    cameraPoints[i].y -= 300;
                    world.trackModels[world.config.trackIndex[i]].posY = cameraPoints[i].y;
                }
            }
        }
    }
    
    /**
     * Each decoration box is tested against the player's active box, every enemy hull and every
     * bumper hull; pushOut builds a correction from that body's current velocity, which is passed
     * to the same body's applyInput.
     */
    private void collideDecorations()
    {
        for(int i = 0; i < levelData.altAnchorCount; i++)
        {
            if(decorations[i].intersects(activeEnemy))
            {
                player.applyInput(decorations[i].pushOut(activeEnemy, player.velocity));
            }
            for(int j = 0; j < world.config.enemyCount; j++)
            {
                if(decorations[i].intersects(world.config.enemies[j].hull))
                {
                    world.config.enemies[j].body.applyInput(decorations[i].pushOut(world.config.enemies[j].hull, world.config.enemies[j].body.velocity));
                }
            }
            for(int j = 0; j < world.config.bumperCount; j++)
            {
                if(decorations[i].intersects(world.config.bumpers[j].hull))
                {
                    world.config.bumpers[j].body.applyInput(decorations[i].pushOut(world.config.bumpers[j].hull, world.config.bumpers[j].body.velocity));
                }
            }
            
        }
        
    }
    
    /**
     * The same push-out pass as collideDecorations, but over the enemies boxes sized by
     * levelData.anchorCount and using overlaps and resolve; these boxes are separate from
     * world.config.enemies, whose hulls are tested against them.
     */
    private void collideEnemies()
    {
        for(int i = 0; i < levelData.anchorCount; i++)
        {
            if(enemies[i].overlaps(activeEnemy))
            {
                player.applyInput(enemies[i].resolve(activeEnemy, player.velocity));
            }
            for(int j = 0; j < world.config.enemyCount; j++)
            {
                if(enemies[i].overlaps(world.config.enemies[j].hull))
                {
                    world.config.enemies[j].body.applyInput(enemies[i].resolve(world.config.enemies[j].hull, world.config.enemies[j].body.velocity));
                }
            }
            for(int j = 0; j < world.config.bumperCount; j++)
            {
                if(enemies[i].overlaps(world.config.bumpers[j].hull))
                {
                    world.config.bumpers[j].body.applyInput(enemies[i].resolve(world.config.bumpers[j].hull, world.config.bumpers[j].body.velocity));
                }
            }
            
        }
    }
    
    /**
     * Only the player's active box is tested against the boss box; enemy and bumper bodies are
     * not.
     */
    private void collideBoss()
    {
        if(boss.touches(activeEnemy))
        {
            player.applyInput(boss.resolve(activeEnemy, player.velocity));
        }
    }
    
    /**
     * A marker fires only while both bonusVisible and bonusActive are set and it intersects the
     * player's box. Clearing bonusActive makes it fire once, not on every overlapping frame, and
     * flagO records that a marker fired.
     */
    private void triggerMarkers()
    {
        for(int i = 0; i < levelData.pointCount; i++)
        {
            if(bonusVisible[i] && bonusActive[i] && markers[i].intersects(activeEnemy))
            {
                // bypassMute is set only for this single play call and cleared right after.
                if(world.musicOff)
                {
                    world.sfxClips[0].bypassMute = true;
                    world.sfxClips[0].play();
                    
                    world.sfxClips[0].bypassMute = false;
                }
                // Each of the three effect players is unmuted before it plays the marker's
                // soundId.
                effectMain.setMuted(false);
                effectMain.play(markers[i].soundId);
                effectSecond.setMuted(false);
                effectSecond.play(markers[i].soundId);
                effectThird.setMuted(false);
                effectThird.play(markers[i].soundId);
                flagO = true;
                bonusActive[i] = false;
            }
        }
    }
    
    private void updateTimer()
    {
        
        this.elapsed += this.world.frameDelta;
        // Maps elapsed from 0..1500 onto a 100..0 countdown with integer division, e.g. elapsed
        // 750 gives 50 and 1380 gives 8.
        this.bestTime = 100 - this.elapsed * 100 / 1500;
        // Values of 7 or below show as 0; elapsed 1400 gives 100 - 93 = 7, which becomes 0.
        if(this.bestTime <= 7)
            this.bestTime = 0;
        // On passing 1500 only 1500 is subtracted, so the overflow carries into the next round;
        // attempts drops by one and the countdown restarts at 99.
        if(this.elapsed > 1500)
        {
            this.elapsed -= 1500;
            this.attempts--;
            this.bestTime = 99;
        }
        // flagU is only ever set here, never cleared, so once attempts goes below zero it stays
        // true.
        if(this.attempts < 0)
        {
            this.flagU = true;
        }
    }
    
}
