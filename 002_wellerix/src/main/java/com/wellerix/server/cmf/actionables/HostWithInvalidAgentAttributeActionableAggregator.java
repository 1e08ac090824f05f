/*
 * Scans every host in the entity manager and turns heartbeat flags into warning actionables. It
 * raises one when the agent's reported id disagrees with the stored host, and one when the
 * reported host name disagrees. getActionables does the scan, and getAggregateActionableCounts
 * reruns it and reports the list size under WARN. Each actionable carries a validation tagged with
 * the suppression state the SCM handler reports for its metadata, plus host facets used for
 * filtering.
 */
package com.wellerix.server.cmf.actionables;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class HostWithInvalidAgentAttributeActionableAggregator
    implements ActionableAggregator {

  /**
   * Message keys with their expected argument counts; the two detail keys declare two arguments,
   * matching the two-element arrays built in getActionables.
   */
  public enum I18nKeys implements I18nKey {
    EXTRA("message.host.withInvalidUuid", 0),
    EXTRA_DETAIL("message.host.withInvalidUuidDetail", 2),
    HOST_EXTRA("message.host.withNameMismatch", 0),
    HOST_EXTRA_DETAIL("message.host.withNameMismatchDetail", 2);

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

  /**
   * Suppressed actionables are still counted because getActionables does not filter on the
   * suppression flag, and a host with both mismatches adds 2.
   */
  @Override
  public Map<MessageLevel, Integer> getAggregateActionableCounts(
      CmfEntityManager cmfEM, ServiceHandlerRegistry shr) {
    Integer count = getActionables(cmfEM, shr).size();
    return ImmutableMap.of(MessageLevel.WARN, count);
  }

  /**
   * Reports hosts whose heartbeat shows that the agent's host id or host
   * name don't match with what SCM knows, for the user to attend to.
   *
   * @param cmfEM - cmf entity manager
   * @return list of actionables related to invalid host ids or host names
   *         reported by agent
   */
  @Override
  public List<Actionable> getActionables(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    List<Actionable> actionables = Lists.newArrayList();
    for (DbHost h : cmfEM.findAllHosts()) {
      // Hosts without a heartbeat are skipped before either flag is read, since both checks below
      // dereference the heartbeat.
      if (h.getHeartbeat() == null) {
        continue; // Skip those with missing heartbeat
      }
      if (h.getHeartbeat().getUuidMismatch()) {
        MessageWithArgs message = MessageWithArgs.of(I18nKeys.EXTRA,
            new String[]{});
        // Detail arguments are the stored host name and the stored host id, in that order, filling
        // the two slots of EXTRA_DETAIL.
        MessageWithArgs details = MessageWithArgs.of(I18nKeys.EXTRA_DETAIL,
            new String[] {h.getName(), h.getHostId()});
        // The suppression state is looked up per host, but it depends only on the metadata and the
        // SCM config provider, so every uuid actionable gets the same flag.
        Validation validation = new Validation(
            ActionableMetadata.HOST_WITH_INVALID_AGENT_UUID,
            shr.getScmHandler().isSuppressed(
                ActionableMetadata.HOST_WITH_INVALID_AGENT_UUID,
                cmfEM.getScmConfigProvider()),
            Validation.warning(ValidationContext.of(
                cmfEM.getScmConfigProvider().getConfigContainer()), message));
        Actionable actionable = new Actionable(validation,
             message, details, Actionable.NO_LINK,
             FacetableAttributes.of(h,
             MessageType.HOST_WITH_INVALID_AGENT_UUID));
        actionables.add(actionable);
      }

      // This is not an else branch, so a host flagged for both an id mismatch and a name mismatch
      // contributes one actionable from each check.
      if (h.getHeartbeat().getHostNameMismatch()) {
        MessageWithArgs message = MessageWithArgs.of(
            I18nKeys.HOST_EXTRA, new String[]{});
        // Detail arguments are the stored host name and the mismatching name value taken from the
        // heartbeat.
        MessageWithArgs details = MessageWithArgs.of(
            I18nKeys.HOST_EXTRA_DETAIL,
            new String[] {h.getName(),
                h.getHeartbeat().getHostNameMismatchValue()});
        Validation validation = new Validation(
            ActionableMetadata.HOST_WITH_NAME_MISMATCH,
            shr.getScmHandler().isSuppressed(
                ActionableMetadata.HOST_WITH_NAME_MISMATCH,
                cmfEM.getScmConfigProvider()),
            Validation.warning(ValidationContext.of(
                cmfEM.getScmConfigProvider().getConfigContainer()),
                message));
        Actionable actionable = new Actionable(validation,
            message, details, Actionable.NO_LINK,
            FacetableAttributes.of(h,
            MessageType.HOST_WITH_NAME_MISMATCH));
        actionables.add(actionable);
      }
    }
    return actionables;
  }
}
