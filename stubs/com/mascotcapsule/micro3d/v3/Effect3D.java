// Stand-in for the Mascot Capsule micro3d v3 API: plain stand-in, draws nothing.
// The settings are accepted and ignored.
package com.mascotcapsule.micro3d.v3;

public class Effect3D {

    public Effect3D(Light light, int shading, boolean transparency, Texture texture) {
    }

    public void setLight(Light light) {
    }

    public void setTransparency(boolean transparency) {
    }
}
