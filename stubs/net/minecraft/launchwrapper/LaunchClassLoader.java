// Stand-in for LaunchWrapper (the host): the game's class loader with its manifest and resource caches.
package net.minecraft.launchwrapper;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LaunchClassLoader extends URLClassLoader {
  private final Map packageManifests = new ConcurrentHashMap();
  private final Map resourceCache = new ConcurrentHashMap();

  public LaunchClassLoader(URL[] sources) {
    super(sources, LaunchClassLoader.class.getClassLoader());
  }
}
