package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the browser Java Plug-in's <code>netscape.javascript.JSObject</code>, a
 * JavaScript object of the page that holds the applet. The page is given by system properties:
 * <code>js.&lt;elementId&gt;</code> is the value of the page element with that id (for example
 * <code>-Djs.jsFunction=onSignerReady</code>). The window evaluates only
 * <code>document.getElementById("id")</code>, giving that element or <code>null</code> when the
 * page has none; calling a page function prints that it was called.
 */
public abstract class JSObject {

  private static final Pattern GET_ELEMENT =
    Pattern.compile("document\\.getElementById\\([\"']([^\"']*)[\"']\\)");

  /**
   * Returns the window of the page that holds the applet.
   */
  public static JSObject getWindow(Applet applet) {
    return new PageObject(null);
  }

  /**
   * Evaluates a JavaScript expression in this object.
   */
  public abstract Object eval(String script);

  /**
   * Returns the named member of this object, or <code>null</code> when it has none.
   */
  public abstract Object getMember(String name);

  /**
   * Calls the named function of this object with the arguments given.
   */
  public abstract Object call(String name, Object[] args);

  /**
   * The window (no value) or one of its elements (its value).
   */
  private static final class PageObject extends JSObject {
    private final String value;

    PageObject(String value) {
      this.value = value;
    }

    public Object eval(String script) {
      Matcher matcher = GET_ELEMENT.matcher(script.trim());
      if (value != null || !matcher.matches()) {
        throw new UnsupportedOperationException("The page stand-in cannot evaluate: " + script);
      }
      String elementValue = System.getProperty("js." + matcher.group(1));
      return elementValue != null ? new PageObject(elementValue) : null;
    }

    public Object getMember(String name) {
      return "value".equals(name) ? value : null;
    }

    public Object call(String name, Object[] args) {
      System.out.println("Page function " + name + " called with "
        + (args != null ? Arrays.asList(args) : "no arguments") + ".");
      return null;
    }
  }
}
