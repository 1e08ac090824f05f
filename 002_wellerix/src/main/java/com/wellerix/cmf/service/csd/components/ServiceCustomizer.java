package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.sdx.SdxExporter;
import com.wellerix.cmf.service.sdx.SdxImporter;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceInitDescriptor;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An implementation of this class defines a customized descriptor
 * for use by generated service handlers.
 * <br><br>
 * Typically different descriptors require slightly different
 * configurations and validations.  For example, Spark on Yarn may need to
 * customize its validations to ensure that the spark history log size is large
 * enough to hold all lineage.
 */
public abstract class ServiceCustomizer {

  /**
   * Returns true if this customizer supports the given service descriptor.
   *
   * @param descriptor to check  compatibility with this customizer.
   * @return true iff this customizer supports that service descriptor.
   */
  public abstract boolean supports(ServiceDescriptor descriptor);

  /**
   * Returns an iterable of {@link ParamSpec}'s that include the customized parameters
   * for this service descriptor.
   *
   * @param serviceDescriptor to check should be supported by this customizer.
   * @return a list of service configuration items.
   */
  @Nonnull
  public Iterable<? extends ParamSpec<?>> getServiceParams(
      ServiceDescriptor serviceDescriptor) {
    // Default implementations below add nothing, so a subclass overrides only what its service
    // needs.
    return ImmutableList.of();
  }

  /**
   * Validates the descriptor provided.  This method defines any customizations
   * or validations of the descriptor during parsing.  Note: this method is not
   * required to validate that it is the appropriate customizer for this
   * descriptor.
   *
   * @param serviceDescriptor to validate.
   */
  public void validateDescriptor(ServiceDescriptor serviceDescriptor) {

  }

  /**
   *  Returns a list of validators for this service descriptor.
   *  </p>
   * @param serviceDescriptor to check.
   * @return a list of zero or more validators to add to the service.
   */
  @Nonnull
  public List<Validator> getValidators(ServiceDescriptor serviceDescriptor) {
    return ImmutableList.of();
  }

  /**
   * Returns an exporter for exporting SDX, that is optionally customized.  Raw
   * SDX may not provide necessary configuration items for this service.
   * </p>
   * @param sdp service data provider.
   * @param serviceDescriptor to check.
   * @return a customized exporter for this service.
   */
  public SdxExporter getSdxExporter(
      ServiceDataProvider sdp,
      ServiceDescriptor serviceDescriptor) {
    // Null means no customized exporter is supplied.
    return null;
  }

  /**
   * Returns an importer for importing SDX data, that is optionally customized.
   * Raw SDX may not provide necessary configuration items for this service.
   *
   * @param sdp service data provider.
   * @param serviceDescriptor to check.
   * @return a customized importer for this service.
   */
  public SdxImporter getSdxImporter(
      ServiceDataProvider sdp,
      ServiceDescriptor serviceDescriptor) {

    // Null means no customized importer is supplied.
    return null;
  }

  /**
   * Add service commands to the service.  Service commands added by
   * default by {@link DynamicServiceHandler} cannot support all
   * service types.
   * </p>
   *
   * @param sd service descriptor to check together with serviceHandler.
   * @param sh  service handler to add the commands to.
   * @param sdp service data provider.
   */
  public void addServiceCmds(
      ServiceDescriptor sd,
      DynamicServiceHandler sh,
      ServiceDataProvider sdp) {

  }

  /**
   * Returns the customized steps for the first run of the service.
   *
   * @param serviceDescriptor to check.
   * @return list of customized steps for the first run of the service.
   */
  public Iterable<ServiceInitDescriptor.ServiceInitStep> getFirstRunSteps(ServiceDescriptor serviceDescriptor) {
    return ImmutableList.of();
  }
}
