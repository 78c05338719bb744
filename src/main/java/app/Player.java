/*
 * Pairs a collision box with an ActorBody for one player, with size and handling set by the large
 * and partner flags. Each collision call tests the box against another box and lets the box
 * resolve the contact. It then feeds the box's velocity to the body as input and copies the body's
 * position and velocity back into the box.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Player {
    public boolean hasPartner = false;
    CollisionBox body;
    ActorBody actor;
    short moveState;
    boolean colliding;
    boolean large = false;
    Player() {}
    
    public final void init(Vector3D pos, boolean partner, boolean large) {
        this.large = large;
        this.moveState = 0;
        Vector3D collider;
        if (large) {
          collider = new Vector3D(70,70,70);
        }
        else {
          collider = new Vector3D(90,100,90);
        }
        hasPartner = partner;
        if (partner) {
        this.body = new CollisionBox(pos, collider, (short) 1);
        }
        else {
        this.body = new CollisionBox(pos, collider, (short) 0);
        }
        if (large) {
         actor = new ActorBody(-8384, pos, 185, true, false);
        }
        else {
         actor = new ActorBody(-8384, pos, 185, false, false);
        }
       
        // Resulting grip: large solo 88, large with partner keeps the default 90, small with
        // partner 85, small solo 80.
        if (large) {
        if (!partner) { this.actor.setGrip(88); }
        }
        else {
            if (partner) { this.actor.setGrip(85); }
            else {this.actor.setGrip(80); }
        }
       this.colliding = false;   
    }
     public final void reposition(Vector3D pos) {
        this.actor.reset(pos);
      this.actor.position.x = pos.x;
      this.actor.position.y = pos.y;
      this.actor.position.z = pos.z;
      // The box is moved too, so the next collision test starts from the new spot.
      this.body.setPosition(pos);
      this.actor.velocity.x = 0;
      this.actor.velocity.y = 0;
      this.actor.velocity.z = 0;
    }
    public final Vector3D collideAndMove(CollisionBox other, Vector3D velocity, int timestep, boolean preventStuff) {
        Vector3D dir = new Vector3D(0,0,0);
        colliding = this.body.intersects(other);
        if (colliding) {
            // Codes pair the box types: 1 both type 0, 2 both type 1, 3 mixed. They apply only
            // when this box is boxed; otherwise moveState keeps its previous value.
            if ((this.body.type == 0) && (other.type == 0) && this.body.boxed) {this.moveState = 1; }
            if ((this.body.type == 1) && (other.type == 1) && this.body.boxed) {this.moveState = 2; }
            if (((this.body.type == 1) && (other.type == 0) || ((this.body.type == 0) && (other.type == 1))) && this.body.boxed) {this.moveState = 3; }
            
            // Only a solo player with preventStuff is pushed out; all other cases resolve.
            if (preventStuff && (hasPartner == false)) {
              dir = this.body.pushOut(other, velocity);
            }
            else {
        dir = this.body.resolve(other, velocity, timestep);
            }
            
         this.actor.applyInput(this.body.velocity);
            this.syncPositions();
        }
        // Returns a zero vector when there is no contact.
        return dir;
    }
    
     public final Vector3D collide(CollisionBox other, Vector3D velocity, int timestep) {
        Vector3D dir = new Vector3D(0,0,0);
        // Unlike collideAndMove, this uses the overlaps test and always resolves.
        colliding = this.body.overlaps(other);
        if (colliding) {
            if ((this.body.type == 0) && (other.type == 0) && this.body.boxed) {this.moveState = 1; }
            if ((this.body.type == 1) && (other.type == 1) && this.body.boxed) {this.moveState = 2; }
            if (((this.body.type == 1) && (other.type == 0) || ((this.body.type == 0) && (other.type == 1))) && this.body.boxed) {this.moveState = 3; }
            
        dir = this.body.resolve(other, velocity, timestep);
            
         this.actor.applyInput(this.body.velocity);
            this.syncPositions();
        }
        return dir;
    }
    public final void syncPositions() {
        body.setPosition(actor.position);
        // Assigns the same object, so body.velocity and actor.velocity become one vector and a
        // change through either shows in both.
        body.velocity = actor.velocity;
    }
    public final void dispose() {
        // Further calls after dispose throw, because both parts are null.
        body.dispose();
        body = null;
        actor.release();
        actor = null;
    }
    
}
