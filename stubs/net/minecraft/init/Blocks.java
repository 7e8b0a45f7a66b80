// Stand-in for Minecraft 1.7.10 (the host): the registered blocks; air has id 0.
package net.minecraft.init;

import cpw.mods.fml.common.registry.GameData;

import net.minecraft.block.Block;

public class Blocks {
  public static final Block field_150350_a = new Block(0, 0, false);

  static {
    GameData.getBlockRegistry().add(0, field_150350_a);
  }
}
