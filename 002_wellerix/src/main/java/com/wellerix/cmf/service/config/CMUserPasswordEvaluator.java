/*
 * Emits two configs for a role: the internal user name derived from the role's name, and that
 * user's stored raw password. The user is looked up by name through the current entity manager.
 * Both property names are fixed at construction.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Map;

/**
 * Produce a pair of configs for the internal user, one for the user name and
 * one for the password.
 */
public class CMUserPasswordEvaluator extends AbstractConfigEvaluator {
  private final String userPropName;
  private final String passwordPropName;

  public CMUserPasswordEvaluator(String userPropName, String passwordPropName) {
    super(null, null);
    this.userPropName = userPropName;
    this.passwordPropName = passwordPropName;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
      DbService service, DbRole role, RoleHandler rh,
      Map<String, Object> configs, String propertyName) throws ConfigGenException {

    String username = DbUser.getInternalUserName(role.getName());
    CmfEntityManager cmfEntityManager = CmfEntityManager.currentCmfEntityManager();
    DbUser user = cmfEntityManager.findUserByName(username);
    // A missing user fails here with NullPointerException before any config is emitted.
    Preconditions.checkNotNull(user);
    // A null stored password is emitted as a literal placeholder string instead of failing.
    String password = user.getRawPassword() == null ?
        "unknown_password" : user.getRawPassword();
    return ImmutableList.of(
        new EvaluatedConfig(userPropName, username),
        new EvaluatedConfig(passwordPropName, password));
  }
}
