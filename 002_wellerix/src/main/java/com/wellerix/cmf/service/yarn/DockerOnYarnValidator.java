/*
 * Checks a YARN entity's Docker on YARN configuration and returns a list of errors and warnings.
 * validate does nothing unless Docker on YARN is enabled for the entity. When it is, it runs each
 * check in turn: the container-executor prerequisite, a warning when privileged containers are
 * allowed, and errors when the docker runtime is not in the allowed runtimes or the default
 * network is not among the allowed networks. The last two checks require the default read-only and
 * read-write mounts to be contained in the allowed ones. Each private check reads the config
 * provider itself and skips quietly when there is no provider or a value cannot be parsed.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public class DockerOnYarnValidator extends AbstractValidator {
  /**
   * The message keys are package-visible so tests can match the Validation messages they expect.
   */
  @VisibleForTesting
  static final String ERR_PREREQUISITE_REQUIRED =
      "message.yarn_docker_on_yarn_validator.prerequisiteRequired";
  @VisibleForTesting
  static final String WARNING_PRIVILEGED_CONTAINER =
      "message.yarn_docker_on_yarn_validator.privilegedContainer";
  @VisibleForTesting
  static final String ERR_MISSING_DOCKER_RUNTIME =
      "message.yarn_docker_on_yarn_validator.missingDockerRuntime";
  @VisibleForTesting
  static final String ERR_DEFAULT_NETWORK_MISSING =
      "message.yarn_docker_on_yarn_validator.defaultNetworkMissing";
  @VisibleForTesting
  static final String ERR_DEFAULT_RO_MOUNTS_MISSING =
      "message.yarn_docker_on_yarn_validator.defaultRoMountsMissing";
  @VisibleForTesting
  static final String ERR_DEFAULT_RW_MOUNTS_MISSING =
      "message.yarn_docker_on_yarn_validator.defaultRwMountsMissing";

  /**
   * The helper is given the prerequisite error key; validate uses it for the container executor
   * prerequisite check.
   */
  private YarnValidatorHelper validatorHelper = new YarnValidatorHelper(ERR_PREREQUISITE_REQUIRED);

  public DockerOnYarnValidator() {
    super(true, "yarn_docker_on_yarn_validator");
  }

  /**
   * Produces a warning rather than an error, so allowing privileged containers is reported but not
   * treated as invalid.
   */
  private void warnIfPrivilegedEnabled(ValidationContext ctx, List<Validation> validations) {
    try {
      ConfigValueProvider provider = YarnValidatorHelper.getConfigValueProvider(ctx);
      if (provider == null) {
        return; // skip validation
      }

      BooleanParamSpec paramSpec = YarnParams.DOCKER_PRIVILEGED_CONTAINERS_ALLOWED;
      // A null or false value gives no warning, because Boolean.TRUE.equals treats null as false.
      Boolean allowedPrivileged = paramSpec.extract(provider);
      if (Boolean.TRUE.equals(allowedPrivileged)) {
        validations.add(Validation.warning(ctx,
            MessageWithArgs.of(WARNING_PRIVILEGED_CONTAINER)));
      }
    } catch (ParamParseException e) {
      // unparseable config: skip validation
    }
  }

  private void errorIfDockerRuntimeMissing(ValidationContext ctx, List<Validation> validations) {
    try {
      ConfigValueProvider provider = YarnValidatorHelper.getConfigValueProvider(ctx);
      if (provider == null) {
        return; // skip validation
      }

      ParamSpec<List<String>> paramSpec = YarnParams.LINUX_ALLOWED_RUNTIMES;
      List<String> runtimes = paramSpec.extract(provider);
      // Matches the exact entry "docker"; e.g. allowed runtimes [default, javasandbox] give an
      // error naming the runtime parameter's display name and "docker".
      if (!runtimes.contains(DockerOnYarnUtils.DOCKER_RUNTIME)) {
        validations
            .add(Validation.error(ctx, MessageWithArgs.of(ERR_MISSING_DOCKER_RUNTIME,
                YarnParams.LINUX_ALLOWED_RUNTIMES.getDisplayName(), DockerOnYarnUtils.DOCKER_RUNTIME)));
      }
    } catch (ParamParseException e) {
      // unparseable config: skip validation
    }
  }

  private void errorIfDefaultNetworkIsMissing(ValidationContext ctx, List<Validation> validations) {
    try {
      ConfigValueProvider provider = YarnValidatorHelper.getConfigValueProvider(ctx);
      if (provider == null) {
        return; // skip validation
      }

      ParamSpec<List<String>> allowedNetworks = YarnParams.DOCKER_ALLOWED_CONTAINER_NETWORKS;
      ParamSpec<String> defaultNetwork = YarnParams.DOCKER_DEFAULT_CONTAINER_NETWORK;

      List<String> networks = allowedNetworks.extract(provider);
      // Both the default and each allowed entry are trimmed before comparing, so a default
      // "bridge" matches an allowed entry " bridge". The error message lists the allowed networks
      // untrimmed and comma-joined.
      String network = defaultNetwork.extract(provider).trim();

      if (networks.stream().noneMatch(allowedNetwork -> allowedNetwork.trim().equals(network))) {
        validations.add(Validation.error(ctx, MessageWithArgs
            .of(ERR_DEFAULT_NETWORK_MISSING, network, String.join(",", networks))));
      }
    } catch (ParamParseException e) {
      // unparseable config: skip validation
    }
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext ctx) {
    List<Validation> validations = Lists.newArrayList();

    // Returns an empty list when Docker on YARN is disabled, unset or unparseable, so none of the
    // checks below run.
    if (!DockerOnYarnUtils.isDockerOnYarnEnabledForEntity(ctx.getConfigValueProvider())) {
      return validations;
    }

    // validate prerequisite
    validatorHelper.validatePrerequisite(ctx, validations,
          YarnParams.YARN_ENABLE_LINUX_CONTAINER_EXECUTOR_ALWAYS);

    // warn if container execution privileged container is enabled
    warnIfPrivilegedEnabled(ctx, validations);

    // error missing docker runtime
    errorIfDockerRuntimeMissing(ctx, validations);

    // error if default network is missing
    errorIfDefaultNetworkIsMissing(ctx, validations);

    // error if the default read-only mounts are missing
    YarnValidatorHelper.validateListParamSpecIsContained(ctx, validations,
          YarnParams.DOCKER_ALLOWED_RO_MOUNTS, YarnParams.DOCKER_DEFAULT_RO_MOUNTS,
          ERR_DEFAULT_RO_MOUNTS_MISSING);

    // error if the default read-write mounts are missing
    YarnValidatorHelper.validateListParamSpecIsContained(ctx, validations,
        YarnParams.DOCKER_ALLOWED_RW_MOUNTS, YarnParams.DOCKER_DEFAULT_RW_MOUNTS,
        ERR_DEFAULT_RW_MOUNTS_MISSING);

    // The checks are independent and none stops the others, so one call can return several errors
    // plus a warning.
    return validations;
  }
}
