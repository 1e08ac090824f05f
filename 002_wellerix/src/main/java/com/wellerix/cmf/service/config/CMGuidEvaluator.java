/*
 * Emits one config pairing the given property name with the GUID read from the SCM database value
 * store.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;

import java.util.List;
import java.util.Map;

/**
 * Emit the guid for CM
 */
public class CMGuidEvaluator extends AbstractConfigEvaluator {

  /**
   * Constructor.
   *
   * @param propertyName is a property name which will be used for output.
   */
  public CMGuidEvaluator(String propertyName) {
    // The range map ties the property name to the all-versions range; no role types are given.
    super(null, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE,
        propertyName));
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName) throws ConfigGenException {
    // Any failure while reading the GUID, checked or not, is rethrown as ConfigGenException so
    // config generation reports it the same way.
    try {
      return ImmutableList.of(
          new EvaluatedConfig(propertyName,
              sdp.getScmDbValueStore().getCMGUID()));
    } catch (Exception e) {
      throw new ConfigGenException("Unable to emit CM GUID", e);
    }
  }

}
