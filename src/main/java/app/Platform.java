/*
 * A platform that travels along y between restPos and raisedPos, which sit 1 and 450 times unit
 * above startPos. start must run first, because it sets those points and creates the hitbox that
 * update and dispose use. Each update moves current by deltaTime toward the active end, clamps it
 * there, then moves the hitbox to current. Without looping, a trip stops at either end; with
 * looping, the platform bounces until a requested stop takes effect at the rest end.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class Platform {

    public Vector3D current;
    public Vector3D startPos;
    public Vector3D restPos;
    public Vector3D raisedPos;
    public boolean solid;

    public boolean rising;
    public boolean moving;
    public boolean looping;

    public boolean pendingStop;
    public boolean armed;

    Vehicle hitbox;
    int speed;
    short unit = 1;

    Platform()
    {
        this.current = new Vector3D(0, 0, 0);
        this.startPos = new Vector3D(0, 0, 0);
        this.raisedPos = new Vector3D(0, 0, 0);
		this.restPos = new Vector3D(0, 0, 0);
		this.solid = true;

        this.speed = 30;
        this.looping = false;
        this.rising = false;
        this.moving = false;
        this.pendingStop = false;
        this.armed = false;
    }

    public void start(Vector3D pos, boolean collidable, boolean alwaysMove, boolean triggered)
    {
        this.current.x = pos.x;
        this.current.y = pos.y;
        this.current.z = pos.z;

        this.startPos.x = pos.x;
        this.startPos.y = pos.y;
        this.startPos.z = pos.z;

        this.restPos.x = pos.x;
        this.restPos.y = pos.y + 1 * unit;
        this.restPos.z = pos.z;

        this.raisedPos.x = pos.x;
        this.raisedPos.y = pos.y + 450 * unit;
        this.raisedPos.z = pos.z;

        this.moving = triggered;
        this.solid = collidable;
		this.looping = alwaysMove;

        this.hitbox = new Vehicle(this.current, this.solid, new Vector3D(0,0,0));
        this.rising = true;

    }

    public void update(int deltaTime)
    {
        // The step equals the frame time. With start y 100 and unit 1, rest is 101 and raised is
        // 550. With deltaTime 40, a rising one-shot platform passes 540, clamps 580 to 550, and
        // stops.
        this.speed = deltaTime;

        if(!this.looping && this.moving)
        {
            if(this.rising && this.moving)
            {

                if(this.current.y < this.raisedPos.y)
                {
                    this.current.y += this.speed;
                }

                if(this.current.y >= this.raisedPos.y)
                {
                    this.current.y = this.raisedPos.y;
                    this.rising = false;
                    this.moving = false;
                }    
            }

            // This is a separate check, not an else: after reaching the top, moving is already
            // false here, so the return trip waits for requestCycle.
            if(!this.rising && this.moving)
            {

                if(this.current.y > this.restPos.y)
                {
                    this.current.y -= this.speed;
                }

                if(this.current.y <= this.restPos.y)
                {
                    this.current.y = this.restPos.y;
                    this.moving = false;
                    this.rising = true;
                }
                
            }
        }

        if(this.looping && this.moving)
        {
            if(this.rising)
            {

                if(this.current.y < this.raisedPos.y)
                {
                    this.current.y += this.speed;
                }

                if(this.current.y >= this.raisedPos.y)
                {
                    this.current.y = this.raisedPos.y;
                    this.rising = false;
                }
            }

            if(!this.rising)
            {
                if(this.current.y > this.restPos.y)
                {
                    this.current.y -= this.speed;
                }

                if(this.current.y <= this.restPos.y)
                {
                    this.current.y = this.restPos.y;
                    this.rising = true;

                    // The stop request is checked only on arrival at restPos, so the platform
                    // finishes its current cycle and stops at the bottom.
                    if(this.pendingStop)
                    {
                        this.moving = false;
                        this.pendingStop = false;
                    }
                }
            }
        }



        this.hitbox.setPosition(this.current);

    }


    
    public void requestCycle()
    {
        // One-shot mode: a moving platform reverses mid-trip, and an idle one starts toward
        // whichever end rising points at. Looping mode: the stop request is tested before moving
        // is forced true, so the first call on a still platform only starts it, and a later call
        // asks it to stop.
        if(!this.looping)
        {
            if(this.moving)
            {
                this.rising = !this.rising;
            }

            this.moving = true;
        }

        if(this.looping && this.moving)
        {
            this.pendingStop = true;
        }

        if(this.looping) this.moving = true;
    }

    public void activate()
    {
        this.looping = true;
        this.moving = true;
    }


    public void dispose()
    {
        this.current = null;
        this.startPos = null;
        this.restPos = null;
        this.raisedPos = null;
        this.hitbox.clear();
        this.hitbox = null;
    }
    
    public void setScale(boolean special)
    {
        // Both ends are recomputed from startPos, and current is left where it is. Unit 8 puts
        // raisedPos 3600 above the start.
        if(!special) this.unit = 8;
        else         this.unit = 1;

        this.restPos.x = this.startPos.x;
        this.restPos.y = this.startPos.y + 1 * unit;
        this.restPos.z = this.startPos.z;

        this.raisedPos.x = this.startPos.x;
        this.raisedPos.y = this.startPos.y + 450 * unit;
        this.raisedPos.z = this.startPos.z;
    }
}
