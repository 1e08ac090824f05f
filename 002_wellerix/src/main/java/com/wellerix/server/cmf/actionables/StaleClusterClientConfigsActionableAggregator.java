package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * ActionableAggregator for Out of Date Cluster Client Configs.
 */
public class StaleClusterClientConfigsActionableAggregator
  implements ActionableAggregator {

  @Override
  public Map<MessageLevel, Integer> getAggregateActionableCounts(
      CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    Integer count = getActionables(cmfEM, shr).size();
    // Stale cluster client configs count as ERROR level, while stale SCM config only counts as
    // WARN.
    return ImmutableMap.of(MessageLevel.ERROR, count);
  }

  @Override
  public List<Actionable> getActionables(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    List<Actionable> clusterStatuses = Lists.newArrayList();

    for (DbCluster cluster : cmfEM.findAllClusters()) {
      // Any status other than FRESH counts as stale. This calls shr.get(cluster) without a support
      // check, so every cluster needs a handler.
      if (ConfigStalenessStatus.FRESH !=
          shr.get(cluster)
              .getClientConfigStalenessStatus(shr, cluster)) {
        clusterStatuses.add(createActionable(cluster));
      }
    }

    return clusterStatuses;
  }

  private Actionable createActionable(DbCluster cluster) {
    MessageWithArgs message = MessageWithArgs.of(
        "message.cluster.staleClientConfigs", new String[]{});
    final ValidationContext validationContext = ValidationContext.of(cluster);

    Validation validation = Validation.error(validationContext, message);
    // TODO: We should add framework support for non-filterable validations,
    // then put these in a different FacetableAttribute in a different
    // category "Others". For now, let's have them in their own category.
    validation = new Validation(
        ActionableMetadata.STALE_CLUSTER_CLIENT_CONFIGS, false, validation);
    FacetableAttributes metadata = FacetableAttributes.of(cluster,
        MessageType.STALE_CLUSTER_CLIENT_CONFIGS);

    // Here, we will also add a link to carry out the action.
    final Link link =
        new AjaxLink(I18n.t(message),
            CmfPath.Cluster.getCommandUrl(cluster, "DeployClientConfigsOfCluster"));

    return new Actionable(validation,
      Actionable.NO_MESSAGE,
      Actionable.NO_DETAILS_MESSAGE,
      link, metadata);
  }
}
