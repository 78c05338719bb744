// Stand-in for the Mascot Capsule micro3d v3 API: plain stand-in, draws nothing.
// The image is not read; the constructor only checks that the resource exists.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {

    public Texture(String name, boolean isForModel) throws IOException {
        Resources.check(name);
    }

    public void dispose() {
    }
}
