/*
 * Reads a level file of fixed eight-short records, sorts each record by its type code into
 * per-kind arrays, and creates the matching doors, switches, levers, launchpads, boxes, lifts,
 * checkpoints and trigger zones. The constructor builds StageData for the scene, which supplies
 * gate parameters and lift states, then calls parseLevel, which calls loadResource to fill
 * levelData. parseLevel runs two passes: the first tallies each kind to size the arrays, the
 * second scales positions, snaps rotations and spawns objects while each kind's running index
 * moves in step with its tally. The static positions, sizes, rotations and objectTypes arrays are
 * shared by every instance and replaced on each load.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

import template.StageData;

import java.io.DataInputStream;

public class LevelLoader
{
	/**
	 * Raw level contents: two header shorts followed by eight shorts per object in the order type,
	 * x, y, z, rotation, size x, size y, size z; set to null once the second pass completes.
	 */
	short []levelData;
      /**
       * Kind tallies from parseLevel's first pass; each sizes the arrays of its kind, except
       * markerCount, which is reset to the file header's second value before allocation.
       */
      short markerCount;
	short doorCount;
	short switchCount;
	short launchpadCount;
	short leverCount;
	short liftCount;
	short checkpointCount;
	short boxCount;
	short zoneCount;
        
	/**
	 * Running write positions into the per-kind arrays during the second pass; each advances once
	 * per object of its kind, so after a full pass it equals the matching count.
	 */
	short markerIndex;
	short doorIndex;
	short switchIndex;
	short launchpadIndex;
	short leverIndex;
	short boxIndex;
	short liftIndex;	
	short checkpointIndex;
	short zoneIndex;
	short unusedIndex;
	
	/**
	 * Multiplier from file coordinates to world coordinates, applied to positions and to zone
	 * offsets but not to sizes; a stored x of 100 becomes 800.
	 */
	short unitScale = 8;

	/**
	 * Shared per-object tables indexed by record order; the per-kind index arrays below hold
	 * positions into these tables.
	 */
	public static short objectCount;
	public static Vector3D []positions;
	public static Vector3D []sizes;
	public static short []rotations;
	public static byte []objectTypes;
	
	/**
	 * Lowest scaled y seen in the level, starting at 0, so it stays 0 unless some object lies
	 * below zero.
	 */
	int minHeight;
	
	StageData stageData;
	
	/**
	 * The marker, switch, launchpad, lever, checkpoint and box position arrays store the very
	 * Vector3D objects held in positions, so a change made through either array is seen by both.
	 */
	public Vector3D []markerPositions;
	public short []markerIndices;
	
	public short []doorIndices;
	Platform []doors;
	
	
	public Vector3D []switchPositions;
	public short []switchIndices;
	public short []switchStates;
	Avatar []switches;
	
	public Vector3D []launchpadPositions;
	public short []launchpadIndices;
	TriggerZone []launchpads;
	
	public Vector3D []leverPositions;
	public short []leverIndices;
	public short []leverStates;
	Avatar []levers;
	
	public Vector3D []liftDirections;
	public Vector3D []liftSizes;
	public short []liftRotations;
	public short []liftIndices;
	Jet []lifts;
	
	public Vector3D []checkpointPositions;
	public short []checkpointIndices;
	TriggerZone []checkpoints;
	
	public Vector3D []boxPositions;
	public short []boxIndices;
	TriggerZone []boxes;
	
	public Vector3D []zonePositions;
	/**
	 * Set from the last type-13 record; if the level has none it stays the zero vector made in
	 * parseLevel. Unlike the arrays above, zonePositions are filled component by component and may
	 * be offset, so they are separate vectors.
	 */
	Vector3D playerStart;
	short playerStartIndex;
	TriggerZone []zones;

	public short []zoneIndices;
	
	/**
	 * Loads scene number scene, e.g. scene 3 reads the resource level3.dat. A StageData failure is
	 * only printed, leaving stageData null; any exception out of parseLevel is printed and
	 * construction continues to the release step.
	 */
	public LevelLoader(short scene)
	{
		
		try
		{
			
        		markerIndex = 0; 
			doorIndex = 0;
			switchIndex = 0;
			launchpadIndex = 0;
			leverIndex = 0;
			boxIndex = 0;
			liftIndex = 0;
			checkpointIndex = 0;
			zoneIndex = 0;
			unusedIndex = 0;
			
			
        		markerCount = 0; 
			doorCount = 0;
			switchCount = 0;
			launchpadCount = 0;
			leverCount = 0;
			boxCount = 0;
			liftCount = 0;
			checkpointCount = 0;
			zoneCount = 0;
			minHeight = 0;
                        try{
        	    		stageData = new StageData(scene);
	       		}         
        		catch (Exception e)
	        	{
	            
                    	    System.out.println("Compinfo "+e); 
        		}

			parseLevel("level"+scene+".dat");
		}
		catch(Exception e)
		{
			System.out.println("Level Reader Error"+e);
			e.printStackTrace();
		}
		// After parsing, the marker position array is cleared and dropped and StageData for the
		// scene is released, so markerPositions is null on a finished loader while markerIndices
		// remains.
		try
		{	
			for(short i = 0; i < markerCount; i++)
				markerPositions[i] = null;
			markerPositions = null;
                	stageData.release(scene);
			stageData = null;
		}
		catch(Exception e)
		{
			System.out.println("Level Reader : Exception in destroy of Comp Info"+e.toString());
		}
		
	}
	/**
	 * Fills levelData from a classpath resource: skips a leading int, reads the object count and a
	 * second header short, then count records of eight shorts. With count 3, levelData has 2 + 3*8
	 * = 26 entries. Errors are printed, not thrown; if the stream fails before the count is read,
	 * levelData stays null on a fresh loader, and a short file leaves the unread entries at zero.
	 */
	private void loadResource(String resource)
	{
		try
		{
			
       			// The leading slash makes the resource name absolute from the classpath root
       			// rather than relative to the app package.
       			Class obj =  Class.forName("app.LevelLoader");
			DataInputStream dit = new DataInputStream(obj.getResourceAsStream("/" + resource));
			int curr=0;
			dit.readInt();
			short count = dit.readShort();
			levelData=new short[2+count*8];
			levelData[curr++]=count;
			levelData[curr++]=dit.readShort();
			for(short h=0;h<count;h++)
			{
				for(short g=0;g<8;g++)
					levelData[curr++]=dit.readShort();
				
			}
				
			dit.close();
		}
		catch(Exception e)
		{
			System.out.println("Read from file in level reader throwing error: "+e);
			e.printStackTrace();
			
		}


	}

    	/**
    	 * Builds every per-kind array and object from levelData. loadResource catches its own
    	 * errors, so a missing file shows up as an exception at levelData[0], outside any try
    	 * here, and propagates to the constructor.
    	 */
    	private void parseLevel(String resource)
	{
		try
		{	
			loadResource(resource);
		}
		catch(Exception e)
		{
			System.out.println("Error reading file");
		}
		// Header: entry 0 is the object count, entry 1 the starting marker count.
		objectCount=levelData[0];
		markerCount=levelData[1];
		try
		{
			// First pass: tally each kind so its arrays can be sized exactly; curr starts past the
			// two header shorts and steps one eight-short record per object, reading only the type
			// code.
			short curr=2;
			 objectTypes=new byte[objectCount];
			for(short i=0;i<objectCount;i++)
			{
				objectTypes[i]=(byte)levelData[curr];
				if(objectTypes[i]==14)
					markerCount++;
				if(objectTypes[i]==15)
					doorCount++;
				if(objectTypes[i]==16 || objectTypes[i]==17)
					switchCount++;
				if(objectTypes[i]==19 || objectTypes[i]==20)
					launchpadCount++;
				if(objectTypes[i]==21 || objectTypes[i]==22)
					leverCount++;
				if(objectTypes[i]==23)
					boxCount++;
				if(objectTypes[i]==24)
					liftCount++;
				if(objectTypes[i]==25)
					checkpointCount++;
				if(objectTypes[i]==26 || objectTypes[i]==27
					|| objectTypes[i]==28
					|| objectTypes[i]==29
					|| objectTypes[i]==30
					|| objectTypes[i]==31
					|| objectTypes[i]==32
					|| objectTypes[i]==33
					|| objectTypes[i]==34)
					zoneCount++;
				curr+=8;
			}
		
		}
			catch(Exception e)
		{
			System.out.println("Populate  data 1 Error assigning values"+e);
			
		}

		// These reassignments discard the type-14 tally from the first pass, so the marker arrays
		// below are sized by the header value alone.
		objectCount=levelData[0];
		markerCount=levelData[1];

		 positions=new Vector3D[objectCount];
	 	 sizes=new Vector3D[objectCount];
		 
		 markerPositions=new Vector3D[markerCount];
		 markerIndices=new short[markerCount];
		 
		 doorIndices=new short[doorCount];
		 doors=new Platform[doorCount];
		 
		 
		 switchPositions=new Vector3D[switchCount];
		 switchIndices=new short[switchCount];
		 switchStates=new short[switchCount];
		 switches=new Avatar[switchCount];
		 
		 
		 
		 launchpadPositions=new Vector3D[launchpadCount];
		 launchpadIndices=new short[launchpadCount];
		 launchpads=new TriggerZone[launchpadCount];

		 leverPositions=new Vector3D[leverCount];
		 leverIndices=new short[leverCount];
		 leverStates=new short[leverCount];
		 levers=new Avatar[leverCount];
		
		liftDirections=new Vector3D[liftCount];
		liftRotations=new short[liftCount];
		liftIndices=new short[liftCount];
		liftSizes=new Vector3D[liftCount];
		lifts=new Jet[liftCount];
		
		checkpointPositions=new Vector3D[checkpointCount];
		checkpointIndices=new short[checkpointCount];
		checkpoints=new TriggerZone[checkpointCount];
		
		boxPositions=new Vector3D[boxCount];
		boxIndices=new short[boxCount];
		boxes=new TriggerZone[boxCount];
		
		zonePositions=new Vector3D[zoneCount];

		zones=new TriggerZone[zoneCount];
		zoneIndices=new short[zoneCount];
		playerStart=new Vector3D(0,0,0);
		
		try
		{	
			 // objectTypes is allocated again here and refilled from the records during the second
			 // pass.
			 rotations=new short[objectCount];
			 objectTypes=new byte[objectCount];
		
			// Every slot gets a fresh object before the second pass, because the spawn steps call
			// methods on doors, switches, levers, lifts and zones by index and write into
			// zonePositions fields.
			for(short i=0;i<objectCount;i++)
			{
				positions[i]=new Vector3D(0,0,0);
				sizes[i]=new Vector3D(0,0,0);
			}
			for(short i=0;i<markerCount;i++)
			{
				markerPositions[i]=new Vector3D(0,0,0);
				markerIndices[i]=0;
			}

			for(short i=0;i<doorCount;i++)
			{
				doorIndices[i]=0;
				doors[i]=new Platform();
			}
			
			for(short i=0;i<switchCount;i++)
			{
				switchPositions[i]=new Vector3D(0,0,0);
				switchIndices[i]=0;
				switchStates[i]=0;
				switches[i]=new Avatar();
			}
			
			for(short i=0;i<launchpadCount;i++)
			{
				launchpadPositions[i]=new Vector3D(0,0,0);
				launchpadIndices[i]=0;
				launchpads[i]=new TriggerZone();
			}
			
			for(short i=0;i<leverCount;i++)
			{
				leverPositions[i]=new Vector3D(0,0,0);
				leverIndices[i]=0;
				leverStates[i]=0;
				levers[i]=new Avatar();
			}
			
			for(short i=0;i<liftCount;i++)
			{
				liftIndices[i]=0;
				liftRotations[i]=0;
				lifts[i]=new Jet();
			}
			
			for(short i=0;i<checkpointCount;i++)
			{
				checkpointPositions[i]=new Vector3D(0,0,0);
				checkpointIndices[i]=0;
				checkpoints[i]=new TriggerZone();
			}
			
			for(short i=0;i<boxCount;i++)
			{
				boxPositions[i]=new Vector3D(0,0,0);
				boxIndices[i]=0;
				boxes[i]=new TriggerZone();
			}
			
			for(short i=0;i<zoneCount;i++)
			{
				zonePositions[i]=new Vector3D(0,0,0);			
				zones[i]=new TriggerZone();
				zoneIndices[i]=0;
			}


			// Second pass: each record fills the shared tables and then runs the spawn block for
			// its type; type codes with no block below still fill the tables.
			short curr=2;
			
			for(short i=0;i<objectCount;i++)
			{
				// Coordinates are scaled by unitScale, e.g. a stored y of -25 becomes -200, which
				// also lowers minHeight to -200 if nothing lower was seen.
				positions[i].setX(unitScale*(levelData[curr+1]));
				positions[i].setY(unitScale*(levelData[curr+2]));
				positions[i].setZ(unitScale*(levelData[curr+3]));
				if(minHeight>unitScale*(levelData[curr+2]))
					minHeight=unitScale*(levelData[curr+2]);
				// Values one below 90, 180, 270 and 360 are snapped up, so 89 becomes 90, while
				// other values such as 88 pass through unchanged.
				rotations[i]=levelData[curr+4];
				if(rotations[i]==269)
					rotations[i]=270;
				if(rotations[i]==179)
					rotations[i]=180;
				if(rotations[i]==359)
					rotations[i]=360;
				if(rotations[i]==89)
					rotations[i]= 90;
				// Sizes are stored as read, without the unitScale factor.
				sizes[i].setX(levelData[curr+5]);
				sizes[i].setY(levelData[curr+6]);
				sizes[i].setZ(levelData[curr+7]);	
				objectTypes[i]=(byte)levelData[curr];

//Spawn Markers
				if(objectTypes[i]==14)
				{
					// Markers keep the shared position object and the record index i, so
					// markerIndices[k] points back into positions and rotations.
					markerPositions[markerIndex]=positions[i];
					markerIndices[markerIndex]=i;
					markerIndex++;
				}
				
				if(objectTypes[i]==13)
				{
					// A later type-13 record overwrites an earlier one.
					playerStart=positions[i];
					playerStartIndex=i;
				}
				
				
//Spawn gates	
				if(objectTypes[i]==15)
				{
					// isX ends true except in the 85–95 and 265–275 bands; rotation 90 gives
					// false, while 180 or 45 gives true.
					boolean isX=true;
					if((rotations[i]<=5 || rotations[i]>360))
						isX=true;
					else if(rotations[i]>=175 && rotations[i]<=185)
						isX=true;
					
					
					if((rotations[i]>=85 && rotations[i]<=95))
						isX=false;
					else if(rotations[i]>=265 && rotations[i]<=275)
						isX=false;
						
					doorIndices[doorIndex]=i;
					try
					{
						// The n-th door in record order takes the n-th gate entry from StageData.
						// A failure is caught per door so parsing moves on, and doorIndex still
						// advances, keeping doors aligned with gate entries.
						doors[doorIndex].start(positions[i],isX,stageData.gates[doorIndex].first,stageData.gates[doorIndex].second);
					}
					catch(Exception e)
					{
						System.out.println("creation of door exception"+e);
					}
					doorIndex++;
				}


//Spawn launchpads	
				if((objectTypes[i]==19) ||(objectTypes[i]==20) )
				{
					launchpadPositions[launchpadIndex]=positions[i];
					launchpadIndices[launchpadIndex]=i;
					// Launchpads get a unit-size bounds box and no trigger box, so only
					// checkBounds can be used on them.
					launchpads[launchpadIndex].setup(positions[i],new Vector3D(1,1,1));
					launchpadIndex++;
				}

//Spawn Switches
				if(objectTypes[i]==16 || objectTypes[i]==17)
				{
					switchPositions[switchIndex]=positions[i];
					switchIndices[switchIndex]=i;
					// Type 16 records state 0 and passes false to spawn, type 17 records state 1
					// and passes true; the third spawn argument is true for switches and false for
					// the levers below.
					if(objectTypes[i]==16)
					{
						switchStates[switchIndex]=0;
						switches[switchIndex].spawn(positions[i],false,true);
					}
					if(objectTypes[i]==17)
					{
						switchStates[switchIndex]=1;
						switches[switchIndex].spawn(positions[i],true,true);
					}

					switchIndex++;
				}
				
//Spawn Levers
				if(objectTypes[i]==21 || objectTypes[i]==22)
				{
					leverPositions[leverIndex]=positions[i];
					leverIndices[leverIndex]=i;
					if(objectTypes[i]==21)
					{
						leverStates[leverIndex]=0;
						levers[leverIndex].spawn(positions[i],false,false);
					}
					if(objectTypes[i]==22)
					{
						leverStates[leverIndex]=1;
						levers[leverIndex].spawn(positions[i],true,false);
					}

					leverIndex++;
				}
				
//Spawn boxes
				if(objectTypes[i]==23)
				{
					boxPositions[boxIndex]=positions[i];
					boxIndices[boxIndex]=i;
					// Boxes use a 100-unit bounds box with no trigger box.
					boxes[boxIndex].setup(positions[i],new Vector3D(100,100,100));
					boxIndex++;
				}
				
//Spawn Lifts
				if(objectTypes[i]==24)
				{	

					// Lifts start with a vertical direction of magnitude 4096. The 0–5 (or above
					// 360), 85–95, 175–185 and 265–275 bands switch it to a horizontal axis only
					// when the size has zero x and z and a nonzero y.
					liftDirections[liftIndex]=new Vector3D(0,4096,0);
					liftSizes[liftIndex]=sizes[i];
					if(((rotations[i]<=5 || rotations[i]>360) && sizes[i].x==0 && sizes[i].z==0 && sizes[i].y!=0))
						liftDirections[liftIndex]=new Vector3D(4096,0,0);
					if((rotations[i]>=85 && rotations[i]<=95 && sizes[i].x==0 && sizes[i].z==0 && sizes[i].y!=0))
						liftDirections[liftIndex]=new Vector3D(0,0,-4096);
					if((rotations[i]>=175 && rotations[i]<=185 && sizes[i].x==0 && sizes[i].z==0 && sizes[i].y!=0))
						liftDirections[liftIndex]=new Vector3D(-4096,0,0);
					if((rotations[i]>=265 && rotations[i]<=275 && sizes[i].x==0 && sizes[i].z==0 && sizes[i].y!=0))
						liftDirections[liftIndex]=new Vector3D(0,0,4096);
						
					if(liftDirections[liftIndex].y==4096)
					{}
					
					// The lift's start point moves 800 down; this edits positions[i] itself, so
					// the shared table and any holder of that vector see the lowered y.
					positions[i].y=positions[i].y-800;
					liftRotations[liftIndex]=rotations[i];
					liftIndices[liftIndex]=i;
					// Lift states come from StageData by lift order: the k-th lift record uses
					// switchStates[k].
					lifts[liftIndex].init(positions[i],liftDirections[liftIndex],stageData.switchStates[liftIndex]);
					liftIndex++;
				}
				
//Spawn Checkpoints
				if(objectTypes[i]==25)
				{
					checkpointPositions[checkpointIndex]=positions[i];
					checkpointIndices[checkpointIndex]=i;
					// Checkpoints get a 5,1,5 bounds box plus a trigger box 1500 taller, built by
					// setupWithTrigger.
					checkpoints[checkpointIndex].setupWithTrigger(positions[i],new Vector3D(5,1,5),true);
					checkpointIndex++;
				}
				
//Spawn zones
				if(objectTypes[i]==26 || 
				objectTypes[i]==27 || 
				objectTypes[i]==28 || 
				objectTypes[i]==29 || 
				objectTypes[i]==30 || 
				objectTypes[i]==31 || 
				objectTypes[i]==32 || 
				objectTypes[i]==33 || 
				objectTypes[i]==34 )
				{
				
					// Types 26, 33 and 34 sit at the object's own position and differ only in box
					// size, with type 34 swapping its x and z extents when turned into the 85–95
					// or 265–275 bands.
					if(objectTypes[i]==26)
					{
						zonePositions[zoneIndex].x=positions[i].x;
						zonePositions[zoneIndex].y=positions[i].y;
						zonePositions[zoneIndex].z=positions[i].z;
						zones[zoneIndex].setupWithTrigger(positions[i],new Vector3D(150,70,150),true);
						zoneIndices[zoneIndex]=i;
					}
					
					if(objectTypes[i]==33)
					{
						zonePositions[zoneIndex].x=positions[i].x;
						zonePositions[zoneIndex].y=positions[i].y;
						zonePositions[zoneIndex].z=positions[i].z;
						zones[zoneIndex].setupWithTrigger(positions[i],new Vector3D(260,70,260),true);
						zoneIndices[zoneIndex]=i;
					}
					
					if(objectTypes[i]==34)
					{
						zonePositions[zoneIndex].x=positions[i].x;
						zonePositions[zoneIndex].y=positions[i].y;
						zonePositions[zoneIndex].z=positions[i].z;
						if((rotations[i]>=85 && rotations[i]<=95) || (rotations[i]>=265 && rotations[i]<=275))						
							zones[zoneIndex].setupWithTrigger(positions[i],new Vector3D(50,40,130),true);
						else
							zones[zoneIndex].setupWithTrigger(positions[i],new Vector3D(130,70,50),true);
						zoneIndices[zoneIndex]=i;
					}

//Zones 27-29 are shifted along the axis the object faces
					if(objectTypes[i]==27 || objectTypes[i]==28 || objectTypes[i]==29)
					{
						// In the 85–95 or 265–275 bands the shift is along x, otherwise along z;
						// types 27 and 29 move 260*unitScale = 2080 in opposite directions and
						// type 28 stays put. At rotation 90 with x = 1000, type 27 lands at 3080
						// and type 29 at -1080.
						if((rotations[i]>=85 && rotations[i]<=95) || (rotations[i]>=265 && rotations[i]<=275))
						{

							if(objectTypes[i]==27)
							{

								Vector3D temp=new Vector3D(0,0,0);
								if((rotations[i]>=85 && rotations[i]<=95))
									temp.x=positions[i].x+260*unitScale;
								else
									temp.x=positions[i].x-260*unitScale;
								temp.y=positions[i].y;
								temp.z=positions[i].z;	
								
								
					
								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(120,50,120),true);
								zoneIndices[zoneIndex]=i;

								
							}
							if(objectTypes[i]==28)
							{
			
								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x;
								temp.y=positions[i].y;
								temp.z=positions[i].z;	

								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
			
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(120,50,120),true);
								zoneIndices[zoneIndex]=i;

			
							}
							if(objectTypes[i]==29)
							{
								Vector3D temp=new Vector3D(0,0,0);
									if((rotations[i]>=85 && rotations[i]<=95))
										temp.x=positions[i].x-260*unitScale;
									else
										temp.x=positions[i].x+260*unitScale;
								temp.y=positions[i].y;
								temp.z=positions[i].z;	


								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
				
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(120,50,120),true);
								zoneIndices[zoneIndex]=i;



							}
						}
						else
						{
							if(objectTypes[i]==27)
							{
								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x;
								temp.y=positions[i].y;
									// Rotations strictly between 5 and 355 move type 27 toward
									// negative z, so rotation 180 at z = 0 gives -2080, while
									// rotation 0 or 360 gives +2080; type 29 mirrors this.
									if((rotations[i]<355) && (rotations[i]>5))
										temp.z=positions[i].z-260*unitScale;		
									else
										temp.z=positions[i].z+260*unitScale;



								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
				
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(120,50,120),true);
								zoneIndices[zoneIndex]=i;
							}
							if(objectTypes[i]==28)
							{
				
								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x;
								temp.y=positions[i].y;
								temp.z=positions[i].z;	

								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(120,50,120),true);
								zoneIndices[zoneIndex]=i;
							}
							if(objectTypes[i]==29)
							{
								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x;
								temp.y=positions[i].y;	
									if((rotations[i]<355) && (rotations[i]>5))
										temp.z=positions[i].z+260*unitScale;
									else
										temp.z=positions[i].z-260*unitScale;


								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(120,50,120),true);
								zoneIndices[zoneIndex]=i;
							}
						
						}
					}

