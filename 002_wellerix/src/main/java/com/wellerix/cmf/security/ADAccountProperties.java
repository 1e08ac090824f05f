package com.wellerix.cmf.security;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Attributes given to the accounts created in Active Directory: the object classes of the entry
 * and the value of its accountExpires attribute (0 for an account that never expires).
 * <p>
 * The string form, as stored and written to config files, is a comma-separated list of
 * attribute=value pairs with one objectClass pair per object class, for example
 * {@code objectClass=top,objectClass=person,objectClass=organizationalPerson,objectClass=user,accountExpires=0}.
 */
public class ADAccountProperties {

  private static final String OBJECT_CLASS = "objectClass";
  private static final String ACCOUNT_EXPIRES = "accountExpires";

  public final List<String> objectClasses;
  public final long accountExpires;

  public ADAccountProperties(List<String> objectClasses, long accountExpires) {
    this.objectClasses = ImmutableList.copyOf(objectClasses);
    this.accountExpires = accountExpires;
  }

  public static ADAccountProperties getValue(List<String> objectClasses, long accountExpires) {
    return new ADAccountProperties(objectClasses, accountExpires);
  }

  /**
   * Parses the string form written by {@link #toString()}. accountExpires must be given once and
   * be a number; an unknown attribute throws IllegalArgumentException.
   */
  public static ADAccountProperties fromStringParam(String value) {
    Preconditions.checkArgument(value != null, "No account properties");
    List<String> objectClasses = Lists.newArrayList();
    Long accountExpires = null;
    for (String pair : Splitter.on(',').trimResults().omitEmptyStrings().split(value)) {
      int eq = pair.indexOf('=');
      Preconditions.checkArgument(eq > 0, "Not an attribute=value pair: %s", pair);
      String key = pair.substring(0, eq).trim();
      String val = pair.substring(eq + 1).trim();
      if (OBJECT_CLASS.equals(key)) {
        objectClasses.add(val);
      } else if (ACCOUNT_EXPIRES.equals(key)) {
        Preconditions.checkArgument(accountExpires == null, "Repeated key: %s", key);
        accountExpires = Long.parseLong(val);
      } else {
        throw new IllegalArgumentException("Unknown key: " + key);
      }
    }
    Preconditions.checkArgument(accountExpires != null, "No %s in: %s", ACCOUNT_EXPIRES, value);
    return new ADAccountProperties(objectClasses, accountExpires);
  }

  @Override
  public String toString() {
    List<String> pairs = Lists.newArrayList();
    for (String objectClass : objectClasses) {
      pairs.add(OBJECT_CLASS + "=" + objectClass);
    }
    pairs.add(ACCOUNT_EXPIRES + "=" + accountExpires);
    return Joiner.on(',').join(pairs);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ADAccountProperties)) {
      return false;
    }
    ADAccountProperties other = (ADAccountProperties) obj;
    return accountExpires == other.accountExpires
        && objectClasses.equals(other.objectClasses);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(objectClasses, accountExpires);
  }
}
