/*
 * Models an axis-aligned box in integer 3D space and computes how another box, passed as body2,
 * should be pushed in response to it. Each constructor sets a position, a size and the flags that
 * one kind of box needs. The intersects methods test overlap, and the compute methods read both
 * boxes plus a caller-supplied velocity and return a fresh vector holding the push. State carries
 * over between calls: computeAvoidance stores an offset that it and computeDrift subtract to get a
 * closing speed, forward and boosting stay set for the caller, computeSpeed keeps its chosen
 * magnitude in the speed field while phase is nonzero, and some methods set body2's phase to 1
 * until resetPhase is called on it.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Every constructor and setPosition store the caller's position vector itself rather than a copy,
 * so moving that vector moves this box.
 */
public class Vehicle {
    /**
     * Every constructor replaces this initial zero vector with the caller's vector.
     */
    Vector3D position = new Vector3D(0, 0, 0);
    /**
     * The intersects methods treat each component as a half-extent, so the box spans position
     * minus size to position plus size. computeAvoidance, computeDrift and nearestSide instead
     * halve it, treating it as a full width.
     */
    Vector3D size;
    /**
     * Holds the previous push from computeAvoidance, which is subtracted from the incoming
     * velocity to get the closing speed on the next call. Only the first constructor creates it,
     * so computeAvoidance and computeDrift need an instance built that way.
     */
    Vector3D offset;

    /**
     * computeSpeed writes its chosen magnitude here, and calls made while phase is above zero
     * reuse it. computeAvoidance, computeRepulsion and computeChase declare locals of the same
     * name that hide this field.
     */
    int speed;
    /**
     * In computeSpeed, true sends the push along z and false along x. In computeRepulsion it picks
     * which axis is tested for the far case.
     */
    boolean horizontal;
    /**
     * Compared between the two boxes in computeAvoidance mode 0 and checked against 0 in mode 2.
     * Only the values 0 and 1 select tables in mode 0.
     */
    short type;
    /**
     * Set by computeAvoidance and computeDrift when the closing speed falls in their top bands.
     * Mode 0 clears it only inside a matching type branch, computeDrift clears it on every call,
     * mode 1 leaves it alone and mode 2 only ever sets it.
     */
    boolean boosting;
    /**
     * Set by computeAvoidance to true when body2 is strictly nearer the second corner of the
     * nearest side. Modes 1 and 2 use it to pick the sign of the sideways push.
     */
    boolean forward;
    boolean active;

    /**
     * Step counter shared across calls. computeSpeed picks a new speed only while this is 0 and
     * then increments it. computeAvoidance mode 2 and computeDrift set body2's copy to 1 the first
     * time body2 is high above, and resetPhase puts it back to 0.
     */
    short phase;

    /**
     * Lane direction 0 to 3 read by intersectsInLane. Each value leaves out one side from which
     * body2 does not count as a hit; any other value turns every overlap into a miss.
     */
    short direction;

    /**
     * Set by the two-flag constructor. In intersectsBoxOnSide, sideX true accepts body2 more than
     * 1000 units toward +x and false accepts it toward -x; sideZ does the same along z.
     */
    boolean sideX;
    boolean sideZ;

    boolean finished = false;

    /**
     * The given size is multiplied by 8 into a new vector, so the caller's size is left unchanged,
     * while position is kept by reference. Example: size (10, 20, 30) becomes half-extents (80,
     * 160, 240). offset starts at zero, which is the baseline computeAvoidance reads on its first
     * call.
     */
    public Vehicle(Vector3D position, Vector3D size, short type) {
        this.size = new Vector3D(0, 0, 0);
        this.offset = new Vector3D(0, 0, 0);

        this.position = position;

        this.size.x = size.x * 8;
        this.size.y = size.y * 8;
        this.size.z = size.z * 8;

        this.type = type;
        this.forward = true;
        this.active = true;
        this.horizontal = true;
        this.boosting = false;

    }

    /**
     * Fixed slab: locked makes it 3200 by 800 by 250, long along x, and unlocked makes it 250 by
     * 800 by 3200, long along z; horizontal records which. type, offset and the remaining flags
     * keep their Java defaults.
     */
    public Vehicle(Vector3D position, boolean locked) {
        phase = 0;

        if (locked) {
            this.horizontal = true;
            this.size = new Vector3D(10 * 320, 10 * 80, 250);
        }

        if (!locked) {
            this.horizontal = false;
            this.size = new Vector3D(250, 10 * 80, 10 * 320);
        }

        this.position = position;
    }

    /**
     * Scales size by 8 like the first constructor, but type stays 0 and offset is not created.
     */
    public Vehicle(Vector3D position, Vector3D size) {
        this.size = new Vector3D(0, 0, 0);

        this.size.x = size.x * 8;
        this.size.y = size.y * 8;
        this.size.z = size.z * 8;

        this.position = position;
    }

    public Vehicle(Vector3D position, short direction) {
        this.position = position;
        // Because the field is the caller's vector, raising y by 1000 also raises the vector the
        // caller passed in.
        this.position.y = this.position.y + 1000;
        size = new Vector3D(1500, 2500, 1500);

        this.direction = direction;
    }

    /**
     * The size argument is not read; a fixed size is used instead. locked swaps the 600 and 1400
     * extents so the thin side lies along z when horizontal and along x otherwise, and active
     * starts false.
     */
    public Vehicle(Vector3D position, boolean locked, Vector3D size) {

        speed = 0;
        phase = 0;

        this.size = new Vector3D(0, 0, 0);

        this.position = position;

        this.horizontal = locked;

        if (!horizontal) {
            this.size.set(600, 2400, 1400);

        }

        if (horizontal) {
            this.size.set(1400, 2400, 600);
        }

        this.active = false;

    }

