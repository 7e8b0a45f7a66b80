// Stand-in for Minecraft 1.7.10 (the host): the running server, dedicated or integrated.
package net.minecraft.server;

import net.minecraft.server.management.ServerConfigurationManager;

public class MinecraftServer {
  private static MinecraftServer field_71309_l;
  private final boolean dedicated;
  private final ServerConfigurationManager field_71318_t = new ServerConfigurationManager();

  public MinecraftServer(boolean dedicated) {
    this.dedicated = dedicated;
    field_71309_l = this;
  }

  public static MinecraftServer func_71276_C() {
    return field_71309_l;
  }

  /**
   * This stub reads a constructor flag; the game's abstract server leaves this to its subclasses.
   */
  public boolean func_71262_S() {
    return dedicated;
  }

  public ServerConfigurationManager func_71203_ab() {
    return field_71318_t;
  }
}
