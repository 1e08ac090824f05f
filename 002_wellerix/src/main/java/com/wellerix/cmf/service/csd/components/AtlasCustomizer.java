/*
 * Customizes services whose descriptor name is ATLAS. It adds a command that creates HBase tables,
 * imports SDX data through SimpleSdxImporter, and exports an SDX endpoint built by the inner
 * AtlasSdxExporter. The exporter first collects the service's parameter configs. Then, for each
 * ATLAS_SERVER role, it builds an http or https URI from that role's SSL flag, host name and port,
 * and evaluates the Kafka ZooKeeper quorum. After the loop it evaluates the Kafka security
 * protocol and broker list at service level. Config evaluation errors are rethrown unchecked, and
 * the export fails when no ATLAS_SERVER role set the ZooKeeper config.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.api.model.ApiEndPoint;
import com.wellerix.api.model.ApiEndPointHost;
import com.wellerix.api.model.ApiMapEntry;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.atlas.AtlasCreateHBaseTablesCommand;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.KafkaBrokerListParamSpecEvaluator;
import com.wellerix.cmf.service.config.KafkaBrokerSecurityProtocolEvaluator;
import com.wellerix.cmf.service.config.KafkaEvaluators;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.sdx.AbstractSdxExporter;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.cmf.service.sdx.SimpleSdxImporter;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class AtlasCustomizer extends ServiceCustomizer {

  @Override
  public boolean supports(ServiceDescriptor descriptor) {
    // Exact, case-sensitive match on the descriptor name.
    return "ATLAS"
        .equals(descriptor.getName());
  }

  @Override
  public SdxExporter getSdxExporter(ServiceDataProvider sdp,
                                    ServiceDescriptor descriptor) {
    return new AtlasSdxExporter(sdp);
  }

  @Override
  public SdxImporter getSdxImporter(ServiceDataProvider sdp,
                                    ServiceDescriptor descriptor) {
    return new SimpleSdxImporter(sdp, true);
  }

  @Override
  public void addServiceCmds(ServiceDescriptor descriptor,
                             DynamicServiceHandler sh,
                             ServiceDataProvider sdp) {
    sh.addServiceCommands(new AtlasCreateHBaseTablesCommand(sdp));
  }

  /**
   * SDX exporter for Atlas.
   */
  class AtlasSdxExporter extends AbstractSdxExporter {

    public AtlasSdxExporter(final ServiceDataProvider sdp) {
      super(sdp);
    }

    @Override
    public ApiEndPoint getEndPoint(CmfEntityManager cmfEM, DbService service) {
      ApiEndPoint endPoint = new ApiEndPoint();
      endPoint.setName(service.getName());
      endPoint.setServiceType(service.getServiceType());
      endPoint.setVersion(service.getServiceVersion().toString());

      ImmutableList.Builder<ApiEndPointHost> uris = ImmutableList.builder();
      ImmutableList.Builder<ApiMapEntry> serviceConfigs = ImmutableList.builder();

      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      ServiceHandler sh = shr.get(service);

      ConfigEvaluator zkEval = KafkaEvaluators.getKafkaZkQuorumEval("atlas.kafka.zookeeper.connect");
      // Stays null unless at least one ATLAS_SERVER role exists; each role overwrites it, so the
      // value from the last role is the one exported.
      EvaluatedConfig zkConfig = null;

      try {
        serviceConfigs.addAll(getConfigsForServiceParams(service));

        // Construct endpoints from the service roles.
        for (DbRole role : service.getRolesWithType("ATLAS_SERVER")) {
          ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, role);
          RoleHandler rh = sh.getRoleHandler(role.getRoleType());
          String uriProtocol;
          Long atlasServerPort;

          // The SSL flag and the port are both read per role, so each server reports its own
          // port number.
          if (rh.getConfigSpec().getParam(
              FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_SSL_ENABLED).extract(role)) {
            uriProtocol = "https";
            // Looked up by template name, so the extracted value is cast to Long.
            atlasServerPort = (Long) rh.getConfigSpec()
                .getParam(FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_HTTPS_PORT.getTemplateName())
                .extract(role);
          } else {
            uriProtocol = "http";
            atlasServerPort = (Long) rh.getConfigSpec()
                .getParam(FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_HTTP_PORT.getTemplateName())
                .extract(role);
          }

          String atlasServerURL = String.format("%s://%s:%d/", uriProtocol, role.getHost().getName(), atlasServerPort);

          ApiEndPointHost endPointHost = new ApiEndPointHost();
          endPointHost.setUri(atlasServerURL);
          endPointHost.setType(role.getRoleType());
          // All three settings are attached whichever of them built the URI.
          endPointHost.setEndPointConfigs(
              getRoleConfigs(role, ImmutableList.of(
                  FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_HTTP_PORT.getTemplateName(),
                  FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_HTTPS_PORT.getTemplateName(),
                  FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_SSL_ENABLED.getTemplateName())));
          uris.add(endPointHost);


          List<EvaluatedConfig> zkConfigs = zkEval.evaluateConfig(ctx);
          // Each role must yield exactly one ZooKeeper config; any other count throws
          // IllegalArgumentException.
          Preconditions.checkArgument(zkConfigs.size() == 1);
          zkConfig = zkConfigs.get(0);

          // Runs once per role, so with several ATLAS_SERVER roles the Kerberos-enabled entry is
          // added once for each.
          serviceConfigs.addAll(getServiceConfigs(service,
              ImmutableList.of(
                  FirstPartyCsdServiceTypes.RoleTypes.ATLAS_SERVER_KERBEROS_ENABLED.getTemplateName())));
        }

        // Service-level context with a null third argument, unlike the per-role contexts built in
        // the loop.
        ConfigEvaluationContext ctx = ConfigEvaluationContext.of(sdp, service, null);

        ConfigEvaluator eval = new KafkaBrokerSecurityProtocolEvaluator("unused");
        List<EvaluatedConfig> kafkaMode = eval.evaluateConfig(ctx);
        // Only the first evaluated value is used; an empty result would throw
        // IndexOutOfBoundsException here.
        serviceConfigs.add(new ApiMapEntry("atlas.kafka.security.protocol", kafkaMode.get(0).getValue()));

        eval = new KafkaBrokerListParamSpecEvaluator("unused", ParamSpecId.of(
          "kafka_service"));
        List<EvaluatedConfig> kafkaBrokerList = eval.evaluateConfig(ctx);
        // Exactly one broker list is required; any other count throws IllegalArgumentException.
        Preconditions.checkArgument(kafkaBrokerList.size() == 1);
        serviceConfigs.add(new ApiMapEntry("atlas.kafka.bootstrap.servers", kafkaBrokerList.get(0).getValue()));

      } catch (ConfigGenException | ParamParseException e) {
        // Checked config errors are wrapped because getEndPoint declares no checked exceptions.
        throw new RuntimeException(e);
      }

      // Throws NullPointerException with this message when the service had no ATLAS_SERVER role.
      Preconditions.checkNotNull(zkConfig, "unable to get ZooKeeper config.");
      // Added last, under the evaluator's own config name.
      serviceConfigs.add(new ApiMapEntry(zkConfig.getName(), zkConfig.getValue()));

      endPoint.setServiceConfigs(serviceConfigs.build());
      endPoint.setEndPointHostList(uris.build());
      return endPoint;
    }

  }
}
