/*
 * Builds small scene graphs by hand and checks how SceneNode, NodeGroup, FigureNode, MeshNode and
 * Camera work together. Positions and rotations compose from the root down to the node asked, and
 * applyParentTo expresses a node in another node's frame. Groups add, insert, find, copy, remove
 * and release children; meshes accept a texture only in a textured mode and build their per-quad
 * values. render leaves the node's transform in the shared static SceneNode.tempA, which the last
 * test reads to see where the camera puts a node.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Figure;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

/** Nodes, groups, figures and meshes, and the camera they draw through. */
public class SceneGraphTest {

	/**
	 * A minimal 2 by 2 texture built through the same encoder the game uses.
	 */
	static Texture texture() {
		return new Texture(Matrix3DUtil.encodeBmp(new int[4], 2, 2, 0), true);
	}

	/**
	 * Loads the car figure with no texture.
	 */
	static FigureNode figure() throws Exception {
		return new FigureNode(new Figure("/car.mbac"), null);
	}

	static NodeGroup group(int id) {
		NodeGroup g = new NodeGroup();
		g.nodeId = id;
		return g;
	}

	@Test
	public void nodesTakeTheirParentsTransformAndGroupsHoldFindCopyAndReleaseChildren() throws Exception {
		NodeGroup root = group(1);
		root.setPosition(1000, 0, 0);
		root.setRotation(new Vector3D(0, 1024, 0));
		FigureNode car = figure();
		car.nodeId = 2;
		car.setPosition(0, 0, 500);
		root.addChild(car);
		AffineTrans world = new AffineTrans();
		car.computeTransform(world);
		// a quarter turn about y takes +z to +x
		assertEquals(1500, world.m03, 1);
		assertEquals(0, world.m23, 1);

		Texture texture = texture();
		// A group takes the texture and hands it to its children, so getTexture returns the same
		// object.
		assertTrue(root.setTexture(texture));
		assertSame(texture, root.getTexture());
		NodeGroup copy = (NodeGroup) root.copy();
		copy.getChild(0).setPosition(0, 0, 0);
		// The copy has its own child nodes: moving the copy's child leaves the original at z 500.
		assertEquals(500, car.position.z);
		// Copied figures still share one texture object.
		assertSame(root.findById(2).getTexture(), copy.findById(2).getTexture());
		assertSame(root, root.findById(1));

		root.release();
		// After release the group is empty, further addChild calls are ignored, and findById finds
		// nothing.
		assertEquals(0, root.getChildCount());
		root.addChild(figure());
		assertEquals(0, root.getChildCount());
		assertNull(root.findById(2));
	}

	@Test
	public void parentChainsComposeAndApplyParentToExpressesANodeInAnothersFrame() {
		NodeGroup a = group(1);
		NodeGroup b = group(2);
		NodeGroup c = group(3);
		a.addChild(b);
		b.addChild(c);
		a.setPosition(100, 0, 0);
		b.setPosition(0, 200, 0);
		c.setPosition(0, 0, 300);
		AffineTrans t = new AffineTrans();
		// With no rotations, each level adds its own offset: 100, 200 and 300 along x, y and z.
		c.computeTransform(t);
		assertEquals(100, t.m03);
		assertEquals(200, t.m13);
		assertEquals(300, t.m23);
		a.translate(5, 0, 0);
		c.computeTransform(t);
		assertEquals("a move of the root reaches the leaf", 105, t.m03);

		// Seen from b's frame, only c's own 300 along z remains.
		assertTrue(c.applyParentTo(b, t));
		assertEquals(0, t.m03);
		assertEquals(0, t.m13);
		assertEquals(300, t.m23);
	}

	@Test
	public void groupsInsertAppendAndRemoveOnlyTheirOwnChildrenById() {
		NodeGroup g = group(1);
		NodeGroup inner = group(9);
		SceneNode x = group(7);
		SceneNode y = group(7);
		g.addChild(x);
		g.addChild(inner);
		inner.addChild(y);
		SceneNode z = group(8);
		// An index past the end appends, so z lands at index 2; index 0 prepends, and an index out
		// of range reads back as null.
		g.insertChild(z, 99);
		assertSame(z, g.getChild(2));
		g.insertChild(group(5), 0);
		assertEquals(5, g.getChild(0).nodeId);
		assertNull(g.getChild(10));

		// Only x, the direct child with id 7, goes, and its parent is cleared; y, inside inner,
		// stays findable.
		g.removeChildrenById(7);
		assertEquals(3, g.getChildCount());
		assertNull(x.parent);
		assertSame(y, g.findById(7));
		// Removing y through g takes it out of inner, its actual parent.
		g.removeChild(y);
		assertEquals(0, inner.getChildCount());
		g.removeChild(z);
		assertEquals(2, g.getChildCount());
	}

