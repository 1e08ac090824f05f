/*
 * Turns an already authenticated SAML credential into a CMF user. It logs the NameID and
 * attributes, takes the user id from the NameID or from a configured attribute, and then maps
 * roles. Roles come either from a role attribute or from the exit result of an external script run
 * with the uid. Both role paths go through fetchMappings, which reads the external mappings from
 * the database and merges the roles of each match by scope. A user with no roles gets a
 * placeholder with no authorities, so authorization fails later; otherwise UserMapper builds the
 * user.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.CommandRunner;
import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.opensaml.saml2.core.Attribute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.userdetails.SAMLUserDetailsService;

/* SAMLUserDetailsService that maps users authenticated against a SAML IDP
 * to CMF users and their roles.
 */
public class CMFSAMLUserDetailsService implements SAMLUserDetailsService {

  /**
   * Used both to open CmfEntityManager instances and to build the UserMapper.
   */
  private final EntityManagerFactory emf;
  private final OperationsManager om;
  /**
   * Supplies every SAML setting (user source, role mapper, attribute names, script path), looked
   * up on each login.
   */
  private final ScmParamTrackerStore spts;

  private static Logger LOG =
      LoggerFactory.getLogger(CMFSAMLUserDetailsService.class);

  @Autowired
  public CMFSAMLUserDetailsService(EntityManagerFactory emf,
      OperationsManager om, ScmParamTrackerStore spts) {
    this.emf = emf;
    this.om = om;
    this.spts = spts;
  }

  /**
   * Determines the user id and maps roles to the user.
   * <p>
   * When the method is called, the SAML response has already been authenticated
   */
  @Override
  public Object loadUserBySAML(SAMLCredential credential)
      throws UsernameNotFoundException {

    // LOG all debug info extracted from the return 
    // SAML message
    final String nameID = credential.getNameID().getValue();
    LOG.debug("SAML NameID: {}", nameID);
   
    // Attribute values are gathered only to be logged at debug level; null values are dropped from
    // the printed list.
    for (Attribute attribute : credential.getAttributes()) {
      List<String> values = Lists.newArrayList();
      for (String value : credential.getAttributeAsStringArray(attribute.getName())) {
        if (value != null) {
          values.add(value);
        }
      }
      LOG.debug("SAML Attribute: {} = {}", attribute.getName(), values.toString());
    }

    String uidValue;
    ScmParams.SAMLUserSource source = spts.get(ScmParams.SAML_USER_SOURCE);
    // The user source setting decides where the uid comes from; an unknown source, or a missing
    // uid attribute, skips role mapping entirely.
    switch (source) {
    case NAMEID:
      uidValue = nameID; 
      break;
    case ATTRIBUTE:
      final String oidUser = spts.get (ScmParams.SAML_OID_USER);
      final Attribute uid = credential.getAttribute(oidUser);
      if (uid == null) {
        LOG.warn("Could not find uid attribute '{}' in SAML Credential. User will not be authorized", oidUser);
        // Uses the NameID as the username but passes null roles, so mapUser returns the
        // unauthorized placeholder.
        return mapUser(nameID, null);
      }
      uidValue = credential.getAttributeAsString(uid.getName());
      break;
    default:
      LOG.warn("Unknown SAML User source: {}. User will not be authorized",
        source.name());
      return mapUser(nameID, null);
    }
    LOG.debug("SAML Credential: uid = {}", uidValue);
    
    // map roles for the user
    Map<AuthScope, Set<UserRole>> roles;
    ScmParams.SAMLRoleMapper mapper = spts.get(ScmParams.SAML_ROLE_MAPPER);
    // Any mapper other than ATTRIBUTE or SCRIPT leaves roles null, which mapUser turns into the
    // placeholder user.
    switch (mapper) {
    case ATTRIBUTE:
      roles = mapRoleFromAttributes(credential);
      break;
    case SCRIPT:
       roles = mapRoleFromScript(uidValue);
       break;
    default:
      roles = null;
      LOG.warn("Unknown SAML Role mapper: {}. Users will not be authorized.",
               mapper.name());
      break;
    }
    
    return mapUser(uidValue, roles);
  }

  /**
   * Map roles using an external script.
   * @param uidValue uid
   */
  private Map<AuthScope, Set<UserRole>> mapRoleFromScript(String uidValue) {

    // Run the role script to get the role results
    String script = spts.get(ScmParams.SAML_ROLE_SCRIPT);
    // The script path is the command and the uid its single argument.
    CommandRunner.CommandResult result = runCommand(ImmutableList.of(script, uidValue));
    // A failed run returns an empty map, which mapUser handles the same way as no roles.
    if (result.exception != null) {
      LOG.error("SAML role mapper script failed. User will not be authorized:", result.exception);
      return Maps.newHashMap();
    }

    // The script's result is reduced to an int using the helper shared with the external script
    // authentication provider, then compared against each SAML_SCRIPT mapping code.
    final int returnCode =
        CmfExternalScriptAuthenticationProvider.AuthScript.doProperConversion(result);

    return fetchMappings(new Predicate<DbExternalMapping>() {
      @Override
      public boolean apply(DbExternalMapping input) {
        if (input.getExternalMappingType() != ExternalMappingType.SAML_SCRIPT) {
          return false;
        }
        final int intCode;
        try {
          // Codes are stored as strings; a non-numeric code is logged and skipped rather than
          // aborting the lookup, while a code of "2" matches a result of 2.
          intCode = Integer.parseInt(input.getCode());
        } catch (NumberFormatException e) {
          LOG.warn(String.format(
              "Invalid value %s in DB for external mapping of type %s",
              input.getCode(), input.getExternalMappingType()));
          return false;
        }
        return returnCode == intCode;
      }
    });
  }

