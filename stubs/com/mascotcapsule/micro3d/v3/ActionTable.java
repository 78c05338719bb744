// Stand-in for the Mascot Capsule micro3d v3 API: plain stand-in, draws nothing.
// The action data is not read; the constructor only checks that the resource exists. The table
// then reports a single action of a single frame, so callers that divide by the frame count
// (as template.FigureModel does) keep working.
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {

    public ActionTable(String name) throws IOException {
        Resources.check(name);
    }

    public int getNumActions() {
        return 1;
    }

    /** Frame count in 1/65536 units: 65536 is one frame. */
    public int getNumFrames(int action) {
        return 65536;
    }

    public void dispose() {
    }
}
