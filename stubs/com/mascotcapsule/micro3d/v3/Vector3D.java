// Stand-in for the Mascot Capsule micro3d v3 API: computes for real.
// Fixed point: 4096 = 1.0 for unit vectors.
package com.mascotcapsule.micro3d.v3;

public class Vector3D {

    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3D(Vector3D v) {
        this.x = v.x;
        this.y = v.y;
        this.z = v.z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setZ(int z) {
        this.z = z;
    }

    /**
     * Scales this vector to length 4096 keeping its direction. A zero vector stays zero.
     */
    public void unit() {
        long ax = x;
        long ay = y;
        long az = z;
        long big = Math.max(Math.abs(ax), Math.max(Math.abs(ay), Math.abs(az)));
        if (big == 0) {
            return;
        }
        // Bring the largest component into [2^20, 2^21) so the squares cannot overflow and the
        // square root keeps about 20 bits; scaling all three alike keeps the direction.
        while (big >= (1L << 21)) {
            ax >>= 1;
            ay >>= 1;
            az >>= 1;
            big >>= 1;
        }
        while (big < (1L << 20)) {
            ax <<= 1;
            ay <<= 1;
            az <<= 1;
            big <<= 1;
        }
        long len = isqrt(ax * ax + ay * ay + az * az);
        x = (int) divRound(ax * 4096, len);
        y = (int) divRound(ay * 4096, len);
        z = (int) divRound(az * 4096, len);
    }

    /**
     * Plain dot product x*x' + y*y' + z*z', not rescaled: with a 4096-long unit vector the result
     * is 4096 times the projected length (Level.java divides by 4096 itself).
     */
    public int innerProduct(Vector3D v) {
        return innerProduct(this, v);
    }

    public static int innerProduct(Vector3D a, Vector3D b) {
        long sum = (long) a.x * b.x + (long) a.y * b.y + (long) a.z * b.z;
        return (int) sum;
    }

    /** Integer square root, rounded down. */
    static long isqrt(long n) {
        if (n <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt((double) n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return r;
    }

    /** n / d rounded to nearest, halves away from zero; d > 0. */
    static long divRound(long n, long d) {
        return n >= 0 ? (n + d / 2) / d : -((-n + d / 2) / d);
    }
}
