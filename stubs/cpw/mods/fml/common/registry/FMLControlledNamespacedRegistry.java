// Stand-in for Forge/FML 1.7.10 (the host): a registry of objects by 12-bit id.
package cpw.mods.fml.common.registry;

import java.util.IdentityHashMap;
import java.util.Map;

public class FMLControlledNamespacedRegistry {
  private final Object[] byId = new Object[4096];
  private final Map ids = new IdentityHashMap();

  public void add(int id, Object thing) {
    byId[id] = thing;
    ids.put(thing, Integer.valueOf(id));
  }

  public Object getRaw(int id) {
    return id >= 0 && id < byId.length ? byId[id] : null;
  }

  public int getId(Object thing) {
    Integer id = (Integer) ids.get(thing);
    return id == null ? -1 : id.intValue();
  }
}
