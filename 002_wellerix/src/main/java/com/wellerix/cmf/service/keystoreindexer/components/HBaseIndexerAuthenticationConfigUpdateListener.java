/*
 * Spring component that applies the keytab-reset behaviour of its base listener to changes of the
 * HBase indexer's secure authentication param, scoped to the HBASE_INDEXER role type only.
 * Construction hands the registry, the param and the role-type set to the base class and then
 * registers the listener with the operations manager.
 */
package com.wellerix.cmf.service.keystoreindexer.components;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AbstractKeytabResetConfigUpdateListener;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerParams;
import com.wellerix.cmf.service.keystoreindexer.KeystoreIndexerServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HBaseIndexerAuthenticationConfigUpdateListener extends
    AbstractKeytabResetConfigUpdateListener {

  @Autowired
  public HBaseIndexerAuthenticationConfigUpdateListener(
      ServiceHandlerRegistry shr, OperationsManager om) {
    super(shr, KeystoreIndexerParams.HBASE_INDEXER_SECURE_AUTHENTICATION, ImmutableSet.of(
        KeystoreIndexerServiceHandler.RoleNames.HBASE_INDEXER.name()));
    // Registration happens in the constructor, so the listener receives config updates as soon as
    // Spring creates the bean.
    om.addConfigUpdateListener(this);
  }
}
