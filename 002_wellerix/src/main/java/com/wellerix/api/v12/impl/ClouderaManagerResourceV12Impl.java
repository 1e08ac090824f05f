/*
 * Turns an API cluster template into the command-layer ClusterTemplate and passes it to the CMS
 * manager for import. importClusterTemplate copies scalar fields directly and converts each nested
 * list through newList, using one of the static Guava Function constants. These converters nest:
 * the service function calls the config, role, role-config-group and tag functions. The
 * instantiator is built the same way and attached last, so the template handed on carries both
 * parts. The converters hold no state and are shared by all calls.
 */
package com.wellerix.api.v12.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiClusterTemplate;
import com.wellerix.api.model.ApiClusterTemplateConfig;
import com.wellerix.api.model.ApiClusterTemplateHostInfo;
import com.wellerix.api.model.ApiClusterTemplateHostTemplate;
import com.wellerix.api.model.ApiClusterTemplateInstantiator;
import com.wellerix.api.model.ApiClusterTemplateRole;
import com.wellerix.api.model.ApiClusterTemplateRoleConfigGroup;
import com.wellerix.api.model.ApiClusterTemplateRoleConfigGroupInfo;
import com.wellerix.api.model.ApiClusterTemplateService;
import com.wellerix.api.model.ApiClusterTemplateVariable;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfigureForKerberosArguments;
import com.wellerix.api.model.ApiDataContextRef;
import com.wellerix.api.model.ApiEntityTag;
import com.wellerix.api.model.ApiProductVersion;
import com.wellerix.api.v11.impl.ClouderaManagerResourceV11Impl;
import com.wellerix.api.v12.ClouderaManagerResourceV12;
import com.wellerix.cmf.command.ClusterTemplate;
import com.wellerix.cmf.command.ClusterTemplateInstantiator;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.parcel.ProductVersion;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.security.RolesAllowed;

