/*
 * Builds the Ozone Manager address configs from the Ozone Manager hosts found by
 * omHostNamesEvaluator, sorted by host name. With one host it joins that host and the Ozone
 * Manager RPC port as "host:port" under ozone.om.address. With no hosts it returns null. With
 * several hosts it reads the service id and gives each host a node id from om1 upward in sorted
 * order. It then emits the service id, one address per node and a node list keyed by the service
 * id.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.csd.components.FirstPartyCsdServiceTypes;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Emits the Ozone Manager address configs: a single host:port address, or the
 * service id, per-node addresses and node list for an HA deployment.
 */
public class OzoneOMAddressEvaluator extends AbstractGenericConfigEvaluator {

  protected OzoneOMAddressEvaluator() {
    super(null, null);
  }

  /**
   * Service-level locator; the HA branch reads the service id through it, while the RPC port is
   * read through the role-level locator below.
   */
  private static final ConfigLocator ozoneConfigLocator =
      ConfigLocator.getConfigLocator("OZONE", null);
  private static final ConfigLocator ozoneOMConfigLocator =
      ConfigLocator.getConfigLocator("OZONE", "OZONE_MANAGER");

  private static final CsdHostNameEvaluator omHostNamesEvaluator =
      new CsdHostNameEvaluator("OZONE", "OZONE_MANAGER", true);

  /**
   * Compares the evaluated host name strings lexicographically, so "host10" sorts before "host2";
   * this order fixes which host becomes om1, om2 and so on.
   */
  private static final Comparator<EvaluatedConfig> ORDER_BY_HOSTNAME =
      new Comparator<EvaluatedConfig>() {
        @Override
        public int compare(EvaluatedConfig r1, EvaluatedConfig r2) {
          return r1.getValue().compareTo(r2.getValue());
        }
      };

  private static final String OZONE_OM_NODES_KEY_SUFFIX = "ozone.om.nodes.";

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    ServiceDataProvider sdp = context.getSdp();
    DbService service = context.getService();
    DbRole role = context.getRole();
    // The host list is evaluated once up front; its size picks the branch, and in the HA branch
    // each entry feeds one node.
    List<EvaluatedConfig> omHostAddressEvaluatedConfigs =
        omHostNamesEvaluator.evaluateConfig(sdp, service, role, null, null);

    //sort the configs by hostname
    omHostAddressEvaluatedConfigs.sort(ORDER_BY_HOSTNAME);

    DynamicParamSpecEvaluator<Integer> omRpcPortEvaluator =
        new DynamicParamSpecEvaluator<Integer>(ozoneOMConfigLocator,
            FirstPartyCsdServiceTypes.RoleTypes.OZONE_OM_RPC_PORT);

    int numOfOMHosts = omHostAddressEvaluatedConfigs.size();
    // For a single host the CombinedEvaluator calls omHostNamesEvaluator again instead of using
    // the sorted list, which is fine because there is only one host name.
    if(numOfOMHosts == 1){
      CombinedEvaluator omHostPortEvaluator =
          CombinedEvaluator.builder()
              .versionToPropertyName(
                  ReleaseRangeMap.of(Constants.SUPPORTED_CDH_RANGE, "ozone.om.address"))
              .evaluators(omHostNamesEvaluator, omRpcPortEvaluator)
              .joiner(Joiner.on(":"))
              .required(true).build();

      return omHostPortEvaluator.evaluateConfig(context);

    } else if(numOfOMHosts == 0){
      // The result here is null rather than an empty list, so callers must check for null.
      return null;
    } else { // its an HA deployment
      List<EvaluatedConfig> omHAConfigs = new ArrayList<>(numOfOMHosts);

      //add ozone.om.service.ids = omServiceID
      DynamicParamSpecEvaluator<String> omServiceIDEvaluator =
          new DynamicParamSpecEvaluator<String>
                  (ozoneConfigLocator,
                      FirstPartyCsdServiceTypes.RoleTypes.OZONE_SERVICE_ID);

      // Only the first evaluated value is used; if the evaluator returns an empty list, List.get
      // throws IndexOutOfBoundsException.
      EvaluatedConfig omServiceIdEvaluatedConfig =
          omServiceIDEvaluator.
              evaluateConfig(context).get(0);

      String omServiceID = omServiceIdEvaluatedConfig.getValue();
      omHAConfigs.add(new EvaluatedConfig("ozone.om.service.ids", omServiceID));

      GenericConfigEvaluator[] omNodeIDEvaluators =
          new GenericConfigEvaluator[omHostAddressEvaluatedConfigs.size()];
      // Node ids are 1-based, so each evaluator is stored at omNodeIndex-1.
      int omNodeIndex = 1;
      for(Iterator<EvaluatedConfig> it =
          omHostAddressEvaluatedConfigs.iterator(); it.hasNext();){
        EvaluatedConfig omHostAddress = it.next(); //hostname is already evaluated
        String nodeID = "om"+omNodeIndex;
        final String omAddressKey =
            "ozone.om.address." + omServiceID + "." + nodeID;

        // Each pass of the loop declares a new nodeID, so every lambda keeps its own id, such as
        // "om2", rather than the last one.
        GenericConfigEvaluator omNodeIDEvaluator =
            (ConfigEvaluationContext c) ->
                Arrays.asList(
                    new EvaluatedConfig("ozone.om.node.id", nodeID));

        omNodeIDEvaluators[omNodeIndex-1] = omNodeIDEvaluator;

        // Wraps the single host that was already evaluated, so the combined evaluator joins just
        // this host with the port instead of re-evaluating every host.
        GenericConfigEvaluator omHostAddressPseudoEvaluator =
            (ConfigEvaluationContext c) -> Arrays.asList(omHostAddress);

        CombinedEvaluator omHostPortEvaluator =
            CombinedEvaluator.builder()
                .versionToPropertyName(
                    ReleaseRangeMap.of(Constants.SUPPORTED_CDH_RANGE, omAddressKey))
                .evaluators(omHostAddressPseudoEvaluator, omRpcPortEvaluator)
                .joiner(Joiner.on(":"))
                .required(true).build();
        //omAddress for each nodeId
        omHAConfigs.addAll(omHostPortEvaluator.evaluateConfig(context));
        omNodeIndex++;
      }

      // Example: with service id "svc" and three hosts, the key is ozone.om.nodes.svc and the node
      // evaluators supply om1, om2 and om3, joined with COMMA_JOINER.
      String omNodesConfigKey = OZONE_OM_NODES_KEY_SUFFIX + omServiceID;
      CombinedEvaluator omNodesEvaluator =
          CombinedEvaluator.builder()
              .versionToPropertyName(
                  ReleaseRangeMap.of(Constants.SUPPORTED_CDH_RANGE, omNodesConfigKey))
              .evaluators(omNodeIDEvaluators)
              .joiner(OzoneConfigFileDefinitions.COMMA_JOINER)
              .build();

      omHAConfigs.addAll(omNodesEvaluator.evaluateConfig(context));

      return omHAConfigs;
    }

  }

}
