// Stand-in for the Mascot Capsule micro3d v3 API: plain stand-in, draws nothing.
// Package-private helper shared by Figure, Texture and ActionTable.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

final class Resources {

    private Resources() {
    }

    /** Throws IOException when the named resource cannot be opened. */
    static void check(String name) throws IOException {
        if (name == null) {
            throw new IOException();
        }
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name);
        }
        in.close();
    }
}
