package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceConnectorType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Interface for the HDFS service connector.
 */
public interface DfsConnector extends ServiceConnector {

  /**
   * Key used to look up this connector for an HDFS service.
   */
  public static final ServiceConnectorType<DfsConnector> TYPE =
      ServiceConnectorType.create(DfsConnector.class);

  public String getFederatedClusterID();

  public String getDefaultFS();

  public boolean isSslEnabled();

  /**
   * Whether the service runs more than one nameservice.
   */
  public boolean isFederation();

  public boolean isHA();

  public Set<String> getNameservices();

  /**
   * True when either HA or federation is enabled.
   */
  public boolean isHAOrFederation();

  public boolean isSecureWebUI();

  public String getHttpAuthSignatureSecret();

  public String getHttpAuthCookieDomain();

  public String getDirectoryLocation(String directory);

  /**
   * Null when no nameservice corresponds to the given directory.
   */
  @Nullable
  public String getNameserviceNameForDirectory(String directory);

  /**
   * Return <tt>true</tt> if HDFS is configured to support short circuit read;
   * otherwise <tt>false</tt>.
   */
  public boolean supportsShortCircuitRead();

  /**
   * Return a <tt>list</tt> of the available file systems in this service. These
   * entries can be nameservices (e.g. "ns1"), or the default file system
   * (i.e. "fs.defaultFS").
   */
  public List<String> getAllAvailableFs();

  /**
   * Return <tt>DfsWebInterface</tt> objects for all available HDFS web
   * interfaces (e.g. all namenode web interfaces, journalnode web interfaces,
   * etc.).
   *
   * @return A list of all available web interfaces.
   */
  public List<DfsWebInterface> getAvailableWebInterfaces();

  /**
   * Return a DbRole that can be used to perform file system operations
   * such as df and du.
   *
   * @return a DbRole
   */
  public DbRole getRoleForStorageOperations();

  /**
   * Get a list of environment variables that must be set for proper
   * execution of scripts in the given hdfs.
   *
   * @return a map of environment variable names to inject to their values
   */
  public Map<String, String> getEnvironmentForStorageOperations();
}
