/*
 * Holds an ordered list of child scene nodes and passes rendering, dirty marking, texture setting,
 * copying and release down to each of them, so a whole tree can be driven from its root. Adding or
 * inserting a child sets that child's parent to this group, and removal by id clears it. Lookups
 * by id or for a texture search depth-first in child order and stop at the first hit. After
 * release the list is dropped, so add and insert do nothing and lookups return empty results.
 */
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

import java.util.Vector;

public final class NodeGroup extends SceneNode {
    /**
     * The order of this vector is both the render order and the search order. Release sets it to
     * null.
     */
    private Vector children = new Vector();
    
    public final int getChildCount() {
        if (children != null) {
            return children.size();
        }
        return 0;
    }
    
    /**
     * The group's own flag is set to true whatever mark is, while mark itself is passed unchanged
     * to every child.
     */
    public final void markDirty(boolean mark) {
        dirty = true;
        int size = children.size();
        for (int i = 0; i < size; i++) {
            SceneNode node;
            (node = (SceneNode) children.elementAt(i)).markDirty(mark);
        }
    }
    
    /**
     * Makes a deep copy: copyTo copies the base state, then each child is copied recursively and
     * added in the same order, so the new children point to the new group as their parent.
     */
    public final SceneNode copy() {
        final NodeGroup nodeGroup = new NodeGroup();
        copyTo(nodeGroup);
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; i++) {
                nodeGroup.addChild(((SceneNode) children.elementAt(i)).copy());
            }
        }
        return nodeGroup;
    }
    
    public final void render(final Graphics3D graphics3D, final SceneNode camera, final Effect3D effect3D, final int x, final int y) {
        if (visible && children != null) {
            int size = children.size();
            for (int i = 0; i < size; ++i) {
                SceneNode node;
                (node = (SceneNode)children.elementAt(i)).render(graphics3D, camera, effect3D, x, y);
            }
            // A single flush follows the whole subtree, after every child has drawn. An invisible
            // group neither draws nor flushes.
            if (flushAfter) {
                graphics3D.flush();
            }
        }
    }
    
    /**
     * Returns true if any child in the subtree reported true. Every child is visited, with no
     * early stop.
     */
    public final boolean setTexture(final Texture texture) {
        boolean b = false;
        if (children != null) {
            int size = children.size();
            for (int i = 0; i < size; ++i) {
                final SceneNode sceneNode;
                if ((sceneNode = (SceneNode)children.elementAt(i)) instanceof NodeGroup) {
                    b |= ((NodeGroup)sceneNode).setTexture(texture);
                }
                else {
                    b |= sceneNode.setTexture(texture);
                }
            }
        }
        return b;
    }
    
    public final Texture getTexture() {
        Texture texture = null;
        if (children != null) {
            final int size = children.size();
            for (int n = 0; n < size; ++n) {
                texture = ((SceneNode)children.elementAt(n)).getTexture();
                if (texture != null) {
                    break;
                }
            }
        }
        return texture;
    }
    
    public final void addChild(SceneNode sceneNode) {
        if (children != null) {
            children.addElement(sceneNode);
            sceneNode.setParent(this);
        }
    }
    
    public final void insertChild(SceneNode sceneNode, final int n) {
        if (children != null) {
            // An index at or past the end appends, so inserting at 10 into 3 children puts the
            // node last.
            if (n >= children.size()) {
                children.addElement(sceneNode);
            }
            else {
                children.insertElementAt(sceneNode, n);
            }
            sceneNode.setParent(this);
        }
    }
    
    public final void removeChildrenById(final int n) {
        if (children != null) {
            int size = children.size();
            int i;
            int n2;
            // Example with ids 5, 7, 5 and n of 5: index 0 matches and is removed, i stays 0 on
            // the 7, then index 1 matches the second 5, size drops to 1 and the loop ends with
            // only the 7 left.
            for (i = 0; i < size; i = n2 + 1) {
                final SceneNode sceneNode;
                if ((sceneNode = (SceneNode)children.elementAt(i)).nodeId == n) {
                    sceneNode.setParent(null);
                    children.removeElementAt(i);
                    --size;
                    // stay on the same index, the next child has moved into it
                    n2 = i - 1;
                }
                else {
                    n2 = i;
                }
            }
        }
    }
    
    public final void removeChild(final SceneNode sceneNode) {
        // removeElement drops only the first match among direct children. Only if none matches
        // does the search recurse into every child group, and it leaves the parent link as it was.
        if (children != null && !children.removeElement(sceneNode)) {
            int n = 0;
            for (int i = children.size(); n < i; ++n) {
                SceneNode sceneNode2;
                if ((sceneNode2 = (SceneNode)children.elementAt(n)) instanceof NodeGroup) {
                    ((NodeGroup)sceneNode2).removeChild(sceneNode);
                }
            }
        }
    }
    
    public final SceneNode getChild(final int n) {
        if (children != null && n < children.size()) {
            return (SceneNode)children.elementAt(n);
        }
        return null;
    }
    
    public final SceneNode findById(int i) {
        SceneNode sceneNode = null;
        if (children != null) {
            final int size = children.size();
            // Any non-null result from the base lookup is answered with this group itself.
            // Otherwise the children are searched in order.
            sceneNode = super.findById(i);
            if (sceneNode == null) {
                for (int n = 0; n < size; n++) {
                    sceneNode = ((SceneNode) children.elementAt(n)).findById(i);
                    if (sceneNode != null) {
                        break;
                    }
                }
            }
            else {
                sceneNode = this;
            }
        }
        return sceneNode;
    }
    
    public final void release() {
        super.release();
        if (children != null) {
            int i = 0;
            for (int size = children.size(); i < size; i++) {
                ((SceneNode) children.elementAt(i)).release();
            }
            // Once the list is null, later adds are ignored and the child count reads zero.
            children = null;
        }
    }
}
