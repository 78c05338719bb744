package template;

import com.mascotcapsule.micro3d.v3.Vector3D;

class Vector3DHolder
{

    public int size;
    Vector3D vertices[];
    public Vector3DHolder()
    {
        vertices = null;
        vertices = new Vector3D[2];
        vertices[0] = new Vector3D(0, 0, 0);
        vertices[1] = new Vector3D(0, 0, 0);
        size = 2;
    }

    /**
     * After clear, vertices is null while size stays 2, so the holder cannot be reused.
     */
    public void clear()
    {
        for(int i = 0; i < size; i++)
            vertices[i] = null;

        vertices = null;
    }
}
