/*
 * Acts as an FML loading plugin. The constructor marks the core as loaded and creates the logger,
 * and miteren.asm.MiteRenTransformer is the only transformer named; the other interface methods
 * return null or do nothing. The miteren package is excluded from transformation.
 */
package miteren;

import cpw.mods.fml.relauncher.IFMLLoadingPlugin;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@IFMLLoadingPlugin.TransformerExclusions("miteren")
public final class LoadingPlugin implements IFMLLoadingPlugin {
  public static Logger logger;
  /**
   * Stays false unless FML constructed this plugin, which checkCoreLoaded relies on.
   */
  private static boolean coreLoaded = false;
  private static boolean shadersChecked;
  private static boolean shadersPresent;

  public LoadingPlugin() {
    coreLoaded = true;

    logger = LogManager.getLogger("MiteRen-core");

    logger.info("MiteRen loading...");
  }

  public final String[] getASMTransformerClass() {
    return new String[]{"miteren.asm.MiteRenTransformer"};
  }

  public final String getModContainerClass() {
    return null;
  }

  public final String getSetupClass() {
    return null;
  }

  public final void injectData(Map data) {
  }

  public final String getAccessTransformerClass() {
    return null;
  }

  public static void checkCoreLoaded() {
    if (!coreLoaded) {
      throw new IllegalStateException(
          "The core mod component of MiteRen isn't loaded.");
    }
  }

  public static boolean hasShadersMod() {
    checkCoreLoaded();

    // The class lookup and log message happen once; later calls return the cached result.
    if (!shadersChecked) {
      shadersPresent = true;

      try {
        // Presence is judged only by whether this class can be loaded.
        Class.forName("shadersmodcore.loading.SMCTweaker");
      } catch (ClassNotFoundException ex) {
        shadersPresent = false;
      }

      if (shadersPresent) {
        logger.warn(
            "Found ShadersMod, some functionality will be disabled for compatibility.");
      } else {
        logger.info(
            "Didn't find ShadersMod, all functionality will be enabled.");
      }

      shadersChecked = true;
    }

    return shadersPresent;
  }
}