  /**
   * Map roles from SAML attributes
   */
  private Map<AuthScope, Set<UserRole>> mapRoleFromAttributes(SAMLCredential credential) {

    String oidRole = spts.get(ScmParams.SAML_OID_ROLE);
    final Attribute role = credential.getAttribute(oidRole); 
    final String roleValue;
    if (role != null) {
      roleValue = credential.getAttributeAsString(role.getName());
      LOG.debug("SAML Credential: role = {}", roleValue);
    }
    else {
      roleValue = "";
    }
    return fetchMappings(new Predicate<DbExternalMapping>() {
      @Override
      public boolean apply(DbExternalMapping input) {
        // Only SAML_ATTRIBUTE mappings are matched, and the comparison ignores case, so a stored
        // code "Admin" matches a role value "ADMIN"; the whole attribute string is compared, not
        // its parts.
        return input.getExternalMappingType() == ExternalMappingType.SAML_ATTRIBUTE &&
               roleValue.equalsIgnoreCase(input.getCode());
      }
    });
  }

  /**
   * Instantiate a CMFUser for the given user name and roles.
   * 
   * @param username the user name
   * @param roles the roles
   * @return the CMFUser
   */
  private UserDetails mapUser(String username, Map<AuthScope, Set<UserRole>> roles) {
    // Throws NullPointerException for a null username.
    Preconditions.checkNotNull(username);

    // A null map and an empty map both lead to a user marked external with no authorities.
    if (roles == null || roles.isEmpty()) {
      // if the user has no role, its authorization will fail later
      // We create a fake User return, which will fail authorization.
      return CMFUserDetailsService.CMFUser.newBuilder()
                           .setUsername(username)
                           .setPasswordHash("-")
                           .setAuthorities(ImmutableMap.of())
                           .setSalt(0L)
                           .setIsExternal(true).build();
    } else {
      // use the usual SCM code to map a user from roles
      return new UserMapper(emf, om).mapUser(username, roles);
    }
  }

  /**
   * Package-private so tests can replace the external command execution.
   */
  @VisibleForTesting
  CommandRunner.CommandResult runCommand(List<String> args) {
    return CommandRunner.run(args);
  }

  /**
   * Package-private so tests can supply their own entity manager.
   */
  @VisibleForTesting
  CmfEntityManager getCmfEntityManager() {
    return new CmfEntityManager(emf);
  }

  /**
   * Collects, per scope, the union of the roles from every database mapping that passes the
   * filter.
   */
  private Map<AuthScope, Set<UserRole>> fetchMappings(
      Predicate<DbExternalMapping> filter) {
    // collect the roles of all matching mappings per scope
    HashMultimap<AuthScope, UserRole> result = HashMultimap.create();
    CmfEntityManager cmfEM = getCmfEntityManager();

    // Lookup external mappings in the DB
    try {
      // Reads run in a read-only transaction that is rolled back on failure and never committed
      // here.
      cmfEM.beginForRollbackAndReadonly();
      // Search for any role mappings that match these attributes
      for (DbExternalMapping mapping : cmfEM.findAllExternalMappings()) {
        if (filter.apply(mapping)) {
          for (Map.Entry<AuthScope, Set<UserRole>> entry : CMFUserDetailsService.getRoles(
              mapping.getImmutableAuthRole()).entrySet()) {
            // HashMultimap keeps one copy of each role per scope, so two mappings granting the
            // same role in the same scope yield a single entry.
            result.putAll(entry.getKey(), entry.getValue());
          }
        }
      }
    } catch (AuthenticationServiceException e) {
      // An AuthenticationServiceException is rethrown unchanged after rollback; any other
      // exception is wrapped with a generic message so the login fails cleanly.
      cmfEM.rollback();
      throw e;
    } catch (Exception e) {
      cmfEM.rollback();
      throw new AuthenticationServiceException("Authentication failed. Please try again.", e);
    } finally {
      // The entity manager is closed on every path, including after a rollback.
      cmfEM.close();
    }
    // An empty result is only logged here; the caller turns it into the unauthorized placeholder.
    if (result.isEmpty()) {
      LOG.warn("SAML role mapping did not assign a role. User will not be authorized.");
    }
    // The asMap values of a SetMultimap are Sets, so going through a wildcard map lets the
    // unchecked cast expose them as Set<UserRole>.
    Map<?,?> temp = result.asMap();
    @SuppressWarnings("unchecked")
    Map<AuthScope, Set<UserRole>> safe = (Map<AuthScope, Set<UserRole>>) temp;
    return safe;
  }

}
