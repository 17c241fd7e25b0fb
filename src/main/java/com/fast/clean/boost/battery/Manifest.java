/*
 * Holds this app's declared permission names as string constants.
 */
package com.fast.clean.boost.battery;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.fast.clean.boost.battery.permission.C2D_MESSAGE";
  }
}
