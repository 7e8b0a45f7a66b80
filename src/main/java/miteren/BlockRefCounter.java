/*
 * Recomputes two per-section counters by scanning the 4096 block ids of an ExtendedBlockStorage
 * against a lookup table, then writes the totals into the private fields field_76682_b and
 * field_76683_c by reflection. The table maps each registry id to 0 when no block is registered, 1
 * for a block, and 2 when the block's func_149653_t() is true. Id 0 is never filled and stays 0.
 * initOpacityTable refills the same array in place from the registry.
 */
package miteren;

import cpw.mods.fml.common.registry.GameData;

import java.lang.reflect.Field;

import net.minecraft.block.Block;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public final class BlockRefCounter {
  private static final byte[] opacityTable;
  private static final Field blockRefCountField;
  private static final Field tickRefCountField;

  static {
    byte[] table = new byte[4096];

    fillOpacityTable(table);

    opacityTable = table;

    blockRefCountField = findBlockRefCountField();
    tickRefCountField = findTickRefCountField();
  }

  public static void updateCounts(ExtendedBlockStorage storage) {
    int blockRefCount = 0;
    int tickRefCount = 0;

    // Without the extra nibble array only the low 8 bits of each id exist, so the table is indexed
    // with id & 255.
    if (storage.func_76660_i() == null) {
      byte[] blocks = storage.func_76658_g();
      for (byte id : blocks) {
        byte opacity = (byte) (opacityTable[(id & 255)] & 255);
        // Each table value above 0 adds one to the first count and the value minus 1 to the
        // second, so a section with 20 plain and 10 flagged blocks stores 30 and 10.
        if (opacity > 0) {
          blockRefCount++;
          tickRefCount += opacity - 1;
        }
      }
    } else {
      byte[] blocks = storage.func_76658_g();
      byte[] meta = storage.func_76660_i().field_76585_a;

      // For i = 5 the id takes the high nibble of meta[2]; even indices use the low nibble.
      for (int i = 0; i < 4096; i++) {
        // Low 8 bits from the block array, upper 4 bits from the packed nibble array
        int id = (blocks[i] & 255) | ((meta[(i / 2)] >> 4 * (i & 0x1) & 0xF)
                                      << 8);
        byte opacity = (byte) (opacityTable[id] & 255);

        if (opacity > 0) {
          blockRefCount++;
          tickRefCount += opacity - 1;
        }
      }
    }

    try {
      blockRefCountField.setInt(storage, blockRefCount);
      tickRefCountField.setInt(storage, tickRefCount);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  public static void initOpacityTable() {
    fillOpacityTable(opacityTable);
  }

  private static void fillOpacityTable(byte[] table) {
    for (int id = 1; id < 4096; id++) {
      Block block = (Block) GameData.getBlockRegistry().getRaw(id);

      if (block == null) {
        table[id] = 0;
      } else {
        table[id] = ((byte) (block.func_149653_t() ? 2 : 1));
      }
    }
  }

  private static Field findBlockRefCountField() {
    try {
      Field field = ExtendedBlockStorage.class.getDeclaredField("field_76682_b");
      field.setAccessible(true);

      return field;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  private static Field findTickRefCountField() {
    try {
      Field field = ExtendedBlockStorage.class.getDeclaredField("field_76683_c");
      field.setAccessible(true);

      return field;
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
