/*
 * Turns the validation results of every cluster and service, plus the all-hosts and server
 * settings, into actionables and into warning and error counts. collectAllValidations gathers
 * everything and filters it through useValidation. getAggregateActionableCounts counts the
 * filtered set by state, while getActionables maps each validation through createActionable.
 * createActionable picks a target URL and facet metadata from the validation's context level and
 * decides whether the message becomes link text or details. Both public methods recompute the
 * validations from scratch on every call.
 */
package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Aggregates validation messages into actionables.
 */
public class ValidationMessageAggregator implements ActionableAggregator {

  @Override
  public Map<MessageLevel, Integer> getAggregateActionableCounts(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    // Only the WARN and ERROR keys are filled, so any other MessageLevel is absent from the map
    // rather than zero; CHECK validations were already removed by the filter.
    Map<MessageLevel, Integer> ret = Maps.newHashMap();
    ValidationCollection validations = collectAllValidations(cmfEM, shr);

    ret.put(MessageLevel.WARN, validations.getValidationCount(Validation.ValidationState.WARNING));
    ret.put(MessageLevel.ERROR, validations.getValidationCount(Validation.ValidationState.ERROR));

    return ret;
  }


  @Override
  public List<Actionable> getActionables(CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
    List<Actionable> ret = Lists.newArrayList();
    for (Validation v : collectAllValidations(cmfEM, shr).getAllValidations()) {
      // A null actionable is skipped, but an unsupported level or config container type throws
      // IllegalArgumentException from createActionable and aborts the whole list.
      CollectionUtils.addIgnoreNull(ret, createActionable(shr, v));
    }
    return ret;
  }


  private static ValidationCollection collectAllValidations(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    // Validations are added in a fixed order: per-cluster, then per-service, then all-hosts, then
    // server settings.
    ValidationCollection validations = new ValidationCollection();
    for (DbCluster cluster : cmfEM.findAllClusters()) {
      validations.add(ControllerUtils.getAllValidations(shr, cluster));
    }
    for (DbService service : cmfEM.findAllServices()) {
      validations.add(ControllerUtils.getAllValidations(shr, service, true));
    }
    validations.add(ControllerUtils.getAllHostsValidations(shr, cmfEM));
    validations.add(ControllerUtils.getAllScmValidations(shr, cmfEM));
    // Keep only the validations accepted by useValidation
    List<Validation> filtered = Lists.newArrayList();
    for (Validation v : validations.getAllValidations()) {
      if (useValidation(v)) {
        filtered.add(v);
      }
    }

    return new ValidationCollection(filtered);
  }

  @VisibleForTesting
  static boolean useValidation(Validation v) {
    // CHECK-state validations never become actionables or count toward the totals.
    if (v.getState() == Validation.ValidationState.CHECK) {
      return false;
    }
    // A validation tied to a config is kept only when the config's scope matches the level it is
    // reported at; for example, one whose config has scope SERVICE but whose context level is ROLE
    // is dropped.
    if (v.getContext().getConfig() != null
        && v.getContext().getConfig().getConfigScope() != v.getContext().getLevel()) {
      return false;
    }
    return true;
  }

  @VisibleForTesting
  static Actionable createActionable(ServiceHandlerRegistry shr, Validation v) {
    // TODO: don't use string constants for these parameters in the paths
    String url;
    FacetableAttributes metadata;
    // Insertion-ordered so query parameters keep a stable order in the built URL; it stays empty
    // except in the ROLE_CONFIG_GROUP case.
    Map<String, String> parameters = Maps.newLinkedHashMap();
    switch (v.getContext().getLevel()) {
    case CLUSTER:
      DbCluster cluster = v.getContext().getCluster();
      url = CmfPath.to(CmfPath.Type.STATUS, cluster);
      metadata = FacetableAttributes.of(cluster, MessageType.VALIDATION);
      break;
    case ROLE:
      DbRole role = v.getContext().getRole();
      url = CmfPath.to(CmfPath.Type.STATUS, role);
      metadata = FacetableAttributes.of(role, MessageType.VALIDATION);
      break;
    case ROLE_CONFIG_GROUP:
      DbRoleConfigGroup rcg = v.getContext().getRoleConfigGroup();
      // Adds the role config group name as the q parameter on the owning service's config page.
      parameters.put("q", rcg.getName());
      url = CmfPath.Service.buildGetUrl(rcg.getService(), "config", parameters);
      metadata = FacetableAttributes.of(rcg, MessageType.VALIDATION);
      break;
    case SERVICE:
      DbService service = v.getContext().getService();
      // Configuration problems link to the service's config page; every other category links to
      // its instances page.
      if (v.getContext().getCategory() == ValidationContext.Category.CONFIGURATION) {
        url = CmfPath.Service.buildGetUrl(service, "config", parameters);
      } else {
        url = CmfPath.Service.buildGetUrl(service, "instances");
      }
      metadata = FacetableAttributes.of(service, MessageType.VALIDATION);
      break;
    case HOST:
      DbHost host = v.getContext().getHost();
      url = CmfPath.to(CmfPath.Type.STATUS, host);
      metadata = FacetableAttributes.of(host, MessageType.VALIDATION);
      break;
    case CONFIG_CONTAINER:

      // Only the ALL_HOSTS and SCM container types have a target page; any other type throws.
      switch (v.getContext().getConfigContainer().getConfigTypeEnum()) {
      case ALL_HOSTS:
        url = CmfPath.Hosts.buildGetUrl("hosts/config", null);
        break;
      case SCM:
        url = CmfPath.getSettingsLink(parameters);
        break;
      default:
        throw new IllegalArgumentException("Unsupported config container type: "
            + v.getContext().getConfigContainer().getConfigTypeEnum());
      }

      metadata = FacetableAttributes.of(MessageType.VALIDATION);
      break;
    default:
      throw new IllegalArgumentException("Unsupported validation level: "
          + v.getContext().getLevel());
    }

    MessageWithArgs message;
    MessageWithArgs details = Actionable.NO_DETAILS_MESSAGE;
    // If the validation carries its own link, that link is kept, and the message text moves into
    // details.
    Link link = v.getLink();
    if (link == null) {
      message = v.getMessageWithArgs();
      // With no link of its own, a non-null message is translated and becomes the text of a link
      // to the level's URL, and the plain message is cleared. For example, a HOST warning becomes
      // a link to that host's status page.
      if (url != null && message != null) {
        link = new Link(I18n.t(message), url);
        message = Actionable.NO_MESSAGE;
      }
    } else {
      message = Actionable.NO_MESSAGE;
      details = v.getMessageWithArgs();
    }

    return new Actionable(v, message, details, link, metadata);
  }
}
