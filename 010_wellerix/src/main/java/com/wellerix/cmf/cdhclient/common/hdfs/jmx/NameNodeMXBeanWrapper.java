/*
 * Turns the NameNode metrics JSON into typed values in two passes. create first binds the
 * top-level attributes into NameNodeMXBeanImpl. It then parses each attribute that carries nested
 * JSON text (live, dead and decommissioning nodes, name directory statuses, journal transaction
 * info and the EC topology check) into maps, and hands the bean and all the maps to the
 * constructor. The getters then answer from those maps or delegate to the bean, converting strings
 * to Boolean or Long where needed. A failure at any stage makes create return null and log a
 * warning, which is throttled to one every thirty minutes.
 */
package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import com.wellerix.cmf.cdhclient.common.hdfs.HdfsEcWithTopologyResult;
import com.wellerix.cmf.cdhclient.jmx.CDHCapitalizationStrategy;
import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A convenience wrapper for a {@code NameNodeMXBean} that parses the JSON on
 * your behalf.
 */
public class NameNodeMXBeanWrapper {

  private static Logger LOG = LoggerFactory.getLogger(NameNodeMXBeanWrapper.class);

  /**
   * Wraps LOG so that repeated parse warnings from frequent polling are emitted at most once per
   * thirty-minute window.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Applied only to the top-level bean parse; create clears it before binding the nested node
   * JSON.
   */
  private static final CDHCapitalizationStrategy strategy =
      new CDHCapitalizationStrategy();


  /**
   * Outer keys of nameDirStatuses; each maps to an inner map whose keys are directory names.
   */
  private static final String ACTIVE_NAME_DIRECTORIES_KEY = "active";
  private static final String FAILED_NAME_DIRECTORIES_KEY = "failed";

  /**
   * Read-only view of one entry from the liveNodes JSON; the values come from LiveDataNodeImpl as
   * Jackson binds them.
   */
  public static interface LiveDataNode {
    public Long getLastContact();
    public Long getUsedSpace();
    public Long getNonDfsUsedSpace();
    public Long getCapacity();
    public Long getNumBlocks();
    public String getAdminState();
    public boolean hasSpaceInformation();
  }

  public static interface DeadDataNode {
    public Long getLastContact();
    public Boolean getDecomissioned();
  }

  /**
   * Entries of the decomNodes JSON; each count is null when the NameNode omits it.
   */
  public static interface DecomissioningDataNode {
    public Long getUnderReplicatedBlocks();
    public Long getDecommissionOnlyReplicas();
    public Long getUnderReplicateInOpenFiles();
  }

