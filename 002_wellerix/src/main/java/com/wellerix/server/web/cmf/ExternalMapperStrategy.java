package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbExternalMapping;
import com.wellerix.cmf.model.ExternalMappingType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.user.UserRole;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * Strategy for fetching the scoped roles granted by the stored external mappings.
 */
public class ExternalMapperStrategy {
  private final Function<ExternalMappingType, Boolean> mappingMatcher;
  private final Function<DbExternalMapping, Boolean> codeApplies;
  
  /**
   * Set up a strategy that will iterate over all external mapping in order to figure out which role(s) are relevant.
   *  
   * @param mappingMatcher Predicate deciding whether a mapping type is handled by this strategy
   * @param codeApplies Predicate deciding whether a single mapping applies
   */
  public ExternalMapperStrategy(Function<ExternalMappingType, Boolean> mappingMatcher, Function<DbExternalMapping, Boolean> codeApplies) {
    this.mappingMatcher = mappingMatcher;
    this.codeApplies = codeApplies;
  }
  
  /**
   * The actual driver for looking up the mapping.
   * 
   * @return A map of the roles and their scopes that were fetched
   */
  public HashMultimap<AuthScope, UserRole> fetchMapping(EntityManagerFactory emf) {
    // Entries for the same scope from several mappings are merged, and a role repeated for a scope
    // is stored once because the multimap is set-backed.
    HashMultimap<AuthScope, UserRole> scopedRoles = HashMultimap.create();
    final CmfEntityManager cmfEM = new CmfEntityManager(emf);
    try {
      // The transaction is opened for rollback and read-only, so nothing done while reading
      // mappings is committed.
      cmfEM.beginForRollbackAndReadonly();
      for (final DbExternalMapping eMap : getExternalMappings(cmfEM)) {
        // Mappings whose type this strategy does not handle are skipped before their roles are
        // decoded.
        if (!mappingMatcher.apply(eMap.getExternalMappingType())) {
          continue;
        }
        // Roles are decoded before codeApplies is checked, so a mapping with an undecodable role
        // fails the whole lookup even if it would not apply.
        final Map<AuthScope, Set<UserRole>> roles = CMFUserDetailsService.getRoles(eMap.getImmutableAuthRole());
        if (!codeApplies.apply(eMap)) {
          continue;
        }
        // Each scope's role set is added whole; an empty set adds nothing for that scope.
        for (Map.Entry<AuthScope, Set<UserRole>> entry : roles.entrySet()) {
          scopedRoles.putAll(entry.getKey(), entry.getValue());
        }
      }
    } catch (Exception e) {
      // Any failure is reported as an AuthenticationServiceException.
      Throwables.propagateIfInstanceOf(e, AuthenticationServiceException.class);
      // Every other failure, including ones from the predicates, is wrapped with one generic
      // message and the cause attached.
      throw new AuthenticationServiceException("Authentication failed. Please try again.", e);
    } finally {
      // The entity manager is closed on success and on failure alike.
      cmfEM.close();
    }
    // An empty multimap means no handled mapping applied.
    return scopedRoles;
  }

  @VisibleForTesting
  protected List<DbExternalMapping> getExternalMappings(final CmfEntityManager cmfEM) {
    // Overridable so tests can supply mappings without a database.
    return cmfEM.findAllExternalMappings();
  }

}
