/*
 * Changes how atlas sprites are laid out and where animated sprite uploads go. stitchSprites takes
 * the sprites queued by addSprite and packs those for which func_130098_m() is true into a compact
 * block inside the main layout. It copies their data into per-mip buffers and records a
 * StitchedAtlasState for each TextureMap. While updateAnimatedSprites runs, currentState makes
 * uploadSubTexture capture frame data into those buffers; RenderTickHandler uploads them later.
 * Other uploads to an atlas are repeated on its spare texture, and DynamicTexture ids are swapped
 * with spares in the same way. Reflective handles are resolved once by initReflection.
 */
package miteren;

import cpw.mods.fml.common.FMLCommonHandler;

import java.awt.Point;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.texture.TextureUtil;

import org.apache.commons.lang3.mutable.MutableInt;
import org.lwjgl.opengl.GL11;

import miteren.util.ReflectUtil;

public final class TextureAtlasOptimizer
{
    /**
     * Filled by addSprite and emptied at the start of each stitchSprites call, so each queued
     * sprite takes part in exactly one stitch.
     */
    private static List pendingSprites = new ArrayList();
    /**
     * Keyed by TextureMap; re-stitching a map replaces its entry, and nothing in this class
     * removes entries.
     */
    static Map atlasStates = new HashMap();
    /**
     * Non-null only while updateAnimatedSprites iterates, which is what routes uploads into the
     * capture branch.
     */
    private static StitchedAtlasState currentState;
    /**
     * Maps each DynamicTexture to a MutableInt holding its spare GL id, or -1 when none is
     * allocated.
     */
    private static Map dynamicTextureIds;
    /**
     * True while this code performs its own TextureUtil upload, so the nested uploadSubTexture
     * call returns false and the data is neither captured nor mirrored.
     */
    static boolean uploading;
    static Method bindMethod;
    static Field glTextureIdField;
    private static Field mipmapLevelField;
    private static Field animatedSpritesField;
    private static Field mipmapLevelsField;
    private static Field spriteNameField;
    private static Field widthField;
    private static Field heightField;

    static
    {
        dynamicTextureIds = new HashMap();
        uploading = false;
    }

    public static void registerHandlers()
    {
        // The render tick handler is registered only on the client and only when
        // LoadingPlugin.hasShadersMod() is false.
        if (FMLCommonHandler.instance().getSide().isClient() && !LoadingPlugin.hasShadersMod())
        {
            FMLCommonHandler.instance().bus().register(new RenderTickHandler());
        }
    }

    public static void addSprite(TextureAtlasSprite sprite)
    {
        pendingSprites.add(sprite);
    }

