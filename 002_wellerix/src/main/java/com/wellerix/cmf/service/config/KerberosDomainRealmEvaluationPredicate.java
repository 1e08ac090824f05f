/*
 * Decides whether Kerberos domain-to-realm entries should be generated. The answer is no as soon
 * as any value evaluated from the Kerberos safety valve already contains the given section text.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.DaemonRoleHandler;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class KerberosDomainRealmEvaluationPredicate
    implements GenericConfigEvaluationPredicate {

  private KrbSafetyValveEvaluator krbSafetyValveEval;
  private String section;

  public KerberosDomainRealmEvaluationPredicate(
      ParagraphParamSpec krbSafetyValve,
      String section) {
    this.krbSafetyValveEval =
        new KrbSafetyValveEvaluator(krbSafetyValve);
    this.section = section;
  }

  @Override
  public boolean checkCondition(
      ConfigEvaluationContext context)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {
    List<EvaluatedConfig> config = krbSafetyValveEval.evaluateConfig(context);
    // With no safety valve configs there is nothing that could clash, so generation goes ahead.
    if (config == null) {
      return true;
    }
    for (EvaluatedConfig ec : config) {
      if (StringUtils.contains(ec.getValue(), section)) {
        return false;
      }
    }
    return true;
  }
}