//Zones 30-32 are shifted horizontally and vertically by rotation quadrant
					if(objectTypes[i]==30 || objectTypes[i]==31 || objectTypes[i]==32)
					{

						// Each of the four rotation bands applies its own offset: type 30 moves
						// 200*8 = 1600 along the facing axis and 130*8 = 1040 down, type 32 moves
						// 240*8 = 1920 the other way and 1040 up, and type 31 stays at the
						// object's position. At rotation 270 from (0, 0, z), type 30 lands at
						// (-1600, -1040, z).
						if(rotations[i]>=265 && rotations[i]<=275 )
						{
							if(objectTypes[i]==30)
							{
								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x-200*unitScale;
								temp.y=positions[i].y-130*unitScale;
								temp.z=positions[i].z;



								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
				
								// In this band type 30's box is 150 wide in x rather than the 130
								// used by the other bands.
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(150,50,130),true);
								zoneIndices[zoneIndex]=i;

							}

							if(objectTypes[i]==31)
							{
					
							Vector3D temp=new Vector3D(0,0,0);
							temp.x=positions[i].x;
							temp.y=positions[i].y;
							temp.z=positions[i].z;

							zonePositions[zoneIndex].x=positions[i].x;
							zonePositions[zoneIndex].y=positions[i].y;
							zonePositions[zoneIndex].z=positions[i].z;

			
							zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50,130),true);
							zoneIndices[zoneIndex]=i;
								
							}

							if(objectTypes[i]==32)
							{
								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x+240*unitScale;
								temp.y=positions[i].y+130*unitScale;
								temp.z=positions[i].z;

								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
				
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50,130),true);
								zoneIndices[zoneIndex]=i;
							}
						}


						if(rotations[i]>=175 && rotations[i]<=185 )
						{

							if(objectTypes[i]==30)
							{

								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x;
								temp.y=positions[i].y-130*unitScale;
								temp.z=positions[i].z-200*unitScale;

								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;

								
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50,130),true);
								zoneIndices[zoneIndex]=i;


							}
							if(objectTypes[i]==31)
							{



							Vector3D temp=new Vector3D(0,0,0);
							temp.x=positions[i].x;
							temp.y=positions[i].y;
							temp.z=positions[i].z;

							zonePositions[zoneIndex].x=temp.x;
							zonePositions[zoneIndex].y=temp.y;
							zonePositions[zoneIndex].z=temp.z;

								
							zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50,130),true);
							zoneIndices[zoneIndex]=i;
			
							}
							if(objectTypes[i]==32)
							{




								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x;
								temp.y=positions[i].y+130*unitScale;
								temp.z=positions[i].z+240*unitScale;

								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
				
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50,130),true);
								zoneIndices[zoneIndex]=i;
							}
						}

						if(rotations[i]>=85 && rotations[i]<=95  )
						{
							if(objectTypes[i]==30)
							{

								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x+200*unitScale;
								temp.y=positions[i].y-130*unitScale;
								temp.z=positions[i].z;

								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
				
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50,130),true);
								zoneIndices[zoneIndex]=i;

							}

							if(objectTypes[i]==31)
							{

								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x;
								temp.y=positions[i].y;
								temp.z=positions[i].z;

								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50, 130),true);
								zoneIndices[zoneIndex]=i;
							}

							if(objectTypes[i]==32)
							{
									Vector3D temp=new Vector3D(0,0,0);
									temp.x=positions[i].x-240*unitScale;
									temp.y=positions[i].y+130*unitScale;
									temp.z=positions[i].z;
									zonePositions[zoneIndex].x=temp.x;
									zonePositions[zoneIndex].y=temp.y;
									zonePositions[zoneIndex].z=temp.z;
									zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50, 130),true);
								        zoneIndices[zoneIndex]=i;
							}
						}						

						// A rotation outside all four bands, such as 45, matches no block, so that
						// zone keeps its zero position and gets no setup call, while zoneIndex
						// still advances.
						if((rotations[i]>=355 || rotations[i]<=5))
						{


							if(objectTypes[i]==30)
							{

								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x;
								temp.y=positions[i].y-130*unitScale;
								temp.z=positions[i].z+200*unitScale;

								
								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50, 130),true);
								zoneIndices[zoneIndex]=i;
								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;
							}
							if(objectTypes[i]==31)
							{

								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x;
								temp.y=positions[i].y;
								temp.z=positions[i].z;

								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;

								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50, 130),true);
								zoneIndices[zoneIndex]=i;
							}

							if(objectTypes[i]==32)
							{

								Vector3D temp=new Vector3D(0,0,0);
								temp.x=positions[i].x;
								temp.y=positions[i].y+130*unitScale;
								temp.z=positions[i].z-240*unitScale;

								zonePositions[zoneIndex].x=temp.x;
								zonePositions[zoneIndex].y=temp.y;
								zonePositions[zoneIndex].z=temp.z;

								zones[zoneIndex].setupWithTrigger(temp,new Vector3D(130,50, 130),true);
								zoneIndices[zoneIndex]=i;								
							}

						}

					}

					// zoneIndex advances once per zone record whichever type matched, keeping
					// zones aligned with the first-pass zoneCount.
					zoneIndex++;
				}
							
				curr+=8;
			
			}
			
			// The raw data is dropped only when the whole second pass finishes; an exception
			// leaves levelData in place.
			levelData = null;
			
	   	}
		catch(Exception e)
		{
			System.out.println("Populate  data 2 Error assigning values"+e);
			e.printStackTrace();
		}
	}
	
}
