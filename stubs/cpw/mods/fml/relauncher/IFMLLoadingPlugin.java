// Stand-in for Forge/FML 1.7.10 (the host): the coremod interface that FML loads from the jar manifest.
package cpw.mods.fml.relauncher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

public interface IFMLLoadingPlugin {
  String[] getASMTransformerClass();

  String getModContainerClass();

  String getSetupClass();

  void injectData(Map data);

  String getAccessTransformerClass();

  /**
   * FML's interface also nests MCVersion, Name, SortingIndex and DependsOn.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface TransformerExclusions {
    String[] value() default "";
  }
}
