// Stand-in for Forge/FML 1.7.10 (the host): holds the block registry.
package cpw.mods.fml.common.registry;

public class GameData {
  private static final FMLControlledNamespacedRegistry blockRegistry = new FMLControlledNamespacedRegistry();

  public static FMLControlledNamespacedRegistry getBlockRegistry() {
    return blockRegistry;
  }
}
