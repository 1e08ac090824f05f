/*
 * Checks, for HDFS services that require credentials, that the DataNode data directory permission
 * gives no access to others. The static factory binds the validator to the data dir permission
 * param. performValidation receives that param's string value, returns nothing when the service
 * needs no credentials, and otherwise returns exactly one result: an error when the last octal
 * digit is non-zero or the value is not octal, and a success check otherwise.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Validator that ensures that the DataNode data directory permissions are not
 * too open for secure clusters.
 *
 */
public class HdfsSecureDnDataDirPermsValidator
    extends AbstractParamSpecValidator<String> {

  @VisibleForTesting
  static final String MESSAGE_FAILURE = "message.hdfs.hdfsSecureDnDataDirPerms.validationFailure";
  @VisibleForTesting
  static final String MESSAGE_SUCCESS = "message.hdfs.hdfsSecureDnDataDirPerms.validationSuccess";
  private static final String MESSAGE_INVALID_VALUE = "message.hdfs.hdfsSecureDnDataDirPerms.numberFormatException";

  private HdfsSecureDnDataDirPermsValidator(ParamSpec<String> paramSpec,
      String notificationProducerId) {
    super(paramSpec, false, notificationProducerId);
  }

  /**
   * The constructor is private, so instances come only from this factory, always bound to the
   * DataNode data dir permission param.
   */
  public static AbstractParamSpecValidator<String> getHdfsSecureDnDataDirPermsValidator() {
    return new HdfsSecureDnDataDirPermsValidator(HdfsParams.DFS_DATANODE_DATA_DIR_PERM,
        "datanode_data_directory_permissions_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context,
      Release serviceVersion,
      Map<String, String> configsMap,
      String dnDataDirPerms) throws ParamParseException {
    DbService service = context.getService();
    // The registry supplies the handler, which decides through requiresCredentials whether this
    // service counts as secure.
    ServiceHandler sh = shr.get(service);
    Validation v;

    if (!sh.requiresCredentials(CmfEntityManager.currentCmfEntityManager(), service)) {
      // Security is not enabled. No validation needed.
      return Collections.emptyList();
    }

    try {
      // Get right-most octal digit, and check if it is 0.
      if ( Integer.parseInt(dnDataDirPerms, 8) % 8 > 0) {
        v = Validation.error(context,
            buildMessage(MESSAGE_FAILURE, dnDataDirPerms));
      } else {
        v = Validation.check(context,
            buildMessage(MESSAGE_SUCCESS, dnDataDirPerms));
      }
    } catch (NumberFormatException e) {
      // The value is not a valid octal number; report it as a validation error.
      v = Validation.error(context,
          buildMessage(MESSAGE_INVALID_VALUE, dnDataDirPerms));
    }

    // A single result is returned in every secured case, whether success, failure or an
    // unparseable value.
    return Collections.singleton(v);
  }

  @VisibleForTesting
  MessageWithArgs buildMessage(String messageKey, String dnDataDirPerms) {
    // Every message key gets the same two arguments in this order: the param's display name, then
    // the raw permission string as configured.
    return MessageWithArgs.of(messageKey,
        getParamSpec().getDisplayName(), dnDataDirPerms);
  }
}
