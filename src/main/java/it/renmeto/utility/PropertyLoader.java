package it.renmeto.utility;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Global store of "section.key" properties.
 */
public class PropertyLoader {

  /**
   * One store for the whole class. Each initialize call merges into it, a later value for the same
   * key replaces the earlier one, and nothing is ever removed.
   */
  private final static Properties props = new Properties();

  public final static void initialize(Properties userProps) {
    if (userProps != null) {
      for (Map.Entry<Object, Object> entry : userProps.entrySet()) {
        props.put(entry.getKey(), entry.getValue());
      }
    }
  }

  public final static void initialize(String resourceName) throws Exception {
    if (resourceName != null) {
      // Looked up through the context class loader. A resource that cannot be found is ignored,
      // while a read failure propagates.
      InputStream resourceAsStream = Thread.currentThread().
          getContextClassLoader().
          getResourceAsStream(resourceName);
      if (resourceAsStream != null) {
        final Properties properties = new Properties();
        try {
          properties.load(resourceAsStream);
        } finally {
          resourceAsStream.close();
        }
        initialize(properties);
      }
    }
  }

  /**
   * Gets the stringProperty attribute of the PropertyLoader class
   *
   * @param section the section name
   * @param key the key inside the section
   * @return The stringProperty value
   * @exception Exception never thrown here
   */
  public static String getStringProperty(final String section, final String key)
      throws Exception {
    // Keys take the form "section.key": section "db" and key "host" look up "db.host". A missing
    // key gives null; a null section throws NullPointerException.
    return props.getProperty(section.concat(".").concat(key));
  }

  /**
   * Gets the stringSectionProperties attribute of the PropertyLoader object
   *
   * @param section the section name
   * @return The stringSectionProperties value
   */
  public static Iterator<String> getSectionProperties(final String section) {
    final LinkedList<String> sectionProperties = new LinkedList<String>();
    final String prefix = section.concat(".");
    String key = null;
    for (Map.Entry<Object, Object> entry : props.entrySet()) {
      // Every key must be a String. initialize(Properties) accepts any key object, and a
      // non-String key makes this cast throw ClassCastException.
      key = (String) entry.getKey();
      if (key.startsWith(prefix)) {
        // Returns the part after the prefix: "db.pool.size" in section "db" gives "pool.size". The
        // order follows no rule, because the Properties table has none.
        sectionProperties.addFirst(key.substring(prefix.length()));
      }
    }

    return sectionProperties.iterator();
  }

  /**
   * Gets the stringProperties attribute of the PropertyLoader class
   *
   * @param key the key inside the section
   * @param section the section name
   * @return The comma separated values, trimmed, or null if the property is missing
   * @exception Exception never thrown here
   */
  public static String[] getStringProperties(final String section, final String key)
      throws Exception {
    final String property = PropertyLoader.getStringProperty(section, key);

    String[] propertyList = null;

    try {
      // A missing property makes the tokenizer throw, and the catch turns that into null. Items
      // with nothing between the commas are dropped and the rest are trimmed: " a ,, b " gives
      // ["a", "b"]. An empty value gives a zero-length array.
      final StringTokenizer tok = new StringTokenizer(property, ",");

      final int nbProperties = tok.countTokens();
      propertyList = new String[nbProperties];

      for (int index = 0; index < nbProperties; index++) {
        propertyList[index] = tok.nextToken().trim();
      }

    } catch (Exception e) {
      propertyList = null;
    }

    return propertyList;
  }

  /**
   * Gets the intProperty attribute of the PropertyLoader class
   *
   * @param key the key inside the section
   * @param section the section name
   * @return The intProperty value
   * @exception Exception if the value is not a valid integer
   */
  public static int getIntProperty(final String section, final String key)
      throws Exception {
    // A missing key reaches parseInt as null and fails with NumberFormatException.
    return Integer.parseInt(PropertyLoader.getStringProperty(section, key));
  }

}
