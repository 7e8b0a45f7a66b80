/*
 * Provides static entry points that forward to ChunkLightUpdater, TextureAtlasOptimizer,
 * ReflectUtil, ColorBlender and BlockRefCounter, or construct an ExtendedLongHashMap.
 * onDynamicTextureUpdate, onTextureBind and onSpriteLoad always return false after their call.
 * Only the two tile entity list methods have logic of their own: one speeds up bulk removal, and
 * the other reconciles a pending list with the world's list before clearing it.
 */
package miteren;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import miteren.util.ReflectUtil;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.LongHashMap;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

import org.apache.commons.lang3.mutable.MutableObject;

public class Hooks {
  public static void onChunkLoad(Chunk chunk) {
    ChunkLightUpdater.populateChunkLighting(chunk);
  }

  public static void recheckChunkGaps(Chunk chunk, boolean singleStep) {
    ChunkLightUpdater.recheckGaps(chunk, singleStep);
  }

  public static void updateLightingColumn(Chunk chunk, int x, int topY, int z) {
    ChunkLightUpdater.updateHeight(chunk, x, topY, z);
  }

  /**
   * Returns isSkyBlocked's result unchanged.
   */
  public static boolean canBlockSeeSky(World world, int x, int y, int z) {
    return ChunkLightUpdater.isSkyBlocked(world, x, y, z);
  }

  public static LongHashMap createLongHashMap() {
    return new ExtendedLongHashMap();
  }

  public static UUID generateUuid() {
    return ReflectUtil.randomUuid();
  }

  public static void onStitch(Stitcher stitcher, TextureMap textureMap) {
    TextureAtlasOptimizer.stitchSprites(stitcher, textureMap);
  }

  public static void onTextureMapStitch(TextureMap textureMap) {
    TextureAtlasOptimizer.updateAnimatedSprites(textureMap);
  }

  public static boolean checkMipmapData(int[][] src, int xOffset, int yOffset,
                                        int width, int height, boolean linear, boolean clamp) {
    return TextureAtlasOptimizer.uploadSubTexture(src, xOffset, yOffset,
            width, height,
            linear, clamp);

  }

  public static boolean onDynamicTextureUpdate(DynamicTexture texture) {
    TextureAtlasOptimizer.allocateDynamicTexture(texture);

    return false;
  }

  public static boolean onTextureBind(AbstractTexture texture) {
    TextureAtlasOptimizer.deleteTexture(texture);

    return false;
  }

  public static boolean onSpriteLoad(TextureMap textureMap, String name, TextureAtlasSprite icon,
                                     MutableObject result) {
    // textureMap and result are not used.
    TextureAtlasOptimizer.setSpriteName(name, icon);

    return false;
  }

  public static void stitchSprite(Stitcher stitcher, TextureAtlasSprite sprite) {
    // The sprite is registered with TextureAtlasOptimizer before the stitcher receives it.
    TextureAtlasOptimizer.addSprite(sprite);
    stitcher.func_110934_a(sprite);
  }

  public static boolean removeAllOptimized(List<TileEntity> pendingList,
                                           Collection<TileEntity> unloadList) {

    // Below 101 pending or 6 unloading entries the collection is used as passed; above both, hash
    // lookups replace a linear scan for each element.
    List<TileEntity> originalList = pendingList;

    // A hash set makes the repeated contains() lookups of removeAll cheap for large lists
    if (originalList.size() > 100 && unloadList.size() > 5) {
      unloadList = new HashSet<TileEntity>(unloadList);
    }

    return originalList.removeAll(unloadList);
  }

  public static void fixTileEntityList(World world, List<TileEntity> pendingList) {
    if (pendingList.isEmpty()) {
      return;
    }

    Collection<TileEntity> remainingList;

    // Lists of up to 3 entries are edited directly, which has no lasting effect because
    // pendingList is cleared at the end. Larger lists are copied to a set, which also collapses
    // duplicates.
    if (pendingList.size() > 3) {
      remainingList = new HashSet<TileEntity>(pendingList);
    } else {
      remainingList = pendingList;
    }

    // Entries already in field_147482_g are dropped so they are not added twice.
    for (TileEntity tileEntity : (List<TileEntity>) world.field_147482_g) {
      remainingList.remove(tileEntity);
    }

    for (TileEntity tileEntity : remainingList) {
      // When func_145837_r() is false the entity joins field_147482_g; otherwise it is removed
      // from its chunk if that chunk is loaded.
      if (!tileEntity.func_145837_r()) {
        world.field_147482_g.add(tileEntity);
        continue;
      }

      // Shifting and masking split world coordinates: x = -1 gives chunk -1 and local 15.
      int chunkX = tileEntity.field_145851_c >> 4;
      int chunkZ = tileEntity.field_145849_e >> 4;

      Chunk chunk = ReflectUtil.getChunkIfLoaded(world, chunkX, chunkZ);

      if (chunk != null) {
        chunk.removeInvalidTileEntity(tileEntity.field_145851_c & 15, tileEntity.field_145848_d,
                                      tileEntity.field_145849_e & 15);
      }
    }

    pendingList.clear();
  }

  public static int blendColorsFast(int a, int b, int c, int d, boolean blendAlpha) {
    return ColorBlender.blendColors(a, b, c, d, blendAlpha);
  }

  public static void countBlocks(ExtendedBlockStorage storage) {
    BlockRefCounter.updateCounts(storage);
  }
}
