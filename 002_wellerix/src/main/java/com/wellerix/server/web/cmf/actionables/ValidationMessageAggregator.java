/*
 * Turns configuration validations into actionable messages and counts. Validations are gathered
 * from every service, from all hosts and from the server settings. They are then filtered so that
 * CHECK results, and those whose config scope differs from their context level, are dropped.
 * Counting and listing each redo this gathering. Each kept validation becomes a message whose link
 * and tags depend on its context level: role, role config group, service, host, or a host-wide or
 * server-wide config container.
 */
package com.wellerix.server.web.cmf.actionables;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ControllerUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class ValidationMessageAggregator implements ActionableAggregator {

  /**
   * Returns the counts of warning and error validations for all services, all hosts
   * and the server.
   */
  @Override
  public Map<MessageLevel, Integer> getAggregateActionableCounts(final CmfEntityManager cmfEM,
                                                                 ServiceHandlerRegistry shr) {
    // A new mutable map is built on each call, and only the WARN and ERROR keys are filled.
    Map<MessageLevel, Integer> ret = Maps.newHashMap();

    ValidationCollection validations = collectAllValidations(cmfEM, shr);
    ret.put(MessageLevel.WARN, validations.getValidationCount(Validation.ValidationState.WARNING));
    ret.put(MessageLevel.ERROR, validations.getValidationCount(Validation.ValidationState.ERROR));

    return ret;
  }

  @Override
  public List<Actionable> getActionables(final CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
    List<Actionable> ret = Lists.newArrayList();

    for (Validation v : collectAllValidations(cmfEM, shr).getAllValidations()) {
      // createActionable requires a WARNING or ERROR state and throws for any other state or for
      // an unsupported level; addIgnoreNull skips null results.
      CollectionUtils.addIgnoreNull(ret, createActionable(v));
    }

    return ret;
  }

  private static ValidationCollection collectAllValidations(final CmfEntityManager cmfEM,
                                                            ServiceHandlerRegistry shr) {
    ValidationCollection validations = new ValidationCollection();
    for (DbService service : cmfEM.findAllServices()) {
      validations.add(ControllerUtils.getAllValidations(shr, service));
    }

    // Host-wide and server-wide validations are each added once, after all the per-service ones.
    validations.add(ControllerUtils.getAllHostsValidations(shr, cmfEM));
    validations.add(ControllerUtils.getAllScmValidations(shr, cmfEM));

    // Rebuilding the collection from the filtered list makes the per-state counts cover only the
    // validations that were kept.
    List<Validation> filtered = Lists.newArrayList();
    for (Validation v : validations.getAllValidations()) {
      if (useValidation(v)) {
        filtered.add(v);
      }
    }
    return new ValidationCollection(filtered);
  }

  /**
   * Checks whether a given validation is actually useful.
   */
  @VisibleForTesting
  static boolean useValidation(Validation v) {
    // Skip validations in the CHECK state.
    if (v.getState() == Validation.ValidationState.CHECK) {
      return false;
    }
    // Filter out validations which contain a config that differs from the validation
    // context (e.g. there is a service-level validation, but the config is an HDFS
    // config, not a service-level config).
    if (v.getContext().getConfig() != null &&
        v.getContext().getConfig().getConfigScope() != v.getContext().getLevel()) {
      return false;
    }
    return true;
  }

  @VisibleForTesting
  static Actionable createActionable(Validation v) {
    ParamSpec<?> ps = v.getContext().getParamSpec();

    // Any other state throws IllegalArgumentException, so callers may pass only warnings or
    // errors.
    Preconditions.checkArgument(v.getState() == Validation.ValidationState.WARNING ||
                                v.getState() == Validation.ValidationState.ERROR);

    MessageLevel level = v.getState() == Validation.ValidationState.WARNING ?
        MessageLevel.WARN : MessageLevel.ERROR;

    // Insertion order is kept; the map is filled here only when there is a param spec, though the
    // ROLE_CONFIG_GROUP case may add q by itself.
    Map<String, String> parameters = Maps.newLinkedHashMap();
    if (ps != null) {
      parameters.put("q", ps.getTemplateName());
      parameters.put("context", ps.getContext().toString());
    }

    String link;
    FacetableAttributes metadata;

    switch (v.getContext().getLevel()) {
    case ROLE:
      DbRole role = v.getContext().getRole();
      if (ps != null) {
        // With a param spec the link goes to the role's config page; without one it goes to the
        // role's status page.
        link = CmfPath.Role.buildGetUrl(role, "config", parameters);
      } else {
        link = CmfPath.to(CmfPath.Type.STATUS, role);
      }
      metadata = FacetableAttributes.of(role, MessageType.VALIDATION);
      break;

    case ROLE_CONFIG_GROUP:
      DbRoleConfigGroup rcg = v.getContext().getRoleConfigGroup();
      if (ps == null) {
        // Without a param spec, the group's name becomes q, and the link always points at the
        // owning service's config page.
        parameters.put("q", rcg.getName());
      }
      link = CmfPath.Service.buildGetUrl(rcg.getService(), "config", parameters);
      metadata = FacetableAttributes.of(rcg, MessageType.VALIDATION);
      break;

    case SERVICE:
      DbService service = v.getContext().getService();
      // A configuration-category validation links to the service config page with whatever
      // parameters exist, possibly none; any other category links to the instances page.
      if (v.getContext().getCategory() == ValidationContext.Category.CONFIGURATION) {
        link = CmfPath.Service.buildGetUrl(service, "config", parameters);
      } else {
        link = CmfPath.Service.buildGetUrl(service, "instances");
      }
      metadata = FacetableAttributes.of(service, MessageType.VALIDATION);
      break;

    case HOST:
      DbHost host = v.getContext().getHost();
      if (ps != null) {
        link = CmfPath.Host.buildGetUrl(host, "config", parameters);
      } else {
        link = CmfPath.to(CmfPath.Type.STATUS, host);
      }
      metadata = FacetableAttributes.of(host, MessageType.VALIDATION);
      break;

    case CONFIG_CONTAINER:
      // Only ALL_HOSTS and SCM containers are handled here; any other type throws.
      switch (v.getContext().getConfigContainer().getConfigTypeEnum()) {
      case ALL_HOSTS:
        link = CmfPath.Hosts.buildGetUrl("hosts/config", parameters);
        break;
      case SCM:
        link = CmfPath.getSettingsLink(parameters);
        break;
      default:
        throw new IllegalArgumentException(
            "Unsupported config container type: " +
            v.getContext().getConfigContainer().getConfigTypeEnum());
      }
      // There is no single entity to tag here, so only the message type is attached.
      metadata = FacetableAttributes.of(MessageType.VALIDATION);
      break;

    default:
      throw new IllegalArgumentException("Unsupported validation level: " +
                                         v.getContext().getLevel());
    }

    // With a param spec, its display name fills the first text slot and the validation message the
    // second; without one, the message takes the first slot and the second is null.
    if (ps != null) {
      return new Actionable(ps.getDisplayName(), v.getMessage(), link, level, metadata);
    }
    return new Actionable(v.getMessage(), null, link, level, metadata);
  }
}
