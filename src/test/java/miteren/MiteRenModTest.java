/*
 * Checks what MiteRenMod has done once its preInit has run. The torch map field becomes a
 * WeakHashMap holding the same entries, and the first world load clears two caches of the context
 * LaunchClassLoader. Update notices reach only the first player joining the client world and
 * operators logging in to dedicated servers. The static setup serves version "1.14" with a
 * two-line message from a local UpdateServer, then waits for the daemon threads started during
 * preInit, so their outcome is in place before any test runs.
 */
package miteren;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent.PlayerLoggedInEvent;
import example.UpdateServer;
import java.net.URL;
import java.util.*;
import miteren.util.ReflectUtil;
import net.minecraft.block.BlockRedstoneTorch;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.*;
import net.minecraft.event.ClickEvent;
import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.*;

class MiteRenModTest {
  static Map before = new HashMap();
  static World client = new World(true);

  static Object field(Class c, Object o, String name) throws Exception {
    return ReflectUtil.getAccessibleField(c, name).get(o);
  }

  @BeforeAll
  static void start() throws Exception {
    // One entry goes in before the mod loads, so torchMapBecomesWeak can see it carried over.
    before.put(client, "t");
    ((Map) field(BlockRedstoneTorch.class, null, "field_150112_b")).putAll(before);
    new LoadingPlugin();
    Set<Thread> old = new HashSet<>(Thread.getAllStackTraces().keySet());
    try (UpdateServer s = new UpdateServer("1.14", "First\nSecond")) {
      new Thread(s).start();
      new MiteRenMod().preInit(new FMLPreInitializationEvent(LogManager.getLogger("MiteRen")));
      // Each daemon thread that did not exist before preInit gets up to 30 seconds to finish.
      for (Thread t : Thread.getAllStackTraces().keySet())
        if (!old.contains(t) && t.isDaemon()) t.join(30000);
    }
  }

  static List<String> chat(EntityPlayer p) {
    List<String> l = new ArrayList<>();
    for (Object o : p.chat) l.add(((ChatComponentText) o).func_150260_c());
    return l;
  }

  static EntityPlayer player(boolean mp) {
    GameProfile g = new GameProfile(UUID.randomUUID(), "P");
    return mp ? new EntityPlayerMP(client, g) : new EntityPlayer(client, g);
  }

  static final String LINK = "[Click here for the latest download].";

  @Test
  void torchMapBecomesWeak() throws Exception {
    Object m = field(BlockRedstoneTorch.class, null, "field_150112_b");
    assertEquals(WeakHashMap.class, m.getClass());
    assertEquals(before, m);
  }

  @Test
  void worldLoadClearsLoaderCachesOnce() throws Exception {
    LaunchClassLoader cl = new LaunchClassLoader(new URL[0]);
    Map a = (Map) field(LaunchClassLoader.class, cl, "packageManifests");
    Map b = (Map) field(LaunchClassLoader.class, cl, "resourceCache");
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    // The loader serves as the context class loader during the posts, and the old one is restored
    // in finally so other tests keep theirs.
    Thread.currentThread().setContextClassLoader(cl);
    try {
      for (int i = 0; i < 2; i++) {
        a.put("p", "m");
        b.put("r", "c");
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(client));
        // Pass 0 expects both caches emptied, sum 0. Pass 1 expects the newly put entries to stay,
        // sum 2, so clearing happens on the first load only.
        assertEquals(i * 2, a.size() + b.size());
      }
    } finally {
      Thread.currentThread().setContextClassLoader(old);
    }
  }

  @Test
  void clientNoticeOnFirstPlayerJoinOnly() {
    EntityPlayer first = player(false), second = player(false), remote = player(false);
    // A player joining another World and a plain Entity joining the client world must not use up
    // the notice; first gets it and second gets nothing.
    MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(remote, new World(false)));
    MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(new Entity(client), client));
    MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(first, client));
    MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(second, client));
    assertEquals(Arrays.asList("Your client's MiteRen version needs updating.", LINK, "First", "Second"), chat(first));
    ClickEvent click = ((ChatComponentText) first.chat.get(1)).func_150256_b().func_150235_h();
    assertEquals(ClickEvent.Action.OPEN_URL, click.func_150669_a());
    assertEquals("http://forum.example/index.php?page=Thread&threadID=10820", click.func_150668_b());
    assertEquals(0, remote.chat.size() + second.chat.size());
  }

  static List<String> login(boolean dedicated, EntityPlayer p, boolean op) {
    MinecraftServer s = new MinecraftServer(dedicated);
    if (op) s.func_71203_ab().func_152605_a(p.func_146103_bH());
    FMLCommonHandler.instance().bus().post(new PlayerLoggedInEvent(p));
    return chat(p);
  }

  @Test
  void serverNoticeToDedicatedOperatorOnly() throws Exception {
    assertEquals(Arrays.asList("Your server's MiteRen version needs updating.", LINK, "First", "Second"), login(true, player(true), true));
    // A non-operator, a plain EntityPlayer and a non-dedicated server each get no chat, so the sum
    // is 0.
    assertEquals(0, login(true, player(true), false).size() + login(true, player(false), true).size() + login(false, player(true), true).size());
    VersionChecker v = (VersionChecker) field(MiteRenMod.class, null, "versionChecker");
    // Status 9, which VersionCheckTest gets for a current version, leaves only the server message
    // lines. finally puts back 10 so other tests still see the outdated result.
    v.status = 9;
    try {
      assertEquals(Arrays.asList("First", "Second"), login(true, player(true), true));
    } finally {
      v.status = 10;
    }
  }
}
