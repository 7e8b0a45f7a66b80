// Stand-in for Minecraft 1.7.10 (the host): a chat line's style, holding its click event.
package net.minecraft.util;

import net.minecraft.event.ClickEvent;

public class ChatStyle {
  private ClickEvent clickEvent;

  public ChatStyle func_150241_a(ClickEvent event) {
    clickEvent = event;
    return this;
  }

  public ClickEvent func_150235_h() {
    return clickEvent;
  }
}
