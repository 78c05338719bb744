package template;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The four vertices of one arc rail piece of a RailTrack.
 */
class ArcRail extends Vector3DHolder
{

    public ArcRail()
    {
        vertices = new Vector3D[4];
        for(int i = 0; i < 4; i++)
            vertices[i] = new Vector3D(0, 0, 0);

        size = 4;
    }
}
