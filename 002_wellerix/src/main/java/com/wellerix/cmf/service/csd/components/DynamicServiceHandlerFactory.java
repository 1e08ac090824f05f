/*
 * Builds the service handler for a CSD bundle and wires in its role handlers, client config and
 * commands. createServiceHandlers resolves the compatible version range and delegates to
 * createServiceHandler. That method adds, in this order: provides-style parts; one daemon role
 * handler per declared role, with standard start, restart and stop commands plus
 * descriptor-defined service commands; a gateway handler if no client config handler was supplied;
 * and a diagnostics command when a role defines a support bundle. initialize() runs last, after
 * every handler and command has been added. The static customizer list is filtered so each handler
 * receives only the customizers that report support for its descriptor.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.command.datacollection.ServiceDiagnosticsCommand;
import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DeployServiceClientConfigsCommand;
import com.wellerix.cmf.service.KnoxForcedStopServiceCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.RoleCommandDescriptor;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.ServiceCommandDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.components.ParameterFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A factory that creates {@link DynamicServiceHandler} from an external CSD.
 * The main entry point is {@link DynamicServiceHandlerFactory#createServiceHandlers(com.wellerix.csd.CsdBundle)}
 */
@Component
public class DynamicServiceHandlerFactory {

  private final ServiceDataProvider sdp;
  private final ParameterFactory parameterFactory;
  private final ConfigWriterFactory configWriterFactory;
  /**
   * Shared process factory handed to every daemon role handler built here.
   */
  private final RunnerDescriptorProcessFactory processFactory;
  private final CompatibilityFactory compatibilityFactory;
  private final StringInterpolator stringInterpolator;
  private final ProvidesFactory providesFactory;
  private final KerberosPrincProvider kerberosPrincProvider;

  // TODO: move such customizers into a well-known place. Ideally, have a way of them being
  // plugable and well separated.
  private final static List<? extends ServiceCustomizer> customizers =
      ImmutableList.of(
          new CdswCustomizer(),
          new SparkOnYarnCustomizer(),
          new Spark2OnYarnCustomizer(),
          new KafkaCustomizer(),
          new RangerCustomizer(),
          new TezCustomizer(),
          new AtlasCustomizer(),
          new KnoxCustomizer(),
          new PhoenixCustomizer(),
          new RangerKmsKtsCustomizer(),
          new RangerRazCustomizer());

  /**
   * Spring injects all collaborators; the factory only stores them to pass into the handlers it
   * builds.
   */
  @Autowired
  public DynamicServiceHandlerFactory(ServiceDataProvider sdp,
                                      ParameterFactory parameterFactory,
                                      ConfigWriterFactory configWriterFactory,
                                      RunnerDescriptorProcessFactory processFactory,
                                      CompatibilityFactory compatibilityFactory,
                                      StringInterpolator stringInterpolator,
                                      ProvidesFactory providesFactory,
                                      KerberosPrincProvider kerberosPrincProvider) {
    this.sdp = sdp;
    this.configWriterFactory = configWriterFactory;
    this.parameterFactory = parameterFactory;
    this.processFactory = processFactory;
    this.compatibilityFactory = compatibilityFactory;
    this.stringInterpolator = stringInterpolator;
    this.providesFactory = providesFactory;
    this.kerberosPrincProvider = kerberosPrincProvider;
  }

  /**
   * Create {@link DynamicServiceHandler}s for a given service descriptor.
   *
   * @param bundle bundle data as it comes out of a CSD -- includes a {@link ServiceDescriptor} and uninterpreted blobs
   *               of json data for file generators, etc.
   *
   * @return a set of {@link DynamicServiceHandler}s for the given descriptor.
   */
  public Set<DynamicServiceHandler> createServiceHandlers(CsdBundle bundle) {

    Preconditions.checkNotNull(bundle);
    ServiceDescriptor descriptor = bundle.getServiceDescriptor();
    // The compatible version range comes from the descriptor's compatibility section and is passed
    // into the handler.
    Range<Release> versionRange = compatibilityFactory.getCompatibleCDHVersions(descriptor.getCompatibility());

    // The returned set holds exactly one handler.
    ImmutableSet.Builder<DynamicServiceHandler> handlers = ImmutableSet.builder();
    handlers.add(createServiceHandler(bundle, versionRange));
    return handlers.build();
  }


