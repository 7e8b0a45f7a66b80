// Stand-in for Minecraft 1.7.10 (the host): a biome.
package net.minecraft.world.biome;

public class BiomeGenBase {
}
