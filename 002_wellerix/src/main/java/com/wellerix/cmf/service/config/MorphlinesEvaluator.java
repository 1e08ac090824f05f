/*
 * Evaluates a paragraph parameter into its config value and, when the service has a Solr
 * dependency in its chain, rewrites every literal $ZK_HOST in that value to the Solr service's
 * znode string. The base class calls evaluateConfig; the plain value comes from the wrapped
 * ParamSpecEvaluator and is post-processed here.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@link ConfigEvaluator} that replaces each occurence of $ZK_HOST in
 * Morphlines configurations with a proper ZooKeeper string identifying the
 * Solr service the service depends on.
 */
public class MorphlinesEvaluator extends AbstractConfigEvaluator
    implements ConfigEvaluator {

  /**
   * Produces the unsubstituted evaluated config for the paragraph parameter.
   */
  private final ParamSpecEvaluator<String> psEvaluator;

  @SuppressWarnings("unchecked")
  public MorphlinesEvaluator(ParagraphParamSpec ps,
      Set<? extends Enum<?>> roleTypesToEmitFor) {
    super(roleTypesToEmitFor, null);
    this.psEvaluator = new ParamSpecEvaluator<String>(ps);
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName)
      throws ConfigGenException {
    // Evaluated first, so a service without Solr still gets its plain value.
    List<EvaluatedConfig> evals =
        psEvaluator.evaluateConfig(sdp, service, role, rh, configs);
    DbService solr = sdp.getConfigHelper().getDependencyTypeFromChain(service,
        CmfEntityManager.currentCmfEntityManager(),
        "SOLR");
    // With no Solr dependency the value is returned as is, with $ZK_HOST left in place.
    if (solr == null) {
      return evals;
    } else {
      // The cast requires the handler registered for the Solr service to be a SolrServiceHandler,
      // or a ClassCastException follows.
      String solrZnode = ((SolrServiceHandler)sdp.getServiceHandlerRegistry()
          .get(solr)).getSolrServiceZnode(solr);
      // Guava's getOnlyElement throws if the evaluation yielded zero or several entries, so
      // substitution needs exactly one.
      EvaluatedConfig ec = Iterables.getOnlyElement(evals);
      // The escaped dollar matches literally; "zkHost: $ZK_HOST" with znode "zk1:2181/solr"
      // becomes "zkHost: zk1:2181/solr".
      return ImmutableList.of(new EvaluatedConfig(ec.getName(),
          ec.getValue().replaceAll("\\$ZK_HOST", solrZnode)));
    }
  }

}
