// Stand-in for Minecraft 1.7.10 (the host): hands out the chunks of a world.
package net.minecraft.world.chunk;

public interface IChunkProvider {
  boolean func_73149_a(int x, int z);

  Chunk func_73154_d(int x, int z);
}
