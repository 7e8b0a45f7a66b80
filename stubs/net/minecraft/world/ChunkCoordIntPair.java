// Stand-in for Minecraft 1.7.10 (the host): chunk coordinates and their long key.
package net.minecraft.world;

public class ChunkCoordIntPair {
  public static long func_77272_a(int x, int z) {
    return (long) x & 4294967295L | ((long) z & 4294967295L) << 32;
  }
}
