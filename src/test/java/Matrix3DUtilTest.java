/*
 * Checks Matrix3DUtil's fixed-point matrix helpers and its BMP encoder against AffineTrans, where
 * 4096 stands for 1.0 in the 3x3 part. A rotation and the inverse built from the same angles must
 * multiply to identity, and a general invert must undo rotation plus translation while refusing a
 * singular matrix and leaving it untouched. The BMP checks read header fields back with readInt:
 * width at offset 18, image size at 34, palette count at 46, palette entries from 54 and one index
 * byte per pixel from 1078.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

/** Rotations, inversion, vertex transforms and the BMP encoder. */
public class Matrix3DUtilTest {

	/**
	 * Reads the 12 entries row by row and compares each with identity within tolerance, because
	 * fixed-point sines and the >>12 in every product leave small rounding errors.
	 */
	static void assertIdentity(AffineTrans t, int tolerance) {
		int[] m = new int[12];
		t.get(m);
		int[] identity = { 4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0 };
		for (int i = 0; i < 12; i++)
			assertEquals("entry " + i, identity[i], m[i], tolerance);
	}

	@Test
	public void rotationsInvertAndTransformAndImagesEncodeAsBmp() {
		Vector3D angles = new Vector3D(300, 700, 1100);
		AffineTrans rotation = new AffineTrans();
		AffineTrans inverse = new AffineTrans();
		Matrix3DUtil.buildRotation(rotation, angles);
		Matrix3DUtil.buildInverseRotation(inverse, angles);
		// mul buffers its result before writing, so the target may also be an operand.
		rotation.mul(rotation, inverse);
		assertIdentity(rotation, 4);

		AffineTrans move = new AffineTrans();
		move.m03 = 4096;
		float[] vertices = { 1, 2, 3, 0, -1, 0, 0, 0 };
		// The expected array reads as vertices every 4 floats: (1,2,3) and (-1,0,0) at index 4
		// each gain 1.0 in x, while indices 3 and 7 stay 0.
		Matrix3DUtil.transformVertices(move, vertices, 4, 0);
		assertArrayEquals(new float[] { 2, 2, 3, 0, 0, 0, 0, 0 }, vertices, 0.001f);

		Emulator.start();
		byte[] bmp = Matrix3DUtil.loadImageAsBmp("/garage.png", 0xFFFFFF);
		assertEquals(64, Matrix3DUtil.readInt(bmp, 18));
		// 64-pixel rows need no padding, so the size is exactly the 1078 header and palette bytes
		// plus 64 * 64 index bytes.
		assertEquals(1078 + 64 * 64, bmp.length);
		// A missing resource gives null instead of an exception.
		assertNull(Matrix3DUtil.loadImageAsBmp("/missing.png", 0xFFFFFF));
	}

	@Test
	public void invertUndoesRotationAndTranslationAndRefusesASingularMatrix() {
		AffineTrans t = new AffineTrans();
		Matrix3DUtil.buildRotation(t, new Vector3D(200, 500, 0));
		t.m03 = 1000;
		t.m13 = -300;
		t.m23 = 250;
		AffineTrans inverse = new AffineTrans();
		inverse.set(t);
		assertTrue(Matrix3DUtil.invert(inverse));
		inverse.mul(inverse, t);
		assertIdentity(inverse, 8);

		AffineTrans flat = new AffineTrans();
		flat.m11 = 0;
		flat.m03 = 77;
		assertFalse(Matrix3DUtil.invert(flat));
		assertEquals(4096, flat.m00);
		assertEquals(0, flat.m11);
		assertEquals(77, flat.m03);
	}

	@Test
	public void encodeBmpReusesPaletteEntriesStoresRowsBottomUpAndCapsAt256() {
		int a = 0x102030;
		int b = 0x405060;
		byte[] bmp = Matrix3DUtil.encodeBmp(new int[] { a, b, a, a }, 2, 2, 0xFFFFFF);
		// Entry 0 goes to neither a nor b here, so a gets index 1 and b index 2.
		assertEquals(3, Matrix3DUtil.readInt(bmp, 46));
		// the first row is stored last, and each row of 2 pixels is padded to 4 bytes, which the
		// header's sizes count
		assertEquals(1, bmp[1078 + 4]);
		assertEquals(2, bmp[1078 + 5]);
		assertEquals(1, bmp[1078]);
		assertEquals(1078 + 4 * 2, bmp.length);
		assertEquals(1078 + 4 * 2, Matrix3DUtil.readInt(bmp, 2));
		assertEquals(4 * 2, Matrix3DUtil.readInt(bmp, 34));
		assertEquals(0x30, bmp[54 + 4]);
		assertEquals(0x20, bmp[54 + 5]);
		assertEquals(0x10, bmp[54 + 6]);

		int[] many = new int[300];
		for (int i = 0; i < many.length; i++)
			many[i] = i + 1;
		// Pixel i has colour i + 1, so all 300 colours differ: the count stops at 256, the last
		// pixel gets index 255, and entry 255 holds the blue byte of colour 300.
		bmp = Matrix3DUtil.encodeBmp(many, 300, 1, 0);
		assertEquals(256, Matrix3DUtil.readInt(bmp, 46));
		assertEquals((byte) 255, bmp[1078 + 299]);
		assertEquals(300 & 0xFF, bmp[54 + 255 * 4]);
	}

	@Test
	public void readIntIsLittleEndianWithTheTopBytesSign() {
		assertEquals(1078, Matrix3DUtil.readInt(new byte[] { 0x36, 0x04, 0, 0 }, 0));
		assertEquals(-1, Matrix3DUtil.readInt(new byte[] { -1, -1, -1, -1 }, 0));
		assertEquals(Integer.MIN_VALUE, Matrix3DUtil.readInt(new byte[] { 0, 0, 0, (byte) 0x80 }, 0));
		// The byte at offset 0 is skipped; bytes -1, 0x80, -1, 0 read little-endian give
		// 0x00FF80FF.
		assertEquals(0x00FF80FF, Matrix3DUtil.readInt(new byte[] { 9, -1, (byte) 0x80, -1, 0 }, 1));
	}
}
