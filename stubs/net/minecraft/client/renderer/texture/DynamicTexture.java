// Stand-in for Minecraft 1.7.10 (the host): a texture whose pixels the game updates.
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
  private final int field_94233_j;
  private final int field_94234_k;

  public DynamicTexture(int width, int height) {
    // The game's also allocates the pixel array and the GL texture.
    field_94233_j = width;
    field_94234_k = height;
  }
}
