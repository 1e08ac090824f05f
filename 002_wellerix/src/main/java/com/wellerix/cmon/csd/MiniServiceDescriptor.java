package com.wellerix.cmon.csd;

import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * The part of a CSD's service descriptor that health monitoring needs: the CSD's name, the
 * service type and its role types. Small enough to be sent to the monitors as JSON.
 */
public class MiniServiceDescriptor {
  private String name;
  private String serviceType;
  private List<String> roleTypes;

  // For JSON.
  private MiniServiceDescriptor() {
  }

  public MiniServiceDescriptor(String name, ServiceDescriptor descriptor) {
    Preconditions.checkNotNull(descriptor);
    this.name = Preconditions.checkNotNull(name);
    this.serviceType = descriptor.getName();
    ImmutableList.Builder<String> b = ImmutableList.builder();
    if (descriptor.getRoles() != null) {
      for (RoleDescriptor role : descriptor.getRoles()) {
        b.add(role.getName());
      }
    }
    this.roleTypes = b.build();
  }

  public String getName() {
    return name;
  }

  public String getServiceType() {
    return serviceType;
  }

  public List<String> getRoleTypes() {
    return roleTypes;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("name", name)
        .add("serviceType", serviceType)
        .add("roleTypes", roleTypes)
        .toString();
  }
}
