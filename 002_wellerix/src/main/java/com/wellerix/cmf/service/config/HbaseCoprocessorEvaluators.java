/*
 * Builds the HBase coprocessor class list for master and region server roles.
 * CoprocessorEvaluator.evaluateConfig appends entries in a fixed order: security controllers and
 * the authentication hook when Ranger is absent, then Navigator, Atlas and Ranger classes by role
 * type, then the values configured in the subclass's ParamSpec. The list is written as one
 * property through that ParamSpec's file format. An empty list emits nothing. The two subclasses
 * differ in their ParamSpec, and the region server overrides addOnAuthentication to add token and
 * bulk-load endpoints.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.Authentication;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class HbaseCoprocessorEvaluators {

  /**
   * Releases in which region servers get SecureBulkLoadEndpoint even without Kerberos.
   */
  public static final Range<Release> ALWAYS_ADD_BULKLOAD_VERSIONS = Constants.SERVICE_VERSIONS_SINCE_CDH5_5_0;

  @VisibleForTesting
  static final String NAVIGATOR_MASTER_COPROCESSOR = "com.wellerix.navigator.audit.hbase.MasterAuditCoProcessor";

  @VisibleForTesting
  static final String NAVIGATOR_REGION_COPROCESSOR = "com.wellerix.navigator.audit.hbase.RegionAuditCoProcessor";

  @VisibleForTesting
  static final String ATLAS_HBASE_COPROCESSOR = "org.apache.atlas.hbase.hook.HBaseAtlasCoprocessor";

  private static abstract class CoprocessorEvaluator extends AbstractGenericConfigEvaluator
      implements ConfigEvaluator {

    /**
     * Set only by the protected constructor, which both subclasses use; the private constructor
     * alone leaves it null.
     */
    private ParamSpec<List<String>> coprocessorPS;

    protected CoprocessorEvaluator(ParamSpec<List<String>> coprocessorPS) {
      this(coprocessorPS.getRoleTypesToEmitFor(),
          coprocessorPS.getPropertyNameMap());
      // Assigned after the delegating this(...) call, because Java requires that call to come
      // first.
      this.coprocessorPS = coprocessorPS;
    }

    private CoprocessorEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
        RangeMap<Release, String> versionToPropertyName) {
      super(roleTypesToEmitFor, versionToPropertyName);
    }

    @Override
    public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
        String propertyName) throws ConfigGenException {

      Map<String, Object> configs = context.getConfigs();
      RoleHandler rh = context.getRh();

      // The order of the adds below is the order of classes in the emitted value.
      List<String> coprocessors = Lists.newArrayList();

      // add security features
      if (HbaseParams.HBASE_SECURE_AUTHORIZATION.extract(configs) == Boolean.TRUE
          && !isRangerEnabled(configs)) {
        // Reached only when secure authorization is true and no Ranger service is set; comparing
        // with Boolean.TRUE treats a missing value as false.
        coprocessors
            .add("org.apache.hadoop.hbase.security.access.AccessController");
        if (HbaseParams.HBASE_ROW_LEVEL_AUTHORIZATION.extract(configs) == Boolean.TRUE) {
          coprocessors
              .add("org.apache.hadoop.hbase.security.visibility.VisibilityController");
        }
      }
      // With Ranger set, the authentication hook is skipped; the Ranger branch below adds its own
      // region server endpoints.
      if (!isRangerEnabled(configs)) {
        addOnAuthentication(coprocessors, configs, rh.getServiceHandler()
            .getVersion());
      }

      // navigator
      if (isNavigatorEnabled(configs) && context.getRole() != null
          && MgmtServiceHandler.isNavigatorSupported(context.getRole())) {
        // A supported role of any other type gets no Navigator coprocessor.
        if (rh.getRoleTypeEnum() == HbaseServiceHandler.RoleNames.MASTER) {
          coprocessors.add(NAVIGATOR_MASTER_COPROCESSOR);
        } else if (rh.getRoleTypeEnum() == HbaseServiceHandler.RoleNames.REGIONSERVER) {
          coprocessors.add(NAVIGATOR_REGION_COPROCESSOR);
        }
      }

      // Atlas
      if (isAtlasEnabled(configs)
          && rh.getRoleTypeEnum() == HbaseServiceHandler.RoleNames.MASTER) {
        // Atlas is added for the master only.
        coprocessors.add(ATLAS_HBASE_COPROCESSOR);
      }

      // Ranger
      if (isRangerEnabled(configs)) {
        if (rh.getRoleTypeEnum() == HbaseServiceHandler.RoleNames.MASTER) {
          coprocessors
              .add("org.apache.ranger.authorization.hbase.RangerAuthorizationCoprocessor");
        } else if (rh.getRoleTypeEnum() == HbaseServiceHandler.RoleNames.REGIONSERVER) {
          // Example: with Ranger on a region server the list starts TokenProvider,
          // SecureBulkLoadEndpoint, RangerAuthorizationCoprocessor, followed by any configured
          // classes.
          coprocessors
              .add("org.apache.hadoop.hbase.security.token.TokenProvider");
          coprocessors
              .add("org.apache.hadoop.hbase.security.access.SecureBulkLoadEndpoint");
          coprocessors
              .add("org.apache.ranger.authorization.hbase.RangerAuthorizationCoprocessor");
        }
      }

      // Configured classes are appended last, and entries already added are not removed from them.
      coprocessors.addAll(ConfigEvaluatorHelpers.getParamSpecValue(context,
          coprocessorPS));
      if (!coprocessors.isEmpty()) {
        return ImmutableList.of(new EvaluatedConfig(propertyName,
            coprocessorPS.toConfigFileString(coprocessors)));
      } else {
        // An empty list means the property is not emitted at all.
        return ImmutableList.of();
      }

    }

    private boolean isNavigatorEnabled(Map<String, Object> configs) {
      Boolean enabled = HbaseParams.NAVIGATOR_COLLECTION_ENABLED
          .extract(configs);
      // Needs both the collection flag and a Navigator role known to the current entity manager.
      return enabled == Boolean.TRUE
          && MgmtServiceHandler.hasNavigatorRole(CmfEntityManager
              .currentCmfEntityManager());
    }

    /**
     * No-op hook; the master adds nothing for authentication.
     */
    protected void addOnAuthentication(List<String> coprocessors,
        Map<String, Object> configs, Release release) {
    }

    private boolean isAtlasEnabled(Map<String, Object> configs) {
      // Enabled either by the hook flag or by a configured Atlas service.
      DbService isServiceAtlasEnabled = HbaseParams.ATLAS.extract(configs);
      Boolean isFlagAtlasEnabled = HbaseParams.HBASE_ATLAS_HOOK_ENABLE
          .extract(configs);
      // Either the hook flag or a linked Atlas service is enough.
      return (isFlagAtlasEnabled == Boolean.TRUE || isServiceAtlasEnabled != null);
    }

    private boolean isRangerEnabled(Map<String, Object> configs) {
      DbService isRangerEnabled = HbaseParams.RANGER.extract(configs);
      // Ranger counts as enabled whenever a Ranger service is set in the configs.
      return (isRangerEnabled != null);
    }
  }

  public static class MasterCoprocessorEvaluator extends
      CoprocessorEvaluator {
    public MasterCoprocessorEvaluator() {
      super(HbaseParams.HBASE_COPROCESSOR_MASTER_CLASSES);
    }
  }

  public static class RegionServerCoprocessorEvaluator extends
      CoprocessorEvaluator {
    public RegionServerCoprocessorEvaluator() {
      super(HbaseParams.HBASE_COPROCESSOR_REGION_CLASSES);
    }

    @Override
    protected void addOnAuthentication(List<String> coprocessors,
        Map<String, Object> configs, Release release) {
      // add security features
      if (Authentication.AUTHENTICATION_TYPES.kerberos.name().equals(
          HbaseParams.HBASE_SECURE_AUTHENTICATION.extract(configs))) {
        // Added only when secure authentication is exactly the kerberos type name.
        coprocessors
            .add("org.apache.hadoop.hbase.security.token.TokenProvider");
        coprocessors
            .add("org.apache.hadoop.hbase.security.access.SecureBulkLoadEndpoint");
      }
      // Example: a release in range without Kerberos gets SecureBulkLoadEndpoint here; with
      // Kerberos it is already present, and the contains check keeps it from appearing twice.
      if (ALWAYS_ADD_BULKLOAD_VERSIONS.contains(release)) {
        if (coprocessors
            .contains("org.apache.hadoop.hbase.security.access.SecureBulkLoadEndpoint") == false) {
          coprocessors
              .add("org.apache.hadoop.hbase.security.access.SecureBulkLoadEndpoint");
        }
      }
    }

  }
}
