package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Range;

/**
 * Configuration parameter specs of the YARN service, among them the FPGA
 * resource plugin, Docker on YARN and the Linux container runtime settings.
 */
public final class YarnParams {

  /**
   * Every FPGA plugin spec below is gated on this range. Narrowing or widening it changes all four
   * together.
   */
  public static final Range<Release> FPGA_SUPPORTED_VERSIONS
    = Constants.SERVICE_VERSIONS_SINCE_CDPDC7_1;

  /**
   * The allowed-devices value defaults to "auto". The available-devices spec below has no default.
   */
  public static final StringParamSpec NM_FPGA_PLUGIN_ALLOWED_DEVICES =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.resource-plugins" +
          ".fpga.allowed-fpga-devices",
        FPGA_SUPPORTED_VERSIONS)
      .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
      .displayGroupKey("config.yarn.fpga.display_group")
      .defaultValue("auto")
      .build();

  public static final StringParamSpec NM_FPGA_PLUGIN_DEVICE_LIST =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.resource-plugins" +
          ".fpga.available-devices",
        FPGA_SUPPORTED_VERSIONS)
      .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
      .displayGroupKey("config.yarn.fpga.display_group")
      .build();

  /**
   * This spec defaults to 238 and, like the other FPGA specs, needs the YARN_RESOURCE_TYPES
   * feature.
   */
  public static final NumericParamSpec NM_FPGA_PLUGIN_MAJOR_DEVICE_NUMBER =
    NumericParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.fpga_major_device_number",
        FPGA_SUPPORTED_VERSIONS)
      .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
      .displayGroupKey("config.yarn.fpga.display_group")
      .defaultValue(238L)
      .build();

  public static final StringParamSpec NM_FPGA_PLUGIN_INITIALIZER_SCRIPT =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.fpga_plugin_initializer_script",
        FPGA_SUPPORTED_VERSIONS)
      .feature(ProductState.Feature.YARN_RESOURCE_TYPES)
      .displayGroupKey("config.yarn.fpga.display_group")
      .build();

  /**
   * Unlike the specs below, this switch sets its i18n key and template name by hand instead of
   * generating them from a property name. It is a single on/off flag that defaults to false.
   */
  public static final BooleanParamSpec DOCKER_ON_YARN_ENABLED  =
    BooleanParamSpec.builder()
      .i18nKeyPrefix("config.yarn.docker_on_yarn_enabled")
      .templateName("docker_on_yarn_enabled")
      .supportedVersions(DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .defaultValue(false)
      .build();

  /**
   * This is the only list here capped at three entries; the other Docker lists allow
   * Integer.MAX_VALUE. The default holds just "default", and the offered choices come from
   * DockerOnYarnUtils.ALLOWED_RUNTIMES. Raising the number of runtimes there means revisiting this
   * cap.
   */
  public static final StringListParamSpec LINUX_ALLOWED_RUNTIMES =
    StringListParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.allowed-runtimes",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .defaultValue(ImmutableList.of("default"))
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .suggestions(DockerOnYarnUtils.ALLOWED_RUNTIMES)
      .maxLen(3)
      .build();

  /**
   * The default allows three networks: "host", "none" and "bridge". The list length is unbounded.
   */
  public static final StringListParamSpec DOCKER_ALLOWED_CONTAINER_NETWORKS =
    StringListParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.allowed-container-networks",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(Lists.newArrayList("host", "none", "bridge"))
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * The default "host" is one of the entries in the default allowed-networks list. If either
   * default changes, keep the default network inside the allowed list.
   */
  public static final StringParamSpec DOCKER_DEFAULT_CONTAINER_NETWORK =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.default-container-network",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue("host")
      .build();

  /**
   * The three "allowed" flags starting here all default to false and are emitted for the
   * NodeManager role.
   */
  public static final BooleanParamSpec DOCKER_HOST_PID_NAMESPACE_ALLOWED =
    BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.host-pid-namespace.allowed",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(false)
      .build();

  public static final BooleanParamSpec DOCKER_PRIVILEGED_CONTAINERS_ALLOWED =
    BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.privileged-containers.allowed",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(false)
      .build();

  public static final BooleanParamSpec DOCKER_DELAYED_REMOVAL_ALLOWED =
    BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.delayed-removal.allowed",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(false)
      .build();

  /**
   * This spec sets no feature or display group, unlike its Docker neighbours, though it shares
   * their supported versions. Its default of 10 is given in ParamUnits.SECONDS.
   */
  public static final NumericParamSpec SLEEP_DELAY_BEFORE_SIGKILL =
    NumericParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.sleep-delay-before-sigkill.ms",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(10L)
      .units(ParamUnits.SECONDS)
      .build();

  /**
   * The ACL has no default value.
   */
  public static final StringParamSpec DOCKER_PRIVILEGED_CONTAINERS_ACL =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.privileged-containers.acl",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .build();

  /**
   * The default is one comma-separated string of capability names, not a list spec. Entries are
   * joined across lines, so each fragment must keep its trailing or leading comma.
   */
  public static final StringParamSpec DOCKER_CAPABILITIES =
    StringParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.capabilities",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue("CHOWN,DAC_OVERRIDE,FSETID,FOWNER,MKNOD,NET_RAW,SETGID,"
        + "SETUID,SETFCAP,SETPCAP,NET_BIND_SERVICE,SYS_CHROOT,KILL,"
        + "AUDIT_WRITE")
      .build();

  /**
   * Remapping is allowed by default, and the two thresholds below both default to 1.
   */
  public static final BooleanParamSpec DOCKER_USERREMAPPING_ALLOWED =
    BooleanParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.enable-userremapping.allowed",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(true)
      .build();

  /**
   * This uid threshold works alongside DOCKER_USERREMAPPING_ALLOWED and defaults to 1.
   */
  public static final NumericParamSpec DOCKER_USERREMAPPING_UID_THRESHOLD =
    NumericParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.userremapping-uid-threshold",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(1L)
      .build();

  /**
   * This gid threshold pairs with the uid threshold above and has the same default of 1.
   */
  public static final NumericParamSpec DOCKER_USERREMAPPING_GID_THRESHOLD =
    NumericParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.userremapping-gid-threshold",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(1L)
      .build();

  /**
   * Each default read-only mount entry must be an absolute source path, a colon, then an absolute
   * destination path. Each side needs at least one named segment built from letters, digits and
   * "-+=_.", and may end in trailing slashes. For example "/etc/passwd:/etc/passwd" and
   * "/opt/lib/:/lib" conform. "etc:/etc", "/:/x" and anything with spaces do not.
   */
  public static final StringListParamSpec DOCKER_DEFAULT_RO_MOUNTS =
    StringListParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.default-ro-mounts",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .conformElementRegex("(/[-+=_.a-zA-Z0-9]+)+(/)*:(/[-+=_.a-zA-Z0-9]+)+(/)*")
      .build();

  /**
   * Uses the same source:destination pattern as the read-only mounts, so both lists follow one
   * entry format. If the pattern changes, change it in all three mount specs together.
   */
  public static final StringListParamSpec DOCKER_DEFAULT_RW_MOUNTS =
    StringListParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.default-rw-mounts",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .conformElementRegex("(/[-+=_.a-zA-Z0-9]+)+(/)*:(/[-+=_.a-zA-Z0-9]+)+(/)*")
      .build();

  /**
   * Uses the same pattern as the ro and rw mounts, so each tmpfs entry also needs the
   * colon-separated pair of absolute paths.
   */
  public static final StringListParamSpec DOCKER_DEFAULT_TMPFS_MOUNTS =
    StringListParamSpec.builder()
      .supportVersionsAndGenerateTemplateNames(
        "yarn.nodemanager.runtime.linux.docker.default-tmpfs-mounts",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .conformElementRegex("(/[-+=_.a-zA-Z0-9]+)+(/)*:(/[-+=_.a-zA-Z0-9]+)+(/)*")
      .build();

  /**
   * From here on, specs pass a separate dotted key such as "docker.binary" to supportedVersions,
   * along with explicit i18n prefixes and template names, rather than generated names. The binary
   * path is a local file path defaulting to "/usr/bin/docker", and it is not monitored as a
   * directory.
   */
  public static final PathParamSpec DOCKER_BINARY_PATH =
    PathParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.binary")
      .templateName("yarn_docker_binary")
      .supportedVersions("docker.binary", DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .fileSystemType(PathParamSpec.FileSystemType.LOCAL)
      .defaultValue("/usr/bin/docker")
      .pathType(PathParamSpec.PathType.LOCAL_DATA_FILE)
      .isMonitoredDirectory(false)
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .build();

  /**
   * This device list has no default and no element pattern, so entries are not checked against a
   * format here.
   */
  public static final StringListParamSpec DOCKER_ALLOWED_DEVICES =
    StringListParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.allowed.devices")
      .templateName("yarn_docker_allowed_devices")
      .supportedVersions("docker.allowed.devices",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .build();

  public static final StringListParamSpec DOCKER_ALLOWED_VOLUME_DRIVERS =
    StringListParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.allowed.volume-drivers")
      .templateName("yarn_docker_allowed_volume_drivers")
      .supportedVersions("docker.allowed.volume-drivers",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * This flag defaults to false and is emitted only for the NodeManager role, like the rest of the
   * Docker specs.
   */
  public static final BooleanParamSpec DOCKER_NO_NEW_PRIVILEGES_ENABLED =
    BooleanParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.no-new-privileges.enabled")
      .templateName("yarn_docker_no_new_privileges_enabled")
      .supportedVersions("docker.no-new-privileges.enabled",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .defaultValue(false)
      .build();

  /**
   * Unlike the default-ro-mounts list, the allowed ro mounts carry no element pattern. Entries are
   * not held to the source:destination form.
   */
  public static final StringListParamSpec DOCKER_ALLOWED_RO_MOUNTS =
    StringListParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.allowed-ro-mounts")
      .templateName("yarn_docker_allowed_ro_mounts")
      .supportedVersions("docker.allowed.ro-mounts",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * Like the allowed ro mounts, this list has no element pattern and no default.
   */
  public static final StringListParamSpec DOCKER_ALLOWED_RW_MOUNTS =
    StringListParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.allowed-rw-mounts")
      .templateName("yarn_docker_allowed_rw_mounts")
      .supportedVersions("docker.allowed.rw-mounts",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .build();

  /**
   * The trusted registries list is unbounded, has no default and has no element pattern.
   */
  public static final StringListParamSpec DOCKER_TRUSTED_REGISTRIES =
    StringListParamSpec.builder()
      .i18nKeyPrefix("config.yarn.nodemanager.docker.trusted-registries")
      .templateName("yarn_docker_trusted_registries")
      .supportedVersions("docker.trusted.registries",
        DockerOnYarnUtils.DOCKER_ON_YARN_SUPPORTED)
      .feature(ProductState.Feature.DOCKER_ON_YARN)
      .displayGroupKey("config.yarn.docker_on_yarn.display_group")
      .roleTypesToEmitFor(YarnServiceHandler.RoleNames.NODEMANAGER)
      .maxLen(Integer.MAX_VALUE)
      .build();
}
