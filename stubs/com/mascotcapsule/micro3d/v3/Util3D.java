// Stand-in for the Mascot Capsule micro3d v3 API: computes for real.
// Angles are 4096ths of a full turn (1024 = 90 degrees); results are scaled by 4096.
package com.mascotcapsule.micro3d.v3;

public class Util3D {

    /** sin over the first quarter turn, angles 0..1024, rounded to the nearest 1/4096. */
    private static final int[] QUARTER = new int[1025];

    static {
        for (int i = 0; i <= 1024; i++) {
            QUARTER[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048.0) * 4096.0 + 0.5);
        }
    }

    public static int sin(int angle) {
        int a = angle & 4095;
        if (a <= 1024) {
            return QUARTER[a];
        }
        if (a <= 2048) {
            return QUARTER[2048 - a];
        }
        if (a <= 3072) {
            return -QUARTER[a - 2048];
        }
        return -QUARTER[4096 - a];
    }

    public static int cos(int angle) {
        return sin(angle + 1024);
    }
}
