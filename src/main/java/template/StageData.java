/*
 * Holds the layout and starting state of one stage, built entirely in the constructor from a
 * switch on the stage id and taken apart again by release. Each case fills only the arrays that
 * stage uses. Where a count field exists (pointCount, targetCount, boxCount, spawnCount,
 * pathCount) the case sets it first and sizes the array from it; other arrays are sized by
 * literals. Arrays a stage never touches stay null, and their counts stay zero. release first
 * clears object slots by stage id, then drops the shared arrays by walking the count fields, so it
 * depends on counts and arrays still matching what the constructor built. Actor positions are
 * written as decimals and scaled to integers by toFixed.
 */
package template;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class StageData {

    /**
     * Positions of a stage's special points; index i pairs with pointActive[i] and pointHidden[i].
     * Stays null in stages that never assign it, such as 3, 4, 5 and 12.
     */
    public Vector3D[] points;
    /**
     * Shared length of points, pointActive and pointHidden, assigned before any of the three
     * arrays is allocated. Stays 0 in stages without points.
     */
    public short pointCount;   

    /**
     * Per-point flag assigned explicitly for every point. For example, stage 2 sets it true only
     * for its second point, while stage 1 leaves its single point false.
     */
    public boolean[] pointActive;
    /**
     * Second per-point flag. Only stage 13 sets it true, and there on the same point whose
     * pointActive is also true.
     */
    public boolean[] pointHidden;

    /**
     * Stays 0 unless a stage assigns it. The stage tables use 1, 2 or 3, and stages 5, 6, 7, 16,
     * 25 and 26 leave the default.
     */
    public short mode = 0;
    /**
     * Each entry carries two flags, first and second, and every stage that builds this array sets
     * both on every entry. The length runs from 0 in stage 27 to 4 in stage 21.
     */
    public BoolPair[] gates;    // stores the gate open/closed states

    /**
     * One flag per switch, sized by a literal rather than a count field, so release drops only the
     * array reference. Stage 27, for example, starts its first four switches false and the fifth
     * true.
     */
    public boolean[] switchStates;

    /**
     * One flag per trigger. Stages 26 and 27 assign a zero-length array, which still gives callers
     * a non-null array to loop over; stages such as 1 to 4 leave it null.
     */
    public boolean[] triggers;

    /**
     * Dynamic objects of the stage. Each ObjectState keeps its state in exactly one of keys,
     * weights or values, depending on the stage. Each also gets a position built through toFixed
     * and a type that is 0, 90, 180 or 270 in these tables.
     */
    public ObjectState[] actors;

    /**
     * Every Box slot has all seven of its fields written by the constructor, even when the value
     * is zero, as in stages 22 and 27.
     */
    public Box[] paths;
    /**
     * Length of paths. release nulls slots up to this count, so the value must match the array
     * actually allocated.
     */
    public short pathCount;

    /**
     * Starts at 0 so release's box loop does nothing for stages without boxes. Stages 1 to 7
     * replace it with the length of boxes and boxEnabled.
     */
    public short boxCount=0;

    /**
     * Plays the same role for spawnPoints and spawnFlags. Only stages 14 and 16 raise it, and
     * while it is 0, release's spawn loop never indexes the null spawnPoints array.
     */
    public short spawnCount=0;

    /**
     * Spawn positions, one per spawnFlags entry, both sized by spawnCount.
     */
    public Vector3D[] spawnPoints;

    /**
     * Per-spawn flag. Stage 14 sets only its second spawn true; stage 16 sets all three false.
     */
    public boolean[] spawnFlags;
    
    /**
     * Goal positions. Every stage except 5 assigns at least one; stage 5 leaves this null with
     * targetCount at 0.
     */
    public Vector3D[] targets;
    /**
     * Length of targets. release walks this many slots to null them.
     */
    public short targetCount;

    /**
     * Assigned by every case, from 20 in stages 1 and 5 up to 100 in stage 21. Stays 0 for an id
     * with no case.
     */
    public float timeLimit=0;

    /**
     * Each Vehicle is built from two Vector3D arguments. release calls clear() on every one before
     * dropping it.
     */
    public app.Vehicle[] boxes;
    /**
     * Parallel to boxes and of the same length, boxCount. Every stage that has boxes sets all
     * entries true.
     */
    public boolean[] boxEnabled;

    /**
     * Only stage 21 sets this true, in the same case that gives keys two entries.
     */
    public boolean locked=false;

    /**
     * Stage 21 fills it with 1 and 2. Several stages assign a zero-length array, and stages that
     * never assign it (1 to 4, 7, 11, 12, 13) leave it null.
     */
    public short[] keys;

    /**
     * Only stage 27 sets this true, in the same case that builds four paths.
     */
    public boolean scrolling=false;

    public boolean paused=false;


    public short phase;
    
    /**
     * Builds one stage's data from its id. An id with no case, such as 8 or 10, falls through the
     * switch, leaving every array null, every count 0, mode 0 and timeLimit 0. Within a case, each
     * count is set before the arrays sized from it, and every object slot of an allocated array is
     * filled before the break.
     */
    public StageData(int stageId){

        // The cast keeps only the low 16 bits of the id. For example, 65541 becomes 5 and loads
        // stage 5, and 65537 loads stage 1.
        switch((short)stageId){

        case 1:
            // === Stage 1 Data ===
            this.mode = 3;
            timeLimit=20;
            
            // Special Points
            pointCount= 1;
            // All three point arrays take their length from pointCount, set on the line above, so
            // they stay the same length.
            points = new Vector3D[pointCount];
            pointActive = new boolean[pointCount];
            pointHidden = new boolean[pointCount];
            // The vector is created at zero and then set overwrites all three components, so
            // points[0] ends as (0, 48, -9696).
            points[0] = new Vector3D(0,0,0);
            points[0].set(0,48,-9696);
            pointActive[0]=false;
            pointHidden[0]=false;
           


            // === Goal Position ===
            targetCount = 1;
            targets = new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set(0,896,-5848);
            
            // boxCount is set first because both boxEnabled and boxes are sized from it; release
            // later walks the same three slots.
            boxCount=3;
            boxEnabled = new boolean[boxCount];
            boxEnabled[0]=true;
            boxEnabled[1]=true;
            boxEnabled[2]=true;
            boxes = new app.Vehicle[boxCount];

            // Each Vehicle receives two fresh Vector3D objects; the second one differs per box,
            // here (50, 20, 100) against (100, 50, 100) for the last.
            boxes[0] = new app.Vehicle(new Vector3D(0,0,0), new Vector3D(50, 20, 100));
            boxes[1] = new app.Vehicle(new Vector3D(0,50,-4848), new Vector3D(50, 100, 100));
            boxes[2] = new app.Vehicle(new Vector3D(0,50,-9696), new Vector3D(100, 50, 100));

            break;

        case 2:
            // === Stage 2 Data ===
            this.mode = 3;
            timeLimit=30;
            
            // Special Points
            targetCount = 1;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set(0,848,-15544);

            // Stage 2 has two special points, and only the second one starts active.
            pointCount= 2;
            points = new Vector3D[pointCount];
            pointActive = new boolean[pointCount];
            pointHidden = new boolean[pointCount];
            points[0] = new Vector3D(0,0,0);
            points[0].set(0,48,-15544);
            pointActive[0]=false;
            pointHidden[0]=false;
            points[1] = new Vector3D(0,0,0);
            points[1].set(9072,-1864,-15544);
            pointActive[1]=true;
            pointHidden[1]=false;
           

            // Two boxes here, so boxEnabled and boxes each get two slots, and release's box loop
            // runs twice.
            boxCount=2;
            boxEnabled = new boolean[boxCount];
            boxEnabled[0]=true;
            boxEnabled[1]=true;

            boxes = new app.Vehicle[boxCount];

            boxes[0]= new app.Vehicle( new Vector3D(0,96,-7776), new Vector3D(50, 50, 200));
            boxes[1] = new app.Vehicle( new Vector3D(9072,-1880,-5912), new Vector3D(50, 50, 200));
            
            break;

        case 3:
            // === Stage 3 Data ===
            this.mode = 3;
            // Stage 3 has targets and boxes but no special points, so pointCount stays 0 and
            // points stays null.
            timeLimit=30;
            
            // Special Points
            targetCount = 1;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set(19904,-4836,-3128);
            

            boxCount=2;
            boxEnabled = new boolean[boxCount];
            boxEnabled[0]=true;
            boxEnabled[1]=true;

            boxes = new app.Vehicle[boxCount];

            boxes[0]= new app.Vehicle( new Vector3D(0,176,-7184), new Vector3D(50, 50, 120));
            boxes[1] = new app.Vehicle( new Vector3D(16904,-8136,-3128), new Vector3D(100, 100, 150));

            break;

        case 4:
            // === Stage 4 Data ===
            this.mode = 3;
            timeLimit=25;
            
            // Special Points
            targetCount = 1;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set(8300, 720, -22400);

            // Stage 4 is the smallest table with boxes: one target and a single box.
            boxCount=1;
            boxEnabled = new boolean[boxCount];
            boxEnabled[0]=true;

            boxes = new app.Vehicle[boxCount];
            boxes[0] =new app.Vehicle(new Vector3D(0,96,-6448), new Vector3D(50, 50, 120));
            
            break;
        case 5:
            // Stage 5 sets no mode, so mode stays 0. It also sets no targets, so targetCount stays
            // 0 and release's target loop is skipped.
            timeLimit=20;
            

            boxCount=3;
            boxEnabled = new boolean[boxCount];
            boxEnabled[0]=true;
            boxEnabled[1]=true;
            boxEnabled[2]=true;

            boxes = new app.Vehicle[boxCount];

            // General Geometry
            boxes[0] = new app.Vehicle(new Vector3D(0,0,0), new Vector3D(50, 20, 50));
            boxes[1] = new app.Vehicle(new Vector3D(0,48,-9316), new Vector3D(100, 50, 100));
            boxes[2] = new app.Vehicle(new Vector3D(0,96,-19092), new Vector3D(100, 50, 100));
        

            // === Gate States ===
            gates = new BoolPair[2]; // two gates
            gates[0] = new BoolPair();
            gates[1] = new BoolPair();
            gates[0].first = true;  // G1 open
            gates[0].second = true; // G2 open
            gates[1].first = false;
            gates[1].second = false;

            // === Trigger States ===
            triggers = new boolean[1];
            triggers[0] = false; // T1 disabled

            // === Dynamic Objects ===
            actors = new ObjectState[2];

            // Key
            actors[0] = new ObjectState();
            // Most fields are assigned explicitly rather than relying on ObjectState's starting
            // values, so the table alone decides the actor's initial flags.
            actors[0].visible = false;
            actors[0].keys = new int[1]; // one active/inactive object
            actors[0].dirty=true;
            actors[0].selected=false;
            actors[0].locked=false;
            actors[0].keys[0] = 1; // activated
            // Traced through toFixed: 2.62 gives 171, 149.38 gives 9789 and 123.85 gives 8116, so
            // with the negations the position is (-171, 9789, -8116).
            actors[0].position =new Vector3D(-1 * toFixed(2.62), toFixed(149.38), -1 * toFixed(123.85));
            actors[0].type=0;

            // Door S1A (G1/G2)
            actors[1] = new ObjectState();
            actors[1].visible = false;
            // This actor keeps its state in weights rather than keys. release's case 5 matches
            // this by clearing weights on actors[1] and keys on actors[0].
            actors[1].weights = new int[1];
            actors[1].dirty=false;
            actors[1].selected=false;
            actors[1].locked=true;
            actors[1].weights[0] = 0; // closed
            // With toFixed this resolves to (6684, 7012, -23658): for example, 102 scaled by
            // 65.536 gives 6684.672, truncated to 6684.
            actors[1].position=new Vector3D(toFixed(102), toFixed(107), -1 * toFixed(361));
            actors[1].type=90;
            
            
            // Zero-length rather than null, so code reading keys for this stage gets an empty
            // array.
            keys = new short[0];

            break;
        case 6:

            // Stage 6 sets no mode and is the only stage with boxes, paths, switches and actors
            // together.
            timeLimit=25;
            
            // === Scroll/Push Boxes ===
            pathCount=2;
            // pathCount is set just before this line, so paths gets two slots and release will
            // null both.
            paths = new Box[pathCount];

            // Path1
            paths[0] = new Box();
            // The two paths differ only in left, bottom and height: (0, 4000, 2400, 4000, 2400,
            // 200, 300) against (1, 4000, 2400, 4500, 2400, 270, 300).
            paths[0].left=0;
            paths[0].right=4000;
            paths[0].top=2400;
            paths[0].bottom=4000;
            paths[0].width=2400;
            paths[0].height=200;
            paths[0].depth=300;

            // Path2
            paths[1] = new Box();
            paths[1].left=1;
            paths[1].right=4000;
            paths[1].top=2400;
            paths[1].bottom=4500;
            paths[1].width=2400;
            paths[1].height=270;
            paths[1].depth=300;


            
            // Special Points
            targetCount = 2;
            // targetCount of 2 sizes this array and later bounds release's target loop.
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set(48, 2632, -16952); // Goal 1
            targets[1] = new Vector3D(0,0,0);
            targets[1].set(32, 640, -7544); // Goal 2

            // Four boxes here, the most of any stage, each enabled below.
            boxCount=4;
            boxEnabled = new boolean[boxCount];
            boxEnabled[0]=true;
            boxEnabled[1]=true;
            boxEnabled[2]=true;
            boxEnabled[3]=true;

            boxes = new app.Vehicle[boxCount];
            boxes[0] = new app.Vehicle(new Vector3D(-3540,-96,0), new Vector3D(50, 50, 50));


            boxes[1] = new app.Vehicle(new Vector3D(-8040,-96,0), new Vector3D(100, 50, 1000));

            boxes[2] = new app.Vehicle(new Vector3D(0,96,-8448), new Vector3D(100, 50, 150));
            boxes[3] = new app.Vehicle(new Vector3D(0,1832,-17576), new Vector3D(100, 50, 100));
            

            

            // === Gate States ===
            gates = new BoolPair[1]; // one gate
            gates[0] = new BoolPair();
            gates[0].first = false;
            gates[0].second = false;

            // === Trap Box States ===
            
            // one switch
            switchStates = new boolean[2];

            switchStates[0] = true;  // S1 armed
            switchStates[1] = false; // S1 triggered

            // === Dynamic Objects ===
            actors = new ObjectState[2];

            // Switch S1B (gr1)
            actors[0] = new ObjectState();
            actors[0].visible = true;
            // enabled is assigned only on this actor across all stage tables; every other actor
            // keeps whatever ObjectState starts with.
            actors[0].enabled = false;
            actors[0].keys = new int[1]; // one active/inactive object
            actors[0].dirty=true;
            actors[0].selected=false;
            actors[0].locked=false;
            
            actors[0].keys[0] = 0; // waiting
            // Small inputs lose their fraction to truncation: 0.32344043 scales to 21.197, giving
            // 21, so the position is (-21, 8364, -165).
            actors[0].position =new Vector3D(-1 * toFixed(0.32344043), toFixed(127.62979), -1 * toFixed(2.527191));
            actors[0].type=0;
            

            // Door S1 (door1)
            actors[1] = new ObjectState();
            actors[1].position=new Vector3D(toFixed(96.59319), toFixed(144.38742), -1 * toFixed(378.44327));
            actors[1].type=90;
            actors[1].visible = false;
            // This actor uses values, not keys or weights, which is why release's case 6 clears
            // actors[1].values.
            actors[1].values = new int[1];
            actors[1].dirty=false;
            actors[1].selected=true;
            actors[1].locked=false;
            actors[1].values[0] = 1; // activated


            
            // Empty keys array, as in stage 5.
            keys = new short[0];


            break;

        case 7:

            // === Stage 7 Data ===
            timeLimit=30;
            
            // Special Points
            pointCount= 1;
            points = new Vector3D[pointCount];
            pointActive = new boolean[pointCount];
            pointHidden = new boolean[pointCount];
            points[0] = new Vector3D(0,0,0);
            points[0].set(0,48,-9696);
            pointActive[0]=false;
            pointHidden[0]=false;
           


            // === Goal Position ===
            targetCount = 1;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set(9368,-900,-19496);
            

            // A single box, so release clears one Vehicle for this stage.
            boxCount=1;
            boxEnabled = new boolean[boxCount];
            boxEnabled[0]=true;
            boxes = new app.Vehicle[boxCount];
        
            boxes[0]=  new app.Vehicle( new Vector3D(0,0,-9760), new Vector3D(50, 50, 50));

            break;


        case 11:
            // === Stage 11 Data ===
            timeLimit=40;
            // Stage 11 has points, targets, gates and actors but no boxes, so boxCount stays 0 and
            // boxes stays null. release has no case for 11, so only its common part runs.
            this.mode = 1;

            // Special Points
            pointCount= 2;
            points = new Vector3D[pointCount];
            pointActive = new boolean[pointCount];
            pointHidden = new boolean[pointCount];
            points[0] = new Vector3D(0,0,0);
            points[0].set( 0,64,-9696);
            pointActive[0]=false;
            pointHidden[0]=false;
            points[1] = new Vector3D(0,0,0);
            points[1].set( 9696,2288,-18776);
            pointActive[1]=false;
            pointHidden[1]=false;
           


            // === Goal Position ===
            targetCount=3;
            // Three goal positions, with the third far from the other two at (42024, 6272, 6024).
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set( 19440,736,-9624);
            targets[1] = new Vector3D(0,0,0);
            targets[1].set( 9696,880,-256);
            targets[2] = new Vector3D(0,0,0);
            targets[2].set( 42024,6272,6024);

            // === Gate States ===
            gates = new BoolPair[3]; // 3 gates
            // All six gate flags in this stage start false.
            gates[0] = new BoolPair();
            gates[1] = new BoolPair();
            gates[2] = new BoolPair();
            gates[0].first = false;  // G1 closed
            gates[0].second = false; // G2 closed

            gates[1].first = false;  // G2 closed
            gates[1].second = false;  // G3 closed

            gates[2].first = false;  // G3 closed
            gates[2].second = false;  // G3B closed

           
            // === Dynamic Objects ===
            actors = new ObjectState[3];
            
            actors[0] = new ObjectState();
            actors[0].visible = false;
            // The three actors hold keys[0] values of 0, 1 and 2 in order.
            actors[0].keys = new int[1];
            actors[0].keys[0] = 0;
            // The decimals scale to (11810, 8905, -9990) after truncation and the negated z.
            actors[0].position = new Vector3D( toFixed(180.2199128) ,toFixed(135.88416), -1 * toFixed(152.44493) );
            actors[0].type=270;
            actors[0].dirty=true;
            actors[0].selected=false;
            actors[0].locked=false;

            actors[1] = new ObjectState();
            actors[1].visible = false;
            actors[1].keys = new int[1];
            actors[1].keys[0] = 1;
            // Unlike its neighbours, this actor's z is not negated, so its position lands on the
            // positive z side.
            actors[1].position = new Vector3D( toFixed(140.2199128) ,toFixed(135.88416), toFixed(120.44493) );
            actors[1].type=0;

            actors[1].dirty=true;
            actors[1].selected=false;
            actors[1].locked=false;
            

            actors[2] = new ObjectState();
            actors[2].visible = false;
            actors[2].keys = new int[1];
            actors[2].keys[0] = 2;
            actors[2].position = new Vector3D( toFixed(130.2199128) ,toFixed(135.88416), -1 * toFixed(120.44493) );
            actors[2].type=0;
            actors[2].dirty=true;
            actors[2].selected=false;
            actors[2].locked=false;



        
            break;

        case 12:
            // === Stage 12 Data ===
            timeLimit=35;
           
            // Special Points
            targetCount = 1;
            // Stage 12 consists only of a target, a mode and five triggers; every other array
            // stays null and every count except targetCount stays 0.
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set( 32904,-3292,-17544);

            
            this.mode = 2;

            // All five triggers start true.
            triggers = new boolean[5];
            triggers[0] = true;
            triggers[1] = true;
            triggers[2] = true;
            triggers[3] = true;
            triggers[4] = true;

            break;

        case 13:

            // === Stage 13 Data ===
            timeLimit=35;
            this.mode = 2;

            // Special Points
            pointCount= 2;
            // Two points, the second both active and hidden; this is the only table that sets
            // pointHidden.
            points = new Vector3D[pointCount];
            pointActive = new boolean[pointCount];
            pointHidden = new boolean[pointCount];
            points[0] = new Vector3D(0,0,0);
            points[0].set( 0,2160,-1208);
            pointActive[0]=false;
            pointHidden[0]=false;
            points[1] = new Vector3D(0,0,0);
            points[1].set( 9696,2224,-1208);
            pointActive[1]=true;
            pointHidden[1]=true;
           


            // === Goal Position ===
            targetCount = 1;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set( 0,2720,-1208);
            
            // === Trigger States ===
            triggers = new boolean[1];
            triggers[0] = true;

            break;

        case 14:

            // === Stage 14 Data ===

            timeLimit=40;
            this.mode = 3;

            // Special Points
            spawnCount = 2;
            // spawnCount is set before this line, so both spawnPoints and spawnFlags get two
            // slots. release later nulls both spawn vectors.
            spawnPoints = new Vector3D[spawnCount];
            spawnFlags = new boolean[spawnCount];

            spawnPoints[0] = new Vector3D(0,0,0);
            spawnPoints[1] = new Vector3D(0,0,0);
            // Each vector is set only after both slots have been created on the lines above.
            spawnPoints[0].set(8912,-4800,-43600);
            spawnFlags[0]=false;
            spawnPoints[1].set(17440,-3760,-33512);
            spawnFlags[1]=true;

            // === Goal Position ===
            targetCount=2;
            // Two goals; the second shares its z of -43600 with spawnPoints[0].
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set(0,-1088,-30000);
            targets[1] = new Vector3D(0,0,0);
            targets[1].set(12576,-960,-43600);


            // === Trigger States ===
            triggers = new boolean[2];
            triggers[0] = false; // T1 disabled
            triggers[1] = true;

            // === Scroll/Push Boxes ===
            pathCount = 1;
            // One path; release nulls it through pathCount.
            paths = new Box[pathCount];

            paths[0] = new Box(); // Path1
            paths[0].left=0;
            paths[0].right=3500;
            paths[0].top=2800;
            paths[0].bottom=6500;
            paths[0].width=2400;
            paths[0].height=270;
            paths[0].depth=190;

             // === switch States ===
            // one switch
            switchStates = new boolean[1];
            // A single switch, starting true.
            switchStates[0] = true;

            // Empty keys, so the array is non-null for this stage.
            keys = new short[0];

            // === Dynamic Objects ===
            actors = new ObjectState[1];

            // Door S1B (door1)
            actors[0] = new ObjectState();
            actors[0].visible = false;
            actors[0].dirty = false;
            actors[0].selected=false;
            actors[0].locked=true;
            
            // This actor stores its state in weights, which release's case 14 clears before
            // nulling the slot.
            actors[0].weights = new int[1]; // one active/inactive object
            actors[0].weights[0] = 0; // waiting
            // Scaled, this is (5898, 1769, -37093); for example, 566 times 65.536 gives 37093.376,
            // truncated to 37093.
            actors[0].position = new Vector3D(toFixed(90), toFixed(27), -1 * toFixed(566));
            actors[0].type=0;

            break;

        case 15:
            // === Stage 15 Data ===
            timeLimit=65;
            // Stage 15 is the one with four triggers and no boxes.
            this.mode = 2;

            // Special Points
            targetCount=2;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set(-13125,1050,-7332);
            targets[1] = new Vector3D(0,0,0);
            targets[1].set(-13661,1050,-15925);

            // === Trigger States ===
            triggers = new boolean[4];
            triggers[0] = true;  // T1 enabled
            triggers[1] = true;  // T2 enabled
            triggers[2] = true;  // T3 enabled
            triggers[3] = true;  // T4 enabled

            // === Gate States ===
            gates = new BoolPair[2]; // 2 gates
            // Both gate entries start with every flag false.
            gates[0] = new BoolPair();
            gates[1] = new BoolPair();
            gates[0].first = false;  // G1 closed
            gates[0].second = false; // G2 closed

            gates[1].first = false;  // G2 closed
            gates[1].second = false;  // G3 closed

        
            actors = new ObjectState[2];

            // Switch S1B (door1)
            actors[0] = new ObjectState();
            actors[0].visible = false;
            // Keys are allocated here but filled only further down, after both actors exist.
            actors[0].keys = new int[1]; 
            actors[0].dirty=true;
            actors[0].selected=false;
            actors[0].locked=false;
            actors[0].position =new Vector3D(-1 * toFixed(1.3490633), toFixed(116.668755), -1 * toFixed(219.02057));
            actors[0].type=0;

          // Switch S2A (door2)
            actors[1] = new ObjectState();
            actors[1].visible = false;
            // Two key slots, unlike the single-slot arrays of other actors; the only other
            // two-slot array is actors[0] in stage 17.
            actors[1].keys = new int[2]; 
            actors[1].dirty=true;
            actors[1].selected=false;
            actors[1].locked=false;
            actors[1].position = new Vector3D(-1 * toFixed(3.4299705), toFixed(126.134605), toFixed(83.22345));
            actors[1].type=0;

            // Filled after both actors are built; actors[1] gets a second key of 1.
            actors[0].keys[0] = 0;   // deactivate S1B
            actors[1].keys[0] = 0;   // deactivate S2A
            actors[1].keys[1] = 1;   // activate S2B

            
            

            keys =new short[0];

            break;

        case 16:
            // === Stage 16  Data ===
            timeLimit=60;

            // Special Points
            targetCount=1;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set(-9202,1256,-5375);
            
            // Three spawn points, all sharing y 816 and z -11128 and differing only in x.
            spawnCount = 3;
            spawnPoints = new Vector3D[spawnCount];
            spawnFlags = new boolean[spawnCount];

            spawnPoints[0] = new Vector3D(0,0,0);
            spawnPoints[1] = new Vector3D(0,0,0);
            spawnPoints[2] = new Vector3D(0,0,0);

            spawnPoints[0].set(-21752,816,-11128);
            spawnPoints[1].set(-15856,816,-11128);
            spawnPoints[2].set(-9304,816,-11128);

            // All three spawn flags start false.
            spawnFlags[0]=false;
            spawnFlags[1]=false;
            spawnFlags[2]=false;

            triggers = new boolean[2];
            triggers[0] = true;
            triggers[1] = true;

             // === Gate States ===
            gates = new BoolPair[1]; // one gate
            // A single gate, which release's case 16 nulls by index.
            gates[0] = new BoolPair();
            gates[0].first = false;
            gates[0].second = false;

             // === Dynamic Objects ===
            actors = new ObjectState[1];
            // Door S1B (door1)
            actors[0] = new ObjectState();
            actors[0].visible = false;
            actors[0].dirty = true;
            actors[0].selected=false;
            actors[0].locked=false;
            actors[0].keys = new int[1]; // one active/inactive object
            // The negated x and z put this actor at roughly (-28600, 8628, -17321) after scaling.
            actors[0].position = new Vector3D(-1 * toFixed(436.4103), toFixed(131.66962), -1 * toFixed(264.30066));
            actors[0].type=0;
            actors[0].keys[0] = 0;
            

            // Empty keys array.
            keys = new short[0];

            break;

        case 17:
            // === Stage 17 Data ===
            timeLimit=70;

            // Stage 17 has one active point, two goals, three gates, two triggers and two actors.
            this.mode = 1;

            // Special Points
            pointCount= 1;
            points = new Vector3D[pointCount];
            pointActive = new boolean[pointCount];
            pointHidden = new boolean[pointCount];
            points[0] = new Vector3D(0,0,0);
            points[0].set( 12560,2296,-16888);
            pointActive[0]=true;
            pointHidden[0]=false;
           

            targetCount=2;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set( 11405,7784,11571);
            targets[1] = new Vector3D(0,0,0);
            targets[1].set( 29739,7284,-14405);

            keys = new short[0];

            // Three gate entries; release's case 17 loops over exactly three.
            gates = new BoolPair[3]; // 3 gate
            gates[0] = new BoolPair();
            gates[1] = new BoolPair();
            gates[2] = new BoolPair();

            gates[0].first = false;  // G1 closed
            gates[0].second = false; // G2 closed
            gates[1].first = false;  // G3 closed
            gates[1].second = false;  // G4 closed
            gates[2].first = true;  // door  open
            gates[2].second = true;  // door  open

        triggers = new boolean[2];
        triggers[0] = true;
        triggers[1] = true;

        actors = new ObjectState[2];


        
        // Key K1A
        actors[0] = new ObjectState();
        actors[0].visible = true;
        // Two key slots, filled with 0 and 1 just below.
        actors[0].keys = new int[2];
        actors[0].dirty=true;
        actors[0].selected=false;
        actors[0].locked=false;
        actors[0].keys[0] = 0;
        actors[0].keys[1] = 1;
        actors[0].position =new Vector3D(toFixed(510.6491), toFixed(206.43819), -1 * toFixed(20.36443));
        // The type values 270 and 0 follow the same set as the other stages.
        actors[0].type=270;
        // Switch
        // S2B
        actors[1] = new ObjectState();
        actors[1].visible = false;
        actors[1].keys = new int[1];
        actors[1].position = new Vector3D( toFixed(200.82056) ,toFixed(253.50394), toFixed(170.46806) );
        actors[1].type=0;
        actors[1].dirty=true;
        actors[1].selected=false;
        actors[1].locked=false;
        actors[1].keys[0] = 0;

        break;


        case 21:
            // === Stage 21 Data ===
            timeLimit=100;

            // Stage 21 is the only stage that sets locked and gives keys real entries.
            this.mode = 1;

            // === Goal Position ===
            targetCount=1;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set( 14035,-2872,-49565);

            locked=true;
            // Two entries, 1 and 2; release's case 21 is the only place that nulls keys.
            keys = new short[2];

            keys[0]=1;
            keys[1]=2;

            triggers = new boolean[3];
            triggers[0]=true;
            triggers[1]=true;
            triggers[2]=true;

            // Four gate entries, the most of any stage; release's case 21 loops over all four.
            gates = new BoolPair[4];
            gates[0] = new BoolPair();
            gates[1] = new BoolPair();
            gates[2] = new BoolPair();
            gates[3] = new BoolPair();

            gates[0].first = false;  // G1 closed
            gates[0].second = false; // G2 closed
            gates[1].first = false;  // G3 closed
            gates[1].second = false;  // G4 closed
            gates[2].first = false;  // DW1 closed
            gates[2].second = false;  // DW2 closed
            gates[3].first = false;  // DW2 closed
            gates[3].second = false;  // DW2 closed

            actors = new ObjectState[2];
            
            // Door S1B (door1)
            actors[0] = new ObjectState();
            actors[0].visible = true;
            actors[0].keys = new int[1];
            actors[0].position = new Vector3D( -1*toFixed(88.01577) ,toFixed(197.49535), -1 *toFixed(757.7849) );
            actors[0].type=180;
            actors[0].dirty=true;
            actors[0].selected=false;
            actors[0].locked=false;
            // keys[0] of 3 is the largest key value in any table.
            actors[0].keys[0] = 3;

            // KEY K1B
            actors[1] = new ObjectState();
            actors[1].visible = false;
            actors[1].keys = new int[1];
            actors[1].position =  new Vector3D( -1 *toFixed(53.91638),toFixed(136.82077),-1 *toFixed(164.47232) );
            actors[1].type=90;
            actors[1].dirty=true;
            actors[1].visible=false;
            // This actor sets no selected or locked value, so it keeps ObjectState's starting
            // values for both.
            actors[1].keys[0] = 0;
            
            break;

        case 22:
            // === Stage 22 Data ===
            timeLimit=55;

            // Stage 22 has no actors or gates and no case in release, so only the common part runs
            // for it.
            this.mode = 2;

            pathCount = 3;
            // Three paths; the last two leave right, top and height at zero.
            paths = new Box[pathCount];

            paths[0] = new Box(); // Path1
            paths[0].left=0;
            paths[0].right=3300;
            paths[0].top=2400;
            paths[0].bottom=6000;
            paths[0].width=1400;
            paths[0].height=240;
            paths[0].depth=180;

            paths[1] = new Box(); // Path2
            paths[1].left=1;
            paths[1].right=0;
            paths[1].top=0;
            paths[1].bottom=6000;
            paths[1].width=1400;
            paths[1].height=0;
            paths[1].depth=230;

            paths[2] = new Box(); // Path3
            paths[2].left=2;
            paths[2].right=0;
            paths[2].top=0;
            paths[2].bottom=6000;
            paths[2].width=1400;
            paths[2].height=0;
            paths[2].depth=180;


        
            // === Goal Position ===
            targetCount=3;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set( -1281,5824,-22283);
            targets[1] = new Vector3D(0,0,0);
            targets[1].set( -20197,10560,-11017);
            targets[2] = new Vector3D(0,0,0);
            targets[2].set( 3654,15200,-1155);


            // Six switches, all starting true, the longest switch array in the tables.
            switchStates = new boolean[6];
            switchStates[0]=true;
            switchStates[1]=true;
            switchStates[2]=true;
            switchStates[3]=true;
            switchStates[4]=true;
            switchStates[5]=true;

            keys = new short[0];

            break;

        case 23:
            // === Stage 23 Data ===
            timeLimit=40;

            // Stage 23 pairs one path with one switch, one trigger, one gate and two actors.
            this.mode = 3;

            pathCount = 1;
            paths = new Box[pathCount];

            paths[0] = new Box(); // Path1
            paths[0].left=0;
            paths[0].right=4000;
            paths[0].top=2400;
            paths[0].bottom=8200;
            paths[0].width=2400;
            paths[0].height=220;
            paths[0].depth=190;

        
            // === Goal Position ===
            targetCount=2;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set( 9031,-460,-5831);
            targets[1] = new Vector3D(0,0,0);
            targets[1].set( -2595,1848,-20657);

            keys = new short[0];

            switchStates = new boolean[1];
            // This switch starts false, unlike stages 14, 24 and 26.
            switchStates[0] = false;

            triggers = new boolean[1];
            triggers[0] = true;

            gates = new BoolPair[1]; // one gate
            gates[0] = new BoolPair();
            gates[0].first = false;  // G1 closed
            gates[0].second = false;  // G2 closed

            actors = new ObjectState[2];

            // Switch S1A (door) 
            actors[0] = new ObjectState();
            actors[0].visible = false;
            actors[0].selected=false;
            actors[0].locked=false;
            actors[0].dirty=true;
            // The first actor uses keys and the second uses values; release's case 23 clears only
            // the first actor's fields.
            actors[0].keys = new int[1];
            actors[0].keys[0] = 0;
            actors[0].position =new Vector3D( -1 * toFixed(143.3329), toFixed(130.13416) , -1 * toFixed(517.7565) );
            actors[0].type=270;

            // Door S1 (door1)
            actors[1] = new ObjectState();
            actors[1].visible =true;
            actors[1].dirty=false;
            actors[1].selected=true;
            actors[1].locked=false;
            actors[1].position = new  Vector3D(-1 * toFixed(3.0970137), toFixed(68.63452), -1 * toFixed(183.7474));
            actors[1].type=0;
            // Values array with a single 0 entry.
            actors[1].values = new int[1];
            actors[1].values[0] = 0;

            break;

        
        case 24:

            // === Stage 24 Data ===
            timeLimit=30;

            // Stage 24 mirrors 23's structure but with two triggers, two gates and two key-type
            // actors.
            this.mode = 2;

            pathCount = 1;
            paths = new Box[pathCount];

            paths[0] = new Box(); // Path1
            paths[0].left=0;
            paths[0].right=3500;
            paths[0].top=2800;
            paths[0].bottom=6800;
            paths[0].width=2400;
            paths[0].height=270;
            paths[0].depth=200;

            // === Goal Position ===
            targetCount=2;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set( -114,5368,-22610);
            targets[1] = new Vector3D(0,0,0);
            // Both goals share x and z and differ only in height.
            targets[1].set( -114,2752,-22610);

            keys = new short[0];

            switchStates = new boolean[1];
            switchStates[0] = true;

            triggers = new boolean[2];
            triggers[0] = true;
            triggers[1] = true;

            gates = new BoolPair[2]; // two gates
            gates[0] = new BoolPair();
            gates[1] = new BoolPair();

            gates[0].first = false;  // G1 closed
            gates[0].second = false;  // G2 closed
            gates[1].first = false;  // G1 closed
            gates[1].second = false;  // G2 closed

            actors = new ObjectState[2];

            // Key1A KEY1A (door) 
            actors[0] = new ObjectState();
            // The two actors share x and y and differ in z; only this one's z is negated.
            actors[0].position =new Vector3D(-1 * toFixed(4.0463734), toFixed(108.884155), -1 * toFixed(64.04674));
            actors[0].type=180;
            actors[0].visible = false;
            actors[0].dirty=true;
            actors[0].selected=false;
            actors[0].locked=false;
            actors[0].keys = new int[1];
            actors[0].keys[0] = 0;

           // Key1B KEY1B (door1)
            actors[1] = new ObjectState();
            actors[1].position =new Vector3D(-1 * toFixed(4.0463734), toFixed(108.884155), toFixed(10.04674));
            actors[1].type=180;
            actors[1].visible =false;
            actors[1].dirty=true;
            actors[1].selected=false;
            actors[1].locked=false;
            actors[1].keys = new int[1];
            // The second actor holds key 1, against 0 for the first.
            actors[1].keys[0] = 1;

            break;

        case 25:
            // === Stage 25 Data ===
            timeLimit=65;

            // Stage 25 sets no mode and builds two paths of differing lengths.
            pathCount = 2;
            paths = new Box[pathCount];

            paths[0] = new Box(); // Path1
            paths[0].left=0;
            paths[0].right=5400;
            paths[0].top=2400;
            paths[0].bottom=5000;
            paths[0].width=2400;
            paths[0].height=190;
            paths[0].depth=190;

            paths[1] = new Box(); // Path2
            paths[1].left=1;
            paths[1].right=3000;
            paths[1].top=2400;
            paths[1].bottom=7500;
            paths[1].width=2400;
            paths[1].height=270;
            paths[1].depth=170;

            // === Goal Position ===
            targetCount=2;
            targets=new Vector3D[targetCount];
            targets[0] = new Vector3D(0,0,0);
            targets[0].set( -12757,3264,-5865);
            targets[1] = new Vector3D(0,0,0);
            targets[1].set( 13880,5880,-5886);


            keys = new short[0];

            // Four switches, all true.
            switchStates = new boolean[4];

            switchStates[0] = true;
            switchStates[1] = true;
            switchStates[2] = true;
            switchStates[3] = true;

            // Four triggers, all true.
            triggers = new boolean[4];

            triggers[0] = true;
            triggers[1] = true;
            triggers[2] = true;
            triggers[3] = true;

            gates = new BoolPair[2]; // two gates
            gates[0] = new BoolPair();
            gates[1] = new BoolPair();

            gates[0].first = false;  // G1 closed
            gates[0].second = false;  // G2 closed
            gates[1].first = false;  // G1 closed
            gates[1].second = false;  // G2 closed

            actors = new ObjectState[2];

            // Key1A KEY1A (door) 
            actors[0] = new ObjectState();
            actors[0].visible =false;
            actors[0].selected=false;
            actors[0].locked=false;
            actors[0].dirty=true;
            // Both actors in stage 25 get identical positions and types; they differ only in
            // keys[0], 0 against 1.
            actors[0].position = new Vector3D(toFixed(0.5521334), toFixed(133.4906), -1 * toFixed(124.71953));
            actors[0].type=0;
            actors[0].keys = new int[1];
            actors[0].keys[0] = 0;

            // Key1A KEY1A (door) 
            actors[1] = new ObjectState();
            actors[1].visible =false;
            actors[1].selected=false;
            actors[1].locked=false;
            actors[1].dirty=true;
            actors[1].position =new Vector3D(toFixed(0.5521334), toFixed(133.4906), -1 *  toFixed(124.71953));
            actors[1].type=0;
            actors[1].keys = new int[1];
            actors[1].keys[0] = 1;

            break;

        case 26:
        // === Stage 26 Data ===
        timeLimit=80;

            // Stage 26 sets no mode, has no case in release and keeps triggers and actors as
            // zero-length arrays.
            keys = new short[0];

            // Goal Position
            targetCount=1;
            targets=new Vector3D[targetCount];

            targets[0] = new Vector3D(0,0,0);
            targets[0].set(0,600,-9696);
            
            switchStates = new boolean[2];

            switchStates[0] = true;
            switchStates[1] = true;

            triggers = new boolean[0];

            // Both gate entries start with every flag true; stage 5's first gate is the only other
            // one built open.
            gates = new BoolPair[2]; // two gates

            gates[0] = new BoolPair();
            gates[0].first = true;  // G1 open
            gates[0].second = true; // G2 open

            gates[1] = new BoolPair();
            gates[1].first = true;  // G3 open
            gates[1].second = true; // G4 open

          

            // Zero-length, so code iterating actors for this stage runs no passes.
            actors = new ObjectState[0];

            

            break;
        
        case 27:
         // === Stage 27 Data ===
        timeLimit=55;
        // Stage 27 uses zero-length triggers, gates and actors and is the only stage that sets
        // scrolling.
        this.mode = 3;

        keys = new short[0];

        targetCount = 1;
        targets=new Vector3D[targetCount];
        targets[0] = new Vector3D(0,0,0);
        targets[0].set(0,500,-9696);

        scrolling=true;
        pathCount = 4;
        // Four paths that alternate left between 0 and 1 and otherwise share the same values.
        paths = new Box[pathCount];
        
         // Path1
        paths[0] = new Box();
        paths[0].left=0;
        paths[0].right=4000;
        paths[0].top=1200;
        paths[0].bottom=0;
        paths[0].width=0;
        paths[0].height=500;
        paths[0].depth=0;

        paths[1] = new Box();
        paths[1].left=1;
        paths[1].right=4000;
        paths[1].top=1200;
        paths[1].bottom=0;
        paths[1].width=0;
        paths[1].height=500;
        paths[1].depth=0;

        paths[2] = new Box();
        paths[2].left=0;
        paths[2].right=4000;
        paths[2].top=1200;
        paths[2].bottom=0;
        paths[2].width=0;
        paths[2].height=500;
        paths[2].depth=0;

        paths[3] = new Box();
        paths[3].left=1;
        paths[3].right=4000;
        paths[3].top=1200;
        paths[3].bottom=0;
        paths[3].width=0;
        paths[3].height=500;
        paths[3].depth=0;


        // Five switches; only the last one starts true.
        switchStates = new boolean[5];

        switchStates[0] = false;
        switchStates[1] = false;
        switchStates[2] = false;
        switchStates[3] = false;
        switchStates[4] = true;

            

        triggers = new boolean[0];

        gates = new BoolPair[0];

        actors = new ObjectState[0];

            
                

            break;

        }
    }

    /**
     * Works in two phases. First, a switch on the id, without the short cast the constructor uses,
     * nulls the fields inside chosen gate and actor slots and then the slots themselves. Second, a
     * common part drops every shared array. The cases index fixed slots and read keys, weights or
     * values as the constructor laid them out for the same id, so they rely on that id and on
     * arrays not yet released. Ids with no case, such as 1, 11 or 22, go straight to the common
     * part.
     */
    public void release(int stageId){

        switch(stageId){
            case 5:

            // The bound of 2 matches the two gates stage 5 builds.
            for(int i=0;i<2;i++)
            gates[i]=null;
            // Fields are cleared before the actor slots are nulled, since after that they can no
            // longer be reached through the array.
            actors[0].keys=null;
            actors[0].position=null;
            // Stage 5's second actor holds weights, not keys.
            actors[1].weights=null;
            actors[1].position=null;
    
            for(int i=0;i<2;i++)
            actors[i]=null;

            break;
            case 6:
            // Stage 6 builds one gate, so this loop runs once.
            for(int i=0;i<1;i++)
            gates[i]=null;
            actors[0].keys=null;
            actors[0].position=null;
            // Stage 6's second actor holds values, not keys.
            actors[1].values=null;
            actors[1].position=null;

            for(int i=0;i<2;i++)
            actors[i]=null;

            break;
            case 14:
            // Stage 14's only actor holds weights.
            actors[0].weights=null;
            actors[0].position=null;

            actors[0]=null;

            break;
            case 15:

            // Both stage 15 actors hold keys, so keys is cleared on each.
            for(int i=0;i<2;i++)
            gates[i]=null;
            actors[0].keys=null;
            actors[0].position=null;
            actors[1].keys=null;
            actors[1].position=null;
    
            for(int i=0;i<2;i++)
            actors[i]=null;

            break;
            case 16:
            // One gate and one actor for stage 16.
            for(int i=0;i<1;i++)
            gates[i]=null;
            actors[0].keys=null;
            actors[0].position=null;

            actors[0]=null;
            break;
            case 17:

            // Three gates for stage 17.
            for(int i=0;i<3;i++)
            gates[i]=null;
            actors[0].keys=null;
            actors[0].position=null;
            actors[1].keys=null;
            actors[1].position=null;

            for(int i=0;i<2;i++)
            actors[i]=null;
            break;

            case 21:
            // Only stage 21 releases keys, the one stage that fills it with entries.
            keys=null;

            // Four gates, matching stage 21's table.
            for(int i=0;i<4;i++)
            gates[i]=null;
            actors[0].keys=null;
            actors[0].position=null;
            actors[1].keys=null;
            actors[1].position=null;

            for(int i=0;i<2;i++)
            actors[i]=null;
            
            break;

            case 23:
            // Only the first actor and the gate slot are cleared here; the second actor goes with
            // the actors array in the common part below.
            actors[0].keys=null;
            actors[0].position=null;
            gates[0]=null;
            break;

            case 24:
            // Only the first of stage 24's two gate slots is nulled here; the whole gates array is
            // dropped below.
            gates[0]=null;
            // Each pass clears both fields of actors[i] before nulling the slot itself.
            for(int i=0;i<2;i++){
            actors[i].keys=null;
            actors[i].position=null;
            actors[i]=null;
            }
            break;
            case 25:
                // Both of stage 25's gate slots are nulled, then each actor is cleared the same
                // way as in stage 24.
                for(int i=0;i<2;i++)
                gates[i]=null;
                for(int i=0;i<2;i++){
                actors[i].keys=null;
                actors[i].position=null;
                actors[i]=null;
               }
        
            break;
        }

        // Common part, reached for every id, including ids with no case above.
        triggers=null;
        gates=null;
        actors=null;
        
        // Release the trap box states
        switchStates=null;

        // Release the spawn points
        for(int i=0;i<spawnCount;i++)
        spawnPoints[i]=null;
        // Reached after the spawn loop, which ran spawnCount times; with spawnCount 0 that loop
        // never indexed the null spawnPoints array.
        spawnPoints=null;
        spawnFlags=null;



        // === General geometry ===
        for (int i=0;i<boxCount;i++){
        // clear() runs on each Vehicle before its slot is nulled. With boxCount 0 this loop is
        // skipped, which matters because boxes is then null.
        boxes[i].clear();
        boxes[i]=null;
        }
        boxes=null;

        // Release the goal positions
        for (int i=0;i<targetCount;i++)
        targets[i]=null;
        // targetCount is 0 only for stage 5 and unknown ids; there targets is null and the loop
        // above does not run.
        targets=null;

        // === Scroll/Push Boxes ===
        for(int i=0;i<pathCount;i++)
        paths[i]=null;

        // pathCount is 0 for stages without paths, so the loop above never touched a null paths
        // array.
        paths=null;

        // Both calls request a garbage collection; System.gc() is defined as equivalent to
        // Runtime.getRuntime().gc().
        System.gc();
        Runtime.getRuntime().gc();
    }


    /**
     * Multiplies by 4096 / 500 * 8, that is 65.536, in double arithmetic, and the int cast
     * truncates toward zero. For example, 102 gives 6684.672, stored as 6684, and 2.62 gives 171.
     * Callers negate the result rather than passing a negative input, and because truncation is
     * toward zero both forms give the same integer. Inputs below about 0.0153 become 0.
     */
    public int toFixed(double value){
        return (int) ( (4096 * value / 500) * 8);
    }
}
