// Stand-in for Minecraft 1.7.10 (the host): the client settings; 4 mipmap levels by default.
package net.minecraft.client.settings;

public class GameSettings {
  public int field_151442_I = 4;
}
