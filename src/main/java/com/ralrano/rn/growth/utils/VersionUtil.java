package com.ralrano.rn.growth.utils;

import androidx.annotation.Nullable;

/**
 * Dot-segment numeric version comparison.
 */
public final class VersionUtil {

  private VersionUtil() {}

  /** @return negative if a &lt; b, zero if equal, positive if a &gt; b */
  public static int compare(@Nullable String a, @Nullable String b) {
    // Null sorts before any non-null version; two nulls are equal.
    if (a == null) {
      return (b == null) ? 0 : -1;
    }
    if (b == null) {
      return 1;
    }
    // split drops trailing empty segments, so "1.2." equals "1.2"; "1..2" yields an empty middle
    // segment that counts as 0.
    String[] pa = a.split("\\.");
    String[] pb = b.split("\\.");
    // Missing segments count as 0, so "1.2" equals "1.2.0".
    int n = Math.max(pa.length, pb.length);
    for (int i = 0; i < n; i++) {
      int ai = i < pa.length ? parseIntSafe(pa[i]) : 0;
      int bi = i < pb.length ? parseIntSafe(pb[i]) : 0;
      if (ai != bi) {
        return ai > bi ? 1 : -1;
      }
    }
    return 0;
  }

  /** Gracefully parse a version segment, tolerating non-numeric suffixes (e.g. "3rc1" → 3). */
  private static int parseIntSafe(String value) {
    // Everything from the first non-digit is cut, so "rc1" and "-1" both become empty and count as
    // 0.
    String digits = value.replaceAll("[^0-9].*$", "");
    if (digits.isEmpty()) {
      return 0;
    }
    try {
      return Integer.parseInt(digits);
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
