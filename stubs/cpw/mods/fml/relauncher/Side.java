// Stand-in for Forge/FML 1.7.10 (the host): the physical side.
package cpw.mods.fml.relauncher;

public enum Side {
  CLIENT, SERVER;

  /**
   * FML's Side also has isServer.
   */
  public boolean isClient() {
    return this == CLIENT;
  }
}
