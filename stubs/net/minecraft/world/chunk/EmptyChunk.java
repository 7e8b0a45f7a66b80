// Stand-in for Minecraft 1.7.10 (the host): the empty chunk that a provider hands out for an unloaded position.
package net.minecraft.world.chunk;

import net.minecraft.world.World;

public class EmptyChunk extends Chunk {
  public EmptyChunk(World world, int x, int z) {
    super(world, x, z);
  }
}