  private DynamicServiceHandler createServiceHandler(CsdBundle bundle, Range<Release> versionRange) {
    Preconditions.checkNotNull(bundle);
    ServiceDescriptor descriptor = bundle.getServiceDescriptor();
    String serviceType = bundle.getServiceType();
    // A null set of linked role types becomes an empty set.
    Set<String> rolesWithLinks = getRoleTypesWithLinks(descriptor.getRolesWithExternalLinks());
    DynamicServiceHandler serviceHandler = new DynamicServiceHandler(
        sdp,
        parameterFactory,
        configWriterFactory,
        providesFactory,
        getCustomizers(descriptor),
        stringInterpolator,
        kerberosPrincProvider,
        versionRange,
        descriptor,
        serviceType,
        bundle.getGeneration(),
        rolesWithLinks,
        bundle.containsServiceMonitoringDefinitions());

    // From the provides style service handler?
    for (RoleHandler rh : providesFactory.getRoleHandlers(descriptor, serviceHandler)) {
      // Provides-style role handlers are added before any descriptor-declared roles.
      serviceHandler.addRoleHandler(rh);
    }
    ClientConfigHandler ccHandler = providesFactory.getClientConfigHandler(descriptor, serviceHandler);
    // A client config handler from the provides factory also suppresses the gateway setup below,
    // which checks ccHandler == null.
    if (ccHandler != null) {
      serviceHandler.setClientConfigHandler(ccHandler);
    }
    for (ServiceCommandHandler<?> sch : providesFactory.getServiceCommands(descriptor, serviceHandler)) {
      serviceHandler.addServiceCommands(sch);
    }

    // Role name to descriptor, used below to resolve and validate each service command's roleName.
    Map<String, RoleDescriptor> name2roleDesc = Maps.newHashMap();
    // When no roles are declared, no daemon handlers and no start, restart, stop or descriptor
    // service commands are added; only the gateway step can still add something, since
    // supportsDiagnostics returns false without roles.
    if (descriptor.getRoles() == null || descriptor.getRoles().isEmpty()) {
      // must be just a gateway...?
    } else {
      // when there are no roles, don't add a BUD.
      for (RoleDescriptor roleDescriptor : descriptor.getRoles()) {
        // If two roles share a name, the later descriptor replaces the map entry, but a handler is
        // still added for each.
        name2roleDesc.put(roleDescriptor.getName(), roleDescriptor);
        DynamicDaemonRoleHandler roleHandler = new DynamicDaemonRoleHandler(serviceHandler,
            sdp,
            parameterFactory,
            descriptor,
            roleDescriptor,
            bundle.getData(),
            configWriterFactory,
            processFactory,
            stringInterpolator,
            kerberosPrincProvider);
        serviceHandler.addRoleHandler(roleHandler);
      }

      // standard start, restart and start-on-decommissioned-host commands
      serviceHandler.addServiceCommands(
          new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(serviceHandler, sdp),
          new AbstractRestartCommands.GenericRestartServiceCommand(serviceHandler, sdp),
          new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(serviceHandler, sdp));

      if (descriptor.getCommands() != null) {
        for (ServiceCommandDescriptor svcCmdDesc : descriptor.getCommands()) {
          // Each service command must name a declared role and one of that role's commands;
          // otherwise a RuntimeException aborts building the whole handler.
          if (!name2roleDesc.containsKey(svcCmdDesc.getRoleName())) {
            throw new RuntimeException("Invalid 'roleName' specified in service command " + svcCmdDesc.getName());
          }
          RoleDescriptor desc = name2roleDesc.get(svcCmdDesc.getRoleName());
          RoleCommandDescriptor roleCmdDesc = findRoleCommand(desc, svcCmdDesc.getRoleCommand());
          if (roleCmdDesc == null) {
            throw new RuntimeException("Invalid 'roleCommand' specified in service command " + svcCmdDesc.getName());
          }
          // desc.getName() equals svcCmdDesc.getRoleName() here because the map is keyed by role
          // name.
          serviceHandler.addServiceCommands(new DynamicServiceCommand(sdp, svcCmdDesc, roleCmdDesc, desc.getName()));
        }
      }
      // Stop commands are chosen in this order: a descriptor stop runner gives a generic stop with
      // an explicit message key and flag plus a graceful stop; otherwise type KNOX gives a generic
      // stop plus a forced stop; otherwise only a generic stop is added. A KNOX CSD that declares
      // a stop runner therefore takes the first branch.
      boolean hasCustomStop = descriptor.getStopRunner() != null;
      if (hasCustomStop) {
        // Add the stop command plus a graceful stop that uses the descriptor's stop runner
        serviceHandler.addServiceCommands(
            new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(serviceHandler, sdp,
                "message.command.service.bringDown.name", true));
        serviceHandler.addServiceCommands(
            new GracefulStopServiceCommand(sdp, serviceHandler, descriptor.getStopRunner()));
      } else if (serviceType.equals("KNOX")) {
        // Add a command to forcefully kill the process instead
        serviceHandler.addServiceCommands(
            new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(serviceHandler, sdp));
        serviceHandler.addServiceCommands(new KnoxForcedStopServiceCommand(serviceHandler, sdp));
      }
      else {
        serviceHandler.addServiceCommands(
            new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(serviceHandler, sdp));
      }
    }

    // The gateway role handler, a client config handler built around it, and the
    // deploy-client-configs command are added together, and only when no other client config
    // handler exists.
    if (descriptor.getGateway() != null && ccHandler == null) {
      DynamicGatewayRoleHandler gatewayRh = new DynamicGatewayRoleHandler(serviceHandler,
          sdp,
          parameterFactory,
          configWriterFactory,
          descriptor,
          descriptor.getGateway(),
          bundle.getData());
      serviceHandler.addRoleHandler(gatewayRh);
      serviceHandler.setClientConfigHandler(new DynamicClientConfigHandler(serviceHandler,
          sdp,
          gatewayRh,
          bundle.getData(),
          stringInterpolator));
      serviceHandler.addServiceCommands(new DeployServiceClientConfigsCommand(sdp));
    }

    if (supportsDiagnostics(descriptor)) {
      serviceHandler.addServiceCommands(new ServiceDiagnosticsCommand(serviceHandler, sdp, descriptor));
    }

    // Runs after every role handler and command has been registered.
    serviceHandler.initialize();
    return serviceHandler;
  }

