package com.wellerix.cmf.model;

import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.protocol.SpecialFileInfo;
import com.google.common.base.Charsets;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.avro.Schema;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.JsonDecoder;
import org.apache.avro.io.JsonEncoder;
import org.apache.avro.specific.SpecificDatumReader;
import org.apache.avro.specific.SpecificDatumWriter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Instant;

/**
 * A process that an agent runs for a role (its daemon or a one-off command) or for a command: the
 * program, arguments, environment and configuration files it is started with, and whether it
 * should run. Lists and maps are kept as JSON text. Equality uses the name, host, role and
 * creation instant.
 */
public class DbProcess implements TypedDbBase {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /** The schema of the resources a process asks the agent to set up. */
  public static final Schema ARRAY_OF_RESOURCE_UNION =
      Schema.createArray(ResourceUnion.SCHEMA$);
  private static final Schema ARRAY_OF_SPECIAL_FILE_INFO =
      Schema.createArray(SpecialFileInfo.SCHEMA$);

  /**
   * Configuration file names the UI may show: plain names with an extension that holds no
   * secrets (no keytabs, password or credential stores).
   */
  private static final Pattern ALLOWED_CONFIG_FILE =
      Pattern.compile("^[\\w.-]+\\.(xml|ini|conf|properties|json|map|cfg|sh|yaml|yml|txt)$");

  private Long id;
  @JsonIgnore
  private Long optimisticLockVersion;
  private String name;
  private String program;
  private String user;
  private String group;
  private List<String> arguments = Lists.newArrayList();
  private Map<String, String> environment = Maps.newHashMap();
  private Map<String, String> statusLinks = Maps.newHashMap();
  private List<String> refreshFiles = Lists.newArrayList();
  private Set<Integer> expectedExitCodes = ImmutableSet.of();
  private List<String> requiredParcelTags = Lists.newArrayList();
  private List<String> optionalParcelTags = Lists.newArrayList();
  /** Holds the configuration data and the resources. */
  @JsonIgnore
  private DbProcessDetail processDetail = new DbProcessDetail(this);
  private long configurationDataGeneration = 0;
  private String specialFileInfo;
  private boolean running = false;
  private long runGeneration = 0;
  private boolean autoRestart = false;
  private boolean oneOff = false;
  private Integer startRetries;
  private Integer startTimeoutSeconds;
  private Instant createdInstant;
  private Instant updatedInstant;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbHost host;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbRole role;
  @JsonSerialize(using = ReferenceSerializer.class)
  private DbCommand command;
  @JsonSerialize(using = ReferenceSetSerializer.class)
  private Set<DbRelease> parcels = Sets.newHashSet();

  public DbProcess() {
  }

  /**
   * A process made now; the no-argument constructor leaves the creation instant unset.
   */
  public DbProcess(String name) {
    this.name = name;
    this.createdInstant = new Instant();
  }

  /**
   * Takes the host of the role; the role's user and group come from its process handler later.
   */
  public void initWithRole(DbRole role) {
    setRole(role);
    setHost(role.getHost());
  }

  /**
   * Whether a configuration file may be shown: a plain name with a known extension, not a keytab,
   * password file or credential store.
   */
  public static boolean isAllowedConfigFile(String filename) {
    return ALLOWED_CONFIG_FILE.matcher(filename).matches();
  }

