// Stand-in for Minecraft 1.7.10 (the host): GL capabilities; the stand-in renderer has no anisotropic filtering.
package net.minecraft.client.renderer;

public class OpenGlHelper {
  public static boolean field_148825_d = false;
}
