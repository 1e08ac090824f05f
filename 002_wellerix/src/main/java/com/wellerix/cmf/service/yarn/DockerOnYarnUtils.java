package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.service.config.CombinedEvaluator;
import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

/**
 * Utility class holding methods to determine if Docker on YARN is enabled and whether the
 * version supports it at all.
 */
public class DockerOnYarnUtils {
  /**
   * Docker on YARN is offered only for service versions in this range.
   */
  public static final Range<Release> DOCKER_ON_YARN_SUPPORTED =
      Constants.SERVICE_VERSIONS_SINCE_CDPDC7_0;

  public static final String DOCKER_ON_YARN_DISPLAY_GROUP = "config.yarn.docker_on_yarn.display_group";

  public static final String DEFAULT_RUNTIME = "default";
  public static final String DOCKER_RUNTIME = "docker";

  /**
   * Container runtimes that may be listed; "default" and "docker" are also referenced through
   * their own constants.
   */
  public static final ImmutableSet<String> ALLOWED_RUNTIMES = ImmutableSet
      .of(DEFAULT_RUNTIME, DOCKER_RUNTIME, "javasandbox"); // fixed allowed container runtimes

  /**
   * Accepts one absolute source path, a colon, then one absolute target path, for example
   * "/etc/passwd:/etc/passwd"; each path segment is limited to letters, digits and the characters
   * -+=_. and trailing slashes are allowed.
   */
  public static final String MOUNT_REGEX = "(/[-+=_.a-zA-Z0-9]+)+(/)*:(/[-+=_.a-zA-Z0-9]+)+(/)*";

  public static final String MOUNT_FORMAT = "%s:%s";

  /**
   * Determines if a configuration provider has Docker on YARN enabled based on the configuration.
   * If the configuration does not contain the configuration for Docker on YARN being enabled, false
   * is returned.
   * 
   * @param provider configuration provider
   * @return true, if Docker on Yarn is enabled, else false
   */
  static boolean isDockerOnYarnEnabledForEntity(ConfigValueProvider provider) {
    // A value that cannot be parsed counts as disabled, so validators skip instead of failing.
    try {
      Boolean enabled = YarnParams.DOCKER_ON_YARN_ENABLED.extract(provider);
      // A null value also yields false.
      return Boolean.TRUE.equals(enabled);
    } catch (ParamParseException e) {
      return false;
    }
  }

  /**
   * Creates a mount evaluator based on the provided paramspec defining the default relevant
   * evaluator.
   * 
   * @param paramSpec param spec to use as source for the default (eg. default ro or rw mounts)
   * @return a combined evaluator that de facto has this form
   *         [source]:[target],[source]:[target],...
   */
  static GenericConfigEvaluator createMountEvaluator(StringListParamSpec paramSpec) {
    // Both sides of each "source:target" pair come from the same param spec, formatted with
    // MOUNT_FORMAT, and apply to NodeManager roles only.
    return new CombinedEvaluator(ImmutableSet.of(YarnServiceHandler.RoleNames.NODEMANAGER),
        paramSpec.getPropertyNameMap(), MOUNT_FORMAT,
        new ConfigEvaluator[] {new ParamSpecEvaluator(paramSpec),
                               new ParamSpecEvaluator(paramSpec)});
  }
}
