/*
 * Signals a version change to a release older than the oldest supported CDH release, carrying the
 * same target release, service and role data as its base class.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.web.common.I18n;

import java.util.List;

public class TooOldCdhException extends VersionChangeException {
  public TooOldCdhException(Release newVersion,
      List<DbService> unsupportedServices, List<DbRole> unsupportedRoles) {
    super(newVersion, unsupportedServices, unsupportedRoles);
  }
  
  @Override
  public String getMessage() {
    // Replaces the base class's service and role listing with a localized text that names the
    // requested release and the oldest supported one.
    return I18n.t("error.tooOldCdh", 
        newVersion.getVersion().toString(), 
        CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE.toString());
  }
}
