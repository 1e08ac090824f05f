package com.wellerix.cmf.model;

import com.wellerix.cmf.version.CdhReleases;

public class Enums
{
  public static enum CommandState
  {
    UNKNOWN, 
    STARTED, 
    FINISHED, 
    CANCELLED, 
    DELETED;
    
    private CommandState() {}
  }
  
  public static enum CommandScope { UNKNOWN, 
    GLOBAL, 
    CLUSTER, 
    SERVICE, 
    ROLE, 
    HOST;
    
    private CommandScope() {}
  }
  
  public static enum AuditType
  {
    UNKNOWN, 
    
    SERVICE, 
    ROLE, 
    HOST, 
    
    CONFIG_REVISION, 
    
    COMMAND_GLOBAL, 
    COMMAND_SERVICE, 
    COMMAND_ROLE, 
    COMMAND_HOST, 
    
    USER, 
    API, 
    SETTINGS, 
    
    CLIENT_CONFIG, 
    CLUSTER, 
    
    AUTHENTICATION, 
    LICENSE, 
    HOST_TEMPLATE, 
    COMMAND_SCHEDULE, 
    PARCEL_GLOBAL, 
    PARCEL_CLUSTER, 
    EXTERNAL_ACCOUNT;
    
    private AuditType() {}
  }
  
  public static enum ConfigScope { UNKNOWN, 
    SERVICE, 
    ROLE_TYPE, 
    ROLE, 
    HOST, 
    CONFIG_CONTAINER, 
    ROLE_CONFIG_GROUP, 
    CLUSTER, 
    EXTERNAL_ACCOUNT;
    
    private ConfigScope() {}
  }
  
  /**
   * Only CDH3 and CDH4 carry a real major version; UNKNOWN, MIXED, SUSPECT and NONE all report 0,
   * so getVersion alone cannot tell them apart.
   */
  public static enum HostCDHVersion { UNKNOWN(0L), 
    CDH3(3L), 
    CDH4(4L), 
    CDH5(5L), 
    CDH6(6L), 
    CDH7(7L), 
    

    MIXED(0L), SUSPECT(0L), 
    

    NONE(0L);
    
    private final long version;
    private HostCDHVersion(long version) { this.version = version; }
    public long getVersion() {
      return this.version;
    }

    /** Whether this is one CDH major version (not unknown, mixed, suspect or none). */
    public boolean isSupported() {
      return this.version > 0;
    }

    /** The version of a CDH major version; UNKNOWN for a major version that has none. */
    public static HostCDHVersion fromMajorVersion(long major) {
      for (HostCDHVersion v : values()) {
        if (v.isSupported() && v.version == major) {
          return v;
        }
      }
      return UNKNOWN;
    }

    /** The version of the oldest CDH release the server supports. */
    public static HostCDHVersion oldestSupportedVersion() {
      return fromMajorVersion(CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE.major());
    }
  }
  
  /**
   * Plain constants with no extra state, unlike the enums above.
   */
  public static enum ConfigContainerType {
    ALL_HOSTS, 
    SCM 
  }

  /**
   * The kinds of operations that leave diagnostics events behind.
   */
  public static enum DiagnosticsEventType {
    PARCEL_DOWNLOAD,
    PARCEL_DISTRIBUTE,
    PARCEL_UNDISTRIBUTE,
    PARCEL_ACTIVATE,
    PARCEL_DEACTIVATE,
    PARCEL_DELETE,
    CDH_UPGRADE,
    CDH_VERSION_CHANGE,
    CM_DATA_UPGRADE,
    CM_AGENT_INSTALL,
    CM_AGENT_GROUP_INSTALL
  }

  /**
   * The step of an operation that a diagnostics event records.
   */
  public static enum DiagnosticsEventPhase {
    UNKNOWN,
    START,
    RETRY,
    SUCCESS,
    FAILURE,
    ABORTED
  }

  /**
   * Who last set a config: NONE for a user or a plain update, AUTO_CONFIG for the automatic
   * configuration of new services and roles.
   */
  public static enum ConfigUpdateContext {
    NONE,
    AUTO_CONFIG
  }

  /**
   * The kind of a message shown with the result of a command.
   */
  public static enum MessageType {
    ACTION,
    WARNING,
    ERROR
  }

  /**
   * The kinds of licence that the audit of a licence change records.
   */
  public static enum LicenseType {
    FREE,
    TRIAL,
    ENTERPRISE
  }
}
