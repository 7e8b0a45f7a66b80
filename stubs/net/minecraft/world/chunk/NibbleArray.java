// Stand-in for Minecraft 1.7.10 (the host): an array of 4-bit values, two to a byte, indexed y << 8 | z << 4 | x.
package net.minecraft.world.chunk;

public class NibbleArray {
  public final byte[] field_76585_a;

  public NibbleArray(int size) {
    field_76585_a = new byte[size >> 1];
  }

  public int func_76582_a(int x, int y, int z) {
    int index = y << 8 | z << 4 | x;
    return field_76585_a[index >> 1] >> ((index & 1) << 2) & 15;
  }

  public void func_76581_a(int x, int y, int z, int value) {
    int index = y << 8 | z << 4 | x;
    int shift = (index & 1) << 2;
    field_76585_a[index >> 1] = (byte) (field_76585_a[index >> 1] & ~(15 << shift) | (value & 15) << shift);
  }
}
