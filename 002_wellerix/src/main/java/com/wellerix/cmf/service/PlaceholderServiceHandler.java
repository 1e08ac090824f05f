package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamSpec;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;

import java.util.Set;

/**
 * A service handler used in cases where a handler is needed to represent a
 * service, but one doesn't exist.
 *
 * This handler supports a single service command that triggers a "stop".
 */
public class PlaceholderServiceHandler extends AbstractServiceHandler {

  /**
   * The service generation, if known.
   */
  private final long generation;

  /**
   * The version range covers only the service's current version. Role handlers are added for every
   * existing role type so that each role can still be represented.
   */
  public PlaceholderServiceHandler(ServiceDataProvider sdp, DbService service) {
    super(sdp, Range.singleton(service.getServiceVersion()),
        service.getServiceType(), "Description not available.", null);

    // Remember the generation for this placeholder object.
    generation = service.getGeneration();

    // Add a handler for every role type defined for this service.
    for (String roleType : service.getRolesByType().keySet()) {
      addPlaceholderHandler(roleType);
    }
    // Add bring-down service command
    addServiceCommands(new AbstractBringUpBringDownCommands.GenericBringDownServiceCommand(this, sdp));
    // Runs after the placeholder role handlers and the bring-down command have been added.
    initialize();
  }

  @Override
  public long getGeneration() {
    return generation;
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(
    ImmutableSet<ParamSpec<?>> proposed) {
    // Placeholders expose no parameters, whatever is proposed.
    return ImmutableSet.of();
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    // Returns no role handlers from this map; the roles are covered by the placeholder handlers
    // added in the constructor.
    return ImmutableMap.of();
  }

  @Override
  public final boolean isPlaceholder() {
    return true;
  }

  @Override
  public boolean supportsInit() {
    // Placeholders must not support init.
    return false;
  }
}
