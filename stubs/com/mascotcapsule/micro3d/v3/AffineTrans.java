// Stand-in for the Mascot Capsule micro3d v3 API: computes for real.
// A 3x4 matrix: the 3x3 part is fixed point with 4096 = 1.0; the translation column
// m03, m13, m23 is in plain units. A point v maps to M * v + translation.
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {

    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
    }

    public void setIdentity() {
        m00 = 4096; m01 = 0;    m02 = 0;    m03 = 0;
        m10 = 0;    m11 = 4096; m12 = 0;    m13 = 0;
        m20 = 0;    m21 = 0;    m22 = 4096; m23 = 0;
    }

    public void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    /** Takes 3 rows of 4 columns: m[row][0..2] the 3x3 part, m[row][3] the translation. */
    public void set(int[][] m) {
        m00 = m[0][0]; m01 = m[0][1]; m02 = m[0][2]; m03 = m[0][3];
        m10 = m[1][0]; m11 = m[1][1]; m12 = m[1][2]; m13 = m[1][3];
        m20 = m[2][0]; m21 = m[2][1]; m22 = m[2][2]; m23 = m[2][3];
    }

    /**
     * Sets the 3x3 part to a rotation about axis by angle (4096ths of a turn) and clears the
     * translation. Right-hand rule: a positive angle turns counterclockwise when looking from the
     * tip of the axis toward the origin, so 1024 about +Y maps (4096,0,0) to (0,0,-4096). The axis
     * need not be exactly 4096 long; it is normalised here. A zero axis gives the identity.
     */
    public void setRotation(Vector3D axis, int angle) {
        Vector3D k = new Vector3D(axis);
        k.unit();
        m03 = 0;
        m13 = 0;
        m23 = 0;
        if (k.x == 0 && k.y == 0 && k.z == 0) {
            m00 = 4096; m01 = 0;    m02 = 0;
            m10 = 0;    m11 = 4096; m12 = 0;
            m20 = 0;    m21 = 0;    m22 = 4096;
            return;
        }
        long c = Util3D.cos(angle);
        long s = Util3D.sin(angle);
        long t = 4096 - c;
        long kx = k.x;
        long ky = k.y;
        long kz = k.z;
        // R = c*I + s*[k]x + (1-c)*k*k^T, each term brought back to 4096 scale.
        m00 = (int) (c + sh24(t * kx * kx));
        m01 = (int) (sh24(t * kx * ky) - sh12(s * kz));
        m02 = (int) (sh24(t * kx * kz) + sh12(s * ky));
        m10 = (int) (sh24(t * ky * kx) + sh12(s * kz));
        m11 = (int) (c + sh24(t * ky * ky));
        m12 = (int) (sh24(t * ky * kz) - sh12(s * kx));
        m20 = (int) (sh24(t * kz * kx) - sh12(s * ky));
        m21 = (int) (sh24(t * kz * ky) + sh12(s * kx));
        m22 = (int) (c + sh24(t * kz * kz));
    }

    /**
     * this = a * b: the result applies b first, then a. a or b may be this object.
     */
    public void mul(AffineTrans a, AffineTrans b) {
        int r00 = row(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20);
        int r01 = row(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21);
        int r02 = row(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22);
        int r03 = row(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03;
        int r10 = row(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20);
        int r11 = row(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21);
        int r12 = row(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22);
        int r13 = row(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13;
        int r20 = row(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20);
        int r21 = row(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21);
        int r22 = row(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22);
        int r23 = row(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
    }

    /** Returns a new vector M * v + translation; v is not changed. */
    public Vector3D transform(Vector3D v) {
        return new Vector3D(
                row(m00, m01, m02, v.x, v.y, v.z) + m03,
                row(m10, m11, m12, v.x, v.y, v.z) + m13,
                row(m20, m21, m22, v.x, v.y, v.z) + m23);
    }

    /**
     * Builds a view matrix taking world coordinates to camera coordinates for a camera at
     * position, looking along the direction look (not a target point), with up as a hint for up.
     * Camera axes, right-handed: +X to the right of the view, +Y down the screen, +Z forward
     * along look, so points in front of the camera have positive z (matching positive near and
     * far clip distances). look and up need not be unit length. If up is parallel to look, another
     * up is picked.
     */
    public void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D f = new Vector3D(look);
        f.unit();
        Vector3D u = new Vector3D(up);
        u.unit();
        Vector3D r = cross(f, u);
        if (r.x == 0 && r.y == 0 && r.z == 0) {
            // Degenerate up: use whichever world axis is least aligned with look.
            if (Math.abs(f.y) < 3000) {
                u.set(0, 4096, 0);
            } else {
                u.set(0, 0, -4096);
            }
            r = cross(f, u);
        }
        r.unit();
        Vector3D d = cross(f, r);
        d.unit();
        m00 = r.x; m01 = r.y; m02 = r.z;
        m10 = d.x; m11 = d.y; m12 = d.z;
        m20 = f.x; m21 = f.y; m22 = f.z;
        m03 = -row(m00, m01, m02, position.x, position.y, position.z);
        m13 = -row(m10, m11, m12, position.x, position.y, position.z);
        m23 = -row(m20, m21, m22, position.x, position.y, position.z);
    }

    /** (a0*b0 + a1*b1 + a2*b2) / 4096, rounded. */
    private static int row(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (int) sh12((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2);
    }

    /** Cross product of two 4096-scaled vectors, kept at 4096 scale. */
    private static Vector3D cross(Vector3D a, Vector3D b) {
        return new Vector3D(
                (int) sh12((long) a.y * b.z - (long) a.z * b.y),
                (int) sh12((long) a.z * b.x - (long) a.x * b.z),
                (int) sh12((long) a.x * b.y - (long) a.y * b.x));
    }

    /** v / 4096 rounded to nearest. */
    private static long sh12(long v) {
        return (v + 2048) >> 12;
    }

    /** v / 4096^2 rounded to nearest. */
    private static long sh24(long v) {
        return (v + (1L << 23)) >> 24;
    }
}
