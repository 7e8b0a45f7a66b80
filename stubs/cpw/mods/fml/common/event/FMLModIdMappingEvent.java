// Stand-in for Forge/FML 1.7.10 (the host): the event sent once block and item ids are mapped.
package cpw.mods.fml.common.event;

/**
 * Empty in this stub; FML's event lists the remapped ids.
 */
public class FMLModIdMappingEvent {
}
