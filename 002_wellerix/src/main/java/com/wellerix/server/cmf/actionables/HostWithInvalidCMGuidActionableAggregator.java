/*
 * Scans every host and builds one warning actionable naming each host whose heartbeat reports a CM
 * guid mismatch. getAggregateActionableCounts reruns the same scan and reports the list size under
 * WARN, suppressed entries included. The validation's suppressed flag comes from the SCM handler
 * for the HOST_WITH_INVALID_CMGUID metadata and the SCM config provider.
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

public class HostWithInvalidCMGuidActionableAggregator
    implements ActionableAggregator {

  /**
   * EXTRA_DETAIL declares one argument, matching the single host name passed in getActionables.
   */
  public enum I18nKeys implements I18nKey {
    EXTRA("message.host.withInvalidCMGuid", 0),
    EXTRA_DETAIL("message.host.withInvalidCMGuidDetail", 1);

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
   * Reports hosts whose heartbeat shows a CM guid mismatch to the user to
   * attend to.
   *
   * @param cmfEM - cmf entity manager
   * @return list of actionables related to invalid CM guids reported by agent
   */
  @Override
  public List<Actionable> getActionables(CmfEntityManager cmfEM,
      ServiceHandlerRegistry shr) {
    List<Actionable> actionables = Lists.newArrayList();
    for (DbHost h : cmfEM.findAllHosts()) {
      // Hosts without a heartbeat are skipped before the mismatch flag is read, so a missing
      // heartbeat is never dereferenced.
      if (h.getHeartbeat() == null) {
        continue; // Skip those with missing heartbeat
      }
      if (h.getHeartbeat().getCmGuidMismatch()) {
        MessageWithArgs message = MessageWithArgs.of(
            I18nKeys.EXTRA, new String[]{});
        MessageWithArgs details = MessageWithArgs.of(I18nKeys.EXTRA_DETAIL,
            new String[] {h.getName()});
        Validation validation = new Validation(
            ActionableMetadata.HOST_WITH_INVALID_CMGUID,
            shr.getScmHandler().isSuppressed(
                ActionableMetadata.HOST_WITH_INVALID_CMGUID,
                cmfEM.getScmConfigProvider()),
            Validation.warning(ValidationContext.of(
                cmfEM.getScmConfigProvider().getConfigContainer()), message));
        // The facet type is HOST_WITH_INVALID_GUIDS, whose name differs from the metadata
        // constant, so filters by message type must use this value.
        Actionable actionable = new Actionable(validation,
            message, details, Actionable.NO_LINK,
            FacetableAttributes.of(h,
                MessageType.HOST_WITH_INVALID_GUIDS));
        actionables.add(actionable);
      }
    }
    return actionables;
  }
}
