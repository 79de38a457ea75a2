/*
 * Stores one batch of micro3d primitives, with its vertex, normal and per-primitive arrays and an
 * optional Texture, and draws it with Graphics3D.renderPrimitives. render refreshes the inherited
 * SceneNode world matrix, combines it with the camera's two matrices, and hands the result to the
 * camera's FigureLayout. The static factories build a tiled textured plane, a one-colour quad and
 * a single textured primitive at the origin. The colors array is passed where renderPrimitives
 * takes texture coordinates and uvs where it takes colors, and the factories fill them to match.
 */
import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Texture;

public final class MeshNode extends SceneNode {
    private int polygonCount;
    /**
     * attributes and renderMode are ORed together as the renderPrimitives command. renderMode
     * holds the bits that setRenderMode, setColorKeyEnabled and setTexture change or test.
     */
    private int attributes;
    private int renderMode;
    private int[] vertices;
    private int[] normals;
    public int[] colors;
    private int[] uvs;
    private Texture texture;

    public MeshNode(int polygonCount, int attributes, int renderMode, int[] vertices, int[] normals, int[] colors, int[] uvs, Texture texture) {
        this.polygonCount = polygonCount;
        this.attributes = attributes;
        this.renderMode = renderMode;
        this.vertices = vertices;
        this.normals = normals;
        // Null normals, colors and uvs become empty arrays; vertices is kept as given.
        if (this.normals == null) {
            this.normals = new int[0];
        }

        this.colors = colors;
        if (this.colors == null) {
            this.colors = new int[0];
        }

        this.uvs = uvs;
        if (this.uvs == null) {
            this.uvs = new int[0];
        }

        this.texture = texture;
    }

    public final void setRenderMode(int mode) {
        // clear the blend bits before applying the new ones
        this.renderMode |= 96;
        this.renderMode ^= 96;
        // mode is ORed in without a mask, so any bits it carries outside 96 stay set afterward.
        this.renderMode |= mode;
    }

    /** Bit 16 makes the texture's palette entry 0 transparent. */
    public final void setColorKeyEnabled(boolean enabled) {
        if (enabled) {
            this.renderMode |= 16;
        } else {
            // OR followed by XOR clears bit 16 whether or not it was set.
            this.renderMode |= 16;
            this.renderMode ^= 16;
        }

    }

    public final void render(Graphics3D graphics, SceneNode cameraNode, Effect3D effect, int x, int y) {
        if (this.visible) {
            Camera camera;
            FigureLayout layout = (camera = (Camera)cameraNode).layout;
            // tempA is static and shared by all nodes, so two renders must not overlap.
            AffineTrans trans = tempA;
            // the local matrix is reused as scratch space here
            AffineTrans view = super.localTrans;
            effect.setTransparency(super.transparent);
            // With enabled false, the world matrix is rebuilt without the parent and stays dirty.
            this.updateTransform(super.enabled);
            camera.applyCameraBefore(view);
            // mul(a, b) stores a times b. The result is the after-matrix times the before-matrix
            // times the world matrix.
            trans.mul(view, super.worldTrans);
            camera.applyCameraAfter(view);
            trans.mul(view, trans);
            layout.setAffineTrans(trans);
            graphics.renderPrimitives(this.texture, x, y, layout, effect, this.attributes | this.renderMode, this.polygonCount, this.vertices, this.normals, this.colors, this.uvs);
            if (super.flushAfter) {
                graphics.flush();
            }

        }
    }

    public final boolean setTexture(Texture newTexture) {
        // Accepts a texture only when renderMode has a bit of 12288 set or attributes matches
        // createTexturedQuad's command. createTiledPlane's 12800 includes 12288 and passes;
        // createIndexedQuad's 2048 fails and leaves the texture unchanged. A null texture is
        // stored but returns false.
        if ((this.renderMode & 12288) == 0 && this.attributes != 83886080) {
            return false;
        }

        this.texture = newTexture;
        return this.texture != null;
    }

    public final Texture getTexture() {
        return this.texture;
    }

    /**
     * The arrays are duplicated but the Texture reference is shared, so releasing either node
     * disposes the texture both use. copyTo then gives the copy the same nodeId, parent and
     * transforms.
     */
    public final SceneNode copy() {
        int[] vertexCopy = null;
        int[] normalCopy = null;
        int[] colorCopy = null;
        int[] uvCopy = null;
        MeshNode node;
        if (this.vertices != null) {
            vertexCopy = new int[this.vertices.length];
            System.arraycopy(this.vertices, 0, vertexCopy, 0, this.vertices.length);
        }

        if (this.normals != null) {
            normalCopy = new int[this.normals.length];
            System.arraycopy(this.normals, 0, normalCopy, 0, this.normals.length);
        }

        if (this.colors != null) {
            colorCopy = new int[this.colors.length];
            System.arraycopy(this.colors, 0, colorCopy, 0, this.colors.length);
        }

        if (this.uvs != null) {
            uvCopy = new int[this.uvs.length];
            System.arraycopy(this.uvs, 0, uvCopy, 0, this.uvs.length);
        }

        node = new MeshNode(this.polygonCount, this.attributes, this.renderMode, vertexCopy, normalCopy, colorCopy, uvCopy, this.texture);
        super.copyTo(node);
        return node;
    }

