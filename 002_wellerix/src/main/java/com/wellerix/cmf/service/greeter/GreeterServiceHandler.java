/*
 * The constructor builds the three role handlers and five service commands, then calls
 * initialize(). The framework later reads the specs through getParamSpecs and the handlers through
 * getRoleHandlerMap. The greeter's own specs, a user and a group that both default to nobody, are
 * added to whatever specs the framework proposes.
 */
package com.wellerix.cmf.service.greeter;

import com.wellerix.cmf.service.AbstractBringUpBringDownCommands;
import com.wellerix.cmf.service.AbstractRestartCommands;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.StringParamSpec;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;

/**
 * A sample service whose roles run a script that greets in English, in French or with a
 * dynamic greeting. It is registered but disabled, and serves to exercise the service framework.
 */
public class GreeterServiceHandler extends AbstractServiceHandler {
  /**
   * Service type string, also the first key of every role's config locator.
   */
  public static final String SERVICE_TYPE = "GREET";

  public static final String SERVICE_DESCRIPTION_RESOURCE_ID = "message.greeter.desc";

  /** The greeter role types. */
  public enum RoleNames implements ConfigLocator.HasConfigLocator {
    ENGLISH,
    FRENCH,
    DYNAMIC;

    @Override
    public ConfigLocator getConfigLocator() {
      // The locator is keyed by service type and constant name, such as GREET and FRENCH, so
      // renaming a constant changes its key.
      return ConfigLocator.getConfigLocator(SERVICE_TYPE, this.name());
    }
  }

  /** The user and group the greeter processes run as (read by the role handlers). */
  private static final Set<ParamSpec<?>> SERVICE_PARAMS = ImmutableSet.<ParamSpec<?>>of(
      StringParamSpec.builder()
          .displayNameKey("username")
          .descriptionKey("The user the greeter processes run as.")
          .templateName("username")
          .defaultValue("nobody")
          .required(true)
          .build(),
      StringParamSpec.builder()
          .displayNameKey("groupname")
          .descriptionKey("The group the greeter processes run as.")
          .templateName("groupname")
          .defaultValue("nobody")
          .required(true)
          .build());

  /**
   * Built once in the constructor and handed out as is; it is immutable, so callers cannot change
   * it.
   */
  private final ImmutableMap<String, RoleHandler> roleHandlers;

  public GreeterServiceHandler(ServiceDataProvider sdp, Release serviceVersion) {
    super(sdp, serviceVersion, SERVICE_TYPE, SERVICE_DESCRIPTION_RESOURCE_ID);
    roleHandlers = HandlerUtil.makeRoleHandlerMap(
        new EnglishRoleHandler(this, sdp),
        new FrenchRoleHandler(this, sdp),
        new DynamicRoleHandler(this, sdp));
    // FailingServiceCommand sits beside the generic bring up, bring down and restart commands.
    addServiceCommands(
        new AbstractBringUpBringDownCommands.GenericBringUpServiceCommand(this, sdp),
        new AbstractBringUpBringDownCommands.GenericBringUpServiceOnDecommissionedHostCommand(
            this, sdp),
        new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, sdp),
        new AbstractRestartCommands.GenericRestartServiceCommand(this, sdp),
        new FailingServiceCommand(sdp));
    // Called last: before the role handler assignment above, getRoleHandlerMap would return null.
    initialize();
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union gives an unmodifiable view, not a copy. It iterates the proposed specs first,
    // then the greeter specs not already among them, as decided by equals.
    return Sets.union(proposed, SERVICE_PARAMS);
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    return roleHandlers;
  }
}
