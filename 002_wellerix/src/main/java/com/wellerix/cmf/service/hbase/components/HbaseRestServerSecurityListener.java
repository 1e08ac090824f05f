/*
 * Registers a keytab-reset listener that reacts to changes of the HBase REST server's
 * secure-authentication parameter and limits its effect to REST server roles. The reset work
 * itself is inherited from AbstractKeytabResetConfigUpdateListener; this class only supplies the
 * parameter and role type.
 */
package com.wellerix.cmf.service.hbase.components;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.AbstractKeytabResetConfigUpdateListener;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Updates the keytabs when secure authentication is toggled for the HBase REST service.
 */
@Component
public class HbaseRestServerSecurityListener extends AbstractKeytabResetConfigUpdateListener {

  @Autowired
  public HbaseRestServerSecurityListener(ServiceHandlerRegistry shr, OperationsManager om) {
    // The watched parameter and the set of affected role types are fixed at construction.
    super(shr, HbaseParams.HBASE_RESTSERVER_SECURE_AUTHENTICATION,
        ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASERESTSERVER.name()));
    // Registering in the constructor means the listener receives config updates as soon as Spring
    // builds it.
    om.addConfigUpdateListener(this);
  }

}
