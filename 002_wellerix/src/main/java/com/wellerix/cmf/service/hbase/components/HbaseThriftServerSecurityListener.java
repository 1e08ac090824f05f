/*
 * Registers a keytab-reset listener that reacts to changes of the HBase thrift server's HTTP
 * parameter and limits its effect to thrift server roles. The reset work itself is inherited from
 * AbstractKeytabResetConfigUpdateListener; this class only supplies the parameter and role type.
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
 * Updates the keytabs when the HTTP setting is toggled for the HBase thrift server.
 */
@Component
public class HbaseThriftServerSecurityListener extends AbstractKeytabResetConfigUpdateListener {

  @Autowired
  public HbaseThriftServerSecurityListener(ServiceHandlerRegistry shr, OperationsManager om) {
    // Only the thrift server role type is passed, so other HBase roles are outside this listener's
    // reset.
    super(shr, HbaseParams.HBASE_THRIFTSERVER_HTTP,
        ImmutableSet.of(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name()));
    // Registering in the constructor means the listener receives config updates as soon as Spring
    // builds it.
    om.addConfigUpdateListener(this);
  }

}
