/*
 * Keeps a look-at camera whose view AffineTrans is rebuilt by updateView from stored translation
 * and rotation values. The translation becomes the eye position. Three rotations, composed X then
 * Y then Z, turn the stored target and up vectors before lookAt. Setter changes take effect only
 * on the next updateView.
 */
package template;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class Camera3D
{

    /**
     * Eye, target and up are kept by reference, so updateView and setTarget write into the vectors
     * the caller passed.
     */
    public Camera3D(Vector3D _eyePosition, Vector3D _targetPosition, Vector3D _upDirection)
    {
        view = null;
        translateX = 0;
        translateY = 0;
        translateZ = 0;
        rotX = 0;
        rotY = 0;
        rotZ = 0;
        scratch = null;
        workTrans = null;
        rotationMatrix = null;
        eye = null;
        target = null;
        up = null;
        matrix = new int[3][4];
        rotX = 0;
        rotY = 0;
        rotZ = 0;
        scratch = new AffineTrans();
        workTrans = new AffineTrans();
        rotationMatrix = new AffineTrans();
        scratch.setIdentity();
        workTrans.setIdentity();
        rotationMatrix.setIdentity();
        view = new AffineTrans();
        view.setIdentity();
        eye = _eyePosition;
        target = _targetPosition;
        up = _upDirection;
    }

    public void setRotationX(int _value)
    {
        // Degrees to 4096-per-turn units after wrapping: 90 and 450 both give 1024, while -90
        // gives -1024 because % keeps the sign.
        rotX = (_value % 360) * 4096 / 360;
    }

    public void setRotationY(int _value)
    {
        rotY = (_value % 360) * 4096 / 360;
    }

    public void setRotationZ(int _value)
    {
        rotZ = (_value % 360) * 4096 / 360;
    }

    public void setRotationXDegrees(float _value)
    {
        // Scales before wrapping in angle units: 450.0 gives 5120 % 4096 = 1024; the cast
        // truncates toward zero.
        rotX = (int)((_value * 4096F) / 360F % 4096F);
    }

    public void setRotationYDegrees(float _value)
    {
        rotY = (int)((_value * 4096F) / 360F % 4096F);
    }

    public void setRotationZDegrees(float _value)
    {
        rotZ = (int)((_value * 4096F) / 360F % 4096F);
    }

    public void setTranslationX(int _value)
    {
        translateX = _value;
    }

    public void setTranslationY(int _value)
    {
        translateY = _value;
    }

    public void setTranslationZ(int _value)
    {
        translateZ = _value;
    }

    public void updateView()
    {
        view.setIdentity();
        workTrans.setIdentity();
        rotationMatrix.setIdentity();
        // Overwrites the eye with the stored translation; the eye itself is never rotated.
        eye.set(translateX, translateY, translateZ);
        workTrans.setIdentity();
        workTrans.setRotation(new Vector3D(4096, 0, 0), rotX);
        // Each step left-multiplies, so vectors turn about X first, then Y, then Z; axes are unit
        // vectors in the 4096 scale.
        rotationMatrix.mul(workTrans, rotationMatrix);
        workTrans.setIdentity();
        workTrans.setRotation(new Vector3D(0, 4096, 0), rotY);
        rotationMatrix.mul(workTrans, rotationMatrix);
        workTrans.setIdentity();
        workTrans.setRotation(new Vector3D(0, 0, 4096), rotZ);
        rotationMatrix.mul(workTrans, rotationMatrix);
        Vector3D rotTarget = rotationMatrix.transform(target);
        Vector3D rotUp = rotationMatrix.transform(up);
        // lookAt receives the rotated target and up together with the unrotated eye.
        view.lookAt(eye, rotTarget, rotUp);
    }

    /**
     * Copies components into the held target vector instead of replacing the reference.
     */
    public void setTarget(Vector3D _targetPosition)
    {
        target.setX(_targetPosition.getX());
        target.setY(_targetPosition.getY());
        target.setZ(_targetPosition.getZ());
    }

    /**
     * Every reference is dropped, so any later call on this camera throws NullPointerException.
     */
    public void release()
    {
        view = null;
        translateX = 0;
        translateY = 0;
        translateZ = 0;
        rotX = 0;
        rotY = 0;
        rotZ = 0;
        scratch = null;
        workTrans = null;
        rotationMatrix = null;
        eye = null;
        target = null;
        up = null;
        matrix = (int[][])null;
    }

    public AffineTrans view;
    private Vector3D eye;
    private Vector3D target;
    private Vector3D up;
    public int translateX;
    public int translateY;
    public int translateZ;
    private int matrix[][];
    private int rotX;
    public int rotY;
    private int rotZ;
    private AffineTrans scratch;
    private AffineTrans workTrans;
    AffineTrans rotationMatrix;

}
