/*
 * Customizes services whose descriptor name is CDSW by supplying colocation validators. For each
 * declared dependency on SPARK2_ON_YARN or SPARK_ON_YARN, it adds one validator that relates that
 * Spark service's GATEWAY roles to the CDSW_MASTER and CDSW_WORKER roles, with notifications left
 * on. Other dependencies add nothing, so a descriptor without Spark dependencies yields an empty
 * list.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.GenericRoleColocationValidator;
import com.wellerix.cmf.service.Validator;
import com.wellerix.csd.descriptors.ServiceDependency;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;

import javax.annotation.Nonnull;

public class CdswCustomizer extends ServiceCustomizer {

  @Override
  public boolean supports(ServiceDescriptor descriptor) {
    return "CDSW".equals(descriptor.getName());
  }

  @Nonnull
  @Override
  public List<Validator> getValidators(final ServiceDescriptor descriptor) {
    ImmutableList.Builder<Validator> all = ImmutableList.builder();
    /*
     * For each declared Spark dependency, add a colocation check between
     * that service's gateway roles and the CDSW roles.
     */
    for (ServiceDependency dep: descriptor.getServiceDependencies()) {
      // The two branches differ only in the dependency template name; a descriptor that declares
      // both dependencies gets two validators.
      if ("SPARK2_ON_YARN".equals(dep.getName())) {
        all.add(GenericRoleColocationValidator.builder()
            .setDependencyOnPrimaryServicePsId(
                ThirdPartyCsdServiceTypes.SPARK2_ON_YARN_SERVICE_DEPENDENCY_TEMPLATE_NAME)
            .setPrimaryRoleTypes(ImmutableSet.of("GATEWAY"))
            .setTargetRoleTypes(ImmutableSet.of("CDSW_MASTER", "CDSW_WORKER"))
            .setSuppressNotification(false)
            .build());
      } else if ("SPARK_ON_YARN".equals(dep.getName())) {
        all.add(GenericRoleColocationValidator.builder()
            .setDependencyOnPrimaryServicePsId(
                ThirdPartyCsdServiceTypes.SPARK_ON_YARN_SERVICE_DEPENDENCY_TEMPLATE_NAME)
            .setPrimaryRoleTypes(ImmutableSet.of("GATEWAY"))
            .setTargetRoleTypes(ImmutableSet.of("CDSW_MASTER", "CDSW_WORKER"))
            .setSuppressNotification(false)
            .build());
      }
    }
    return all.build();
  }
}