    /**
     * Fixed 1200 by 300 by 1200 box whose two flags only steer intersectsBoxOnSide.
     */
    public Vehicle(Vector3D position, boolean locked, boolean locked1) {
        size = new Vector3D(1200, 300, 1200);

        this.position = position;

        this.sideX = locked;
        this.sideZ = locked1;
    }

    public boolean intersectsBox(Vehicle body2) {
        boolean hit = false;

        try {
            // For each axis, the larger of the two lower bounds must not exceed the smaller of the
            // two upper bounds. Because the test uses <=, touching faces count as a hit. Example
            // on x: this at 0 with size 100 spans -100..100 and body2 at 250 with size 150 spans
            // 100..400; max(100, -100) = 100 <= min(400, 100) = 100, so x passes.
            if (this.max(body2.getPosition().getX() - body2.getSize().getX(), position.getX() - size.getX()) <= this
                    .min(body2.getPosition().getX() + body2.getSize().getX(), position.getX() + size.getX())
                    && this.max(body2.getPosition().getY() - body2.getSize().getY(),
                            position.getY() - size.getY()) <= this.min(
                                    body2.getPosition().getY() + body2.getSize().getY(), position.getY() + size.getY())
                    && this.max(body2.getPosition().getZ() - body2.getSize().getZ(),
                            position.getZ() - size.getZ()) <= this
                                    .min(body2.getPosition().getZ() + body2.getSize().getZ(),
                                            position.getZ() + size.getZ())

            ) {
                hit = true;
            }
        }

        catch (Exception e) {
            // Any runtime failure, such as a null left by clear, is printed and reported as no
            // hit.
            System.out.println("intersect box to boxexception" + e);
            hit = false;
        }

        return hit;
    }

    /**
     * Compares centres only, ignoring size. It is a hit when the squared distance is below
     * 1,300,000, a radius just over 1140 units. Example: centres 1000 apart on x give 1,000,000, a
     * hit; 1200 apart give 1,440,000, a miss.
     */
    public boolean intersectsSphere(Vehicle body2) {

        boolean hit = false;

        try {
            int dist;

            Vector3D copy = new Vector3D(0, 0, 0);
            // This is body2's own position vector, but it is only read here.
            copy = body2.getPosition();

            int ex = 0;

            dist = ((copy.x - position.x) * (copy.x - position.x) + (copy.y - position.y) * (copy.y - position.y)
                    + (copy.z - position.z) * (copy.z - position.z));

            copy = null;

            // A sum past the int range wraps, and Math.abs then compares the magnitude of the
            // wrapped value.
            if (Math.abs(dist) >= 1300000) {

                return false;
            }

            else {
                hit = true;
            }

        }

        catch (Exception e) {
            System.out.println("intersect sphere to sphere exception" + e);
            hit = false;
        }

        return hit;
    }

    /**
     * Returns the live vector, so edits by the caller move this box.
     */
    public Vector3D getPosition() {
        return position;
    }

    public Vector3D getSize() {
        return size;
    }

    public boolean isForward() {
        return forward;
    }

    public int max(int a, int b) {
        if (a > b) {
            return a;
        } else {
            return b;
        }
    }

    public int min(int a, int b) {
        if (a < b) {
            return a;
        } else {
            return b;
        }
    }

    /**
     * Stores the given vector without copying it, like the constructors do.
     */
    public void setPosition(Vector3D position) {
        this.position = position;
    }

    public void setSize(Vector3D size) {
        this.size = size;
    }

