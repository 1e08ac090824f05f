/*
 * Emits the SCM-wide security realm as the value of one configured property. The property name can
 * vary by release or be fixed for all versions. The service, role and configs passed in do not
 * affect the value.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SecurityRealmEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {

  public SecurityRealmEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      RangeMap<Release, String> versionToPropertyName) {
    super(roleTypesToEmitFor, versionToPropertyName);
  }

  public SecurityRealmEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor, String propertyName) {
    // Wraps the single name in a range map that covers all service versions.
    this(roleTypesToEmitFor, ImmutableRangeMap.<Release, String> of(Constants.SERVICE_ALL_VERSIONS_RANGE,
        propertyName));
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    // Reads ScmParams.SECURITY_REALM from the SCM config provider of the thread's current entity
    // manager.
    return ImmutableList.of(new EvaluatedConfig(propertyName, ScmHandler
        .getScmConfigValue(ScmParams.SECURITY_REALM, CmfEntityManager.currentCmfEntityManager()
            .getScmConfigProvider())));
  }

}
