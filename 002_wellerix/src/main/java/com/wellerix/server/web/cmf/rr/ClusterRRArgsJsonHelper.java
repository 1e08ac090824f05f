package com.wellerix.server.web.cmf.rr;

import com.wellerix.cmf.cluster.RollingRestartClusterCmdArgs;
import com.wellerix.cmf.command.CommandHelpers;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Builds the JSON the rolling restart page binds to, and turns the JSON it posts back into command
 * arguments.
 */
public class ClusterRRArgsJsonHelper {
  
  /**
   * Simple POJO that serves to convert one service object to JSON
   */
  public static class ServiceJson {
    
    public ServiceJson() {
      
    }
    
    /**
     * caveatMessage is null when the service has no rolling restart, and the page shows a warning
     * only when it is non-null.
     */
    public ServiceJson(String displayName, Long id, String caveatMessage) {
      this.displayName = displayName;
      this.id = id;
      this.caveatMessage = caveatMessage;
    }
    
    public void setDisplayName(String displayName) {
      this.displayName = displayName;
    }

    public void setId(Long id) {
      this.id = id;
    }

    public String getDisplayName() {
      return displayName;
    }

    public Long getId() {
      return id;
    }
    
    public String getCaveatMessage() {
      return caveatMessage;
    }

    public void setCaveatMessage(String caveatMessage) {
      this.caveatMessage = caveatMessage;
    }

    private String displayName;
    private Long id;
    private String caveatMessage;
  }
  
  /**
   * Intermediate JSON representation of a RollingRestartClusterCmdArgs, which
   * also holds the services split by whether they support rolling restart, and
   * whether rolling restart is available for the cluster.
   */
  public static class ClusterRRArgsJson {
    
    /**
     * The page binds form controls straight to this object's fields, so their names appear in the
     * client bindings.
     */
    private RollingRestartClusterCmdArgs clusterRRArgs;    
    private List<ServiceJson> rrServices;
    private List<ServiceJson> nonRRServices;
    private boolean rollingRestartAvailable;
    
    public ClusterRRArgsJson() {
      
    }
    
    public ClusterRRArgsJson(RollingRestartClusterCmdArgs clusterRRArgs,
        boolean rrAvailable, List<ServiceJson> rrServices,
        List<ServiceJson> nonRRServices) {
      this.clusterRRArgs = clusterRRArgs;
      this.rollingRestartAvailable = rrAvailable;
      this.rrServices = rrServices;
      this.nonRRServices = nonRRServices;
    }
    
    public RollingRestartClusterCmdArgs getClusterRRArgs() {
      return clusterRRArgs;
    }
    
    public void setClusterRRArgs(RollingRestartClusterCmdArgs clusterRRArgs) {
      this.clusterRRArgs = clusterRRArgs;
    }
    
    public void setRollingRestartAvailable(boolean available) {
      this.rollingRestartAvailable = available;
    }
    
    public boolean isRollingRestartAvailable() {
      return rollingRestartAvailable;
    }

    public List<ServiceJson> getRrServices() {
      return rrServices;
    }

    public void setRrServices(List<ServiceJson> rrServices) {
      this.rrServices = rrServices;
    }

    public List<ServiceJson> getNonRRServices() {
      return nonRRServices;
    }

    public void setNonRRServices(List<ServiceJson> nonRRServices) {
      this.nonRRServices = nonRRServices;
    }
  
  }

  /**
   * Convert a RollingRestartClusterCmdArgs to a JSON string, for use in rendering it in the
   * web pages.
   * 
   * @param cmfEM entity manager used to look up the target services
   * @param shr registry of service handlers
   * @param cluster the cluster being restarted
   * @param clusterArgs the rolling restart arguments
   * @return the arguments as a JSON string
   */
  public static String getJsonForClusterRRArgs(
      CmfEntityManager cmfEM, ServiceHandlerRegistry shr, DbCluster cluster,
      RollingRestartClusterCmdArgs clusterArgs) {
    List<ServiceJson> jsonArgsRR = Lists.newArrayList();
    List<ServiceJson> jsonArgsNonRR = Lists.newArrayList();

    for (Long sId : clusterArgs.getTargetServices()) {
      DbService s = cmfEM.findService(sId);
      ServiceHandler sh = shr.get(s);
      
      // A service counts as rolling-restart capable only when its handler defines a
      // ROLLING_RESTART command; every other target service goes to the non-rolling list.
      boolean rollingRestart = (sh.getServiceCommand(CommandPurpose.ROLLING_RESTART) != null);

      String caveatMessage = null;
      if (rollingRestart) {
        // The caveat is looked up only for rolling-restart capable services, so services in the
        // non-rolling list always carry a null caveat.
        caveatMessage = sh.getRollingRestartProvider().getCaveatMessage(s, clusterArgs.getRolesToInclude().toRoleTypes(sh));
      }

      ServiceJson serviceJson = new ServiceJson(s.getDisplayName(), s.getId(), caveatMessage);

      // Each target service lands in exactly one of the two lists, so the page can show rolling
      // and basic restart groups without overlap.
      List<ServiceJson> listToAdd = rollingRestart ? jsonArgsRR : jsonArgsNonRR;
      listToAdd.add(serviceJson);
    }
    
    // Availability is worked out for the whole cluster, apart from the per-service split, so a
    // cluster can report rolling restart unavailable while the rolling list is non-empty.
    boolean rrAvailable =
        CommandHelpers.isClusterCommandAvailable(CommandPurpose.ROLLING_RESTART, cluster, shr);
    ClusterRRArgsJson ret = new ClusterRRArgsJson(clusterArgs, rrAvailable, jsonArgsRR, jsonArgsNonRR);
    
    // The true flag is passed through to JsonUtil along with the wrapper, so the page receives the
    // args together with both service lists and the availability flag.
    return JsonUtil.valueAsString(ret, true);
  }

  /**
   * Convert a JSON command parameter string to an actual RollingRestartClusterCmdArgs object,
   * with its target services set to the given services.
   * 
   * @param cmfEM entity manager
   * @param jsonArgs the JSON arguments
   * @param servicesToInclude the list of services to include in this restart
   * @return the rolling restart arguments
   */
  public static RollingRestartClusterCmdArgs getClusterRRArgsFromJson(
      CmfEntityManager cmfEM,
      String jsonArgs,
      List<Long> servicesToInclude) {

    // Convert to the intermediate structure, but discard all the other stuff
    ClusterRRArgsJson args = JsonUtil.valueFromString(new TypeReference<ClusterRRArgsJson>() {}, jsonArgs);

    // Only the embedded args survive the round trip; the service lists and the availability flag
    // the page sent back are dropped here.
    RollingRestartClusterCmdArgs clusterRRArgs = args.getClusterRRArgs();
    // The target services come from the caller's list rather than from the posted JSON; duplicates
    // in that list collapse in the set.
    clusterRRArgs.setTargetServices(Sets.newHashSet(servicesToInclude));

    return clusterRRArgs;
  }  
  
}
