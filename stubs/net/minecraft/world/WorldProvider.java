// Stand-in for Minecraft 1.7.10 (the host): a world's dimension; the overworld has sky light.
package net.minecraft.world;

public class WorldProvider {
  public boolean field_76576_e;
}
