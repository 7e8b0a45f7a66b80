// Stand-in for Minecraft 1.7.10 (the host): texture uploads through the GL11 stand-in.
package net.minecraft.client.renderer.texture;

import java.nio.IntBuffer;

import miteren.Hooks;

import org.lwjgl.opengl.GL11;

public class TextureUtil {
  public static void func_147955_a(int[][] data, int width, int height, int originX, int originY, boolean linear, boolean clamp) {
    // In the game MiteRen's return hook puts this line at the entry of the method.
    if (Hooks.checkMipmapData(data, width, height, originX, originY, linear, clamp)) return;

    // Linear and clamp are ignored here; the game sets the texture filter and wrap from them.
    for (int level = 0; level < data.length; level++) {
      GL11.glTexSubImage2D(3553, level, originX >> level, originY >> level, width >> level, height >> level, 32993, 33639, IntBuffer.wrap(data[level]));
    }
  }

  public static void func_147942_a(int id) {
    GL11.glDeleteTextures(id);
  }

  private static void func_94277_a(int id) {
    GL11.glBindTexture(3553, id);
  }
}
