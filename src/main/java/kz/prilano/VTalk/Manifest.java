/*
 * Holds the app's custom C2D_MESSAGE permission name as a string.
 */
package kz.prilano.VTalk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="kz.prilano.VTalk.permission.C2D_MESSAGE";
  }
}
