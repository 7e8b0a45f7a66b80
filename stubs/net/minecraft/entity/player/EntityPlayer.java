// Stand-in for Minecraft 1.7.10 (the host): a player; it keeps and prints the chat lines it receives.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.world.World;

public class EntityPlayer extends Entity {
  private final GameProfile field_146106_i;
  /**
   * The chat list belongs only to this stub; the game's player keeps no such field.
   */
  public final List chat = new ArrayList();

  public EntityPlayer(World world, GameProfile profile) {
    super(world);
    field_146106_i = profile;
  }

  public GameProfile func_146103_bH() {
    return field_146106_i;
  }

  public void func_146105_b(ChatComponentText message) {
    chat.add(message);
    ClickEvent click = message.func_150256_b().func_150235_h();
    System.out.println("[chat to " + field_146106_i.getName() + "] " + message.func_150260_c() + (click == null ? "" : " (" + click.func_150668_b() + ")"));
  }
}
