/*
 * Warns about each ZooKeeper server whose maximum session timeout is below the session timeout
 * HBase asks for. It reads the ZooKeeper dependency and the HBase timeout from the HBase service's
 * configs, then reads the maximum from each server role's own config map. Every result is reported
 * against HBase's session-timeout setting, and when no server falls short a single passing check
 * is returned.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * A validator that validates that HBase's ZooKeeper session timeout does not exceed any
 * zookeeper server's maximum allowed session timeout.
 */
public class ZkMaxSessionTimeoutValidator extends AbstractValidator {
  public ZkMaxSessionTimeoutValidator() {
    super(true, "zookeeper_max_session_timeout_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // Only service-level validation runs; role or group contexts get nothing.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return Collections.emptyList();
    }

    // get the zk service hbase depends on
    DbService hbase = context.getService();
    DbService zk;
    try {
      zk = HbaseParams.ZOOKEEPER.extractFromStringMap(hbase.getServiceConfigsMap(),
          hbase.getServiceVersion());
      // No ZooKeeper dependency, or one that cannot be parsed, yields no result.
      if (zk == null) {
        return Collections.emptyList();
      }
    } catch (ParamParseException e) {
      return Collections.emptyList();
    }

    // report against the hbase zk session timeout config
    ParamSpec<Long> ps = HbaseParams.ZOOKEEPER_SESSION_TIMEOUT;
    // The detailed context ties every warning and check below to HBase's session timeout config.
    context = context.detail(ps, hbase.getServiceConfig(ps.getTemplateName()));
    Map<String, String> hbConfigs = hbase.getServiceConfigsMap();

    Collection<Validation> v = Lists.newArrayList();
    try {
      Long hbTimeout = ps.extractFromStringMap(hbConfigs, hbase.getServiceVersion());
      for (DbRole zkServer : zk.getRolesWithType(ZooKeeperServiceHandler.RoleNames.SERVER.name())) {
        Map<String, String> zkConfigs = zkServer.getConfigsMap();
        Long zkTimeout =
            ZooKeeperParams.MAX_SESSION_TIMEOUT.extractFromStringMap(zkConfigs,
                zk.getServiceVersion());

        // Strictly less: a server whose maximum equals HBase's timeout passes. With HBase at 60000
        // and a server at 40000 a warning names that server; a server at 60000 gets none.
        if (zkTimeout < hbTimeout) {
          String msg =
              String
                  .format(
                      "Max session timeout of ZooKeeper server %s should be at least HBase's ZooKeeper session timeout.",
                      zkServer.getName());
          // Each failing server gets its own warning, so several short servers yield several
          // warnings.
          v.add(Validation.warning(context, MessageWithArgs.of(msg)));
        }
      }

    } catch (ParamParseException e) {
      // A parse failure on HBase's value or on any server's value discards warnings already
      // gathered and reports nothing.
      return Collections.emptyList();
    }

    // The pass message is added only when no server fell short, which includes having no server
    // roles.
    if (v.isEmpty()) {
      v.add(Validation.check(context,
          MessageWithArgs.of("ZooKeeper and HBase session timeouts are compatible.")));
    }

    return v;
  }
}