    /**
     * Returns the push for body2 off this box's nearest side and updates offset, forward and
     * boosting for the next call. It finds the side midpoint in the x-z plane closest to body2,
     * then which end of that side body2 leans toward. It measures closing speed as velocity minus
     * the stored offset along that side's normal axis. The type argument picks one of three modes
     * with their own speed tables; in each, the returned push and the stored offset point in
     * opposite directions along the normal.
     */
    public Vector3D computeAvoidance(Vehicle body2, Vector3D velocity, int type) {

        int speed = 0;
        int speedOutput = 0;
        int distance = 0;
        int closest = 0;
        int closest1 = 0;

        // edge holds the four side midpoints and normal the matching outward axis directions;
        // edge2 receives the two corners of the chosen side.
        Vector3D[] edge = new Vector3D[4]; // edge
        Vector3D[] normal = new Vector3D[4]; // normal
        Vector3D[] edge2 = new Vector3D[2]; // edge

        Vector3D vel;

        vel = new Vector3D(0, 0, 0);

        for (int i = 0; i < 4; i++) {
            edge[i] = new Vector3D(0, 0, 0);
            normal[i] = new Vector3D(0, 0, 0);
        }

        for (int i = 0; i < 2; i++) {
            edge2[i] = new Vector3D(0, 0, 0);
        }
        // left

        edge[0].x = this.position.getX();
        edge[0].y = this.position.getY();
        // Midpoints sit half of size out from the centre. Example: position (0,0,0) with size x
        // 800 and z 400 gives midpoints (0,0,200), (400,0,0), (0,0,-200) and (-400,0,0).
        edge[0].z = this.position.getZ() + this.size.getZ() / 2;

        // Each normal has magnitude 4096 on one axis, so speed * normal / 4096 later yields
        // +speed, -speed or 0 per axis.
        normal[0].set(0, 0, 4096);

        // top

        edge[1].x = this.position.getX() + this.size.getX() / 2;
        edge[1].y = this.position.getY();
        edge[1].z = this.position.getZ();

        normal[1].set(4096, 0, 0);

        // right

        edge[2].x = this.position.getX();
        edge[2].y = this.position.getY();
        edge[2].z = this.position.getZ() - this.size.getZ() / 2;

        normal[2].set(0, 0, -4096);

        // bottom

        edge[3].x = this.position.getX() - this.size.getX() / 2;
        edge[3].y = this.position.getY();
        edge[3].z = this.position.getZ();

        normal[3].set(-4096, 0, 0);

        // y enters the distance, but every midpoint shares this box's y, so it adds the same term
        // to each side. The strict test keeps the lower index on ties. Continuing the example,
        // body2 at (100,0,300) is 20,000 from side 0 and 180,000 from side 1, so side 0 wins.
        int MD = distanceSquared(body2.getPosition(), edge[0]);
        int NearestSide = 0;

        // find the nearest side
        for (int i = 1; i < 4; i++) {
            if (MD > distanceSquared(body2.getPosition(), edge[i])) {
                MD = distanceSquared(body2.getPosition(), edge[i]);
                NearestSide = i;
            }
        }

        // Corners go round the box in one direction: side 0 from (-x,+z) to (+x,+z), side 1 from
        // (+x,+z) to (+x,-z), side 2 from (+x,-z) to (-x,-z), and side 3 from (-x,-z) to (-x,+z).
        switch (NearestSide) {
        case 0: {
            edge2[0].x = position.getX() - this.size.getX() / 2;
            edge2[0].y = position.getY();
            edge2[0].z = position.getZ() + this.size.getZ() / 2;

            edge2[1].x = position.getX() + this.size.getX() / 2;
            edge2[1].y = position.getY();
            edge2[1].z = position.getZ() + this.size.getZ() / 2;
        }
            break;

        case 1: {
            edge2[0].x = position.getX() + this.size.getX() / 2;
            edge2[0].y = position.getY();
            edge2[0].z = position.getZ() + this.size.getZ() / 2;

            edge2[1].x = position.getX() + this.size.getX() / 2;
            edge2[1].y = position.getY();
            edge2[1].z = position.getZ() - this.size.getZ() / 2;
        }
            break;

        case 2: {
            edge2[0].x = position.getX() + this.size.getX() / 2;
            edge2[0].y = position.getY();
            edge2[0].z = position.getZ() - this.size.getZ() / 2;

            edge2[1].x = position.getX() - this.size.getX() / 2;
            edge2[1].y = position.getY();
            edge2[1].z = position.getZ() - this.size.getZ() / 2;
        }
            break;

        case 3: {
            edge2[0].x = position.getX() - this.size.getX() / 2;
            edge2[0].y = position.getY();
            edge2[0].z = position.getZ() - this.size.getZ() / 2;

            edge2[1].x = position.getX() - this.size.getX() / 2;
            edge2[1].y = position.getY();
            edge2[1].z = position.getZ() + this.size.getZ() / 2;
        }
            break;

        default:
            break;

        }

        // When body2 is equally far from both corners, forward becomes false.
        if (distanceSquared(body2.getPosition(), edge2[0]) > distanceSquared(body2.getPosition(), edge2[1]))
            forward = true;
        else
            forward = false;

        int closingSpeed = 0;
        // compute closing speed

        if (NearestSide == 0 || NearestSide == 2) {

            // Sides 0 and 2 face along z, so closing speed is measured on z; sides 1 and 3 use x.
            // Example: velocity.z 120 with a stored offset.z of -30 gives 150.
            closingSpeed = Math.abs(velocity.z - offset.z);
        } else {
            closingSpeed = Math.abs(velocity.x - offset.x);
        }

        // Mode 0 has one table each for same-type boxes, type 1 meeting 0, and type 0 meeting 1.
        // Each table bands on closing speed, and the lower three bands split again on the summed x
        // and z velocity magnitudes. Any other pair of types leaves both values at 0, giving a
        // zero push and zero offset.
        switch (type) {
        case 0: {
            if (this.type == body2.type) {

                boosting = false;
                if (closingSpeed <= 50) {
                    if (Math.abs(velocity.x) + Math.abs(velocity.z) < 100) {
                        speedOutput = 40;
                        speed = 35;
                    } else {
                        speedOutput = 50;
                        speed = 50;
                    }

                } else if (closingSpeed > 50 && closingSpeed <= 80) {
                    if (Math.abs(velocity.x) + Math.abs(velocity.z) < 170) {
                        speedOutput = 45;
                        speed = 45;
                    } else {
                        speedOutput = 60;
                        speed = 50;
                    }

                } else if (closingSpeed > 80 && closingSpeed <= 120) {
                    if (Math.abs(velocity.x) + Math.abs(velocity.z) < 200) {
                        speedOutput = 55;
                        speed = 60;
                    } else {
                        speedOutput = 60;
                        speed = 70;
                    }

                } else if (closingSpeed > 120 && closingSpeed <= 150) {
                    speedOutput = 70;
                    speed = 80;
                }

                else if (closingSpeed > 150 && closingSpeed <= 200) {
                    // Example: closing speed 180 gives speed 120 and speedOutput 90, with boosting
                    // set.
                    speed = 2 * closingSpeed / 3;
                    speedOutput = closingSpeed / 2;
                    boosting = true;
                }

                else if (closingSpeed > 200) {
                    speed = 135;
                    speedOutput = closingSpeed / 2;
                    boosting = true;
                }
            }

            if (this.type == 1 && body2.type == 0) {

                boosting = false;
                if (closingSpeed <= 50) {
                    if (Math.abs(velocity.x) + Math.abs(velocity.z) < 100) {
                        speedOutput = 35;
                        speed = 35;
                    } else {
                        speedOutput = 55;
                        speed = 55;
                    }

                } else if (closingSpeed > 50 && closingSpeed <= 80) {
                    if (Math.abs(velocity.x) + Math.abs(velocity.z) < 170) {
                        speedOutput = 40;
                        speed = 45;
                    } else {
                        speedOutput = 45;
                        speed = 55;
                    }

                } else if (closingSpeed > 80 && closingSpeed <= 120) {
                    if (Math.abs(velocity.x) + Math.abs(velocity.z) < 200) {
                        speedOutput = 50;
                        speed = 65;
                    } else {
                        speedOutput = 55;
                        speed = 75;
                    }

                } else if (closingSpeed > 120 && closingSpeed <= 150) {
                    speedOutput = 60;
                    speed = 85;
                }

                else if (closingSpeed > 150 && closingSpeed <= 200) {
                    speed = 150;
                    speedOutput = 2 * closingSpeed / 5;
                    boosting = true;
                }

                else if (closingSpeed > 200) {
                    // Example: closing speed 240 gives speed 180 and speedOutput 160.
                    speed = 3 * closingSpeed / 4;
                    speedOutput = 2 * closingSpeed / 3;
                    boosting = true;
                }
            }

            if (this.type == 0 && body2.type == 1) {

                boosting = false;
                if (closingSpeed <= 50) {
                    if (Math.abs(velocity.x) + Math.abs(velocity.z) < 100) {
                        speedOutput = 45;
                        speed = 30;
                    } else {
                        speedOutput = 55;
                        speed = 45;
                    }

                } else if (closingSpeed > 50 && closingSpeed <= 80) {
                    if (Math.abs(velocity.x) + Math.abs(velocity.z) < 170) {
                        speedOutput = 50;
                        speed = 40;
                    } else {
                        speedOutput = 65;
                        speed = 45;
                    }

                } else if (closingSpeed > 80 && closingSpeed <= 120) {
                    if (Math.abs(velocity.x) + Math.abs(velocity.z) < 200) {
                        speedOutput = 60;
                        speed = 55;
                    } else {
                        speedOutput = 65;
                        speed = 65;
                    }

                } else if (closingSpeed > 120 && closingSpeed <= 150) {
                    speedOutput = 75;
                    speed = 75;
                }

                else if (closingSpeed > 150 && closingSpeed <= 200) {
                    speed = closingSpeed / 2;
                    speedOutput = 3 * closingSpeed / 4;
                    boosting = true;
                }

                else if (closingSpeed > 200) {
                    speed = 100;
                    speedOutput = 3 * closingSpeed / 4;
                    boosting = true;
                }
            }

            // The push runs along the outward normal and offset the opposite way. Example: side 1
            // with speedOutput 50 and speed 50 gives vel.x 50 and offset.x -50, with both z values
            // 0.
            vel.x = speedOutput * normal[NearestSide].x / 4096;
            vel.z = speedOutput * normal[NearestSide].z / 4096;

            offset.x = speed * (-normal[NearestSide].x) / 4096;
            offset.z = speed * (-normal[NearestSide].z) / 4096;
        }

            break;

        // Mode 1 scales both values with closing speed and never touches boosting. Example: 100
        // gives speed 50 and speedOutput 200. 130 gives speed 2*32+32 = 96 and speedOutput 390.
        // Exactly 250 and above falls to the last branch, giving 250 and 200.
        case 1: {

            if (closingSpeed <= 50) {
                speed = 13;
                speedOutput = closingSpeed + 5;
            } else if (closingSpeed > 50 && closingSpeed <= 125) {
                speed = closingSpeed / 2;
                speedOutput = closingSpeed * 2;
            }

            else if (closingSpeed > 125 && closingSpeed < 250) {
                speed = 2 * (closingSpeed / 4) + closingSpeed / 4;
                speedOutput = closingSpeed * 3;
            }

            else if (closingSpeed > 125 && closingSpeed >= 250) {

                speed = 250;
                speedOutput = 200;
            }

            vel.x = speedOutput * normal[NearestSide].x / 4096;
            vel.z = speedOutput * normal[NearestSide].z / 4096;

            offset.x = speed * (-normal[NearestSide].x) / 4096;
            offset.z = speed * (-normal[NearestSide].z) / 4096;

            // Clamping to 150 caps the sideways term below at 15 + 150/8 = 33.
            if (closingSpeed > 150) {
                closingSpeed = 150;
            }

            // Adds a sideways term along the side itself: z for x-facing sides and x for z-facing
            // ones. forward picks its sign, and offset takes the opposite sign. Example: side 1,
            // forward, closing speed 80 gives vel.z 25 and offset.z -25.
            if (normal[NearestSide].x != 0) {
                if (forward) {
                    offset.z = -(15 + closingSpeed / 8);
                    vel.z = 15 + closingSpeed / 8;
                }

                else {
                    offset.z = 15 + closingSpeed / 8;
                    vel.z = -(15 + closingSpeed / 8);
                }
            }

            else if (normal[NearestSide].z != 0) {
                if (forward) {
                    offset.x = -(15 + closingSpeed / 8);
                    vel.x = 15 + closingSpeed / 8;
                }

                else {
                    offset.x = 15 + closingSpeed / 8;
                    vel.x = -(15 + closingSpeed / 8);
                }

            }

        }

            break;

        // Mode 2 swaps roles: speed becomes the push along the normal, and the small negative
        // speedOutput, negated, is what offset keeps. speed runs higher when body2.type is not 0.
        case 2: {

            if (closingSpeed <= 50) {
                speedOutput = -10;
                if (body2.type == 0) {
                    speed = 120;

                } else {
                    speed = 150;
                }
            } else if (closingSpeed > 50 && closingSpeed <= 80) {
                speedOutput = -15;
                if (body2.type == 0) {
                    speed = 130;
                } else {
                    speed = 170;
                }

            } else if (closingSpeed > 80 && closingSpeed <= 120) {
                speedOutput = -20;
                if (body2.type == 0) {
                    speed = 150;
                } else {
                    speed = 190;
                }

            } else if (closingSpeed > 120 && closingSpeed <= 150) {
                speedOutput = -25;
                if (body2.type == 0) {
                    speed = 160;
                } else {
                    speed = 200;
                }

            }

            else if (closingSpeed > 150 && closingSpeed <= 200) {
                speedOutput = -30;
                if (body2.type == 0) {
                    speed = 170;
                } else {
                    speed = 210;
                }
                boosting = true;
            }

            else if (closingSpeed > 200) {
                speedOutput = -35;
                if (body2.type == 0) {
                    speed = 175;
                } else {
                    speed = 220;
                }
                boosting = true;
            }

            // This branch applies when body2 is more than 700 above this box's top, taken as y
            // plus half of size.y. The push then drops to 50. The first time body2.phase is 0, the
            // result also gets y equal to -1.5 times the incoming y, and body2.phase becomes 1 so
            // this fires once until resetPhase. Example: velocity.y 40 gives vel.y -60.
            if (position.getY() + this.size.getY() / 2 + 700 < body2.position.y) {
                if (body2.phase == 0) {
                    vel.y = -3 * velocity.y / 2;
                    body2.phase = 1;
                }

                speed = 50;
            }

            vel.x = speed * normal[NearestSide].x / 4096;
            vel.z = speed * normal[NearestSide].z / 4096;

            offset.x = speedOutput * (-normal[NearestSide].x) / 4096;
            offset.z = speedOutput * (-normal[NearestSide].z) / 4096;

            // Here the sideways magnitude is 10 plus one eighth of the incoming speed along the
            // normal axis, with no clamp. Example: |velocity.x| 160 on side 3 gives 30.
            if (normal[NearestSide].x != 0) {
                if (forward) {
                    offset.z = -(10 + Math.abs(velocity.x) / 8);
                    vel.z = 10 + Math.abs(velocity.x) / 8;
                }

                else {
                    offset.z = 10 + Math.abs(velocity.x) / 8;
                    vel.z = -(10 + Math.abs(velocity.x) / 8);
                }
            }

            else if (normal[NearestSide].z != 0) {
                if (forward) {
                    offset.x = -(10 + Math.abs(velocity.z) / 8);
                    vel.x = 10 + Math.abs(velocity.z) / 8;
                }

                else {
                    offset.x = 10 + Math.abs(velocity.z) / 8;
                    vel.x = -(10 + Math.abs(velocity.z) / 8);
                }

            }
        }

            break;
        }

        // clean up
        for (int i = 0; i < 4; i++) {
            edge[i] = null;
            normal[i] = null;
        }

        for (int i = 0; i < 2; i++) {
            edge2[i] = null;

        }

        // vel.y is nonzero only in mode 2's overhead case. A mode other than 0 to 2 returns zero
        // and keeps the old offset, though forward is still updated.
        return vel;

    }

