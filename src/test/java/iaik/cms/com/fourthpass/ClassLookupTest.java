/*
 * Checks that ClassLookup.loadClass returns the loaded class itself and throws
 * ClassNotFoundException for an unknown name.
 */
package iaik.cms.com.fourthpass;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ClassLookupTest {

  @Test
  public void testLoadClass() throws Exception {
    assertSame(String.class, ClassLookup.loadClass("java.lang.String"));
    try {
      ClassLookup.loadClass("no.such.Clazz");
      fail();
    } catch (ClassNotFoundException expected) {
    }
  }
}
