// Stand-in for Minecraft 1.7.10 (the host): a world: client or server, its dimension, profiler and tile entity
// list, and its chunks, handed out by its chunk provider. Render and neighbour notices are not kept.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.profiler.Profiler;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.biome.BiomeGenBase;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraftforge.common.util.ForgeDirection;

public class World implements IBlockAccess {
  public final boolean field_72995_K;
  public final WorldProvider field_73011_w = new WorldProvider();
  public final Profiler field_72984_F = new Profiler();
  public List field_147482_g = new ArrayList();
  protected IChunkProvider field_73020_y;

  public World(boolean isRemote) {
    field_72995_K = isRemote;
    field_73020_y = new ChunkProviderServer(this);
  }

  public IChunkProvider func_72863_F() {
    return field_73020_y;
  }

  public Chunk func_72964_e(int chunkX, int chunkZ) {
    return field_73020_y.func_73154_d(chunkX, chunkZ);
  }

  public Chunk func_72938_d(int x, int z) {
    return func_72964_e(x >> 4, z >> 4);
  }

  public Block func_147439_a(int x, int y, int z) {
    return func_72938_d(x, z).func_150810_a(x & 15, y, z & 15);
  }

  /**
   * Always null in this stub, where the game returns the tile entity stored in the chunk at that
   * position.
   */
  public TileEntity func_147438_o(int x, int y, int z) {
    return null;
  }

  public int func_72802_i(int x, int y, int z, int min) {
    return 0;
  }

  public int func_72805_g(int x, int y, int z) {
    return func_72938_d(x, z).func_76628_c(x & 15, y, z & 15);
  }

  public int func_72879_k(int x, int y, int z, int side) {
    return 0;
  }

  public boolean func_147437_c(int x, int y, int z) {
    return func_147439_a(x, y, z).isAir(this, x, y, z);
  }

  public BiomeGenBase func_72807_a(int x, int z) {
    return null;
  }

  public int func_72800_K() {
    return 256;
  }

  public boolean func_72806_N() {
    return false;
  }

  /**
   * Always gives defaultValue, where Forge uses it only outside the world or in an unloaded chunk
   * and otherwise asks the block.
   */
  public boolean isSideSolid(int x, int y, int z, ForgeDirection side, boolean defaultValue) {
    return defaultValue;
  }

  public void func_72975_g(int x, int z, int y1, int y2) {
  }

  public void func_147479_m(int x, int y, int z) {
  }
}
