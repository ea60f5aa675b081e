/*
 * Holds one permission name as a constant so code can reference it by field.
 */
package com.obdaro.android.mln;

@SuppressWarnings("unused")
public final class Manifest {
  @SuppressWarnings("unused")
  public static final class permission {
    public static final String C2D_MESSAGE = "com.maxmediava.id3584.permission.C2D_MESSAGE";
  }
}
