package com.wellerix.cmf.cdhclient.common.hdfs;

import java.io.IOException;

/**
 * Protocol which maps users to groups.
 */
public interface GetUserMappingsProtocol {

  /**
   * Get the groups which are mapped to the given user.
   *
   * @param user The user to get the groups for.
   * @return The set of groups the user belongs to.
   * @throws IOException
   */
  public String[] getGroupsForUser(String user) throws IOException;

}
