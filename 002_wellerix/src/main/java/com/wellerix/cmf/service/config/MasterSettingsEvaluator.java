/*
 * Emits one property whose value is a global setting read from the current entity manager's SCM
 * config provider through ScmHandler.getScmConfigValue. The service, role, role handler and
 * configs passed in are not used, so every role that gets the property receives the same rendered
 * value.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A simple Evaluator which gets a configuration value from the ScmConfigProvider
 * and emits it as the value of the property.
 */
public class MasterSettingsEvaluator<T> extends AbstractConfigEvaluator {

    private final ParamSpec<T> ps;

    /**
     * Emits the property under a single name for all service versions; role types are passed as
     * null.
     */
    MasterSettingsEvaluator(String propertyName, ParamSpec<T> ps) {
        this(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName), ps);
    }

    MasterSettingsEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
                            RangeMap<Release, String> versionToPropertyName,
                            ParamSpec<T> ps) {
        super(roleTypesToEmitFor, versionToPropertyName);
        this.ps = ps;
    }

    @Override
    public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
                                                     DbService service,
                                                     DbRole role,
                                                     RoleHandler rh,
                                                     Map<String, Object> configs,
                                                     String propertyName) throws ConfigGenException {


        // Depends on a CmfEntityManager being current when evaluation runs, since the provider is
        // obtained from it.
        CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
        DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();
        T setting = ScmHandler.getScmConfigValue(ps, provider);

        // Always returns exactly one entry, rendered by the same ParamSpec that read the setting.
        return ImmutableList.of(new EvaluatedConfig(propertyName, ps.toConfigFileString(setting)));

    }
}
