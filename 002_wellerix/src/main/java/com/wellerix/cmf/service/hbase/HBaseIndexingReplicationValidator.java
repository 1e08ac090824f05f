/*
 * Validates at service scope that the HBase replication flag is on whenever HBase indexing is
 * enabled, giving an error if it is off and a passing check if it is on.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Checks that replication is enabled when HBase indexing is enabled.
 */
public class HBaseIndexingReplicationValidator extends AbstractParamSpecValidator<Boolean> {

  HBaseIndexingReplicationValidator() {
    super(HbaseParams.HBASE_ENABLE_INDEXING, false,
        "hbase_replication_indexing_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      Boolean paramValue) throws ParamParseException {

    // Any scope other than SERVICE returns no validations.
    if (!Enums.ConfigScope.SERVICE.equals(context.getLevel())) {
      return Collections.emptyList();
    }

    // With indexing disabled nothing is returned; for example indexing true with replication false
    // gives one error, and both true gives one check.
    if (paramValue) {
      if (!HbaseParams.HBASE_ENABLE_REPLICATION.extractFromStringMap(configsMap, serviceVersion)) {
        return ImmutableList.of(
            Validation.error(context,
                MessageWithArgs.of("message.hbaseIndexingReplicationValidationFailure")));
      }
      return ImmutableList.of(
          Validation.check(context, MessageWithArgs.of(
              "message.hbaseIndexingReplicationValidationSuccess")));
    }

    return Collections.emptyList();
  }
}
