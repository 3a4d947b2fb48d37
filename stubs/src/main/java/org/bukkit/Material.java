// Stand-in for Paper's Material, the materials of KyverEco's GUIs.
package org.bukkit;

public enum Material {
  STONE, GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE, PLAYER_HEAD, ARROW, BARRIER, SUNFLOWER, PAPER, BOOK,
  EMERALD, GOLD_INGOT, LIME_DYE, GRAY_DYE, CLOCK
}
