// Stand-in for Minecraft 1.7.10 (the host): maths helpers.
package net.minecraft.util;

public class MathHelper {
  public static int func_76130_a(int value) {
    return value >= 0 ? value : -value;
  }
}