	@Test
	public void meshesTakeATextureOnlyWhenDrawnTexturedAndBuildTheirQuadsAndPlanes() {
		Texture texture = texture();
		MeshNode quad = MeshNode.createIndexedQuad(0xFF00FF, 0, 0, 4096, 4096);
		// In the quad's starting mode the texture is refused and nothing is stored.
		assertFalse(quad.setTexture(texture));
		assertNull(quad.getTexture());
		// After setRenderMode(4096) the same texture is accepted.
		quad.setRenderMode(4096);
		assertTrue(quad.setTexture(texture));

		MeshNode sprite = new MeshNode(1, 83886080, 0, new int[3], null, null, null, null);
		assertTrue("a sprite takes a texture whatever its mode", sprite.setTexture(texture));
		sprite = MeshNode.createTexturedQuad(null, 8, 0, 32, 40);
		assertTrue(sprite.setTexture(texture));
		// Setting null reports false and clears the texture.
		assertFalse(sprite.setTexture(null));
		assertNull(sprite.getTexture());
		assertArrayEquals(new int[] { 16, 20, 0, 8, 0, 39, 39, 0 }, sprite.colors);

		// 64 by 96 split 2 by 3 gives 32-pixel tiles; six tiles of 8 values each make 48.
		MeshNode plane = MeshNode.createTiledPlane(null, 0, 0, 0, 0, 64, 96, 2, 3, 8192, 12288);
		assertTrue(plane.setTexture(texture));
		assertEquals(48, plane.colors.length);
		// tile 1 is the second row of the first column: v from 32 to 63
		assertArrayEquals(new int[] { 0, 32, 0, 63, 31, 63, 31, 32 }, java.util.Arrays.copyOfRange(plane.colors, 8, 16));
		// A copied mesh has its own colors array but keeps the same texture object.
		MeshNode copy = (MeshNode) plane.copy();
		copy.colors[0] = 99;
		assertEquals(0, plane.colors[0]);
		assertSame(texture, copy.getTexture());
	}

	@Test
	public void aNodeAtTheCamerasPositionIsDrawnAtTheOriginOfItsView() throws Exception {
		Camera camera = new Camera();
		camera.setPosition(800, 100, -300);
		camera.setRotation(new Vector3D(0, 700, 0));
		// addAngle adds pitch 200 to the yaw 700 already set, the same angles buildRotation is
		// given below.
		camera.addAngle(new Vector3D(200, 0, 0));
		FigureNode node = figure();
		node.setPosition(800, 100, -300);
		node.render(new Graphics3D(), camera, new Effect3D(), 0, 0);
		// A node at the camera's position ends up with a zero translation in tempA.
		assertEquals(0, SceneNode.tempA.m03);
		assertEquals(0, SceneNode.tempA.m13);
		assertEquals(0, SceneNode.tempA.m23);

		// a point ahead of the turned camera lands on the view's own z axis
		AffineTrans turn = new AffineTrans();
		Matrix3DUtil.buildRotation(turn, new Vector3D(200, 700, 0));
		Vector3D ahead = turn.transform(new Vector3D(0, 0, 1000));
		MeshNode mesh = MeshNode.createIndexedQuad(0, 0, 0, 10, 10);
		mesh.setPosition(800 + ahead.x, 100 + ahead.y, -300 + ahead.z);
		mesh.render(new Graphics3D(), camera, new Effect3D(), 0, 0);
		// Tolerance 4 absorbs rounding from fixed-point sines and the >>12 in each product.
		assertEquals(0, SceneNode.tempA.m03, 4);
		assertEquals(0, SceneNode.tempA.m13, 4);
		assertEquals(1000, SceneNode.tempA.m23, 4);
	}
}
