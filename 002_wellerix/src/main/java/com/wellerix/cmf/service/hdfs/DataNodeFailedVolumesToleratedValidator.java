/*
 * Compares the tolerated failed-volume count against the number of DataNode data directories found
 * in the same config map. It returns one check, warning or error, or nothing when no directories
 * are configured. The directory list is parsed for the given service version, and its paths are
 * counted. The count and the tolerance are then passed to one of three message builders, and each
 * builder includes both numbers in its message.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.PrefixedPathListParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataNodeFailedVolumesToleratedValidator extends AbstractParamSpecValidator<Long> {

  public DataNodeFailedVolumesToleratedValidator() {
    super(HdfsParams.DFS_DATANODE_FAILED_VOLUMES_TOLERATED, true,
        "datanode_failed_volumes_validator");
  }

  @Override
  public Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      Long paramValue) throws ParamParseException {

    // Unboxing here throws NullPointerException if a null value is passed.
    long tolerance = paramValue;

    // The directory list is read from the same configsMap and version as the parameter being
    // checked, so both values describe one configuration.
    List<PrefixedPathListParamSpec.PrefixAndPath> pnps =
        HdfsParams.DFS_DATA_DIR_LIST.extractFromStringMap(configsMap, serviceVersion);
    List<String> dirs = pnps == null ? null : PrefixedPathListParamSpec.getPaths(pnps);
    int numDirs = dirs != null ? dirs.size() : 0;
    // With no data directories there is nothing to compare against, so the result is an empty
    // list, not a warning.
    if (numDirs == 0) {
      return Collections.emptyList();
    }

    // numDirs / 2 is integer division and rounds down. With 4 dirs, a tolerance of 0 to 2 gives a
    // check, 3 gives a warning and 4 or more gives an error. With 1 dir, 0 gives a check and 1
    // gives an error, so no value produces a warning. A negative tolerance always falls into the
    // check branch.
    Validation v;
    // If tolerance is <= 1/2 of the number of dirs then we're fine.
    if (tolerance <= numDirs / 2) {
      v = Validation.check(context, buildSuccessMessage(tolerance, numDirs));
    } else if (tolerance >= numDirs) {
      // If tolerance is >= numDirs, then we error.
      v = Validation.error(context, buildErrorMessage(tolerance, numDirs));
    } else {
      // If tolerance is somewhere in between then warning.
      v = Validation.warning(context, buildWarnMessage(tolerance, numDirs));
    }
    // Exactly one result is returned once at least one directory exists.
    return Collections.singleton(v);
  }

  @VisibleForTesting
  MessageWithArgs buildSuccessMessage(long tolerance, int numDirs) {
    // The message arguments are the tolerance first, then the directory count.
    return MessageWithArgs.of("message.dataNodeFailedVolumesToleratedValidatorSuccess",
        Long.toString(tolerance), Integer.toString(numDirs));
  }

  @VisibleForTesting
  MessageWithArgs buildErrorMessage(long tolerance, int numDirs) {
    return MessageWithArgs.of("message.dataNodeFailedVolumesToleratedValidatorFailure",
        Long.toString(tolerance), Integer.toString(numDirs));
  }

  @VisibleForTesting
  MessageWithArgs buildWarnMessage(long tolerance, int numDirs) {
    return MessageWithArgs.of("message.dataNodeFailedVolumesToleratedValidatorWarning",
        Long.toString(tolerance), Integer.toString(numDirs));
  }
}
