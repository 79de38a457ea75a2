/*
 * Stand-in for the phone's built-in micro3D v3 engine, which no registry serves: only the members
 * this game calls, written from its callers. 4096 is 1.0 in the 3x3 part; the translation column
 * (m03, m13, m23) is in plain units.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
	public int m00, m01, m02, m03;
	public int m10, m11, m12, m13;
	public int m20, m21, m22, m23;

	public AffineTrans() {
		setIdentity();
	}

	public void setIdentity() {
		m00 = m11 = m22 = 4096;
		m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
	}

	public void set(AffineTrans a) {
		m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
		m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
		m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
	}

	/** Takes 12 values, row by row. */
	public void set(int[] m) {
		m00 = m[0]; m01 = m[1]; m02 = m[2]; m03 = m[3];
		m10 = m[4]; m11 = m[5]; m12 = m[6]; m13 = m[7];
		m20 = m[8]; m21 = m[9]; m22 = m[10]; m23 = m[11];
	}

	/** Writes 12 values, row by row. */
	public void get(int[] m) {
		m[0] = m00; m[1] = m01; m[2] = m02; m[3] = m03;
		m[4] = m10; m[5] = m11; m[6] = m12; m[7] = m13;
		m[8] = m20; m[9] = m21; m[10] = m22; m[11] = m23;
	}

	/** this = a × b; this may be a or b. */
	public void mul(AffineTrans a, AffineTrans b) {
		int[] r = new int[12];
		r[0] = dot(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20);
		r[1] = dot(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21);
		r[2] = dot(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22);
		r[3] = dot(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03;
		r[4] = dot(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20);
		r[5] = dot(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21);
		r[6] = dot(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22);
		r[7] = dot(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13;
		r[8] = dot(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20);
		r[9] = dot(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21);
		r[10] = dot(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22);
		r[11] = dot(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23;
		set(r);
	}

	/** Rotation about x; 4096 is a full turn. */
	public void rotationX(int r) {
		int c = cos(r), s = sin(r);
		setRotation(4096, 0, 0, 0, c, -s, 0, s, c);
	}

	public void rotationY(int r) {
		int c = cos(r), s = sin(r);
		setRotation(c, 0, s, 0, 4096, 0, -s, 0, c);
	}

	public void rotationZ(int r) {
		int c = cos(r), s = sin(r);
		setRotation(c, -s, 0, s, c, 0, 0, 0, 4096);
	}

	public Vector3D transform(Vector3D v) {
		return new Vector3D(dot(m00, m01, m02, v.x, v.y, v.z) + m03,
				dot(m10, m11, m12, v.x, v.y, v.z) + m13,
				dot(m20, m21, m22, v.x, v.y, v.z) + m23);
	}

	private void setRotation(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
		m00 = a; m01 = b; m02 = c;
		m10 = d; m11 = e; m12 = f;
		m20 = g; m21 = h; m22 = i;
	}

	private static int dot(int a0, int a1, int a2, int b0, int b1, int b2) {
		return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
	}

	private static int sin(int r) {
		return (int) Math.floor(Math.sin(r * Math.PI / 2048) * 4096 + 0.5);
	}

	private static int cos(int r) {
		return (int) Math.floor(Math.cos(r * Math.PI / 2048) * 4096 + 0.5);
	}
}
