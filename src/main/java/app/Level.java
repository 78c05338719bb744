/*
 * Loads a packed level resource into vertex and triangle-wall arrays, adds a small square of two
 * upward walls around each item, and resolves a PhysicsBody's contact with those walls. loadLevel
 * runs readLevelFile to fill levelData and items, builds vertices and walls from it, then calls
 * addQuads. Each frame, integrate steps a body and runs collideWalls between applying forces and
 * integrating. Wall normals are fixed point with 4096 as one. The probe, tri and normal vectors
 * are scratch space shared by every wall test. destroy nulls the arrays once the level is
 * finished.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;

public class Level
{

    /**
     * vertexCount counts the 8-short records at the start of levelData. vertexBase and wallBase
     * start as the vertex and wall counts from the file, and after addQuads they are the totals
     * including item quads.
     */
    short           vertexCount, extraCount, totalVertices, vertexBase, wallBase;
    short           itemCount, totalWalls, tick;
    int             cursor, itemIndex;
    public int      collisionCount       = 0;
    /**
     * Counts from the file, kept before addQuads grows vertexBase and wallBase. buildItemQuad uses
     * baseIndexCopy to find an item's four vertices.
     */
    short           baseIndexCopy        = 0, wallBaseCopy = 0;
    int             state;
    byte            rawBytes[];
    short           levelData[];
    Vector3D        items[];
    int             itemVertexIndex[];
    Vector3D        origin               = new Vector3D(0, 0, 0);
    Vector3D        vertices[];
    Wall            walls[];

    /**
     * Scratch vectors, overwritten for each wall tested in collideWalls.
     */
    Vector3D        probe;
    Vector3D        hitPoint;
    Vector3D        triA;
    Vector3D        triB;
    Vector3D        triC;
    Vector3D        normal;

    Level()
    {
        tick = 0;
        itemCount = 0;
        itemIndex = 0;
        vertexBase = 0;
        wallBase = 0;
        extraCount = 0;
        vertexCount = 0;
        cursor = 2;
        itemIndex = 0;
        triA = new Vector3D(0, 0, 0);
        triB = new Vector3D(0, 0, 0);
        triC = new Vector3D(0, 0, 0);
        normal = new Vector3D(0, 0, 0);
        probe = new Vector3D(0, 0, 0);
        hitPoint = new Vector3D(0, 0, 0);
    }

    // Reads the packed level file into levelData and collects the item positions
    void readLevelFile(String level)
    {
        int i = 0, j = 0, k = 0;
        short quadCount = 0;
        short triCount = 0;
        DataInputStream dis = null;

        try
        {
            Class gb = Class.forName("app.LevelLoader");
            dis = new DataInputStream(gb.getResourceAsStream("/" + level));
            int idx = 0;
            // The stream starts with the total number of shorts. Then come the two counts,
            // vertexCount 8-short records, and two counted blocks of 3 and 6 shorts per entry.
            levelData = new short[dis.readInt()];

            // vertex data
            vertexCount = dis.readShort();
            levelData[idx++] = vertexCount;

            // item data
            itemCount = dis.readShort();
            levelData[idx++] = itemCount;

            for (i = 0; i < vertexCount * 8; i++)
            {
                int tmp = dis.readShort();
                levelData[idx++] = (short) tmp;
            }

            // face data
            triCount = dis.readShort();
            levelData[idx++] = triCount;
            // Three shorts per entry, which loadLevel reads back as the x, y, z of each vertex.
            for (j = 0; j < triCount * 3; j++)
            {
                int tmp = dis.readShort();
                levelData[idx++] = (short) tmp;
            }

            // quad data
            quadCount = dis.readShort();
            levelData[idx++] = quadCount;
            // Six shorts per entry. loadLevel reads the first count*3 shorts as vertex-index
            // triples and the next count*3 as the walls' normals.
            for (k = 0; k < quadCount * 6; k++)
            {
                int tmp = dis.readShort();
                levelData[idx++] = (short) tmp;
            }
        }
        catch (Exception _ex)
        {
            System.out.println("Read from file in level reader throwing error: " + _ex);
            _ex.printStackTrace();
        }
        finally
        {
            if (dis != null)
            {
                try
                {
                    dis.close();
                }
                catch (Exception closeError)
                {
                }
            }
        }
        try
        {
            try
            {
                items = new Vector3D[itemCount];
                itemVertexIndex = new int[itemCount];
                for (i = 0; i < itemCount; i++)
                {
                    items[i] = new Vector3D(0, 0, 0);
                    itemVertexIndex[i] = 0;
                }

                for (i = 0; i < vertexCount; i++)
                {
                    // A record whose first short is 14 marks an item, and its next three shorts
                    // give the item's position. cursor starts at 2 in the constructor, just past
                    // the two counts, and is never reset, so it lines up with the records only on
                    // a Level's first load.
                    if (levelData[cursor] == 14)
                    {
                        items[itemIndex].x = levelData[cursor + 1];
                        items[itemIndex].y = levelData[cursor + 2];
                        items[itemIndex].z = levelData[cursor + 3];
                        itemIndex++;
                    }
                    cursor += 8;
                }

            }
            catch (Exception localError)
            {
                // If more records are tagged 14 than itemCount, the write overflows items and the
                // scan ends here.
                System.out.println("Tobin exception      " + localError);
            }

            vertexCount = levelData[0]; // this is vertex Count
            itemCount = levelData[1]; // this is itemCount.
            // These re-read the two block counts: vertexBase is the number of vertices and
            // wallBase the number of walls.
            vertexBase = levelData[2 + vertexCount * 8 + 0];
            wallBase = levelData[3 + vertexCount * 8 + triCount * 3];

            baseIndexCopy = vertexBase;
            wallBaseCopy = wallBase;
            for (i = 0; i < itemCount; i++)
            {
                // Each item gets four consecutive vertex slots right after the file's vertices.
                // For example, with vertexBase 100, item 2 uses slots 108 to 111.
                itemVertexIndex[i] = vertexBase + i * 4;
            }

            extraCount = levelData[5 + 0 * 3 + vertexBase * 3 + wallBase * 6 + 2];

            totalVertices = vertexBase;

            rawBytes = null;

        }
        catch (Exception e)
        {
            System.out.println("Exception Reading Level.txt: " + e.toString());
        }
    }

    boolean loadLevel(String level)
    {
        int i = 0;

        state = 0;
        readLevelFile(level);

        origin.x = levelData[2];
        origin.y = levelData[3];
        origin.z = levelData[4];

        try
        {
            // Room for the file's vertices plus four per item; addQuads fills the extra slots.
            vertices = new Vector3D[(totalVertices + itemCount * 4)];

            for (i = 0; i < totalVertices + itemCount * 4; i++)
            {
                vertices[i] = new Vector3D(0, 0, 0);
            }
        }
        catch (Exception localError)
        {
            System.out.println("Exception dynamic array" + localError);
        }

        for (i = 0; i < totalVertices; i++)
        {
            // File coordinates are multiplied by 8 to get world units.
            vertices[i].x = levelData[vertexCount * 8 + 3 + i * 3] * 8;
            vertices[i].y = levelData[vertexCount * 8 + 3 + i * 3 + 1] * 8;
            vertices[i].z = levelData[vertexCount * 8 + 3 + i * 3 + 2] * 8;
        }

        totalWalls = wallBase;
        // Two extra walls per item, filled by addQuads.
        walls = new Wall[(totalWalls + itemCount * 2)];

        for (i = 0; i < totalWalls + itemCount * 2; i++)
        {
            walls[i] = new Wall();
        }

        // Index of the first short of the wall block, just past its count.
        i = (2 + vertexCount * 8) + 1 + vertexBase * 3 + 1;

        int idx = 0;
        for (int j = 0; j < totalWalls; j++)
        {
            int tmp = i + j * 3;
            walls[idx].vertA = levelData[tmp];
            tmp++;
            walls[idx].vertB = levelData[tmp];
            tmp++;
            walls[idx].vertC = levelData[tmp];
            idx++;
        }

        // The normals come after all the index triples; they are not interleaved with them.
        i = i + wallBase * 3 + 0;
        idx = 0;
        for (int j = 0; j < totalWalls; j++)
        {
            int tmp = i + j * 3;
            walls[idx].normal.x = levelData[tmp];
            tmp++;
            walls[idx].normal.y = levelData[tmp];
            tmp++;
            walls[idx].normal.z = levelData[tmp];
            idx++;
        }

        state = 0;
        addQuads();
        return true;
    }

    // Appends a floor quad (two walls) around every item
    public void addQuads()
    {
        int i = 0;
        int j = 0;

        // i and j keep the old bases, which are the first free vertex and wall slots.
        i = vertexBase;
        j = wallBase;

        // The bases move to the new totals, so collideWalls, which loops up to totalWalls, also
        // tests the item walls.
        totalVertices = (short) (vertexBase + itemCount * 4);
        vertexBase = totalVertices;
        totalWalls = (short) (wallBase + itemCount * 2);
        wallBase = totalWalls;
        int iter = 0;
        for (iter = 0; iter < itemCount; iter++)
        {
            // Four corners 200 either side of the item in x and z, at the item's height. An item
            // at (1000,50,1000) gets (1200,50,800), (800,50,800), (1200,50,1200) and
            // (800,50,1200).
            vertices[i].x = items[iter].x + 200;
            vertices[i].y = items[iter].y;
            vertices[i].z = items[iter].z - 200;

            vertices[i + 1].x = items[iter].x - 200;
            vertices[i + 1].y = items[iter].y;
            vertices[i + 1].z = items[iter].z - 200;

            vertices[i + 2].x = items[iter].x + 200;
            vertices[i + 2].y = items[iter].y;
            vertices[i + 2].z = items[iter].z + 200;

            vertices[i + 3].x = items[iter].x - 200;
            vertices[i + 3].y = items[iter].y;
            vertices[i + 3].z = items[iter].z + 200;

            // Corners 0,1,3 and 3,2,0 split the square into two triangles. Both get a normal along
            // +y of length 4096.
            walls[j].vertA = i;
            walls[j].vertB = i + 1;
            walls[j].vertC = i + 3;
            walls[j].normal.x = 0;
            walls[j].normal.y = 4096;
            walls[j].normal.z = 0;

            walls[j + 1].vertA = i + 3;
            walls[j + 1].vertB = i + 2;
            walls[j + 1].vertC = i;
            walls[j + 1].normal.x = 0;
            walls[j + 1].normal.y = 4096;
            walls[j + 1].normal.z = 0;

            i += 4;
            j += 2;

        }

    }

    /**
     * Rewrites item i's four quad vertices at 1600 either side of the given position. Only
     * vertices move, so the walls addQuads made keep their indices and normal.
     */
    public void buildItemQuad(Vector3D vector3d, int i)
    {

        vertices[baseIndexCopy + i * 4 + 0].x = vector3d.x + 1600;
        vertices[baseIndexCopy + i * 4 + 0].y = vector3d.y;
        vertices[baseIndexCopy + i * 4 + 0].z = vector3d.z - 1600;

        vertices[baseIndexCopy + i * 4 + 1].x = vector3d.x - 1600;
        vertices[baseIndexCopy + i * 4 + 1].y = vector3d.y;
        vertices[baseIndexCopy + i * 4 + 1].z = vector3d.z - 1600;

        vertices[baseIndexCopy + i * 4 + 2].x = vector3d.x + 1600;
        vertices[baseIndexCopy + i * 4 + 2].y = vector3d.y;
        vertices[baseIndexCopy + i * 4 + 2].z = vector3d.z + 1600;

        vertices[baseIndexCopy + i * 4 + 3].x = vector3d.x - 1600;
        vertices[baseIndexCopy + i * 4 + 3].y = vector3d.y;
        vertices[baseIndexCopy + i * 4 + 3].z = vector3d.z + 1600;
    }

    void integrate(MainCanvas instance, PhysicsBody player, int timeStep, boolean checkWalls)
    {
        try
        {

            // Order matters here: collideWalls sees the velocity after forces are applied and
            // before player.integrate runs.
            player.applyForces(timeStep);

            if (checkWalls)
                collideWalls(instance, player);

            player.integrate(timeStep);
        }
        catch (Exception ex)
        {
            System.out.println("Exception in Integrate " + ex);
        }
    }

    void collideWalls(MainCanvas instance, PhysicsBody player)
    {
        // canJump chooses between a wide band that records contact details and a narrow band of
        // plus or minus 800.
        player.grounded = false;
        if (player.canJump)
        {
            player.moving = false;
            for (int i = 0; i < totalWalls; i++)
            {
                player.fill(probe, 0);
                player.copy(triA, vertices[walls[i].vertA]);
                player.copy(triB, vertices[walls[i].vertB]);
                player.copy(triC, vertices[walls[i].vertC]);
                player.copy(normal, walls[i].normal);

                // signed distance of the body from the wall's plane
                int curPlaneDist = Vector3D.innerProduct(normal, player.position) / 4096
                        + -Vector3D.innerProduct(normal, triA) / 4096;

                // curPlaneDist is the signed distance from the wall's plane in world units when
                // the normal's length is 4096. Normal (0,4096,0), triA.y 1000 and a body at y 1500
                // give 500. This band accepts bodies from 600 below the plane to far above it.
                if (curPlaneDist > -600 && curPlaneDist < 8000000 + player.maxSpeed)
                {
                    probe.x = player.position.x + (0 * curPlaneDist >> 15);
                    // probe drops straight down by curPlaneDist, because -32768*d>>15 equals -d
                    // and the x and z terms are zero. The example above gives probe.y 1000. The
                    // long multiply avoids int overflow, since d may reach 8000000 here.
                    probe.y = player.position.y + (int) (-32768L * curPlaneDist >> 15);
                    probe.z = player.position.z + (0 * curPlaneDist >> 15);

                    // history is filled because insideTriangle takes the triangle as a vector
                    // array.
                    player.history[0].x = triA.x;
                    player.history[0].y = triA.y;
                    player.history[0].z = triA.z;

                    player.history[1].x = triB.x;
                    player.history[1].y = triB.y;
                    player.history[1].z = triB.z;

                    player.history[2].x = triC.x;
                    player.history[2].y = triC.y;
                    player.history[2].z = triC.z;

                    if (MainCanvas.insideTriangle(probe, player.history, normal))
                    {
                        player.frame = (probe.y - player.position.y);
                        player.state = normal.y;

                        player.spare = normal.x;
                        player.pending = normal.z;

                        // A wall whose normal y is exactly 3851 sets jumping. Any other hit below
                        // the body only sets moving.
                        if (player.state == 3851)
                        {
                            player.moving = true;
                            player.jumping = true;
                            collisionCount = probe.y;
                        }
                        else if (probe.y < player.position.y)
                        {
                            player.moving = true;
                            player.jumping = false;
                            collisionCount = probe.y;
                        }

                        // A body is snapped onto the wall and bounced only when it is within both
                        // maxSpeed and 2000 of the plane. The break stops at the first such wall,
                        // so wall order decides which surface wins.
                        if (curPlaneDist < player.maxSpeed && curPlaneDist < 2000)
                        {

                            bounce(normal, player);
                            collisionCount = probe.y;

                            player.grounded = true;
                            player.moving = true;
                            if (player.isGroundState())
                            {
                                player.moving = true;
                                collisionCount = probe.y;
                            }

                            player.setPosition(probe);
                            player.copy(hitPoint, probe);

                            break;
                        }
                    }
                    else
                    {

                        // An in-range wall that the probe misses clears grounded, state and
                        // jumping. A later miss therefore undoes an earlier hit that did not reach
                        // the break.
                        player.grounded = false;
                        player.state = 0;
                        player.jumping = false;
                    }
                }
            }

        }
        else
            for (int i = 0; i < totalWalls; i++)
            {
                player.fill(probe, 0);

                player.copy(triA, vertices[walls[i].vertA]);
                player.copy(triB, vertices[walls[i].vertB]);
                player.copy(triC, vertices[walls[i].vertC]);
                player.copy(normal, walls[i].normal);
                int curPlaneDist = Vector3D.innerProduct(normal, player.position) / 4096
                        + -Vector3D.innerProduct(normal, triA) / 4096;

                // Without canJump, only walls within 800 either side of the plane count, which
                // keeps the int multiply below from overflowing.
                if (curPlaneDist < 800 && curPlaneDist > -800)
                {
                    // collisionCount gets the projected y for any wall in the band, before the
                    // triangle test.
                    collisionCount = (player.position.y + (-32768 * curPlaneDist >> 15));

                    if (curPlaneDist < player.maxSpeed + 2000)
                    {

                        probe.x = player.position.x + (0 * curPlaneDist >> 15);
                        probe.y = player.position.y + (-32768 * curPlaneDist >> 15);
                        probe.z = player.position.z + (0 * curPlaneDist >> 15);

                        player.history[0].x = triA.x;
                        player.history[0].y = triA.y;
                        player.history[0].z = triA.z;

                        player.history[1].x = triB.x;
                        player.history[1].y = triB.y;
                        player.history[1].z = triB.z;

                        player.history[2].x = triC.x;
                        player.history[2].y = triC.y;
                        player.history[2].z = triC.z;

                        if (MainCanvas.insideTriangle(probe, player.history, normal))
                        {
                            player.state = normal.y;
                            player.spare = normal.x;
                            player.pending = normal.z;

                            // The body is bounced and snapped only when nearer than maxSpeed, and
                            // the loop breaks at the first such wall, as in the canJump path.
                            if (curPlaneDist < player.maxSpeed)
                            {
                                bounce(normal, player);
                                player.grounded = true;
                                player.setPosition(probe);
                                break;
                            }
                        }
                        else
                        {
                            player.state = 0;
                            player.grounded = false;
                        }
                    }
                }
            }

    }

    // Reflects the body's velocity off a wall with the given normal
    void bounce(Vector3D direction, PhysicsBody player)
    {
        Vector3D projection = new Vector3D(0, 0, 0);
        Vector3D directionCopy = new Vector3D(0, 0, 0);
        player.copy(directionCopy, direction);
        // The factor is -2 times (n·v / 2048). Normal (0,4096,0) and velocity y -100 give n·v
        // -409600, -200 after dividing, so the factor is 400. player.scale applies it to the
        // normal, and player.add adds the result to the velocity.
        player.scale(projection, directionCopy, -2 * (directionCopy.innerProduct(player.velocity) / 2048));
        player.add(player.velocity, projection, player.velocity);
        projection = null;
        directionCopy = null;
    }

    public void destroy()
    {
        int i = 0;
        // The catch also covers a destroy called before loadLevel, while the arrays are still
        // null.
        try
        {
            rawBytes = null;
            this.levelData = null;
            origin = null;

            for (i = 0; i < totalVertices; i++)
            {
                vertices[i] = null;
            }

            vertices = null;

            for (i = 0; i < itemCount; i++)
            {
                items[i] = null;
            }
            items = null;

            // After a full loadLevel, totalWalls includes the item walls, so the loop reaches each
            // Wall in the array.
            for (i = 0; i < totalWalls; i++)
            {
                walls[i].normal = null;
                walls[i] = null;
            }

            walls = null;
            itemVertexIndex = null;
            triA = null;
            triB = null;
            triC = null;
            normal = null;
            probe = null;
        }
        catch (Exception _ex)
        {
            System.out.println("Exception in Collision : Destroy" + _ex.toString());

        }
    }

    /**
     * Inner class for one triangle: three indices into vertices and a fixed-point normal.
     */
    class Wall
    {

        int     vertA;
        int     vertB;
        int     vertC;
        /**
         * Allocated for each Wall, so loadLevel and addQuads can write its components directly.
         */
        Vector3D normal = new Vector3D(0, 0, 0);
    }

}
