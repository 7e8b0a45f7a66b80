// Stand-in for Forge/FML 1.7.10 (the host): block sides.
package net.minecraftforge.common.util;

public enum ForgeDirection {
  DOWN, UP, NORTH, SOUTH, WEST, EAST, UNKNOWN
}
