package iaik.security.provider;

import java.security.Provider;
import java.security.Security;

/**
 * Stand-in for the IAIK-JCE provider that the IAIK XML Security Toolkit registers beside its
 * own: a provider named "IAIK" with no services, as none of this project's code asks it for one.
 */
public class IAIK extends Provider {

  public IAIK() {
    super("IAIK", 1.0D, "Stand-in for the IAIK-JCE provider");
  }

  /**
   * Registers a new IAIK provider after the others and, if verbose, prints its position.
   */
  public static void addAsProvider(boolean verbose) {
    int position = Security.addProvider(new IAIK());
    if (verbose) {
      System.out.println("Provider IAIK registered at position " + position);
    }
  }

  /**
   * Registers the IAIK provider on a JDK 1.4 or later, as {@link #addAsProvider(boolean)} does.
   */
  public static void addAsJDK14Provider(boolean verbose) {
    addAsProvider(verbose);
  }
}
