/*
 * Checks, at role scope only, that the service monitor and host monitor do not share a storage
 * directory on one host. It narrows the context to the validated role's firehose_storage_dir
 * parameter and finds both monitor roles in the management service. It reads each one's storage
 * directory for the service version, then reports an error when host and directory both match and
 * a passing check otherwise. If either monitor role is absent, no result is returned.
 */
package com.wellerix.cmf.service.mgmt;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

/**
 * FirehoseDirectoryRoleValidator ensures that the storage directories of the
 * service monitor and host monitor do not fall into the same location on the
 * same host. If they do, an error is reported to the user.
 */
public class FirehoseDirectoryRoleValidator extends AbstractValidator {
  protected final static String MESSAGE_FIREHOSE_LDB_STORAGE_DIRECTORY_ERROR =
      "message.mgmt.firehose.ldb.storage.directory.error";

  public FirehoseDirectoryRoleValidator() {
    super(false, "no_shared_firehose_timeseries_storage_directory_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    Preconditions.checkNotNull(shr);
    Preconditions.checkNotNull(context);


    // Service- and host-level validations yield an empty list.
    if (context.getLevel() != Enums.ConfigScope.ROLE) {
      return Collections.emptyList();
    }


    String configName = "firehose_storage_dir";
    DbConfig roleCfg = context.getRole().getConfig(configName);
    ConfigSpec cs = shr.getRoleHandler(context.getRole()).getConfigSpec();
    // The role being validated must define firehose_storage_dir as a PathParamSpec, or this cast
    // throws ClassCastException.
    PathParamSpec userPs = (PathParamSpec) cs.getParam(configName);
    // Narrowing first makes every validation returned below refer to this parameter and the role's
    // value.
    context = context.detail(userPs, roleCfg);

    DbService mgmtService = context.getService();
    DbRole smon = shr.getMgmtHandler().getServiceMonitor(mgmtService);
    DbRole hmon = shr.getMgmtHandler().getHostMonitor(mgmtService);
    // With a monitor missing there is nothing to compare, so not even a passing check is returned.
    if (smon == null || hmon == null) {
      return Collections.emptyList();
    }

    String smonDir = null;
    String hmonDir = null;
    try {
      smonDir = MgmtParams.FIREHOSE_SERVICE_MONITOR_STORAGE_DIR.extractFromStringMap(smon.getConfigsMap(),
          context.getService().getServiceVersion());
    } catch (ParamParseException e) {} // Checked for null below.

    try {
      hmonDir = MgmtParams.FIREHOSE_HOST_MONITOR_STORAGE_DIR.extractFromStringMap(hmon.getConfigsMap(),
          context.getService().getServiceVersion());
    } catch (ParamParseException e) {} // Checked for null below.

    DbHost smonHost = smon.getHost();
    DbHost hmonHost = hmon.getHost();
    Preconditions.checkNotNull(smonHost);
    Preconditions.checkNotNull(hmonHost);
    // A directory left null by a parse failure makes these throw NullPointerException instead of
    // producing a validation.
    Preconditions.checkNotNull(smonDir);
    Preconditions.checkNotNull(hmonDir);

    Collection<Validation> v = Lists.newArrayList();
    // Both must match: dirs /a and /b on one host pass, and the same dir on different hosts passes
    // too.
    if (smonHost.equals(hmonHost) && smonDir.equals(hmonDir)) {
      v.add(Validation.error(
          context,
          MessageWithArgs.of(MESSAGE_FIREHOSE_LDB_STORAGE_DIRECTORY_ERROR)));
    } else {
      // Each branch returns a list with exactly one validation.
      v.add(Validation.check(context));
    }

    return v;
  }
}
