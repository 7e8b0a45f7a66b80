// Stand-in for Minecraft 1.7.10 (the host): the redstone torch, with its static map of recent toggles.
package net.minecraft.block;

import java.util.HashMap;
import java.util.Map;

public class BlockRedstoneTorch extends Block {
  private static Map field_150112_b = new HashMap();

  /**
   * The game's constructor takes whether the torch is lit.
   */
  public BlockRedstoneTorch() {
    super(0, 7, true);
  }
}
