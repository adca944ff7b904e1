package iaik;

/**
 * Stand-in for IAIK-CMS's debug switch. Debug output is always off.
 */
public final class DebugCMS {

  private DebugCMS() {
  }

  /**
   * Returns whether debug output is on: never.
   */
  public static boolean getDebugMode() {
    return false;
  }
}
