import java.io.DataInputStream;
import java.io.InputStream;

/**
 * A closed line of points on the ground, x and z in the units that setCarPosition takes: a track
 * wall or a training path. It is read from the resource "/<id>.dat", an int count and then count
 * pairs of ints x and z; a missing resource leaves the rope empty.
 */
public final class Rope {
	public int count;
	private int[] baseX;
	private int[] baseZ;
	private int[] pointX;
	private int[] pointZ;
	private int bend;
	private int nearest;

	/** The loaded point first becomes point 0; the ones before it follow the last. */
	public Rope(String id, int first) {
		InputStream is = null;
		try {
			is = getClass().getResourceAsStream("/" + id + ".dat");
			DataInputStream dis = new DataInputStream(is);
			int n = dis.readInt();
			baseX = new int[n];
			baseZ = new int[n];
			for (int i = 0; i < n; i++) {
				int at = (i + n - first % n) % n;
				baseX[at] = dis.readInt();
				baseZ[at] = dis.readInt();
			}
			pointX = new int[n];
			pointZ = new int[n];
			count = n;
			setBend(0);
		} catch (Exception ex) {
		} finally {
			try {
				is.close();
			} catch (Exception ex) {
			}
		}
	}

	public final int getX(int i) {
		return pointX[i];
	}

	public final int getZ(int i) {
		return pointZ[i];
	}

	/**
	 * Shifts the line sideways by amount, added to the earlier shifts: each point moves along (-dz,
	 * dx), the turned direction from the point before it to the point after it.
	 */
	public final void setBend(int amount) {
		bend += amount;
		for (int i = 0; i < count; i++) {
			int dx = baseX[(i + 1) % count] - baseX[(i + count - 1) % count];
			int dz = baseZ[(i + 1) % count] - baseZ[(i + count - 1) % count];
			int length = FixedMath.sqrt(FixedMath.square(dx) + FixedMath.square(dz));
			pointX[i] = baseX[i] + FixedMath.multiply(FixedMath.divide(-dz, length), bend);
			pointZ[i] = baseZ[i] + FixedMath.multiply(FixedMath.divide(dx, length), bend);
		}
	}

	/** Remembers the point nearest to (x, z), around which collide looks. */
	public final void setPosition(int x, int z) {
		int best = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			int d = FixedMath.square(pointX[i] - x) + FixedMath.square(pointZ[i] - z);
			if (d < best) {
				best = d;
				nearest = i;
			}
		}
	}

	/**
	 * Tests the ground line of segment {x0, y0, z0, x1, y1, z1} against the rope's edges: with near
	 * set, only the edges within window points of the position, otherwise all. On a crossing, out[0]
	 * and out[1] take the crossing nearest to the segment's start, and out[8] and out[9] the points of
	 * its edge, for solveReach.
	 */
	public final boolean collide(int[] segment, boolean near, int[] out, int window) {
		boolean hit = false;
		int best = 4097;
		int from = nearest - window;
		int to = nearest + window;
		if (!near || 2 * window >= count) {
			from = 0;
			to = count;
		}
		int rx = segment[3] - segment[0];
		int rz = segment[5] - segment[2];
		for (int e = from; e < to; e++) {
			int a = (e + count) % count;
			int b = (a + 1) % count;
			int sx = pointX[b] - pointX[a];
			int sz = pointZ[b] - pointZ[a];
			int denom = FixedMath.multiply(rx, sz) - FixedMath.multiply(rz, sx);
			if (denom == 0)
				continue;
			int qx = pointX[a] - segment[0];
			int qz = pointZ[a] - segment[2];
			// t runs along the segment and u along the edge, both 0 to 4096 on a crossing
			int t = FixedMath.divide(FixedMath.multiply(qx, sz) - FixedMath.multiply(qz, sx), denom);
			int u = FixedMath.divide(FixedMath.multiply(qx, rz) - FixedMath.multiply(qz, rx), denom);
			if (t >= 0 && t <= 4096 && u >= 0 && u <= 4096 && t < best) {
				best = t;
				hit = true;
				out[0] = segment[0] + FixedMath.multiply(rx, t);
				out[1] = segment[2] + FixedMath.multiply(rz, t);
				out[8] = a;
				out[9] = b;
			}
		}
		return hit;
	}

	/**
	 * Finds where the circle of reach around the anchor meets the edge from point a to point b:
	 * out[0] takes the number of points, 1 or 2, and out[1] on their x, z pairs. False when the
	 * circle misses the edge.
	 */
	public final boolean solveReach(int anchorX, int anchorZ, int reach, int a, int b, int[] out) {
		int dx = pointX[b] - pointX[a];
		int dz = pointZ[b] - pointZ[a];
		int length = FixedMath.sqrt(FixedMath.square(dx) + FixedMath.square(dz));
		if (length == 0)
			return false;
		int ux = FixedMath.divide(dx, length);
		int uz = FixedMath.divide(dz, length);
		// distance along the edge to the point nearest to the anchor
		int along = FixedMath.multiply(anchorX - pointX[a], ux) + FixedMath.multiply(anchorZ - pointZ[a], uz);
		int offX = pointX[a] + FixedMath.multiply(ux, along) - anchorX;
		int offZ = pointZ[a] + FixedMath.multiply(uz, along) - anchorZ;
		int rest = FixedMath.square(reach) - FixedMath.square(offX) - FixedMath.square(offZ);
		if (rest < 0)
			return false;
		int half = FixedMath.sqrt(rest);
		int found = 0;
		for (int side = -1; side <= 1; side += 2) {
			int s = along + side * half;
			if (s >= 0 && s <= length) {
				out[1 + found * 2] = pointX[a] + FixedMath.multiply(ux, s);
				out[2 + found * 2] = pointZ[a] + FixedMath.multiply(uz, s);
				found++;
			}
		}
		out[0] = found;
		return found > 0;
	}

	public final void release() {
		baseX = null;
		baseZ = null;
		pointX = null;
		pointZ = null;
		count = 0;
	}
}
