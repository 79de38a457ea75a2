/*
 * Stand-in for the phone's built-in micro3D v3 engine: only the members this game calls. Like the
 * engine, it takes only BMP data.
 */
package com.mascotcapsule.micro3d.v3;

public class Texture {
	private byte[] bmp;

	public Texture(byte[] bmp, boolean forModel) {
		if (bmp == null || bmp.length < 54 || bmp[0] != 'B' || bmp[1] != 'M') {
			throw new IllegalArgumentException("not a BMP");
		}
		this.bmp = bmp;
	}

	public void dispose() {
		bmp = null;
	}
}
