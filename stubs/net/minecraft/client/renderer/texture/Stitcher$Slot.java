// Stand-in for Minecraft 1.7.10 (the host): Stitcher's nested Slot, a place in the atlas and its holder.
package net.minecraft.client.renderer.texture;

public class Stitcher$Slot {
  private final int originX;
  private final int originY;
  private Stitcher$Holder field_94187_f;

  /**
   * Width and height are dropped here; the game's slot keeps them to place holders.
   */
  public Stitcher$Slot(int originX, int originY, int width, int height) {
    this.originX = originX;
    this.originY = originY;
  }

  public Stitcher$Holder func_94183_a() {
    return field_94187_f;
  }

  public int func_94186_b() {
    return originX;
  }

  public int func_94185_c() {
    return originY;
  }
}
