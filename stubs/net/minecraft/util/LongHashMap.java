// Stand-in for Minecraft 1.7.10 (the host): a map of long keys, here a plain working map.
package net.minecraft.util;

import java.util.HashMap;
import java.util.Map;

public class LongHashMap {
  private final Map map = new HashMap();

  public int func_76162_a() {
    return map.size();
  }

  public Object func_76164_a(long key) {
    return map.get(Long.valueOf(key));
  }

  public boolean func_76161_b(long key) {
    return map.containsKey(Long.valueOf(key));
  }

  public void func_76163_a(long key, Object value) {
    map.put(Long.valueOf(key), value);
  }

  public Object func_76159_d(long key) {
    return map.remove(Long.valueOf(key));
  }
}
