package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.ProductState.Feature;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * {@link ScmDescriptorFragment} represents the bulk static configuration for the
 * Composite Data Structure (CDS) for Cloudera Manager: clusters, services,
 * roles, hosts, host configuration, the metric schema hash and the service
 * client configurations.
 *
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE,
    creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScmDescriptorFragment extends AbstractDescriptorFragment {
  /**
   * Private {@link ByteArrayOutputStream} that provides access to the byte[]
   * array backing the stream.
   *
   */
  private static final class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
    /**
     * Returns the internal buffer without copying it, so callers must read only the first length()
     * bytes and must not keep the array after further writes.
     */
    byte[] byteArray() {
      return buf;
    }

    int length() {
      return count;
    }
  }

  /**
   * The set of {@link Feature}s that are present in this CDS. This will be a
   * subset of the entire {@link Feature} set.
   */
  private SortedSet<Feature> features;

  /**
   * Map of {@link ClusterDescriptor} objects in this CDS. The {@link Long} is
   * the cluster Id.
   */
  private SortedMap<Long, ClusterDescriptor> clusters;

  /**
   * Map of {@link ServiceDescriptor} objects in the CDS, keyed by the {@link String}
   * service name, which must be unique within this fragment.
   */
  private SortedMap<String, ServiceDescriptor> services;

  /**
   * Map of {@link HostDescriptor} objects in the CDS, keyed by the
   * {@link String} hostId, which must be unique within this fragment.
   */
  private SortedMap<String, HostDescriptor> hosts;

  /**
   * Flat index of roles by role name across all services, kept in step by setServices, addService
   * and addRole. A later role with the same name replaces the earlier one.
   */
  private Map<String, ReadOnlyRoleDescriptor> roles;

  /**
   * Hosts config descriptor that has configurations that are applied to all hosts and
   * also specfic host ids can have configuration applied to them.
   */
  private HostsConfigDescriptor hostsConfigDescriptor;

  /**
   * The hash of the metric schema used by Cloudera Manager
   */
  private String metricSchemaHash;

  /**
   * A map of service names -> serialized client config byte arrays.
   */
  private SortedMap<String, byte[]> serviceClientConfigs;

  /**
   * Every collection starts empty and sorted, so a freshly deserialized or newly built fragment
   * never holds null fields and serializes in a stable order.
   */
  @JsonCreator
  public ScmDescriptorFragment() {
    features = Sets.newTreeSet();
    clusters = Maps.newTreeMap();
    services = Maps.newTreeMap();
    hosts = Maps.newTreeMap();
    roles = Maps.newTreeMap();
    hostsConfigDescriptor = new HostsConfigDescriptor();
    metricSchemaHash = "";
    serviceClientConfigs = Maps.newTreeMap();
  }

  /**
   * Constructor for the CDS fragment object.
   *
   * @param features
   *          The features implemented by this CDS.
   * @param clusters
   *          The Clusters being described.
   * @param services
   *          The map of the services being described.
   * @param hosts
   *          The map of the hosts being described.
   * @param hostsConfigDescriptor
   *          The configurations applied to all hosts or overridden at the host
   *          level.
   * @param metricSchemaHash
   *          The hash of the metric schema.
   * @param serviceClientConfigs
   *          The map of client configurations.
   */
  public ScmDescriptorFragment(SortedSet<Feature> features,
      SortedMap<Long, ClusterDescriptor> clusters,
      SortedMap<String, ServiceDescriptor> services,
      SortedMap<String, HostDescriptor> hosts,
      HostsConfigDescriptor hostsConfigDescriptor,
      String metricSchemaHash,
      SortedMap<String, byte[]> serviceClientConfigs) {
    // The given collections are stored as they are, without copying, so later changes made by the
    // caller show up in this fragment and in its hash.
    super();
    Preconditions.checkNotNull(features);
    Preconditions.checkNotNull(clusters);
    Preconditions.checkNotNull(services);
    Preconditions.checkNotNull(hosts);
    Preconditions.checkNotNull(hostsConfigDescriptor);
    Preconditions.checkNotNull(metricSchemaHash);
    Preconditions.checkNotNull(serviceClientConfigs);
    this.features = features;
    this.clusters = clusters;
    this.services = services;
    this.roles = Maps.newTreeMap();
    for (ServiceDescriptor service : services.values()) {
      this.roles.putAll(service.getRoles());
    }
    this.hosts = hosts;
    this.hostsConfigDescriptor = hostsConfigDescriptor;
    this.metricSchemaHash = metricSchemaHash;
    this.serviceClientConfigs = serviceClientConfigs;
  }

  /**
   * The fragment presented by this object is serialized to JSON and the hash
   * for this fragment is computed. The hash is a SHA-1 of the serialized
   * fragment without the service client configs, converted into a URL safe
   * {@link String} through encoding with Base64.
   *
   * @return the fragment name, its hash and its serialized JSON form.
   */
  @Override
  public FragmentAndHash getFragmentAndHash() throws IOException, NoSuchAlgorithmException {
    final ObjectMapper om = JsonUtil.createObjectMapper();
    final ExposedByteArrayOutputStream ebos = new ExposedByteArrayOutputStream();
    final JsonGenerator generator = om.getJsonFactory().createJsonGenerator(ebos);
    // Field order is fixed by these calls, and each map or set is sorted, so equal content gives
    // identical bytes and therefore an identical hash. Reordering these lines changes every hash.
    generator.writeStartObject();
    generator.writeObjectField("clusters", getClusters());
    generator.writeObjectField("features", getFeatures());
    generator.writeObjectField("hosts", getHosts());
    generator.writeObjectField("metricSchemaHash", getMetricSchemaHash());
    generator.writeObjectField("services", getServices());
    generator.writeObjectField("hostsConfig", getHostsConfig());
    // Flushing pushes the generator's buffered output into the stream; without it the hash would
    // be computed over a partial document.
    generator.flush();
    // The hash covers only the bytes written so far, so it excludes serviceClientConfigs; changing
    // client config bytes alone leaves the hash unchanged. Anything that must affect the hash has
    // to be written before this point.
    Hasher hasher = Hashing.sha1().newHasher(ebos.length());
    HashCode hc = hasher.putBytes(ebos.byteArray(), 0, ebos.length()).hash();
    // URL-safe Base64 has no padding and uses '-' and '_' instead of '+' and '/'; a 20-byte SHA-1
    // digest becomes a 27-character string.
    String hashCode = new String(Base64.encodeBase64URLSafe(hc.asBytes()), "UTF-8");
    // Written after hashing so the returned JSON still carries the client configs while the hash
    // ignores them. The object is left open until here, so the hashed bytes are not a complete
    // JSON document.
    generator.writeObjectField("serviceClientConfigs", getServiceClientConfigs());
    generator.writeEndObject();
    generator.close();
    // Decodes only the first length() bytes, because the backing buffer is usually longer than the
    // data written.
    return new FragmentAndHash(getName().fragmentName, hashCode, new String(ebos.byteArray(), 0, ebos.length(), "UTF-8"));
  }

  /**
   * Get the name for this descriptor fragment.
   *
   * @return The fragment name.
   */
  @Override
  public FragmentName getName() {
    return FragmentName.SCM_DESCRIPTOR;
  }

  /**
   * Get the set of features supported for this CDS.
   *
   * @return the feature set for this CDS.
   */
  @JsonProperty
  public SortedSet<Feature> getFeatures() {
    return features;
  }

  /**
   * Set the features supported for this CDS from their textual names.
   * Names that don't match a known feature are skipped.
   *
   * @param features
   *          the feature names to be set for this CDS.
   */
  @JsonProperty
  public void setFeatures(SortedSet<String> features) {
    Preconditions.checkNotNull(features);
    // Builds a new set instead of changing the current one. Names that aren't Feature constants
    // are dropped, so reading older or newer JSON does not fail; an empty or entirely unknown
    // input leaves the set empty.
    this.features = Sets.newTreeSet();
    for (String f : features) {
      try {
        this.features.add(Feature.valueOf(f));
      } catch (Exception e) {
        // Ignore this exception.
      }
    }
  }

  /**
   * Get a sorted map of {@link ClusterDescriptor} objects in this CDS.
   *
   * @return the clusters
   */
  @JsonProperty
  public SortedMap<Long, ClusterDescriptor> getClusters() {
    return clusters;
  }

  /**
   * Set the clusters which are part of this CDS.
   *
   * @param clusters
   *          the clusters to set
   */
  @JsonProperty
  public void setClusters(SortedMap<Long, ClusterDescriptor> clusters) {
    Preconditions.checkNotNull(clusters);
    this.clusters = clusters;
  }

  /**
   * Get the sorted map of services which are part of this CDS.
   *
   * @return sorted map of all service descriptor objects.
   */
  @JsonProperty
  public SortedMap<String, ServiceDescriptor> getServices() {
    return services;
  }

  /**
   * Set the services which are part of this CDS and add their roles.
   *
   * @param services
   *          map of all service descriptor objects.
   */
  @JsonProperty
  public void setServices(SortedMap<String, ServiceDescriptor> services) {
    // Roles are added on top of the existing roles map, which is never cleared, so roles from
    // services set earlier stay in the map even after the services are replaced. The roles field
    // is not serialized and is only rebuilt through this call and the add methods.
    Preconditions.checkNotNull(services);
    this.services = services;
    for (ServiceDescriptor service : services.values()) {
      this.roles.putAll(service.getRoles());
    }
  }

  /**
   * Get the sorted map of all hosts that are currently part of this CDS.
   *
   * @return Sorted map of all host descriptor objects.
   */
  @JsonProperty
  public SortedMap<String, HostDescriptor> getHosts() {
    return hosts;
  }

  /**
   * Set the hosts that are currently part of this CDS.
   *
   * @param hosts
   *          The map of {@link HostDescriptor} objects to be part of this CDS.
   */
  @JsonProperty
  public void setHosts(SortedMap<String, HostDescriptor> hosts) {
    Preconditions.checkNotNull(hosts);
    this.hosts = hosts;
  }

  @JsonProperty
  public HostsConfigDescriptor getHostsConfig() {
    return hostsConfigDescriptor;
  }

  @JsonProperty
  public void setHostsConfig(HostsConfigDescriptor hostsConfigDescriptor) {
    Preconditions.checkNotNull(hostsConfigDescriptor);
    this.hostsConfigDescriptor = hostsConfigDescriptor;
  }

  /**
   * Get the {@link String} hash corresponding to the metric schema that is including
   * as part of this CDS.
   *
   * @return The {@link String} hash corresponding to the metric schema.
   */
  @JsonProperty
  public String getMetricSchemaHash() {
    return metricSchemaHash;
  }

  /**
   * Set the {@link String} hash representing the metric schema.
   *
   * @param metricSchemaHash
   *          A {@link String} hash representing the metric schema.
   */
  @JsonProperty
  public void setMetricSchemaHash(String metricSchemaHash) {
    Preconditions.checkNotNull(metricSchemaHash);
    this.metricSchemaHash = metricSchemaHash;
  }

  public void addCluster(ClusterDescriptor cluster) {
    Preconditions.checkNotNull(cluster);
    Preconditions.checkArgument(!clusters.containsKey(cluster.getId()),
        "Cluster with ID '" + cluster.getId() + "' already exists.");
    clusters.put(cluster.getId(), cluster);
  }

  public void addService(ServiceDescriptor service) {
    Preconditions.checkNotNull(service);
    // A service with no cluster ID is allowed; a non-null ID must refer to a cluster that was
    // already added, so clusters must be added before their services.
    if (service.getClusterId() != null) {
      Preconditions.checkArgument(clusters.containsKey(service.getClusterId()),
          "Cluster with ID '" + service.getClusterId() + "' doesn't exist.");
    }
    Preconditions.checkArgument(!services.containsKey(service.getName()),
        "Service with name '" + service.getName() + "' already exists.");
    services.put(service.getName(), service);
    roles.putAll(service.getRoles());
  }

  public void addRoleConfigGroup(RoleConfigGroupDescriptor group) {
    Preconditions.checkNotNull(group);
    Preconditions.checkArgument(services.containsKey(group.getServiceName()),
        "Service with name '" + group.getServiceName() + "' doesn't exist.");
    services.get(group.getServiceName()).addRoleConfigGroup(group);
  }

  /**
   * The service and the host must both exist already, so services and hosts have to be added
   * before their roles. The role is recorded in three places: the service, the host's role-name
   * list, and the flat roles map.
   */
  public void addRole(RoleDescriptor role) {
    Preconditions.checkNotNull(role);
    Preconditions.checkArgument(services.containsKey(role.getServiceName()),
        "Service with name '" + role.getServiceName() + "' doesn't exist.");
    Preconditions.checkArgument(hosts.containsKey(role.getHostId()),
        "Host with host id '" + role.getHostId() + "' doesn't exist.");
    services.get(role.getServiceName()).addRole(role);
    hosts.get(role.getHostId()).addRole(role.getName());
    roles.put(role.getName(), role);
  }

  public void addHost(HostDescriptor host) {
    Preconditions.checkNotNull(host);
    Preconditions.checkArgument(!hosts.containsKey(host.getHostId()),
        "Host with id '" + host.getHostId() + "' already exists.");
    hosts.put(host.getHostId(), host);
  }

  public void addConfig(String attr,
      String value,
      String serviceName) {
    addConfig(attr, value, serviceName, null, null, null);
  }

  public void addConfig(String attr,
      String value,
      String serviceName,
      String roleType,
      String roleConfigGroupName) {
    addConfig(attr, value, serviceName, roleType, roleConfigGroupName, null);
  }

  public void addConfig(String attr,
      String value,
      String serviceName,
      String roleName) {
    addConfig(attr, value, serviceName, null, null, roleName);
  }

  /**
   * Only one of the two scopes is filled by the public overloads: a role type with a role config
   * group, or a single role name. When all of them are null, the config applies to the service as
   * a whole. A role name must already belong to the service.
   */
  private void addConfig(String attr,
      String value,
      String serviceName,
      String roleType,
      String roleConfigGroupName,
      String roleName) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkArgument(services.containsKey(serviceName),
        "Service with name '" + serviceName + "' doesn't exist.");
    ServiceDescriptor service = services.get(serviceName);
    if (roleName != null) {
      Preconditions.checkArgument(service.getRoles().containsKey(roleName));
    }
    service.addConfig(attr, value, roleType, roleConfigGroupName, roleName);
  }

  public void addKerberosPrincipal(String principalType,
      String value,
      String serviceName,
      String roleName) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkArgument(services.containsKey(serviceName),
        "Service with name '" + serviceName + "' doesn't exist.");
    ServiceDescriptor service = services.get(serviceName);
    if (roleName != null) {
      Preconditions.checkArgument(service.getRoles().containsKey(roleName));
    }
    service.addKerberosPrincipal(principalType, value, roleName);
  }

  public void addHostConfig(String attr, String value) {
    addHostConfig(attr, value, null);
  }

  /**
   * A null hostId sets the config for all hosts; there is no check that the given host exists.
   */
  public void addHostConfig(String attr, String value, String hostId) {
    hostsConfigDescriptor.addConfig(attr, value, hostId);
  }

  public void markBadConfigsForService(String serviceName) {
    Preconditions.checkNotNull(serviceName);
    // Fails with IllegalStateException rather than IllegalArgumentException when the service is
    // unknown.
    Preconditions.checkState(services.containsKey(serviceName));
    ServiceDescriptor serviceDesc = services.get(serviceName);
    serviceDesc.setBadClientConfigs(true);
  }

  /**
   * The client configs for the services, keyed by service name, each as a
   * serialized byte array.
   *
   * @return Client configuration for the services, if any.
   */
  @JsonProperty
  public SortedMap<String, byte[]> getServiceClientConfigs() {
    return serviceClientConfigs;
  }

  /**
   * Sets the serialized client config map.
   *
   * @param servicesClientConfigs A client configuration for all the services
   */
  @JsonProperty
  public void setServiceClientConfigs(SortedMap<String, byte[]> servicesClientConfigs) {
    Preconditions.checkNotNull(servicesClientConfigs);
    this.serviceClientConfigs = servicesClientConfigs;
  }

  /**
   * Add the client configuration for this service to the map.
   *
   * @param serviceName The name of the service for which the configuration is
   *                    to be added.
   * @param clientConfig The serialized client configuration.
   */
  public void addClientConfigForService(String serviceName, byte[] clientConfig) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(clientConfig);
    // Each service can have its client config added only once; a second add fails instead of
    // overwriting it.
    Preconditions.checkState(!serviceClientConfigs.containsKey(serviceName));
    this.serviceClientConfigs.put(serviceName, clientConfig);
  }

  public Map<String, ReadOnlyRoleDescriptor> getRoles() {
    return roles;
  }
}
