package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.user.UserRole;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.jvnet.libpam.PAM;
import org.jvnet.libpam.PAMException;
import org.jvnet.libpam.UnixUser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Class used to initialize and contain necessary information for
 * authenticating users against pam groups -> roles mapping.
 */
public class CmfPamAuthenticationProvider
    implements CmfAuthenticationProvider, CmfUserLoader{

  final static Logger LOG = LoggerFactory.getLogger(CmfPamAuthenticationProvider.class);
  final String serviceName;
  EntityManagerFactory emf;
  UserMapper userMapper;
  PamUserProvider pamUserProvider;


  /**
   * This class provides user id, authentication state, and a set of groups
   * for the user.
   * It's the representation of a UnixUser as returned by pam.
   */
  protected static class PamUser {
    private boolean isAuthenticated;
    private String username;
    private Set<String> groups;

    PamUser(){
    }

    public String getUsername() {
      return username;
    }

    public void setUsername(String username) {
      this.username = username;
    }

    public boolean isAuthenticated() {
      return isAuthenticated;
    }

    public void setAuthenticated(boolean authenticated) {
      isAuthenticated = authenticated;
    }

    public Set<String> getGroups() {
      return groups;
    }

    public void setGroups(Set<String> groups) {
      this.groups = groups;
    }
  }

  /**
   * This class handles interaction with jvnet implementation of
   * pam.
   * The serviceName is the name of the file under
   * /etc/pam.d/ without any extension
   */
  protected static class PamUserProvider {

    String serviceName;
    PAM pam;

    PamUserProvider(){
    }

    /**
     * @param serviceName name of pam authentication configuration
     * - in other words it's the file under /etc/pam.d/ that has
     * instructions for pam about authentication.
     * For example, if the operating system has accounts stored
     * in sssd, which is an implementation of pam, and if "authconfig"
     * command was run with "use sssd for authentication" flag,
     * then there will be a file called /etc/pam.d/system-auth that contains
     * included configuration file "system-auth-ac".
     * We can pass "system-auth" here to do pam authentication with
     * sssd accounts.
     */
    public PamUserProvider(String serviceName)
      throws PAMException{
      this.serviceName = serviceName;
      this.pam =  new PAM(serviceName);
    }

    /**
     * Method to authenticate user with a pam service and retrieve users groups
     * @param username username
     * @param password password for username
     */
    public PamUser authPamUser(String username, String password){

      PamUser pamUser = new PamUser();
      pamUser.setUsername(username);

      try {
        // Throws PAMException on bad credentials; that case falls through and returns an
        // unauthenticated user rather than propagating.
        UnixUser unixUser = this.pam.authenticate(username, password);
        pamUser.setAuthenticated(true);
        pamUser.setGroups(unixUser.getGroups());
        return pamUser;
      }
      catch (PAMException e){
        // The exception text is appended to the message instead of being passed as a throwable, so
        // no stack trace is logged.
        LOG.error("The authentication failed." + e);
      }

      pamUser.setAuthenticated(false);
      return pamUser;
    }

    public void disposePam(){
      pam.dispose();
    }

    public String getServiceName() {
      return serviceName;
    }
  }

  /**
   * Creates a provider for the "login" pam service without initializing pam.
   */
  CmfPamAuthenticationProvider() {
    // This constructor leaves pamUserProvider null; authenticate will throw a NullPointerException
    // unless a provider is assigned afterwards.
    serviceName = "login";
  }

  /**
   * Constructor creates pamUserProvider with the service name.
   * @param serviceName name of pam service as described in PamUserProvider
   *                    constructor description
   */
  public CmfPamAuthenticationProvider(String serviceName){

    Preconditions.checkNotNull(serviceName);
    this.serviceName = serviceName;

    LOG.info("Initializing PAM authentication");
    // Make sure we can use libPam before starting authentication
    try {
      // Creating the PAM handle loads the native library, so a missing library surfaces here as
      // UnsatisfiedLinkError at construction time rather than on the first login.
      pamUserProvider = new PamUserProvider(this.serviceName);
    } catch (UnsatisfiedLinkError noPamException) {
      LOG.error("Unable to load library 'pam'");
      throw new AuthenticationServiceException("Unable to load library 'pam'", noPamException);
    } catch (PAMException exception) {
      LOG.error("Unexpected exception when initializing PAM");
      throw new AuthenticationServiceException(
          "Unexpected exception when initializing PAM", exception);
    }
  }

  /**
   * Authenticates the username and password against pam and creates
   * an internal authentication token for the mapped user.
   */
  @Override
  public CmfUsernamePasswordAuthenticationToken authenticate(Authentication authentication) throws AuthenticationException {

    Preconditions.checkNotNull(userMapper);

    String username = String.valueOf(authentication.getPrincipal());
    String password = String.valueOf(authentication.getCredentials());

    // Names with this reserved prefix belong to internal accounts and are refused before PAM is
    // contacted.
    if (username.startsWith("__cloudera_internal_user__")) {
      throw new AuthenticationServiceException("Internal Management Users cannot be externally authenticated.");
    }

    // The raw username is used for PAM and role mapping; unlike the LDAP path, it is not
    // lowercased.
    PamUser pamUser = pamUserProvider.authPamUser(username, password);

    if(pamUser.isAuthenticated()) {
      Set<String> pamGroups = pamUser.getGroups();
      LOG.info("PAM Authentication passed.");

      try{
        CMFUserDetailsService.CMFUser cmfUser = mapUserToRoles(username, pamGroups);

        CmfUsernamePasswordAuthenticationToken result =
            new CmfUsernamePasswordAuthenticationToken(cmfUser);
        result.setDetails(authentication.getDetails());
        return result;
      }
      catch (Exception e) {
        LOG.error("Problem with CMFUser initialization in PAM");
        throw e;
      }

    }

    // Reached only when PAM rejected the credentials.
    throw new AuthenticationServiceException("Authentication failed, wrong username or password.");
  }

  @Override
  public UserDetailsAndGroups loadUserByUsername(String username) {
    Set<String> pamGroups;

    try {
      // Looks up the Unix account without a password, so this path loads groups for an already
      // known user and performs no authentication.
      UnixUser unixUser = new UnixUser(username);
      pamGroups = unixUser.getGroups();
    } catch (PAMException e) {
      LOG.error("Bad unix user in pam.", e);
      //fall back to default behavior if the pam user can't be loaded
      //don't include authorities since there aren't any.
      CMFUserDetailsService.CMFUser defaultUser = mapUserToRoles(username, ImmutableSet.<String>of());
      // Null authorities signal that the groups could not be loaded, even though the user object
      // is still built with no roles.
      return new UserDetailsAndGroups(defaultUser, null);
    }

    //if the pam user is loaded, then grab the authorities mapped to the user's groups
    try {
      final CMFUserDetailsService.CMFUser cmfUser = mapUserToRoles(username, pamGroups);
      return new UserDetailsAndGroups(cmfUser, cmfUser.getAuthorities());
    } catch (Exception e) {
      LOG.error("Problem with CMFUser initialization in PAM", e);
      throw e;
    }
  }

  /**
   * Creates a scoped authorities map and returns CMFUser object.
   */
  private CMFUserDetailsService.CMFUser mapUserToRoles(final String username, final Set<String> pamGroups){
    Map<AuthScope, Set<UserRole>> roles =
        fetchMappings(new Predicate<DbExternalMapping>() {
          @Override
          public boolean apply(DbExternalMapping mapping) {
            // PAM groups are matched against LDAP type mappings, and the comparison is exact and
            // case-sensitive, unlike the LDAP mapper.
            return mapping.getExternalMappingType() == ExternalMappingType.LDAP &&
                pamGroups.contains(mapping.getCode());
          }
        });

    CMFUserDetailsService.CMFUser result = userMapper.mapUser(username, roles);

    return result;
  }

  /**
   * Registers the entity manager factory and the user mapper.
   *
   * @param emf cmf entity manager factory
   * @param userMapper user mapper to map cmf users
   */
  @Override
  public void initialize(EntityManagerFactory emf, UserMapper userMapper, ScmParamTrackerStore spts){
    this.emf = emf;
    this.userMapper = userMapper;
  }

  @Override
  public boolean supports(Class<?> authentication) {
    return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
  }


  /**
   * Collects the scoped roles of all database external mappings accepted by the filter.
   *
   * @param filter the function used to determine whether or not a mapping should be utilized
   */
  protected Map<AuthScope, Set<UserRole>> fetchMappings(Predicate<DbExternalMapping> filter){
    HashMultimap<AuthScope, UserRole> result = HashMultimap.create();
    CmfEntityManager cmfEM = getCmfEntityManager();

    //Now, run the mappings through the function
    try {
      // The transaction is read-only and always rolled back or closed, so mapping lookups never
      // write to the database.
      cmfEM.beginForRollbackAndReadonly();

      //Iterate all of the external mappings and call the predicate to filter them.
      //Once a match is found, the details are added to a map that is returned.
      for (DbExternalMapping mapping : cmfEM.findAllExternalMappings()) {

        if (filter.apply(mapping)) {
          //Since the mapping is a match, the role is pulled from the DB entry by parsing
          //and adding to the map that is to be returned.
          for(Map.Entry<AuthScope, Set<UserRole>> entry: CMFUserDetailsService.getRoles(mapping.getImmutableAuthRole()).entrySet()) {
            result.putAll(entry.getKey(), entry.getValue());
          }
        }
      }

    } catch (AuthenticationServiceException e){
      cmfEM.rollback();
      throw e;
    } catch (Exception e) {
      cmfEM.rollback();
      throw new AuthenticationServiceException("Authentication failed. Please try again.",e);
    } finally {
      cmfEM.close();
    }
    // An empty result only logs a warning; the user is still created, just without roles.
    if (result.size() == 0) {
      LOG.warn("PAM role mapping did not assign a role. User will not be authorized.");
    }

    @SuppressWarnings("unchecked")
    Map<AuthScope, Set<UserRole>> safe = (Map<AuthScope, Set<UserRole>>)(Map<?, ?>)result.asMap();
    return safe;
  }

  @VisibleForTesting
  CmfEntityManager getCmfEntityManager() {
    return new CmfEntityManager(emf);
  }

}
