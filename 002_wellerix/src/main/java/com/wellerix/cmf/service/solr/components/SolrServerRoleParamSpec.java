package com.wellerix.cmf.service.solr.components;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.AbstractRoleParamSpec;
import com.wellerix.cmf.service.config.ParamSpecImpl;
import com.wellerix.cmf.service.solr.SolrServiceHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Parameter spec representing Solr specific Solr Server roles.
 *
 */
public class SolrServerRoleParamSpec extends AbstractRoleParamSpec {
  /**
   * Role type name taken from the handler so the valid roles and valid role types use the same
   * string.
   */
  private static String SOLR_SERVER_ROLENAME = SolrServiceHandler.RoleNames.SOLR_SERVER.name();

  protected SolrServerRoleParamSpec(Builder<?> builder) {
    super(builder);
  }

  @Override
  protected List<DbRole> getValidRoles(CmfEntityManager cmfEntityManager,
      DbService dependentService) {
    // Only a SOLR service can supply roles for this spec; any other service type throws
    // IllegalArgumentException.
    Preconditions.checkArgument(dependentService.getServiceType().equals("SOLR"));

    // use the existing method to find roles with the given role type
    return Lists.newArrayList(dependentService.getRolesWithType(SOLR_SERVER_ROLENAME));

  }

  @Override
  protected Set<String> getValidRoleTypes() {
    return ImmutableSet.of(SOLR_SERVER_ROLENAME);
  }

  /**
   * Builder subtype.
   *
   * @param <S> This is a generic type of the Builder which must derive from {@link Builder}.
   *
   */
  public static class Builder<S extends Builder<S>> extends
      ParamSpecImpl.Builder<S, DbRole> {

    /**
     * Protected so instances are made through builder() or subclasses.
     */
    protected Builder() {}

    public SolrServerRoleParamSpec build() {
      return new SolrServerRoleParamSpec(this);
    }
  }

  /**
   * Returns new SolrServerRoleParamSpec builder.
   *
   * @return new SolrServerRoleParamSpec builder.
   */
  public static Builder<?> builder() {
    return new Builder<>();
  }

}
