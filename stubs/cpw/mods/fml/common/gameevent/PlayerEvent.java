// Stand-in for Forge/FML 1.7.10 (the host): player events on the FML bus.
package cpw.mods.fml.common.gameevent;

import net.minecraft.entity.player.EntityPlayer;

public class PlayerEvent {
  public final EntityPlayer player;

  private PlayerEvent(EntityPlayer player) {
    this.player = player;
  }

  public static class PlayerLoggedInEvent extends PlayerEvent {
    public PlayerLoggedInEvent(EntityPlayer player) {
      super(player);
    }
  }
}
