/*
 * Checks an Oozie service's high-availability settings, only at service scope and only when the
 * handler reports HA enabled. Service-level checks cover ZooKeeper, the load balancer host, its
 * HTTP and HTTPS ports, and a shared port number. Each Oozie Server's prepared configuration is
 * then checked for a Derby database and for the plugins that HA requires. All findings go into one
 * list, so every problem is reported at once, and any parameter parse failure is rethrown
 * unchecked.
 */
package com.wellerix.cmf.service.oozie;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Validates Oozie HA configuration on Service level.
 */
public class OozieHAValidator extends AbstractValidator {

  OozieHAValidator() {
    super(false, "oozie_ha_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    // At role or other scopes this validator reports nothing, so service-wide checks are not
    // repeated for each role.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return ImmutableList.of();
    }

    DbService oozie = context.getService();
    OozieServiceHandler sh = (OozieServiceHandler)
        shr.get(oozie);

    // Without HA, none of the HA settings matter, so no checks run.
    if (!sh.isOozieHA(oozie)) {
      return Collections.emptyList();
    }

    // ZooKeeper is read from the raw string config map together with the service version, while
    // the other service settings are extracted from the service object.
    Map<String, String> cfgs = oozie.getServiceConfigsMap();
    Release version = oozie.getServiceVersion();
    List<Validation> ret = Lists.newArrayList();
    try {
      String oozieLoadBalancer = OozieParams.OOZIE_LOAD_BALANCER.extract(oozie);
      Long port = OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT.extract(oozie);
      Long sslPort = OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT.extract(oozie);
      boolean sslEnabled = OozieParams.OOZIE_USE_SSL.extract(oozie).booleanValue();

      // Each check adds to ret instead of returning, so a service missing several settings gets
      // every error in a single pass.
      if (OozieParams.ZOOKEEPER.extractFromStringMap(cfgs, version) == null) {
        ret.add(Validation.error(context,
            MessageWithArgs.of("message.oozie.haValidator.noZk")));
      }

      // A host that is only blanks counts as missing, the same as null.
      if (oozieLoadBalancer == null || oozieLoadBalancer.trim().isEmpty()) {
        ret.add(Validation.error(context,
            MessageWithArgs.of("message.oozie.haValidator.noLoadBalancer")));
      }

      if (port == null) {
        ret.add(Validation.error(context,
            MessageWithArgs.of("message.oozie.haValidator.loadBalancer.port",
                OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT.getDisplayName())));
      }

      // The HTTPS port is required only with SSL on: sslEnabled false with sslPort null adds no
      // error.
      if (sslPort == null && sslEnabled) {
        ret.add(Validation.error(context,
            MessageWithArgs.of("message.oozie.haValidator.loadBalancer.sslPort",
                OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT.getDisplayName())));
      }

      // Warn when SSL is enabled and the load balancer HTTP and HTTPS ports
      // are the same.
      if (sslEnabled
          && port != null
          && sslPort != null
          && port.compareTo(sslPort) == 0) {
        // Ports equal to each other, for example both 11000, only warn. A null port is excluded
        // because it was already reported above.
        ret.add(Validation.warning(context,
            MessageWithArgs.of("message.oozie.haValidator.loadBalancer.samePortNumber",
                OozieParams.OOZIE_LOAD_BALANCER_HTTP_PORT.getDisplayName(),
                OozieParams.OOZIE_LOAD_BALANCER_HTTPS_PORT.getDisplayName())));
      }

      RoleHandler rh = sh.getRoleHandler(OozieServiceHandler.RoleNames.OOZIE_SERVER.name());
      // Each server's configuration is prepared separately, because database type and plugins can
      // differ between servers.
      for (DbRole os : sh.getOozieServers(oozie)) {
        Map<String, Object> conf = rh.prepareConfiguration(os);

        // Oozie HA cannot use a Derby database.
        DatabaseParamSpecs.DBType dbType = OozieParams.OOZIE_DATABASE_TYPE.extract(conf);
        if (DatabaseParamSpecs.DBType.DERBY == dbType) {
          ret.add(Validation.error(context,
              MessageWithArgs.of("message.oozie.haValidator.derbyDb",
                  os.getDisplayName())));
        }

        // Make sure all plugins required for HA are enabled.
        List<String> plugins = OozieParams.OOZIE_PLUGINS.extract(conf);
        // An unset plugin list is treated as empty, so every required plugin is then reported as
        // missing.
        if (plugins == null) {
          plugins = Lists.newArrayList();
        }
        List<String> missingPlugins = Lists.newArrayList();
        // Services older than CDH5_4_0 are checked against the older required-plugin list; later
        // versions use OOZIE_HA_PLUGINS.
        List<String> requiredZKPlugins = (oozie.getServiceVersion().lessThan(CdhReleases.CDH5_4_0))
            ? OozieParams.OOZIE5_TO_5_3_HA_PLUGINS
            : OozieParams.OOZIE_HA_PLUGINS;
        for (String p : requiredZKPlugins) {
          if (!plugins.contains(p)) {
            missingPlugins.add(p);
          }
        }
        if (!missingPlugins.isEmpty()) {
          // Produces one error per server, with the missing plugin names joined by commas.
          ret.add(Validation.error(context,
              MessageWithArgs.of("message.oozie.haValidator.missingPlugins",
                  os.getDisplayName(), Joiner.on(',').join(missingPlugins))));
        }
      }
      return ret;
    } catch (ParamParseException e) {
      // A parse failure on any parameter throws here, so the findings collected so far are not
      // returned.
      throw new RuntimeException(e);
    }
  }
}
