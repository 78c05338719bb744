/*
 * Groups per-object flags, int arrays, a position and a type; every flag starts false, the arrays
 * and position start null, and type starts at 0.
 */
package template;

import com.mascotcapsule.micro3d.v3.Vector3D;

public class ObjectState
{
    public boolean dirty;
    public boolean selected;
    public boolean enabled;
    public boolean locked;
    public int[] keys;
    public int[] values;
    public Vector3D position;
    public boolean visible;
    public int[] weights;
    public boolean active;
    public int type;

    public ObjectState()
    {
        dirty = false;
        selected = false;
        enabled = false;
        visible = false;
        locked = false;
    }
}
