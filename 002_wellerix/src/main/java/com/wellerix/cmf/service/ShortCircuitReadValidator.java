/*
 * Validates only at service scope and only when the client short-circuit read parameter is true,
 * checking that the HDFS service this service depends on has DataNode short-circuit reads enabled.
 * It returns a warning naming the DataNode property and the HDFS service when that setting is off,
 * and a different warning when the lookup throws. Otherwise it returns a check result recording
 * that validation ran. Role-scope calls and disabled clients give an empty list.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.ConfigScope;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verifies that if client short circuit reads are enabled, DataNode short
 * circuit reads are also enabled on the HDFS service, otherwise a warning is
 * emitted.
 *
 */
public class ShortCircuitReadValidator extends AbstractParamSpecValidator<Boolean> {
  private static final Logger LOG =
      LoggerFactory.getLogger(ShortCircuitReadValidator.class);

  public ShortCircuitReadValidator(ParamSpec<Boolean> clientParamSpec) {
    super(clientParamSpec, true, "short_circuit_read_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr, ValidationContext context,
      Release serviceVersion, Map<String, String> configsMap, Boolean clientScrEnabled)
      throws ParamParseException {
    if (context.getLevel() == ConfigScope.SERVICE && clientScrEnabled) {
      // service level validation
      Collection<Validation> v = Lists.newArrayList();
      try {
        DbService clientService = context.getService();
        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        // Looks up the HDFS service through the client service's dependency chain.
        DbService hdfs = DependencyUtils.getDependencyTypeFromChain(clientService, shr, cmfEM,
            "HDFS");
        // Nothing is reported when there is no HDFS dependency, or when its cluster is not the
        // same object as the client's cluster.
        if (hdfs == null || hdfs.getCluster() != clientService.getCluster()) {
          // no client validation is performed in this case.
          return Collections.emptyList();
        }
        boolean dnEnabled = HdfsParams.DFS_DATANODE_READ_SHORTCIRCUIT.extract(hdfs);
        if (!dnEnabled) {
          MessageWithArgs msg = MessageWithArgs.of("message.hdfs.short_circuit_reads_validation.failure",
              HdfsParams.DFS_DATANODE_READ_SHORTCIRCUIT.getPropertyName(hdfs.getServiceVersion()),
              hdfs.getName());
          v.add(Validation.warning(context, msg));
        }
      } catch (Exception e) {
        LOG.warn("Unable to verify if HDFS Short Circuit Reads are properly " +
            "enabled", e);
        v.add(Validation.warning(context,
            MessageWithArgs.of("message.hdfs.short_circuit_reads_validation.exception")));
      }
      // v is still empty here only when HDFS was found and its DataNode setting is true.
      if (v.isEmpty()) {
        // Things are good, add informational validation check that we ran
        // the validator
        v.add(Validation.check(context,
            MessageWithArgs.of("message.hdfs.short_circuit_reads_validation.success")));
      }
      return v;
    } // Role-level validation -- not enabled
    return Collections.emptyList();
  }
}
