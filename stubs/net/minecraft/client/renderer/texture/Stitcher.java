// Stand-in for Minecraft 1.7.10 (the host): the atlas stitcher: the sprites it takes, and the slots and size
// that MiteRen's packer gives it.
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Stitcher {
  private final Set field_94319_a = new HashSet();
  private final List field_94317_b = new ArrayList();
  private int field_94318_c;
  private int field_94315_d;

  public void func_110934_a(TextureAtlasSprite sprite) {
    field_94319_a.add(new Stitcher$Holder(sprite, 0));
  }

  public int func_110935_a() {
    return field_94318_c;
  }

  public int func_110936_b() {
    return field_94315_d;
  }

  public List func_94309_g() {
    // This stub only copies the list; the game's places each slot's sprite and returns the
    // sprites.
    return new ArrayList(field_94317_b);
  }
}
