/*
 * Holds one role's log path, directory, format, role id and role type. Equality and hashing use
 * only the path, so a HashSet of these keeps one entry per path even across roles.
 */
package com.wellerix.server.cmf.log;

public class LogInfo {

  private final String path;
  private final String directory;
  private final LogSearcher.LogFileType type;
  private final Long roleId;
  private final String roleType;

  public LogInfo(String path, String directory, LogSearcher.LogFileType type,
      Long roleId, String roleType) {
      this.path = path;
      this.directory = directory;
      this.type = type;
      this.roleId = roleId;
      this.roleType = roleType;
  }

  @Override
  public int hashCode() {
    // A null path would throw here.
    return path.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // Exact class comparison, so subclass instances never equal this one.
    if (o == null || o.getClass() != this.getClass()) {
      return false;
    }
    LogInfo li = (LogInfo)o;
    return this.path.equals(li.path);
  }

  public String getPath() {
    return path;
  }

  public String getDirectory() {
    return directory;
  }

  public LogSearcher.LogFileType getType() {
    return type;
  }

  public Long getRoleId() {
    return roleId;
  }

  public String getRoleType() {
    return roleType;
  }
}
