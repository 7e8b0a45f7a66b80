// The example: plays the loader's and the game's part (FML, LaunchWrapper and Minecraft 1.7.10) for MiteRen, with the
// stand-ins in stubs/. It is not part of the mod jar.
package example;

import com.mojang.authlib.GameProfile;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.event.FMLModIdMappingEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.gameevent.TickEvent;
import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import miteren.LoadingPlugin;
import miteren.MiteRenMod;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraft.launchwrapper.LaunchClassLoader;
import net.minecraft.world.World;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.WorldEvent;

import org.apache.logging.log4j.LogManager;

public final class FmlStart {
  public static void main(String[] args) throws Exception {
    // FML constructs the coremod named in the jar manifest; LaunchWrapper instantiates the transformers it names.
    IFMLLoadingPlugin plugin = new LoadingPlugin();

    for (String name : plugin.getASMTransformerClass()) {
      // Transformers are only created here, whereas LaunchWrapper registers each with
      // LaunchClassLoader, which runs it over the classes it loads. FML also hands launch data to
      // the plugin's injectData, which this example never calls.
      IClassTransformer transformer = (IClassTransformer) Class.forName(name).newInstance();
      System.out.println("Registered transformer " + transformer.getClass().getName());
    }

    // FML constructs the @Mod and calls its handlers; preInit starts the version check on its own thread.
    MiteRenMod mod = new MiteRenMod();
    Set<Thread> threads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    mod.preInit(new FMLPreInitializationEvent(LogManager.getLogger("MiteRen")));
    mod.onModIdMapping(new FMLModIdMappingEvent());

    // The game loads a client world, from code that the LaunchClassLoader loaded.
    LaunchClassLoader loader = new LaunchClassLoader(new URL[0]);
    Thread.currentThread().setContextClassLoader(loader);
    World world = new World(true);
    MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));

    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!threads.contains(thread)) {
        thread.join();
      }
    }

    // The player joins the world, and the first frame is rendered.
    EntityPlayer player = new EntityPlayer(world, new GameProfile(UUID.randomUUID(), "Player"));
    MinecraftForge.EVENT_BUS.post(new EntityJoinWorldEvent(player, world));
    FMLCommonHandler.instance().bus().post(new TickEvent.RenderTickEvent(TickEvent.Phase.START));
    System.out.println("Player received " + player.chat.size() + " chat lines.");
  }
}
