package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This validator outputs a warning if Cloudera-magic HDFS fencing script is
 * configured as a fencing method and HDFS HA is configured.
 */
public class DfsHaFencingMethodsValidator extends AbstractParamSpecValidator<List<String>> {
  /**
   * The message identifiers output by this validator.
   */
  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /**
     * Warning raised when the agent fencing script is configured together with HA.
     */
    CLOUDERA_FENCING_SCRIPT_IN_USE;

    private final static String I18N_PREFIX =
        "message.hdfs.dfsHaFencingMethodsValidator.";

    @Override
    public String getKey() {
      // The key is the prefix plus the lowercased constant name.
      return I18N_PREFIX + name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public DfsHaFencingMethodsValidator() {
    // Checks the dfs.ha.fencing.methods parameter.
    super(HdfsParams.DFS_HA_FENCING_METHODS, false,
        "dfs_ha_fencing_methods_validator");
  }

  @Override
  protected Collection<Validation> performValidation(
      ServiceHandlerRegistry shr,
      ValidationContext context,
      Release serviceVersion,
      Map<String, String> configsMap,
      List<String> fencingMethods) throws ParamParseException {

    DbService hdfs =
        Preconditions.checkNotNull(context.getService());

    // Only need to warn if Cloudera magic fencer script is in
    // dfs.ha.fencing.methods.
    boolean clouderaFencingScriptInUse = false;
    // Match is exact: whitespace or a different path around the script name will not be detected.
    for (String method : fencingMethods) {
      if (method.equals("shell(./cloudera_manager_agent_fencer.py)")) {
        clouderaFencingScriptInUse = true;
        break;
      }
    }

    if (!clouderaFencingScriptInUse) {
      // No warning when the script is absent, whatever the HA setting.
      return ImmutableList.of();
    }

    // So far so good, now also require that HDFS HA is configured.
    ServiceHandler sh = shr.get(hdfs);
    // The registry must resolve this service to the HDFS handler; any other handler is a
    // programming error.
    Preconditions.checkArgument(sh instanceof HdfsServiceHandler);
    HdfsServiceHandler hdfsSh = (HdfsServiceHandler) sh;
    // Warn only when HA is configured; otherwise the list is empty.
    return hdfsSh.isHA(hdfs) ?
        ImmutableList.of(
            Validation.warning(context,
                MessageWithArgs.of(I18nKeys.CLOUDERA_FENCING_SCRIPT_IN_USE))) : ImmutableList.<Validation>of();
  }
}
