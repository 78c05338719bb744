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
     * A holder of count zero vertices, for rail pieces with more than two.
     */
    Vector3DHolder(int count)
    {
        vertices = new Vector3D[count];
        for(int i = 0; i < count; i++)
            vertices[i] = new Vector3D(0, 0, 0);

        size = count;
    }

    /**
     * After clear, vertices is null while size keeps its count, so the holder cannot be reused.
     */
    public void clear()
    {
        for(int i = 0; i < size; i++)
            vertices[i] = null;

        vertices = null;
    }
}
