// Stand-in for Minecraft 1.7.10 (the host): a texture atlas, with its mipmap levels, anisotropy and animated sprites.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.List;

public class TextureMap extends AbstractTexture {
  private final int field_94255_a;
  private final List field_94258_i = new ArrayList();
  private int field_147636_j;
  private int field_147637_k = 1;

  /**
   * The game's constructor also takes the base path of its textures.
   */
  public TextureMap(int textureType) {
    field_94255_a = textureType;
  }

  public int func_130086_a() {
    return field_94255_a;
  }

  public void func_147633_a(int mipmapLevels) {
    field_147636_j = mipmapLevels;
  }
}
