/**
 * A car's footprint for Mascot3DManager.carsOverlap and isBehindCar, in the units of getCarBounds.
 */
public final class CollisionBox {
	/** The car's slot in the manager. */
	public int nodeIndex;
	public int width;
	public int length;
	/** The four corners in order around the box, each x, y, z, w. */
	public int[] corners;

	/** bounds are the car's {width, height, length}, as getCarBounds returns them. */
	public CollisionBox(int nodeIndex, int[] bounds) {
		this.nodeIndex = nodeIndex;
		this.width = bounds[0];
		this.length = bounds[2];
		int x = width / 2;
		int z = length / 2;
		corners = new int[] { -x, 0, -z, 4096, x, 0, -z, 4096, x, 0, z, 4096, -x, 0, z, 4096 };
	}
}