  @Override
  public Long getId() {
    return id;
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

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getProgram() {
    return program;
  }

  public void setProgram(String program) {
    this.program = program;
  }

  public String getUser() {
    return user;
  }

  public void setUser(String user) {
    this.user = user;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String group) {
    this.group = group;
  }

  public List<String> getArgumentsAsList() {
    return arguments;
  }

  /**
   * The arguments as they are stored: a JSON list.
   */
  @JsonIgnore
  public String getArguments() {
    return getArgumentsForDb();
  }

  public void setArguments(List<String> arguments) {
    this.arguments = Lists.newArrayList(arguments);
  }

  /**
   * The environment, open for changes.
   */
  public Map<String, String> getEnvironment() {
    return environment;
  }

  public void setEnvironment(Map<String, String> environment) {
    this.environment = Maps.newHashMap(environment);
  }

  public Map<String, String> getStatusLinks() {
    return statusLinks;
  }

  public void setStatusLinks(Map<String, String> statusLinks) {
    this.statusLinks = Maps.newHashMap(statusLinks);
  }

  public List<String> getRefreshFiles() {
    return refreshFiles;
  }

  public void setRefreshFiles(List<String> refreshFiles) {
    this.refreshFiles = Lists.newArrayList(refreshFiles);
  }

  public Set<Integer> getExpectedExitCodes() {
    return expectedExitCodes;
  }

  /**
   * Keeps the order of the given set.
   */
  public void setExpectedExitCodes(Set<Integer> expectedExitCodes) {
    this.expectedExitCodes = ImmutableSet.copyOf(expectedExitCodes);
  }

  public List<String> getRequiredParcelTags() {
    return requiredParcelTags;
  }

  public void setRequiredParcelTags(List<String> requiredParcelTags) {
    this.requiredParcelTags = Lists.newArrayList(requiredParcelTags);
  }

  public List<String> getOptionalParcelTags() {
    return optionalParcelTags;
  }

  public void setOptionalParcelTags(List<String> optionalParcelTags) {
    this.optionalParcelTags = Lists.newArrayList(optionalParcelTags);
  }

  public Set<DbRelease> getParcels() {
    return parcels;
  }

  public void setParcels(Set<DbRelease> parcels) {
    this.parcels = parcels;
  }

  /**
   * The parcels the process runs with, and the tags of the parcels it needs and may use.
   */
  public void setParcelTags(Set<DbRelease> parcels, List<String> requiredTags,
      List<String> optionalTags) {
    this.parcels = Sets.newHashSet(parcels);
    setRequiredParcelTags(requiredTags);
    setOptionalParcelTags(optionalTags);
  }

  // Persisted JSON forms of the lists and maps.

  String getArgumentsForDb() {
    return toJson(arguments);
  }

  void setArgumentsForDb(String json) {
    this.arguments = fromJson(json, new TypeReference<List<String>>() {}, Lists.<String>newArrayList());
  }

  String getEnvironmentForDb() {
    return toJson(environment);
  }

  void setEnvironmentForDb(String json) {
    this.environment =
        fromJson(json, new TypeReference<Map<String, String>>() {}, Maps.<String, String>newHashMap());
  }

  String getStatusLinksForDb() {
    return toJson(statusLinks);
  }

  void setStatusLinksForDb(String json) {
    this.statusLinks =
        fromJson(json, new TypeReference<Map<String, String>>() {}, Maps.<String, String>newHashMap());
  }

  String getRefreshFilesForDb() {
    return toJson(refreshFiles);
  }

  void setRefreshFilesForDb(String json) {
    this.refreshFiles = fromJson(json, new TypeReference<List<String>>() {}, Lists.<String>newArrayList());
  }

  /**
   * The exit codes as compact JSON, such as "[0,1,2,3]".
   */
  String getExpectedExitCodesForDb() {
    return toJson(expectedExitCodes);
  }

  void setExpectedExitCodesForDb(String json) {
    List<Integer> codes =
        fromJson(json, new TypeReference<List<Integer>>() {}, Lists.<Integer>newArrayList());
    this.expectedExitCodes = ImmutableSet.copyOf(codes);
  }

  String getRequiredParcelTagsForDb() {
    return toJson(requiredParcelTags);
  }

  void setRequiredParcelTagsForDb(String json) {
    this.requiredParcelTags =
        fromJson(json, new TypeReference<List<String>>() {}, Lists.<String>newArrayList());
  }

  String getOptionalParcelTagsForDb() {
    return toJson(optionalParcelTags);
  }

  void setOptionalParcelTagsForDb(String json) {
    this.optionalParcelTags =
        fromJson(json, new TypeReference<List<String>>() {}, Lists.<String>newArrayList());
  }

  private static String toJson(Object o) {
    try {
      return MAPPER.writeValueAsString(o);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  private static <T> T fromJson(String json, TypeReference<T> type, T empty) {
    if (json == null) {
      return empty;
    }
    try {
      return MAPPER.<T>readValue(json, type);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  // Configuration data

  /**
   * The configuration files, zipped.
   */
  @JsonIgnore
  public byte[] getConfigurationData() {
    return processDetail.getConfigurationData();
  }

  /**
   * The configuration data, or an empty array when there is none.
   */
  @JsonIgnore
  public byte[] getConfigurationDataCoercingNull() {
    byte[] configurationData = getConfigurationData();
    return configurationData == null ? new byte[0] : configurationData;
  }

  public void setConfigurationData(byte[] configurationData) {
    processDetail.setConfigurationData(configurationData);
  }

  public long getConfigurationDataGeneration() {
    return configurationDataGeneration;
  }

  public void setConfigurationDataGeneration(long configurationDataGeneration) {
    this.configurationDataGeneration = configurationDataGeneration;
  }

  public void incrementConfigurationDataGeneration() {
    configurationDataGeneration++;
  }

  /**
   * The names of all files in the configuration data.
   */
  @JsonIgnore
  public Collection<String> getConfigurationFiles() {
    List<String> ret = Lists.newArrayList();
    byte[] configurationData = getConfigurationData();
    if (configurationData == null || configurationData.length == 0) {
      return ret;
    }
    try {
      ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(configurationData));
      try {
        for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry()) {
          if (!e.isDirectory()) {
            ret.add(e.getName());
          }
        }
      } finally {
        zis.close();
      }
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
    return ret;
  }

  // Resources

  /**
   * The resources as JSON, as they are stored.
   */
  public String getResourcesForDb() {
    return processDetail.getResources();
  }

  public void setResourcesForDb(String resources) {
    processDetail.setResources(resources);
  }

  /**
   * The resources the agent sets up for the process.
   */
  @JsonIgnore
  public List<ResourceUnion> getResources() {
    List<ResourceUnion> ret = fromAvroJson(ARRAY_OF_RESOURCE_UNION, getResourcesForDb());
    return ret == null ? Lists.<ResourceUnion>newArrayList() : ret;
  }

  public void setResources(List<ResourceUnion> resourceList) {
    setResourcesForDb(toAvroJson(ARRAY_OF_RESOURCE_UNION, resourceList));
  }

  /**
   * The files a refresh deploys outside the process directory, or null.
   */
  public List<SpecialFileInfo> getSpecialFileInfo() {
    return fromAvroJson(ARRAY_OF_SPECIAL_FILE_INFO, specialFileInfo);
  }

  public void setSpecialFileInfo(List<SpecialFileInfo> specialFileInfo) {
    this.specialFileInfo = toAvroJson(ARRAY_OF_SPECIAL_FILE_INFO, specialFileInfo);
  }

  /** The datum as Avro JSON; null for null. The client configs store their resources so too. */
  static String toAvroJson(Schema schema, Object datum) {
    if (datum == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      JsonEncoder encoder = EncoderFactory.get().jsonEncoder(schema, out);
      new SpecificDatumWriter<Object>(schema).write(datum, encoder);
      encoder.flush();
      return new String(out.toByteArray(), Charsets.UTF_8);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  private static <T> T fromAvroJson(Schema schema, String json) {
    if (json == null) {
      return null;
    }
    try {
      JsonDecoder decoder = DecoderFactory.get().jsonDecoder(schema, json);
      return new SpecificDatumReader<T>(schema).read(null, decoder);
    } catch (IOException e) {
      throw Throwables.propagate(e);
    }
  }

  // Run state

  public boolean isRunning() {
    return running;
  }

  public void setRunning(boolean running) {
    this.running = running;
  }

  /**
   * Sets whether the process should run, and starts a new run generation so the agent restarts it.
   */
  public void setRunningWithGeneration(boolean running) {
    this.running = running;
    this.runGeneration++;
  }

  public Long getRunGeneration() {
    return runGeneration;
  }

  public void setRunGeneration(long runGeneration) {
    this.runGeneration = runGeneration;
  }

  public boolean isAutoRestart() {
    return autoRestart;
  }

  public void setAutoRestart(boolean autoRestart) {
    this.autoRestart = autoRestart;
  }

  /**
   * A one-off process runs a command once instead of being a role's daemon.
   */
  public boolean isOneOff() {
    return oneOff;
  }

  public void setOneOff(boolean oneOff) {
    this.oneOff = oneOff;
  }

  public Integer getStartRetries() {
    return startRetries;
  }

  public void setStartRetries(Integer startRetries) {
    this.startRetries = startRetries;
  }

  public Integer getStartTimeoutSeconds() {
    return startTimeoutSeconds;
  }

  public void setStartTimeoutSeconds(Integer startTimeoutSeconds) {
    this.startTimeoutSeconds = startTimeoutSeconds;
  }

  public Instant getCreatedInstant() {
    return createdInstant;
  }

  public void setCreatedInstant(Instant createdInstant) {
    this.createdInstant = createdInstant;
  }

  public Instant getUpdatedInstant() {
    return updatedInstant;
  }

  public void setUpdatedInstant(Instant updatedInstant) {
    this.updatedInstant = updatedInstant;
  }

  // Relations

  public DbHost getHost() {
    return host;
  }

  public void setHost(DbHost host) {
    this.host = host;
  }

  public DbRole getRole() {
    return role;
  }

  public void setRole(DbRole role) {
    this.role = role;
  }

  public DbCommand getCommand() {
    return command;
  }

  public void setCommand(DbCommand command) {
    this.command = command;
  }

  /**
   * The heartbeat lives in the HeartbeatStore and not in a field of this process.
   */
  @JsonIgnore
  public DbProcessHeartbeat getProcessHeartbeat() {
    return HeartbeatStore.getInstance().getProcessHeartbeat(this);
  }

  /**
   * The status the agent last reported, or null without a heartbeat.
   */
  @JsonIgnore
  public com.wellerix.cmf.protocol.ProcessStatus getProcessStatus() {
    DbProcessHeartbeat hb = getProcessHeartbeat();
    return hb == null ? null : hb.getStatus();
  }

  public void setProcessHeartbeat(DbProcessHeartbeat hb) {
    HeartbeatStore.getInstance().setProcessHeartbeat(this, hb);
  }

  /**
   * The process as the agent protocol sends it.
   */
  public com.wellerix.cmf.protocol.Process toAvroProcess() {
    com.wellerix.cmf.protocol.Process p = new com.wellerix.cmf.protocol.Process();
    p.setId(id);
    p.setName(name);
    p.setProgram(program);
    p.setArguments(ImmutableList.copyOf(arguments));
    p.setEnvironment(Maps.newHashMap(environment));
    p.setUser(user);
    p.setGroup(group);
    p.setConfigurationData(ByteBuffer.wrap(getConfigurationDataCoercingNull()));
    p.setResources(getResources());
    p.setRefreshFiles(ImmutableList.copyOf(refreshFiles));
    p.setExpectedExitcodes(ImmutableList.copyOf(expectedExitCodes));
    p.setRunning(running);
    p.setRunGeneration(runGeneration);
    p.setAutoRestart(autoRestart);
    p.setOneOff(oneOff);
    p.setStartRetries(startRetries);
    p.setStartTimeoutSeconds(startTimeoutSeconds);
    p.setRequiredTags(ImmutableList.copyOf(requiredParcelTags));
    p.setOptionalTags(ImmutableList.copyOf(optionalParcelTags));
    p.setSpecialFileInfo(getSpecialFileInfo());
    return p;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .add("program", program)
        .add("running", running)
        .add("runGeneration", runGeneration)
        .add("host", host == null ? null : host.getHostId())
        .add("role", role == null ? null : role.getName())
        .toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof DbProcess)) {
      return false;
    }
    DbProcess other = (DbProcess) obj;
    return Objects.equal(name, other.getName())
        && Objects.equal(host, other.getHost())
        && Objects.equal(role, other.getRole())
        && Objects.equal(createdInstant, other.getCreatedInstant());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, host, role, createdInstant);
  }

  @Override
  public EntityType<DbProcess> getEntityType() {
    return EntityType.PROCESS;
  }

  /**
   * The process of the given name among the processes, or null; of several, the newest (the
   * latest created, then the one stored last, one not yet stored counting as the newest).
   */
  public static DbProcess getNamedProcess(Set<DbProcess> processes, String name) {
    DbProcess found = null;
    for (DbProcess p : processes) {
      if (p.getName().equals(name) && (found == null || isNewer(p, found))) {
        found = p;
      }
    }
    return found;
  }

  private static boolean isNewer(DbProcess a, DbProcess b) {
    if (a.createdInstant != null && b.createdInstant != null
        && !a.createdInstant.equals(b.createdInstant)) {
      return a.createdInstant.isAfter(b.createdInstant);
    }
    return b.id != null && (a.id == null || a.id > b.id);
  }

  /**
   * The pid the agent last reported, or -1 when it is unknown.
   */
  @JsonIgnore
  public int getPid() {
    com.wellerix.cmf.protocol.ProcessStatus status = getProcessStatus();
    return status == null || status.getPid() == null ? -1 : status.getPid();
  }
}
