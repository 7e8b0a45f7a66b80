// Stand-in for Forge/FML 1.7.10 (the host): calls each registered object's @SubscribeEvent methods whose
// parameter takes the posted event.
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
  // Posting walks a snapshot, so a handler may unregister itself or others while an event is posted.
  private final List listeners = new CopyOnWriteArrayList();

  public void register(Object target) {
    if (!listeners.contains(target)) {
      listeners.add(target);
    }
  }

  public void unregister(Object target) {
    listeners.remove(target);
  }

  /**
   * Ignores priority and cancellation, unlike FML, which orders handlers by EventPriority and
   * returns from post whether the event was canceled.
   */
  public void post(Object event) {
    for (Object target : listeners) {
      for (Method method : target.getClass().getMethods()) {
        if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes().length == 1
            && method.getParameterTypes()[0].isInstance(event)) {
          try {
            method.invoke(target, event);
          } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
              throw (RuntimeException) e.getCause();
            }
            throw new RuntimeException(e.getCause());
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
  }
}