    /**
     * Pushes body2 away from this box along one axis, with a magnitude from speedFromDistance
     * applied to body2's velocity on that axis. If body2 is already moving away on that axis, the
     * minimum of 25 is used instead.
     */
    public Vector3D computeRepulsion(Vehicle body2, Vector3D velocity) {

        Vector3D vel = new Vector3D(0, 0, 0);

        int distance = 0;
        int speed = 0;

        boolean fastVehicle = false;

        int dist = (distanceSquared(body2.getPosition(), this.position));

        // Far means a squared distance over 13,000,000, about 3606 units apart.
        if (Math.abs(dist) > 13000000)
            fastVehicle = true;

        // For a box that is not horizontal, a far body2 more than 3550 away in z is pushed along
        // z, and anything else is pushed along x. Horizontal boxes below swap x and z.
        if (!horizontal) {

            if (fastVehicle && Math.abs(body2.position.z - this.position.getZ()) > 3550) {
                if (this.position.getZ() > body2.position.z) {
                    if (velocity.z < 0) {
                        vel.z = -speedFromDistance(0);
                    }

                    else {
                        vel.z = -speedFromDistance(velocity.z);
                    }

                }

                if (this.position.getZ() < body2.position.z) {
                    if (velocity.z > 0) {
                        vel.z = speedFromDistance(0);
                    }

                    else {
                        vel.z = speedFromDistance(velocity.z);
                    }

                }
            }

            else {

                // The else branch also covers equal x, so a body2 level with this box is pushed
                // toward +x.
                if (this.position.getX() > body2.position.x) {
                    if (velocity.x < 0) {
                        vel.x = -speedFromDistance(0);

                    }

                    else {
                        vel.x = -speedFromDistance(velocity.x);

                    }

                }

                else {
                    if (velocity.x > 0) {
                        vel.x = speedFromDistance(0);

                    }

                    else {
                        vel.x = speedFromDistance(velocity.x);

                    }

                }

            }
        }

        if (this.horizontal) {

            if (fastVehicle && Math.abs(body2.position.x - this.position.getX()) > 3550) {
                if (this.position.getX() > body2.position.x) {
                    if (velocity.x < 0) {
                        vel.x = -speedFromDistance(0);
                    }

                    else {
                        vel.x = -speedFromDistance(velocity.x);
                    }

                }

                if (this.position.getX() < body2.position.x) {
                    if (velocity.x > 0) {
                        vel.x = speedFromDistance(0);
                    }

                    else {
                        vel.x = speedFromDistance(velocity.x);
                    }

                }

            }

            else {
                if (this.position.getZ() > body2.position.z) {
                    if (velocity.z < 0) {
                        vel.z = -speedFromDistance(0);

                    }

                    else {
                        vel.z = -speedFromDistance(velocity.z);

                    }

                }

                else if (this.position.getZ() < body2.position.z) {
                    if (velocity.z > 0) {
                        vel.z = speedFromDistance(0);

                    }

                    else {
                        vel.z = speedFromDistance(velocity.z);

                    }

                }

            }
        }
        // At most one of x and z is set, and y is always 0.
        return vel;

    }

