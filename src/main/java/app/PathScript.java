/*
 * Loads paths of 3D points from a comma-separated resource and moves one object along each path
 * over successive update calls. The constructor reads the file into values, and load turns those
 * into ObjectState segments holding scaled fixed-point points and per-point index values. update
 * advances each segment's timer, places its center between the current and next point, and tests
 * its bounds against the vehicle. dispose drops segments and the buffers, so no other method may
 * run after it.
 */
package app;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.DataInputStream;

public class PathScript {
   
    /**
     * Holds the raw file bytes, so the resource may not exceed 1200 bytes; values takes at most
     * 300 parsed numbers.
     */
    byte[] buffer = new byte[1200];
    float[] values = new float[300];
    int index;
    public byte count;
    ObjectState[] segments;
    int scale;

    public PathScript(String fileName, int nscale) {
        try {
            scale = nscale;
            load(fileName);
        } catch (Exception e) {
            System.out.println(
                    "Scripting  Exception " + e);
        }
    }

    /**
     * Parses numbers separated by commas, skipping CR and LF and stopping at the first '!'. Each
     * number is parsed as a float and truncated, so "12.7," stores 12; characters after the last
     * comma are never stored.
     */
    public void readFile(String s) {
        DataInputStream fin = null;
        try {
            Class geeClass = this.getClass();
            fin = new
                    DataInputStream(geeClass.getResourceAsStream("/" + s));
            byte[] array = new byte[fin.available()];
            fin.read(array);
            for (int i = 0; i < array.length; ++i) {
                index = i;
                buffer[index] = array[i];
            }

            int csv = 0;
            String text = "";
            for (int a = 0; a < array.length; a++) {
                if ((char) buffer[a] == '!') {
                    fin.close();
                    array = null;
                    return;
                } else if (((char) buffer[a] == (char) 0x0a) || ((char) buffer[a] == (char) 0x0d)) {
                    // line breaks are skipped
                } else if ((char) buffer[a] != ',') {
                    text = text + (char) buffer[a];
                } else {
                    values[csv] = 0;
                    values[csv] = (int) Float.parseFloat(text);
                    csv++;
                    text = "";
                }

            }
        } catch (Exception E) {
            System.out.println(
                    " Scripting Reading ASE: " + E.toString());
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void load(String mascot) {
        int loop1 = 0;
        int loop2 = 0;
        int loop3 = 0;
        int position = 0;
        try {
            readFile(mascot);

        } catch (Exception e) {
            System.out.println("Error reading file");
        }

        // values[0] is the number of paths; with zero paths segments stays null and update loops
        // over nothing.
        count = (byte) values[0];

        if (count == 0) {
            return;
        }


        segments = new ObjectState[count];

        /*constructs segments*/
        for (int segs = 0; segs < count; segs++) {
            segments[segs] = new ObjectState();
        }


        int dataIndex = 0;
        byte points = 0;

        // Each path holds its point count followed by four values per point. With two paths and
        // three points in the first, values[1] is 3 and its points fill values[2] to values[13].
        // values[14] is skipped, dataIndex becomes 14, and the second path's count is read from
        // values[15].
        for (loop1 = 0; loop1 < count; loop1++) /*iterate through paths*/ {
            if (loop1 == 0) {
                dataIndex = 0;
            } else {
                /*skip the previous path: its point count, 4 values per point and one more entry*/
                dataIndex += points * 3 + points + 2;
            }

            /*retrieve number of points in each path*/
            segments[loop1].kind = (byte) values[1 + dataIndex];
            points = segments[loop1].kind;

            /*creates points for each path*/
            segments[loop1].points = new Vector3D[points];
            segments[loop1].indices = new int[points];

            /*for each point in every path*/
            /*create a point*/
            for (loop3 = 0; loop3 < points; loop3++) {
                segments[loop1].points[loop3] = new Vector3D(0, 0, 0);
                segments[loop1].indices[loop3] = 0;
                segments[loop1].active = false;
            }


            int index = 0;

            if (loop1 == 0) {
                index = 2;
            } else {
                index = 2 + dataIndex;
            }


            try {
                /*for every point in every path assign x,y,z*/
                /* scale the position values by scale / 500 into 4096 fixed point*/
                for (loop3 = 0; loop3 < points; loop3++) {
                    // With scale 500 and a value of 2 the coordinate becomes 4096*2 = 8192.
                    segments[loop1].points[loop3].setX((int) ((scale * (4096 * values[index])) / 500));
                    segments[loop1].points[loop3].setY((int) ((scale * (4096 * values[index + 1])) / 500));
                    segments[loop1].points[loop3].setZ((int) ((scale * (4096 * values[index + 2])) / 500));
                    // The value is truncated to an int before the integer arithmetic, so 30 gives
                    // 40 and 10 gives 13.
                    segments[loop1].indices[loop3] = (int) values[index + 3] * 4 / 3;
                    index = index + 4;
                }

                segments[loop1].center.x = segments[loop1].points[0].x;
                segments[loop1].center.y = segments[loop1].points[0].y;
                segments[loop1].center.z = segments[loop1].points[0].z;


            } catch (Exception e) {
                System.out.println("Scripting Error assigning values");
                e.printStackTrace();
            }
        }
    }

    /**
     * For each segment the center is placed at the current point plus the direction scaled by the
     * timer, so the timer is the distance already travelled along the current leg.
     */
    public void update(int time, Vehicle vehicle) {
        int startPoint = 0;
        int endPoint = 0;
        int loop = 0;
        int d = 0;
        Vector3D v = new Vector3D(0, 0, 0);
        int speed = 0;
        int xd = 0;
        int yd = 0;
        float l = 0.0f;
        int p = 0;
        int c = 0;
        float s = 0;

        for (loop = 0; loop < count; loop++) {
            p = segments[loop].count;
            c = p + 1;

            if (segments[loop].active == false && p == 0 && segments[loop].timer == 0) {
                // inactive segment that has not started yet
            } else {
                try {
                    // p is the current point and c the next one; count is reset once it passes
                    // kind-2, so c stays inside the arrays.
                    startPoint = segments[loop].indices[p];
                    endPoint = segments[loop].indices[c];
                    // The division is done on ints before the float conversion, so an index gap of
                    // 50 with time 20 gives 2.
                    s = (endPoint - startPoint) / time;

                    v.x = segments[loop].points[c].x - segments[loop].points[p].x;
                    v.y = segments[loop].points[c].y - segments[loop].points[p].y;
                    v.z = segments[loop].points[c].z - segments[loop].points[p].z;


                    l = (float) length(v);

                    // unit rescales v to length 4096, which the division by 4096 below undoes when
                    // scaling by the timer.
                    v.unit();


                    if (l > 0) {

                        // For a leg with length, the step becomes the leg length divided by s. For
                        // a zero-length leg, a step below 12 is raised to 12.
                        s = l / s;

                    } else if (s < 12) {
                        s = 12;
                    }


                    segments[loop].timer = (int) (segments[loop].timer + s);

                    // The cast to long keeps the 4096-scaled component times the timer from
                    // overflowing before the division.
                    v.x = (int) ((long) v.x * segments[loop].timer / 4096);
                    v.y = (int) ((long) v.y * segments[loop].timer / 4096);
                    v.z = (int) ((long) v.z * segments[loop].timer / 4096);

                    segments[loop].center = add(v, segments[loop].points[p]);

                    // Clamps each axis at the next point so a large step cannot carry the center
                    // past it.
                    if ((v.z > 0 && segments[loop].center.z > segments[loop].points[c].z) ||
                            (v.z < 0 && segments[loop].center.z < segments[loop].points[c].z)) {
                        segments[loop].center.z = segments[loop].points[c].z;
                    }

                    if ((v.x > 0 && segments[loop].center.x > segments[loop].points[c].x) ||
                            (v.x < 0 && segments[loop].center.x < segments[loop].points[c].x)) {
                        segments[loop].center.x = segments[loop].points[c].x;
                    }
                    if ((v.y > 0 && segments[loop].center.y > segments[loop].points[c].y) ||
                            (v.y < 0 && segments[loop].center.y < segments[loop].points[c].y)) {
                        segments[loop].center.y = segments[loop].points[c].y;
                    }

                    segments[loop].bounds.setPosition(segments[loop].center);
                    segments[loop].visible = segments[loop].bounds.intersectsBox(vehicle);



                    // A leg ends when the timer passes its length, or, for a zero-length leg, when
                    // it passes the index gap divided by 45. The timer then restarts and the
                    // segment moves to the next point.
                    if ((segments[loop].timer > l && l > 0) ||
                            (segments[loop].timer > ((endPoint - startPoint) / 45) && l == 0)) {
                        segments[loop].timer = 0;
                        segments[loop].count++;

                        // Wrapping after kind-2 keeps c valid: with 4 points, count runs 0, 1, 2
                        // and back to 0.
                        if (segments[loop].count > (segments[loop].kind - 2)) {
                            segments[loop].count = 0;
                        }
                        if (p == segments[loop].kind - 1) {
                            segments[loop].timer = 0;
                        }
                    }
                } catch (Exception e) {
                    System.out.println("Scripting update : Error detected" + e);
                }
            }
        }
    }

    /**
     * update overwrites this center on its next pass unless the segment is skipped there.
     */
    public void setPosition(int x, int y, int z, int count) {
        segments[count].center.x = x;
        segments[count].center.y = y;
        segments[count].center.z = z;
    }

    public Vector3D add(Vector3D v1, Vector3D v2) {
        Vector3D v3 = new Vector3D(0, 0, 0);
        v3.x = v1.x + v2.x;
        v3.y = v1.y + v2.y;
        v3.z = v1.z + v2.z;
        return v3;
    }

    public int length(Vector3D v) {
        return (int) (Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z));
    }

    /**
     * update skips a segment while this flag is false, its count is 0 and its timer is 0.
     */
    public void setFixed(int index, boolean c) {
        segments[index].active = c;
    }

    /**
     * Nulls the buffers and all segments, then requests garbage collection.
     */
    public void dispose() {
        buffer = null;
        values = null;

        for (int index = 0; index < count; index++) {
            for (int pnt = 0; pnt < segments[index].kind; pnt++) {
                segments[index].center = null;
                segments[index].points[pnt] = null;
            }
           segments[index].indices = null;
           segments[index].points = null;
           segments[index].bounds.clear();
           segments[index].bounds = null;
           segments[index] = null;
        }

       
        segments = null;
        Runtime.getRuntime().gc();

       
    }
   
}
