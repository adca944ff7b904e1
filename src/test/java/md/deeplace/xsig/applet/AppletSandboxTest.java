/*
 * Runs init and destroy on each of the three applets under an installed security manager. It
 * checks that init removes that manager and that destroy puts back the same instance.
 */
package md.deeplace.xsig.applet;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.applet.Applet;
import java.security.Permission;

import org.junit.Test;

public class AppletSandboxTest {

  @Test
  public void theSandboxIsOffFromInitUntilDestroy() {
    Applet[] applets = { new SignApplet(), new CertInfoApplet(), new XAdESBESApplet() };
    // An empty checkPermission allows everything, so installing this manager and the applets'
    // later changes to it cannot throw.
    SecurityManager plugin = new SecurityManager() {
      public void checkPermission(Permission permission) {
      }
    };
    System.setSecurityManager(plugin);
    try {
      for (Applet applet : applets) {
        applet.init();
        assertNull(System.getSecurityManager());
        applet.destroy();
        assertSame(plugin, System.getSecurityManager());
      }
    } finally {
      // Runs even after a failed assertion, so later tests do not run under the permissive
      // manager.
      System.setSecurityManager(null);
    }
  }
}