    /**
     * Computes a push for body2 across this box. The horizontal parameter hides the field here and
     * chooses the speed table, while this.horizontal chooses the axis. vs is the planar speed; for
     * example, velocity (60,0,80) gives vs 100.
     */
    public Vector3D computeSpeed(Vehicle body2, Vector3D velocity, boolean longitudinal, boolean horizontal) {

        int speedOutput = 0;
        int distance = 0;
        int closest = 0;
        Vector3D vel;

        vel = new Vector3D(0, 0, 0);

        int vs = (int) Math.sqrt((velocity.x * velocity.x) + (velocity.z * velocity.z));

        if (!horizontal) {

            // Example: vs 90 gives 7*90/4 = 157, and vs 150 gives 150.
            if (!longitudinal) {

                if (vs <= 40) {
                    speed = 25;
                }

                else if (vs > 40 && vs <= 70) {
                    speed = 80;
                }

                else if (vs > 70 && vs <= 100) {
                    speed = 7 * vs / 4;
                }

                else if (vs > 100 && vs <= 200) {
                    speed = vs;
                }

                else if (vs > 200 && vs <= 300) {
                    speed = 5 * vs / 4;
                }

                else if (vs > 300) {
                    speed = 3 * vs / 2;
                }

            }

            else {

                // The longitudinal table is gentler: up to 200 it stays between 15 and 60, then
                // follows vs.
                if (vs <= 50) {
                    speed = 15;
                }

                else if (vs > 50 && vs <= 75) {
                    speed = 25;
                }

                else if (vs > 75 && vs <= 100) {
                    speed = 50;
                }

                else if (vs > 100 && vs <= 200) {
                    speed = 60;
                }

                else if (vs > 200 && vs <= 300) {
                    speed = vs;
                }

                else if (vs > 300) {
                    speed = vs;
                }

            }
        }

        else {
            // Speed is recomputed only while phase is 0, and phase++ makes later calls reuse the
            // stored field until resetPhase. If phase is nonzero, the first call's vs keeps
            // deciding.
            if (phase == 0) {

                if (vs <= 50) {
                    speed = 80;
                }

                else if (vs > 50 && vs <= 75) {
                    speed = 100;
                }

                else if (vs > 75 && vs <= 100) {
                    speed = 130;
                }

                else if (vs > 100 && vs <= 200) {
                    speed = 160;
                }

                else if (vs > 200 && vs <= 300) {
                    speed = 200;
                }

                else if (vs > 300) {
                    speed = 250;
                }

                phase++;
            }
        }

        int dir = 0;

        if (!this.horizontal) {
            // The base push is +speed along x. max and min of x-400 and x+400 always yield x+400
            // and x-400. Within that band the push stays +speed. Example: with speed 90, a body2
            // 500 past on +x and moving +x gets 30.
            vel.x = speed;

            if (body2.position.x >= max(this.position.x - 400, this.position.x + 400)) {
                if (velocity.x > 0) {
                    vel.x = speed / 3;
                }

                else {
                    vel.x = speed;
                }
            }

            if (body2.position.x <= min(this.position.x - 400, this.position.x + 400)) {
                if (velocity.x > 0) {
                    vel.x = -speed;
                }

                else {
                    vel.x = -speed / 3;
                }
            }

        }

        if (this.horizontal) {
            // Same rule along z for horizontal boxes.
            vel.z = speed;

            if (body2.position.z >= max(this.position.z - 400, this.position.z + 400)) {
                if (velocity.z > 0) {
                    vel.z = speed / 3;
                }

                else {
                    vel.z = speed;
                }
            }

            if (body2.position.z <= min(this.position.z - 400, this.position.z + 400)) {
                if (velocity.z > 0) {
                    vel.z = -speed;
                }

                else {
                    vel.z = -speed / 3;
                }
            }

        }

        return vel;
    }

