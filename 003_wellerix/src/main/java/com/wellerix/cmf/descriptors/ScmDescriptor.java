/*
 * Holds a snapshot of system state in two parts and answers read-only queries over both. One part
 * holds per-type config defaults keyed by release ranges; the other holds clusters, services,
 * roles, hosts, features and client configs. Each config lookup first resolves a type-level
 * default from the defaults part, then hands it as the fallback argument to the matching service,
 * role-owning service or host config. Health-test subjects are routed by subject type to the
 * service, role or host lookup. Setters and add methods write straight into the parts, so their
 * changes show up in later queries.
 */
package com.wellerix.cmf.descriptors;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.RangeMap;

import java.util.Collections;
import java.util.SortedMap;
import java.util.SortedSet;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Complete system descriptor.
 * <p>
 * This bean is used to create a complete snapshot of the system
 * state.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScmDescriptor implements ReadOnlyScmDescriptor {

  /**
   * Defaults keyed by service or role type, template name and release range; read by the private
   * default lookups and exposed through the defaults getters and setters.
   */
  private DefaultsDescriptorFragment defaultsDescriptorFragment;
  /**
   * Live entities plus features, metric schema hash and client configs; every add and mark method
   * delegates here.
   */
  private ScmDescriptorFragment scmDescriptorFragment;

  /**
   * Builds a descriptor over newly created fragments, to be filled in later through the setters
   * and add methods.
   */
  public ScmDescriptor() {
    this.defaultsDescriptorFragment = new DefaultsDescriptorFragment();
    this.scmDescriptorFragment = new ScmDescriptorFragment();
  }

  /**
   * Null fragments are rejected here with NullPointerException, so later lookups dereference both
   * fields without checks. The fragments are stored as given, so the caller still shares them.
   */
  public ScmDescriptor(DefaultsDescriptorFragment defaultsDescriptorFragment,
                       ScmDescriptorFragment scmDescriptorFragment) {
    checkNotNull(defaultsDescriptorFragment);
    checkNotNull(scmDescriptorFragment);
    this.defaultsDescriptorFragment = defaultsDescriptorFragment;
    this.scmDescriptorFragment = scmDescriptorFragment;
  }

  @Override
  public SortedMap<Long, ReadOnlyClusterDescriptor> getClusters() {
    // The wrapper is a read-only view over the fragment's map, not a copy: clusters added later
    // show through, and the descriptors inside are the fragment's own objects.
    return Collections.unmodifiableSortedMap(
        this.scmDescriptorFragment.getClusters());
  }

  /**
   * @param clusters The clusters to set.
   */
  @VisibleForTesting
  void setClusters(SortedMap<Long,ClusterDescriptor> clusters) {
    this.scmDescriptorFragment.setClusters(clusters);
  }

  @Override
  public SortedMap<String, ReadOnlyServiceDescriptor> getServices() {
    return Collections.unmodifiableSortedMap(
        this.scmDescriptorFragment.getServices());
  }

  /**
   * @param services The services to set.
   */
  @VisibleForTesting
  void setServices(SortedMap<String,ServiceDescriptor> services) {
    this.scmDescriptorFragment.setServices(services);
  }

  @Override
  public SortedMap<String, ReadOnlyHostDescriptor> getHosts() {
    return Collections.unmodifiableSortedMap(
        this.scmDescriptorFragment.getHosts());
  }

  /**
   * @param hosts The hosts to set.
   */
  @VisibleForTesting
  void setHosts(SortedMap<String,HostDescriptor> hosts) {
    this.scmDescriptorFragment.setHosts(hosts);
  }

  public HostsConfigDescriptor getHostsConfig() {
    return this.scmDescriptorFragment.getHostsConfig();
  }

  /**
   * Only for testing.
   *
   * @param hostsConfigDescriptor The hostsConfigDescriptor to set.
   */
  @VisibleForTesting
  void setHostsConfig(HostsConfigDescriptor hostsConfigDescriptor) {
    this.scmDescriptorFragment.setHostsConfig(hostsConfigDescriptor);
  }

  /**
   * Unlike the entity getters, the defaults maps are returned unwrapped, so a caller can change
   * the stored defaults through them.
   */
  public SortedMap<String, SortedMap<String, RangeMap<Release, String>>>
      getServiceConfigDefaults() {
    return this.defaultsDescriptorFragment.getServiceConfigDefaults();
  }

  public void setServiceConfigDefaults(
      SortedMap<String, SortedMap<String, RangeMap<Release, String>>>
          serviceConfigDefaults) {
    this.defaultsDescriptorFragment
      .setServiceConfigDefaults(serviceConfigDefaults);
  }

  public SortedMap<String, SortedMap<String, SortedMap
      <String, RangeMap<Release, String>>>> getRoleConfigDefaults() {
    return this.defaultsDescriptorFragment.getRoleConfigDefaults();
  }

  public void setRoleConfigDefaults(
      SortedMap<String, SortedMap<String, SortedMap
          <String, RangeMap<Release, String>>>> roleConfigDefaults) {
    this.defaultsDescriptorFragment
    .setRoleConfigDefaults(roleConfigDefaults);
  }

  public SortedMap<String, String> getHostsConfigDefaults() {
    return this.defaultsDescriptorFragment.getHostsConfigDefaults();
  }

  public void setHostsConfigDefaults(SortedMap<String,
                                                String> hostsConfigDefaults) {
    this.defaultsDescriptorFragment.setHostsConfigDefaults(hostsConfigDefaults);
  }

  /**
   * Walks service type, then template name, then release; a missing entry at any level gives null
   * rather than an exception. Example: if a template maps releases from 5.0 inclusive to 6.0
   * exclusive to "x", release 5.2 yields "x", while 6.1 yields null because no range contains it.
   */
  private String getDefaultServiceConfig(String serviceType,
                                      Release serviceVersion,
                                      String configTemplateName) {
    checkNotNull(serviceType);
    checkNotNull(serviceVersion);
    checkNotNull(configTemplateName);

    SortedMap<String, RangeMap<Release, String>> configDefaults =
          this.defaultsDescriptorFragment.getServiceConfigDefaults()
              .get(serviceType);
    if (configDefaults == null) {
      return null;
    }

    RangeMap<Release, String> versionedDefaults =
        configDefaults.get(configTemplateName);
    if (versionedDefaults == null) {
      return null;
    }

    return versionedDefaults.get(serviceVersion);
  }

  /**
   * Same walk as the service default with one extra level: service type, role type, template name,
   * then the release range. A missing level gives null.
   */
  private String getDefaultRoleConfig(String serviceType, String roleType,
                                           Release serviceVersion,
                                           String configTemplateName) {
    checkNotNull(serviceType);
    checkNotNull(roleType);
    checkNotNull(serviceVersion);
    checkNotNull(configTemplateName);

    SortedMap<String, SortedMap<String, RangeMap<Release, String>>>
        roleType2ConfigDefaults =
        this.defaultsDescriptorFragment.getRoleConfigDefaults()
            .get(serviceType);
    if (roleType2ConfigDefaults == null) {
      return null;
    }

    SortedMap<String, RangeMap<Release, String>> configDefaults =
      roleType2ConfigDefaults.get(roleType);
    if (configDefaults == null) {
      return null;
    }

    RangeMap<Release, String> versionedDefaults =
        configDefaults.get(configTemplateName);
    if (versionedDefaults == null) {
      return null;
    }

    return versionedDefaults.get(serviceVersion);
  }

  /**
   * serviceName picks the concrete service, while serviceType and serviceVersion only pick the
   * default.
   */
  @Override
  public String getConfigForService(String serviceName,
                              String serviceType,
                              Release serviceVersion,
                              String configTemplateName) {
    checkNotNull(serviceName);
    checkNotNull(serviceType);
    checkNotNull(serviceVersion);
    checkNotNull(configTemplateName);

    // Computed first because it is passed into the service descriptor as the fallback, and it is
    // also the result when no service has this name; it may be null.
    String serviceTypeDefault = getDefaultServiceConfig(serviceType,
      serviceVersion, configTemplateName);

    ServiceDescriptor s = this.scmDescriptorFragment.getServices()
          .get(serviceName);

    if (s != null) {
      return s.getServiceConfig(configTemplateName, serviceTypeDefault);
    }
    return serviceTypeDefault;
  }

  @Override
  public String getConfigForRole(String roleName, String serviceType,
    String roleType, Release serviceVersion, String configTemplateName) {
    checkNotNull(roleName);
    checkNotNull(roleType);
    checkNotNull(serviceType);
    checkNotNull(serviceVersion);
    checkNotNull(configTemplateName);

    String roleTypeDefault = getDefaultRoleConfig(serviceType, roleType,
            serviceVersion, configTemplateName);

    // Services are scanned in ascending name order, and the first one reporting a role config
    // group for this role name decides the result. serviceType is not used to narrow the scan, so
    // when several services know the same role name, the earliest service name wins.
    for (ServiceDescriptor s : this.scmDescriptorFragment.getServices()
          .values()) {
      RoleConfigGroupDescriptor group = s.getRoleConfigGroup(roleName);
      if (group != null) {
        // The group's name is passed so the service can resolve the config for that group, with
        // the role-type default as the fallback argument.
        return  s.getRoleConfig(roleName, roleType, group.getName(),
          configTemplateName, roleTypeDefault);
      }
    }
    // Reached only when no service holds the role; the value may itself be null.
    return roleTypeDefault;
  }

  @Override
  public String getPrincipalForRole(String roleName, String principalType) {
    checkNotNull(roleName);
    checkNotNull(principalType);

    for (ServiceDescriptor s : this.scmDescriptorFragment.getServices().values()) {
      if (s.getRoleConfigGroup(roleName) != null) {
        return s.getKerberosPrincipal(roleName, principalType);
      }
    }
    return null;
  }

  @Override
  public String getConfigForHost(String hostId, String configName) {
    // The host default for configName is null when none is registered, and that null is then
    // passed on as the fallback; hostId is not null-checked here.
    return this.scmDescriptorFragment.getHostsConfig().getHostConfig(hostId, configName,
      this.defaultsDescriptorFragment.getHostsConfigDefaults().get(configName));
  }

  public SortedSet<ProductState.Feature> getFeatures() {
    return this.scmDescriptorFragment.getFeatures();
  }

  public void setFeatures(SortedSet<String> features) {
    this.scmDescriptorFragment.setFeatures(features);
  }

  @Override
  public boolean hasFeature(ProductState.Feature feature) {
    return this.scmDescriptorFragment.getFeatures().contains(feature);
  }

  @Override
  public String getMetricSchemaHash() {
    return this.scmDescriptorFragment.getMetricSchemaHash();
  }

  public void setMetricSchemaHash(String metricSchemaHash) {
    this.scmDescriptorFragment.setMetricSchemaHash(metricSchemaHash);
  }

  @Override
  public byte[] getClientConfigForService(String serviceName) {
    checkNotNull(serviceName);
    // Returns null when no client config is stored for the service. The array returned is the one
    // the fragment holds, so writes to it change the stored bytes.
    return this.scmDescriptorFragment.getServiceClientConfigs().get(serviceName);
  }

  public SortedMap<String, byte[]> getServiceClientConfigs() {
    // A read-only view of the map only; the byte arrays inside are the stored ones.
    return Collections.unmodifiableSortedMap(this.scmDescriptorFragment
      .getServiceClientConfigs());
  }

  public void setServiceClientConfigs(SortedMap<String,
                                      byte[]> serviceClientConfigs) {
    this.scmDescriptorFragment
      .setServiceClientConfigs(serviceClientConfigs);
  }

  @Override
  public Long getJobTrackerId(String jobTrackerName) {
    checkNotNull(jobTrackerName);

    for (ServiceDescriptor s : this.scmDescriptorFragment.getServices().values()) {
      RoleDescriptor role = (RoleDescriptor) s.getRoles().get(jobTrackerName);
      if (null != role) {
        checkState("JOBTRACKER".equals(role.getRoleType()), "%s is a %s not a JOBTRACKER",
            role.getName(), role.getRoleType());
        return role.getRoleId();
      }
    }

    return null;
  }

  @Override
  public String getConfig(HealthTestSubject subject, String configTemplateName) {
    checkNotNull(subject);
    checkNotNull(configTemplateName);

    // Predicates are tested in the order service, role, host, and the first that matches wins. The
    // subject's config key names the service, role or host to look up, and any other subject type
    // ends in UnsupportedOperationException.
    if (subject.getSubjectType().isServiceSubjectType()) {
      return getConfigForService(subject.getConfigKey(),
          subject.getSubjectType().getAssociatedServiceType(), subject
              .getVersion(), configTemplateName);
    } else if (subject.getSubjectType().isRoleSubjectType()) {
      return getConfigForRole(subject.getConfigKey(), subject
          .getSubjectType().getAssociatedServiceType(), subject.getSubjectType()
          .getAssociatedRoleType(), subject.getVersion(), configTemplateName);
    } else if (subject.getSubjectType().isHostSubjectType()) {
      return getConfigForHost(subject.getConfigKey(), configTemplateName);
    }

    throw new UnsupportedOperationException();
  }

  @Override
  public String getConfigForHostOfRoleOrHost(HealthTestSubject subject,
    String configTemplateName) {

    // Host subjects are looked up by their own config key. Role subjects are mapped to their host
    // through the role found by context key, not config key. Subject is not null-checked, and
    // subjects that are neither host nor role throw UnsupportedOperationException.
    if (subject.getSubjectType().isHostSubjectType()) {
      return getConfigForHost(subject.getConfigKey(), configTemplateName);
    } else if (subject.getSubjectType().isRoleSubjectType()) {
      ReadOnlyRoleDescriptor role = this.scmDescriptorFragment.getRoles().get(
        subject.getContextKey());
      // An unknown role yields null instead of a host lookup with a null host id.
      if (role == null) {
        return null;
      }

      return getConfigForHost(role.getHostId(), configTemplateName);
    }

    throw new UnsupportedOperationException();
  }

  /**
   * The registration methods below forward to the fragment unchanged, so any validation or
   * duplicate handling is the fragment's.
   */
  public void addCluster(ClusterDescriptor cluster) {
    this.scmDescriptorFragment.addCluster(cluster);
  }

  public void addService(ServiceDescriptor service) {
    this.scmDescriptorFragment.addService(service);
  }

  public void addRoleConfigGroup(RoleConfigGroupDescriptor group) {
    this.scmDescriptorFragment.addRoleConfigGroup(group);
  }

  public void addRole(RoleDescriptor role) {
    this.scmDescriptorFragment.addRole(role);
  }

  public void addHost(HostDescriptor host) {
    this.scmDescriptorFragment.addHost(host);
  }

  /**
   * The addConfig overloads differ by target. This one takes a service name only; the next takes
   * service, role type and role config group name; the third takes service and role name.
   */
  public void addConfig(String attr, String value, String serviceName) {
    this.scmDescriptorFragment.addConfig(attr, value, serviceName);
  }

  public void addConfig(String attr, String value, String serviceName, String roleType, String roleConfigGroupName) {
    this.scmDescriptorFragment.addConfig(attr, value, serviceName, roleType, roleConfigGroupName);
  }

  public void addConfig(String attr, String value, String serviceName, String roleName) {
    this.scmDescriptorFragment.addConfig(attr, value, serviceName, roleName);
  }

  public void addKerberosPrincipal(String principalType, String value, String serviceName, String roleName) {
    this.scmDescriptorFragment.addKerberosPrincipal(principalType, value, serviceName, roleName);
  }

  /**
   * Sent to the fragment without a host id; the overload below names a specific host.
   */
  public void addHostConfig(String attr, String value) {
    this.scmDescriptorFragment.addHostConfig(attr, value);
  }

  public void addHostConfig(String attr, String value, String hostId) {
    this.scmDescriptorFragment.addHostConfig(attr, value, hostId);
  }

  public void markBadConfigsForService(String serviceName) {
    this.scmDescriptorFragment.markBadConfigsForService(serviceName);
  }

  public void addClientConfigForService(String serviceName, byte[] clientConfig) {
    this.scmDescriptorFragment.addClientConfigForService(serviceName, clientConfig);
  }
}
