/*
 * Validates, at service scope only, which web-interface role the service's config selects for HDFS
 * access. It resolves DFS and HDFS connectors through the service's dependency chain: with no DFS
 * connector it reports an error, and with no HDFS connector it reports nothing. In an HA or
 * federated cluster it warns unless the selected name matches a web interface of an HTTPFS role;
 * otherwise it returns a check. Any exception while reading the config or the roles becomes an
 * error carrying the exception's message.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.hdfs.DfsConnector;
import com.wellerix.cmf.service.hdfs.DfsWebInterface;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.enterprise.MessageWithArgs;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HdfsWebInterfaceRoleValidator extends AbstractValidator {

  private static final Logger LOG =
      LoggerFactory.getLogger(HdfsWebInterfaceRoleValidator.class);

  private final HdfsWebInterfaceRoleParamSpec rolePS;

  public HdfsWebInterfaceRoleValidator(HdfsWebInterfaceRoleParamSpec ps) {
    super(true, "hdfs_httpfs_present_validator");
    rolePS = ps;
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Role and role-config-group scopes produce no results at all.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return Collections.emptyList();
    }

    DbService service = context.getService();
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();

    // for a non-HA cluster we don't return a warning
    DfsConnector dfs = DependencyUtils.createDependencyConnectorFromChain(service,
        shr, cmfEM, DfsConnector.TYPE);
    // The context is narrowed to this parameter and its service config before any validation is
    // built, so the error, warning and check below all use the detailed context.
    context = context.detail(rolePS, service.getServiceConfig(rolePS.getTemplateName()));
    // This check is the default result. It is returned unchanged when the cluster is neither HA
    // nor federated, or when no HTTPFS roles exist.
    Validation v = Validation.check(context,
        MessageWithArgs.of("message.hdfswebinterfacerolevalidator.check"));
    if (dfs == null) {
      v = Validation.error(context,
          MessageWithArgs.of("message.hdfswebinterfacerolevalidator.error"));
      return Collections.singleton(v);
    }

    HdfsConnector hdfs = DependencyUtils.createDependencyConnectorFromChain(service,
        shr, cmfEM, HdfsConnector.TYPE);
    // Unlike a missing DFS connector, a missing HDFS connector yields an empty result rather than
    // an error.
    if (hdfs == null) {
      return Collections.emptyList();
    }

    // in an HA/federated cluster, warn unless the selected web interface
    // belongs to an HttpFS role
    try {
      // Parse failures here are caught by the handler below and turned into an error result.
      String hdfsInterfaceRole = rolePS.extractFromStringMap(
          service.getServiceConfigsMap(), service.getServiceVersion());

      // no need to validate if it becomes unavailable
      if (hdfsInterfaceRole == null) {
        return Collections.emptyList();
      }

      if (dfs.isHAOrFederation()) {
        // This lookup is given only a service type and a role type, not the service being
        // validated.
        List<DbRole> httpfs = cmfEM.findRolesByType("HDFS",
            HdfsServiceHandler.RoleNames.HTTPFS.name());
        if (httpfs != null && httpfs.size() > 0) {
          List<DfsWebInterface> webInterfaces =
              HdfsServiceHandler.getWebInterfacesForHttpfsRoles(httpfs,
                  shr.getRoleHandler(httpfs.get(0)));
          boolean isHttpfsRole = false;
          for (DfsWebInterface webInterface : webInterfaces) {
            // The match is exact string equality between the interface name and the configured
            // value.
            if (webInterface.getName().equals(hdfsInterfaceRole)) {
              isHttpfsRole = true;
              break;
            }
          }
          if (!isHttpfsRole) {
            v = Validation.warning(context,
                MessageWithArgs.of("message.hdfswebinterfacerolevalidator.warning"));
          }
        }
      }
    } catch (Exception e) {
      // The exception is logged with its stack trace, and the default check is replaced by an
      // error.
      LOG.error(e.getMessage(), e);
      v = Validation.error(context,
          MessageWithArgs.of("error.rules.exception", e.getMessage()));
    }
    return Collections.singleton(v);
  }
}
