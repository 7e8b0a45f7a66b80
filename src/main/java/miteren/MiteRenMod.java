/*
 * Mod entry point. During pre-initialization it runs the core-plugin check, lighting and texture
 * setup, swaps the redstone torch's static toggle map for a weak-keyed copy, starts a background
 * version check and registers itself on both event buses. Later events read the checker's volatile
 * fields, which the background thread fills in. They then tell a player on a dedicated server, or
 * the local client player, about an outdated version or about any message the server sent.
 */
package miteren;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.Mod.EventHandler;
import cpw.mods.fml.common.event.FMLModIdMappingEvent;
import cpw.mods.fml.common.event.FMLPreInitializationEvent;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.PlayerEvent.PlayerLoggedInEvent;
import cpw.mods.fml.relauncher.Side;
import cpw.mods.fml.relauncher.SideOnly;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.BlockRedstoneTorch;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.event.ClickEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ChatComponentText;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;

import org.apache.logging.log4j.Logger;

import miteren.util.ReflectUtil;

@Mod(
    modid = "MiteRen",
    name = "MiteRen",
    version = "1.13",
    acceptableRemoteVersions = "*"
)
public class MiteRenMod
{
    public static Logger logger;
    private static VersionChecker versionChecker;
    /**
     * Set on the first qualifying client-side join and never reset, so the client notice appears
     * at most once per run of this instance.
     */
    private boolean joinNotified = false;

    @EventHandler
    public void preInit(FMLPreInitializationEvent event)
    {
        LoadingPlugin.checkCoreLoaded();
        logger = event.getModLog();
        ChunkLightUpdater.initReflection();
        TextureAtlasOptimizer.registerHandlers();
        new AsmHelper();

        // The field is static, so get and set below pass null as the instance.
        Field togglesField = ReflectUtil.getAccessibleField(BlockRedstoneTorch.class, "field_150112_b");

        try
        {
            Map toggles = (Map)togglesField.get((Object)null);
            // Puts a WeakHashMap holding the same entries in place of the map, so its keys can be
            // collected once nothing else refers to them strongly; any failure aborts
            // pre-initialization as a RuntimeException.
            togglesField.set((Object)null, new WeakHashMap(toggles));
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }

        logger.info("MiteRen {} loaded.", new Object[] {"1.13"});
        versionChecker = new VersionChecker();
        // The daemon flag keeps this thread from holding the JVM open at shutdown; the checker's
        // fields stay at their initial values until the task writes them.
        Thread thread = new Thread(new UpdateCheckTask(versionChecker));
        thread.setDaemon(true);
        thread.start();
        // The FML bus delivers PlayerLoggedInEvent and the Forge bus delivers
        // EntityJoinWorldEvent; both handlers are on this object.
        FMLCommonHandler.instance().bus().register(this);
        MinecraftForge.EVENT_BUS.register(this);
    }

    @EventHandler
    public void onModIdMapping(FMLModIdMappingEvent event)
    {
        // Runs on every ID mapping event, so the table is rebuilt whenever IDs are remapped.
        BlockRefCounter.initOpacityTable();
    }

    @SubscribeEvent
    @SideOnly(Side.SERVER)
    public void onPlayerLoggedIn(PlayerLoggedInEvent event)
    {
        // Only on a server where func_71262_S() holds, for an EntityPlayerMP that passes the
        // func_152596_g check; other players get nothing.
        if (MinecraftServer.func_71276_C().func_71262_S() && event.player instanceof EntityPlayerMP && MinecraftServer.func_71276_C().func_71203_ab().func_152596_g(event.player.func_146103_bH()))
        {
            checkVersion(event.player, true);
        }
    }

    @SubscribeEvent
    @SideOnly(Side.CLIENT)
    public void onEntityJoinWorld(EntityJoinWorldEvent event)
    {
        // Only the first player entity to join a world where field_72995_K is true triggers the
        // check, guarded by joinNotified.
        if (event.world.field_72995_K && !this.joinNotified && event.entity instanceof EntityPlayer)
        {
            this.joinNotified = true;
            checkVersion((EntityPlayer)event.entity, false);
        }
    }

    private static void checkVersion(EntityPlayer player, boolean server)
    {
        // 10 is the checker's outdated status; while the background check is still running the
        // status is 1, so no update notice is sent yet.
        if (versionChecker.status == 10)
        {
            if (server)
            {
                sendMessage(player, "Your server\'s MiteRen version needs updating.");
            }
            else
            {
                sendMessage(player, "Your client\'s MiteRen version needs updating.");
            }

            ChatComponentText text = new ChatComponentText("[Click here for the latest download].");
            text.func_150256_b().func_150241_a(new ClickEvent(ClickEvent.Action.OPEN_URL, "http://forum.example/index.php?page=Thread&threadID=10820"));
            player.func_146105_b(text);
        }

        String serverMessage = versionChecker.serverMessage;

        if (serverMessage != null)
        {
            // Splitting on runs of CR/LF drops blank lines between lines, e.g. "a\r\n\r\nb" gives
            // "a" and "b", each sent as its own chat line; a leading line break still yields an
            // empty first line.
            String[] lines = serverMessage.split("[\\r\\n]+");
            int count = lines.length;

            for (int index = 0; index < count; ++index)
            {
                String line = lines[index];
                sendMessage(player, line);
            }
        }
    }

    private static void sendMessage(EntityPlayer player, String text)
    {
        player.func_146105_b(new ChatComponentText(text));
    }
}
