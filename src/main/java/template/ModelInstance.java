/*
 * Wraps a figure together with its layout, an optional texture and an optional action table. Each
 * update method rebuilds the transform from scratch as caller matrix × scale/offset matrix ×
 * rotation, sets it on the layout and, when actions exist, picks the animation frame from a
 * millisecond timer. render draws with whatever the last update left on the layout. updateRotating
 * and updateAxisRotation rotate about axis, which only exists when the instance is built with
 * rotated true. release disposes the native objects and must be the final call.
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

public final class ModelInstance {
	AffineTrans transform = null;
	AffineTrans rotationTransform = null;
	AffineTrans scaleTransform = null;
	/**
	 * Non-null only for rotating instances. updateRotating keeps its running rotation here between
	 * calls.
	 */
	AffineTrans pivotTransform = null;
	public Vector3D axis;
	// rotating platform variables
	public int yawAngle = 0;

	/**
	 * Scale rows with translation in column 3. On the diagonal, 4096 means unit size. Every update
	 * method refills it.
	 */
	private int[][] matrix = new int[3][4];

	Figure figure = null;
	FigureLayout layout = null;
	ActionTable actions = null;
	Texture texture = null;

	private int rotationX, rotationY, rotationZ;
	public int offsetX, offsetY, offsetZ;
	public int frame;
	public int frameCount;
	private int framesPerSecond;
	private int startFrame;
	private int endFrame;
	private int actionIndex;
	public boolean hasTexture;
	public boolean hasActions;
	public boolean mirrored;

	/**
	 * The texture is stored rather than loaded, but release disposes it, so the instance takes
	 * ownership of it. Any exception is printed, and fields set after the failing step stay unset.
	 */
	public ModelInstance(String material, Texture texture, String action, boolean rotated) {
		try {
			transform = new AffineTrans();
			rotationTransform = new AffineTrans();
			scaleTransform = new AffineTrans();
			transform.setIdentity();
			rotationTransform.setIdentity();
			scaleTransform.setIdentity();
			rotationX = 0;
			rotationY = 0;
			rotationZ = 0;
			offsetX = 0;
			offsetY = 0;
			offsetZ = 0;
			mirrored = false;

			if (rotated) {
				axis = new Vector3D(0, 0, 0);
				pivotTransform = new AffineTrans();
				pivotTransform.setIdentity();
			} else {
				axis = null;
				pivotTransform = null;
			}
			layout = new FigureLayout();
			figure = new Figure(material);
			if (texture == null) {
				hasTexture = false;
				this.texture = null;
			} else {

				this.texture = texture;

				hasTexture = true;
			}
			if (action == null) {
				hasActions = false;
				actions = null;
			} else {
				actions = new ActionTable(action);
				hasActions = true;
			}
			init();
		} catch (Exception e) {
			System.out.println("Exception in Mcmodel constructor string " + e);
		}
	}

	private void init() {
		if (hasTexture) {
			figure.setTexture(texture);
		}
		if (hasActions) {
			frame = 0;
			// Frame counts are 16.16 fixed point, so 1310720 becomes 20 whole frames. Playback
			// covers action 0 at 24 frames per second.
			this.frameCount = (actions.getNumFrames(0) / 65536);
			this.framesPerSecond = 24;
			this.startFrame = 0;
			this.endFrame = frameCount;
			this.actionIndex = 0;
			actions.getNumActions();

		} else {
			frame = 0;
			frameCount = 0;
			framesPerSecond = 0;
			startFrame = 0;
			endFrame = 0;
			actionIndex = 0;
		}
	}

	public final void setCenter(int scaleX, int scaleY) {
		layout.setCenter(scaleX, scaleY);
	}

	public final void setPerspectiveSize(int width, int height) {
		try {
			// Near and far clip distances are fixed at 128 and 32767.
			layout.setPerspective(128, 32767, width, height);
		} catch (Exception e) {
			System.out.println(" Exception in the setPerspective " + e);
		}
	}

	public final void setPerspectiveFov(int near, int far, int fov) {
		try {
			// Converts degrees to 4096 units per turn, so 60 becomes 682.
			layout.setPerspective(near, far, (4096 * fov) / 360);
		} catch (Exception e) {
		}
	}

	public final void setRotationX(int pitch) {

		// 90 and 450 both become 1024, and -90 becomes -1024.
		rotationX = ((pitch % 360) * 4096) / 360;
	}

	public final void setRotationY(int yaw) {

		rotationY = ((yaw % 360) * 4096) / 360;
	}

	public final void setRotationZ(int roll) {

		rotationZ = ((roll % 360) * 4096) / 360;
	}

	public final void update(AffineTrans mat, long timer, boolean reflective) {
		transform.setIdentity();
		scaleTransform.setIdentity();
		rotationTransform.setIdentity();
		// mul(a, b) stores a×b, so these steps build Rz×Ry×Rx, and vertices turn about X first,
		// then Y, then Z.
		rotationTransform.setRotation(new Vector3D(4096, 0, 0), rotationX);
		transform.mul(rotationTransform, transform);
		rotationTransform.setIdentity();
		rotationTransform.setRotation(new Vector3D(0, 4096, 0), rotationY);
		transform.mul(rotationTransform, transform);
		rotationTransform.setIdentity();
		rotationTransform.setRotation(new Vector3D(0, 0, 4096), rotationZ);
		transform.mul(rotationTransform, this.transform);
		// 512 is one eighth of unit size.
		if (reflective)
			matrix[0][0] = 512;
		else
			matrix[0][0] = 4096;
		matrix[0][1] = 0;
		matrix[0][2] = 0;
		matrix[0][3] = offsetX;
		matrix[1][0] = 0;
		if (reflective)
			matrix[1][1] = 512;
		else
			matrix[1][1] = 4096;
		// When mirrored, the Y scale becomes 4096 if reflective and 10000 (about 2.44 times unit)
		// otherwise.
		if (this.mirrored) {
			if (reflective)
				matrix[1][1] = 4096;
			else
				matrix[1][1] = 10000;
		}
		matrix[1][2] = 0;
		matrix[1][3] = offsetY;
		matrix[2][0] = 0;
		matrix[2][1] = 0;
		if (reflective)
			matrix[2][2] = 512;
		else
			matrix[2][2] = 4096;
		matrix[2][3] = offsetZ;
		scaleTransform.set(matrix);
		transform.mul(scaleTransform, transform);
		transform.mul(mat, transform);
		layout.setAffineTrans(transform);
		if (hasActions) {
			// Divides the timer by 41 ms (1000/24 in integer division) and takes the result modulo
			// the frame span, so timer 1000 with 20 frames gives 24 % 20 = 4. The span must be
			// nonzero.
			frame = ((int) (timer / (1000 / framesPerSecond)))
					% (endFrame - startFrame);
			if (frame >= endFrame) {
				frame = startFrame;
			}
			figure.setPosture(actions, this.actionIndex, frame * 65536);
		}
	}

	// accumulates the axis rotation into the pivot transform every call
	public final void updateRotating(AffineTrans matrix, long time) {
		// Multiplies the stored pivot by R(axis, yawAngle) and stores the result, so each call
		// adds yawAngle degrees. With yawAngle 2 each call adds 22 units, and 45 calls give 990
		// units, about 87 degrees.
		transform.setIdentity();
		scaleTransform.setIdentity();
		rotationTransform.setIdentity();
		// Inside this class axis never changes from its (0,0,0) start. Its direction comes from
		// code that sets the public field.
		rotationTransform.setRotation(axis, yawAngle * 4096 / 360);
		transform.mul(rotationTransform, transform);
		transform.mul(transform, pivotTransform);
		pivotTransform.set(transform);
		// Unit scale with offsets only. The this. prefix is needed because the parameter matrix
		// hides the field.
		this.matrix[0][0] = 4096;
		this.matrix[0][1] = 0;
		this.matrix[0][2] = 0;
		this.matrix[0][3] = offsetX;
		this.matrix[1][0] = 0;
		this.matrix[1][1] = 4096;
		this.matrix[1][2] = 0;
		this.matrix[1][3] = offsetY;
		this.matrix[2][0] = 0;
		this.matrix[2][1] = 0;
		this.matrix[2][2] = 4096;
		this.matrix[2][3] = offsetZ;
		this.scaleTransform.set(this.matrix);
		this.transform.mul(this.scaleTransform, this.transform);
		this.transform.mul(matrix, this.transform);
		layout.setAffineTrans(this.transform);
		if (hasActions) {
			frame = ((int) (time / (1000 / framesPerSecond)))
					% (endFrame - startFrame);
			if (frame >= endFrame) {
				frame = startFrame;
			}
			figure.setPosture(actions, this.actionIndex, frame * 65536);
		}
	}

	/**
	 * Unlike updateRotating, yawAngle here is an absolute angle and nothing is stored between
	 * calls.
	 */
	public final void updateAxisRotation(AffineTrans matrix, long time) {
		transform.setIdentity();
		scaleTransform.setIdentity();
		rotationTransform.setIdentity();
		rotationTransform.setRotation(axis, (this.yawAngle * 4096) / 360);
		transform.mul(rotationTransform, transform);

		this.matrix[0][0] = 4096;
		this.matrix[0][1] = 0;
		this.matrix[0][2] = 0;
		this.matrix[0][3] = offsetX;
		this.matrix[1][0] = 0;
		this.matrix[1][1] = 4096;
		this.matrix[1][2] = 0;
		this.matrix[1][3] = offsetY;
		this.matrix[2][0] = 0;
		this.matrix[2][1] = 0;
		this.matrix[2][2] = 4096;
		this.matrix[2][3] = offsetZ;
		scaleTransform.set(this.matrix);
		transform.mul(scaleTransform, transform);
		transform.mul(matrix, transform);
		layout.setAffineTrans(transform);
		if (hasActions) {
			frame = ((int) (time / (1000 / framesPerSecond)))
					% (endFrame - startFrame);
			if (frame >= endFrame) {
				frame = startFrame;
			}
			figure.setPosture(actions, this.actionIndex, frame * 65536);
		}
	}

	public final void render(Graphics3D g3d, int x, int y, Effect3D effect) {
		g3d.renderFigure(figure, x, y, layout, effect);
	}

	/**
	 * Also disposes the texture the caller passed in. Every other reference is dropped, so no
	 * method may follow.
	 */
	public final void release() {
		if (this.transform != null) {
			this.transform = null;
		}
		if (this.rotationTransform != null) {
			this.rotationTransform = null;
		}
		if (this.scaleTransform != null)
			this.scaleTransform = null;
		if (this.pivotTransform != null)
			this.pivotTransform = null;
		if (this.texture != null) {
			texture.dispose();
			this.texture = null;
		}
		if (this.axis != null)
			this.axis = null;

		for (int i = 0; i < 3; i++) {
			this.matrix[i] = null;
		}
		this.matrix = null;
		if (actions != null) {
			actions.dispose();
			actions = null;
		}
		if (layout != null)
			layout = null;
		if (figure != null) {
			figure.dispose();
			figure = null;
		}
	}

	// flattened on Y; the X/Z scale shrinks as blink grows
	public final void updateFlat(AffineTrans matrix, boolean reflective, int blink) {

		transform.setIdentity();
		scaleTransform.setIdentity();
		rotationTransform.setIdentity();
		rotationTransform.setRotation(new Vector3D(4096, 0, 0), rotationX);
		transform.mul(rotationTransform, transform);
		rotationTransform.setIdentity();
		rotationTransform.setRotation(new Vector3D(0, 4096, 0), rotationY);
		transform.mul(rotationTransform, transform);
		rotationTransform.setIdentity();
		rotationTransform.setRotation(new Vector3D(0, 0, 4096), rotationZ);
		transform.mul(rotationTransform, this.transform);
		// X and Z scale by blink: 0 gives 30568, and 1 to 1000 gives 32768-2×blink, so 500 gives
		// 31768. 1001 to 2000 gives 27000-2×(blink-1000), so 1500 gives 26000. Above 2000 it gives
		// 22000-2×(blink-2000), so 2500 gives 21000.
		if (reflective)
			this.matrix[0][0] = 3096;
		else if (blink == 0)
			this.matrix[0][0] = 30568;
		else if (blink > 2000)
			this.matrix[0][0] = 22000 - (blink - 2000) * 2;
		else if (blink > 1000)
			this.matrix[0][0] = 27000 - (blink - 1000) * 2;
		else
			this.matrix[0][0] = 32768 - (blink) * 2;
		this.matrix[0][1] = 0;
		this.matrix[0][2] = 0;
		this.matrix[0][3] = offsetX;
		this.matrix[1][0] = 0;
		// Y scale 2000 is about half unit size. When reflective, all three axes use 3096.
		if (reflective)
			this.matrix[1][1] = 3096;
		else
			this.matrix[1][1] = 2000;
		this.matrix[1][2] = 0;
		this.matrix[1][3] = offsetY;
		this.matrix[2][0] = 0;
		this.matrix[2][1] = 0;
		if (reflective)
			this.matrix[2][2] = 3096;
		else if (blink == 0)
			this.matrix[2][2] = 30568;
		else if (blink > 2000)
			this.matrix[2][2] = 22000 - (blink - 2000) * 2;
		else if (blink > 1000)
			this.matrix[2][2] = 27000 - (blink - 1000) * 2;
		else
			this.matrix[2][2] = 32768 - (blink) * 2;
		this.matrix[2][3] = offsetZ;
		scaleTransform.set(this.matrix);
		transform.mul(scaleTransform, transform);
		// No animation frame is chosen here, so the posture stays as the last update set it.
		transform.mul(matrix, transform);
		layout.setAffineTrans(transform);
	}
}
