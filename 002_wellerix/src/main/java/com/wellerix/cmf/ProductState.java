package com.wellerix.cmf;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

/**
 * The features of the product and the state of this server that goes with them.
 * <p>
 * A feature is either free (part of every edition) or paid (ENTERPRISE only). Whether a paid
 * feature may be used is decided by the licence through the FeatureManager; the static
 * {@link #hasFeature} here answers for the free edition only, so it never grants a paid feature.
 */
public final class ProductState {

  /** Features that services, commands and pages may need. */
  public enum Feature {
    /** Needed by nothing; always available. */
    NONE(false, true),
    ADLS(false, true),
    AGGREGATE_UI(false, true),
    ALTUS_ANALYTIC_DB(false, false),
    ALTUS_DATA_ENGINEERING(false, false),
    AUTO_TLS(true, true),
    BDR(true, true),
    BDR_REPLACE_NAMESERVICE(true, true),
    BLOCK_INSTALLS_BELOW_CDH_7(false, true),
    CDH3U4X(false, false),
    CDP_PRIVATE_CLOUD(false, false),
    CME(true, true),
    CMON(false, true),
    CONFIG_HISTORY(true, true),
    DATA_COLLECTION(false, true),
    DOCKER_ON_YARN(false, true),
    DR_HIVE_ON_TEZ_REPLICATION(true, true),
    ENABLE_CDH5_TO_CDH56(false, false),
    ENTERPRISE_SUPPORT(true, true),
    FINE_GRAINED_USER_ROLES(true, true),
    KERBEROS(false, true),
    KEYTRUSTEE(true, true),
    LDAP(true, true),
    MULTICLUSTER_BLOCK_EARLY_CDH_ACCESS(false, true),
    MULTICLUSTER_STRICT_VERSION_MATCHING(false, true),
    MULTICLUSTER_SUPPORT(false, true),
    NAVIGATOR(true, true),
    OFFLINE_CMD(true, true),
    OFFLINE_CMD_5_14(true, true),
    OPERATIONAL_REPORTS(true, true),
    PEERS(true, true),
    PRE_UPGRADE_CHECK_TUNING(false, true),
    ROLLING_RESTART(true, true),
    RUN_COPYLIST_SOURCE(true, true),
    SERVICE_DIAGNOSTICS(false, true),
    SINGLE_SIGN_ON(true, true),
    SNMP(true, true),
    TEST_KERBEROS_CONNECTIVITY(false, true),
    YARN_RESOURCE_TYPES(false, true),
    YARN_SAFE_CONTAINER_EXECUTOR_DIR(false, true),
    YARN_UPLOAD_FRAMEWORK_JARS_TO_HDFS(false, true);

    private final boolean paid;
    private final boolean enabled;

    Feature(boolean paid, boolean enabled) {
      this.paid = paid;
      this.enabled = enabled;
    }

    /** Whether the feature is on by default; its feature flag defaults to this. */
    public boolean isEnabled() {
      return enabled;
    }

    /** The message key of the feature's name. */
    public String getDescID() {
      return "label.feature." + name().toLowerCase();
    }
  }

  /** The feature of things that need none. */
  public static final Feature NO_FEATURE = Feature.NONE;

  /** Most hosts that the free edition's installation wizard sets up at once. */
  private static final int EXPRESS_MAX_INSTANCE_COUNT = 100;

  private static final ImmutableSet<Feature> EXPRESS_FEATURES;
  private static final ImmutableSet<Feature> ENTERPRISE_FEATURES =
      Sets.immutableEnumSet(EnumSet.allOf(Feature.class));

  static {
    EnumSet<Feature> free = EnumSet.noneOf(Feature.class);
    for (Feature f : Feature.values()) {
      if (!f.paid) {
        free.add(f);
      }
    }
    EXPRESS_FEATURES = Sets.immutableEnumSet(free);
  }

  private static volatile boolean firstRunAfterUpgrade;

  private ProductState() {
  }

  /** The features of an edition. */
  public static Set<Feature> getProductFeatures(VersionData.ProductType product) {
    switch (product) {
    case ENTERPRISE:
      return ENTERPRISE_FEATURES;
    case EXPRESS:
    default:
      return EXPRESS_FEATURES;
    }
  }

  /** The features that only the ENTERPRISE edition has. */
  public static Set<Feature> getEnterpriseExclusiveFeatures() {
    return Sets.immutableEnumSet(Sets.difference(ENTERPRISE_FEATURES, EXPRESS_FEATURES));
  }

  /**
   * Whether the feature is available without a licence: it is free and on by default. Paid
   * features are granted only by the licensed FeatureManager.
   */
  public static boolean hasFeature(Feature feature) {
    return feature != null && EXPRESS_FEATURES.contains(feature) && feature.isEnabled();
  }

  /** The message key of the product's name. */
  public static String getNameId() {
    return "label.product.name";
  }

  /** The most hosts that may be set up at once. */
  public static int getMaxInstanceCount() {
    return EXPRESS_MAX_INSTANCE_COUNT;
  }

  /** Whether this is the first start of the server after its version changed. */
  public static boolean isFirstRunAfterUpgrade() {
    return firstRunAfterUpgrade;
  }

  public static void setFirstRunAfterUpgrade(boolean value) {
    firstRunAfterUpgrade = value;
  }
}