  private ImmutableList<ServiceCustomizer> getCustomizers(ServiceDescriptor descriptor) {
    ImmutableList.Builder<ServiceCustomizer> result = ImmutableList.<ServiceCustomizer>builder();
    // Customizers keep the order of the static list, limited to those that support this
    // descriptor.
    for (ServiceCustomizer c : customizers) {
      if (c.supports(descriptor)) {
        result.add(c);
      }
    }
    return result.build();
  }

  // The tests use this to check that the customizers we expect are there.
  @VisibleForTesting
  public static ImmutableList<ServiceCustomizer> getAllCustomizers() {
    // Returns the full list as a copy, whatever the descriptor.
    return ImmutableList.copyOf(customizers);
  }

  private Set<String> getRoleTypesWithLinks(@Nullable Set<String> links) {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    if (links != null) {
      // TODO: should use roleExists
      for (String link : links) {
        // Entries are copied as given; duplicates collapse in the set.
        builder.add(link);
      }
    }
    return builder.build();
  }

  private RoleCommandDescriptor findRoleCommand(RoleDescriptor desc, String roleCommand) {
    // Matches by exact name and returns the first hit, or null, which the caller turns into a
    // RuntimeException.
    for (RoleCommandDescriptor cmd : desc.getCommands()) {
      if (roleCommand.equals(cmd.getName())) {
        return cmd;
      }
    }
    return null;
  }

    /**
     * If any of the roles have support bundles defined, we add a command for the service.
     */
  private boolean supportsDiagnostics(ServiceDescriptor descriptor) {
    // A null descriptor or a null role list means no diagnostics command.
    if (descriptor == null || descriptor.getRoles() == null) {
      return false;
    }

    for (RoleDescriptor roleDescriptor : descriptor.getRoles()) {
      // The first role with a support bundle is enough to add the diagnostics command.
      if (roleDescriptor.getSupportBundle() != null) {
        return true;
      }
    }

    return false;
  }
}
