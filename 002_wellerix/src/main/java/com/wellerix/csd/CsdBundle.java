package com.wellerix.csd;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.version.VersionString;
import com.wellerix.common.Parser;
import com.wellerix.csd.descriptors.CompatibilityDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.validation.DescriptorValidator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a Cloudera Service Definition Bundle
 * <p/>
 * There are two documents which matter: the Service Descriptor Language
 * (SDL) file and the Monitoring Definition Language (MDL) file.
 * <p/>
 * The SDL document describes a service and roles. The MDL file describes
 * monitoring definitions including health checks, metrics, etc.
 * <p/>
 * A CSD Bundle can contain any combination of the SDL and MDL documents. The
 * documents are validated when the Bundle is initially constructed.
 */
public class CsdBundle {
  private static final Logger LOG = LoggerFactory.getLogger(CsdBundle.class);

  private static final String SDL_FILEPATH = "descriptor/service.sdl";
  private static final String MDL_FILEPATH = "descriptor/service.mdl";

  /**
   * Returned by getGeneration when the descriptor has no compatibility section or no generation in
   * it.
   */
  private static final long DEFAULT_GENERATION = 1L;

  private final DescriptorValidator<ServiceDescriptor> sdlValidator;
  private final DescriptorValidator<ServiceMonitoringDefinitionsDescriptor> mdlValidator;

  private final BundleData bundleData;

  private final ParseInfo<ServiceDescriptor> sdlParseInfo;
  private final ParseInfo<ServiceMonitoringDefinitionsDescriptor> mdlParseInfo;

  public CsdBundle(Parser<ServiceDescriptor> sdlParser,
          DescriptorValidator<ServiceDescriptor> sdlValidator,
          Parser<ServiceMonitoringDefinitionsDescriptor> mdlParser,
          DescriptorValidator<ServiceMonitoringDefinitionsDescriptor> mdlValidator,
          BundleData bundleData) {

    this.bundleData = checkNotNull(bundleData);
    this.sdlValidator = checkNotNull(sdlValidator);
    this.mdlValidator = checkNotNull(mdlValidator);

    // Both descriptors are parsed and validated eagerly, so reading a bundle only looks up stored
    // results; bundleData and the validators must be set first.
    this.sdlParseInfo = parseAndValidateSdl(sdlParser);
    this.mdlParseInfo = parseAndValidateMdl(mdlParser);

  }

  /**
   * Get the service type from the service descriptor (if present) falling
   * back to the monitoring definitions.
   *
   * @return the service type or null if it can't be determined
   */
  @Nullable
  public String getServiceType() {
    if (containsServiceDefinition()) {
      ServiceDescriptor descriptor = getServiceDescriptor();
      return descriptor == null ? null : descriptor.getName();
    } else if (containsServiceMonitoringDefinitions()) {
      ServiceMonitoringDefinitionsDescriptor descriptor
              = getServiceMonitoringDefinitionsDescriptor();
      return descriptor == null ? null : descriptor.getName();
    } else {
        return null;
    }
  }

  /**
   * Get the CSD generation from the service descriptor (if present), falling
   * back to monitoring definitions. This method will throw an
   * {@link IllegalStateException} if neither service descriptor nor monitoring
   * definitions are present.
   *
   * @return the generation
   */
  public long getGeneration() {
    CompatibilityDescriptor compatibility = null;

    if (containsServiceDefinition()) {
      // The descriptor can be null when the SDL file exists but could not be read; compatibility
      // then stays null.
      ServiceDescriptor descriptor = getServiceDescriptor();
      compatibility = descriptor == null ? null : descriptor.getCompatibility();
    } else if (containsServiceMonitoringDefinitions()) {
      ServiceMonitoringDefinitionsDescriptor descriptor
              = getServiceMonitoringDefinitionsDescriptor();

      compatibility = descriptor == null ? null : descriptor.getCompatibility();
    } else {
      throw new IllegalStateException("Invalid bundle. compatibility is null");
    }

    // A missing compatibility section or generation both result in DEFAULT_GENERATION.
    Long generation = compatibility == null ? null : compatibility.getGeneration();
    return generation == null ? DEFAULT_GENERATION : generation;
  }

  /**
   * Get the platform type from the service descriptor (if present) falling
   * back to the monitoring definitions. This method will throw an
   * {@link IllegalStateException} if neither service descriptor nor monitoring
   * definitions are present.
   *
   * @return the platform type or null if it can't be found.
   */
  public CompatibilityDescriptor.PlatformType getPlatform() {
    CompatibilityDescriptor compatibility = null;

    if (containsServiceDefinition()) {
      ServiceDescriptor descriptor = getServiceDescriptor();
      compatibility = descriptor == null ? null : descriptor.getCompatibility();
    } else if (containsServiceMonitoringDefinitions()) {
      ServiceMonitoringDefinitionsDescriptor descriptor
              = getServiceMonitoringDefinitionsDescriptor();

      compatibility = descriptor == null ? null : descriptor.getCompatibility();
    } else {
      throw new IllegalStateException("Invalid bundle. compatibility is null");
    }

    return compatibility == null ? null : compatibility.getPlatform();
  }

  /**
   * Get the CSD version from the service descriptor (if present), falling
   * back to monitoring definitions.
   *
   * @return the version, or null if neither service descriptor nor
   * monitoring definitions are present
   */
  public VersionString getVersionString() {
    // Like getGeneration, an SDL that could not be read leaves a null descriptor here.
    if (containsServiceDefinition()) {
      ServiceDescriptor sdl = getServiceDescriptor();
      return sdl == null ? null : VersionString.of(sdl.getVersion());
    } else if (containsServiceMonitoringDefinitions()) {
      ServiceMonitoringDefinitionsDescriptor mdl
              = getServiceMonitoringDefinitionsDescriptor();
      return mdl == null ? null : VersionString.of(mdl.getVersion());
    } else {
      return null;
    }
  }

