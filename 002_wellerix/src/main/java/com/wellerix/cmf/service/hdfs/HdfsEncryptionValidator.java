/*
 * Checks, at service scope only, that the HDFS service's encryption settings agree with its
 * Kerberos setup. It reads the RPC protection value and the data-transfer encryption flag from the
 * service config map for the service's version, and asks the service handler whether credentials
 * are required. It adds a warning for each mismatch and an error when a setting cannot be parsed.
 * It adds a single check result only when nothing else was reported and Kerberos is on.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * Validator to check validation of HDFS encryption (privacy of ingress/egress
 * DFS transfers, RPC between HDFS clients and DataNode/NameNode)
 */
public class HdfsEncryptionValidator extends AbstractValidator {
  public HdfsEncryptionValidator() {
    super(true, "hdfs_encryption_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
                                         ValidationContext context) {
    ImmutableList.Builder<Validation> vb = ImmutableList.builder();
    // At role or other scopes an empty list is returned, so this validator reports nothing there.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return vb.build();
    }
    DbService hdfsService = context.getService();

    ServiceHandler sh = shr.get(hdfsService);
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    // Kerberos counts as enabled when the handler says the service requires credentials; this flag
    // gates both warnings and the final check.
    boolean krbEnabled = sh.requiresCredentials(cmfEM, hdfsService);
    boolean rpcPrivacyProtectionEnabled = false;
    boolean dfsEncryptEnabled = false;
    // Both flags start false and are read in order, so a parse failure keeps whatever was read
    // before it; e.g. if the RPC value parses as "privacy" and the data-transfer flag then fails,
    // the rpcNoKrb warning can still fire beside the error.
    try {
      // Only the exact value "privacy" counts; any other protection value leaves the flag false.
      rpcPrivacyProtectionEnabled = "privacy".equals(
          SecurityParams.RPC_PROTECTION.extractFromStringMap(
              hdfsService.getServiceConfigsMap(), hdfsService.getServiceVersion()));
      dfsEncryptEnabled = SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE.extractFromStringMap(
              hdfsService.getServiceConfigsMap(), hdfsService.getServiceVersion());
    } catch (ParamParseException e) {
      vb.add(Validation.error(context, MessageWithArgs.of(
          "Error parsing encryption configs of HDFS service")));
    }
    // Example: data encryption on, privacy on, Kerberos off gives this warning and also the next
    // one.
    if (dfsEncryptEnabled && (!rpcPrivacyProtectionEnabled || !krbEnabled)) {
      vb.add(Validation.warning(context,
          MessageWithArgs.of("message.hdfsEncryptionValidator.dfsNoRpcOrKrb")));
    }
    if (rpcPrivacyProtectionEnabled && !krbEnabled) {
      vb.add(Validation.warning(context,
          MessageWithArgs.of("message.hdfsEncryptionValidator.rpcNoKrb")));
    }

    // Building the list here does not consume the builder; an error or any warning suppresses the
    // check, and with Kerberos off and no mismatch the result is empty.
    if (vb.build().isEmpty() && krbEnabled) {
      vb.add(Validation.check(context,
          MessageWithArgs.of("message.hdfsEncryptionValidator.encryptionCheck")));
    }

    return vb.build();
  }

}
