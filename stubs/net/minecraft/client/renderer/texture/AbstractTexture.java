// Stand-in for Minecraft 1.7.10 (the host): a texture with its GL id, generated on first use.
package net.minecraft.client.renderer.texture;

import org.lwjgl.opengl.GL11;

public abstract class AbstractTexture {
  protected int field_110553_a = -1;

  public int func_110552_b() {
    if (field_110553_a == -1) {
      field_110553_a = GL11.glGenTextures();
    }

    return field_110553_a;
  }
}
