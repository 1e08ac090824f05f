package com.wellerix.cmf.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dotted version such as "5.4.0", "4.4.0-1.cdh4.4.0.p0.39" or "5.15.0-SNAPSHOT".
 * <p>
 * The string is split into numeric and alphabetic components. Numeric components compare as
 * numbers ("4.02.0" equals "4.2.0"), missing components count as zero ("4.0" equals "4.0.0"),
 * a numeric component sorts after an alphabetic one, and an alphabetic component (a qualifier
 * such as SNAPSHOT) sorts before a missing one, so "5.4.0-SNAPSHOT" comes before "5.4.0".
 * Alphabetic components compare without regard to case.
 */
public final class VersionString implements Comparable<VersionString>, Serializable {
  private static final long serialVersionUID = 1L;

  private static final Pattern COMPONENT = Pattern.compile("\\d+|[A-Za-z]+");

  private final String version;
  private final ImmutableList<Object> components;

  private VersionString(String version, List<Object> components) {
    this.version = version;
    this.components = ImmutableList.copyOf(components);
  }

  /**
   * Parses a version string. The first number may be negative (as in "-1.0.0", the
   * management pseudo-release).
   *
   * @throws IllegalArgumentException if the string is null, empty or does not start with a
   *         number.
   */
  @JsonCreator
  @org.codehaus.jackson.annotate.JsonCreator
  public static VersionString of(String version) {
    Preconditions.checkArgument(version != null, "Version is null");
    String trimmed = version.trim();
    boolean negative = trimmed.startsWith("-");
    String body = negative ? trimmed.substring(1) : trimmed;
    Preconditions.checkArgument(!body.isEmpty() && Character.isDigit(body.charAt(0)),
        "Invalid version: '%s'", version);
    List<Object> comps = Lists.newArrayList();
    Matcher m = COMPONENT.matcher(body);
    while (m.find()) {
      String c = m.group();
      if (Character.isDigit(c.charAt(0))) {
        try {
          comps.add(Long.valueOf(c));
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Invalid version: '" + version + "'", e);
        }
      } else {
        comps.add(c.toLowerCase());
      }
    }
    if (negative) {
      comps.set(0, -(Long) comps.get(0));
    }
    return new VersionString(trimmed, comps);
  }

  /** Makes a version from numeric components, e.g. of(5, 4, 0) is "5.4.0". */
  public static VersionString of(long... parts) {
    Preconditions.checkArgument(parts.length > 0, "Version needs at least one component");
    List<Object> comps = Lists.newArrayList();
    for (long p : parts) {
      comps.add(p);
    }
    return new VersionString(Joiner.on('.').join(comps), comps);
  }

  /**
   * The numeric component at the given index, or 0 when the version has fewer numeric
   * components at its start.
   */
  long getNumber(int index) {
    if (index < components.size() && components.get(index) instanceof Long) {
      for (int i = 0; i < index; i++) {
        if (!(components.get(i) instanceof Long)) {
          return 0;
        }
      }
      return (Long) components.get(index);
    }
    return 0;
  }

  /**
   * The component at the given index as text (numbers without leading zeros, words in lower
   * case), or null if the version has no such component.
   */
  public String getNthPart(int index) {
    return index < components.size() ? components.get(index).toString() : null;
  }

  /**
   * The component at the given index as a number, or null if the version has no such component
   * or it is not a number.
   */
  public Integer getNthPartNumeric(int index) {
    Object c = get(index);
    return c instanceof Long ? Integer.valueOf(((Long) c).intValue()) : null;
  }

  /** Number of components. */
  int size() {
    return components.size();
  }

  @Override
  public int compareTo(VersionString o) {
    int n = Math.max(components.size(), o.components.size());
    for (int i = 0; i < n; i++) {
      int c = compareComponent(get(i), o.get(i));
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  private Object get(int i) {
    return i < components.size() ? components.get(i) : null;
  }

  private static int compareComponent(Object a, Object b) {
    if (a == null && b == null) {
      return 0;
    }
    if (a == null) {
      return -compareComponent(b, null);
    }
    if (b == null) {
      // a number against nothing counts as against 0; a qualifier sorts first
      return (a instanceof Long) ? Long.compare((Long) a, 0L) : -1;
    }
    if (a instanceof Long && b instanceof Long) {
      return Long.compare((Long) a, (Long) b);
    }
    if (a instanceof Long) {
      return 1;
    }
    if (b instanceof Long) {
      return -1;
    }
    return ((String) a).compareTo((String) b);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof VersionString && compareTo((VersionString) o) == 0;
  }

  @Override
  public int hashCode() {
    int end = components.size();
    while (end > 0 && Long.valueOf(0).equals(components.get(end - 1))) {
      end--;
    }
    return components.subList(0, end).hashCode();
  }

  @Override
  @JsonValue
  @org.codehaus.jackson.annotate.JsonValue
  public String toString() {
    return version;
  }
}
