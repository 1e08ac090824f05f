package com.wellerix.parcel;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;

import java.util.List;

/**
 * Supplies agents with parcel download locations, tagged with a generation number so changes can
 * be detected.
 */
public interface AgentParcelProvider {

  /**
   * List of paths indicating where parcels can be found.
   * @return The full download paths, for example: http://server.example:3566/parcel1.parcel.
   */
  List<String> getParcelDownloadUrls(CmfEntityManager cem, DbHost dbHost, long agentGeneration);

  /**
   * Indicates server generation information about this AgentParcelProvider.
   * @return the generation.
   */
  long getGeneration();
}