    public static void stitchSprites(Stitcher stitcher, TextureMap map)
    {
        initReflection();
        List sprites = new ArrayList(pendingSprites);
        pendingSprites.clear();
        Collections.sort(sprites, new SpriteSizeComparator());
        int newMipmaps;

        if (!sprites.isEmpty())
        {
            // Sprites are sorted largest first, so the last one limits the mipmap level.
            TextureAtlasSprite t = (TextureAtlasSprite)sprites.get(sprites.size() - 1);
            // numberOfTrailingZeros(highestOneBit(n)) is floor(log2(n)) of the smaller side: 16x24
            // gives 4, and 12x12 gives 3 because highestOneBit(12) is 8.
            newMipmaps = Integer.numberOfTrailingZeros(Integer.highestOneBit(Math.min(t.func_94211_a(), t.func_94216_b())));
            int origMipmaps = Minecraft.func_71410_x().field_71474_y.field_151442_I;

            // This only logs a warning; the level actually used is read from the map's own field
            // below.
            if (newMipmaps < origMipmaps)
            {
                LoadingPlugin.logger.warn("The sprite {} caused the mipmap level to drop from {} to {} because it\'s too small ({}x{} px).", new Object[] {t.func_94215_i(), Integer.valueOf(origMipmaps), Integer.valueOf(newMipmaps), Integer.valueOf(t.func_94211_a()), Integer.valueOf(t.func_94216_b())});
            }
        }

        List dynamicSprites = new ArrayList();
        Iterator spriteIterator = sprites.iterator();

        while (spriteIterator.hasNext())
        {
            TextureAtlasSprite sprite = (TextureAtlasSprite)spriteIterator.next();

            // Sprites for which func_130098_m() is true move to dynamicSprites, and
            // iterator.remove keeps them out of the normal packing pass.
            if (sprite.func_130098_m())
            {
                dynamicSprites.add(sprite);
                spriteIterator.remove();
            }
        }

        try
        {
            newMipmaps = mipmapLevelsField.getInt(map);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        // Alignment is 2^levels but at least 8, e.g. 4 levels gives 16 and 2 gives 8, so each
        // placed origin shifted right by a level number stays exact.
        int alignment = Math.max(8, 1 << newMipmaps);
        int maxSize = Minecraft.func_71369_N();
        SpritePacker dynamicPacker = new SpritePacker(alignment, false, maxSize);
        dynamicPacker.packAll(dynamicSprites);
        SpritePacker normalPacker = new SpritePacker(alignment, true, maxSize);
        // The dynamic sprites are packed first as one block, and the block is placed in the main
        // atlas; offset is that block's top-left corner in atlas pixels, (0, 0) when there is none.
        Point offset = dynamicSprites.isEmpty() ? new Point() : normalPacker.insertPacker(dynamicPacker);
        // After insertion, the dynamic sprites are found through normalPacker.positions, checked
        // against the reserved area below.
        dynamicPacker.positions.clear();
        normalPacker.packAll(sprites);
        normalPacker.applyTo(stitcher);

        int[][] mipmaps;
        Iterator entries;
        Map.Entry entry;
        Point point;

        try
        {
            // Level 0 plus one buffer per reduced level; for a 64x32 dynamic block with 2 levels,
            // the sizes are 2048, 512 and 128 ints.
            mipmaps = new int[newMipmaps + 1][];

            for (int mip = 0; mip < mipmaps.length; ++mip)
            {
                mipmaps[mip] = new int[(dynamicPacker.width >> mip) * (dynamicPacker.height >> mip)];
            }

            entries = normalPacker.positions.entrySet().iterator();

            while (entries.hasNext())
            {
                entry = (Map.Entry)entries.next();
                TextureAtlasSprite sprite = (TextureAtlasSprite)entry.getKey();
                point = (Point)entry.getValue();

                // Only sprites inside the area reserved for the dynamic packer are copied.
                if (point.x >= offset.x && point.y >= offset.y && point.x - offset.x < dynamicPacker.width && point.y - offset.y < dynamicPacker.height)
                {
                    int spriteRight = point.x - offset.x + sprite.func_94211_a();
                    int areaWidth = dynamicPacker.width;
                    int spriteBottom = point.y - offset.y + sprite.func_94216_b();
                    int areaHeight = dynamicPacker.height;
                    // Copies as many levels as func_147965_a(0) returns, using the area width as
                    // the row stride.
                    copyMipData(sprite.func_147965_a(0), mipmaps, point.x - offset.x, point.y - offset.y, sprite.func_94211_a(), dynamicPacker.width);
                }
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        Map states = atlasStates;
        map.func_130086_a();
        StitchedAtlasState previous;

        // put returns the map's earlier state; its spare texture is deleted so a re-stitch does
        // not keep an orphaned GL texture, and the new state starts with -1.
        if ((previous = (StitchedAtlasState)states.put(map, new StitchedAtlasState(normalPacker, dynamicPacker, offset, mipmaps))) != null && previous.glTextureId >= 0)
        {
            GL11.glDeleteTextures(previous.glTextureId);
            previous.glTextureId = -1;
        }
    }

    public static void updateAnimatedSprites(TextureMap map)
    {
        try
        {
            // The state is null for a map that was never stitched; then currentState stays null
            // and uploads fall through to the other branches.
            StitchedAtlasState state = (StitchedAtlasState)atlasStates.get(map);
            List animatedSprites = (List)animatedSpritesField.get(map);
            currentState = state;
            Iterator iterator = animatedSprites.iterator();

            while (iterator.hasNext())
            {
                TextureAtlasSprite sprite = (TextureAtlasSprite)iterator.next();
                // Any upload made during these calls reaches uploadSubTexture while currentState
                // is set, so the upload is captured instead of sent to GL.
                sprite.func_94219_l();
            }

            currentState = null;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true only when the data was captured into the current state's buffers; the mirrored
     * and reentrant cases return false.
     */
    public static boolean uploadSubTexture(int[][] data, int width, int height, int xOffset, int yOffset, boolean linear, boolean clamp)
    {
        if (currentState != null)
        {
            // Converts atlas coordinates to positions inside the dynamic region, e.g. xOffset 80
            // with origin.x 64 gives 16.
            int localX = xOffset - currentState.origin.x;
            int localY = yOffset - currentState.origin.y;
            int areaWidth = currentState.mainPacker.width;
            int areaHeight = currentState.mainPacker.height;

            // Levels beyond the buffer count are dropped, e.g. 5 levels into 3 buffers keeps
            // levels 0 to 2; shorter data is fine because copyMipData walks only the source's
            // levels.
            if (data.length > currentState.mipData.length)
            {
                LoadingPlugin.logger.debug("Texture upload data count out of range: got {}, expected {} from {}.", new Object[] {Integer.valueOf(data.length), Integer.valueOf(currentState.mipData.length), ReflectUtil.getCallerLocation()});
                data = (int[][])((int[][])Arrays.copyOf(data, currentState.mipData.length));
            }

            copyMipData(data, currentState.mipData, localX, localY, width, currentState.mainPacker.width);
            // Read and cleared by RenderTickHandler at the start of the next render tick.
            currentState.pendingUpload = true;
            return true;
        }
        else if (uploading)
        {
            // Nested call from this code's own upload: returning false lets TextureUtil finish the
            // upload normally.
            return false;
        }
        else
        {
            // 32873 = GL_TEXTURE_BINDING_2D
            int id = GL11.glGetInteger(32873);
            // Finds the atlas whose current id is bound; if none matches, nothing extra happens.
            Iterator entryIterator = atlasStates.entrySet().iterator();

            while (entryIterator.hasNext())
            {
                Map.Entry entry = (Map.Entry)entryIterator.next();
                TextureMap map = (TextureMap)entry.getKey();

                if (map.func_110552_b() == id)
                {
                    StitchedAtlasState state = (StitchedAtlasState)entry.getValue();
                    int textureWidth = state.width;
                    int textureHeight = state.height;

                    if (data.length > state.mipData.length)
                    {
                        LoadingPlugin.logger.debug("Texture upload data count out of range: got {}, expected {} from {}.", new Object[] {Integer.valueOf(data.length), Integer.valueOf(state.mipData.length), ReflectUtil.getCallerLocation()});
                        data = (int[][])((int[][])Arrays.copyOf(data, state.mipData.length));
                    }

                    try
                    {
                        if (state.glTextureId < 0)
                        {
                            allocateAtlasTexture(map, state);
                        }

                        // Sends the same data at the same offsets to the spare texture, then
                        // rebinds the atlas id, so the caller's upload still reaches the bound
                        // atlas and both textures of the pair stay equal outside the dynamic
                        // region.
                        bindMethod.invoke((Object)null, new Object[] {Integer.valueOf(state.glTextureId)});
                        uploading = true;
                        TextureUtil.func_147955_a(data, width, height, xOffset, yOffset, linear, clamp);
                        uploading = false;
                        bindMethod.invoke((Object)null, new Object[] {Integer.valueOf(map.func_110552_b())});
                    }
                    catch (Exception e)
                    {
                        throw new RuntimeException(e);
                    }

                    break;
                }
            }

            // The normal upload still proceeds after mirroring.
            return false;
        }
    }

    /**
     * Each call swaps the texture's GL id with its spare, allocating the spare once with a single
     * level, so successive calls alternate between two ids.
     */
    public static void allocateDynamicTexture(DynamicTexture texture)
    {
        initReflection();
        MutableInt counter = (MutableInt)dynamicTextureIds.get(texture);

        if (counter == null)
        {
            counter = new MutableInt(-1);
            dynamicTextureIds.put(texture, counter);
        }

        try
        {
            int width = widthField.getInt(texture);
            int height = heightField.getInt(texture);

            if (((MutableInt)counter).getValue().intValue() < 0)
            {
                ((MutableInt)counter).setValue(Integer.valueOf(GL11.glGenTextures()));
                // Level count 0 means only level 0 is allocated; anisotropy 1.0 passes the >= 1
                // check inside allocateTexture.
                allocateTexture(((MutableInt)counter).getValue().intValue(), 0, width, height, 1.0F);
            }

            // Swap the texture's GL id with the spare one.
            int id = texture.func_110552_b();
            glTextureIdField.setInt(texture, ((MutableInt)counter).getValue().intValue());
            ((MutableInt)counter).setValue(Integer.valueOf(id));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * For an atlas, the state is kept but its id returns to -1, so the next use reallocates it;
     * for a DynamicTexture, the entry is removed entirely.
     */
    public static void deleteTexture(AbstractTexture texture)
    {
        StitchedAtlasState state;

        if (texture instanceof TextureMap)
        {
            state = (StitchedAtlasState)atlasStates.get(texture);

            if (state != null && state.glTextureId >= 0)
            {
                GL11.glDeleteTextures(state.glTextureId);
                state.glTextureId = -1;
            }
        }
        else if (texture instanceof DynamicTexture)
        {
            MutableInt counter = (MutableInt)dynamicTextureIds.remove(texture);

            if (counter != null && ((MutableInt)counter).getValue().intValue() >= 0)
            {
                GL11.glDeleteTextures(((MutableInt)counter).getValue().intValue());
            }
        }
    }

    public static void setSpriteName(String newName, TextureAtlasSprite sprite)
    {
        initReflection();

        // The name field is written only when the name differs.
        if (!newName.equals(sprite.func_94215_i()))
        {
            try
            {
                spriteNameField.set(sprite, newName);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }

            sprite.func_94215_i();
        }
    }

    /**
     * Copies each source level into the matching target level, with widths and offsets shifted
     * right by the level. There are three cases: narrower source rows are written into the target
     * at the offset, wider source rows are read from the offset, and equal widths use one block
     * copy. Example: a 16-wide source at (16, 8) in a 64-wide target starts at index 8*64+16 = 528
     * and advances 64 per row.
     */
    private static void copyMipData(int[][] source, int[][] target, int offsetX, int offsetY, int width, int targetWidth)
    {
        for (int mip = 0; mip < source.length; ++mip)
        {
            int[] srcData = source[mip];
            int[] dstData = target[mip];
            int dstWidth = targetWidth >> mip;
            int srcWidth = width >> mip;
            int dstYOffset = offsetY >> mip;
            int dstXOffset = offsetX >> mip;
            int[] dst = dstData;
            int[] src = srcData;

            if (srcWidth < dstWidth)
            {
                int i = dstYOffset * dstWidth + dstXOffset;

                // Stops when the remaining source cannot fill a whole row, so a partial trailing
                // row is never copied.
                for (int j = 0; j + srcWidth <= src.length; j += srcWidth)
                {
                    System.arraycopy(src, j, dst, i, srcWidth);
                    i += dstWidth;
                }
            }
            else if (srcWidth > dstWidth)
            {
                int i = dstYOffset * srcWidth + dstXOffset;

                // Fills the whole target with a window of width dstWidth read from the larger
                // source, starting at the offset.
                for (int j = 0; j < dst.length; j += dstWidth)
                {
                    System.arraycopy(src, i, dst, j, dstWidth);
                    i += srcWidth;
                }
            }
            else
            {
                int i = dstYOffset * srcWidth + dstXOffset;

                // With equal widths, one contiguous copy suffices: either a target-sized slice of
                // the source at the offset, or the whole source into the target at the offset.
                if (src.length >= dst.length)
                {
                    System.arraycopy(src, i, dst, 0, dst.length);
                }
                else
                {
                    System.arraycopy(src, 0, dst, i, src.length);
                }
            }
        }
    }

    static void allocateAtlasTexture(TextureMap map, StitchedAtlasState state)
    {
        try
        {
            // The value of field_147637_k is passed as the anisotropy argument.
            int e = mipmapLevelField.getInt(map);
            int oldId = state.glTextureId;
            state.glTextureId = GL11.glGenTextures();
            // The spare gets as many levels as there are capture buffers, at the full atlas size.
            allocateTexture(state.glTextureId, state.mipData.length - 1, state.width, state.height, (float)e);
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    private static void allocateTexture(int id, int mipmaps, int width, int height, float anisotropy)
    {
        try
        {
            // Binds the new id and sets its parameters before allocating, since the GL calls below
            // act on the bound texture.
            TextureUtil.func_147942_a(id);
            bindMethod.invoke((Object)null, new Object[] {Integer.valueOf(id)});

            if (OpenGlHelper.field_148825_d && anisotropy >= 1.0F)
            {
                GL11.glTexParameterf(3553, 34046, anisotropy);
            }

            // Mip-range parameters are set only when there are reduced levels.
            if (mipmaps > 0)
            {
                GL11.glTexParameteri(3553, 33085, mipmaps);
                GL11.glTexParameterf(3553, 33082, 0.0F);
                GL11.glTexParameterf(3553, 33083, (float)mipmaps);
                GL11.glTexParameterf(3553, 34049, 0.0F);
            }

            // A null buffer allocates each level without data; level n is width >> n by height >>
            // n, e.g. 1024x512 with 2 levels gives 1024x512, 512x256 and 256x128.
            for (int mip = 0; mip <= mipmaps; ++mip)
            {
                GL11.glTexImage2D(3553, mip, 6408, width >> mip, height >> mip, 0, 32993, 33639, (IntBuffer)null);
            }
        }
        catch (Throwable t)
        {
            throw rethrow(t);
        }
    }

    private static void initReflection()
    {
        // bindMethod is assigned first and acts as the once-only guard; any lookup failure becomes
        // a RuntimeException.
        if (bindMethod == null)
        {
            try
            {
                bindMethod = TextureUtil.class.getDeclaredMethod("func_94277_a", new Class[] {Integer.TYPE});
                bindMethod.setAccessible(true);
                glTextureIdField = AbstractTexture.class.getDeclaredField("field_110553_a");
                glTextureIdField.setAccessible(true);
                mipmapLevelField = TextureMap.class.getDeclaredField("field_147637_k");
                mipmapLevelField.setAccessible(true);
                animatedSpritesField = TextureMap.class.getDeclaredField("field_94258_i");
                animatedSpritesField.setAccessible(true);
                mipmapLevelsField = TextureMap.class.getDeclaredField("field_147636_j");
                mipmapLevelsField.setAccessible(true);
                Field stitcherField = Stitcher.class.getDeclaredField("field_94319_a");
                stitcherField.setAccessible(true);
                spriteNameField = TextureAtlasSprite.class.getDeclaredField("field_110984_i");
                spriteNameField.setAccessible(true);
                Field spriteField = TextureAtlasSprite.class.getDeclaredField("field_110982_k");
                spriteField.setAccessible(true);
                widthField = DynamicTexture.class.getDeclaredField("field_94233_j");
                widthField.setAccessible(true);
                heightField = DynamicTexture.class.getDeclaredField("field_94234_k");
                heightField.setAccessible(true);
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    // Rethrows any throwable without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is erased, so the cast does nothing at runtime and checked throwables pass through
        // undeclared; the RuntimeException return type lets callers write throw rethrow(t).
        throw (T)thrown;
    }
}
