/*
 * Validates Hue's Knox proxy host list. When the cluster holds at least one KNOX service and the
 * list is null or empty, it returns a single warning. In every other case it returns no
 * validations, including when no entity manager is bound to the current context.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class HueKnoxProxyValidator extends AbstractParamSpecValidator<List<String>> {
  protected HueKnoxProxyValidator() {
    super(HueParams.HUE_KNOX_PROXYHOSTS, true, "hue_knox_proxyhosts_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion,
      Map<String, String> configsMap, List<String> paramValue)
          throws ParamParseException {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    // Without a current entity manager the cluster's services cannot be looked up, so the check is
    // skipped.
    if (cmfEM != null) {
      DbCluster cluster = context.getCluster();
      List<DbService> knox = cmfEM.findServicesInClusterByType(cluster, "KNOX");
      // CollectionUtils treats null as empty, so both an unset list and an empty list trigger the
      // warning.
      if (CollectionUtils.isNotEmpty(knox) && CollectionUtils.isEmpty(paramValue)) {
        // Knox is present in the cluster but there is no configuration; warn the user
        return ImmutableList.of(Validation.warning(context, MessageWithArgs.of("message.hue.knox_proxyhost.warning")));
      }
    }
    // Otherwise; no validations
    return ImmutableList.of();
  }
}
