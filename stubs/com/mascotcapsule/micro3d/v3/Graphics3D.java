/*
 * Stand-in for the phone's built-in micro3D v3 renderer: a plain stand-in that draws nothing, so
 * the game's 2D parts (fills, backdrop, offscreen views) show and its scene graph runs.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	public void bind(Graphics g) {
	}

	public void release(Graphics g) {
	}

	public void flush() {
	}

	public void dispose() {
	}

	public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
	}

	public void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
			int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
	}
}
