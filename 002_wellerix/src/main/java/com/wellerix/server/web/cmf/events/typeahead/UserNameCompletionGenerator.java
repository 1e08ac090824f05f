/*
 * Completes user names from cmfEM.searchUsers, leaving out users marked internal so only the
 * others are suggested.
 */
package com.wellerix.server.web.cmf.events.typeahead;

import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.google.common.collect.Lists;

import java.util.List;

public class UserNameCompletionGenerator implements CompletionGenerator {
  @Override
  public List<String> getCompletions(ServiceHandlerRegistry registry,
      CmfEntityManager cmfEM, String query) {
    List<DbUser> users = cmfEM.searchUsers(query);
    // Capacity is an upper bound, since internal users are skipped: three matches with one
    // internal give two names.
    List<String> result = Lists.newArrayListWithCapacity(users.size());
    for (DbUser user : users) {
      if (!user.isInternal()) {
        // Exclude internal usernames.
        result.add(user.getName());
      }
    }
    return result;
  }
}
