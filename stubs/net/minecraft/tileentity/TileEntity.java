// Stand-in for Minecraft 1.7.10 (the host): a tile entity at a block position, valid until invalidated.
package net.minecraft.tileentity;

public class TileEntity {
  public int field_145851_c;
  public int field_145848_d;
  public int field_145849_e;
  protected boolean field_145846_f;

  public boolean func_145837_r() {
    return field_145846_f;
  }

  public void func_145843_s() {
    field_145846_f = true;
  }
}
