package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.ResourceUnion;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Instant;

/**
 * A client configuration archive deployed to hosts: owned by a service (optionally for one of its
 * gateway roles) or by a cluster. A host holds at most one client config per owner, so equality
 * and hash use the owners only.
 */
public class DbClientConfig implements TypedDbBase {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Narrows a set of client configs to the effective ones: where a gateway role of a service has
   * its own client config, the service's general one is left out.
   */
  public static final Function<Set<DbClientConfig>, Set<DbClientConfig>>
      GET_EFFECTIVE_CLIENT_CONFIG =
      new Function<Set<DbClientConfig>, Set<DbClientConfig>>() {
        @Override
        public Set<DbClientConfig> apply(Set<DbClientConfig> input) {
          Set<DbService> servicesWithGateway = Sets.newHashSet();
          for (DbClientConfig cc : input) {
            if (cc.getGateway() != null && cc.getService() != null) {
              servicesWithGateway.add(cc.getService());
            }
          }
          Set<DbClientConfig> ret = Sets.newHashSet();
          for (DbClientConfig cc : input) {
            if (cc.getGateway() == null && cc.getService() != null
                && servicesWithGateway.contains(cc.getService())) {
              continue;
            }
            ret.add(cc);
          }
          return ret;
        }
      };

  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String filename;
  private String mimeType;
  @JsonIgnore
  private byte[] configArchive;
  private String metadata;
  private String resources;
  /** The generation the agents compare to see that the config changed; see generateGeneration. */
  private long generation;
  private ConfigStalenessStatus configStalenessStatus = ConfigStalenessStatus.FRESH;
  private Instant createdInstant;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbService service;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCluster cluster;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbRole gateway;
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbHost> hosts = Sets.newHashSet();

  DbClientConfig() {
  }

  public DbClientConfig(String filename, String mimeType, byte[] configArchive) {
    this.filename = filename;
    this.mimeType = mimeType;
    this.configArchive = configArchive;
    this.createdInstant = new Instant();
  }

  @Override
  public Long getId() {
    return id;
  }

  @Override
  @JsonIgnore
  public EntityType<DbClientConfig> getEntityType() {
    return EntityType.CLIENTCONFIG;
  }

  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public Long getOptimisticLockVersion() {
    return optimisticLockVersion;
  }

  @Override
  public void setOptimisticLockVersion(Long optimisticLockVersion) {
    this.optimisticLockVersion = optimisticLockVersion;
  }

