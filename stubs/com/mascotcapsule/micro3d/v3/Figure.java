/*
 * Stand-in for the phone's built-in micro3D v3 engine: only the members this game calls. The model
 * data is read but not parsed, since the stand-in renderer draws nothing.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Figure {
	private byte[] data;
	private Texture[] textures;

	public Figure(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; ) {
				out.write(b);
			}
			data = out.toByteArray();
		} finally {
			in.close();
		}
	}

	public void setTexture(Texture[] textures) {
		this.textures = textures;
	}

	public void dispose() {
		data = null;
		textures = null;
	}
}
