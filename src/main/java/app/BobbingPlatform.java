/*
 * Moves a platform vertically between two heights above its origin and keeps its collision box at
 * the platform's position. setup fixes the origin and both ends, update steps toward the current
 * end by the given speed, and trigger starts, reverses or schedules a stop. Without loop, each
 * activation travels to one end, stops there and flips the direction for the next trigger. With
 * loop, it bounces between the ends until a trigger while active makes it stop at the low end.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class BobbingPlatform {
    public Vector3D position; //current position
    public Vector3D origin;
    public Vector3D lowPoint;     
    public Vector3D highPoint;
    public boolean moving;
    public boolean goingUp;
    public boolean active;
    public boolean loop;
    public boolean pendingStop;
    CollisionBox collider;
    int speed;
    short scale = 1;
    
    BobbingPlatform() {
        this.position = new Vector3D(0,0,0);
        this.origin = new Vector3D(0,0,0);
        this.highPoint = new Vector3D(0,0,0);
        this.lowPoint = new Vector3D(0,0,0);
        this.moving = true;
        this.speed = 30;
        this.loop = false;
        this.goingUp = false;
        this.active = false;
        this.pendingStop = false;
    }
    public final void setup(Vector3D in_pos, boolean moving,  boolean loop, boolean active) {
        this.position.x = in_pos.x;
        this.position.y = in_pos.y;
        this.position.z = in_pos.z;
        this.origin.x = in_pos.x;
        this.origin.y = in_pos.y;
        this.origin.z = in_pos.z;
        this.lowPoint.x = in_pos.x;
        this.lowPoint.y = in_pos.y + (1 * scale);
        this.lowPoint.z = in_pos.z;
        this.highPoint.x = in_pos.x;
        // Both ends use the scale at setup time; setScale recomputes them from origin.
        this.highPoint.y = in_pos.y + (450 * scale);
        this.highPoint.z = in_pos.z;
        this.active = active;
        this.moving = moving;
        this.loop = loop;
        this.collider = new CollisionBox(position, this.moving, new Vector3D(0,0,0));
        goingUp = true;
    }
    public final void update(int speed) {
        this.speed = speed;
        if (loop == false && active) {
         if (goingUp && active) {
            if (this.position.y < this.highPoint.y) {
               this.position.y += this.speed;
            }
            // An overshoot is clamped, so 20 below the end at speed 30 stops exactly at highPoint.
            // Clearing active here keeps the downward block from running in the same call.
            if (this.position.y >= this.highPoint.y) {
               this.position.y = this.highPoint.y;
                this.goingUp = false;
                this.active = false;
            }
         }
         
         if (!goingUp && active) {
            if (this.position.y > this.lowPoint.y) {
               this.position.y -= this.speed;
            }
            if (this.position.y <= this.lowPoint.y) {
               this.position.y = this.lowPoint.y;
               this.active = false;
               this.goingUp= true;
            }
         }
        }
        if (loop && active) {
            if (goingUp) {
            if (this.position.y < this.highPoint.y) {
               this.position.y += this.speed;
            }
            if (this.position.y >= this.highPoint.y) {
               this.position.y = this.highPoint.y;
                this.goingUp = false;
            }
         }
         
         if (!goingUp) {
            if (this.position.y > this.lowPoint.y) {
               this.position.y -= this.speed;
            }
            // A pending stop takes effect only on reaching the low end, so a looping platform
            // always halts at lowPoint.
            if (this.position.y <= this.lowPoint.y) {
               this.position.y = this.lowPoint.y;
               goingUp= true;
               if (this.pendingStop == true) {
                 this.active = false;
                 this.pendingStop = false;
               }
            }
         } 
        }
        
     this.collider.setPosition(this.position);
    }
     /**
      * Without loop, an idle platform starts in its stored direction and a moving one reverses.
      * With loop, a trigger while active schedules a stop, and the platform is active either way.
      */
     public final void trigger() {
     if (loop == false) {
        if (active) {
          goingUp =  !goingUp;
        }
        active = true;
     }
     if (loop && active) {
      pendingStop = true;
     }
     if (loop) {
      active = true;
     }
    }
     public final void enableLoop() {
         loop = true;
         active = true;
     }
    
    public final void dispose() {
        position = null;
        origin = null;
        lowPoint = null;
        highPoint = null;
        collider.dispose();
       collider = null;
    }
     /**
      * Small scale multiplies both distances by 8: origin.y 100 gives low 108 and high 3700, while
      * large gives 101 and 550. position is not moved here.
      */
     public final void setScale(boolean large) {
      if (!large) {
       scale = 8;
      }
      else {
       scale = 1;
      }
      this.lowPoint.x = this.origin.x;
        this.lowPoint.y = this.origin.y + (1 * scale);
        this.lowPoint.z = this.origin.z;
        this.highPoint.x = this.origin.x;
        this.highPoint.y = this.origin.y + (450 * scale);
        this.highPoint.z = this.origin.z;
     }
}
