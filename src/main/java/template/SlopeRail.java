package template;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * The four vertices of one slope rail piece of a RailTrack.
 */
class SlopeRail extends Vector3DHolder
{

    public SlopeRail()
    {
        vertices = new Vector3D[4];
        for(int i = 0; i < 4; i++)
            vertices[i] = new Vector3D(0, 0, 0);

        size = 4;
    }
}
