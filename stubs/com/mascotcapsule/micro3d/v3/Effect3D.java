/*
 * Stand-in for the phone's built-in micro3D v3 engine: only the members this game calls. It keeps
 * the settings; the stand-in renderer draws nothing with them.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
	private int shading;
	private Light light;
	private boolean transparency;

	public void setShadingType(int shading) {
		this.shading = shading;
	}

	public void setLight(Light light) {
		this.light = light;
	}

	public void setTransparency(boolean transparency) {
		this.transparency = transparency;
	}
}
