/*
 * Checks that a compute cluster's HDFS service matches the base HDFS service of its local data
 * context on three security settings: RPC protection, data transfer encryption, and DataNode data
 * transfer protection. validate returns an empty list for clusters outside that case and an error
 * when no base HDFS is found. Otherwise it reads each setting from both services and adds a
 * warning per mismatch, showing the base value as expected and the compute value as found. A parse
 * failure stops the remaining checks and adds one error.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collection;

/**
 * This validator checks if for a compute cluster, both the compute and base hdfs services have a consistent RPC protection,
 * as well as consistent data transfer encryption and protection configs. These configs are only validated for a compute
 * cluster whose data context is not remote (and not for a base cluster).
 *
 */
public class HdfsRpcProtectionValidator extends AbstractValidator {

  public HdfsRpcProtectionValidator() {
    super(false, "hdfs_rpc_protection_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, final ValidationContext context) {
    Collection<Validation> validations = Lists.newArrayList();
    final DbCluster cluster = context.getCluster();

    // Base clusters and compute clusters whose data context is remote are both skipped with an
    // empty list.
    if (!cluster.isCompute() || cluster.getFromDataContext().isRemote()) {
      return validations;
    }

    // The first base service whose type is exactly "HDFS" is taken; any further HDFS base services
    // are ignored.
    DbService baseHdfs = cluster.getFromDataContext()
        .getBaseServices()
        .stream()
        .filter(s -> s.getServiceType().equals("HDFS"))
        .findFirst()
        .orElse(null);

    if (baseHdfs == null) {
      validations.add(Validation.error(context,
          MessageWithArgs.of(String.format("Base HDFS not found for cluster %s with data context %s.",
              cluster.getName(), cluster.getFromDataContext().getName()))));
      return validations;
    }

    try {
      // The service under validation is read as the compute-side HDFS, so every comparison below
      // is compute value against base value.
      DbService computeHdfs = context.getService();

      String cmpRpcType = SecurityParams.RPC_PROTECTION.extractFromStringMap(
          computeHdfs.getServiceConfigsMap(), computeHdfs.getServiceVersion());

      boolean cmpDfsEncryptEnabled = SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE.extractFromStringMap(
          computeHdfs.getServiceConfigsMap(), computeHdfs.getServiceVersion());

      // The protection value is read as a raw config string rather than parsed, so it may be null
      // or empty when unset; the comparison below accounts for that.
      String cmpProtectionType = computeHdfs.getConfigValue(
          HdfsParams.DFS_DATA_TRANSFER_PROTECTION.getTemplateName());


      String baseRpcType = SecurityParams.RPC_PROTECTION.extractFromStringMap(
          baseHdfs.getServiceConfigsMap(), baseHdfs.getServiceVersion());


      // RPC protection is compared as strings; for example base "privacy" against compute
      // "authentication" adds one warning.
      if (!cmpRpcType.equals(baseRpcType)) {
        validations.add(Validation.warning(context,
            MessageWithArgs.of(String.format("Hadoop RPC Protection mismatch for cluster %s with data context %s. " +
                "Expected: %s, Found: %s", cluster.getName(), cluster.getFromDataContext().getName(), baseRpcType, cmpRpcType))));
      }


      boolean baseDfsEncryptEnabled = SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE.extractFromStringMap(
          baseHdfs.getServiceConfigsMap(), baseHdfs.getServiceVersion());

      // Encryption is compared as booleans, so base true and compute false warn, and so does the
      // reverse.
      if (baseDfsEncryptEnabled != cmpDfsEncryptEnabled) {
        validations.add(Validation.warning(context,
            MessageWithArgs.of(String.format("Enable Data Transfer Encryption mismatch for cluster %s with data context %s. " +
                "Expected: %b, Found: %b", cluster.getName(), cluster.getFromDataContext().getName(), baseDfsEncryptEnabled, cmpDfsEncryptEnabled))));
      }

      String baseProtectionType = baseHdfs.getConfigValue(
          HdfsParams.DFS_DATA_TRANSFER_PROTECTION.getTemplateName());

      // An unset or empty compute protection never warns, even when the base sets one, while a set
      // compute value that differs from the base warns, including when the base is unset.
      if (!Strings.isNullOrEmpty(cmpProtectionType) && ! (cmpProtectionType.equals(baseProtectionType))) {
        validations.add(Validation.warning(context,
            MessageWithArgs.of(String.format("DataNode Data Transfer Protection mismatch for cluster %s with data context %s. " +
                "Expected: %s, Found: %s", cluster.getName(), cluster.getFromDataContext().getName(), baseProtectionType, cmpProtectionType))));
      }

    } catch (ParamParseException ex) {
      // Warnings added before the parse failure stay in the list alongside this error.
      validations.add(Validation.error(context, MessageWithArgs.of("Error parsing encryption configs of HDFS service")));
    }
    return validations;
  }
}