    /**
     * Pulls body2 back toward this box on each axis where it is more than 1000 units off, using
     * speedFromDistanceWide. When body2 is moving further away, the magnitude scales with its
     * speed on that axis; otherwise it is 25. Example: body2 1500 toward +x moving +x at 150 gives
     * vel.x -150.
     */
    public Vector3D computeChase(Vehicle body2, Vector3D velocity) {

        int distance = 0;
        int speed = 0;
        Vector3D vel = new Vector3D(0, 0, 0);

        // sqrt of a square yields |velocity.x| as long as the square fits in an int.
        int vs = (int) Math.sqrt((velocity.x * velocity.x));
        int vs1 = (int) Math.sqrt((velocity.z * velocity.z));

        if (body2.position.x - this.position.x > 1000) {
            if (velocity.x > 0) {
                vel.x = -speedFromDistanceWide(vs);
            }

            else {
                vel.x = -speedFromDistanceWide(0);
            }
        }

        else if (body2.position.x - this.position.x < -1000) {
            if (velocity.x < 0) {
                vel.x = speedFromDistanceWide(vs);
            }

            else {
                vel.x = speedFromDistanceWide(0);
            }
        }

        if (body2.position.z - this.position.z > 1000) {
            if (velocity.z > 0) {
                vel.z = -speedFromDistanceWide(vs1);
            }

            else {
                vel.z = -speedFromDistanceWide(0);
            }
        }

        else if (body2.position.z - this.position.z < -1000) {
            if (velocity.z < 0) {
                vel.z = speedFromDistanceWide(vs1);
            }

            else {
                vel.z = speedFromDistanceWide(0);
            }
        }

        return vel;

    }

    /**
     * No square root is taken, so callers compare against squared thresholds. Each term overflows
     * an int once its difference exceeds 46340, and the sum can wrap sooner.
     */
    public int distanceSquared(Vector3D point1, Vector3D point2) {
        int az = 0;
        int distance = 0;
        distance = (point1.x - point2.x) * (point1.x - point2.x) + (point1.y - point2.y) * (point1.y - point2.y)
                + (point1.z - point2.z) * (point1.z - point2.z);

        return distance;

    }

