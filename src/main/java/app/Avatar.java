/*
 * Avatar couples a Vehicle collision shape with a PhysicsBody placed at the same pivot. spawn must
 * run first, because it creates both objects that every other method uses. On a hit, each
 * collision test against another Vehicle does four things: it records a state code from the two
 * shape types, takes an impulse from the hitbox, pushes the body by hitbox.offset, and then copies
 * the body's position and velocity back into the hitbox. After dispose, any other call fails on a
 * null reference.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class Avatar {
	    
	    Vehicle hitbox; 
	    public boolean wide = false;
	    PhysicsBody body;
	    /**
	     * Set to 0 by spawn. A hit while the hitbox is boosting sets 1 when both types are 0, 2
	     * when both are 1, and 3 when they are mixed. Nothing here sets it back.
	     */
	    short stateCode;



	    boolean contact;
	    boolean small = false;

	    Avatar()
	    {

	    }
	    
	    public void spawn(Vector3D spawnPivot, boolean isWide, boolean isInvisible)
	    {

	        this.small = isInvisible;
	      
	        this.stateCode = 0;
	        
	        Vector3D vOffset;
	        
	        if(this.small) vOffset = new Vector3D(70 , 70, 70);
	        else           vOffset = new Vector3D(90, 100, 90);
	       
	        wide = isWide;

	        if(wide)
	        {
	            // The third argument is 1 for wide avatars and 0 otherwise, the same two codes
	            // that collide and collideSwept compare hitbox.type against.
	            this.hitbox = new Vehicle(spawnPivot, vOffset, (short) 1);
	        }
	        else this.hitbox = new Vehicle(spawnPivot, vOffset, (short) 0);
	
	        if(isInvisible)
	        {
	            // Both variants get startY -8384 and maxSpeed 185. The fourth argument is
	            // isInvisible, which PhysicsBody stores as wideStance.
	            this.body = new PhysicsBody(-8384, spawnPivot, 185, true, false);
	        }
	        else this.body = new PhysicsBody(-8384, spawnPivot, 185, false, false);
	        	

	       
	      
	        // The small, wide case makes no call and keeps PhysicsBody's default of 90, so the
	        // scale is 88, 90, 85 or 80. At 80, a moving grounded body keeps 85% of its impulse
	        // each step.
	        if(isInvisible)
	        {
	            if(!isWide) this.body.setSpeedScale(88);
	        }
	        else
	        {
	            if(isWide) this.body.setSpeedScale(85);
	            else this.body.setSpeedScale(80);
	        }
	         
	        contact = false;
	        
	     
	        vOffset = null;
	    }

	    public void setWide(boolean wide)
	    {
	        this.wide = wide;
	    }

	    public void moveTo(Vector3D spawnPosition)
	    {
	    	// reset also clears impulse, forces, landing flags and state. The hitbox is moved to
	    	// the same point so the next collision test starts from the new spot.
	    	this.body.reset(spawnPosition);
	        this.body.position.x = spawnPosition.x;
	        this.body.position.y = spawnPosition.y;
	        this.body.position.z = spawnPosition.z;
	        this.hitbox.setPosition(spawnPosition);

	        this.body.velocity.x = 0;
	        this.body.velocity.y = 0;
	        this.body.velocity.z = 0;
	      
	    }

	    /**
	     * This is the box-test variant. When slowState is set and the avatar is not wide, the
	     * impulse comes from computeDrift; otherwise it comes from computeAvoidance. It returns a
	     * zero vector when there is no contact.
	     */
	    public Vector3D collideSwept(Vehicle m2, Vector3D velocity, int deltaTime, boolean slowState) {
	           
	            Vector3D collisionImpulse = new Vector3D(0, 0, 0);
	          
	          	contact = this.hitbox.intersectsBox(m2);

	            if(contact)
	            {
	               
	                if(this.hitbox.type == 0
	                && m2.type == 0
	                && this.hitbox.boosting)
	                {
	                    this.stateCode = 1;
	                }

	                if(this.hitbox.type == 1
	                && m2.type == 1
	                && this.hitbox.boosting)
	                {
	                    this.stateCode = 2;
	                }

	                if(((this.hitbox.type == 1
	                && m2.type == 0)
	                || (this.hitbox.type == 0
	                && m2.type == 1))
	                && this.hitbox.boosting)
	                {
	                    this.stateCode = 3;
	                }

	                if(slowState
	                && (!this.wide))
	                {
	                    collisionImpulse = this.hitbox.computeDrift(m2, velocity);
	                }
	                else collisionImpulse = this.hitbox.computeAvoidance(m2, velocity, deltaTime);
	              
	                this.body.push(this.hitbox.offset);
	                this.sync();
	            }
	            
	            return collisionImpulse;
	    }
	    
	  
	    public Vector3D collide(Vehicle m2, Vector3D velocity, int deltaTime)
	    {  
	   
	        Vector3D collisionImpulse = new Vector3D(0, 0, 0);
	        
	    	contact = this.hitbox.intersectsSphere(m2);
	       
	  
	        if(contact)
	        {
	            if(this.hitbox.type == 0
	            && m2.type == 0
	            && this.hitbox.boosting)
	            {
	                this.stateCode = 1;
	            }

	            if(this.hitbox.type == 1
	            && m2.type == 1
	            && this.hitbox.boosting)
	            {
	                this.stateCode = 2;
	            }

	            if(((this.hitbox.type == 1
	            && m2.type == 0)
	            || (this.hitbox.type == 0
	            && m2.type == 1))
	            && this.hitbox.boosting)
	            {
	                this.stateCode = 3;
	            } 

	            collisionImpulse = this.hitbox.computeAvoidance(m2, velocity, deltaTime);
	            this.body.push(this.hitbox.offset);
	            this.sync();
	        }

	        return collisionImpulse;
	    }

	    public void sync() {

	        this.hitbox.setPosition(this.body.position);
	        // This assigns the velocity object itself, not a copy, so hitbox.offset and
	        // body.velocity stay one object until something reassigns offset.
	        this.hitbox.offset = this.body.velocity;

	    }
	    public void dispose()
	    {
	        /* Clear out the Avatar */
	        this.hitbox.clear();
	        this.hitbox = null;
	        this.body.release();
	        this.body = null;
	    }
}
