/*
 * Stand-in for the phone's built-in micro3D v3 engine: only the members this game calls. It keeps
 * the settings; the stand-in renderer draws nothing with them.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
	private AffineTrans trans;
	private int centerX, centerY;
	private int near, far, angle;

	public void setAffineTrans(AffineTrans trans) {
		this.trans = trans;
	}

	public void setCenter(int x, int y) {
		centerX = x;
		centerY = y;
	}

	/** angle is the view angle, 4096 a full turn. */
	public void setPerspective(int near, int far, int angle) {
		this.near = near;
		this.far = far;
		this.angle = angle;
	}
}
