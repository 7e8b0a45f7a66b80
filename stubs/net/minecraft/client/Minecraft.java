// Stand-in for Minecraft 1.7.10 (the host): the client, with its settings and largest texture size.
package net.minecraft.client;

import net.minecraft.client.settings.GameSettings;

public class Minecraft {
  private static final Minecraft theMinecraft = new Minecraft();
  public final GameSettings field_71474_y = new GameSettings();

  public static Minecraft func_71410_x() {
    return theMinecraft;
  }

  // The largest texture side that the stand-in renderer takes.
  public static int func_71369_N() {
    // Fixed in this stub; the game probes the GL driver for the largest size.
    return 16384;
  }
}
