// Stand-in for the Mascot Capsule micro3d v3 API: plain stand-in, draws nothing.
// The model data is not read; the constructor only checks that the resource exists.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {

    public Figure(String name) throws IOException {
        Resources.check(name);
    }

    public void setTexture(Texture texture) {
    }

    public void setPosture(ActionTable actionTable, int action, int frame) {
    }

    public void dispose() {
    }
}
