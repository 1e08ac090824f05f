/*
 * Tests how CmfLdapUserDetailsContextMapper turns an LDAP login into a CMFUser. A mocked
 * LdapUserDetailsMapper supplies the LDAP user and its group authorities, and an
 * ExternalMapperStrategy matches those groups against external mappings to collect roles. A mocked
 * UserMapper then returns a prepared CMFUser only when it is called with the exact username and
 * global-scope role set that the test expects. Each test calls initialize and
 * setLdapUserDetailsMapper before mapUserFromContext, because the stubs are attached to those
 * collaborators. Two tests override createStrategyInstance so that a fixed list of mocked LDAP
 * mappings replaces the strategy's own getExternalMappings.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbAuthRole;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.cmf.CMFUserDetailsService.CMFUser;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.userdetails.LdapUserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;

public class CmfLdapUserDetailsContextMapperTest extends BaseTest {

  private static final String USERNAME = "username";
  private static final String ADMINNAME = "adminname";
  private static final String NONUSERNAME = "natty1";

  /**
   * Loads the built-in auth roles through the inherited emf before each test. An exception rolls
   * the transaction back and is not rethrown, and the manager is closed in either case.
   */
  @Before
  public void beforeTests() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception ex) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  @Test
  public void testDefaultBehavior() {
    // The strategy is not overridden here, so its mappings come from its own getExternalMappings.
    // Nothing is asserted, so the test only checks that the call completes without throwing.
    CmfLdapUserDetailsContextMapper ctxMapper = new CmfLdapUserDetailsContextMapper();
    ScmParamTrackerStore spts = Mockito.mock(ScmParamTrackerStore.class);
    CMFUser user = CMFUser.newBuilder()
        .setAuthorities(singtonGrantsMap(UserRole.ROLE_USER))
        .setUsername(USERNAME)
        .build();
    UserMapper userMapper = Mockito.mock(UserMapper.class);

    ctxMapper.initialize(emf, userMapper, spts);
    LdapUserDetailsMapper mapper = Mockito.mock(LdapUserDetailsMapper.class);
    ctxMapper.setLdapUserDetailsMapper(mapper);

    // The stub returns user only for USERNAME with a global scope holding exactly ROLE_USER. For
    // any other arguments the mock returns null.
    Mockito.when(userMapper.mapUser(Mockito.eq(USERNAME),
        Mockito.eq(Collections.singletonMap(AuthScope.global(),
            ImmutableSet.of(UserRole.ROLE_USER))))).thenReturn(user);

    LdapUserDetails ludUser = Mockito.mock(LdapUserDetails.class);
    Mockito.when(ludUser.getUsername()).thenReturn(USERNAME);
    // The cast to Object gets around the wildcard generic return type of getAuthorities, which
    // would otherwise not accept a concrete ImmutableSet in thenReturn.
    Mockito.when((Object) ludUser.getAuthorities())
        .thenReturn(ImmutableSet.<GrantedAuthority>of(new SimpleGrantedAuthority("user")));
    Mockito.when(mapper.mapUserFromContext(Mockito.any(DirContextOperations.class),
            Mockito.eq(USERNAME), Mockito.anyCollection())).thenReturn(ludUser);

    ctxMapper.mapUserFromContext(null, USERNAME, null);
  }

  @Test
  public void testLdapContextMapper() {
    CmfLdapUserDetailsContextMapper ctxMapper = new CmfLdapUserDetailsContextMapper() {
      protected ExternalMapperStrategy createStrategyInstance(
          final Set<String> ldapCodesNormalized) {
        // The predicate lowercases each mapping code before looking it up in ldapCodesNormalized.
        // The admin expectation below depends on this, because ROLE_LIMITED can only come from the
        // mapping coded "LiMiTeD" matching the authority "limited".
        return new ExternalMapperStrategy(MAPPING_MATCHER,
            new Function<DbExternalMapping, Boolean>() {
              @Override
              public Boolean apply(DbExternalMapping mapping) {
                return ldapCodesNormalized.contains(mapping.getCode().toLowerCase());
              }
            }) {
          // Replaces the mapping source with a fixed list in which each entry is a mocked LDAP
          // mapping from one code to one role.
          protected List<DbExternalMapping> getExternalMappings(CmfEntityManager cmfEM) {
            List<DbExternalMapping> result = Lists.newArrayList();
            result.add(createGlobalExternalMapping(USERNAME, UserRole.ROLE_USER));
            result.add(createGlobalExternalMapping(ADMINNAME, UserRole.ROLE_ADMIN));
            result.add(createGlobalExternalMapping("user", UserRole.ROLE_USER));
            result.add(createGlobalExternalMapping("admin", UserRole.ROLE_ADMIN));
            result.add(createGlobalExternalMapping("LiMiTeD", UserRole.ROLE_LIMITED));
            result.add(createGlobalExternalMapping("operator", UserRole.ROLE_OPERATOR));
            result.add(createGlobalExternalMapping("configurator", UserRole.ROLE_CONFIGURATOR));
            result.add(createGlobalExternalMapping("clusteradmin", UserRole.ROLE_CLUSTER_ADMIN));
            result.add(createGlobalExternalMapping("bdradmin", UserRole.ROLE_BDR_ADMIN));
            result.add(createGlobalExternalMapping("navigatoradmin", UserRole.ROLE_NAVIGATOR_ADMIN));
            result.add(createGlobalExternalMapping("useradmin", UserRole.ROLE_USER_ADMIN));
            result.add(createGlobalExternalMapping("auditor", UserRole.ROLE_AUDITOR));
            result.add(createGlobalExternalMapping("keyadmin", UserRole.ROLE_KEY_ADMIN));
            result.add(createGlobalExternalMapping("dashboarduser", UserRole.ROLE_DASHBOARD_USER));
            return result;
          }
        };
      }
    };
    ScmParamTrackerStore spts = Mockito.mock(ScmParamTrackerStore.class);
    CMFUser user = CMFUser.newBuilder()
        .setAuthorities(singtonGrantsMap(UserRole.ROLE_USER))
        .setUsername(USERNAME)
        .build();

    CMFUser admin = CMFUser.newBuilder()
        .setAuthorities(singtonGrantsMap(UserRole.ROLE_ADMIN))
        .setUsername(ADMINNAME)
        .build();
    UserMapper userMapper = Mockito.mock(UserMapper.class);

    ctxMapper.initialize(emf, userMapper, spts);
    LdapUserDetailsMapper mapper = Mockito.mock(LdapUserDetailsMapper.class);
    ctxMapper.setLdapUserDetailsMapper(mapper);

    Mockito.when(userMapper.mapUser(Mockito.eq(USERNAME),
        Mockito.eq(Collections.singletonMap(AuthScope.global(),
            ImmutableSet.of(UserRole.ROLE_USER))))).thenReturn(user);

    LdapUserDetails ludUser = Mockito.mock(LdapUserDetails.class);
    Mockito.when(ludUser.getUsername()).thenReturn(USERNAME);
    Mockito.when((Object) ludUser.getAuthorities())
        .thenReturn(ImmutableSet.<GrantedAuthority>of(new SimpleGrantedAuthority("user")));
    Mockito.when(mapper.mapUserFromContext(Mockito.any(DirContextOperations.class),
            Mockito.eq(USERNAME), Mockito.anyCollection())).thenReturn(ludUser);

    // Worked case: ludAdmin carries admin, limited and user. These match the "admin", "LiMiTeD"
    // and "user" mappings and yield ROLE_ADMIN, ROLE_LIMITED and ROLE_USER. ImmutableSet equality
    // ignores order, so the stub matches whatever order the roles are collected in.
    Mockito.when(userMapper.mapUser(Mockito.eq(ADMINNAME),
        Mockito.eq(Collections.singletonMap(AuthScope.global(),
            ImmutableSet.of(UserRole.ROLE_USER,
                UserRole.ROLE_LIMITED,
                UserRole.ROLE_ADMIN))))).thenReturn(admin);

    LdapUserDetails ludAdmin = Mockito.mock(LdapUserDetails.class);
    Mockito.when(ludAdmin.getUsername()).thenReturn(ADMINNAME);
    Mockito.when((Object) ludAdmin.getAuthorities())
        .thenReturn(ImmutableSet.<GrantedAuthority>of(
            new SimpleGrantedAuthority("admin"),
            new SimpleGrantedAuthority("limited"),
            new SimpleGrantedAuthority("user")));
    Mockito.when(mapper.mapUserFromContext(Mockito.any(DirContextOperations.class),
            Mockito.eq(ADMINNAME), Mockito.anyCollection())).thenReturn(ludAdmin);

    // ludNonUser has no stubbed authorities, so the mock returns an empty collection and no group
    // code can match. The last call is not asserted; it only must not throw.
    LdapUserDetails ludNonUser = Mockito.mock(LdapUserDetails.class);
    Mockito.when(ludNonUser.getUsername()).thenReturn(NONUSERNAME);
    Mockito.when(mapper.mapUserFromContext(Mockito.any(DirContextOperations.class),
            Mockito.eq(NONUSERNAME), Mockito.anyCollection())).thenReturn(ludNonUser);

    // assertSame shows that the returned object is the exact CMFUser produced by the UserMapper
    // stub, not merely an equal one.
    Assert.assertSame(user, ctxMapper.mapUserFromContext(null, USERNAME, null));
    Assert.assertSame(admin, ctxMapper.mapUserFromContext(null, ADMINNAME, null));
    ctxMapper.mapUserFromContext(null, NONUSERNAME, null);
  }

  @Test
  public void testWeirdGroupLists() {
    // Covers mapping lists where one code appears in several entries and the same role is
    // reachable under several codes.
    CmfLdapUserDetailsContextMapper ctxMapper = new CmfLdapUserDetailsContextMapper() {
      protected ExternalMapperStrategy createStrategyInstance(
          final Set<String> ldapCodesNormalized) {
        return new ExternalMapperStrategy(MAPPING_MATCHER,
            new Function<DbExternalMapping, Boolean>() {
              @Override
              public Boolean apply(DbExternalMapping mapping) {
                return ldapCodesNormalized.contains(mapping.getCode().toLowerCase());
              }
            }) {
          protected List<DbExternalMapping> getExternalMappings(CmfEntityManager cmfEM) {
            List<DbExternalMapping> result = Lists.newArrayList();
            result.add(createGlobalExternalMapping(USERNAME, UserRole.ROLE_USER));
            result.add(createGlobalExternalMapping("a", UserRole.ROLE_USER));
            result.add(createGlobalExternalMapping("b", UserRole.ROLE_USER));
            result.add(createGlobalExternalMapping("b", UserRole.ROLE_ADMIN));
            // Code "a" now appears twice, with ROLE_USER and ROLE_LIMITED, so the single LDAP
            // group "a" must gather both roles. The "b" and "c" entries are never matched by
            // ludUser.
            result.add(createGlobalExternalMapping("a", UserRole.ROLE_LIMITED));
            result.add(createGlobalExternalMapping("b", UserRole.ROLE_LIMITED));
            result.add(createGlobalExternalMapping("c", UserRole.ROLE_CONFIGURATOR));
            result.add(createGlobalExternalMapping("dashboarduser", UserRole.ROLE_DASHBOARD_USER));
            return result;
          }
        };
      }
    };

    CMFUser user = CMFUser.newBuilder()
        .setAuthorities(singtonGrantsMap(UserRole.ROLE_USER))
        .setUsername(USERNAME)
        .build();
    ScmParamTrackerStore spts = Mockito.mock(ScmParamTrackerStore.class);
    UserMapper userMapper = Mockito.mock(UserMapper.class);

    ctxMapper.initialize(emf, userMapper, spts);
    LdapUserDetailsMapper mapper = Mockito.mock(LdapUserDetailsMapper.class);
    ctxMapper.setLdapUserDetailsMapper(mapper);

    // The expected set for group "a" is ROLE_USER plus ROLE_LIMITED in global scope. If ROLE_ADMIN
    // or ROLE_CONFIGURATOR from the unmatched codes leaked in, the arguments would differ and the
    // stub would return null, failing the assertSame below.
    Mockito.when(userMapper.mapUser(Mockito.eq(USERNAME),
        Mockito.eq(Collections.singletonMap(AuthScope.global(),
            ImmutableSet.of(UserRole.ROLE_USER, UserRole.ROLE_LIMITED))))).thenReturn(user);

    LdapUserDetails ludUser = Mockito.mock(LdapUserDetails.class);
    Mockito.when(ludUser.getUsername()).thenReturn(USERNAME);
    Mockito.when((Object) ludUser.getAuthorities())
        .thenReturn(ImmutableSet.<GrantedAuthority>of(new SimpleGrantedAuthority("a")));
    Mockito.when(mapper.mapUserFromContext(Mockito.any(DirContextOperations.class),
            Mockito.eq(USERNAME), Mockito.anyCollectionOf(GrantedAuthority.class)))
        .thenReturn(ludUser);

    Assert.assertSame(user, ctxMapper.mapUserFromContext(null, USERNAME, null));
  }

  @Test
  public void testNoMissingRoles() {
    // Every role except the ones removed below must be reachable through a mapping parameter
    Set<UserRole> expectedRoles = Sets.newHashSet(UserRole.values());
    expectedRoles.remove(UserRole.ROLE_USER);
    expectedRoles.remove(UserRole.ROLE_CLUSTER_CREATOR);
    expectedRoles.remove(UserRole.ROLE_LIMITED_CLUSTER_ADMIN);

    // Comparing as sets means a role mapped by two parameters counts once. A role missing from
    // PARAMS_TO_ROLE, or any of the three removed roles appearing there, makes the sets unequal.
    Assert.assertEquals(expectedRoles,
        ImmutableSet.copyOf(CmfLdapUserDetailsContextMapper.PARAMS_TO_ROLE.values()));
  }

  /**
   * Builds the authority map a CMFUser builder takes: a single global-scope entry listing the
   * authorities created from the role's own authority set.
   */
  private Map<AuthScope, ImmutableList<GrantedAuthority>> singtonGrantsMap(UserRole roleUser) {
    return Collections.singletonMap(AuthScope.global(),
        ImmutableList.copyOf(CMFUserDetailsService.createAuthoritySet(roleUser.getAuthorities())));
  }


  private DbExternalMapping createGlobalExternalMapping(String code, UserRole role) {
    // Stubs only the code, a single DbAuthRole for the role, and the LDAP type. The code is
    // returned exactly as given, so mixed-case codes reach the predicate unchanged.
    DbExternalMapping m = Mockito.mock(DbExternalMapping.class);
    Mockito.when(m.getCode()).thenReturn(code);
    Mockito.when(m.getImmutableAuthRole())
        .thenReturn(ImmutableSet.of(new DbAuthRole(role)));
    Mockito.when(m.getExternalMappingType())
        .thenReturn(ExternalMappingType.LDAP);
    return m;
  }
}
