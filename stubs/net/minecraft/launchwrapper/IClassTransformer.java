// Stand-in for LaunchWrapper (the host): rewrites class bytes as the game's classes load.
package net.minecraft.launchwrapper;

public interface IClassTransformer {
  byte[] transform(String name, String transformedName, byte[] basicClass);
}
