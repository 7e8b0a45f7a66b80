// Stand-in for Forge/FML 1.7.10 (the host): the name remapper; as in a deobfuscated game it maps every
// class, method and field name to itself.
package cpw.mods.fml.common.asm.transformers.deobf;

import org.objectweb.asm.commons.Remapper;

public class FMLDeobfuscatingRemapper extends Remapper {
  public static final FMLDeobfuscatingRemapper INSTANCE = new FMLDeobfuscatingRemapper();
}
