package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.csd.descriptors.parameters.BasicParameter;

import java.util.List;
import java.util.Set;

/**
 * The service descriptor (SDL) of a CSD: a service type, its roles, parameters and commands.
 */
public interface ServiceDescriptor {

  /** The service type, for example "ECHO". */
  String getName();

  String getLabel();

  String getDescription();

  String getVersion();

  CompatibilityDescriptor getCompatibility();

  RunAs getRunAs();

  Integer getMaxInstances();

  boolean isInExpressWizard();

  /** Path in the CSD of the service's icon in SVG. */
  String getSvgIcon();

  /** Path in the CSD of the service's icon, used when it has none in SVG. */
  String getIcon();

  /** The licensed feature the service needs; null when it needs none. */
  String getLicenseFeature();

  ParcelDescriptor getParcel();

  List<BasicParameter<?>> getParameters();

  List<RoleDescriptor> getRoles();

  GatewayDescriptor getGateway();

  List<ServiceDependency> getServiceDependencies();

  List<ServiceCommandDescriptor> getCommands();

  ServiceInitDescriptor getServiceInit();

  GracefulStopDescriptor getStopRunner();

  List<CreateHdfsDirDescriptor> getHdfsDirs();

  DatabaseDescriptor getDatabase();

  /** An expression such as "${kerberos_param}" that says whether the service uses Kerberos. */
  String getKerberos();

  List<KerberosPrincipalDescriptor> getExternalKerberosPrincipals();

  RollingRestartDescriptor getRollingRestart();

  AuthorityDescriptor getAuthorities();

  /** Role types whose external links are shown on the service. */
  Set<String> getRolesWithExternalLinks();

  List<DependencyExtension> getDependencyExtensions();

  /** The connectors this service offers to others (storage, key management, ...). */
  List<ProvidesConnector> getProvidesConnectors();

  /**
   * @deprecated declare a {@link ProvidesDfs} in {@link #getProvidesConnectors()}
   */
  @Deprecated
  LegacyProvidesDfs getProvidesDfs();

  /**
   * @deprecated declare a {@link ProvidesKms} in {@link #getProvidesConnectors()}
   */
  @Deprecated
  LegacyProvidesKms getProvidesKms();
}
