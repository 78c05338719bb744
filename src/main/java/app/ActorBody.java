/*
 * Simulates one moving body with integer fixed-point vectors and advances it in two calls per
 * step. integrate saves position as prevPosition, copies velocity into the acceleration working
 * vector, clears forces, and then damps and nudges that vector. applyForces then adds a
 * state-dependent downward force plus the external force, sets velocity from the working vector
 * and that force, and moves position to prevPosition plus the working vector. setForce and
 * applyInput belong between the two calls, because integrate zeroes force and rewrites
 * acceleration. An active flag and the airTime counter let a slow body go idle, and new force or
 * input wakes it again.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class ActorBody {
    
    public int gravity;
     public Vector3D position; //current position
     public Vector3D velocity; //current velocity
     public Vector3D prevPosition; //prev position
     /**
      * Working vector: integrate sets it to velocity, friction scales it, nudges and input add to
      * it, and updatePosition adds it to prevPosition, so it acts as the step's displacement.
      */
     public Vector3D acceleration;
     Vector3D netForce;
     Vector3D force;
     public boolean sliding;
     /**
      * Step last passed to integrate; applyFriction adds it to airTime.
      */
     int timeStep;
     int drag;
     public boolean landed;
     boolean airborne;
     Vector3D[] history;
     public boolean heavy = false;
     public float airTime;
     public boolean active;
     public int state;
     public boolean braking;
     public boolean reversing;
     public int extraA;
     public int extraB;
     /**
      * Recomputed from velocity on each integrate; starts as (4096,0,0).
      */
     Vector3D upVector;
     public int counter;
     /**
      * Only its direction matters, because integrate normalises it and rescales it to the current
      * speed.
      */
     Vector3D spin;
     public boolean moved;
     public float grip;
     public boolean boosting;
     boolean twoWheel;
     public boolean paused;
     public boolean fastMode;
     int bounceCount;
    
    
    /**
     * Position components are copied into new vectors, so later changes to the caller's vector do
     * not move the body. height is stored as drag, and grip starts at 90 until setGrip is called.
     */
    ActorBody(int gravity, Vector3D position, int height, boolean twoWheel, boolean fastMode){
        this.sliding = false;
        this.landed = false;
        this.airTime = 0.0f;
        this.braking = false;
        this.reversing = false;
        this.bounceCount = 0;
        this.counter = 0;
        this.grip = 90.0f;
         this.gravity = 0;
         velocity = new Vector3D(0,0,0);
         
         acceleration = new Vector3D(0,0,0);
         netForce = new Vector3D(0,0,0);
         force = new Vector3D(0,0,0);
         this.gravity = gravity;
         prevPosition = new Vector3D(position.x,position.y,position.z);
         this.position = new Vector3D(position.x,position.y,position.z);
     this.twoWheel = twoWheel;
         this.fastMode = fastMode;
         paused = false;
         history = new Vector3D[3];
         history[0] = new Vector3D(0,0,0);
         history[1] = new Vector3D(0,0,0);
         history[2] = new Vector3D(0,0,0);
         spin = new  Vector3D(0,0,0);
         drag = height;
         airborne = false;
         upVector = new Vector3D(4096,0,0);
         state = 0;
         active = true;
         timeStep = 0;
    }

     final void integrate(int step) {
         timeStep = step;
         try{
             // Example: speed 500 with spin along x gives (500,0,0) after the shift by 12, since
             // unit() yields length 4096, then 495 after the 99/100 damping, and velocity is
             // replaced by it.
             if (airborne) {
                 // keep the speed but follow the spin direction, slightly damped
                 int velMag = length(velocity);
                 spin.unit();
                 spin.x = (spin.x * velMag) >> 12;
                 spin.y = (spin.y * velMag) >> 12;
                 spin.z = (spin.z * velMag) >> 12;
                 
             spin.x = (spin.x * 99) / 100;
                 spin.y = (spin.y * 99) / 100;
                 spin.z = (spin.z * 99) / 100;
                 velocity.x = spin.x;
                 velocity.y = spin.y;
                 velocity.z = spin.z;
             }
             // updatePosition later rebuilds position from this saved copy, so any change to
             // position between integrate and applyForces is overwritten.
             copy(prevPosition, position);
            copy(acceleration, velocity);
       
             updateUpVector();
            // Also zeroes force, so a force set before integrate is lost; setForce must follow
            // this call.
            clearForces();
             
            applyFriction();
	  
          // Runs after friction, so its push is not damped in this step.
          nudgeIfStuck();
            // Anything that sets moved to true affects only the y damping of the next integrate.
            moved = false;
         }
         catch (Exception e) {
             System.out.println("Exception in Integrate " + e);
         }
    }
     final void clearBoost() {
         boosting = false;
     }
     final void setBoost() {
         boosting = true;
     }
    /**
     * Exactly one downward force is added per call; only the grounded, non-heavy case uses the
     * gravity field (Player passes -8384). netForce accumulates until the next integrate, so a
     * second call without integrate doubles it.
     */
    final void applyForces(int step) {
      if (isHeavy()) {
        if (!boosting) {
          if (!heavy) {
            addForce(new Vector3D(0, - 14200, 0));
          }
          else {
              addForce(new Vector3D(0, - 19360, 0));
          }
        }
        else {
            if (!heavy) {
                addForce(new Vector3D(0, - 10000, 0));
          }
          else {
              addForce(new Vector3D(0, - 19360, 0));
          }
        }
      }
      else {
        if (airborne) {
            addForce(new Vector3D(0, - 11000, 0));
        }
        else {
                addForce(new Vector3D(0, this.gravity, 0)); 
        }
      }
      
         addForce(force);
    computeVelocity(step);
         // Position moves by the damped working vector, not by the new velocity, so this step's
         // force only reaches position on the next step.
         updatePosition();
    }
     public final boolean isHeavy() {
        boolean result = false;
        if (state == 3851 || state == 2974 || state == 3108 ) {
            result = true;
        }
        return result;
    }
      public final boolean isDrifting() {
        boolean result = false;
        if (state == 3885) {
            result = true;
        }
        return result;
    }
      public final boolean isJumping() {
        boolean result = false;
        if (state == 3749) {
            result = true;
        }
        return result;
    }
   
    private void addForce(Vector3D v) {
        add(netForce, netForce, v);
    }
    
    static void add(Vector3D target, Vector3D x, Vector3D y) {
        target.x = x.x + y.x;
        target.y = x.y + y.y;
        target.z = x.z + y.z;
    }
    /**
     * Example: netForce.y -8384 with step 16 gives -134144 >> 15 = -5, because the arithmetic
     * shift rounds toward negative infinity; the result is added to the damped working vector.
     */
    private void computeVelocity(int step) {
        Vector3D acceleration;
        scale(acceleration = new Vector3D(0,0,0), netForce, step);
        add(this.velocity, this.acceleration, acceleration);
    }
    
    /**
     * Reset the accumulated forces to zero.
     */
    private void clearForces() {
         zero(netForce);
         zero(force);
    }
    
    /**
     * Update position from the previous position and the damped velocity.
     */
    private void updatePosition() {
        final Vector3D tmp = new Vector3D(0,0,0);
        add(position, prevPosition, acceleration);
    }
    
    
    /**
     * Put the body at the given position, at rest, and clear its state.
     */
    final void reset(Vector3D pos) {
          copy(prevPosition, pos);
        setPosition(pos);
        fill(acceleration, 0);
        fill(velocity, 0);
        setAirborne(false);
        clearForces();
        landed = false;
        // Also marks the body active again; upVector, spin, grip and bounceCount keep their
        // values.
        resetAirTime();
        state = 0;
        counter = 0;
        braking = false;
        reversing = false;
        this.sliding = false;
    }
    
    /**
     * Set all components to the same scalar value.
     */
    static void fill(Vector3D target, int value) {
        target.x = value;
        target.y = value;
        target.z = value;
    }
    
     /**
      * The shift by 15 divides by 32768 rounding down; each product must fit in an int.
      */
     public static void scale(Vector3D v, Vector3D u, int t) {
        v.x = (u.x * t) >> 15;
        v.y = (u.y * t) >> 15;
        v.z = (u.z * t) >> 15;
    }
     
     public static void copy(Vector3D target, Vector3D value) {
        target.x = value.x;
        target.y = value.y;
        target.z = value.z;
    }
     /**
      * Percentages use grip truncated to int. With grip 90 and no boost, x and z keep 95%, so 200
      * becomes 190, and y keeps 93% only while sliding, moved or airborne. State 3851 gets no
      * damping unless boosting with heavy false, which uses grip+7.
      */
     private void applyFriction() {
         if (boosting) {
         if (state != 3851) {
            acceleration.x = (acceleration.x * (int)(grip + 3)) / 100;
            if (twoWheel) {
                if (sliding || moved || airborne) {
                    acceleration.y = (acceleration.y * (int)(grip + 3)) / 100;
                }
            }
            else {
                acceleration.y = (acceleration.y * 90) / 100;
            }
            
            acceleration.z = (acceleration.z * (int)(grip + 3)) / 100;
            
    }
    else {
        if (!heavy) {
            acceleration.x = (acceleration.x * (int)(grip + 7)) / 100;
            acceleration.y = (acceleration.y * (int)(grip + 7)) / 100;
            acceleration.z = (acceleration.z * (int)(grip + 7)) / 100;
    }
    }
         }
         else {
         if (state != 3851) {
            acceleration.x = (acceleration.x * (int)(grip + 5)) / 100;
            if (sliding || moved || airborne) {
                acceleration.y = (acceleration.y * (int)(grip + 3)) / 100;
            }
            acceleration.z = (acceleration.z * (int)(grip + 5)) / 100;
    }
         }
         if (!active) {
         this.airTime += this.timeStep;   
         }
         else {
         // isFast is true only when the squared speed exceeds 1000, about 31.6 units, and then the
         // idle timer restarts.
         if (isFast()) {
             airTime = 0;
         }
         else {
         airTime += this.timeStep;
         // deactivate after a second without horizontal movement
         if (airTime > 1000.0F) {
            if (airborne) {
              active = false;
            }
            else {
                // Bodies in a heavy state never go idle on the ground; any nonzero horizontal
                // velocity component keeps a body active.
                if (!isHeavy()) {
                    double velTest = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
                    
                    if (!(velTest > 0)) {
                 active = false;
                    }
                }
            }
         }
    }
    }
    }
    
    /**
     * Set upVector to the cross product of a vertical vector and the
     * velocity, flattened onto the horizontal plane.
     */
    private void updateUpVector() {
       final Vector3D up = new Vector3D(0, 0, 0);
       Vector3D tmp;
       up.y = 65336;
            tmp = cross(up, velocity);
            tmp.unit();
            // The vertical vector has no x or z, so the cross product's y is already 0; a
            // zero-length result leaves the previous upVector in place.
            if (length(tmp) != 0) {
                copy(upVector, tmp);
            }
      upVector.y = 0;
    
    }
    
    private static Vector3D cross(Vector3D u, Vector3D v) {
        final Vector3D result = new Vector3D(0 , 0 , 0);

        result.x = (u.y * v.z) - (u.z * v.y);
        result.y = -((u.x * v.z) - (u.z * v.x));
        result.z = (u.x * v.y) - (u.y * v.x);
        
        return result;
    }
    
     /**
      * setForce, applyInput and reset use this to wake an idle body.
      */
     final void resetAirTime() {
        this.active = true;
        this.airTime = 0;
    }
    
    /**
     * Set the current and previous position. 
     */
    public final void setPosition(Vector3D position) {
        this.position.x = position.x;
        this.position.y = position.y;
        this.position.z = position.z;
        this.prevPosition.x = position.x;
        this.prevPosition.y = position.y;
        this.prevPosition.z = position.z;
    }
    
    /**
     * Set the external force, waking the body if it is inactive.
     */
    public final void setForce(Vector3D Force) {
         if (!active) { resetAirTime(); }
     copy(force, Force);
    }
    
    /**
     * Zero out a vector.
     */
    private static void zero(Vector3D u) {
        u.x = 0;
        u.y = 0;
        u.z = 0;
    }
    
    
    /**
     * Compute the squared length of a vector.
     */
    private static int lengthSquared(Vector3D v) {
        return (v.x * v.x + v.y * v.y + v.z * v.z);
    }
     /**
      * Every vector field is null afterwards, so any further use of the body throws.
      */
     public final void release() {
        position = null;
        velocity = null;
      prevPosition = null;
      acceleration = null;
      netForce = null;
      force = null;
         history[0] = null;
         history[1] = null;
         history[2] = null;
        history = null;
         spin = null;
         upVector = null;
    }
     public final void setAirborne(boolean Tf) {
         airborne = Tf;
     }
     public final void setSpin(Vector3D Spin) {
         copy(spin, Spin);
     }
     private static int length(Vector3D v) {
        return (int) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
    }
   
     /**
      * Input is added to the working vector, so it moves position in the next applyForces. Nonzero
      * input wakes an idle body first; zero input never does.
      */
     public final void applyInput(Vector3D inp) {
         if (!active && length(inp) > 0) {
             resetAirTime();
         }
        if (active) {
        add(acceleration, acceleration, inp);
        }
     }
    
     
     
    private boolean isFast(){
        if(lengthSquared(velocity) > 1000){
            return true;
        }
        
        else
            return false;
    }
   
     public final void setGrip(int setGrip) {
         grip = setGrip;
     }
    /**
     * Only when landed, not sliding and not paused, with |vx|+|vz| below 80, a push along the
     * dominant horizontal axis is added. Ties go to z, and each frame that fails the test resets
     * bounceCount, which caps the run at five nudges.
     */
    private void nudgeIfStuck() {
        if (sliding)
            landed = true;
        if (!sliding && landed && !paused) {
        if ((Math.abs(velocity.x) + Math.abs(velocity.z)) < 80 && bounceCount < 5) {
          Vector3D bounce = new Vector3D(0, 0, 0);
              int impX = 20;
              int impZ =  20;
          if (Math.abs(velocity.x) > Math.abs(velocity.z)) {
            if (velocity.x > (int)0) {
              impZ = 0;
            }
            else {
                impX = -20;
                impZ = 0;
            }
          }
          else {
            if (velocity.z > (int)0) {
              impX = 0;
            }
            else {
                impX = 0;
                impZ = -20;
            }
          }
              // Example: velocity (30,_,-10) picks +x, and since the sum 40 is not below 40 the
              // bounce is (10+20, -3): Java's -10/3 is -3. Zero velocity takes the z branch and,
              // being below 40, gives bounce.z -40.
              if ((Math.abs(velocity.x) + Math.abs(velocity.z)) < 40) {
           bounce.x = velocity.x / 3 + 2 * impX;
           bounce.z = velocity.z / 3 + 2 * impZ;
          }
          else{
              bounce.x = velocity.x / 3 + impX;
           bounce.z = velocity.z / 3 + impZ;
          }
          add(acceleration, acceleration, bounce);
          bounceCount ++;
          
        }
        }
        else
            bounceCount = 0;
    }
    
}
