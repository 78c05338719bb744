/*
 * Integer motion for one body, advanced in two calls that share fields. integrate(t) runs first:
 * it turns velocity along the slope normal when onSlope, copies position into prevPosition and
 * velocity into impulse, refreshes facing, clears forces, damps impulse and applies the settle
 * nudge. applyForces(t) runs second: it adds a gravity term picked by state, airborne, heavy and
 * onSlope plus any drift, sets velocity to impulse plus force*t/32768, and moves position to
 * prevPosition plus impulse. push and setDrift feed impulse and drift between the two calls, and
 * an inactivity timer in scaleVelocity can switch the body off.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class PhysicsBody
{
	public boolean active;
	int maxSpeed;

	public final int shadowRadius = 15;
	/**
	 * state starts at 0, which matches none of these codes, so isGroundState, isDead and isFalling
	 * all return false until something sets state.
	 */
	public final int stateStanding = 3851;
	public final int stateWalking = 2974;
	public final int stateRunning = 3108;
	public final int stateFalling = 3749;
	public final int stateLanding = 3082;
	public final int stateSpinning = 3233;
	public final int stateDead = 3885;

	public float speedScale = 90.0f;
	public final int stepLimit = 1000;

	public boolean heavy = false;
	public boolean grounded = false;
	public boolean landed = false;
	public boolean canJump;
	public boolean airborne;
	public final float maxAirTime = 1000.0f;

	public float timer = 0;
	public boolean jumping = false;
	boolean wideStance;
	public boolean blocked;
	public boolean pivoting;
	public boolean moving = false;
	public int frame = 0;

	int settleCount = 0;
	Vector3D[] history;

	public int state;
	public int spare;
	public int pending;

	Vector3D facing;
	public Vector3D position;
	public Vector3D velocity;
	public Vector3D impulse;
	public Vector3D prevPosition;
	Vector3D slopeNormal;
	Vector3D force;
	Vector3D drift;

	public int startY = 0;
	boolean onSlope;
	int deltaTime;

	PhysicsBody(int gravity, Vector3D start, int speed, boolean wide, boolean jump) {
		this.active = true;
		this.deltaTime = 0;
		this.startY = 0;
		this.position = new Vector3D(0, 0, 0);
		this.velocity = new Vector3D(0, 0, 0);
		this.prevPosition = new Vector3D(0, 0, 0);
		this.impulse = new Vector3D(0, 0, 0);
		this.force = new Vector3D(0, 0, 0);
		this.drift = new Vector3D(0, 0, 0);
		// The gravity argument is kept in startY and used as the vertical force whenever the body
		// is neither in a ground state nor on a slope.
		this.startY = gravity;
		this.prevPosition.x = start.x;
		this.prevPosition.y = start.y;
		this.prevPosition.z = start.z;
		this.position.x = start.x;
		this.position.y = start.y;
		this.position.z = start.z;
		this.wideStance = wide;
		this.canJump = jump;
		this.blocked = false;
		this.history = new Vector3D[3];
		this.history[0] = new Vector3D(0, 0, 0);
		this.history[1] = new Vector3D(0, 0, 0);
		this.history[2] = new Vector3D(0, 0, 0);
		this.slopeNormal = new Vector3D(0, 0, 0);
		this.maxSpeed = speed;
		this.facing = new Vector3D(4096, 0, 0);
		this.state = 0;
	}

	void integrate(int t)
	{
		this.deltaTime = t;
		try
		{
			if (this.onSlope)
			{
				int get_speed = this.length(this.velocity);

				// unit() brings the normal to length 4096 in this library's fixed point, so the
				// >>12 makes it as long as the current speed, and 99/100 trims 1%. For example,
				// speed 300 gives a velocity of about 297 along the normal.
				this.slopeNormal.unit();

				this.slopeNormal.x = (this.slopeNormal.x * get_speed >> 12);
				this.slopeNormal.y = (this.slopeNormal.y * get_speed >> 12);
				this.slopeNormal.z = (this.slopeNormal.z * get_speed >> 12);

				this.slopeNormal.x = (this.slopeNormal.x * 99) / 100;
				this.slopeNormal.y = (this.slopeNormal.y * 99) / 100;
				this.slopeNormal.z = (this.slopeNormal.z * 99) / 100;

				this.velocity.x = this.slopeNormal.x;
				this.velocity.y = this.slopeNormal.y;
				this.velocity.z = this.slopeNormal.z;
			}
			// This comes after the slope step so that impulse picks up the redirected velocity.
			// updatePosition later moves position from prevPosition by impulse.
			this.copy(this.prevPosition, this.position);
			this.copy(this.impulse, this.velocity);
			this.updateFacing();
			this.clearForces();
			this.scaleVelocity();
			this.updateStanding();
			this.pivoting = false;
		}
		catch (Exception e1)
		{
			System.out.println("Exception in Integrate " + e1);
		}
	}

	void clearAirborne()
	{
		this.airborne = false;
	}

	void setAirborne()
	{
		this.airborne = true;
	}

	void applyForces(int t) {
		// Heavy bodies get -19360 whether airborne or not, and light bodies get -13500 airborne or
		// -14200 otherwise. force was zeroed in integrate, so this is the only gravity term for
		// the step.
		if (this.isGroundState()) {
			if (this.airborne) {
				if (!this.heavy) {
					this.addForce(new Vector3D(0, -13500, 0));
				}
				else {
					this.addForce(new Vector3D(0, -19360, 0));
				}
			}
			else if (!this.heavy) {
				this.addForce(new Vector3D(0, -14200, 0));
			}
			else {
				this.addForce(new Vector3D(0, -19360, 0));
			}
		}
		else if (this.onSlope) {
			this.addForce(new Vector3D(0, -11000, 0));
		}
		else {
			this.addForce(new Vector3D(0, this.startY, 0));
		}

		this.addForce(this.drift);
		this.applyDrift(t);
		this.updatePosition(t);
	}

	public boolean isGroundState()
	{
		// The result depends on state alone; the grounded field is shadowed by this local and
		// plays no part.
		boolean grounded = false;

		if (this.state == stateStanding
				|| this.state == stateWalking
				|| this.state == stateRunning)
		{
			grounded = true;
		}

		return grounded;
	}

	public boolean isDead()
	{
		boolean dead = false;

		if (this.state == stateDead)
		{
			dead = true;
		}

		return dead;
	}

	public boolean isFalling()
	{
		boolean falling = false;

		if (this.state == stateFalling)
		{
			falling = true;
		}

		return falling;
	}

	void addForce(Vector3D a)
	{
		this.add(this.force, this.force, a);
	}

	void add(Vector3D r, Vector3D a, Vector3D b)
	{
		// r may be the same object as a or b, because each component reads both inputs before it
		// is written.
		r.x = b.x + a.x;
		r.y = b.y + a.y;
		r.z = b.z + a.z;
	}

	void applyDrift(int deltaTime)
	{
		Vector3D deltaV = new Vector3D(0, 0, 0);

		// With force.y -8384 and deltaTime 50, -419200 >> 15 gives -13. The shift rounds toward
		// negative infinity, so a tiny negative force still yields -1.
		this.scale(deltaV, this.force, deltaTime);
		this.add(this.velocity, this.impulse, deltaV);
	}

	void clearForces()
	{
		this.zero(this.force, 0);
		this.zero(this.drift, 0);
	}

	void updatePosition(int t)
	{
		Vector3D tempVel = new Vector3D(0, 0, 0);

		// Position advances by impulse, not by the velocity just rebuilt in applyDrift, so this
		// step's forces reach the movement only after the next integrate copies velocity into
		// impulse.
		this.add(this.position, this.prevPosition, this.impulse);
	}

	void reset(Vector3D pivot)
	{
		// Puts both prevPosition and position on the pivot and restarts the inactivity timer,
		// leaving the body active with state 0.
		this.copy(this.prevPosition, pivot);
		this.setPosition(pivot);

		this.fill(this.impulse, 0);
		this.fill(this.velocity, 0);
		this.setOnSlope(false);
		this.clearForces();

		this.landed = false;
		this.resetTimer();
		this.state = 0;
		this.frame = 0;
		this.jumping = false;
		this.moving = false;
		this.grounded = false;
	}

	void fill(Vector3D r, int amount)
	{
		r.x = amount;
		r.y = amount;
		r.z = amount;
	}

	/* Fixed-point scaling: each component becomes a * scale / 32768 */
	public void scale(Vector3D output, Vector3D a, int scale)
	{
		output.x = (a.x * scale) >> 15;
		output.y = (a.y * scale) >> 15;
		output.z = (a.z * scale) >> 15;
	}

	public void copy(Vector3D output, Vector3D a)
	{
		output.x = a.x;
		output.y = a.y;
		output.z = a.z;
	}

	void scaleVelocity()
	{
		// Damping multiplies by (speedScale + k)/100 with int truncation. At speedScale 80, an
		// impulse.x of 200 becomes 170 for a grounded moving body, 164 for an airborne moving one,
		// and 174 for a light airborne standing one. Grounded standing bodies and heavy airborne
		// standing bodies keep their impulse.
		if ((!this.airborne))
		{
			if (this.state != this.stateStanding)
			{
				this.impulse.x = (this.impulse.x * ((int) ((this.speedScale) + 5))) / 100;

				if (this.grounded
						|| this.pivoting
						|| this.onSlope)
				{
					this.impulse.y = (this.impulse.y * ((int) ((this.speedScale) + 3))) / 100;
				}

				this.impulse.z = (this.impulse.z * ((int) ((this.speedScale) + 5))) / 100;
			}
			else
			{
				if (!this.heavy)
				{
				}
			}
		}
		else
		{
			if (this.state != this.stateStanding)
			{
				this.impulse.x = (this.impulse.x * ((int) ((this.speedScale) + 2))) / 100;

				if (this.wideStance)
				{
					if (this.grounded
							|| this.pivoting
							|| this.onSlope)
					{
						this.impulse.y = (this.impulse.y * ((int) ((this.speedScale) + 3))) / 100;
					}
				}
				else
				{
					this.impulse.y = (this.impulse.y * 90) / 100;
				}

				this.impulse.z = (this.impulse.z * ((int) ((this.speedScale) + 2))) / 100;
			}
			else
			{
				if (!this.heavy)
				{
					this.impulse.x = (this.impulse.x * ((int) ((this.speedScale) + 7))) / 100;

					this.impulse.y = (this.impulse.y * ((int) ((this.speedScale) + 7))) / 100;

					this.impulse.z = (this.impulse.z * ((int) ((this.speedScale) + 7))) / 100;
				}
			}
		}

		// An inactive body only ages its timer here. isFast resets the timer whenever squared
		// velocity exceeds 1000; for example, (30,10,10) gives 1100.
		if (!this.active)
		{
			this.timer = this.timer + this.deltaTime;

			return;
		}

		if (this.isFast())
		{
			this.timer = 0;

			return;
		}

		this.timer = this.timer + this.deltaTime;

		// After more than 1000 time units of slow motion, the body is switched off if it is on a
		// slope, or if it is outside a ground state with no horizontal velocity. Otherwise it
		// stays active and the timer keeps growing.
		if (this.timer > this.maxAirTime)
		{
			if (this.onSlope)
			{
				this.setActive(false);
			}
			else if (this.isGroundState() || (Math.sqrt(this.velocity.x * this.velocity.x + this.velocity.z * this.velocity.z) > 0.0D))
			{
			}
			else
			{
				this.setActive(false);
			}
		}
	}

	/* Facing direction is the horizontal part of up x velocity */
	public void updateFacing()
	{
		Vector3D up = new Vector3D(0, 0, 0);
		Vector3D facing = new Vector3D(0, 0, 0);

		// Crossing (0, 65336, 0) with velocity gives (65336*vz, 0, -65336*vx), which is
		// perpendicular to the horizontal motion. The int products wrap once a component passes
		// about 32868.
		up.y = 65336;

		facing = this.cross(up, this.velocity);
		facing.unit();

		int length = this.length(facing);

		// Zero horizontal velocity yields a zero vector, so the previous facing is kept.
		if (length != 0)
		{
			this.copy(this.facing, facing);
		}

		this.facing.y = 0;

		up = null;
		facing = null;
	}

	public Vector3D cross(Vector3D a, Vector3D b)
	{
		Vector3D c = new Vector3D(0, 0, 0);
		int _cx = a.y * b.z - a.z * b.y;
		int _cy = a.z * b.x - a.x * b.z;
		int _cz = a.x * b.y - a.y * b.x;

		c.x = _cx;
		c.y = _cy;
		c.z = _cz;

		return c;
	}

	void resetTimer()
	{
		this.active = true;
		this.timer = 0.0f;
	}

	public void setPosition(Vector3D p)
	{
		this.position.x = p.x;
		this.position.y = p.y;
		this.position.z = p.z;

		this.prevPosition.x = p.x;
		this.prevPosition.y = p.y;
		this.prevPosition.z = p.z;
	}

	public Vector3D getPosition()
	{
		return this.position;
	}

	public void setDrift(Vector3D f)
	{
		// Any drift, even a zero one, wakes an inactive body. push, by contrast, needs a nonzero
		// vector to wake it and otherwise ignores the call.
		if (!this.active)
		{
			this.resetTimer();
		}

		this.copy(this.drift, f);
	}

	Vector3D getVelocity()
	{
		return this.velocity;
	}

	void zero(Vector3D input, int scale)
	{

		input.x = 0;
		input.y = 0;
		input.z = 0;
	}

	int lengthSquared(Vector3D a)
	{
		return (int)(a.x * a.x + a.y * a.y + a.z * a.z);
	}

	public void release()
	{
		this.position = null;
		this.velocity = null;
		this.prevPosition = null;
		this.impulse = null;
		this.force = null;
		this.drift = null;

		this.history[0] = null;
		this.history[1] = null;
		this.history[2] = null;
		this.history = null;

		this.slopeNormal = null;
		this.facing = null;
	}

	public void setOnSlope(boolean v)
	{
		this.onSlope = v;
	}

	public void setNormal(Vector3D normalResultant)
	{
		this.copy(this.slopeNormal, normalResultant);
	}

	public int length(Vector3D a)
	{
		return (int)(Math.sqrt((a.x * a.x + a.y * a.y + a.z * a.z)));
	}

	public void push(Vector3D f)
	{
		if (!this.active && this.length(f) > 0)
		{
			this.resetTimer();
		}

		if (this.active)
		{
			this.add(this.impulse, this.impulse, f);
		}
	}

	public void setActive(boolean v)
	{
		this.active = v;
	}

	public boolean isActive()
	{
		return this.active;
	}

	public boolean isFast()
	{
		return this.lengthSquared(this.velocity) > 1000;
	}

	public void updateStanding()
	{
		Vector3D standForce;

		if (this.grounded)
		{
			this.landed = true;
		}

		// Once landed, while not grounded and not blocked, with |vx|+|vz| below 80, up to five
		// nudges are added. Each is 20 along the dominant horizontal axis (doubled below 40) plus
		// a third of velocity. For v=(30,0,5), the sum is 35 and the nudge is (50,0,1). Equal
		// magnitudes take the z branch, so zero velocity gets (0,0,-40).
		if ((!this.grounded)
				&& (this.landed)
				&& (!this.blocked))
		{
			if ((Math.abs(this.velocity.x)
					+ Math.abs(this.velocity.z) < 80)
					&& (this.settleCount < 5))
			{
				standForce = new Vector3D(0, 0, 0);

				int xF = 20;
				int zF = 20;

				if (Math.abs(this.velocity.x) > Math.abs(this.velocity.z))
				{
					if (this.velocity.x > 0)
					{
						xF = 20;
						zF = 0;
					}
					else
					{
						xF = -20;
						zF = 0;
					}
				}
				else
				{
					if (this.velocity.z > 0)
					{
						xF = 0;
						zF = 20;
					}
					else
					{
						xF = 0;
						zF = -20;
					}
				}

				if (Math.abs(this.velocity.x)
						+ Math.abs(this.velocity.z) < 40)
				{
					standForce.x = (this.velocity.x / 3 + xF * 2);
					standForce.z = (this.velocity.z / 3 + zF * 2);
				}
				else
				{
					standForce.x = (this.velocity.x / 3 + xF);
					standForce.z = (this.velocity.z / 3 + zF);
				}

				this.add(this.impulse, this.impulse, standForce);

				this.settleCount++;
			}
		}
		else
		{
			this.settleCount = 0;
		}
	}

	public void setSpeedScale(int newScale)
	{
		this.speedScale = newScale;
	}
}
