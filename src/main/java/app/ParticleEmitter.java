/*
 * Loads a particle effect from a whitespace-separated text resource, then simulates the particles
 * each frame and draws each one as a textured quad through the micro3d API. The constructor fixes
 * the order: copy the origin, loadShape reads the shape section and builds start positions,
 * readHeader reads lifetimes, forces, velocities and two texture names and then closes the stream,
 * and initParticles builds the per-particle arrays. The caller then uses start or emit, and calls
 * update before render each frame. update also builds the shared rotation in accumTrans that
 * render composes with each particle's translation. All state lives in instance fields shared by
 * these methods.
 */
package app;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class ParticleEmitter {
	/**
	 * Open only from openResource until the end of readHeader, and null afterwards; every read
	 * helper goes through it.
	 */
	private DataInputStream reader;
	/**
	 * When set, update rotates the effect half a turn about z instead of tilting it about x, and
	 * full-scale render puts every particle at the offset height.
	 */
	public boolean flat=false;
	
	public Vector3D[] positions;
	public Vector3D[] velocities;
	public Vector3D[] startPositions;
	public Vector3D[] accelerations;
	public Vector3D[] initialVelocities;
	/**
	 * Frames left per particle, counted down by update; -2 marks a particle that has already been
	 * added to deadCount, so it is never counted twice.
	 */
	int[] lifetimes;
	/**
	 * Lifetimes drawn once in initParticles; resetParticle and emit copy them back into lifetimes.
	 */
	int[] initialLifetimes;
	int currentRadius;
	int initialRadius;
	short radiusStep;
	int angleStep;
	/**
	 * Stays -1 unless a CIRCLEF or CIRCLEO script sets it, and update only ends the expanding
	 * phase when it is above 1, so at -1 the radius grows for as long as the effect runs.
	 */
	int cycleLimit;
	int cycleCounter;
	int spinAngle;
	boolean expanding = true;
	boolean initialized;
	String resourceName;
	String textureName;
	short particleCount;
	boolean active;
	short shape;
	/**
	 * Together with rewinding, set by emit so that the first particle to expire in update ends the
	 * burst and switches the emitter off.
	 */
	boolean stopping;
	boolean rewinding;
	/**
	 * Expired particles counted while the emitter is inactive; update sets finished once this
	 * reaches particleCount.
	 */
	int deadCount;
	public boolean finished;
	short fountainParticleCount;
	boolean spinsPerParticle;
	public Vector3D origin;
	Vector3D spread;
	Vector3D velocityRange;
	Vector3D offset;
	Vector3D gravity;
	String shapeType;
	int baseLife; 
	int minLife;
	int maxLife;
	int lifeVariance;
	boolean doubleScale;
	/**
	 * Frames added to each lifetime in the expiry test of update; emit sets it to 5, so a particle
	 * keeps moving until its lifetime reaches -4.
	 */
	short burstTimer;
	/**
	 * One-character pushback for the reader: -2 means nothing pending, -1 means end of file was
	 * pushed back, anything else is the character readChar returns next.
	 */
	int pushbackChar;
	MainCanvas canvas;
	/**
	 * Scratch matrix that update rebuilds for each rotation step before multiplying it in.
	 */
	AffineTrans tempTrans;
	/**
	 * Shared rotation built by update and then reused by render for every particle.
	 */
	AffineTrans accumTrans;
	/**
	 * Per-particle scale and translation, reset to identity for each particle in render.
	 */
	AffineTrans particleTrans;
	/**
	 * Copy of accumTrans taken before the particle loop, so each particle starts from the same
	 * rotation.
	 */
	AffineTrans savedTrans;

	Figure quadFigure = null;
	FigureLayout layout = null;
	Texture texture = null;
	Texture altTexture = null;
	
	public ParticleEmitter(String resourceName, MainCanvas canvas, Vector3D originPosition){
		try{
			this.resourceName = resourceName;
			textureName = new String();
			this.origin = new Vector3D(0,0,0);
			this.offset = new Vector3D(0,0,0);
			cycleLimit = -1;
			active = false;
			initialized = false;
			stopping = false;
			rewinding = false;
			// Reference comparison with string literals; it is checked before readHeader replaces
			// resourceName with a word from the script.
			if (this.resourceName == "/PositiveX.txt"|| this.resourceName == "/PositiveZ.txt"|| this.resourceName == "/NegativeZ.txt"){
				spinsPerParticle = false;
			}else{
				spinsPerParticle = true;
			}
			//Burst Timer
			burstTimer = 0;
			
			//Instance
			this.canvas = canvas;
			// Copied before loadShape because loadShape adds the origin into every start position.
			this.origin.x = originPosition.x;
			this.origin.y = originPosition.y;
			this.origin.z = originPosition.z;

			// The order matters: both methods read one stream in sequence, and readHeader closes
			// it after the last word.
			this.loadShape();
			this.readHeader();

			layout = new FigureLayout();
			// Centers projection on the canvas; the screen size is shifted left by 12, that is
			// multiplied by 4096, for setPerspective.
			layout.setCenter(canvas.getWidth() >> 1, canvas.getHeight() >> 1);
			layout.setPerspective(128, 32767, canvas.getWidth() << 12, canvas.getHeight() << 12);
			
			// pick the particle model
			if ((resourceName == "/jetScript.txt" || resourceName == "/PositiveX.txt" || resourceName== "/PositiveZ.txt" || resourceName== "/NegativeZ.txt" || resourceName =="/CrashConScript.txt")){
				doubleScale = true;
				quadFigure = new Figure("/particle.mbac");
			}else{
				doubleScale = false;
				quadFigure = new Figure("/particle_uv.mbac");
			}
			
			// resourceName now holds the first word read by readHeader, so the script file names
			// the primary texture taken from the scene at index 3; a name outside this list leaves
			// texture null.
			if (this.resourceName.equals("Forred.bmp")){
				texture = ((CrateSimulator)canvas.scenes[3]).redTexture;
			}else if (this.resourceName.equals("blarV.bmp")){
				texture = ((CrateSimulator)canvas.scenes[3]).blarVTexture;
			}else if (this.resourceName.equals("blar.bmp")){
				texture = ((CrateSimulator)canvas.scenes[3]).blarTexture;
			}else if (this.resourceName.equals("Green.bmp")){
				texture = ((CrateSimulator)canvas.scenes[3]).errorMessage;
			}else if (this.resourceName.equals("spark_red.bmp")){
				texture = ((CrateSimulator)canvas.scenes[3]).sparkTexture;
			}else if (this.resourceName.equals("purple.bmp")){
				texture = ((CrateSimulator)canvas.scenes[3]).purpleTexture;
			}
			
			//Create Second Texture
			if (this.textureName.equals("Forred.bmp")){
				altTexture = ((CrateSimulator)canvas.scenes[3]).redTexture;
			}else if (this.textureName.equals("blarV.bmp")){
				altTexture = ((CrateSimulator)canvas.scenes[3]).blarVTexture;
			}else if (this.textureName.equals("blar.bmp")){
				altTexture = ((CrateSimulator)canvas.scenes[3]).blarTexture;
			}else if (this.textureName.equals("Green.bmp")){
				altTexture = ((CrateSimulator)canvas.scenes[3]).errorMessage;
			}else if (this.textureName.equals("spark_red.bmp")){
				altTexture = ((CrateSimulator)canvas.scenes[3]).sparkTexture;
			}else if (this.textureName.equals("purple.bmp")){
				altTexture = ((CrateSimulator)canvas.scenes[3]).purpleTexture;
			}
			
			// init particles
			initParticles();
			
			// A new emitter starts finished, so render draws nothing until start or emit clears
			// the flag.
			finished = true;
			deadCount = 0;
			// matrix/trans
			tempTrans = new AffineTrans();
			tempTrans.setIdentity();
			accumTrans = new AffineTrans();
			accumTrans.setIdentity();
			particleTrans =  new AffineTrans();
			particleTrans.setIdentity();
			savedTrans = new AffineTrans();
		}catch(Exception e){
			System.out.println("Particle Emitter Const Exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads seven integers in order: radius, angle step, particle count, three axis flags and a
	 * fixed spin angle, then lays the particles on a circle around the origin.
	 */
	private void makeFountain() {
		int redius = 0;
		int angleStep = 0;
		int XrotAxis = 0;
		int YrotAxis = 0;
		int ZrotAxis = 0;
		int fixedAngle = 0; 
		int i =0;
		try{
		 redius= this.readInt();
		 angleStep= this.readInt();
		 fountainParticleCount= (short)this.readInt();
		 XrotAxis= this.readInt(); 
		 YrotAxis= this.readInt();
		 ZrotAxis= this.readInt();
		 spinAngle= this.readInt();
		}catch(Exception e){
			System.out.println("PaticleEmitter::MakeFountain problem");
			e.printStackTrace();
		}
		// If a read failed, the count keeps whatever value it had before this call.
		positions = new Vector3D[fountainParticleCount] ;
		startPositions = new Vector3D[fountainParticleCount];
		
		// The three flags pick a plane; only the x-z, x-y and y-z combinations fill the arrays,
		// and any other combination leaves every entry null.
		if(XrotAxis == 1 && YrotAxis == 0 && ZrotAxis == 1){//rotate x-z plane
			for(i = 0; i < fountainParticleCount; i++)
			{
				positions[i] = new Vector3D();
				startPositions[i] = new Vector3D();
				// angleStep * i goes straight into Math.cos and Math.sin, which take radians.
				startPositions[i].x = positions[i].x = origin.x + (int)(redius * Math.cos(angleStep * i));
				startPositions[i].y = positions[i].y =origin.y;
				startPositions[i].z = positions[i].z = origin.z + (int)(redius * Math.sin(angleStep * i));
			}
		}else if(XrotAxis == 1 && YrotAxis == 1 && ZrotAxis == 0){//rotate x-y plane
			for( i = 0; i < fountainParticleCount; i++)
			{
				positions[i] = new Vector3D();
				startPositions[i] = new Vector3D();
				startPositions[i].x = positions[i].x = origin.x + (int)(redius * Math.cos(angleStep * i));
				startPositions[i].y = positions[i].y = origin.y + (int)(redius * Math.sin(angleStep * i));
				startPositions[i].z = positions[i].z = origin.z;
			}
		}else if(XrotAxis == 0 && YrotAxis == 1 && ZrotAxis == 1){//rotate y-z plane
			for(i = 0; i < fountainParticleCount; i++)
			{
				positions[i] = new Vector3D();
				startPositions[i] = new Vector3D();
				startPositions[i].x = positions[i].x = origin.x;
				startPositions[i].y = positions[i].y = origin.y + (int)(redius * Math.sin(angleStep * i));
				startPositions[i].z = positions[i].z = origin.z + (int)(redius * Math.cos(angleStep * i));
			}
		}
	}
	
	/**
	 * Clears deadCount only after the effect has finished; lifetimes and positions are not reset
	 * here, so particles carry on from where they stopped.
	 */
	public void start(){
		if(finished){
			//Reset Particles
			deadCount = 0;	
			finished = false;
		}
		active = true;
	}
	
	public void stop(){
		active = false;
	}
	
	/**
	 * Restarts every particle from its start position and lifetime, moves the whole effect to
	 * emPos and plays it once as a burst.
	 */
	public void emit(Vector3D emPos){
        // rewinding is only true after an earlier emit, so this extra restore runs from the second
        // burst onwards.
        if(rewinding){
            for (int i = 0; i < particleCount; i++){
                lifetimes[i] = initialLifetimes[i];
				positions[i].x = startPositions[i].x;
				positions[i].y = startPositions[i].y;
				positions[i].z = startPositions[i].z;
				velocities[i].y = 22;
            }
        }
		
    	// resetParticle also resets the shared radius and cycle state, so the radius animation
    	// restarts too.
    	for (int i = 0; i < particleCount; i++){
            resetParticle(i);
    	}
		deadCount = 0;
		
    	// Offset is added in render, so moving the emitter never changes the stored particle
    	// positions.
    	offset.x = emPos.x;
    	offset.y = emPos.y;
    	offset.z = emPos.z;

    	finished = false;
    	active = true;
        // With both flags set, the first expiry in update turns the emitter off and clears
        // burstTimer.
        rewinding = true;
    	burstTimer = 5;
        stopping = true;
    }
	
    /**
     * update calls this with true once the shrinking radius drops below -400.
     */
    public void selectTexture(boolean primary){
    	if (primary){
    		quadFigure.setTexture(texture);
    	}else{   		
    		quadFigure.setTexture(altTexture);
    	}
    }
	
    /**
     * The first word names the shape (CIRCLE, CIRCLEF, CIRCLEO or FOUNTAIN) and decides how many
     * integers follow. An unknown word leaves particleCount at 0, so all arrays are empty.
     */
    private void loadShape(){	//Loads the shape of the emission into memory
	    //Open file for reading 
    	int redius = 0;
    	int angleStep= 0;
		// If the resource is missing, reader is not set, and the read that reaches the stream
		// throws; the catch below reports it.
		openResource(this.resourceName);

		shapeType = new String();
		try{
			this.shapeType = readWord();
			// A CIRCLE script gives a radius, an angle step and a particle count, and the
			// particles sit on a horizontal circle around the origin.
			if(shapeType.equals("CIRCLE"))
			{
				redius = this.readInt();
				angleStep = this.readInt();
				this.particleCount = (short)this.readInt();
				currentRadius = redius;
				initialRadius = redius;
				this.angleStep = angleStep;

				positions = new Vector3D[particleCount] ;
				startPositions = new Vector3D[particleCount] ;
				for(int i = 0; i < particleCount; i++)
				{
					positions[i] = new Vector3D();
					startPositions[i] = new Vector3D();
					startPositions[i].x = positions[i].x = (int)((redius * Math.cos(angleStep * i)) + origin.x);
					startPositions[i].y = positions[i].y = origin.y;
					startPositions[i].z = positions[i].z = (int)((redius * Math.sin(angleStep * i)) + origin.z);
				}
			}else if((shapeType.equals("CIRCLEF")) || (shapeType.equals("CIRCLEO")))
			{
				redius = this.readInt();
				angleStep = this.readInt();
				particleCount = (short)this.readInt();
				currentRadius = redius;
				initialRadius = redius;
				this.angleStep = angleStep;
				radiusStep= (short)this.readInt();
				shape = (short)this.readInt();
				cycleLimit = this.readInt();
				expanding = true;
				cycleCounter = 0;
				
				positions = new Vector3D[particleCount] ;
				startPositions = new Vector3D[particleCount];
				// shape 1 uses the x-z plane, 2 the x-y plane and 3 the y-z plane; any other value
				// leaves the arrays filled with nulls.
				if (this.shape == 1)
				{
					for(int i = 0; i < particleCount; i++)
					{
						positions[i] = new Vector3D();
						startPositions[i] = new Vector3D();
						startPositions[i].x = positions[i].x = (int)((redius * Math.cos(angleStep * i)) + origin.x);
						startPositions[i].y = positions[i].y = origin.y;
						startPositions[i].z = positions[i].z = (int)((redius * Math.sin(angleStep * i)) + origin.z);
					}
				}
				else if (shape == 2)
				{
					for(int i = 0; i < particleCount; i++)
					{
						positions[i] = new Vector3D();
						startPositions[i] = new Vector3D();
						startPositions[i].x = positions[i].x = (int)((redius * Math.cos(angleStep * i)) + origin.x);
						startPositions[i].y = positions[i].y = (int)((redius * Math.sin(angleStep * i)) + origin.y);
						startPositions[i].z = positions[i].z = origin.z;
					}
				}
				else if (shape == 3)
				{
					for(int i = 0; i < particleCount; i++)
					{
						positions[i] = new Vector3D();
						startPositions[i] = new Vector3D();
						startPositions[i].x = positions[i].x = origin.x;
						startPositions[i].y = positions[i].y = (int)((redius * Math.sin(angleStep * i)) + origin.y);
						startPositions[i].z = positions[i].z = (int)((redius * Math.cos(angleStep * i)) + origin.z);
					}
				}
			}else if(shapeType.equals("FOUNTAIN"))
			{
				// makeFountain reads the rest of the shape section and sets its own count, which
				// is copied here because every other method loops over particleCount.
				makeFountain();
				particleCount = fountainParticleCount;
			}
		}catch(Exception e){
			System.out.println("Error while reading file");
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads what follows the shape section: base life, life variance, gravity, spread and velocity
	 * range as x, y, z triples, then two texture file names. Reads after a failure are skipped, so
	 * any later field keeps its default.
	 */
	private void readHeader(){
		this.baseLife = 0;
		this.lifeVariance = 0;
		gravity = new Vector3D();
		spread = new Vector3D();
		velocityRange  = new Vector3D();
		try{
			baseLife = this.readInt();
			this.lifeVariance = this.readInt();
			this.gravity.x = this.readInt();
			this.gravity.y = this.readInt();
			this.gravity.z = this.readInt();
			this.spread.x = this.readInt();
			this.spread.y = this.readInt();
			this.spread.z = this.readInt();
			this.velocityRange.x = this.readInt();
			this.velocityRange.y = this.readInt();
			this.velocityRange.z = this.readInt();
			
			resourceName = readWord();
			textureName = readWord();
		}catch(Exception e){
			System.out.println("Error while reading script file ");
			e.printStackTrace();
		}
		try{
			// The stream is closed here even if the reads above failed, and the null marks that no
			// further reads can follow.
			if(reader != null){
				reader.close();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		reader = null;
		// Example: base life 100 and variance 20 give a range of 80 to 120, which initParticles
		// passes to randomInRange.
		this.minLife = this.baseLife - lifeVariance;
		this.maxLife = this.baseLife + lifeVariance;	
		
		initialized = true;
	}
	
    /**
     * Allocates the lifetime and motion arrays for particleCount entries and gives each particle
     * its lifetime. It always returns true; failures are only printed.
     */
    private boolean initParticles(){
    	try{
			lifetimes = new int[particleCount];
			initialLifetimes = new int[particleCount];
			
			// set texture
			try{
				quadFigure.setTexture(texture);
			}catch(Exception e){
				System.out.println(new StringBuffer().append("ParticleEmitter::Initialize() error ").append(e).toString());
			}
			
			lifetimes[0] = baseLife;
		 }catch(Exception e){
			 System.out.println(" ParticleEmitter::Initialize problem");
			 e.printStackTrace();
		 }
		 
		 // These allocations sit outside the try, so they still run if the lifetime arrays or
		 // texture setup failed.
		 velocities = new Vector3D[particleCount] ;
		 accelerations = new Vector3D[particleCount] ;
		 initialVelocities = new Vector3D[particleCount] ;

    	for(int i=0;i<particleCount;i++){
			try{	
				initParticle(i, spread, velocityRange, origin);
		
				//Set up the lifeSpan variable
				lifetimes[i] = baseLife = randomInRange(this.minLife, this.maxLife, this.baseLife);
				initialLifetimes[i] = lifetimes[i];
		    }catch(Exception e){
		    	System.out.println(new StringBuffer().append("Init Particle Emitter problem ").append(e.toString()).toString());
		    }
    	}
    	deadCount = 0;  
    	initialized = true;
    	return true;
    }
    
    /**
     * Every particle gets the same velocity, acceleration and initial velocity: fresh copies of
     * the header's velocity range and spread, so later changes to one particle do not affect the
     * others.
     */
    private void initParticle(int iIndex, Vector3D spread, Vector3D velocityRange, Vector3D origin){	//Initializes the particle
		velocities[iIndex] = new Vector3D(velocityRange);
		
		accelerations[iIndex] = new Vector3D(spread);
		
		//Set up the initial velocity
		initialVelocities[iIndex] = new Vector3D(velocityRange);
	}
    
    /**
     * Moves one particle by one frame. The method depends on the shape word: CIRCLEO adds a point
     * on the current circle to the position, CIRCLEF does the same but drives one axis by
     * velocity, and every other shape integrates all three axes.
     */
    private void updateParticle(int iParticle, boolean bLifeLeft){
        if (shapeType.equals("CIRCLEO"))
        {
            if (shape == 1)
			{
				positions[iParticle].x += (int)((currentRadius * Math.cos(angleStep * iParticle)) + origin.x);
				positions[iParticle].z += (int)((currentRadius * Math.sin(angleStep * iParticle)) + origin.z);
			}
            else if (shape == 2)
            {
				positions[iParticle].x += (int)((currentRadius * Math.cos(angleStep * iParticle)) + origin.x);
				positions[iParticle].y += (int)((currentRadius * Math.sin(angleStep * iParticle)) + origin.y);
            }
            else if (shape == 3)
            {
				positions[iParticle].y += (int)((currentRadius * Math.sin(angleStep * iParticle)) + origin.y);
                positions[iParticle].z += (int)((currentRadius * Math.cos(angleStep * iParticle)) + origin.z);
            }
        }
        else if(shapeType.equals("CIRCLEF"))
        {
			// Only the y velocity is integrated in this branch, so the z and x velocities used by
			// shapes 2 and 3 keep their initial values.
			velocities[iParticle].y = velocities[iParticle].y + accelerations[iParticle].y + gravity.y;

            if (shape == 1){
				positions[iParticle].x += (int)((currentRadius * Math.cos(angleStep * iParticle)) + origin.x);
				positions[iParticle].y += velocities[iParticle].y;    
				positions[iParticle].z += (int)((currentRadius * Math.sin(angleStep * iParticle)) + origin.z);
            }else if (shape == 2){  
				positions[iParticle].x += (int)((currentRadius * Math.cos(angleStep * iParticle)) + origin.x);
				positions[iParticle].y += (int)((currentRadius * Math.sin(angleStep * iParticle)) + origin.y);
				positions[iParticle].z += velocities[iParticle].z;
            }else if (shape == 3){    
				positions[iParticle].x  += velocities[iParticle].x;
				positions[iParticle].y += (int)((currentRadius * Math.sin(angleStep * iParticle)) + origin.y);
                positions[iParticle].z += (int)((currentRadius * Math.cos(angleStep * iParticle)) + origin.z);
            }
        }else{
			// Velocity first gains the per-particle acceleration, copied from spread, plus
			// gravity, and the position then moves by the new velocity.
			velocities[iParticle].x = velocities[iParticle].x + accelerations[iParticle].x + gravity.x;
			velocities[iParticle].y = velocities[iParticle].y + accelerations[iParticle].y + gravity.y;
			velocities[iParticle].z = velocities[iParticle].z + accelerations[iParticle].z + gravity.z;

			positions[iParticle].x += velocities[iParticle].x;
			positions[iParticle].y += velocities[iParticle].y;
			positions[iParticle].z += velocities[iParticle].z;
        }
	}

    /**
     * Returns one particle to its start position, initial velocity and initial lifetime.
     */
    private void resetParticle(int i){
        velocities[i].x = initialVelocities[i].x; 
        velocities[i].y = initialVelocities[i].y;
        velocities[i].z = initialVelocities[i].z; 
        positions[i].x = startPositions[i].x;
        positions[i].y = startPositions[i].y;
        positions[i].z = startPositions[i].z;

        // These fields are shared by all particles, so resetting any one particle also restarts
        // the radius animation for the whole effect.
        currentRadius = initialRadius;
        cycleCounter = 0;
        expanding = true;
        
        lifetimes[i] = initialLifetimes[i];
    }
	
	// render particles
	public void render(int frameCount, boolean isHost, boolean primaryScene, AffineTrans trans,
			Graphics3D g3d,	Effect3D effect3d){
		//See if the particle system is even initialized
		if (initialized == false){
			return;
		}

		if(finished){
			return;
		}
		try{
			// When active, draws each particle as its own quad. When not primaryScene, the
			// simulation is advanced first by calling update; otherwise the caller must call
			// update, which also rebuilds accumTrans.
			if (active){
				if (!primaryScene){
					this.update(frameCount);
				}
		        // accumTrans is overwritten for each particle below, so the rotation is saved once
		        // and restored after each draw.
		        savedTrans.set(accumTrans);
		        for (int i=0; i<particleCount; i++){
		                particleTrans.setIdentity();
		                
		                // In micro3d 4096 is 1.0: the host path draws at scale 1 (2 when doubled)
		                // with positions and offset divided by 8, and the other path draws at 8
		                // (16 when doubled) at full positions.
		                if(isHost){
		                	// reduced scale, positions divided by 8
		                	if(!doubleScale){
		                		particleTrans.m00 = 4096;   
			                	particleTrans.m11 = 4096;
			                	particleTrans.m22 = 4096;
		                	}else{
		                		particleTrans.m00 = 8192;   
			                	particleTrans.m11 = 8192;
			                	particleTrans.m22 = 8192;
		                	}
					// Each term is divided before the sum, so the integer division truncates the
					// particle position and the offset separately.
					particleTrans.m03 = positions[i].x/8 + offset.x/8;
                                particleTrans.m13 = positions[i].y/8 + offset.y/8;
                                particleTrans.m23 = positions[i].z/8 + offset.z/8;
				}else{
                                // full scale
                                if(!doubleScale)
                                {
                                        particleTrans.m00 = 32768;
                                        particleTrans.m11 = 32768;
                                        particleTrans.m22 = 32768;
                                }
                                else
                                {
                                        particleTrans.m00 = 65536;
                                        particleTrans.m11 = 65536;
                                        particleTrans.m22 = 65536;
                                }
					particleTrans.m03 = positions[i].x + offset.x;

					// In flat mode the particle height is dropped and every quad sits at the
					// offset height.
					if(!flat){
						particleTrans.m13 = positions[i].y + offset.y;
					}else {
						particleTrans.m13 = offset.y;
					}

					particleTrans.m23 = positions[i].z + offset.z;
				}

				// The particle's scale and translation is multiplied with the saved rotation, then
				// the caller's transform is applied on top, and the layout uses the result.
				accumTrans.mul(particleTrans, accumTrans);
				accumTrans.mul(trans, accumTrans);
				
				// render
				layout.setAffineTrans(accumTrans);
				g3d.renderFigure(quadFigure, 0, 0, layout, effect3d);

                // Restores the rotation so the next particle does not include this particle's
                // transform.
                accumTrans.set(savedTrans);
	    }
            }

	  }catch(Exception e){
		  System.out.println("Draw quad problem ");
		  e.printStackTrace();
	  }
	}
	
	/**
	 * Rebuilds the shared rotation, steps the radius animation and advances or retires each
	 * particle. It must run before render in the same frame, because render reads accumTrans.
	 */
	public void update(int frameCount){
		// update particles
      accumTrans.setIdentity();
      tempTrans.setIdentity();

      // Angles here use 4096 units per full turn, as the conversion below shows.
      if(!flat){
		   tempTrans.setRotation(new Vector3D(-4096, 0, 0), 284); //axis - angle
               accumTrans.mul(tempTrans, accumTrans);
	   }
	   
	   if(this.spinAngle != 0){
			tempTrans.setIdentity();
		    // spinAngle is in degrees: 90 gives 90 * 4096 / 360 = 1024, a quarter turn.
		    tempTrans.setRotation(new Vector3D(0, -4096, 0), (this.spinAngle % 360) * 4096/360); //axis - angle
            accumTrans.mul(tempTrans, accumTrans);
	   }

	   if (spinsPerParticle){
		   tempTrans.setIdentity();
		   // Spins by one degree per frame, a full turn every 360 frames.
		   tempTrans.setRotation(new Vector3D(0, -4096, 0), (frameCount % 360) * 4096/360);
           accumTrans.mul(tempTrans, accumTrans);
       }
	   
	   if(flat){
			tempTrans.setIdentity();
		    // -2048 units is half a turn about z.
		    tempTrans.setRotation(new Vector3D(0, 0, -4096), -2048); //axis - angle
        	accumTrans.mul(tempTrans, accumTrans);
	   }

		// With cycleLimit 30, the counter reaches 31 on the 31st update, and from then on the
		// radius only shrinks until resetParticle sets expanding again.
		cycleCounter++;
		if(cycleCounter > cycleLimit && cycleLimit > 1){
			cycleCounter = 0;
			expanding = false;
		}

		if(expanding){	//Increment radius
			currentRadius += radiusStep;
		}else{ //Decrement radius
			currentRadius -= radiusStep;
			
			// once the radius has shrunk far enough, switch texture
			if (currentRadius < -400){
				selectTexture(true);
			}
		}

	  for (int i=0; i<particleCount; i++){
    		// Example: with burstTimer 5, a particle whose lifetime is 1 keeps moving down to -4;
    		// with burstTimer 0 it stops at 0.
    		if ((lifetimes[i] + burstTimer) > 0){
    			updateParticle(i, true);
    			lifetimes[i]--;
    		}else if((lifetimes[i] + burstTimer) <= 0){
                // In burst mode the first expiry switches the emitter off, so this particle and
                // every later expired one fall through to the dead count.
                if(stopping && rewinding){
                    active = false;
                    burstTimer = 0;
                    stopping = false;
                }
    			//Lifespan exceeded, so die
    			if (active){
    				//Reset the particle
    				lifetimes[i] = initialLifetimes[i];
    				// When active, an expired particle starts again at once, so a running emitter
    				// never finishes on its own.
    				resetParticle(i); 
    			}else if(lifetimes[i] != -2){
    				deadCount++;
    				lifetimes[i] = -2;
    			}

    			// a burst without rewinding ends here
                if(stopping && !rewinding){
                    active = false;
                    burstTimer = 0;
                    stopping = false;
                }
    		}
    	}
        // Once every particle is counted, render returns early until start or emit clears
        // finished.
        if(deadCount == particleCount)
            finished = true;
	}

	/**
	 * Releases the textures and model and nulls all arrays and matrices; afterwards render and
	 * update cannot be used on this object.
	 */
	void dispose(){
		offset = null;
		texture.dispose();
		texture = null;
		altTexture.dispose();
		altTexture = null;
		layout = null;
		quadFigure.dispose();
		quadFigure= null;
		
		// clean up particles
		for (int i=0; i<particleCount; i++){
			velocities[i] = null;
			accelerations[i] = null;
			initialVelocities[i] = null;
			positions[i] = null;
			startPositions[i] = null;
		}

		velocities = null;
		accelerations = null;
		initialVelocities = null;
		positions = null;
		startPositions = null;
		lifetimes = null;
		initialLifetimes = null;
		
		resourceName = null;
		textureName = null;
		canvas = null;
		gravity = null;
		shapeType = null;
		
		resourceName = null;
		textureName = null;
		origin = null;
		velocityRange = null;
		spread = null;
		
		tempTrans = null;
		accumTrans = null;
		particleTrans = null;
		savedTrans = null;
		
		// Both calls ask for a collection; neither forces it to happen.
		Runtime.getRuntime().gc();
		System.gc();
	}
	
	/**
	 * Returns a value from min up to max - 1 that depends only on sample. A sample of 0 or a
	 * negative one is also accepted, and equal bounds return min.
	 */
	int randomInRange(int min, int max, int sample){
		  int value = min;
		  Random regen = new Random();
		  Random r  = new Random();
		  
		// the value is derived from the sample; the random draws are discarded
		  try{
			  if (max == min)
			  {
				  return min;
			  }
			  // Example: min 50, max 150, sample 100 gives diff 100, mod 18451 + 4100 = 22551, and
			  // 22551 % 100 + 50 = 101.
			  int diff = max-min;
		
			  if(sample == 0){
				  r.nextInt();
			  }else{
				  if(sample < 0){
					  sample *= -1;
				  }
				  r.nextInt(sample);
			  }
			  int mod = 18451 + 41*sample;
			  value = mod % diff;
			  value += min;
			  r = null;
			  regen = null;
			  
		  }catch(Exception e){
			  System.out.println("Problem while calculating");
			  e.printStackTrace();
		  }
		  return value;
	}
	
	
	// **************
	// * File IO **
	// **************
	private void openResource(String path){
		// A missing resource leaves reader and pushbackChar as they were, so reading afterwards
		// fails.
		InputStream in = getClass().getResourceAsStream(path);
		if(in == null){
			return;
		}
		// Clears any pushback left from an earlier stream.
		reader = new DataInputStream(in);
		pushbackChar = -2;
	}
	
	/**
	 * Returns the pushed-back character if there is one, else the next byte from the stream, with
	 * -1 at end of file.
	 */
	private int readChar() throws IOException{
        int finalChar;

        // no pushed-back character pending
        if (pushbackChar == -2){
            try{
               finalChar = reader.read();
            }catch(IOException e){
            	throw new IOException("IO Exception");
            }
        }else{
            // end of file was pushed back
            if(pushbackChar == -1){
                // End of file is not cleared once pushed back, so every later call also sees -1.
                finalChar = -1;
            }else{
            	finalChar = pushbackChar;
            	pushbackChar = -2;
            }
        }
        return finalChar;
    }
	
	/**
	 * Stops at the first non-whitespace character or end of file and pushes it back for the
	 * caller.
	 */
	public void skipWhitespace() throws IOException{
        int ch = readChar();
        while(ch != -1 && isWhitespace((char)ch))
            ch = readChar();
        unread(ch);
    }
	
	/**
	 * Parses an optional sign followed by decimal digits, for example "-12 " gives -12 and leaves
	 * the space for the next read. A sign with no digits, or end of file, throws. Values of more
	 * than ten digits wrap around as int arithmetic.
	 */
	public int readInt() throws IOException{
        int start = 1;
        int val = 0;
        int numDigits = 0;

        int ch;

        skipWhitespace();
        ch = readChar();
        // Only the sign is consumed; the character after it must start the digits.
        if(ch == '-' || ch == '+'){
            if (ch == '-')
                start = -1;
            ch = readChar();
        }else if(ch < 0){
        	throw new IOException("Missing Integer (eof reached)");
        }
        int num ;
        // A -1 from end of file becomes the char 0xFFFF, which is not a digit, so the loop also
        // ends at end of file.
        while((num = Character.digit((char)ch, 10)) != -1){
             val = val * 10 + num;
             numDigits++;
             ch = readChar();
        }
        unread(ch);
        if(numDigits == 0)
            throw new IOException("Missing Integer (digits)");
        
        return start * val;
    }
	
	/**
	 * Reads characters up to whitespace or end of file, for example the shape name or a texture
	 * file name. A word cut off by end of file is still returned, and an empty one throws.
	 */
	public String readWord() throws IOException{
		//read byte by byte
        int ch;
        StringBuffer word;
        word = new StringBuffer(64);

        skipWhitespace();
        ch = readChar();
        while(ch != -1){
        	if(isWhitespace((char)ch)){
        		unread(ch);
	    	 	return word.toString();
        	}
	    	 word.append((char)ch);
	    	 ch = readChar();
        }
        if(word.length() > 0){
            return word.toString();
        }else {
        	throw new IOException("Missing Word (eof reached)");
        }
    }

	// ********************
    // * Utility Methods
    // *********************
	
	private void unread(int c) {
        // Only one character can be pending; a second call replaces the first.
        pushbackChar = c;
    }
    
    /**
     * Only space, newline, carriage return and tab separate tokens in the script.
     */
    private boolean isWhitespace(char c) {
        return (c == ' ' || c == '\n' || c == '\r' || c == '\t');
    }

    /**
     * Changes only the height of the offset that render adds to every particle; the stored
     * positions are left as they are.
     */
    public void setOffsetY(int newOffsetY)
    {
        offset.y = newOffsetY;
    }

    
}// end of class
