/*
 * Upgrade steps for the YARN service at the 6.0.0 registration. Before the upgrade,
 * getConfirmations asks for a confirmation when a ResourceManager uses the CapacityScheduler.
 * After the version change, convertPostVersionChange passes each gateway role config group through
 * updateGroup and computeNewValue, which merge the CDH 6.0.0 default classpath into the stored
 * list. Groups whose value fails to parse or already equals that default are skipped.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.service.yarn.MR2Params;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Yarn specific upgrade handler. It provides the post upgrade command
 * CleanNodeManagerRecoveryDirectory, asks for confirmation when the
 * CapacityScheduler is in use, and upgrades the client MapReduce application
 * classpath config of the gateway role config groups.
 */
@RegisteredVersion("6.0.0")
public class Yarn60 extends AbstractUpgradeHandler {
  private final ServiceDataProvider sdp;
  private static Logger LOG = LoggerFactory.getLogger(Yarn60.class);
  /**
   * The one parameter this handler rewrites; computeNewValue reads it and updateGroup writes it
   * for each gateway group.
   */
  private static final StringListParamSpec PS =
      MR2Params.CLIENT_MAPREDUCE_APPLICATION_CLASSPATH;

  public enum I18nKeys implements I18nKey {
    SCHEDULER(
        "message.command.cluster.upgrade.yarn.scheduler.explanation"),
    SCHEDULER_CONFIRMATION(
        "message.command.cluster.upgrade.yarn.scheduler.confirmation");


    private final String key;

    private I18nKeys(String key) {
      this.key = key;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    /**
     * Zero means both messages are rendered without arguments.
     */
    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public Yarn60(ServiceDataProvider sdp) {
    super("YARN");
    this.sdp = sdp;
  }

  /**
   * Scans every ResourceManager role and returns one confirmation as soon as any has the
   * CapacityScheduler class set. With no match, or no ResourceManager roles at all, the list is
   * empty and no confirmation is asked.
   */
  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    try {
      Set<DbRole> roles = service.getRolesWithType(
          YarnServiceHandler.RoleNames.RESOURCEMANAGER.toString());
      for (DbRole role : roles) {
        String scheduler = YarnParams.RM_SCHEDULER_CLASS.extract(role);
        if ("org.apache.hadoop.yarn.server.resourcemanager.scheduler.capacity.CapacityScheduler"
            .equals(scheduler)) {
          return ImmutableList.of(new ConfirmInfo(
              I18n.t(I18nKeys.SCHEDULER),
              I18n.t(I18nKeys.SCHEDULER_CONFIRMATION)));
        }
      }
    } catch (ParamParseException ex) {
      // A scheduler value that can't be parsed aborts the whole confirmation step rather than
      // counting as a non-match.
      throw new RuntimeException(ex);
    }
    return ImmutableList.of(); // Use guava's immutable list here.
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService yarn) {
    for (DbRoleConfigGroup group : yarn.getRoleConfigGroups(
        YarnServiceHandler.RoleNames.GATEWAY.name())) {
      updateGroup(em, yarn, group);
    }
  }

  private void updateGroup(CmfEntityManager em,
                           DbService yarn,
                           DbRoleConfigGroup group) {
    // A null result means the group is left untouched, either because its value failed to parse or
    // because it already equals the 6.0.0 default.
    List<String> groupValue = computeNewValue(em, group);
    if (null != groupValue) {
      sdp.getOperationsManager().setConfig(em, PS, groupValue, yarn,
          null, group, null, null);
    }
  }

  private List<String> computeNewValue(CmfEntityManager em,
                                       DbRoleConfigGroup group) {
    List<String> oldValue;
    try {
      oldValue = PS.extract(group);
    } catch (ParamParseException ex) {
      LOG.error(ex.getMessage(), ex);
      return null;
    }
    List<String> newDefaultValue = PS.getDefaultValue(CdhReleases.CDH6_0_0);
    // Nothing to do if config is the same as the default.
    // This has overlap with the logic below.
    if (newDefaultValue.equals(oldValue)) {
      return null;

    }

    // This is a grouped config so we can end up with duplicates after merge.
    LinkedHashSet<String> updatedValue = new LinkedHashSet<>(newDefaultValue);
    // Entries also present in the 5.4.0 default are dropped here, so they come back only if the
    // stored value still holds them; an entry the user removed stays removed.
    for (String oldDefaultElement: PS.getDefaultValue(CdhReleases.CDH5_4_0)) {
      updatedValue.remove(oldDefaultElement);
    }

    // Removing stored entries first makes them land after the new-only defaults, in their stored
    // order. For example, new default [A,B,C], 5.4.0 default [A,X] and stored [X,Y,B] leave {C},
    // and the result is [C,X,Y,B].
    for (String currentElement : oldValue) {
      if (updatedValue.contains(currentElement)) {
        updatedValue.remove(currentElement);
      }
    }
    updatedValue.addAll(oldValue);
    return ImmutableList.copyOf(updatedValue);
  }

  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
      DbService yarn, boolean rolling) {
    // Returned regardless of the rolling flag or the service state.
    return ImmutableList.of("CleanNodeManagerRecoveryDirectory");
  }
}
