// Stand-in for Minecraft 1.7.10 (the host): the server's player configuration, with its operators.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.Set;

public class ServerConfigurationManager {
  private final Set ops = new HashSet();

  public void func_152605_a(GameProfile profile) {
    ops.add(profile);
  }

  public boolean func_152596_g(GameProfile profile) {
    return ops.contains(profile);
  }
}