  @VisibleForTesting
  @Nullable
  ParseInfo<ServiceDescriptor> parseAndValidateSdl(
          Parser<ServiceDescriptor> parser) {
    ImmutableSet.Builder<String> validationErrors = ImmutableSet.builder();
    ServiceDescriptor descriptor = null;

    try {
      // An absent SDL file returns null, meaning "no SDL". A read failure instead gives a
      // ParseInfo with a null descriptor and an error, meaning "SDL present but invalid".
      descriptor = parser.parse(bundleData.getDataFile(SDL_FILEPATH));
      // Errors go into a set, so identical messages are reported once.
      validationErrors.addAll(sdlValidator.validate(descriptor));
    } catch (FileNotFoundException e) {
      LOG.debug("Error reading service descriptor for csd ["
              + bundleData.getName() + "]", e);
      return null;
    } catch (IOException e) {
      String msg = "Could not read service descriptor for csd ["
              + bundleData.getName() + "]";

      validationErrors.add(msg + ": " + e.getMessage());
      LOG.debug(msg, e);
    }

    return new ParseInfo<ServiceDescriptor>(
            descriptor, validationErrors.build());
  }

  @VisibleForTesting
  @Nullable
  ParseInfo<ServiceMonitoringDefinitionsDescriptor> parseAndValidateMdl(
          Parser<ServiceMonitoringDefinitionsDescriptor> parser) {
    ImmutableSet.Builder<String> validationErrors = ImmutableSet.builder();
    ServiceMonitoringDefinitionsDescriptor descriptor = null;

    try {
      // Same handling as the SDL: a missing file gives null, and a read error is kept as a
      // validation error.
      descriptor = parser.parse(bundleData.getDataFile(MDL_FILEPATH));
      validationErrors.addAll(mdlValidator.validate(descriptor));
    } catch (FileNotFoundException e) {
      LOG.debug("Error reading monitoring descriptor for csd ["
              + bundleData.getName() + "]", e);

      return null;
    } catch (IOException e) {
      String msg = "Could not read monitoring descriptor for csd ["
              + bundleData.getName() + "]";

      validationErrors.add(msg + ": " + e.getMessage());
      LOG.debug(msg, e);
    }

    return new ParseInfo<ServiceMonitoringDefinitionsDescriptor>(
            descriptor, validationErrors.build());
  }



  /**
   * Gets the service descriptor in this bundle
   *
   * @return the type-safe representation of SDL in this bundle or null if there
   * is none
   */
  @Nullable
  public ServiceDescriptor getServiceDescriptor() {
    return sdlParseInfo == null ? null : sdlParseInfo.descriptor;
  }

  /**
   * Load the monitoring definitions descriptor of this bundle
   *
   * @return the monitoring definitions descriptor or null if there is none
   */
  @Nullable
  public ServiceMonitoringDefinitionsDescriptor getServiceMonitoringDefinitionsDescriptor() {
    return mdlParseInfo == null ? null : mdlParseInfo.descriptor;
  }

  /**
   * Gets the internal data representation for this bundle.
   *
   * @return the the internal data representation for this bundle
   */
  public BundleData getData() {
    return bundleData;
  }

  /**
   * Gets the CSD name
   *
   * @return the name of the contained CSD
   */
  public String getName() {
    return getData().getName();
  }

  /**
   * Test if this bundle contains valid service
   *
   * @return whether the bundle has at least one descriptor and every present
   * descriptor parsed and validated without errors
   */
  public boolean isValidBundle() {
    // There must be either a sdl or a mdl to be a valid bundle, and they must
    // both parse and validate if they're present.
    if (sdlParseInfo == null && mdlParseInfo == null) {
      return false;
    } else if ((sdlParseInfo != null && !sdlParseInfo.isValid()) ||
               (mdlParseInfo != null && !mdlParseInfo.isValid())) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Test if the CSD contains a Service Descriptor Language (SDL) file.
   *
   * @return true if there is a SDL file.
   */
  public boolean containsServiceDefinition() {
    return sdlParseInfo != null;
  }

  /**
   * Test if the CSD contains a Monitoring Definition Language (MDL) file.
   *
   * @return true if there is a MDL file.
   */
  public boolean containsServiceMonitoringDefinitions() {
    return mdlParseInfo != null;
  }

  /**
   * Gets the validation errors of this bundle
   */
  @Nonnull
  public Set<String> getValidationErrors() {
    // A new mutable set, collected on each call. Identical messages from the SDL and MDL appear
    // only once.
    Set<String> errors = Sets.newHashSet();

    if (sdlParseInfo == null && mdlParseInfo == null) {
      // Reported only here; isValidBundle already returns false in this case.
      errors.add("No descriptor found for csd [" +
              bundleData.getName() + "]");
    }

    if (sdlParseInfo != null) {
      errors.addAll(sdlParseInfo.validationErrors);
    }

    if (mdlParseInfo != null) {
      errors.addAll(mdlParseInfo.validationErrors);
    }

    return errors;
  }

  /**
   * A internal class to link a parsed descriptor with its validation errors.
   */
  @VisibleForTesting
  static class ParseInfo<T> {
    /**
     * Null when the file existed but could not be read; validationErrors then holds the reason.
     */
    final T descriptor;
    final Set<String> validationErrors;

    ParseInfo(T descriptor, Set<String> validationErrors) {
      this.descriptor = descriptor;
      this.validationErrors = validationErrors;
    }

    boolean isValid() {
      // Validity depends only on the errors, not on whether the descriptor is non-null.
      return validationErrors.isEmpty();
    }
  }
}
