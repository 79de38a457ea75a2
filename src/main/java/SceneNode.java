/*
 * Holds a node's position, Euler angle, scale, base matrix and extra rotation matrix, and builds
 * its world matrix lazily. The setters only mark the node dirty, and updateTransform rebuilds
 * worldTrans on its next call, chaining through parent when asked. render, setTexture, getTexture
 * and copy are defaults that MeshNode overrides. localTrans and the static tempA and tempB serve
 * as scratch matrices, so their contents do not survive a call.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

public class SceneNode {
    /**
     * Scratch shared by all nodes: rotate and applyParentTo use tempB, and MeshNode.render uses
     * tempA.
     */
    public static AffineTrans tempA = new AffineTrans();
    public static AffineTrans tempB = new AffineTrans();
    /**
     * Taken from hashCode. copyTo passes it on, so a copy answers findById with the same id.
     */
    public int nodeId = this.hashCode();
    public SceneNode parent;
    public Vector3D position;
    public Vector3D scale;
    public AffineTrans localTrans;
    public AffineTrans worldTrans;
    public AffineTrans baseTrans;
    public AffineTrans rotation;
    public Vector3D angle;
    public boolean visible = true;
    public boolean flushAfter = false;
    public boolean transparent = false;
    public boolean enabled = true;
    /**
     * Each setter sets this through markDirty. updateTransform rebuilds only when it is set, and
     * clears it only when the parent was included.
     */
    public boolean dirty = false;
    /**
     * Makes updateTransform build a rotation from angle; reset does not clear it.
     */
    public boolean hasAngle = false;

    public SceneNode() {
        this.position = new Vector3D();
        this.angle = new Vector3D();
        this.scale = new Vector3D();
        this.localTrans = new AffineTrans();
        this.worldTrans = new AffineTrans();
        this.baseTrans = new AffineTrans();
        this.rotation = new AffineTrans();
        this.reset();
    }

    public void render(Graphics3D graphics, SceneNode camera, Effect3D effect, int x, int y) {
    }

    public boolean setTexture(Texture texture) {
        return false;
    }

    public Texture getTexture() {
        return null;
    }

    public final void setParent(SceneNode newParent) {
        this.parent = newParent;
        this.markDirty(true);
    }

    /**
     * Returns the transform to identity with unit scale 4096 and clears dirty; hasAngle, parent
     * and the boolean flags are untouched.
     */
    public final void reset() {
        this.dirty = false;
        this.position.x = 0;
        this.position.y = 0;
        this.position.z = 0;
        this.angle.x = 0;
        this.angle.y = 0;
        this.angle.z = 0;
        this.scale.x = 4096;
        this.scale.y = 4096;
        this.scale.z = 4096;
        this.localTrans.setIdentity();
        this.worldTrans.setIdentity();
        this.baseTrans.setIdentity();
        this.rotation.setIdentity();
    }

    public final void setPosition(int x, int y, int z) {
        this.position.x = x;
        this.position.y = y;
        this.position.z = z;
        this.markDirty(true);
    }

    public final void translate(int dx, int dy, int dz) {
        this.position.x += dx;
        this.position.y += dy;
        this.position.z += dz;
        this.markDirty(true);
    }

    /**
     * Replaces the rotation matrix and zeroes angle; hasAngle keeps its value.
     */
    public void setRotation(Vector3D angles) {
        Matrix3DUtil.buildRotation(this.rotation, angles);
        this.angle.set(0, 0, 0);
        this.markDirty(true);
    }

    public final void setScale(Vector3D newScale) {
        this.scale.x = newScale.x;
        this.scale.y = newScale.y;
        this.scale.z = newScale.z;
        this.markDirty(true);
    }

    public void rotate(Vector3D angles) {
        Matrix3DUtil.buildRotation(tempB, angles);
        // The new rotation is multiplied on the right, so it acts on points before the existing
        // one does.
        this.rotation.mul(this.rotation, tempB);
        this.markDirty(true);
    }

    public final void addAngle(Vector3D delta) {
        // each component wraps around within 0..4095
        this.angle.x += delta.x;
        // Only one wrap is done, so a delta must lie within -4096 to 4095 to keep the value in
        // range: 4000 + 200 gives 104, and 10 - 30 gives 4076.
        if (this.angle.x >= 4096) {
            this.angle.x -= 4096;
        } else if (this.angle.x < 0) {
            this.angle.x = 4096 + this.angle.x;
        }

        this.angle.y += delta.y;
        if (this.angle.y >= 4096) {
            this.angle.y -= 4096;
        } else if (this.angle.y < 0) {
            this.angle.y = 4096 + this.angle.y;
        }

        this.angle.z += delta.z;
        if (this.angle.z >= 4096) {
            this.angle.z -= 4096;
        } else if (this.angle.z < 0) {
            this.angle.z = 4096 + this.angle.z;
        }

        this.hasAngle = true;
        this.markDirty(true);
    }

    /**
     * Brings the world matrix up to date, parents included, and copies it into result.
     */
    public void computeTransform(AffineTrans result) {
        this.updateTransform(true);
        result.set(this.worldTrans);
    }

    /**
     * Computes the inverse of other's world matrix times this node's world matrix, which gives
     * this node's transform in other's space. It returns false when other's matrix cannot be
     * inverted. Both computeTransform calls also clear the nodes' dirty flags.
     */
    public final boolean applyParentTo(SceneNode other, AffineTrans result) {
        other.computeTransform(result);
        if (Matrix3DUtil.invert(result)) {
            this.computeTransform(tempB);
            result.mul(result, tempB);
            return true;
        } else {
            return false;
        }
    }

    public SceneNode copy() {
        return null;
    }

    public SceneNode findById(int id) {
        return this.nodeId == id ? this : null;
    }

    /**
     * Nulls the vectors and matrices; any later setter or transform call throws
     * NullPointerException.
     */
    public void release() {
        this.position = null;
        this.scale = null;
        this.localTrans = null;
        this.worldTrans = null;
        this.baseTrans = null;
        this.rotation = null;
        this.angle = null;
    }

    /**
     * Copies state into target, nodeId and parent included, and marks target dirty so its world
     * matrix is rebuilt on next use. flushAfter and localTrans are not copied.
     */
    public final void copyTo(SceneNode target) {
        target.nodeId = this.nodeId;
        target.visible = this.visible;
        target.transparent = this.transparent;
        target.parent = this.parent;
        target.enabled = this.enabled;
        target.dirty = this.dirty;
        target.hasAngle = this.hasAngle;
        target.position.set(this.position);
        target.scale.set(this.scale);
        target.angle.set(this.angle);
        target.worldTrans.set(this.worldTrans);
        target.baseTrans.set(this.baseTrans);
        target.rotation.set(this.rotation);
        target.markDirty(true);
    }

    /**
     * Sets only this node's flag; propagate is not read here, so child nodes are not marked.
     */
    public void markDirty(boolean propagate) {
        this.dirty = true;
    }

    /**
     * Builds worldTrans as parent × translation × (angle rotation × rotation) × scale × base,
     * skipping any factor that is identity. Example: base identity, unit scale, no rotation and
     * position (10, 0, 0) leave only m03 = 10 before the parent is applied.
     */
    public void updateTransform(boolean includeParent) {
        if (this.dirty) {
            // the local matrix serves as scratch space while building the world matrix
            AffineTrans temp = this.localTrans;
            this.worldTrans.set(this.baseTrans);
            if (this.scale.x != 4096 || this.scale.y != 4096 || this.scale.z != 4096) {
                temp.setIdentity();
                temp.m00 = this.scale.x;
                temp.m11 = this.scale.y;
                temp.m22 = this.scale.z;
                this.worldTrans.mul(temp, this.worldTrans);
            }

            temp.setIdentity();
            if (this.hasAngle) {
                Matrix3DUtil.buildRotation(temp, this.angle);
            }

            if (!Matrix3DUtil.isIdentity(this.rotation)) {
                temp.mul(temp, this.rotation);
            }

            if (!Matrix3DUtil.isIdentity(temp)) {
                this.worldTrans.mul(temp, this.worldTrans);
            }

            if (this.position.x != 0 || this.position.y != 0 || this.position.z != 0) {
                temp.setIdentity();
                temp.m03 = this.position.x;
                temp.m13 = this.position.y;
                temp.m23 = this.position.z;
                this.worldTrans.mul(temp, this.worldTrans);
            }

            if (includeParent && this.parent != null) {
                // Writes the parent's world matrix into temp, first rebuilding the parent if it is
                // dirty.
                this.parent.computeTransform(temp);
                if (!Matrix3DUtil.isIdentity(temp)) {
                    this.worldTrans.mul(temp, this.worldTrans);
                }
            }

            // Without the parent the result is partial, so dirty stays set and the next full
            // update redoes it.
            if (includeParent) {
                this.dirty = false;
            }
        }

    }
}
