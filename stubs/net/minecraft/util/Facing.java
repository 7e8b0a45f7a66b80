// Stand-in for Minecraft 1.7.10 (the host): the block offsets of the six sides: down, up, north, south, west, east.
package net.minecraft.util;

public class Facing {
  public static final int[] field_71586_b = new int[] {0, 0, 0, 0, -1, 1};
  public static final int[] field_71587_c = new int[] {-1, 1, 0, 0, 0, 0};
  public static final int[] field_71585_d = new int[] {0, 0, -1, 1, 0, 0};
}
