/*
 * Checks, at service scope only, whether the HBase service a keystore indexer depends on has
 * indexing enabled. It reads the HBase dependency from the indexer's service configs, then reads
 * the indexing flag from that HBase service's configs. It returns one check message when the flag
 * is true and one error otherwise, each naming the HBase service. Any exception along the way,
 * including a missing dependency, leaves the returned list empty.
 */
package com.wellerix.cmf.service.keystoreindexer;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

/**
 * Reports an error if HBase indexing is not enabled and a check message if it is
 */
public class HBaseEnableIndexingValidator extends AbstractValidator {
  public HBaseEnableIndexingValidator() {
    super(false, "hbase_indexing_enabled_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {

    // Contexts at any scope other than SERVICE get no result, because the check needs the
    // indexer's service-level configs.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return Collections.emptyList();
    }
    Collection<Validation> validations = Lists.newArrayList();
    try {
      DbService ks_indexer = context.getService();
      // Both extractions read from the service's string config map at that service's own version.
      DbService hbase = KeystoreIndexerParams.HBASE.extractFromStringMap(ks_indexer.getServiceConfigsMap(), ks_indexer
          .getServiceVersion());

      boolean enabled = HbaseParams.HBASE_ENABLE_INDEXING.extractFromStringMap(hbase.getServiceConfigsMap(), hbase
          .getServiceVersion());
      // Exactly one entry is added on success: a check when the flag is true, otherwise an error.
      validations.add(enabled ? Validation.check(context, MessageWithArgs.of(
          "message.keystore_indexer.hbase_enable_indexing.check", new String[] { hbase.getDisplayName() })) : Validation
          .error(context, MessageWithArgs.of("message.keystore_indexer.hbase_enable_indexing.error",
              new String[] { hbase.getDisplayName() })));
    } catch (Exception e) {
      // If there is no dependent HBase service, don't complain here.
    }

    return validations;
  }

}
