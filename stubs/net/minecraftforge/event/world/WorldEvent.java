// Stand-in for Forge/FML 1.7.10 (the host): world events.
package net.minecraftforge.event.world;

import net.minecraft.world.World;

public class WorldEvent {
  public final World world;

  private WorldEvent(World world) {
    this.world = world;
  }

  public static class Load extends WorldEvent {
    public Load(World world) {
      super(world);
    }
  }
}
