/*
 * Finds a spot near a given location in a Bukkit world where a player could stand. findNear first
 * tests the base location itself, then scans square rings of growing radius around it, checking
 * each column from -vertRadius to +vertRadius. It returns the first spot where the feet and head
 * blocks are air-like and, if asked, the floor is a solid block whose name contains none of the
 * excluded fragments. World height bounds come from helpers that fall back to 0 and 256 when the
 * call fails.
 */
package ru.garbenex.back;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Поиск безопасной локации рядом. */
public final class SafeLocation {
  private SafeLocation() {}

  /**
   * Returns a clone of base if it is already safe, otherwise a new block-centered location that
   * keeps base's yaw and pitch, or null when nothing qualifies or base has no world.
   */
  public static Location findNear(Location base, int horizRadius, int vertRadius, boolean requireSolidFloor) {
    if (base == null || base.getWorld() == null) return null;
    World w = base.getWorld();

    if (isSafe(base, requireSolidFloor)) return base.clone();

    int bx = base.getBlockX(), by = base.getBlockY(), bz = base.getBlockZ();
    int minY = worldMinY(w);
    int maxY = safeWorldMaxY(w);

    // The radius is at least 1, so a horizRadius of 0 or below still scans the 8 columns of ring
    // 1.
    for (int r = 1; r <= Math.max(1, horizRadius); r++) {
      for (int dx = -r; dx <= r; dx++) {
        for (int dz = -r; dz <= r; dz++) {
          if (Math.abs(dx) != r && Math.abs(dz) != r) continue; // только внешний контур кольца радиуса r
          int x = bx + dx, z = bz + dz;
          for (int dy = -vertRadius; dy <= vertRadius; dy++) {
            int y = by + dy;
            // Example: with minY 0 and maxY 256, y runs from 1 to 254, leaving room for the floor
            // at y-1 and the head at y+1.
            if (y < minY + 1 || y > maxY - 2) continue; // с запасом в 1–2 блока от границ мира
            Location test = new Location(w, x + 0.5, y, z + 0.5, base.getYaw(), base.getPitch());
            if (isSafe(test, requireSolidFloor)) return test;
          }
        }
      }
    }
    return null;
  }

  // ─────────────────────────────────────────────
  // Базовая безопасность
  // ─────────────────────────────────────────────
  private static boolean isSafe(Location loc, boolean requireSolidFloor) {
    World w = loc.getWorld();
    if (w == null) return false;
    int minY = worldMinY(w);

    Block feet = w.getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    Block head = w.getBlockAt(loc.getBlockX(), loc.getBlockY() + 1, loc.getBlockZ());
    // Clamping keeps the floor lookup at or above the world's minimum height.
    Block floor = w.getBlockAt(loc.getBlockX(), Math.max(minY, loc.getBlockY() - 1), loc.getBlockZ());

    if (!isAirLike(feet.getType()))  return false; // ноги
    if (!isAirLike(head.getType()))  return false; // голова
    if (requireSolidFloor && !isSolidSafe(floor.getType())) return false; // под ногами
    return true;
  }

  // ─────────────────────────────────────────────
  // Совместимость
  // ─────────────────────────────────────────────
  private static boolean isAirLike(Material m) {
    if (m == null) return false;
    if (m == Material.AIR) return true;
    String n = m.name();
    // The suffix match also accepts variants such as CAVE_AIR and VOID_AIR.
    return n.endsWith("_AIR");
  }

  private static boolean isSolidSafe(Material m) {
    if (m == null) return false;
    if (!m.isSolid()) return false;
    // опасные/неустойчивые блоки не годятся как пол
    String n = m.name();
    // This is a substring match, so any material whose name contains these fragments is rejected,
    // for example every fence or wall type.
    if (n.contains("CACTUS") || n.contains("FENCE") || n.contains("WALL") || n.contains("MAGMA")) return false;
    return true;
  }

  private static int worldMinY(World w) {
    try {
      // Reflection lets this run on APIs that lack getMinHeight; any failure or non-Integer result
      // gives 0.
      Method m = w.getClass().getMethod("getMinHeight");
      Object val = m.invoke(w);
      return (val instanceof Integer) ? (Integer) val : 0;
    } catch (Throwable ignored) {
      // старые сборки
      return 0;
    }
  }

  private static int safeWorldMaxY(World w) {
    try {
      return w.getMaxHeight();
    } catch (Throwable ignored) {
      return 256; // запасное значение
    }
  }
}