    /**
     * Performs the same midpoint search as computeAvoidance without touching any state. It returns
     * 0 for the +z side, 1 for +x, 2 for -z and 3 for -x, with the lower index winning ties.
     */
    public int nearestSide(Vehicle body2) {

        Vector3D[] edge = new Vector3D[4]; // edge

        int distance = 0;
        int speed = 0;

        for (int i = 0; i < 4; i++) {
            edge[i] = new Vector3D(0, 0, 0);
        }

        // left

        edge[0].x = this.position.getX();
        edge[0].y = this.position.getY();
        edge[0].z = this.position.getZ() + this.size.getZ() / 2;

        // top

        edge[1].x = this.position.getX() + this.size.getX() / 2;
        edge[1].y = this.position.getY();
        edge[1].z = this.position.getZ();

        // right

        edge[2].x = this.position.getX();
        edge[2].y = this.position.getY();
        edge[2].z = this.position.getZ() - this.size.getZ() / 2;

        // bottom

        edge[3].x = this.position.getX() - this.size.getX() / 2;
        edge[3].y = this.position.getY();
        edge[3].z = this.position.getZ();

        int min = distanceSquared(body2.getPosition(), edge[0]);
        int nearest = 0;
        // find the nearest side
        for (int i = 1; i < 4; i++) {
            if (min > distanceSquared(body2.getPosition(), edge[i])) {
                min = distanceSquared(body2.getPosition(), edge[i]);
                nearest = i;
            }
        }

        for (int i = 0; i < 4; i++) {
            edge[i] = null;

        }

        return nearest;

    }

    /**
     * After this, the intersects methods catch the resulting NullPointerException and return
     * false, while getters return null and the compute methods throw.
     */
    public void clear() {
        position = null;

        size = null;
        offset = null;
    }

    /**
     * Lets computeSpeed pick a fresh speed. When this box is body2, it also re-arms the overhead
     * branch of computeAvoidance mode 2 and of computeDrift.
     */
    public void resetPhase() {
        phase = 0;
    }

    public boolean intersectsBoxOnSide(Vehicle body2) {
        boolean hit = false;

        try {
            // Uses the intersectsBox overlap test plus a side rule. sideX decides whether body2
            // must be more than 1000 toward +x or toward -x, sideZ does the same on z, and passing
            // either axis is enough. Example with sideX true and sideZ false: an overlapping
            // offset of (1200,0,0) hits, while (500,0,500) misses.
            if (this.max(body2.getPosition().getX() - body2.getSize().getX(), position.getX() - size.getX()) <= this
                    .min(body2.getPosition().getX() + body2.getSize().getX(), position.getX() + size.getX())
                    && this.max(body2.getPosition().getY() - body2.getSize().getY(),
                            position.getY() - size.getY()) <= this.min(
                                    body2.getPosition().getY() + body2.getSize().getY(), position.getY() + size.getY())
                    && this.max(body2.getPosition().getZ() - body2.getSize().getZ(),
                            position.getZ() - size.getZ()) <= this
                                    .min(body2.getPosition().getZ() + body2.getSize().getZ(),
                                            position.getZ() + size.getZ())

                    && ((sideX && body2.position.x - this.position.x > 1000)
                            || (!sideX && body2.position.x - this.position.x < -1000)
                            || (sideZ && body2.position.z - this.position.z > 1000)
                            || (!sideZ && body2.position.z - this.position.z < -1000))

            ) {
                hit = true;
            }
        }

        catch (Exception e) {
            System.out.println("intersect box to boxexception" + e);
            hit = false;
        }

        return hit;
    }

    /**
     * Gives body2 a downward push when it sits more than 400 below this box's y. velocity is a
     * single signed value: 100 gives ex 150 and so vel.y -150, 30 gives 25, and zero or negative
     * gives 20.
     */
    public Vector3D computeLift(Vehicle body2, int velocity) {

        int ex;

        Vector3D vel = new Vector3D(0, 0, 0);

        int vs = (int) Math.sqrt((velocity * velocity));

        if (velocity > 0) {
            if (vs <= 40) {
                ex = 25;
            }
            else {
                ex = 3 * vs / 2;
            }
        }

        else {
            ex = 20;
        }

        if (body2.position.y < this.position.y - 400) {
            vel.y = -ex;
        }

        else {
            vel.y = 0;
        }

        return vel;

    }

    public boolean intersectsInLane(Vehicle body2) {
        boolean hit = false;

        try {
            if (this.max(body2.getPosition().getX() - body2.getSize().getX(), position.getX() - size.getX()) <= this
                    .min(body2.getPosition().getX() + body2.getSize().getX(), position.getX() + size.getX())
                    && this.max(body2.getPosition().getY() - body2.getSize().getY(),
                            position.getY() - size.getY()) <= this.min(
                                    body2.getPosition().getY() + body2.getSize().getY(), position.getY() + size.getY())
                    && this.max(body2.getPosition().getZ() - body2.getSize().getZ(),
                            position.getZ() - size.getZ()) <= this
                                    .min(body2.getPosition().getZ() + body2.getSize().getZ(),
                                            position.getZ() + size.getZ())

            ) {

                // Direction 0 accepts body2 more than 1000 off toward +x, -x or -z; 1 toward -x,
                // +z or -z; 2 toward +x, -x or +z; 3 toward +x, +z or -z. An overlap within 1000
                // on every accepted side gives false.
                switch (direction) {
                case 0: {
                    if ((body2.position.x - this.position.x > 1000 || body2.position.x - this.position.x < -1000
                            || body2.position.z - this.position.z < -1000)) {
                        hit = true;
                    }
                }

                    break;

                case 1: {
                    if ((body2.position.x - this.position.x < -1000 || body2.position.z - this.position.z > 1000
                            || body2.position.z - this.position.z < -1000)) {
                        hit = true;
                    }
                }
                    break;

                case 2: {
                    if ((body2.position.x - this.position.x > 1000 || body2.position.x - this.position.x < -1000
                            || body2.position.z - this.position.z > 1000)) {
                        hit = true;
                    }
                }
                    break;

                case 3: {
                    if ((body2.position.x - this.position.x > 1000 || body2.position.z - this.position.z > 1000
                            || body2.position.z - this.position.z < -1000)) {
                        hit = true;
                    }
                }
                    break;
                }
            }
        }

        catch (Exception e) {
            // Failures are printed and treated as no hit, as in intersectsBox.
            System.out.println("intersect box to boxexception" + e);
            hit = false;
        }
        return hit;
    }

