package com.wellerix.server.cmf;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.I18n;

import java.util.List;

/**
 * This exception indicates that a change to the CDH version failed because the
 * new version isn't recognized by this version of SCM.
 */
public class TooNewCdhException extends VersionChangeException {
  public TooNewCdhException(Release newVersion,
      List<DbService> unsupportedServices, List<DbRole> unsupportedRoles) {
    super(newVersion, unsupportedServices, unsupportedRoles);
  }
  
  /**
   * Overrides the fixed message built by VersionChangeException, so the service and role lists
   * never appear here.
   */
  @Override
  public String getMessage() {
    // Reports the rejected CDH version beside this server's own version.
    return I18n.t("error.tooNewCdh", 
        newVersion.getVersion().toString(), 
        VersionData.getVersion());
  }
}
