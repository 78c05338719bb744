// Stand-in for the Mascot Capsule micro3d v3 API: plain stand-in, draws nothing.
// The light settings are accepted and ignored.
package com.mascotcapsule.micro3d.v3;

public class Light {

    public Light(Vector3D dir, int dirIntensity, int ambIntensity) {
    }
}
