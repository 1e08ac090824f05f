/*
 * Maps a request path to a recast strategy by testing the path against an ordered list of regular
 * expressions and returning the strategy of the first one that matches. RequestRecastService calls
 * hasPath with the servlet path info from both recastable and recasted, so these two methods
 * decide by the same table. The table is static and immutable, so every instance returned by of()
 * gives the same answers.
 */
package com.wellerix.server.cmf.components;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Mapping table to plot the path of HTTP request and recast strategy.
 */
public class RequestRecastTable {

  /**
   * The list pairs contain a regular expression matched against the whole path and the associated
   * recasting strategy. The recasting decision is made on the first matching entry in the list.
   */
  private static final List<Pair<String, RequestRecastService.RECAST_TYPE>> RECAST_TABLE = new ImmutableList.Builder<Pair<String, RequestRecastService.RECAST_TYPE>>()
      .add(Pair.of("/command/\\d+/download", RequestRecastService.RECAST_TYPE.BROADCAST))
      .add(Pair.of("/process/all/logs/download", RequestRecastService.RECAST_TYPE.BROADCAST))
      .add(Pair.of("/add-hosts-wizard/.*", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/express-wizard/.*", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/hardware/.*", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/license/.*", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/services/.*", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/resources/.*", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/parcel/.*", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/v\\d+/cm/commands/collectDiagnosticData", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/v\\d+/cm/commands/refreshParcelRepos", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/v\\d+/clusters.*", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/clusters/.+/activateParcel", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/clusters/.+/deactivateParcel", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/clusters/.+/computeParcelRestart", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/clusters/.+/distributeParcels", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/clusters/.+/undistributeParcels", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/clusters/.+/cancelParcel", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .add(Pair.of("/clusters/.+/parcels.*", RequestRecastService.RECAST_TYPE.UNICAST_LEADER))
      .build();

  /**
   * Each call makes a new instance, but the instance holds no state of its own; all instances read
   * the one shared static table.
   */
  public static RequestRecastTable of() {
    return new RequestRecastTable();
  }

  @VisibleForTesting
  public Optional<RequestRecastService.RECAST_TYPE> hasPath(String path) {
    // Servlet path info can be null when the request carries no extra path; returning empty here
    // keeps matches from being called on null.
    if (path == null) {
      return Optional.empty();
    }
    for (Pair<String, RequestRecastService.RECAST_TYPE> entry : RECAST_TABLE) {
      // String.matches needs the whole path to match and compiles the pattern on each call. For
      // example, "/command/12/download" gives BROADCAST, while "/command/12/download/x" matches no
      // entry and falls through to empty.
      if (path.matches(entry.getKey())) {
        return Optional.of(entry.getValue());
      }
    }
    // Reached when no entry matched, for example an empty path.
    return Optional.empty();
  }
}
