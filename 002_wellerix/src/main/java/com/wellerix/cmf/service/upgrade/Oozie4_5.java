package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.cmf.OperationsManager;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

/**
 * Oozie upgrade to CDH5 (4.5).
 */
@RegisteredVersion("5.0.0")
public class Oozie4_5 extends AbstractUpgradeHandler {

  private final ServiceDataProvider sdp;

  private static final StringListParamSpec SCHEMA_PS = OozieParams.OOZIE_WORKFLOW_EXTENSION_SCHEMAS;
  private static final String OS = OozieServiceHandler.RoleNames.OOZIE_SERVER.name();

  public enum I18nKeys implements I18nKey {
    CLEAN_SUSPENDED_WORKFLOWS(
        "message.command.cluster.upgrade.oozieWorkflows.explanation"),

    CLEAN_SUSPENDED_WORKFLOWS_CONFIRMATION(
        "message.command.cluster.upgrade.oozie.confirmation");

    private final String keyOverride;

    private I18nKeys() {
      this(null);
    }

    private I18nKeys(String keyOverride) {
      this.keyOverride = keyOverride;
    }

    /**
     * Both constants set an override, so the hdfs-prefixed fallback key is not used by them.
     */
    public String getKey() {
      // Use the override if it's set.
      return (null != keyOverride) ? keyOverride : "message.cluster.upgrade.hdfs." + name().toLowerCase();
    }

    public int getNumArgs() {
      return 0;
    }
  }

  public Oozie4_5(ServiceDataProvider sdp) {
    super("OOZIE");
    this.sdp = sdp;
  }

  @Override
  protected boolean hasSingleDbToBackup() {
    return true;
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    return ImmutableList.of((new ConfirmInfo(I18n.t(I18nKeys.CLEAN_SUSPENDED_WORKFLOWS),
        I18n.t(I18nKeys.CLEAN_SUSPENDED_WORKFLOWS_CONFIRMATION))));
  }

  /**
   * Run Oozie's upgrade tool after switching versions.
   */
  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em,
      DbService oozie,
      boolean isServiceUpgradeRolling) {
    // No commands during a rolling upgrade; otherwise UpgradeDatabase runs
    // before InstallOozieShareLib.
    return isServiceUpgradeRolling ? ImmutableList.<String>of() :
      ImmutableList.of("UpgradeDatabase", "InstallOozieShareLib");
  }

  /**
   * @param existing  The schemas that were currently set in configs
   * @param cdh4Defaults  The default schema values for CDH4
   * @param cdh5Defaults  The default schema values for CDH5
   * @return  The new extension schema values to be set
   */
  List<String> getNewSchemas(List<String> existing, List<String> cdh4Defaults,
      List<String> cdh5Defaults) {
    // This starts from a copy of the existing values, so custom schemas and their order are kept,
    // and the existing list is not modified. It then appends CDH5 defaults that were neither CDH4
    // defaults nor already present. A CDH4 default the user removed is therefore not re-added.
    List<String> ret = Lists.newArrayList(existing);
    for (String schema : cdh5Defaults) {
      if (!cdh4Defaults.contains(schema) && !ret.contains(schema)) {
        ret.add(schema);
      }
    }
    return ret;
  }

  /**
   * Add new schema values to be set if needed.
   */
  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {

    OperationsManager om = sdp.getOperationsManager();
    // The CDH4 defaults are read at CDH4.4.0, and the CDH5 defaults at the service's version after
    // the version change.
    List<String> cdh4Defaults = SCHEMA_PS.getDefaultValue(CdhReleases.CDH4_4_0);
    List<String> cdh5Defaults = SCHEMA_PS.getDefaultValue(service.getServiceVersion());

    for (DbRoleConfigGroup rcg : service.getRoleConfigGroups(OS)) {
      DbConfig schemas = om.getConfig(em, SCHEMA_PS, service, null, rcg, null, null);
      // A missing config means the group or role already inherits the default, which is current
      // for the new version.
      if (schemas == null) {
        continue;
      }

      try {
        List<String> existing = SCHEMA_PS.parse(schemas.getValue());
        List<String> newValue = getNewSchemas(existing, cdh4Defaults, cdh5Defaults);
        // getNewSchemas only appends, so an unchanged size means nothing was added and no write is
        // needed.
        if (newValue.size() != existing.size()) {
          // When the result matches the CDH5 defaults as a set, deleting the override lets the
          // group track future default changes instead of pinning a copy.
          if (Sets.newHashSet(cdh5Defaults).equals(Sets.newHashSet(newValue))) {
            // use the default value
            om.deleteConfig(em, SCHEMA_PS, service, null, rcg, null, null);
          } else {
            // use the new value which contains the customized ones plus new values of cdh5
            om.setConfig(em, SCHEMA_PS, newValue, service, null, rcg, null, null);
          }
        }
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }

    // Role-level overrides are handled separately from groups, and they get the same rules.
    for (DbRole role : service.getRolesWithType(OS)) {
      DbConfig schemas = om.getConfig(em, SCHEMA_PS, service, role, null, null, null);
      if (schemas == null) {
        continue;
      }

      try {
        List<String> existing = SCHEMA_PS.parse(schemas.getValue());
        List<String> newValue = getNewSchemas(existing, cdh4Defaults, cdh5Defaults);
        if (newValue.size() != existing.size()) {
          if (Sets.newHashSet(cdh5Defaults).equals(Sets.newHashSet(newValue))) {
            // use the default value
            om.deleteConfig(em, SCHEMA_PS, service, role, null, null, null);
          } else {
            // use the new value which contains the customized ones plus new values of cdh5
            om.setConfig(em, SCHEMA_PS, newValue, service, role, null, null, null);
          }
        }
      } catch (ParamParseException e) {
        throw new RuntimeException(e);
      }
    }

  }
}