public class ClouderaManagerResourceV12Impl
    extends ClouderaManagerResourceV11Impl
    implements ClouderaManagerResourceV12 {

  protected ClouderaManagerResourceV12Impl() {
    this(null, null);
  }

  public ClouderaManagerResourceV12Impl(DAOFactory daoFactory,
      SslHelper sslHelper) {
    super(daoFactory, sslHelper);
  }

  /**
   * Admin-only. Every nested list read from the template and its instantiator goes through
   * newList, so a null list anywhere throws before the import is reached. The instantiator must
   * also be present, since its getters are called without a check.
   */
  @Override
  @RolesAllowed("ROLE_ADMIN")
  public ApiCommand importClusterTemplate(ApiClusterTemplate apiClusterTemplate,
      boolean addRepositories) {

    // Versions, display name and repositories are copied by reference. Host templates, products,
    // services and tags become newly built command-layer lists.
    ClusterTemplate installBPTemplate = new ClusterTemplate()
        .setCdhVersion(apiClusterTemplate.getCdhVersion())
        .setDisplayName(apiClusterTemplate.getDisplayName())
        .setCmVersion(apiClusterTemplate.getCmVersion())
        .setRepositories(apiClusterTemplate.getRepositories())
        .setHostTemplates(newList(apiClusterTemplate.getHostTemplates(),
            API_CLUSTER_TEMPLATE_HOST_TEMPLATE_TO_HOST_TEMPLATE))
        .setProducts(newList(apiClusterTemplate.getProducts(),
            API_CLUSTER_TEMPLATE_PRODUCT_VERSION_TO_PRODUCT_VERSION))
        .setServices(newList(apiClusterTemplate.getServices(),
            API_CLUSTER_TEMPLATE_SERVICE_TO_SERVICE))
        .setTags(newList(apiClusterTemplate.getTags(), API_ENTITY_TAG_TO_TAG));
    // Data context refs are optional: with no cluster spec, or a spec without refs, the names stay
    // unset. Otherwise only each ref's name is kept, so refs named dc1 and dc2 become the list
    // [dc1, dc2].
    if (apiClusterTemplate.getClusterSpec() != null && apiClusterTemplate.getClusterSpec().getDataContextRefs() != null) {
      installBPTemplate.setDataContextNames(apiClusterTemplate.getClusterSpec().getDataContextRefs().stream().map(ApiDataContextRef::getName).collect(Collectors.toList()));
    }

    ApiClusterTemplateInstantiator apiClusterTemplateInstantiator = apiClusterTemplate
        .getInstantiator();
    // Unlike the lists, keepHostTemplates is null-checked and falls back to false, while lenient
    // is passed through as given, null included.
    ClusterTemplateInstantiator clusterTemplateInstantiator =
        new ClusterTemplateInstantiator()
        .setClusterName(apiClusterTemplateInstantiator.getClusterName())
        .setHosts(newList(apiClusterTemplateInstantiator.getHosts(),
                API_CLUSTER_TEMPLATE_HOST_INFO_TO_HOST_INFO))
        .setRoleConfigGroups(newList(apiClusterTemplateInstantiator.getRoleConfigGroups(),
            API_CLUSTER_TEMPLATE_RCG_INFO_INFO_RCG_INFO))
        .setVariables(newList(apiClusterTemplateInstantiator.getVariables(),
            API_CLUSTER_TEMPLATE_VARIABLE_TO_VARIABLE))
        .setKeepHostTemplates(apiClusterTemplateInstantiator.getKeepHostTemplates() == null ? false : 
                apiClusterTemplateInstantiator.getKeepHostTemplates()).
        setLenient(apiClusterTemplateInstantiator.getLenient());
    
    // Kerberos settings are optional. The EnableKerberos object is attached before its ports are
    // filled, which works because the instantiator holds the same reference. A port left null in
    // the request is not copied, so that field keeps the value EnableKerberos starts with.
    ApiConfigureForKerberosArguments apiEnableKerberos = apiClusterTemplateInstantiator.getEnableKerberos();
    if (apiEnableKerberos != null) {
      ClusterTemplateInstantiator.EnableKerberos eb = new ClusterTemplateInstantiator.EnableKerberos();
      clusterTemplateInstantiator.setEnableKerberos(eb);
      if (apiEnableKerberos.getDatanodeTransceiverPort() != null) {
        eb.setDatanodeTranceiverPort(apiEnableKerberos.getDatanodeTransceiverPort());
      }
      if (apiEnableKerberos.getDatanodeWebPort() != null) {
        eb.setDatanodeWebPort(apiEnableKerberos.getDatanodeWebPort());
      }
    }
    
    // Uses the same name extraction as for the template's cluster spec, but reads the
    // instantiator's own spec and stores the names on the instantiator.
    if(apiClusterTemplateInstantiator.getClusterSpec() != null && 
        apiClusterTemplateInstantiator.getClusterSpec().getDataContextRefs() != null) {
      clusterTemplateInstantiator.setDataContextNames(apiClusterTemplateInstantiator.getClusterSpec().
          getDataContextRefs().stream().map(ApiDataContextRef::getName).collect(Collectors.toList()));
    }
    // Attached only after every instantiator field is set, so the template handed on is complete.
    installBPTemplate.setInstantiator(clusterTemplateInstantiator);

    // The addRepositories flag reaches the CMS manager untouched, and the command it returns
    // becomes the response.
    return daoFactory.newCmsManager().importClusterTemplate(installBPTemplate,
        addRepositories);
  }

  /**
   * Keeps only the reference name and role type of a template role.
   */
  private static final Function<ApiClusterTemplateRole, ClusterTemplate.Role> API_CLUSTER_TEMPLATE_ROLE_TO_ROLE =
      new Function<ApiClusterTemplateRole, ClusterTemplate.Role>() {
        @Override
        public ClusterTemplate.Role apply(ApiClusterTemplateRole role) {
          return new ClusterTemplate.Role()
              .setRefName(role.getRefName())
              .setRoleType(role.getRoleType());
        }
      };

  /**
   * Builds a ProductVersion from the product and version of the API entry.
   */
  private static final Function<ApiProductVersion, ProductVersion> API_CLUSTER_TEMPLATE_PRODUCT_VERSION_TO_PRODUCT_VERSION =
      new Function<ApiProductVersion, ProductVersion>() {
        @Override
        public ProductVersion apply(ApiProductVersion product) {
          ProductVersion result = new ProductVersion(product.getProduct(),product.getVersion());
          return result;
        }
      };

  /**
   * Shared by service configs and role-config-group configs; copies auto-config flag, name, ref,
   * value and variable one to one.
   */
  private static final Function<ApiClusterTemplateConfig, ClusterTemplate.Config> API_CLUSTER_TEMPLATE_CONFIG_VERSION_TO_CONFIG =
      new Function<ApiClusterTemplateConfig, ClusterTemplate.Config>() {
        @Override
        public ClusterTemplate.Config apply(ApiClusterTemplateConfig config) {
          return new ClusterTemplate.Config()
              .setAutoConfig(config.isAutoConfig())
              .setName(config.getName())
              .setRef(config.getRef())
              .setValue(config.getValue())
              .setVariable(config.getVariable());
        }
      };

  /**
   * Converts tags through API_ENTITY_TAG_TO_TAG, which is declared further down. That order works
   * because the field is read only when apply runs, after class initialization has finished.
   */
  private static final Function<ApiClusterTemplateHostTemplate, ClusterTemplate.HostTemplate> API_CLUSTER_TEMPLATE_HOST_TEMPLATE_TO_HOST_TEMPLATE =
      new Function<ApiClusterTemplateHostTemplate, ClusterTemplate.HostTemplate>() {
        @Override
        public ClusterTemplate.HostTemplate
        apply(ApiClusterTemplateHostTemplate hostTemplate) {
          return new ClusterTemplate.HostTemplate()
              .setRefName(hostTemplate.getRefName())
              .setRoleConfigGroupsRefNames(hostTemplate.getRoleConfigGroupsRefNames())
              .setTags(newList(hostTemplate.getTags(), API_ENTITY_TAG_TO_TAG));
        }
      };

  /**
   * Copies a variable's name and value as they are.
   */
  private static final Function<ApiClusterTemplateVariable, ClusterTemplateInstantiator.TemplateVariable> API_CLUSTER_TEMPLATE_VARIABLE_TO_VARIABLE =
      new Function<ApiClusterTemplateVariable, ClusterTemplateInstantiator.TemplateVariable>() {

        @Override
        public ClusterTemplateInstantiator.TemplateVariable apply(
            ApiClusterTemplateVariable var) {
          return new ClusterTemplateInstantiator.TemplateVariable()
              .setName(var.getName())
              .setValue(var.getValue());
        }
      };

  /**
   * Copies host name, host name range, host template ref name, rack id and role ref names
   * unchanged.
   */
  private static final Function<ApiClusterTemplateHostInfo, ClusterTemplateInstantiator.HostInfo> API_CLUSTER_TEMPLATE_HOST_INFO_TO_HOST_INFO =
      new Function<ApiClusterTemplateHostInfo, ClusterTemplateInstantiator.HostInfo>() {

        @Override
        public ClusterTemplateInstantiator.HostInfo apply(
            ApiClusterTemplateHostInfo info) {
          return new ClusterTemplateInstantiator.HostInfo()
              .setHostName(info.getHostName())
              .setHostNameRange(info.getHostNameRange())
              .setHostTemplateRefName(info.getHostTemplateRefName())
              .setRackId(info.getRackId())
              .setRoleRefNames(info.getRoleRefNames());
        }
      };

  /**
   * Copies the name and the role config group ref name.
   */
  private static final Function<ApiClusterTemplateRoleConfigGroupInfo, ClusterTemplateInstantiator.RoleConfigGroupInfo> API_CLUSTER_TEMPLATE_RCG_INFO_INFO_RCG_INFO =
      new Function<ApiClusterTemplateRoleConfigGroupInfo, ClusterTemplateInstantiator.RoleConfigGroupInfo>() {

        @Override
        public ClusterTemplateInstantiator.RoleConfigGroupInfo apply(
            ApiClusterTemplateRoleConfigGroupInfo info) {
          return new ClusterTemplateInstantiator.RoleConfigGroupInfo()
              .setName(info.getName())
              .setRcgRefName(info.getRcgRefName());
        }
      };

  private static final Function<ApiClusterTemplateService, ClusterTemplate.Service> API_CLUSTER_TEMPLATE_SERVICE_TO_SERVICE =
      new Function<ApiClusterTemplateService, ClusterTemplate.Service>() {
        // This is the deepest converter: a service's configs, roles, role config groups and tags
        // each go through newList, so a null list in any of them stops the whole import.
        // API_CLUSTER_TEMPLATE_RCG_TO_RCG is declared below but is only read when apply runs.
        @Override
        public ClusterTemplate.Service apply(ApiClusterTemplateService service) {
          return new ClusterTemplate.Service()
              .setDisplayName(service.getDisplayName())
              .setRefName(service.getRefName())
              .setServiceType(service.getServiceType())
              .setDisplayName(service.getDisplayName())
              .setServiceConfigs(
                  newList(service.getServiceConfigs(),
                      API_CLUSTER_TEMPLATE_CONFIG_VERSION_TO_CONFIG))
              .setRoles(newList(service.getRoles(),API_CLUSTER_TEMPLATE_ROLE_TO_ROLE))
              .setRoleConfigGroups(newList(service.getRoleConfigGroups(),
                  API_CLUSTER_TEMPLATE_RCG_TO_RCG))
              .setTags(newList(service.getTags(), API_ENTITY_TAG_TO_TAG));
        }
      };

  /**
   * Converts a role config group's own configs with the same config function the services use,
   * alongside its base flag.
   */
  private static final Function<ApiClusterTemplateRoleConfigGroup, ClusterTemplate.RoleConfigGroup> API_CLUSTER_TEMPLATE_RCG_TO_RCG =
      new Function<ApiClusterTemplateRoleConfigGroup, ClusterTemplate.RoleConfigGroup>() {
        @Override
        public ClusterTemplate.RoleConfigGroup
        apply(ApiClusterTemplateRoleConfigGroup rcg) {
          return new ClusterTemplate.RoleConfigGroup()
              .setBase(rcg.isBase())
              .setConfigs(
                  newList(rcg.getConfigs(), API_CLUSTER_TEMPLATE_CONFIG_VERSION_TO_CONFIG))
              .setDisplayName(rcg.getDisplayName())
              .setRefName(rcg.getRefName())
              .setRoleType(rcg.getRoleType());
        }
      };

  /**
   * Leaf converter shared by templates, host templates and services.
   */
  private static final Function<ApiEntityTag, ClusterTemplate.Tag> API_ENTITY_TAG_TO_TAG =
      new Function<ApiEntityTag, ClusterTemplate.Tag>() {
        @Override
        public ClusterTemplate.Tag apply(ApiEntityTag tag) {
          return new ClusterTemplate.Tag()
              .setName(tag.getName())
              .setValue(tag.getValue());
        }
      };

  /**
   * Collections2.transform yields a lazy view and rejects a null list. Copying that view with
   * Lists.newArrayList applies the function once per element right away, giving a separate
   * ArrayList in input order. An empty input gives an empty list.
   */
  private static <F, T> List<T> newList(List<F> list, Function<F, T> function) {
    return Lists.newArrayList(Collections2.transform(list, function));
  }

}
