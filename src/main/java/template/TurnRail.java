package template;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The four vertices of one turn rail piece of a RailTrack.
 */
class TurnRail extends Vector3DHolder
{

    public TurnRail()
    {
        vertices = new Vector3D[4];
        for(int i = 0; i < 4; i++)
            vertices[i] = new Vector3D(0, 0, 0);

        size = 4;
    }
}
