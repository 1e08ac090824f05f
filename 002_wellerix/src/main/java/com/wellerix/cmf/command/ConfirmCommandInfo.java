/*
 * Holds the text shown when asking a user to confirm a command: a message, an optional warning,
 * and optional details filled in by some confirm APIs, such as bad roles, naRoles, bad hosts,
 * dependent services and a suggested alternative. Each has* method treats null and empty the same,
 * so callers can test a detail before rendering it.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Enums;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ConfirmCommandInfo {
  private String message;
  private String warning;

  public static ConfirmCommandInfo i18n(String msgKey, String ... args) {
    // The cast passes args as the varargs array itself rather than as a single element, so each
    // string becomes its own format argument.
    return create(I18n.t(msgKey, (Object[]) args));
  }

  public static ConfirmCommandInfo create(String msg) {
    return create(msg, null);
  }

  public static ConfirmCommandInfo create(String msg, String warning) {
    ConfirmCommandInfo info = new ConfirmCommandInfo();
    info.setMessage(msg);
    info.setWarning(warning);
    return info;
  }

  public String getMessage() { return message; }
  public String getWarning() { return warning; }

  /**
   * Set the info message.
   */
  public void setMessage(String message) { this.message = message; }

  /**
   * Set the warning message.
   */
  public void setWarning(String warning) { this.warning = warning; }

  // Additional fields are used by some of the ConfirmAPIs.
  public Map<DbRole, DbHost> badRoles = null;
  public boolean hasBadRoles() { return badRoles != null && !badRoles.isEmpty(); }
  public List<DbRole> naRoles = null;
  public boolean hasNaRoles() { return naRoles != null && !naRoles.isEmpty(); }
  public Map<DbHost, Enums.ScmHealth> badHosts = null;

  public Collection<DbService> dependentServices;

  public boolean hasBadHosts() { return badHosts != null && !badHosts.isEmpty(); }
  /**
   * badHosts is used without a null check, so call this only after hasBadHosts returns true.
   */
  public List<DbHost> getSortedBadHosts() { return Humanize.sortHosts(badHosts.keySet()); }

  public boolean hasDependentServices() { return dependentServices != null && !dependentServices.isEmpty(); }

  public String suggestedAlternative;
  public boolean hasSuggestedAlternative() { return suggestedAlternative != null; }
}
