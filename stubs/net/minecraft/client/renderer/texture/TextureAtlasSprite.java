// Stand-in for Minecraft 1.7.10 (the host): a sprite of an atlas: its size, its frames (each a list of
// mip levels), its place in the atlas, and an animation that shows one frame after another.
package net.minecraft.client.renderer.texture;

import java.util.Arrays;
import java.util.List;

public class TextureAtlasSprite {
  private String field_110984_i;
  protected List field_110976_a;
  // Stands for the animation metadata, which only a sprite of several frames has.
  private final Object field_110982_k;
  protected int field_110975_c;
  protected int field_110974_d;
  protected int field_130223_c;
  protected int field_130224_d;
  protected int field_110973_g;

  public TextureAtlasSprite(String name, int width, int height, int[][]... frames) {
    field_110984_i = name;
    field_130223_c = width;
    field_130224_d = height;
    field_110976_a = Arrays.asList(frames);
    field_110982_k = frames.length > 1 ? field_110976_a : null;
  }

  public void func_110971_a(int stitcherWidth, int stitcherHeight, int originX, int originY, boolean rotated) {
    field_110975_c = originX;
    // The game's also computes the UV bounds and keeps the rotation.
    field_110974_d = originY;
  }

  public int func_94211_a() {
    return field_130223_c;
  }

  public int func_94216_b() {
    return field_130224_d;
  }

  public String func_94215_i() {
    return field_110984_i;
  }

  public boolean func_130098_m() {
    return field_110982_k != null;
  }

  public int[][] func_147965_a(int frame) {
    return (int[][]) field_110976_a.get(frame);
  }

  // Shows the next frame: its levels are uploaded at the sprite's place in the bound atlas.
  public void func_94219_l() {
    // Advances on every call here; the game's waits out each frame's time from the animation
    // metadata first.
    field_110973_g = (field_110973_g + 1) % field_110976_a.size();
    TextureUtil.func_147955_a(func_147965_a(field_110973_g), field_130223_c, field_130224_d, field_110975_c, field_110974_d, false, false);
  }
}
