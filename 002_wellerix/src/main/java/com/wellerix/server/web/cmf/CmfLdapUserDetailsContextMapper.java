package com.wellerix.server.web.cmf;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.LdapUserDetailsMapper;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * Class used to initialize and contain necessary information for authenticating users against a custom authority in the
 * database.  See {@link com.wellerix.server.web.cmf.CMFUserDetailsService} for the other half of this class.
 */
public class CmfLdapUserDetailsContextMapper implements UserDetailsContextMapper {

  private static final Logger LOG = LoggerFactory.getLogger(CmfLdapUserDetailsContextMapper.class);
  /**
   * Repeated "logged in without any roles" messages are rate limited to one every five minutes so
   * a misconfigured mapping does not flood the log on every login.
   */
  private static ThrottlingLogger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  /**
   * Only database mappings of type LDAP are considered by the strategy built in
   * createStrategyInstance.
   */
  @VisibleForTesting
  static final Function<ExternalMappingType, Boolean> MAPPING_MATCHER =
      new Function<ExternalMappingType, Boolean>() {
        @Override
        public Boolean apply(ExternalMappingType type) {
          return type == ExternalMappingType.LDAP;
        }
      };

  private LdapUserDetailsMapper udm = new LdapUserDetailsMapper();
  private UserMapper userMapper = null;
  private EntityManagerFactory emf;

  /**
   * Map of SCM param spec to the specific UserRole it refers to for lookup purposes.
   */
  @VisibleForTesting
  static final Map<ParamSpec<List<String>>, UserRole> PARAMS_TO_ROLE =
      ImmutableMap.<ParamSpec<List<String>>, UserRole>builder()
          .put(ScmParams.LDAP_ADMIN_GROUPS, UserRole.ROLE_ADMIN)
          .put(ScmParams.LDAP_CLUSTER_ADMIN_GROUPS, UserRole.ROLE_CLUSTER_ADMIN)
          .put(ScmParams.LDAP_CONFIGURATOR_GROUPS, UserRole.ROLE_CONFIGURATOR)
          .put(ScmParams.LDAP_OPERATOR_GROUPS, UserRole.ROLE_OPERATOR)
          .put(ScmParams.LDAP_LIMITED_GROUPS, UserRole.ROLE_LIMITED)
          .put(ScmParams.LDAP_BDR_ADMIN_GROUPS, UserRole.ROLE_BDR_ADMIN)
          .put(ScmParams.LDAP_NAVIGATOR_ADMIN_GROUPS, UserRole.ROLE_NAVIGATOR_ADMIN)
          .put(ScmParams.LDAP_USER_ADMIN_GROUPS, UserRole.ROLE_USER_ADMIN)
          .put(ScmParams.LDAP_AUDITOR_GROUPS, UserRole.ROLE_AUDITOR)
          .put(ScmParams.LDAP_KEY_ADMIN_GROUPS, UserRole.ROLE_KEY_ADMIN)
          .put(ScmParams.LDAP_DASHBOARD_USER_GROUPS, UserRole.ROLE_DASHBOARD_USER)
          .build();

  /**
   * The param tracker store is accepted to satisfy the shared initialize signature but is not used
   * here; initialize must run before mapUserFromContext or the null check on userMapper fails.
   */
  public void initialize(EntityManagerFactory emf, UserMapper userMapper, ScmParamTrackerStore spts) {
    this.userMapper = userMapper;
    this.emf = emf;
  }

  /**
   * Use the provided context to map the information needed for our application
   *
   * @param ctx The directory context to use for mapping.
   * @param username The username of the individual being authenticated.
   * @param authorities The authorities associated with this user.
   * @return A user object that can be saved off for authentication.
   */
  @Override
  public UserDetails mapUserFromContext(DirContextOperations ctx,
                                        String username,
                                        Collection<? extends GrantedAuthority> authorities) {


    // Fails fast with a NullPointerException if initialize was never called, before any LDAP
    // mapping work is done.
    Preconditions.checkNotNull(userMapper);
    // Calling the LdapUserDetailsMapper first maps the LDAP information
    UserDetails lud = udm.mapUserFromContext(ctx, username, authorities);
    String user;

    // The user ID and list of groups from LDAP is converted into a format that
    // is case-insensitive and put in a set.
    Set<String> ldapCodesNormalized = Sets.newHashSet();

    // Any runtime failure while reading the mapped username or authorities, for example a null
    // username, is reported to Spring Security as an authentication service failure rather than an
    // unchecked error.
    try {
      user = lud.getUsername(); //We get and lower case the username
      // The username itself goes into the same set as the groups, so a mapping whose code equals
      // the user ID matches just like a group mapping.
      ldapCodesNormalized.add(user.toLowerCase());

      //Then, all of the authorities/groups on the user are lowered as well and added to
      //the list of normalized codes
      for(GrantedAuthority ga: lud.getAuthorities()) {

        String auth = ga.getAuthority();

        // Authorities with no string form cannot match any mapping code and are skipped.
        if(auth == null)
          continue;

        // Group names are trimmed and lowercased; mapping codes are only lowercased in the
        // matcher, so a code stored with surrounding spaces never matches.
        ldapCodesNormalized.add(auth.trim().toLowerCase());

      }
    } catch (RuntimeException exception){
      throw new AuthenticationServiceException("Authentication failed. Please try again.", exception);
    }

    //From here, the strategy object can be created so that it can determine the scoped roles
    HashMultimap<AuthScope, UserRole> scopedRoles = createStrategyInstance(ldapCodesNormalized).fetchMapping(emf);

    // A user with no roles is still mapped and returned, not rejected here.
    if (scopedRoles.isEmpty()) {
      THROTTLED_LOG.info(String.format("External user %s logged in without any roles.", user));
    }
    // Lastly, the role mappings are used to generate the necessary Spring security authorities
    // Annotations need to be added for type safety.
    Map<?, ?> temp = scopedRoles.asMap();
    // The multimap's asMap view has Collection values; the cast is sound only because HashMultimap
    // keeps its values in Sets.
    @SuppressWarnings("unchecked") Map<AuthScope, Set<UserRole>> safe = (Map<AuthScope, Set<UserRole>>)temp;
    return userMapper.mapUser(user, safe);
  }

  /**
   * Based on the information that has been gathered from LDAP, a new strategy object
   * should be generated that is then used to generate the authorities.
   *
   * In order to support unit testing this class, it is extracted into its own function.
   *
   * @param ldapCodesNormalized The ldap normalized codes that are used to populate the mapper function
   */
  @VisibleForTesting
  protected ExternalMapperStrategy createStrategyInstance(final Set<String> ldapCodesNormalized) {

    // Custom function to use user-specific information that is bound to the LDAP specification.
    // The function matcher only relies on type information that comes directly from SCM's database.
    Function<DbExternalMapping, Boolean> fnMatcher =
        new Function<DbExternalMapping, Boolean>() {
          @Override
          public Boolean apply(DbExternalMapping mapping) {
            // Matching is case-insensitive on the code side; a mapping with a null code would
            // throw here.
            return ldapCodesNormalized.contains(mapping.getCode().toLowerCase());
          }
        };

    return new ExternalMapperStrategy(MAPPING_MATCHER, fnMatcher);
  }

  /**
   * Delegates mapping the user into the directory context to the default mapper.
   */
  public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
    udm.mapUserToContext(user, ctx);
  }

  /**
   * Setter used for unit testing to provide a mock
   * @param udm The LDAPUserDetailsMapper to use
   */
  @VisibleForTesting
  void setLdapUserDetailsMapper(LdapUserDetailsMapper udm) {
    this.udm = udm;
  }
}