  /**
   * Bound with no naming strategy, so JSON keys must match these property names exactly; unknown
   * keys are ignored.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class LiveDataNodeImpl implements LiveDataNode {

    private Long lastContact;

    private Long usedSpace;

    private Long capacity;

    private Long nonDfsUsedSpace;

    private Long numBlocks;

    private String adminState;

    public Long getLastContact() {
      return this.lastContact;
    }

    public void setLastContact(Long lastContact) {
      this.lastContact = lastContact;
    }

    public Long getUsedSpace() {
      return this.usedSpace;
    }

    public void setUsedSpace(Long usedSpace) {
      this.usedSpace = usedSpace;
    }

    public String getAdminState() {
      return adminState;
    }

    public void setAdminState(String adminState) {
      this.adminState = adminState;
    }

    public Long getCapacity() {
      return capacity;
    }

    public void setCapacity(Long capacity) {
      this.capacity = capacity;
    }

    public Long getNumBlocks() {
      return numBlocks;
    }

    public void setNumBlocks(Long numBlocks) {
      this.numBlocks = numBlocks;
    }

    public Long getNonDfsUsedSpace() {
      return nonDfsUsedSpace;
    }

    public void setNonDfsUsedSpace(Long nonDfsUsedSpace) {
      this.nonDfsUsedSpace = nonDfsUsedSpace;
    }

    /**
     * Checks only the four fields needed for space reporting; numBlocks and adminState may still
     * be null when this returns true.
     */
    @Override
    public boolean hasSpaceInformation() {
      return lastContact != null &&
          usedSpace != null &&
          capacity != null &&
          nonDfsUsedSpace != null;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class DeadDataNodeImpl implements DeadDataNode {

    private Long lastContact;

    private Boolean decomissioned;

    public Long getLastContact() {
      return this.lastContact;
    }

    public void setLastContact(Long lastContact) {
      this.lastContact = lastContact;
    }

    public Boolean getDecomissioned() {
      return this.decomissioned;
    }

    // The NameNode reports the flag as "decommissioned".
    @JsonProperty("decommissioned")
    public void setDecomissioned(Boolean decomissioned) {
      this.decomissioned = decomissioned;
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class DecomissioningDataNodeImpl implements DecomissioningDataNode {

    private Long underReplicatedBlocks;

    private Long decommissionOnlyReplicas;

    private Long underReplicateInOpenFiles;

    public Long getUnderReplicatedBlocks() {
      return underReplicatedBlocks;
    }

    public void setUnderReplicatedBlocks(Long underReplicatedBlocks) {
      this.underReplicatedBlocks = underReplicatedBlocks;
    }

    public Long getDecommissionOnlyReplicas() {
      return decommissionOnlyReplicas;
    }

    public void setDecommissionOnlyReplicas(Long decommissionOnlyReplicas) {
      this.decommissionOnlyReplicas = decommissionOnlyReplicas;
    }

    public Long getUnderReplicateInOpenFiles() {
      return underReplicateInOpenFiles;
    }

    public void setUnderReplicateInOpenFiles(Long underReplicateInOpenFiles) {
      this.underReplicateInOpenFiles = underReplicateInOpenFiles;
    }
  }

  private final NameNodeMXBean bean;

  /**
   * Keyed by the keys of the liveNodes JSON object; parseNodeIdentifier can split such a key into
   * host and port.
   */
  private final Map<String, LiveDataNode> liveDataNodes;

  private final Map<String, DeadDataNode> deadDataNodes;

  private final Map<String, DecomissioningDataNode> decomissioningDataNodes;

  /**
   * Outer key is a status such as active or failed; the inner map's key set is the list of
   * directories in that status.
   */
  private final Map<String, Map<String, String>> nameDirStatuses;

  private final Map<String, String> journalTransactionInfo;

  private final Map<String, String> verifyECWithTopologyResult;

  /**
   * Instantiate a new NameNodeMXBean wrapper.
   *
   * @param bean the underlying NameNode MXBean from the metrics endpoint
   */
  protected NameNodeMXBeanWrapper(NameNodeMXBean bean,
                                  Map<String, LiveDataNode> liveDataNodes,
                                  Map<String, DeadDataNode> deadDataNodes,
                                  Map<String, DecomissioningDataNode> decomissioningDataNodes,
                                  Map<String, Map<String, String>> nameDirStatuses,
                                  Map<String, String> journalTransactionInfo,
                                  Map<String, String> verifyECWithTopologyResult) {
    // Only the bean is checked; create always passes non-null maps, falling back to empty ones
    // when an attribute is absent.
    Preconditions.checkNotNull(bean);

    this.bean = bean;
    this.liveDataNodes = liveDataNodes;
    this.deadDataNodes = deadDataNodes;
    this.decomissioningDataNodes = decomissioningDataNodes;
    this.nameDirStatuses = nameDirStatuses;
    this.journalTransactionInfo = journalTransactionInfo;
    this.verifyECWithTopologyResult = verifyECWithTopologyResult;
  }

  /**
   * Construct an appropriate NameNode MXBean wrapper from a JSON string.
   *
   * @param json The JSON String from the metrics endpoint.
   *
   * @return an appropriate NameNode wrapper, or null if the JSON could not be
   * parsed
   */
  public static NameNodeMXBeanWrapper create(String json) {
    Preconditions.checkNotNull(json);

    // Each call builds a fresh mapper, and create changes its naming strategy partway through, so
    // the mapper is never shared between calls.
    ObjectMapper mapper = new ObjectMapper();
    mapper.setPropertyNamingStrategy(strategy);

    try {
      // First pass: binds the top-level attributes through the custom naming strategy, leaving the
      // nested JSON as strings.
      NameNodeMXBean bean = mapper.readValue(json, NameNodeMXBeanImpl.class);
      String liveNodesString = bean.getLiveNodes();
      Map<String, LiveDataNode> liveDataNodes;
      if (liveNodesString == null) {
        liveDataNodes = Maps.newHashMap();
      } else {
        // Nested node objects use plain property names, so the strategy is cleared before binding
        // them into LiveDataNodeImpl; it stays cleared for every later parse in this call.
        mapper.setPropertyNamingStrategy(null);
        liveDataNodes =
            mapper.readValue(liveNodesString, new TypeReference<Map<String, LiveDataNodeImpl>>() {
            });
      }
      String deadNodesString = bean.getDeadNodes();
      Map<String, DeadDataNode> deadDataNodes;
      if (deadNodesString == null) {
        deadDataNodes = Maps.newHashMap();
      } else {
        mapper.setPropertyNamingStrategy(null);
        deadDataNodes =
            mapper.readValue(deadNodesString, new TypeReference<Map<String, DeadDataNodeImpl>>() {
            });
      }

      String decomissioningNodesString = bean.getDecomNodes();
      Map<String, DecomissioningDataNode> decomissioningDataNodes;
      if (decomissioningNodesString == null) {
        decomissioningDataNodes = Maps.newHashMap();
      } else {
        mapper.setPropertyNamingStrategy(null);
        decomissioningDataNodes =
            mapper.readValue(decomissioningNodesString, new TypeReference<Map<String, DecomissioningDataNodeImpl>>() {
            });
      }
      String nameDirStatusesString = bean.getNameDirStatuses();
      Map<String, Map<String, String>> nameDirStatuses;
      if (nameDirStatusesString == null) {
        nameDirStatuses = Maps.newHashMap();
      } else {
        mapper.setPropertyNamingStrategy(null);
        nameDirStatuses =
            mapper.readValue(nameDirStatusesString, new TypeReference<Map<String, Map<String, String>>>() {
            });
      }

      String journalTransactionInfoString = bean.getJournalTransactionInfo();
      Map<String, String> journalTransactionInfo;
      if (journalTransactionInfoString == null) {
        journalTransactionInfo = Maps.newHashMap();
      } else {
        // The target is a plain string map, and property naming never renames map keys, so the
        // strategy setting does not matter here.
        journalTransactionInfo =
            mapper.readValue(journalTransactionInfoString,
                new TypeReference<Map<String, String>>() {
                });
      }

      String verifyECWithTopologyResultString = bean.getVerifyECWithTopologyResult();
      Map<String, String> verifyECWithTopologyResult;
      if (verifyECWithTopologyResultString == null) {
        verifyECWithTopologyResult = Maps.newHashMap();
      } else {
        verifyECWithTopologyResult =
            mapper.readValue(verifyECWithTopologyResultString,
                new TypeReference<Map<String, String>>() {
                });
      }

      // Any exception from any of the seven parses reaches the catch below, so one malformed
      // nested string causes create to return null for the whole payload.
      return new NameNodeMXBeanWrapper(
          bean, liveDataNodes, deadDataNodes, decomissioningDataNodes,
          nameDirStatuses, journalTransactionInfo, verifyECWithTopologyResult);
    } catch (Exception e) {
      THROTTLED_LOG.warn("Failed to parse JSON: {}", json, e);
      return null;
    }
  }

  /**
   * Returns whether or not the NameNode is in safe mode.
   *
   * @return Boolean.TRUE if in safe mode, Boolean.FALSE otherwise.
   */
  public Boolean inSafeMode() {
    String safeMode = this.bean.getSafemode();
    // Absent attribute gives null; an empty string, which is NOT_IN_SAFE_MODE, gives false; any
    // other text, such as "Safe mode is ON.", gives true.
    return (safeMode == null ? null : !safeMode.equals(NameNodeMXBean.NOT_IN_SAFE_MODE));
  }

  /**
   * Returns the live nodes.
   *
   * @return the live nodes
   */
  public Map<String, LiveDataNode> getLiveDataNodes() {
    // Returns the stored map itself, so any change a caller makes is visible through this wrapper.
    return liveDataNodes;
  }

  /**
   * Returns the dead nodes.
   *
   * @return the dead nodes
   */
  public Map<String, DeadDataNode> getDeadDataNodes() {
    return deadDataNodes;
  }

  /**
   * Returns the decommissioning nodes.
   *
   * @return the decommissioning nodes
   */
  public Map<String, DecomissioningDataNode> getDecomissioningDataNodes() {
    return decomissioningDataNodes;
  }

  /**
   * Non-static inner class, so every instance is tied to an enclosing wrapper; instances are
   * created through parseNodeIdentifier.
   */
  public class HostAndPortStrings {
    public final String hostname;
    @Nullable
    public final String port;

    /**
     * {@code hostname} cannot be null.
     */
    HostAndPortStrings(String hostname, @Nullable String port) {
      Preconditions.checkNotNull(hostname);

      this.hostname = hostname;
      this.port = port;
    }

    public String toString() {
      if (this.port == null) {
        return this.hostname;
      }
      // For example, hostname "dn1" with port "50010" prints as dn1:50010; with a null port it
      // prints as just dn1.
      return String.format("%s:%s", this.hostname, this.port);
    }
  }

  public HostAndPortStrings parseNodeIdentifier(String nodeIdentifier) {
    Preconditions.checkNotNull(nodeIdentifier);

    // "dn1:50010" yields host dn1 and port 50010; "dn1" or "dn1:" gives a null port, because split
    // drops trailing empty strings; "a:b:c" keeps only a and b.
    String[] parts = nodeIdentifier.split(":");
    String host = parts[0];
    String port = null;
    if (parts.length >= 2) {
      port = parts[1];
    }
    return new HostAndPortStrings(host, port);
  }

  /**
   * Indicates whether the NameNode reports space information.
   *
   * @return true if space information is present; false otherwise
   */
  public boolean hasSpaceInformation() {
    // The free attribute is not part of this check.
    return this.bean.getTotal() != null &&
        this.bean.getUsed() != null &&
        this.bean.getNonDfsUsedSpace() != null;
  }

  /**
   * @return the total available space in the NameNode.
   */
  public Long getTotal() {
    return this.bean.getTotal();
  }

  /**
   * @return the total number of blocks in the NameNode.
   */
  public Long getTotalBlocks() {
    return this.bean.getTotalBlocks();
  }

  /**
   * @return the used space in the NameNode.
   */
  public Long getUsed() {
    return this.bean.getUsed();
  }

  /**
   * @return the non-DFS-used space in the NameNode.
   */
  public Long getNonDfsUsedSpace() {
    return this.bean.getNonDfsUsedSpace();
  }

  /**
   * @return if the upgrade has been finalized.
   */
  public Boolean isUpgradeFinalized() {
    return this.bean.isUpgradeFinalized();
  }

  /**
   * @return the rolling upgrade status.
   */
  public Object getRollingUpgradeStatus() {
    return this.bean.getRollingUpgradeStatus();
  }

  /**
   * Returns a set of names of the active image directories.
   *
   * @return the names of the active image directories
   */
  public Set<String> getActiveNameDirectories() {
    return getDirectoriesWithStatus(ACTIVE_NAME_DIRECTORIES_KEY);
  }

  /**
   * Returns a set of names of the failed image directories.
   *
   * @return the names of the failed image directories
   */
  public Set<String> getFailedNameDirectories() {
    return getDirectoriesWithStatus(FAILED_NAME_DIRECTORIES_KEY);
  }

  /**
   * Returns a set of names of the image directories matching the status
   * string.
   *
   * @return the names of the image directories that match the status string
   */
  private Set<String> getDirectoriesWithStatus(String status) {
    Set<String> dirs = Sets.newHashSet();
    // create never stores null here, but the check keeps the method from failing if the
    // constructor is called directly with a null map.
    if (this.nameDirStatuses == null) {
      return dirs;
    }

    Map<String, String> dirsWithStatus = this.nameDirStatuses.get(status);
    if (dirsWithStatus == null) {
      return dirs;
    }

    // Copies into a new set, so callers can modify the result without touching nameDirStatuses.
    dirs.addAll(dirsWithStatus.keySet());
    return dirs;
  }

  public Long getJournalTransactionLastAppliedOrWrittenTxId() {
    // "12345" yields 12345L; an absent key gives null; a non-numeric value logs a throttled
    // warning and also gives null.
    String lastAppliedOrWrittenTxIdString = journalTransactionInfo.get("LastAppliedOrWrittenTxId");
    if (lastAppliedOrWrittenTxIdString == null) {
      return null;
    }

    try {
      return Long.valueOf(lastAppliedOrWrittenTxIdString);
    } catch (NumberFormatException nfe) {
      THROTTLED_LOG.warn("Cannot convert JournalTransaction LastAppliedOrWrittenTxId value {} to a number. Exception: {}",
          lastAppliedOrWrittenTxIdString, nfe.toString());
      return null;
    }
  }

  public Long getJournalTransactionMostRecentCheckpointTxId() {
    // Same conversion as the last-applied txid, applied to the MostRecentCheckpointTxId key.
    String mostRecentCheckpointTxIdString = journalTransactionInfo.get("MostRecentCheckpointTxId");
    if (mostRecentCheckpointTxIdString == null) {
      return null;
    }

    try {
      return Long.valueOf(mostRecentCheckpointTxIdString);
    } catch (NumberFormatException nfe) {
      THROTTLED_LOG.warn("Cannot convert JournalTransaction MostRecentCheckpointTxId value {} to a number. Exception: {}",
          mostRecentCheckpointTxIdString, nfe.toString());
      return null;
    }
  }

  public HdfsEcWithTopologyResult getVerifyECWithTopologyResult() {
    // With no isSupported key there is no result at all; the message alone never produces one, and
    // it may be null when the flag is present.
    Boolean ispolicySupported = getECPolicyWithTopologyIsSupported();
    if (ispolicySupported == null) {
      return null;
    }
    return new HdfsEcWithTopologyResult(ispolicySupported, getECPolicyWithTopologyResultMessage());
  }

  private Boolean getECPolicyWithTopologyIsSupported() {
    String isSupported = verifyECWithTopologyResult.get("isSupported");
    if (isSupported == null) {
      return null;
    }
    // parseBoolean gives true only for "true", ignoring case, so "yes" or "1" become false rather
    // than null.
    return Boolean.parseBoolean(isSupported);
  }

  private String getECPolicyWithTopologyResultMessage() {
    String resultMessage = verifyECWithTopologyResult.get("resultMessage");
    if (resultMessage == null) {
      return null;
    }
    return resultMessage;
  }
}
