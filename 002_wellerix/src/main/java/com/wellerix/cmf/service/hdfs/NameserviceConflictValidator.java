/*
 * Reports a conflict when a compute cluster's HDFS nameservice collides with its base HDFS
 * service. A blank value is treated as "localhdfs". The value conflicts if it matches any
 * nameservice the base service reports, or if it equals "basehdfs". Non-compute clusters, and
 * compute clusters without a base HDFS service, produce no validations.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Checks to make sure the nameservice used by an HDFS service in a compute
 * cluster doesn't conflict with the ones used by the base HDFS service.
 */
public class NameserviceConflictValidator extends
    AbstractParamSpecValidator<String> {

  public NameserviceConflictValidator() {
    super(HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE, true,
        "nameservice_conflict_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release clusterVersion,
      Map<String, String> config, String value)
      throws ParamParseException {
    DbCluster cluster = context.getService().getCluster();
    if (!cluster.isCompute()) {
      return ImmutableList.of();
    }

    ImmutableList.Builder<Validation> builder = ImmutableList.builder();
    // A missing or blank parameter is checked as "localhdfs", so an unset value can still
    // conflict.
    String ns = StringUtils.defaultIfBlank(HdfsParams.DFS_FEDERATION_NAMENODE_NAMESERVICE
        .extractFromStringMap(config, clusterVersion), "localhdfs"); // Associated default
    // Takes the first base service whose type is exactly "HDFS". If there is none, the value is
    // null and the whole check is skipped.
    DbService baseHdfs = context.getService().getCluster().getFromDataContext()
        .getBaseServices()
        .stream()
        .filter(s -> s.getServiceType().equals("HDFS"))
        .findFirst()
        .orElse(null);
    if (baseHdfs != null) {
      boolean isConflict = shr.createServiceConnector(HdfsConnector.TYPE, baseHdfs)
          .getNameserviceInfos().stream()
          .anyMatch(nameserviceInfo -> nameserviceInfo.getName().equals(ns));
      // "basehdfs" counts as a conflict even when the base service does not report it, but only
      // when a base HDFS service exists.
      isConflict |= ns.equals("basehdfs");
      if (isConflict) {
        builder.add(Validation.error(context, MessageWithArgs.of(
            "message.nameservicenonflictvalidator.conflict")));
      }
    }
    // Holds either nothing or a single error.
    return builder.build();
  }
}
