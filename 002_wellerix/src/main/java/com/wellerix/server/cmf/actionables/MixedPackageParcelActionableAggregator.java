/*
 * Raises one warning actionable for each host that reports inactive components, and lists those
 * components in the detail message. getActionables does the scan, and getAggregateActionableCounts
 * reruns it and reports the size under WARN. All of these actionables share the
 * MIXED_PACKAGES_AND_PARCELS metadata and are validated against the SCM config container. Their
 * facets tie each one to its host under INACTIVE_PACKAGES.
 */
package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class MixedPackageParcelActionableAggregator
  implements ActionableAggregator {

  /**
   * Joins component names with single spaces to form the one detail argument.
   */
  private static final Joiner SPACE_JOINER = Joiner.on(" ");

  public enum I18nKeys implements I18nKey {
    EXTRA("message.parcel.extraPackages", 0),
    EXTRA_DETAIL("message.parcel.extraPackagesDetail", 1);

    private final String key;
    private final int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

    @Override
    public Map<MessageLevel, Integer> getAggregateActionableCounts(
        CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
      Integer count = getActionables(cmfEM, shr).size();
      return ImmutableMap.of(MessageLevel.WARN, count);
    }

  /**
   * Reports hosts that have inactive package components to the user for
   * attending.
   *
   * @param cmfEM   - cmf entity manager
   * @return List of actionables
   */
  @Override
  public List<Actionable> getActionables(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    List<Actionable> actionables = Lists.newArrayList();
    for (DbHost h : cmfEM.findAllHosts()) {
      Collection<String> inactives = h.getInactiveComponents();
      // A host whose inactive collection is empty produces no actionable.
      if (inactives.isEmpty()) {
        continue;
      }
      MessageWithArgs message = MessageWithArgs.of(
          I18nKeys.EXTRA, new String[] {});
      // Example: inactive components "a" and "b" become the single argument "a b", matching
      // EXTRA_DETAIL's declared argument count of one.
      MessageWithArgs details = MessageWithArgs.of(
          I18nKeys.EXTRA_DETAIL, new String[] {SPACE_JOINER.join(inactives)});
      MessageWithArgs helpMessage = MessageWithArgs.of(
          "message.server.restartHelp", new String[] {});

      DbConfigContainerConfigProvider scmConfigProvider =
          cmfEM.getScmConfigProvider();

      // The suppression flag depends only on the metadata and the SCM config provider, so it is
      // recomputed for each host but comes out the same every time.
      boolean suppressed = shr.getScmHandler()
          .isSuppressed(ActionableMetadata.MIXED_PACKAGES_AND_PARCELS,
              cmfEM.getScmConfigProvider());

      ValidationContext validationContext =
          ValidationContext.of(
              scmConfigProvider.getConfigContainer());
      Validation validation = Validation.warning(
          validationContext,
          message);

      // Wrapping the warning attaches the metadata and the suppression flag, and the actionable
      // carries this wrapped validation.
      validation = new Validation(
          ActionableMetadata.MIXED_PACKAGES_AND_PARCELS,
          suppressed,
          validation);

      FacetableAttributes metadata = FacetableAttributes.of(h,
          MessageType.INACTIVE_PACKAGES);

      actionables.add(new Actionable(
        validation, message, details, Actionable.NO_LINK, metadata));
    }
    return actionables;
  }
}
