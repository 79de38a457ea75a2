import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

/** FigureNode can be used to attach a figure to the scene graph. */
public final class FigureNode extends SceneNode {

	/** The held figure. */
	private Figure figure;

	/** The textures for the attached figure. */
	private Texture[] textures;

	/** Creates a figure node, textured if a texture is given. */
	public FigureNode(Figure figure, Texture texture) {
		this.figure = figure;
		if (texture != null) {
			textures = new Texture[] { texture };
			figure.setTexture(textures);
		}
	}

	/** Draws this node with the given graphics and effect. */
	public final void render(Graphics3D g, SceneNode camera, Effect3D effect,
			int x, int y) {
		// Hidden nodes skip the transform update as well as the draw.
		if (!visible)
			return;
		// The camera passed in must be a Camera, or the cast throws ClassCastException.
		Camera cam = (Camera) camera;
		FigureLayout layout = cam.layout;
		// tempA is shared scratch space, so render must not run on two nodes at once.
		AffineTrans cm = tempA;
		AffineTrans lt = localTrans;
		effect.setTransparency(transparent);
		updateTransform(enabled);
		// The product with worldTrans is taken while the camera has prepared lt; after
		// applyCameraAfter, lt is multiplied in once more.
		cam.applyCameraBefore(lt);
		cm.mul(lt, worldTrans);
		cam.applyCameraAfter(lt);
		cm.mul(lt, cm);
		layout.setAffineTrans(cm);
		g.renderFigure(figure, x, y, layout, effect);
		if (flushAfter)
			g.flush();
	}

	/** Sets the single texture. */
	public final boolean setTexture(Texture texture) {
		if (texture != null) {
			textures = new Texture[] { texture };
			figure.setTexture(textures);
			return true;
		}
		return false;
	}

	/** Sets the textures. */
	public final boolean setTextures(Texture[] textures) {
		// The array is stored even when it is rejected. An empty array throws on index 0.
		this.textures = textures;
		if (this.textures == null || this.textures[0] == null)
			return false;
		figure.setTexture(textures);
		return true;
	}

	/** Returns the texture of this node. */
	public final Texture getTexture() {
		// Only the first texture is reported.
		return textures != null ? textures[0] : null;
	}

	/** Returns a copy of this scene node. */
	public final SceneNode copy() {
		// The copy shares this node's Figure and texture array rather than duplicating them.
		FigureNode copy = new FigureNode(figure, null);
		if (textures != null)
			copy.setTextures(textures);
		copyTo(copy);
		return copy;
	}

	/** Release all the resources held by this node. */
	public final void release() {
		super.release();
		if (figure != null) {
			figure.dispose();
			figure = null;
		}
		if (textures != null) {
			for (int i = 0; i < textures.length; i++)
				if (textures[i] != null) {
					textures[i].dispose();
					textures[i] = null;
				}
			textures = null;
		}
	}
}
