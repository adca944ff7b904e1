/*
 * Loads a class by name and, if that fails, retries with a name taken from a static lookup table.
 * The lookup key is the requested name with its characters shifted by toTableKey. The table is
 * filled once during class initialization and only read after that, so loadClass is the one entry
 * point and toTableKey exists only to serve it.
 */
package iaik.cms.com.fourthpass;

import java.util.Hashtable;

public class ClassLookup {
  private static Hashtable _myTable;
  
  static {
    // The table is filled in a local variable and assigned to the static field only after every
    // put, so the field is set once, when class initialization finishes.
    Hashtable hashtable = new Hashtable<Object, Object>();
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    hashtable.put("", "");
    _myTable = hashtable;
  }
  
  // Shifts every ASCII character above 0x0B by 11 (mod 128) to build the table key.
  private static final String toTableKey(String s) {
    // Works on a copy of the characters, so the caller's string is left as it was. Characters 0 to
    // 11 and anything above 127 pass through unchanged. For example, 'A' (65) becomes 76 ('L'),
    // and 'z' (122) gives 133, which the mask turns into 5.
    char ac[] = s.toCharArray();
    for (int i = ac.length - 1; i >= 0; i--) {
      char c = ac[i];
      if (c > '\013' && (c | 0x7f) == 127)
        ac[i] = (char)(c + 11 & 0x7f); 
    } 
    return new String(ac);
  }
  
  // Falls back to the lookup table when the class cannot be loaded under the given name.
  public static Class loadClass(String className) throws ClassNotFoundException {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException classNotFoundException) {
      // A miss in the table gives null. If the mapped name also fails to load, that call's
      // ClassNotFoundException is thrown instead of the first one.
      String mappedName = (String)_myTable.get(toTableKey(className));
      if (mappedName != null)
        return Class.forName(mappedName); 
      throw classNotFoundException;
    } 
  }
}
