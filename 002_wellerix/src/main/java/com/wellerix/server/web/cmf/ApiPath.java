/*
 * Builds REST API URL paths for a chosen API version as a chain of small path objects. Each object
 * keeps its parent and computes prefix() by appending its own segment to the parent's prefix, so
 * the string is assembled only when prefix() is called, from the version root down. Cluster,
 * service, role, role config group and account names, and host ids, are percent-encoded by
 * encodeURIComponent before they are joined. A service without a cluster is routed under the /cm
 * branch instead of /clusters.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.google.common.annotations.VisibleForTesting;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ApiPath
  extends AbstractApiPath<ApiPath>
{
  /**
   * Version segment such as "v16". The constructor is private, so only the static factories below
   * set it.
   */
  private final String version;
  
  private ApiPath(String version)
  {
    this.version = version;
  }
  
  public static ApiPath forV16()
  {
    return new ApiPath("v16");
  }
  
  public static ApiPath forV15()
  {
    return new ApiPath("v15");
  }
  
  public static ApiPath forV31()
  {
    return new ApiPath("v31");
  }
  
  public static ApiPath forV8()
  {
    return new ApiPath("v8");
  }
  
  public static ApiPath forV7()
  {
    return new ApiPath("v7");
  }
  
  public static ApiPath forV6()
  {
    return new ApiPath("v6");
  }
  
  public ApiClusterPath forCluster(DbCluster cluster)
  {
    return new ApiClusterPath(this, cluster);
  }
  
  public AbstractApiServicePath forService(DbService service)
  {
    // A service with no cluster belongs to the /cm tree; for example, under v16 a management
    // service maps to /api/v16/cm/service rather than to a cluster path.
    if (service.getCluster() == null) {
      return forCm(service).forService();
    }
    return new ApiClusterPath(this, service.getCluster()).forService(service);
  }
  
  public ApiRolePath forRole(DbRole role)
  {
    // Role paths follow the service's routing, so a role of a cluster-less service also ends up
    // under /cm.
    return forService(role.getService()).forRole(role);
  }
  
  public ApiRoleConfigGroupPath forRoleConfigGroup(DbRoleConfigGroup roleConfigGroup)
  {
    return forService(roleConfigGroup.getService()).forRoleConfigGroup(roleConfigGroup);
  }
  
  public ApiHostPath forHost(DbHost host)
  {
    return new ApiHostPath(this, host);
  }
  
  public ApiExternalAccountPath forExternalAccount(DbExternalAccount account)
  {
    return new ApiExternalAccountPath(this, account);
  }
  
  public ApiCmPath forCm(DbService service)
  {
    return new ApiCmPath(this, service);
  }
  
  public ApiCmPath forCm()
  {
    // With a null service, calling forService() on the result produces the /cm/service path.
    return new ApiCmPath(this, null);
  }
  
  public ApiTimeseriesPath forTimeseries()
  {
    return new ApiTimeseriesPath(this);
  }
  
  String prefix()
  {
    return "/api/" + version;
  }
  
  public static class ApiCmPath
    extends AbstractApiPath<ApiCmPath>
  {
    private final ApiPath parent;
    private final DbService service;
    
    private ApiCmPath(ApiPath parent, DbService service)
    {
      this.parent = parent;
      this.service = service;
    }
    
    public ApiSimpleEndPoint forAllHosts()
    {
      return new ApiSimpleEndPoint(this, "/allHosts");
    }
    
    public ApiCmServicePath forService()
    {
      return new ApiCmServicePath(this, service);
    }
    
    String prefix()
    {
      return parent.prefix() + "/cm";
    }
  }
  
  public static class ApiClusterPath
    extends AbstractApiPath<ApiClusterPath>
  {
    private final ApiPath parent;
    private final DbCluster cluster;
    
    private ApiClusterPath(ApiPath parent, DbCluster cluster)
    {
      this.parent = parent;
      this.cluster = cluster;
    }
    
    public ApiSimpleEndPoint forAllServices()
    {
      return new ApiSimpleEndPoint(this, "/services");
    }
    
    public ApiServicePath forService(DbService service)
    {
      return new ApiServicePath(this, service);
    }
    
    String prefix()
    {
      // Example: under v16, a cluster named "my cluster" gives /api/v16/clusters/my%20cluster.
      return parent.prefix() + "/clusters/" + ApiPath.encodeURIComponent(cluster.getName());
    }
  }
  
  public static class ApiHostPath
    extends AbstractApiPath<ApiHostPath>
  {
    private final ApiPath parent;
    private final DbHost host;
    
    private ApiHostPath(ApiPath parent, DbHost host)
    {
      this.parent = parent;
      this.host = host;
    }
    
    String prefix()
    {
      // Hosts are addressed by host id, not by name.
      return parent.prefix() + "/hosts/" + ApiPath.encodeURIComponent(host.getHostId());
    }
  }
  
  public static class ApiExternalAccountPath
    extends AbstractApiPath<ApiExternalAccountPath>
  {
    private final ApiPath parent;
    private final DbExternalAccount account;
    
    private ApiExternalAccountPath(ApiPath parent, DbExternalAccount account)
    {
      this.parent = parent;
      this.account = account;
    }
    
    String prefix()
    {
      return parent.prefix() + "/externalAccounts/account/" + ApiPath.encodeURIComponent(account.getName());
    }
  }
  
  /**
   * Shared by cluster services and /cm services, so role and role config group paths can hang off
   * either kind of parent.
   */
  public static abstract class AbstractApiServicePath
    extends AbstractApiPath<AbstractApiServicePath>
  {
    public ApiRoleConfigGroupPath forRoleConfigGroup(DbRoleConfigGroup roleConfigGroup)
    {
      return new ApiRoleConfigGroupPath(this, roleConfigGroup);
    }
    
    public ApiRolePath forRole(DbRole role)
    {
      return new ApiRolePath(this, role);
    }
  }
  
  public static class ApiServicePath
    extends ApiPath.AbstractApiServicePath
  {
    private final ApiPath.ApiClusterPath parent;
    private final DbService service;
    
    private ApiServicePath(ApiPath.ApiClusterPath parent, DbService service)
    {
      this.parent = parent;
      this.service = service;
    }
    
    String prefix()
    {
      return parent.prefix() + "/services/" + ApiPath.encodeURIComponent(service.getName());
    }
  }
  
  public static class ApiCmServicePath
    extends ApiPath.AbstractApiServicePath
  {
    private final ApiPath.ApiCmPath parent;
    private final DbService service;
    
    private ApiCmServicePath(ApiPath.ApiCmPath parent, DbService service)
    {
      this.parent = parent;
      this.service = service;
    }
    
    String prefix()
    {
      // Null and MGMT services both map to the fixed /service segment, AUTH maps to /authService,
      // and any other type maps to its encoded name directly under /cm.
      if ((service == null) || (service.getServiceType().equals("MGMT"))) {
        return parent.prefix() + "/service";
      }
      if (service.getServiceType().equals("AUTH")) {
        return parent.prefix() + "/authService";
      }
      return parent.prefix() + "/" + ApiPath.encodeURIComponent(service.getName());
    }
  }
  
  public static class ApiRoleConfigGroupPath
    extends AbstractApiPath<ApiRoleConfigGroupPath>
  {
    private final ApiPath.AbstractApiServicePath parent;
    private final DbRoleConfigGroup roleConfigGroup;
    
    private ApiRoleConfigGroupPath(ApiPath.AbstractApiServicePath parent, DbRoleConfigGroup roleConfigGroup)
    {
      this.parent = parent;
      this.roleConfigGroup = roleConfigGroup;
    }
    
    String prefix()
    {
      return parent.prefix() + "/roleConfigGroups/" + ApiPath.encodeURIComponent(roleConfigGroup.getName());
    }
  }
  
  public static class ApiRolePath
    extends AbstractApiPath<ApiRolePath>
  {
    private final ApiPath.AbstractApiServicePath parent;
    private final DbRole role;
    
    private ApiRolePath(ApiPath.AbstractApiServicePath parent, DbRole role)
    {
      this.parent = parent;
      this.role = role;
    }
    
    String prefix()
    {
      // Example chain: forV16().forCluster(c).forService(s).forRole(r) with names "c1", "hdfs" and
      // "dn 1" yields /api/v16/clusters/c1/services/hdfs/roles/dn%201.
      return parent.prefix() + "/roles/" + ApiPath.encodeURIComponent(role.getName());
    }
  }
  
  public static class ApiTimeseriesPath
    extends AbstractApiPath<ApiTimeseriesPath>
  {
    private final ApiPath parent;
    
    private ApiTimeseriesPath(ApiPath parent)
    {
      this.parent = parent;
    }
    
    String prefix()
    {
      return parent.prefix() + "/timeseries";
    }
  }
  
  /**
   * Appends a fixed suffix verbatim, without encoding, so callers pass a leading slash, as in
   * "/allHosts" and "/services".
   */
  public static class ApiSimpleEndPoint
    extends AbstractApiPath<ApiSimpleEndPoint>
  {
    private final String simplePrefix;
    private final AbstractApiPath<?> parent;
    
    public ApiSimpleEndPoint(AbstractApiPath<?> parent, String simplePrefix)
    {
      this.parent = parent;
      this.simplePrefix = simplePrefix;
    }
    
    String prefix()
    {
      return parent.prefix() + simplePrefix;
    }
  }
  
  @VisibleForTesting
  static String encodeURIComponent(String component)
  {
    try
    {
      // URLEncoder does form encoding, so these replacements convert its output to URI component
      // style: spaces become %20 instead of +, and ! ' ( ) ~ stay literal. A literal + in the
      // input is already %2B at this point, so only spaces are rewritten. Example: "a b(1)"
      // encodes to "a+b%281%29" and ends as "a%20b(1)".
      return URLEncoder.encode(component, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
    }
    catch (UnsupportedEncodingException e) {}
    // UTF-8 is always supported by the Java platform, so in practice this fallback to the
    // unencoded text is not reached.
    return component;
  }
}
