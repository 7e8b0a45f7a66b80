// Stand-in for LWJGL's GL11 (the renderer): keeps texture ids, the bound 2D texture and the
// pixels of each level, so what is uploaded can be read back. Parameters are not kept; a GL error throws.
package org.lwjgl.opengl;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

public final class GL11 {
  // Each texture maps its level to {width, height} followed by the pixels.
  private static final Map textures = new HashMap();
  private static int nextId = 1;
  private static int bound;

  public static int glGenTextures() {
    textures.put(Integer.valueOf(nextId), new HashMap());
    return nextId++;
  }

  public static void glDeleteTextures(int id) {
    textures.remove(Integer.valueOf(id));

    if (bound == id) {
      bound = 0;
    }
  }

  public static boolean glIsTexture(int id) {
    return textures.containsKey(Integer.valueOf(id));
  }

  // Binding an unused name makes a texture of it, as in GL.
  public static void glBindTexture(int target, int id) {
    if (id != 0 && !textures.containsKey(Integer.valueOf(id))) {
      textures.put(Integer.valueOf(id), new HashMap());
    }

    bound = id;
  }

  // 32873 is GL_TEXTURE_BINDING_2D.
  public static int glGetInteger(int pname) {
    // Any other pname throws in this stub, unlike GL, which answers every valid query through this
    // call.
    if (pname != 32873) {
      throw new IllegalArgumentException("pname " + pname);
    }

    return bound;
  }

  public static void glTexParameteri(int target, int pname, int param) {
  }

  public static void glTexParameterf(int target, int pname, float param) {
  }

  public static void glTexImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, IntBuffer pixels) {
    int[] data = new int[2 + width * height];
    data[0] = width;
    data[1] = height;

    if (pixels != null) {
      pixels.get(data, 2, width * height);
    }

    boundLevels().put(Integer.valueOf(level), data);
  }

  public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, IntBuffer pixels) {
    int[] data = level(level);

    if (x < 0 || y < 0 || x + width > data[0] || y + height > data[1]) {
      throw new IllegalStateException("GL_INVALID_VALUE: " + width + "x" + height + " at " + x + "," + y + " outside level " + level);
    }

    for (int row = 0; row < height; row++) {
      pixels.get(data, 2 + (y + row) * data[0] + x, width);
    }
  }

  /**
   * The stored ints of the level are copied whatever format and type ask for, where GL converts
   * the pixels to that format and type.
   */
  public static void glGetTexImage(int target, int level, int format, int type, IntBuffer pixels) {
    int[] data = level(level);
    pixels.put(data, 2, data.length - 2);
  }

  // 4096 is GL_TEXTURE_WIDTH and 4097 GL_TEXTURE_HEIGHT.
  public static int glGetTexLevelParameteri(int target, int level, int pname) {
    Object data = boundLevels().get(Integer.valueOf(level));
    return data == null ? 0 : ((int[]) data)[pname - 4096];
  }

  private static Map boundLevels() {
    Map levels = (Map) textures.get(Integer.valueOf(bound));

    if (levels == null) {
      throw new IllegalStateException("GL_INVALID_OPERATION: no texture bound");
    }

    return levels;
  }

  private static int[] level(int level) {
    int[] data = (int[]) boundLevels().get(Integer.valueOf(level));

    if (data == null) {
      throw new IllegalStateException("GL_INVALID_OPERATION: level " + level + " of texture " + bound + " is not allocated");
    }

    return data;
  }
}
