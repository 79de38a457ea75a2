/*
 * Fixed-point helpers for the MascotCapsule 3D API and for image conversion, where 4096 stands for
 * 1.0 as in FixedMath. Rotations are built axis by axis into an AffineTrans, and invert builds the
 * inverse by cofactor expansion, using buildMinor and determinant3 on shared static buffers. A
 * second path turns a resource image into an in-memory 8-bit palettized BMP: createBmpHeader
 * allocates the whole file, encodeBmp fills the pixel rows, paletteIndex grows the palette, and
 * writeInt, writeShort and readInt handle the little-endian fields. The static scratch objects are
 * shared by every caller, so calls that use the same buffer must not overlap.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Matrix3DUtil
{

	/**
	 * Reused by transformVertices for each vertex, so no vector is allocated per vertex.
	 */
	public static final Vector3D scratchVector = new Vector3D();
	/**
	 * Temporary axis rotation used by buildRotation and buildInverseRotation; passing this object
	 * as their out argument would make out and the temporary the same object.
	 */
	public static final AffineTrans scratchTrans = new AffineTrans();
	/**
	 * inverseBuf holds the adjugate and then the inverse; matrixBuf holds the matrix read from the
	 * transform.
	 */
	public static final int[] inverseBuf = new int[16];
	public static final int[] matrixBuf = new int[16];

	/**
	 * The 3x3 minor in row-major order, rebuilt for every cofactor.
	 */
	public static final int[] minorBuf = new int[9];

	/**
	 * Multiplies by 0.0027777778 and truncates toward zero, e.g. 1000 gives 2.777 and then 2.
	 */
	public static final int scaleAngle(int angle)
	{
		return (int) ((float) angle * 0.0027777778F);
	}

	/**
	 * Builds out = Rz·Rx·Ry, each factor multiplied on the right; zero angles are skipped, so an
	 * all-zero rotation leaves the identity.
	 */
	public static final void buildRotation(AffineTrans out, Vector3D rotation)
	{
		AffineTrans temp = Matrix3DUtil.scratchTrans;
		out.setIdentity();
		if (rotation.z != 0)
		{
			temp.setIdentity();
			temp.rotationZ(rotation.z);
			out.mul(out, temp);
		}

		if (rotation.x != 0)
		{
			temp.setIdentity();
			temp.rotationX(rotation.x);
			out.mul(out, temp);
		}

		if (rotation.y != 0)
		{
			temp.setIdentity();
			temp.rotationY(rotation.y);
			out.mul(out, temp);
		}
	}

	/**
	 * Applies the negated angles in the reverse order Y, X, Z, giving Ry(-y)·Rx(-x)·Rz(-z), the
	 * inverse of the product that buildRotation builds.
	 */
	public static final void buildInverseRotation(AffineTrans out, Vector3D rotation)
	{
		AffineTrans temp = Matrix3DUtil.scratchTrans;
		out.setIdentity();
		if (rotation.y != 0)
		{
			temp.setIdentity();
			temp.rotationY(-rotation.y);
			out.mul(out, temp);
		}

		if (rotation.x != 0)
		{
			temp.setIdentity();
			temp.rotationX(-rotation.x);
			out.mul(out, temp);
		}

		if (rotation.z != 0)
		{
			temp.setIdentity();
			temp.rotationZ(-rotation.z);
			out.mul(out, temp);
		}
	}

	/**
	 * Replaces trans with its inverse and returns true, or leaves trans untouched and returns
	 * false when the fixed-point determinant comes out as zero.
	 */
	public static final boolean invert(AffineTrans trans)
	{
		int[] buf = Matrix3DUtil.inverseBuf;
		int[] src = Matrix3DUtil.matrixBuf;
		trans.get(src);
		// Forces the bottom-right element to fixed-point one before the 4x4 expansion.
		src[15] = 4096;
		int[] minor = Matrix3DUtil.minorBuf;

		int det = 0;
		int sign = 4096;
		for (int row = 0; row < 4; ++row)
		{
			for (int col = 0; col < 4; ++col)
			{
				buildMinor(src, minor, row, col);
				// Writing to col*4+row transposes the cofactors, so buf ends up holding the
				// adjugate.
				buf[col * 4 + row] = FixedMath.multiply(determinant3(minor), sign);
				if (row == 0)
				{
					// The determinant is the expansion along row 0, reusing the row-0 cofactors
					// just computed.
					det += FixedMath.multiply(src[row * 4 + col], buf[col * 4 + row]);
				}
				// The sign alternates along a row, and the reset below starts each row with the
				// opposite sign of the row before, giving the checkerboard; e.g. row 1 runs -, +,
				// -, so column 2 is negative.
				sign = sign < 0 ? 4096 : -4096;
			}
			// starting sign of the next row's cofactors
			sign = (row + 1) % 2 == 0 ? 4096 : -4096;
		}

		if (det != 0)
		{

			// 1/det in fixed point; every adjugate entry is scaled by it.
			int inverseDet = FixedMath.divide(4096, det);
			for (int i = 0; i < 16; ++i)
			{
				buf[i] = FixedMath.multiply(inverseDet, buf[i]);
			}
			trans.set(buf);
			return true;
		}
		return false;
	}

	/**
	 * Copies the 4x4 row-major src into dst as the 3x3 matrix left after removing the given row
	 * and column, keeping the order of the remaining entries.
	 */
	public static final void buildMinor(int[] src, int[] dst, int row, int col)
	{
		int setRow = 0, setCol = 0;
		for (int r = 0; r < 4; ++r)
		{
			if (r == row)
				continue;
			for (int c = 0; c < 4; ++c)
			{
				if (c == col)
					continue;
				dst[setRow * 3 + setCol] = src[r * 4 + c];
				++setCol;
			}
			++setRow;
			setCol = 0;
		}
	}

	/**
	 * Expands along the first row; every product is a fixed-point multiply, so small entries can
	 * lose precision.
	 */
	private static int determinant3(int[] m)
	{
		return FixedMath.multiply(m[0], FixedMath.multiply(m[4], m[8]) - FixedMath.multiply(m[7], m[5]))
				- FixedMath.multiply(m[1], FixedMath.multiply(m[3], m[8]) - FixedMath.multiply(m[6], m[5]))
				+ FixedMath.multiply(m[2], FixedMath.multiply(m[3], m[7]) - FixedMath.multiply(m[6], m[4]));
	}

	/**
	 * Compares only the rotation part and translation of the 3x4 transform with 4096 on the
	 * diagonal and 0 everywhere else.
	 */
	public static final boolean isIdentity(AffineTrans t)
	{
		return t.m00 == 4096 && t.m01 == 0 && t.m02 == 0 && t.m03 == 0 && t.m10 == 0 && t.m11 == 4096 && t.m12 == 0
				&& t.m13 == 0 && t.m20 == 0 && t.m21 == 0 && t.m22 == 4096 && t.m23 == 0;
	}

	/**
	 * Treats vertices as packed records starting at offset, one every stride floats, with x, y and
	 * z first; each is converted to fixed point (four decimal places), transformed and written
	 * back in place, so i+2 must be in range for every visited i.
	 */
	public static final void transformVertices(AffineTrans trans, float[] vertices, int stride, int offset)
	{
		int count = vertices.length;
		Vector3D scratch = Matrix3DUtil.scratchVector;
		for (int i = offset; i < count; i += stride)
		{
			scratch.x = FixedMath.fromFloat(vertices[i]);
			scratch.y = FixedMath.fromFloat(vertices[i + 1]);
			scratch.z = FixedMath.fromFloat(vertices[i + 2]);
			Vector3D result = trans.transform(scratch);
			vertices[i] = FixedMath.toFloat(result.x);
			vertices[i + 1] = FixedMath.toFloat(result.y);
			vertices[i + 2] = FixedMath.toFloat(result.z);
		}
	}

	/**
	 * Returns null when the image resource cannot be read.
	 */
	public static final byte[] loadImageAsBmp(String resource, int transparentColor)
	{
		try
		{
			Image img = Image.createImage(resource);
			int[] pixels = new int[img.getWidth() * img.getHeight()];
			img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
			return encodeBmp(pixels, img.getWidth(), img.getHeight(), transparentColor);
		}
		catch (IOException e)
		{

			return null;
		}
	}

	/**
	 * Writes an 8-bit palettized BMP. Rows are stored bottom-up, each padded to a multiple of four
	 * bytes, so rowEnd starts at the last row: 1078 bytes of header and palette plus
	 * paddedWidth*(height-1).
	 */
	public static final byte[] encodeBmp(int[] pixels, int width, int height, int transparentColor)
	{
		// The header also stores transparentColor as palette entry 0, which matches the initial
		// paletteIndex of 0.
		byte[] bmp = createBmpHeader(width, height, transparentColor);
		// Rows are padded to a multiple of four bytes, e.g. width 10 gives 12.
		int paddedWidth = width + (4 - width % 4) % 4;
		int rowEnd = 1078 + paddedWidth * (height - 1);
		int pixelIndex = 0;
		byte paletteIndex = 0;
		for (int row = 0; row < height; ++row)
		{
			for (int col = 0; col < width; ++col)
			{
				// transparentColor is reused to hold the last colour seen, so a run of equal
				// pixels keeps the cached palette index without a search.
				if (pixels[pixelIndex] == transparentColor)
				{
					bmp[rowEnd + col] = paletteIndex;
				}
				else
				{
					transparentColor = pixels[pixelIndex];
					paletteIndex = paletteIndex(bmp, transparentColor);
					bmp[rowEnd + col] = paletteIndex;
				}
				++pixelIndex;
			}
			// Jumps to the start of the next source row; pixels are top-down while rowEnd walks
			// bottom-up.
			pixelIndex = (row + 1) * width;
			rowEnd -= paddedWidth;
		}
		return bmp;
	}

	/**
	 * Searches the palette entries from offset 54, four bytes each in blue, green, red order, for
	 * an exact match, taking the count from offset 46. A new colour is appended and both count
	 * fields are updated; once 256 entries exist, the last entry is overwritten instead.
	 */
	public static final byte paletteIndex(byte[] bmp, int color)
	{
		int index = -1;
		int base = 54;
		byte red = (byte) (color >> 16 & 0xFF);
		byte green = (byte) (color >> 8 & 0xFF);
		byte blue = (byte) (color & 0xFF);
		int colorCount = readInt(bmp, 46);
		for (int i = 0; i < colorCount; ++i)
		{
			if (blue == bmp[base])
			{
				if (green == bmp[base + 1])
				{
					if (red == bmp[base + 2])
					{
						index = i;
						// Ends the loop at the first match.
						i = colorCount; 
					}
				}
			}
			base += 4;
		}
		if (index < 0)
		{
			if (colorCount == 256)
			{
				--colorCount;
			}
			base = 54 + colorCount * 4;
			bmp[base] = blue;
			bmp[base + 1] = green;
			bmp[base + 2] = red;
			writeInt(bmp, colorCount + 1, 46);
			writeInt(bmp, colorCount + 1, 50);
			index = colorCount;
		}
		return (byte) index;
	}

	/**
	 * Allocates the whole file: 54 header bytes plus a 256-entry palette of 4 bytes each makes
	 * 1078, followed by the padded rows. The palette starts with the single entry
	 * transparentColor, whose low three bytes land as blue, green, red.
	 */
	public static final byte[] createBmpHeader(int width, int height, int transparentColor)
	{
		int numPad = (4 - width % 4) % 4;
		int paddedWidth = width + numPad;
		byte[] bmp = new byte[1078 + paddedWidth * height];
		writeShort(bmp, (short) 19778, 0);
		writeInt(bmp, 1078 + paddedWidth * height, 2);
		writeInt(bmp, 1078, 10);
		writeInt(bmp, 40, 14);
		writeInt(bmp, width, 18);
		writeInt(bmp, height, 22);
		writeShort(bmp, (short) 1, 26);
		writeShort(bmp, (short) 8, 28);
		writeInt(bmp, paddedWidth * height, 34);
		writeInt(bmp, 2834, 38);
		writeInt(bmp, 2834, 42);
		// The palette count starts at 1 for the entry written at 54.
		writeInt(bmp, 1, 46);
		writeInt(bmp, 1, 50);
		writeInt(bmp, transparentColor, 54);
		return bmp;
	}

	/**
	 * Little-endian: each shift pair isolates one byte, lowest byte first.
	 */
	public static final void writeInt(byte[] buf, int value, int offset)
	{
		buf[offset] = (byte) (value << 24 >>> 24);
		buf[offset + 1] = (byte) (value << 16 >>> 24);
		buf[offset + 2] = (byte) (value << 8 >>> 24);
		buf[offset + 3] = (byte) (value >>> 24);
	}

	public static final void writeShort(byte[] buf, short value, int offset)
	{
		buf[offset] = (byte) (value & 0xFF);
		buf[offset + 1] = (byte) (value >> 8 & 0xFF);
	}

	/**
	 * Reverses writeInt; negative bytes go through a shift that drops their sign extension before
	 * they are placed.
	 */
	public static final int readInt(byte[] bmp, int offset)
	{
		int result = 0;
		if (bmp[offset] < 0)
		{
			result |= bmp[offset] << 24 >>> 24;
		}
		else
		{
			result |= bmp[offset];
		}
		if (bmp[offset + 1] < 0)
		{
			result |= bmp[offset + 1] << 24 >>> 16;
		}
		else
		{
			result |= bmp[offset + 1] << 8;
		}
		if (bmp[offset + 2] < 0)
		{
			result |= bmp[offset + 2] << 24 >>> 8;
		}
		else
		{
			result |= bmp[offset + 2] << 16;
		}
		result |= bmp[offset + 3] << 24;
		return result;
	}
}