  public String getFilename() {
    return filename;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public byte[] getConfigArchive() {
    return configArchive;
  }

  public void setConfigArchive(byte[] configArchive) {
    this.configArchive = configArchive;
  }

  public Instant getCreatedInstant() {
    return createdInstant;
  }

  public void setCreatedInstant(Instant createdInstant) {
    this.createdInstant = createdInstant;
  }

  /**
   * The metadata map, kept as JSON; empty when none was set.
   */
  @JsonIgnore
  public Map<String, String> getMetadata() {
    if (metadata == null) {
      return ImmutableMap.of();
    }
    try {
      return MAPPER.readValue(metadata, new TypeReference<TreeMap<String, String>>() {});
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  public void setMetadata(Map<String, String> metadata) {
    try {
      this.metadata = metadata == null ? null : MAPPER.writeValueAsString(metadata);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  /**
   * The resources (a JSON array of resource unions) the agent sets up for the client config.
   */
  public String getResources() {
    return resources;
  }

  public void setResourcesForDb(String resources) {
    this.resources = resources;
  }

  public DbService getService() {
    return service;
  }

  public void setService(DbService service) {
    this.service = service;
  }

  public DbCluster getCluster() {
    return cluster;
  }

  public void setCluster(DbCluster cluster) {
    this.cluster = cluster;
  }

  /**
   * The gateway role this client config is for, or null for a config of the whole service.
   */
  public DbRole getGateway() {
    return gateway;
  }

  public void setGateway(DbRole gateway) {
    this.gateway = gateway;
  }

  public Set<DbHost> getHosts() {
    return hosts;
  }

  public void setHosts(Set<DbHost> hosts) {
    this.hosts = hosts;
  }

  /**
   * Deploys the config to the host; refused when the host already holds a client config of the
   * same owner. A host holds at most one cluster client config, so a cluster config takes the
   * host off any other cluster's config.
   */
  public boolean addHost(DbHost host) {
    if (!host.getClientConfigs().add(this)) {
      return false;
    }
    hosts.add(host);
    if (cluster != null) {
      for (DbClientConfig other : ImmutableSet.copyOf(host.getClientConfigs())) {
        if (other != this && other.getCluster() != null) {
          other.removeHost(host);
          if (other.getHosts().isEmpty()) {
            other.getCluster().removeClientConfig(other);
          }
        }
      }
    }
    return true;
  }

  /**
   * Takes the config off the host; once no host holds it, it leaves its service too.
   */
  public void removeHost(DbHost host) {
    host.getClientConfigs().remove(this);
    hosts.remove(host);
    if (hosts.isEmpty() && service != null) {
      service.removeClientConfig(this);
    }
  }

  /**
   * A digest of everything the agent deploys: the file name, the unzipped content, the metadata,
   * the resources and the parcels activated on the owning cluster. The first 8 bytes of the
   * SHA-256 make the generation.
   */
  public long generateGeneration() {
    try {
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      ba.write(filename.getBytes(Charsets.UTF_8));
      if (configArchive != null) {
        ba.write(unzipContent(configArchive));
      }
      if (metadata != null) {
        ba.write(metadata.getBytes(Charsets.UTF_8));
      }
      if (resources != null) {
        ba.write(resources.getBytes(Charsets.UTF_8));
      }
      DbCluster c = cluster != null ? cluster
          : service != null ? service.getCluster() : null;
      if (c != null) {
        Map<String, String> releases = Maps.newTreeMap();
        for (DbRelease r : c.getActivatedReleases()) {
          releases.put(r.getProduct(), r.getVersion());
        }
        for (Map.Entry<String, String> e : releases.entrySet()) {
          ba.write((e.getKey() + e.getValue()).getBytes(Charsets.UTF_8));
        }
      }
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(ba.toByteArray());
      return bytesToLong(digest);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    } catch (NoSuchAlgorithmException e) {
      throw Throwables.propagate(e);
    }
  }

  private static byte[] unzipContent(byte[] zip) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip));
    try {
      for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
        ByteStreams.copy(zis, out);
      }
    } finally {
      zis.close();
    }
    return out.toByteArray();
  }

  /**
   * The first 8 bytes read big-endian.
   */
  public static long bytesToLong(byte[] bytes) {
    long ret = 0;
    for (int i = 0; i < 8; i++) {
      ret = (ret << 8) | (bytes[i] & 0xFF);
    }
    return ret;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("filename", filename)
        .add("mimeType", mimeType)
        .add("createdInstant", createdInstant)
        .add("service", service == null ? null : service.getName())
        .add("cluster", cluster == null ? null : cluster.getName())
        .add("gateway", gateway == null ? null : gateway.getName())
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbClientConfig)) {
      return false;
    }
    DbClientConfig other = (DbClientConfig) obj;
    return Objects.equal(service, other.getService())
        && Objects.equal(cluster, other.getCluster())
        && Objects.equal(gateway, other.getGateway());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(service, cluster, gateway);
  }

  public void setResources(List<ResourceUnion> resources) {
    this.resources = DbProcess.toAvroJson(DbProcess.ARRAY_OF_RESOURCE_UNION, resources);
  }

  /**
   * The heartbeat lives in the HeartbeatStore and not in a field of this client config.
   */
  @JsonIgnore
  public DbClientConfigHeartbeat getClientConfigHeartbeat(DbHost host) {
    return HeartbeatStore.getInstance().getClientConfigHeartbeat(this, host);
  }

  public void setClientConfigHeartbeat(DbHost host, DbClientConfigHeartbeat hb) {
    HeartbeatStore.getInstance().setClientConfigHeartbeat(this, host, hb);
  }

  public long getGeneration() {
    return generation;
  }

  public void setGeneration(long generation) {
    this.generation = generation;
  }

  /**
   * Whether the config deployed to the hosts is behind the service's configuration.
   */
  public ConfigStalenessStatus getConfigStalenessStatus() {
    return configStalenessStatus;
  }

  public void setConfigStalenessStatus(ConfigStalenessStatus configStalenessStatus) {
    this.configStalenessStatus = configStalenessStatus;
  }

  /**
   * Takes the content of a newly built config of the same owner (equal to this one), so that the
   * stored config is kept and only its content changes.
   */
  public void updateFromIdentical(DbClientConfig other) {
    Preconditions.checkArgument(equals(other));
    this.filename = other.filename;
    this.mimeType = other.mimeType;
    this.configArchive = other.configArchive;
    this.metadata = other.metadata;
    this.resources = other.resources;
    this.generation = other.generation;
    this.configStalenessStatus = other.configStalenessStatus;
  }
}
