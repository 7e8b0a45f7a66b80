// Stand-in for Minecraft 1.7.10 (the host): a 16 x 256 x 16 column of sections with its height map, flags and
// tile entities. Placing a block only stores it: the game's relighting around it is what MiteRen's hooks do.
package net.minecraft.world.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.EnumSkyBlock;
import net.minecraft.world.World;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class Chunk {
  public final World field_76637_e;
  public final int field_76635_g;
  public final int field_76647_h;
  public int[] field_76634_f = new int[256];
  public boolean[] field_76639_c = new boolean[256];
  public int field_82912_p;
  public boolean field_76643_l;
  public boolean field_76646_k;
  public boolean field_150814_l;
  // Tile entities by their index y << 8 | z << 4 | x in the chunk.
  public Map field_150816_i = new HashMap();
  private boolean field_76650_s;
  private final ExtendedBlockStorage[] field_76652_q = new ExtendedBlockStorage[16];

  public Chunk(World world, int x, int z) {
    field_76637_e = world;
    field_76635_g = x;
    field_76647_h = z;
  }

  public ExtendedBlockStorage[] func_76587_i() {
    return field_76652_q;
  }

  private ExtendedBlockStorage section(int y, boolean create) {
    if (y < 0 || y >= 256) {
      return null;
    }

    if (create && field_76652_q[y >> 4] == null) {
      field_76652_q[y >> 4] = new ExtendedBlockStorage(y >> 4 << 4, !field_76637_e.field_73011_w.field_76576_e);
    }

    return field_76652_q[y >> 4];
  }

  public int func_76625_h() {
    for (int i = field_76652_q.length - 1; i >= 0; i--) {
      if (field_76652_q[i] != null) {
        return field_76652_q[i].func_76662_d();
      }
    }

    return 0;
  }

  public int func_76611_b(int x, int z) {
    return field_76634_f[z << 4 | x];
  }

  public boolean func_76619_d(int x, int y, int z) {
    return y >= field_76634_f[z << 4 | x];
  }

  public Block func_150810_a(int x, int y, int z) {
    ExtendedBlockStorage storage = section(y, false);
    return storage == null ? Blocks.field_150350_a : storage.func_150819_a(x, y & 15, z);
  }

  public int func_150808_b(int x, int y, int z) {
    return func_150810_a(x, y, z).func_149717_k();
  }

  public int func_76628_c(int x, int y, int z) {
    ExtendedBlockStorage storage = section(y, false);
    return storage == null ? 0 : storage.func_76665_b(x, y & 15, z);
  }

  /**
   * Always stores and returns true, where the game returns false and changes nothing when the
   * block and metadata are already the ones asked for.
   */
  public boolean func_150807_a(int x, int y, int z, Block block, int meta) {
    ExtendedBlockStorage storage = section(y, true);
    storage.func_150818_a(x, y & 15, z, block);
    storage.func_76654_b(x, y & 15, z, meta);
    field_76643_l = true;
    return true;
  }

  public int func_76614_a(EnumSkyBlock type, int x, int y, int z) {
    ExtendedBlockStorage storage = section(y, false);

    if (storage == null) {
      return func_76619_d(x, y, z) ? type.field_77198_c : 0;
    } else if (type == EnumSkyBlock.Sky) {
      return field_76637_e.field_73011_w.field_76576_e ? 0 : storage.func_76670_c(x, y & 15, z);
    }

    return storage.func_76674_d(x, y & 15, z);
  }

  /**
   * Unlike the game, creating a section here does not regenerate the chunk's sky light map.
   */
  public void func_76633_a(EnumSkyBlock type, int x, int y, int z, int value) {
    ExtendedBlockStorage storage = section(y, true);
    field_76643_l = true;

    if (type == EnumSkyBlock.Block) {
      storage.func_76677_d(x, y & 15, z, value);
    } else if (!field_76637_e.field_73011_w.field_76576_e) {
      storage.func_76657_c(x, y & 15, z, value);
    }
  }

  /**
   * Only stores the tile entity under the int index, where the game also gives it this world and
   * position, validates it and keys the map by ChunkPosition.
   */
  public void func_150812_a(int x, int y, int z, TileEntity tileEntity) {
    field_150816_i.put(Integer.valueOf(y << 8 | z << 4 | x), tileEntity);
  }

  public void removeInvalidTileEntity(int x, int y, int z) {
    Integer key = Integer.valueOf(y << 8 | z << 4 | x);
    TileEntity tileEntity = (TileEntity) field_150816_i.get(key);

    if (tileEntity != null && tileEntity.func_145837_r()) {
      field_150816_i.remove(key);
    }
  }

  // Relights this chunk's edge on the given side in the game; the stand-in keeps no edge state to relight.
  private void func_150801_a(int side) {
  }
}
