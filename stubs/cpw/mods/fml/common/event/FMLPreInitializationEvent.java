// Stand-in for Forge/FML 1.7.10 (the host): the pre-initialization event, carrying the mod's logger.
package cpw.mods.fml.common.event;

import org.apache.logging.log4j.Logger;

public class FMLPreInitializationEvent {
  private final Logger modLog;

  public FMLPreInitializationEvent(Logger modLog) {
    this.modLog = modLog;
  }

  public Logger getModLog() {
    return modLog;
  }
}
