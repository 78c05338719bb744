/*
 * Wraps one MascotCapsule Figure with its FigureLayout, optional Texture and optional ActionTable,
 * and rebuilds the layout transform on each update call. The update methods share the scratch
 * transforms worldTrans, tempTrans and poseMatrix and the 3x4 matrix. Each composes a rotation,
 * then a scale-and-offset pose built in matrix, then the caller's transform, and hands the result
 * to the layout. All but updateScaledPose also pick an animation frame from elapsed time. Angles
 * use 4096 units per turn, and 4096 on the diagonal is a scale of 1. render uses the layout set by
 * the last update.
 */
package template;

import com.mascotcapsule.micro3d.v3.ActionTable;
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class FigureModel {

    private int rotX;
    private int rotY;

    private int rotZ;
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    public boolean flatten;

    /**
     * Frame index in whole frames; the action table itself counts frames in 65536 units.
     */
    public int currentFrame;
    public int frameCount;

    /**
     * Yaw angle in degrees for updateRotatingPose and updateYawPose, converted to 4096 units at
     * use.
     */
    public int yaw;
    private int actionIndex;
    private int actionCount;

    public boolean hasActions;
    private int frameRate;
    private int startFrame;
    private int endFrame;
    public boolean hasTexture;
    Figure figure;
    FigureLayout layout;
    ActionTable actionTable = null;
    Texture texture;
    AffineTrans worldTrans = null;
    AffineTrans tempTrans = null;
    AffineTrans poseMatrix = null;
    /**
     * Rotation axis for the yaw methods. It is non-null only when the constructor got _createAxis
     * true, starts at (0,0,0), and callers assign its components.
     */
    public Vector3D axis;
    /**
     * Rotation accumulated across updateRotatingPose calls.
     */
    AffineTrans accumTrans = null;
    /**
     * Scratch fixed-point matrix: three diagonal scale entries plus a translation column,
     * rewritten by each update.
     */
    private int[][] matrix = new int[3][4];

    /**
     * Any exception while loading is printed and swallowed, leaving later fields at their initial
     * values. A null _texture or _mdfName turns texturing or animation off. The texture is kept by
     * reference and later disposed by release.
     */
    public FigureModel(String _mcadName, Texture _texture, String _mdfName, boolean _createAxis) {
        this.yaw = 0;
        this.figure = null;
        this.layout = null;
        this.actionTable = null;
        this.texture = null;
        this.worldTrans = null;
        this.tempTrans = null;
        this.poseMatrix = null;
        this.accumTrans = null;
        try {
            this.worldTrans = new AffineTrans();
            this.tempTrans = new AffineTrans();
            this.poseMatrix = new AffineTrans();
            this.worldTrans.setIdentity();
            this.tempTrans.setIdentity();
            this.poseMatrix.setIdentity();

            this.rotX = 0;
            this.rotY = 0;
            this.rotZ = 0;
            this.offsetX = 0;
            this.offsetY = 0;
            this.offsetZ = 0;
            this.flatten = false;

            if (_createAxis) {
                this.axis = new Vector3D(0, 0, 0);
                this.accumTrans = new AffineTrans();
                this.accumTrans.setIdentity();
            } else {
                this.axis = null;
                this.accumTrans = null;
            }

            this.layout = new FigureLayout();
            this.figure = new Figure(_mcadName);

            if (_texture == null) {
                this.hasTexture = false;
                this.texture = null;
            } else {
                this.texture = _texture;
                this.hasTexture = true;
            }
            if (_mdfName == null) {
                this.hasActions = false;
                this.actionTable = null;
            } else {
                this.actionTable = new ActionTable(_mdfName);
                this.hasActions = true;
            }
            this.initAnimation();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Exception in Mcmodel constructor string ").append(e).toString());
        }
    }

    /**
     * Binds the texture and sets the frame range from action 0: getNumFrames returns 65536 units
     * per frame, so 655360 gives 10 frames. Playback uses a fixed 24 frames per second.
     */
    private void initAnimation() {
        if (this.hasTexture) {
            this.figure.setTexture(this.texture);
        }

        if (this.hasActions) {
            this.currentFrame = 0;
            this.frameCount = this.actionTable.getNumFrames(0) / 65536;
            this.frameRate = 24;
            this.startFrame = 0;
            this.endFrame = this.frameCount;
            this.actionIndex = 0;
            this.actionCount = this.actionTable.getNumActions();
        } else {
            this.currentFrame = 0;
            this.frameCount = 0;
            this.frameRate = 0;
            this.startFrame = 0;
            this.endFrame = 0;
            this.actionIndex = 0;
            this.actionCount = 0;
        }
    }

    public void setCenter(int _offsetX, int _offsetY) {
        this.layout.setCenter(_offsetX, _offsetY);
    }

    /**
     * Only _near and _far reach the four-argument setPerspective, after the fixed 128 and 32767;
     * the first two parameters are ignored.
     */
    public void setPerspectiveScale(int unused, int unused2, int _near, int _far) {
        try {
            this.layout.setPerspective(128, 32767, _near, _far);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append(" Exception in the setPerspective ").append(e).toString());
        }
    }

    public void setPerspectiveDegrees(int _offsetX, int _offsetY, int _rotZ) {
        try {
            // The last argument converts degrees to 4096 units, e.g. 60 gives 682; any exception
            // is discarded.
            this.layout.setPerspective(_offsetX, _offsetY, (4096 * _rotZ / 360));
        } catch (Exception e) {
        }
    }

    public void setRotationX(int _rotX) {
        this.rotX = (_rotX % 360) * 4096 / 360;
    }

    public void setRotationY(int _rotY) {
        this.rotY = (_rotY % 360) * 4096 / 360;
    }

    public void setRotationZ(int _rotZ) {
        this.rotZ = (_rotZ % 360) * 4096 / 360;
    }

    public void setOffsetX(int _offsetX) {
        this.offsetX = _offsetX;
    }

    public void setOffsetY(int _offsetY) {
        this.offsetY = _offsetY;
    }

    public void setOffsetZ(int _offsetZ) {
        this.offsetZ = _offsetZ;
    }

    /**
     * Rotates about X, then Y, then Z, applies the pose matrix, and finally applies _worldTrans.
     * The diagonal is 4096 (scale 1), or 512 (one eighth) when _flatten is true. The flatten field
     * overrides only the Y entry.
     */
    public void updateAnimatedPose(AffineTrans _worldTrans, long _time, boolean _flatten) {
        this.worldTrans.setIdentity();
        this.poseMatrix.setIdentity();
        this.tempTrans.setIdentity();

        this.tempTrans.setRotation(new Vector3D(4096, 0, 0), this.rotX);
        this.worldTrans.mul(this.tempTrans, this.worldTrans);

        this.tempTrans.setIdentity();
        this.tempTrans.setRotation(new Vector3D(0, 4096, 0), this.rotY);
        this.worldTrans.mul(this.tempTrans, this.worldTrans);

        this.tempTrans.setIdentity();
        this.tempTrans.setRotation(new Vector3D(0, 0, 4096), this.rotZ);
        this.worldTrans.mul(this.tempTrans, this.worldTrans);

        if (_flatten) {
            this.matrix[0][0] = 512;
        } else {
            this.matrix[0][0] = 4096;
        }

        this.matrix[0][1] = 0;
        this.matrix[0][2] = 0;
        this.matrix[0][3] = this.offsetX;
        this.matrix[1][0] = 0;

        if (_flatten) {
            this.matrix[1][1] = 512;
        } else {
            this.matrix[1][1] = 4096;
        }

        // Example: flatten field true and _flatten true gives diagonal 512, 4096, 512; with
        // _flatten false it gives 4096, 10000, 4096.
        if (this.flatten) {
            if (_flatten) {
                this.matrix[1][1] = 4096;
            } else {
                this.matrix[1][1] = 10000;
            }
        }

        this.matrix[1][2] = 0;
        this.matrix[1][3] = this.offsetY;
        this.matrix[2][0] = 0;
        this.matrix[2][1] = 0;
        if (_flatten) {
            this.matrix[2][2] = 512;
        } else {
            this.matrix[2][2] = 4096;
        }

        this.matrix[2][3] = this.offsetZ;
        this.poseMatrix.set(this.matrix);
        this.worldTrans.mul(this.poseMatrix, this.worldTrans);
        // mul(a, b) stores a·b, so the caller's transform acts last, after pose and rotation.
        this.worldTrans.mul(_worldTrans, this.worldTrans);
        this.layout.setAffineTrans(this.worldTrans);

        if (this.hasActions) {
            // 1000 / frameRate is an integer 41 ms per frame at 24 fps, and the modulus needs
            // endFrame above startFrame. Example: _time 1000 gives 24, which with 10 frames wraps
            // to frame 4.
            this.currentFrame = (int) (_time / (1000 / this.frameRate)) % (this.endFrame - this.startFrame);
            if (this.currentFrame >= this.endFrame) {
                this.currentFrame = this.startFrame;
            }
            // setPosture takes the frame in 65536 units.
            this.figure.setPosture(this.actionTable, this.actionIndex, this.currentFrame * 65536);
        }

    }

    /**
     * Applies yaw degrees about axis on top of accumTrans and stores the product back, so a
     * constant nonzero yaw turns the model further on every call. Needs a model built with
     * _createAxis true. The pose keeps scale 1 and ignores rotX, rotY and rotZ.
     */
    public void updateRotatingPose(AffineTrans _worldTrans, long _time) {
        this.worldTrans.setIdentity();
        this.poseMatrix.setIdentity();
        this.tempTrans.setIdentity();

        this.tempTrans.setRotation(this.axis, this.yaw * 4096 / 360);
        this.worldTrans.mul(this.tempTrans, this.worldTrans);
        // New rotation times the accumulated one; the product then replaces accumTrans.
        this.worldTrans.mul(this.worldTrans, this.accumTrans);

        this.accumTrans.set(this.worldTrans);
        this.matrix[0][0] = 4096;
        this.matrix[0][1] = 0;
        this.matrix[0][2] = 0;
        this.matrix[0][3] = this.offsetX;
        this.matrix[1][0] = 0;
        this.matrix[1][1] = 4096;
        this.matrix[1][2] = 0;
        this.matrix[1][3] = this.offsetY;
        this.matrix[2][0] = 0;
        this.matrix[2][1] = 0;
        this.matrix[2][2] = 4096;
        this.matrix[2][3] = this.offsetZ;

        this.poseMatrix.set(this.matrix);
        this.worldTrans.mul(this.poseMatrix, this.worldTrans);
        this.worldTrans.mul(_worldTrans, this.worldTrans);
        this.layout.setAffineTrans(this.worldTrans);

        if (this.hasActions) {
            this.currentFrame = (int) (_time / (1000 / this.frameRate)) % (this.endFrame - this.startFrame);
            if (this.currentFrame >= this.endFrame) {
                this.currentFrame = this.startFrame;
            }
            this.figure.setPosture(this.actionTable, this.actionIndex, this.currentFrame * 65536);
        }
    }

    /**
     * Same as updateRotatingPose without accumulation: yaw is an absolute angle about axis, so
     * equal yaw gives equal pose. Also needs _createAxis true.
     */
    public void updateYawPose(AffineTrans _worldTrans, long _time) {
        this.worldTrans.setIdentity();
        this.poseMatrix.setIdentity();
        this.tempTrans.setIdentity();
        this.tempTrans.setRotation(this.axis, this.yaw * 4096 / 360);
        this.worldTrans.mul(this.tempTrans, this.worldTrans);

        this.matrix[0][0] = 4096;
        this.matrix[0][1] = 0;
        this.matrix[0][2] = 0;
        this.matrix[0][3] = this.offsetX;
        this.matrix[1][0] = 0;
        this.matrix[1][1] = 4096;
        this.matrix[1][2] = 0;
        this.matrix[1][3] = this.offsetY;
        this.matrix[2][0] = 0;
        this.matrix[2][1] = 0;
        this.matrix[2][2] = 4096;
        this.matrix[2][3] = this.offsetZ;

        this.poseMatrix.set(this.matrix);
        this.worldTrans.mul(this.poseMatrix, this.worldTrans);
        this.worldTrans.mul(_worldTrans, this.worldTrans);
        this.layout.setAffineTrans(this.worldTrans);

        if (this.hasActions) {
            this.currentFrame = (int) (_time / (1000 / this.frameRate)) % (this.endFrame - this.startFrame);
            if (this.currentFrame >= this.endFrame) {
                this.currentFrame = this.startFrame;
            }
            this.figure.setPosture(this.actionTable, this.actionIndex, this.currentFrame * 65536);
        }
    }

    /**
     * Draws at the given screen offset using whatever transform the last update call put into the
     * layout.
     */
    public void render(Graphics3D _g3d, int _offsetX, int _offsetY, Effect3D _effect) {
        _g3d.renderFigure(this.figure, _offsetX, _offsetY, this.layout, _effect);
    }

    /**
     * Disposes the caller-supplied texture as well as the figure and action table, so that texture
     * cannot be used elsewhere afterwards. The model is unusable after this call.
     */
    public void release() {
        if (this.worldTrans != null) {
            this.worldTrans = null;
        }
        if (this.tempTrans != null) {
            this.tempTrans = null;
        }
        if (this.poseMatrix != null) {
            this.poseMatrix = null;
        }
        if (this.accumTrans != null) {
            this.accumTrans = null;
        }
        if (this.texture != null) {
            this.texture.dispose();
            this.texture = null;
        }
        if (this.axis != null) {
            this.axis = null;
        }
        for (int i = 0; i < 3; i++) {
            this.matrix[i] = null;
        }
        this.matrix = (int[][]) null;
        if (this.actionTable != null) {
            this.actionTable.dispose();
            this.actionTable = null;
        }
        if (this.layout != null) {
            this.layout = null;
        }
        if (this.figure != null) {
            this.figure.dispose();
            this.figure = null;
        }
    }

    /**
     * Rotates like updateAnimatedPose but scales unevenly and leaves the animation frame alone.
     * With _useAlt all three diagonal entries are 3096. Otherwise Y is 2000, and X follows _scale:
     * 0 gives 30568, up to 1000 gives 32768 - 2·_scale, up to 2000 gives 27000 - 2·(_scale -
     * 1000), and above that 22000 - 2·(_scale - 2000). Examples: 500 gives 31768, 1500 gives
     * 26000, 2500 gives 21000.
     */
    public void updateScaledPose(AffineTrans _worldTrans, boolean _useAlt, int _scale) {
        this.worldTrans.setIdentity();
        this.poseMatrix.setIdentity();
        this.tempTrans.setIdentity();
        this.tempTrans.setRotation(new Vector3D(4096, 0, 0), this.rotX);
        this.worldTrans.mul(this.tempTrans, this.worldTrans);
        this.tempTrans.setIdentity();
        this.tempTrans.setRotation(new Vector3D(0, 4096, 0), this.rotY);
        this.worldTrans.mul(this.tempTrans, this.worldTrans);
        this.tempTrans.setIdentity();
        this.tempTrans.setRotation(new Vector3D(0, 0, 4096), this.rotZ);
        this.worldTrans.mul(this.tempTrans, this.worldTrans);

        if (_useAlt) {
            this.matrix[0][0] = 3096;
        } else if (_scale == 0) {
            this.matrix[0][0] = 30568;
        } else if (_scale > 2000) {
            this.matrix[0][0] = 22000 - ((_scale - 2000) * 2);
        } else if (_scale > 1000) {
            this.matrix[0][0] = 27000 - ((_scale - 1000) * 2);
        } else {
            this.matrix[0][0] = 32768 - (2 * _scale);
        }
        this.matrix[0][1] = 0;
        this.matrix[0][2] = 0;
        this.matrix[0][3] = this.offsetX;
        this.matrix[1][0] = 0;
        if (_useAlt) {
            this.matrix[1][1] = 3096;
        } else {
            this.matrix[1][1] = 2000;
        }
        this.matrix[1][2] = 0;
        this.matrix[1][3] = this.offsetY;
        this.matrix[2][0] = 0;
        this.matrix[2][1] = 0;
        // Z repeats the X rules, so the X and Z entries always match.
        if (_useAlt) {
            this.matrix[2][2] = 3096;
        } else if (_scale == 0) {
            this.matrix[2][2] = 30568;
        } else if (_scale > 2000) {
            this.matrix[2][2] = 22000 - ((_scale - 2000) * 2);
        } else if (_scale > 1000) {
            this.matrix[2][2] = 27000 - ((_scale - 1000) * 2);
        } else {
            this.matrix[2][2] = 32768 - (2 * _scale);
        }
        this.matrix[2][3] = this.offsetZ;
        this.poseMatrix.set(this.matrix);
        this.worldTrans.mul(this.poseMatrix, this.worldTrans);

        this.worldTrans.mul(_worldTrans, this.worldTrans);
        this.layout.setAffineTrans(this.worldTrans);
    }
}
