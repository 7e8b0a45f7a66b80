// Stand-in for Forge/FML 1.7.10 (the host): tick events on the FML bus.
package cpw.mods.fml.common.gameevent;

public class TickEvent {
  public final Phase phase;

  private TickEvent(Phase phase) {
    this.phase = phase;
  }

  public enum Phase {
    START, END
  }

  public static class RenderTickEvent extends TickEvent {
    /**
     * FML's RenderTickEvent also takes renderTickTime.
     */
    public RenderTickEvent(Phase phase) {
      super(phase);
    }
  }
}
