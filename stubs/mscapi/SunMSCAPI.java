package mscapi;

import java.security.Provider;

/**
 * Stand-in for the Windows JRE's SunMSCAPI provider. Its one service is the KeyStore
 * <code>Windows-MY</code>, the current user's certificate store, which {@link WindowsStore} reads
 * from a PKCS#12 file instead. Registered by <code>stubs/java.security</code>.
 */
public final class SunMSCAPI extends Provider {

  public SunMSCAPI() {
    super("SunMSCAPI", 1.0D, "Stand-in for the Windows certificate store (Windows-MY from a PKCS#12 file)");
    put("KeyStore.Windows-MY", WindowsStore.MY.class.getName());
  }
}
