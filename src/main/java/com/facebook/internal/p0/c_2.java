/*
 * Holds two lookup tables that turn the ordinal of a b_2.c_2 constant into a fixed case number
 * from 1 to 5, in the order Analysis, AnrReport, CrashReport, CrashShield, ThreadCheck. Both
 * tables are sized to the constant count and filled once, when the class is first loaded.
 */
package com.facebook.internal.p0;

// Maps enum ordinals to switch case indexes
public final class c_2 {
  /**
   * A constant not named in the static block keeps the default 0, which matches none of the case
   * numbers 1 to 5.
   */
  public static final int[] $EnumSwitchMapping$0 = new int[b_2.c_2.values().length];
  public static final int[] $EnumSwitchMapping$1;

  static {
    b_2.c_2 analysis = b_2.c_2.Analysis;
    $EnumSwitchMapping$0[analysis.ordinal()] = 1;
    b_2.c_2 anrReport = b_2.c_2.AnrReport;
    $EnumSwitchMapping$0[anrReport.ordinal()] = 2;
    b_2.c_2 crashReport = b_2.c_2.CrashReport;
    $EnumSwitchMapping$0[crashReport.ordinal()] = 3;
    b_2.c_2 crashShield = b_2.c_2.CrashShield;
    $EnumSwitchMapping$0[crashShield.ordinal()] = 4;
    b_2.c_2 threadCheck = b_2.c_2.ThreadCheck;
    $EnumSwitchMapping$0[threadCheck.ordinal()] = 5;
    // Filled with the same numbers as the first table, so a lookup in either one gives the same
    // result.
    $EnumSwitchMapping$1 = new int[b_2.c_2.values().length];
    $EnumSwitchMapping$1[analysis.ordinal()] = 1;
    $EnumSwitchMapping$1[anrReport.ordinal()] = 2;
    $EnumSwitchMapping$1[crashReport.ordinal()] = 3;
    $EnumSwitchMapping$1[crashShield.ordinal()] = 4;
    $EnumSwitchMapping$1[threadCheck.ordinal()] = 5;
  }
}
