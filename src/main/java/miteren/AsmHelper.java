/*
 * Holds bytecode-transform helpers plus a one-shot world-load listener. Constructing an instance
 * registers it on the Forge event bus, and the first WorldEvent.Load clears two private maps of
 * the LaunchClassLoader by reflection and then unregisters it. The static methods translate member
 * names through FML's remapper, split a JVM method descriptor into argument type strings, and
 * renumber local variable slots in an ASM instruction list so that a new local can be inserted.
 */
package miteren;

import cpw.mods.fml.common.asm.transformers.deobf.FMLDeobfuscatingRemapper;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

public class AsmHelper {
  public AsmHelper() {
    MinecraftForge.EVENT_BUS.register(this);
  }

  // Clears the class loader's manifest and resource caches once the first world has loaded
  @SubscribeEvent
  public final void onWorldLoad(WorldEvent.Load event) {
    // Assumes the context class loader is a LaunchClassLoader; any other loader makes this cast
    // throw ClassCastException.
    LaunchClassLoader cl = (LaunchClassLoader) Thread.currentThread()
        .getContextClassLoader();

    try {
      Field field = cl.getClass().getDeclaredField("packageManifests");
      field.setAccessible(true);
      Map map = (Map) field.get(cl);
      map.clear();

      field = cl.getClass().getDeclaredField("resourceCache");
      field.setAccessible(true);
      map = (Map) field.get(cl);
      map.clear();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }

    // Unregistering here means later world loads no longer clear the maps.
    MinecraftForge.EVENT_BUS.unregister(this);
  }

  public static String mapMethodName(String owner, String name, String desc) {
    return FMLDeobfuscatingRemapper.INSTANCE.mapMethodName(owner, name, desc);
  }

  public static String mapFieldName(String owner, String name, String desc) {
    return FMLDeobfuscatingRemapper.INSTANCE.mapFieldName(owner, name, desc);
  }

  /**
   * Scanning starts at index 1 to skip the opening parenthesis and stops at ')', so the return
   * type is not included; for example "(I[Ljava/lang/String;J)V" yields "I", "[Ljava/lang/String;"
   * and "J". An array entry keeps all its brackets plus its element type.
   */
  public static List<String> parseArgTypes(String desc) {
    List<String> types = new ArrayList();

    for (int i = 1; i < desc.length(); i++) {
      char c = desc.charAt(i);

      int j;

      switch (c) {
        case 'L':
          j = desc.indexOf(';', i + 1);
          types.add(desc.substring(i, j + 1));
          i = j;
          break;
        case ')':
          return types;
        case '[':
          for (j = i + 1; desc.charAt(j) == '['; j++) {
          }

          if (desc.charAt(j) == 'L') {
            j = desc.indexOf(';', j + 1);
          }

          types.add(desc.substring(i, j + 1));
          i = j;
          break;
        default:
          types.add(Character.toString(c));
      }
    }

    return types;
  }

  // Moves every local variable slot at or above min up by one
  public static void shiftLocalVars(InsnList instructions, int min) {
    // Edits VarInsnNode and IincInsnNode operands in place; with min 3, slot 3 becomes 4 and slot
    // 2 is unchanged.
    ListIterator iterator = instructions.iterator();

    while (iterator.hasNext()) {
      AbstractInsnNode node = (AbstractInsnNode) iterator.next();

      if (node instanceof VarInsnNode) {
        VarInsnNode var = (VarInsnNode) node;

        if ((var.var >= min) && (var.var <= 2147483647)) {
          var.var += 1;
        }
      } else if (node instanceof IincInsnNode) {
        IincInsnNode inc = (IincInsnNode) node;

        if ((inc.var >= min) && (inc.var <= 2147483647)) {
          inc.var += 1;
        }
      }
    }
  }
}
