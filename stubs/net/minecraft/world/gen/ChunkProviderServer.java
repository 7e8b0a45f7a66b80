// Stand-in for Minecraft 1.7.10 (the host): a server world's chunk provider: loaded chunks are kept in
// field_73244_f under ChunkCoordIntPair.func_77272_a(x, z); a chunk it loads starts empty, and an unloaded position
// gets an EmptyChunk.
package net.minecraft.world.gen;

import net.minecraft.util.LongHashMap;
import net.minecraft.world.ChunkCoordIntPair;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.EmptyChunk;
import net.minecraft.world.chunk.IChunkProvider;

public class ChunkProviderServer implements IChunkProvider {
  public LongHashMap field_73244_f = new LongHashMap();
  private final World worldObj;

  public ChunkProviderServer(World world) {
    worldObj = world;
  }

  public boolean func_73149_a(int x, int z) {
    return field_73244_f.func_76161_b(ChunkCoordIntPair.func_77272_a(x, z));
  }

  /**
   * Each miss gets a new EmptyChunk, where the game reuses one empty chunk or, when set to load on
   * request, loads the chunk.
   */
  public Chunk func_73154_d(int x, int z) {
    Chunk chunk = (Chunk) field_73244_f.func_76164_a(ChunkCoordIntPair.func_77272_a(x, z));
    return chunk == null ? new EmptyChunk(worldObj, x, z) : chunk;
  }

  public Chunk func_73158_c(int x, int z) {
    Chunk chunk = (Chunk) field_73244_f.func_76164_a(ChunkCoordIntPair.func_77272_a(x, z));

    if (chunk == null) {
      chunk = new Chunk(worldObj, x, z);
      field_73244_f.func_76163_a(ChunkCoordIntPair.func_77272_a(x, z), chunk);
    }

    return chunk;
  }
}
