package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.scm.ScmParams.AuthorizationBackendOrder;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps a user that an external backend (LDAP, PAM, SAML, an external script ...) has
 * authenticated onto the user database. A user seen for the first time is created there with the
 * basic user role and without password login. The roles of the resulting user come from the
 * external backend, the database or both, as the authorization backend order says.
 */
public class UserMapper {
  private static final Logger LOG = LoggerFactory.getLogger(UserMapper.class);

  private final EntityManagerFactory emf;
  private final OperationsManager om;

  public UserMapper(EntityManagerFactory emf, OperationsManager om) {
    this.emf = emf;
    this.om = om;
  }

  /**
   * @param username the name the external backend authenticated
   * @param externalRoles the roles the external backend grants, by scope
   * @return the user with the roles that apply
   */
  public CMFUserDetailsService.CMFUser mapUser(String username,
      Map<AuthScope, ? extends Collection<UserRole>> externalRoles) {
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      cmfEM.begin();
      DbUser user = cmfEM.findUserByName(username);
      if (user == null) {
        LOG.info("Creating externally authenticated user " + username);
        // The password is random: the user logs in through the external backend only.
        user = om.addUser(cmfEM, username, UUID.randomUUID().toString(), false);
        user.setPasswordLogin(false);
      }

      AuthorizationBackendOrder order = ScmHandler.getScmConfigValue(ScmParams.AUTHOR_BACKEND,
          cmfEM.getScmConfigProvider());
      Map<AuthScope, Set<UserRole>> roles = Maps.newHashMap();
      if (order != AuthorizationBackendOrder.DB_ONLY) {
        addAll(roles, externalRoles);
      }
      if (order != AuthorizationBackendOrder.EXTERNAL_ONLY) {
        addAll(roles, CMFUserDetailsService.getRoles(user));
      }

      CMFUserDetailsService.CMFUser ret = CMFUserDetailsService.CMFUser.newBuilder()
          .setUsername(username)
          .setPasswordHash(user.getPasswordHash())
          .setAuthorities(CMFUserDetailsService.getAuthorities(roles))
          .setSalt(user.getPasswordSalt())
          .setIsExternal(!Boolean.TRUE.equals(user.getPasswordLogin()))
          .setIsInternal(user.isInternal())
          .setRoles(roles)
          .setLastNLogins(ImmutableList.<Instant>of())
          .build();
      cmfEM.commit();
      return ret;
    } catch (RuntimeException e) {
      cmfEM.rollback();
      throw e;
    } finally {
      cmfEM.close();
    }
  }

  private static void addAll(Map<AuthScope, Set<UserRole>> to,
      Map<AuthScope, ? extends Collection<UserRole>> from) {
    for (Map.Entry<AuthScope, ? extends Collection<UserRole>> e : from.entrySet()) {
      Set<UserRole> set = to.get(e.getKey());
      if (set == null) {
        set = Sets.newHashSet();
        to.put(e.getKey(), set);
      }
      set.addAll(e.getValue());
    }
  }
}
