package com.wellerix.enterprise;

/**
 * Humanizing for the programs without a web UI: text is in the locale of
 * the {@link Translator}.
 */
public class MgmtHumanize extends HumanizeBase {

  protected MgmtHumanize() {
  }

  public static <T extends Number> String humanizePercentage(T number) {
    return humanizePercentage(number, Translator.getThreadLocale().getLocale());
  }

  /**
   * The humanized role name, or the plain role name when the role type or
   * host is unknown or humanizing fails.
   */
  public static String safeHumanizeRoleName(String roleName, String roleType,
      String hostname) {
    if (roleType == null || hostname == null) {
      return roleName;
    }
    try {
      return humanizeRoleName(roleType, hostname);
    } catch (RuntimeException e) {
      return roleName;
    }
  }
}
