import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.FigureLayout;

/**
 * The viewpoint of a scene. A node brings its world matrix into the camera's frame as
 * applyCameraAfter × (applyCameraBefore × world), which is the inverse of the camera's own
 * transform × world, and draws through layout.
 */
public final class Camera extends SceneNode {
	public FigureLayout layout = new FigureLayout();
	private AffineTrans inverseAngle = new AffineTrans();

	public final void setCenter(int x, int y) {
		layout.setCenter(x, y);
	}

	/** angle is the view angle, 4096 a full turn. */
	public final void setPerspective(int angle, int near, int far) {
		layout.setPerspective(near, far, angle);
	}

	/** Fills out with the move that takes the camera's position to the origin. */
	public final void applyCameraBefore(AffineTrans out) {
		out.setIdentity();
		out.m03 = -position.x;
		out.m13 = -position.y;
		out.m23 = -position.z;
	}

	/** Fills out with the inverse of the camera's turn: its rotation, then its angles. */
	public final void applyCameraAfter(AffineTrans out) {
		out.set(rotation);
		Matrix3DUtil.invert(out);
		if (hasAngle) {
			Matrix3DUtil.buildInverseRotation(inverseAngle, angle);
			out.mul(out, inverseAngle);
		}
	}
}
