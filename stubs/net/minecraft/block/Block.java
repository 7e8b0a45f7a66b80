// Stand-in for Minecraft 1.7.10 (the host): a block type with its light opacity, light value and random ticking.
package net.minecraft.block;

import cpw.mods.fml.common.registry.GameData;

import net.minecraft.init.Blocks;
import net.minecraft.world.IBlockAccess;

public class Block {
  private final int opacity;
  private final int lightValue;
  private final boolean ticksRandomly;

  public Block(int opacity, int lightValue, boolean ticksRandomly) {
    this.opacity = opacity;
    this.lightValue = lightValue;
    this.ticksRandomly = ticksRandomly;
  }

  public static int func_149682_b(Block block) {
    return GameData.getBlockRegistry().getId(block);
  }

  public static Block func_149729_e(int id) {
    Block block = (Block) GameData.getBlockRegistry().getRaw(id);
    return block == null ? Blocks.field_150350_a : block;
  }

  public int func_149717_k() {
    return opacity;
  }

  public int func_149750_m() {
    return lightValue;
  }

  public boolean func_149653_t() {
    return ticksRandomly;
  }

  public int getLightOpacity(IBlockAccess world, int x, int y, int z) {
    return func_149717_k();
  }

  public int getLightValue(IBlockAccess world, int x, int y, int z) {
    // Ignores the position here; Forge's looks up the block there and defers to it if it differs.
    return func_149750_m();
  }

  public boolean isAir(IBlockAccess world, int x, int y, int z) {
    // Compares with the air block here; Forge tests for Material.air.
    return this == Blocks.field_150350_a;
  }
}
