import java.applet.Applet;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the web page and the browser's Java Plug-in that host the applets: loads the
 * applet class named first, calls init() and start(), then the public method named second with
 * the remaining arguments as Strings (an argument "@path" is that file's text), prints what it
 * returns and the applet's last error where it has one, then calls stop() and destroy().
 * With -Dpage.result=path it also writes what the method returns to that file.
 * Usage: AppletPage appletClass [method [argument...]]
 */
public class AppletPage {

  public static void main(String[] args) throws Exception {
    Applet applet = (Applet) Class.forName(args[0]).newInstance();
    applet.init();
    applet.start();
    try {
      if (args.length > 1) {
        Object[] values = new Object[args.length - 2];
        Class<?>[] types = new Class<?>[values.length];
        for (int i = 0; i < values.length; i++) {
          String arg = args[i + 2];
          values[i] = arg.startsWith("@") ? new String(Files.readAllBytes(Paths.get(arg.substring(1))), "UTF-8") : arg;
          types[i] = String.class;
        }
        Method method = applet.getClass().getMethod(args[1], types);
        try {
          Object result = method.invoke(applet, values);
          System.out.println("Result: " + result);
          if (System.getProperty("page.result") != null) {
            Files.write(Paths.get(System.getProperty("page.result")), String.valueOf(result).getBytes("UTF-8"));
          }
        } catch (InvocationTargetException e) {
          System.out.println("Thrown: " + e.getCause());
        }
        printIfPresent(applet, "getLastErrorCode");
        printIfPresent(applet, "getLastErrorMessage");
      }
    } finally {
      applet.stop();
      applet.destroy();
    }
  }

  private static void printIfPresent(Applet applet, String getter) throws Exception {
    try {
      System.out.println(getter + ": " + applet.getClass().getMethod(getter).invoke(applet));
    } catch (NoSuchMethodException e) {
      // this applet keeps no last error
    }
  }
}
