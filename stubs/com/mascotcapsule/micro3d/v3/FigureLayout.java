// Stand-in for the Mascot Capsule micro3d v3 API: plain stand-in, draws nothing.
// The settings are accepted and ignored.
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {

    public FigureLayout() {
    }

    public void setCenter(int x, int y) {
    }

    public void setPerspective(int near, int far, int angle) {
    }

    public void setPerspective(int near, int far, int width, int height) {
    }

    public void setAffineTrans(AffineTrans trans) {
    }
}