    /**
     * Maps a signed speed to a push magnitude by its absolute value. Up to 40 gives 25 and up to
     * 70 gives 80; after that it scales linearly up to 300, and anything above gives a flat 450.
     * Examples: 80 gives 140, 150 gives 187, and 300 gives 375, just below the jump to 450.
     */
    public int speedFromDistance(int dist) {
        int speedOut = 0;
        int absDist = Math.abs(dist);
        if (absDist <= 40) {
            speedOut = 25;
        }

        else if (absDist > 40 && absDist <= 70) {
            speedOut = 80;
        } else if (absDist > 70 && absDist <= 100) {
            speedOut = 7 * absDist / 4;
        }

        else if (absDist > 100 && absDist <= 200) {
            speedOut = 5 * absDist / 4;
        }

        else if (absDist > 200 && absDist <= 300) {
            speedOut = 5 * absDist / 4;
        }

        else if (absDist > 300) {
            speedOut = 450;
        }

        return speedOut;
    }

    /**
     * Matches speedFromDistance up to 100, then grows 1:1 up to 200, by 5/4 up to 300, and by 3/2
     * above with no cap. Examples: 150 gives 150 and 400 gives 600.
     */
    public int speedFromDistanceWide(int dist) {
        int speedOut = 0;
        int absDist = Math.abs(dist);
        if (absDist <= 40) {
            speedOut = 25;
        }

        else if (absDist > 40 && absDist <= 70) {
            speedOut = 80;
        } else if (absDist > 70 && absDist <= 100) {
            speedOut = 7 * absDist / 4;
        }

        else if (absDist > 100 && absDist <= 200) {
            speedOut = absDist;
        }

        else if (absDist > 200 && absDist <= 300) {
            speedOut = 5 * absDist / 4;
        }

        else if (absDist > 300) {
            speedOut = 3 * absDist / 2;
        }

        return speedOut;
    }

    /**
     * Uses the same nearest-side search and closing speed as computeAvoidance and returns a push
     * along that side's outward normal only. It reads offset but never writes it and leaves
     * forward alone. Example: closing speed 200 gives 4*200/3 = 266 with boosting set.
     */
    public Vector3D computeDrift(Vehicle body2, Vector3D velocity) {

        Vector3D[] edge = new Vector3D[4]; // edge
        Vector3D[] normal = new Vector3D[4]; // normal

        Vector3D vel = new Vector3D(0, 0, 0);

        for (int i = 0; i < 4; i++) {
            edge[i] = new Vector3D(0, 0, 0);
            normal[i] = new Vector3D(0, 0, 0);
        }

        int speed = 0;
        int speedOutput = 0;
        int distance = 0;
        int closest = 0;
        int closest1 = 0;
        // left

        edge[0].x = this.position.getX();
        edge[0].y = this.position.getY();
        edge[0].z = this.position.getZ() + this.size.getZ() / 2;

        normal[0].set(0, 0, 4096);

        // top

        edge[1].x = this.position.getX() + this.size.getX() / 2;
        edge[1].y = this.position.getY();
        edge[1].z = this.position.getZ();

        normal[1].set(4096, 0, 0);

        // right

        edge[2].x = this.position.getX();
        edge[2].y = this.position.getY();
        edge[2].z = this.position.getZ() - this.size.getZ() / 2;

        normal[2].set(0, 0, -4096);

        // bottom

        edge[3].x = this.position.getX() - this.size.getX() / 2;
        edge[3].y = this.position.getY();
        edge[3].z = this.position.getZ();

        normal[3].set(-4096, 0, 0);

        int MD = distanceSquared(body2.getPosition(), edge[0]);
        int NearestSide = 0;
        // find the nearest side
        for (int i = 1; i < 4; i++) {
            if (MD > distanceSquared(body2.getPosition(), edge[i])) {
                MD = distanceSquared(body2.getPosition(), edge[i]);
                NearestSide = i;
            }

        }

        int i = NearestSide;
        int closingSpeed = 0;

        // compute closing speed
        if (NearestSide == 0 || i == 2) {

            closingSpeed = Math.abs(velocity.z - offset.z);
        } else {
            closingSpeed = Math.abs(velocity.x - offset.x);
        }

        boosting = false;
        if (closingSpeed <= 50) {
            speedOutput = 55;
        }

        else if (closingSpeed > 50 && closingSpeed <= 80) {
            speedOutput = 65;
        } else if (closingSpeed > 80 && closingSpeed <= 120) {
            speedOutput = 65;
        }

        else if (closingSpeed > 120 && closingSpeed <= 150) {
            speedOutput = 75;
        }

        else if (closingSpeed > 150 && closingSpeed <= 300) {
            speedOutput = 4 * closingSpeed / 3;
            boosting = true;
        }

        else if (closingSpeed > 300) {
            speedOutput = 5 * closingSpeed / 4;
            boosting = true;
        }

        // Same overhead rule as mode 2 of computeAvoidance, except the push drops to 30.
        if (position.getY() + this.size.getY() / 2 + 700 < body2.position.y) {
            if (body2.phase == 0) {
                vel.y = -3 * velocity.y / 2;
                body2.phase = 1;
            }

            speedOutput = 30;
        }

        // There is no sideways term here, and vel.y is set only by the overhead branch above.
        vel.x = speedOutput * normal[i].x / 4096;
        vel.z = speedOutput * normal[i].z / 4096;

        return vel;

    }
}