    /**
     * Frees the inherited vectors and matrices, drops the arrays and disposes the texture; the
     * node cannot render afterward.
     */
    public final void release() {
        super.release();
        this.vertices = null;
        this.normals = null;
        this.colors = null;
        this.uvs = null;
        if (this.texture != null) {
            this.texture.dispose();
            this.texture = null;
        }

    }

    /**
     * Lays out columns × rows flat quads at y 0, starting at (-offsetX, -offsetZ), with each tile
     * taking an equal slice of the texture rectangle. Tiles are stored column by column, so tile =
     * column * rows + row. Example: columns 2 and rows 2 give 4 tiles, 48 vertex ints, 32 texture
     * ints and 12 zero normals.
     */
    public static final MeshNode createTiledPlane(Texture texture, int offsetX, int offsetZ, int texU, int texV, int texWidth, int texHeight, int columns, int rows, int planeWidth, int planeDepth) {
        int tileCount = columns * rows;
        int[] vertexData = new int[tileCount * 3 * 4];
        int[] uvData = new int[tileCount * 2 * 4];
        int[] normalData = new int[tileCount * 3];
        int tile = 0;
        int tileWidth = FixedMath.divide(planeWidth, FixedMath.fromInt(columns));
        int tileDepth = FixedMath.divide(planeDepth, FixedMath.fromInt(rows));
        int x = -offsetX;
        int z = -offsetZ;
        // The integer division happens before the float conversion, so texWidth 100 over 3 columns
        // gives uStep 33.0 and the tiles span 99 of the 100 texels.
        float uStep = texWidth / columns;
        float vStep = texHeight / rows;
        float u = texU;
        float v = texV;

        for(int column = 0; column < columns; ++column) {
            for(int row = 0; row < rows; ++row) {
                int vertexBase = tile * 3 * 4;
                int uvBase = tile * 2 * 4;
                // Corners go (x, z), (x, z + depth), (x + width, z + depth), (x + width, z). Each
                // tile's texture range ends one texel before the next tile's start.
                vertexData[vertexBase + 0] = x;
                vertexData[vertexBase + 2] = z;
                vertexData[vertexBase + 3] = x;
                vertexData[vertexBase + 5] = z + tileDepth;
                vertexData[vertexBase + 6] = x + tileWidth;
                vertexData[vertexBase + 8] = z + tileDepth;
                vertexData[vertexBase + 9] = x + tileWidth;
                vertexData[vertexBase + 11] = z;
                uvData[uvBase + 0] = (int)u;
                uvData[uvBase + 1] = (int)v;
                uvData[uvBase + 2] = (int)u;
                uvData[uvBase + 3] = (int)(v + (vStep - 1.0F));
                uvData[uvBase + 4] = (int)(u + (uStep - 1.0F));
                uvData[uvBase + 5] = (int)(v + (vStep - 1.0F));
                uvData[uvBase + 6] = (int)(u + (uStep - 1.0F));
                uvData[uvBase + 7] = (int)v;
                z += tileDepth;
                v += vStep;
                ++tile;
            }

            // z and v restart at the first row for each new column.
            z = -offsetZ;
            v = (float)texV;
            x += tileWidth;
            u += uStep;
        }

        return new MeshNode(tileCount, 67108864, 12800, vertexData, normalData, uvData, null, texture);
    }

    /**
     * Builds one flat quad, width by depth at y 0, with its corner at (-offsetX, -offsetZ) and a
     * single colour value. The colour array goes into the uvs slot, which renderPrimitives reads
     * as colours.
     */
    public static final MeshNode createIndexedQuad(int color, int offsetX, int offsetZ, int width, int depth) {
        int command = 67108864;
        int[] vertexData = new int[12];
        int[] colorData;
        (colorData = new int[1])[0] = color;
        vertexData[0] = -offsetX;
        vertexData[2] = -offsetZ;
        vertexData[3] = -offsetX;
        vertexData[5] = -offsetZ + depth;
        vertexData[6] = -offsetX + width;
        vertexData[8] = -offsetZ + depth;
        vertexData[9] = -offsetX + width;
        vertexData[11] = -offsetZ;
        return new MeshNode(1, command, 2048, vertexData, null, null, colorData, null);
    }

    /**
     * Builds one primitive at the origin with normal (0, 0, 4096). spriteData holds half the width
     * and height, then the texture rectangle's inclusive corners. Example: width 16, height 8,
     * texU 32 and texV 0 give 8, 4, 0, 32, 0, 47, 7, 0.
     */
    public static final MeshNode createTexturedQuad(Texture texture, int texU, int texV, int width, int height) {
        int command = 83886080;
        int[] vertexData = new int[3];
        int[] normalData = new int[3];
        int[] spriteData = new int[8];
        int[] colorData;
        (colorData = new int[1])[0] = 16777215;
        vertexData[0] = 0;
        vertexData[1] = 0;
        vertexData[2] = 0;
        normalData[0] = 0;
        normalData[1] = 0;
        normalData[2] = 4096;
        spriteData[0] = width / 2;
        spriteData[1] = height / 2;
        spriteData[2] = 0;
        spriteData[3] = texU;
        spriteData[4] = texV;
        spriteData[5] = texU + width - 1;
        spriteData[6] = texV + height - 1;
        spriteData[7] = 0;
        return new MeshNode(1, command, 4096, vertexData, normalData, spriteData, colorData, texture);
    }
}
