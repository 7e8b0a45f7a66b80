/*
 * Per-atlas record created by stitchSprites. Its spare texture id and pendingUpload flag are
 * shared: uploadSubTexture sets the flag, RenderTickHandler clears it and swaps ids, and
 * deleteTexture or a re-stitch resets the id to -1.
 */
package miteren;

import java.awt.Point;

final class StitchedAtlasState
{
    /**
     * Full atlas size, taken from the first packer, which stitchSprites passes as the normal
     * packer.
     */
    final int width;
    final int height;
    /**
     * stitchSprites passes the dynamic-sprite packer here, so its width and height are the size of
     * the region that mipData covers.
     */
    final SpritePacker mainPacker;
    /**
     * Top-left corner of the dynamic region inside the atlas, in atlas pixels.
     */
    final Point origin;
    /**
     * One array per mip level; level n holds (w >> n) * (h >> n) ints for the dynamic region,
     * row-major with width w >> n.
     */
    final int[][] mipData;
    /**
     * -1 means no spare GL texture is allocated.
     */
    int glTextureId = -1;
    boolean pendingUpload;

    StitchedAtlasState(SpritePacker packer, SpritePacker mainPacker, Point origin, int[][] mipData)
    {
        this.width = packer.width;
        this.height = packer.height;
        this.mainPacker = mainPacker;
        this.origin = origin;
        this.mipData = mipData;
    }
}
