// Stand-in for Forge/FML 1.7.10 (the host): the side (a client here) and the FML event bus.
package cpw.mods.fml.common;

import cpw.mods.fml.common.eventhandler.EventBus;
import cpw.mods.fml.relauncher.Side;

public class FMLCommonHandler {
  private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
  private final EventBus eventBus = new EventBus();

  public static FMLCommonHandler instance() {
    return INSTANCE;
  }

  public EventBus bus() {
    return eventBus;
  }

  public Side getSide() {
    // Always CLIENT in this stub; FML reports the side the game was started as.
    return Side.CLIENT;
  }
}
