// Stand-in for Minecraft 1.7.10 (the host): a 16-high section of a chunk: block ids (low byte array plus a
// high-nibble array made for the first id above 255), metadata, block and sky light, and its block counts, which
// the stand-in leaves to the game's recount.
package net.minecraft.world.chunk.storage;

import net.minecraft.block.Block;
import net.minecraft.world.chunk.NibbleArray;

public class ExtendedBlockStorage {
  private final int yBase;
  private int field_76682_b;
  private int field_76683_c;
  private final byte[] blockIds = new byte[4096];
  private NibbleArray blockIdsHigh;
  private final NibbleArray metadata = new NibbleArray(4096);
  private final NibbleArray blockLight = new NibbleArray(4096);
  private final NibbleArray skyLight;

  public ExtendedBlockStorage(int yBase, boolean hasSky) {
    this.yBase = yBase;
    skyLight = hasSky ? new NibbleArray(4096) : null;
  }

  public int func_76662_d() {
    return yBase;
  }

  public byte[] func_76658_g() {
    return blockIds;
  }

  public NibbleArray func_76660_i() {
    return blockIdsHigh;
  }

  public Block func_150819_a(int x, int y, int z) {
    int id = blockIds[y << 8 | z << 4 | x] & 255;

    if (blockIdsHigh != null) {
      id |= blockIdsHigh.func_76582_a(x, y, z) << 8;
    }

    return Block.func_149729_e(id);
  }

  public void func_150818_a(int x, int y, int z, Block block) {
    int id = Block.func_149682_b(block);
    blockIds[y << 8 | z << 4 | x] = (byte) id;

    if (id > 255 && blockIdsHigh == null) {
      blockIdsHigh = new NibbleArray(4096);
    }

    if (blockIdsHigh != null) {
      blockIdsHigh.func_76581_a(x, y, z, id >> 8);
    }
  }

  public int func_76665_b(int x, int y, int z) {
    return metadata.func_76582_a(x, y, z);
  }

  public void func_76654_b(int x, int y, int z, int meta) {
    metadata.func_76581_a(x, y, z, meta);
  }

  public int func_76670_c(int x, int y, int z) {
    return skyLight.func_76582_a(x, y, z);
  }

  public void func_76657_c(int x, int y, int z, int value) {
    skyLight.func_76581_a(x, y, z, value);
  }

  public int func_76674_d(int x, int y, int z) {
    return blockLight.func_76582_a(x, y, z);
  }

  public void func_76677_d(int x, int y, int z, int value) {
    blockLight.func_76581_a(x, y, z, value);
  }
}
