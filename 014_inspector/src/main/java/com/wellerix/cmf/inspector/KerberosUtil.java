package com.wellerix.cmf.inspector;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.reflect.FieldUtils;

public class KerberosUtil {

  private static final String SUN_CONFIG = "sun.security.krb5.Config";
  private static final String IBM_CONFIG = "com.ibm.security.krb5.internal.Config";

  /**
   * Single shared instance; the constructor is private.
   */
  private static KerberosUtil _INSTANCE = new KerberosUtil();

  /**
   * Only its existence is checked here; parsing is left to the JVM's Kerberos config class.
   */
  static final String KRB5_CONF = "/etc/krb5.conf";

  public static final String DOMAIN_REALM = "domain_realm";
  public static final String REALMS = "realms";

  private KerberosUtil() {
  }

  public static KerberosUtil getInstance() {
    return _INSTANCE;
  }

  /**
   * Get the default realm using the kerberos java class.
   */
  public String getDefaultRealm()
      throws ClassNotFoundException, NoSuchMethodException, IllegalArgumentException,
             IllegalAccessException, InvocationTargetException {
    Class<?> classRef = getKrbConfigClass();
    Object kerbConf = getClassInstance(classRef);
    Method getDefaultRealmMethod = classRef.getDeclaredMethod("getDefaultRealm");
    return (String) getDefaultRealmMethod.invoke(kerbConf);
  }

  /**
   * A multi-valued entry is held as a Vector, so only its first element is returned; any other
   * type gives null.
   */
  private String getStringValue(Object value) {
    if (value == null) {
      return null;
    }

    if (value instanceof String) {
      return (String) value;
    }

    if (value instanceof Vector) {
      // Throws if the Vector is empty or its first element is not a String.
      return (String) ((Vector) value).get(0);
    }
    return null;
  }

  private Object getValue(String key, Object stanzaTable) {
    // Nested sections are Hashtables; any other value, including null, yields null.
    if (stanzaTable != null && stanzaTable instanceof Hashtable) {
      return ((Hashtable) stanzaTable).get(key);
    }
    return null;
  }

  /**
   * @return the string value of the stanza.
   * Returns a string if the value is of type string or
   * the first entry if it is a Vector.
   * Otherwise null
   */
  public String getDefault(String stanzaName)
      throws ClassNotFoundException, NoSuchMethodException,
             IllegalArgumentException, IllegalAccessException,
             InvocationTargetException {
    Object stanzaTable = getStanzaTable(stanzaName);
    return getStringValue(stanzaTable);
  }

  /**
   * @return the string value with name in stanza.
   * Returns a string if the value is of type string or
   * the first entry if it is a Vector.
   * Otherwise null
   */
  public String getDefault(String key, String stanzaName)
      throws ClassNotFoundException, NoSuchMethodException,
             IllegalArgumentException, IllegalAccessException,
             InvocationTargetException {
    Object stanzaTable = getStanzaTable(stanzaName);
    return getStringValue(getValue(key, stanzaTable));
  }

  /**
   * @return  the string value with name in the section of the stanza.
   * Returns a string if the value is of type string or
   * the first entry if it is a Vector.
   * Otherwise null
   */
  public String getDefault(String key, String section, String stanzaName)
      throws ClassNotFoundException, NoSuchMethodException,
             IllegalArgumentException, IllegalAccessException,
             InvocationTargetException {
    Object stanzaTable = getStanzaTable(stanzaName);
    // Reads stanza, then section, then key, e.g. realms, EXAMPLE.COM, kdc; a missing level at any
    // step gives null.
    return getStringValue(getValue(key, getValue(section, stanzaTable)));
  }

  /**
   * @return stanza table with name stanzaName
   */
  public Object getStanzaTable(String stanzaName)
      throws ClassNotFoundException, NoSuchMethodException,
             IllegalArgumentException, IllegalAccessException,
             InvocationTargetException {
    Class<?> classRef = getKrbConfigClass();
    Object kerbConf = getClassInstance(classRef);
    // Reads the private stanzaTable field by reflection, so this depends on the internal layout of
    // the JVM's Kerberos config class.
    Hashtable<String, Object> stanzaTable =
        (Hashtable<String, Object>) FieldUtils.readField(
          kerbConf, "stanzaTable", true);

    if (stanzaTable == null) {
      return null;
    }

    return stanzaTable.get(stanzaName);
  }

  private Object getClassInstance(Class<?> classRef) throws NoSuchMethodException,
                                                   IllegalAccessException, InvocationTargetException {
    Method getInstanceMethod = classRef.getMethod("getInstance");
    // getInstance is static, so the Class object passed as the target is ignored.
    return getInstanceMethod.invoke(classRef);
  }

  private Class<?> getKrbConfigClass() throws ClassNotFoundException {
    Class<?> classRef;
    // IBM JVMs use their own config class; every other vendor uses the Sun class. A missing
    // java.vendor property throws here.
    if (System.getProperty("java.vendor").contains("IBM")) {
      classRef = Class.forName(IBM_CONFIG);
    } else {
      classRef = Class.forName(SUN_CONFIG);
    }
    return classRef;
  }

}
