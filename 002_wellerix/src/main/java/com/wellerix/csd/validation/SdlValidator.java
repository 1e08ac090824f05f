/*
 * Checks a service descriptor and records each broken rule in the inherited Errors collector. The
 * service-level checks run first, then every role is checked and indexed by name into a map. The
 * service commands are checked last, because each one must find its target role command through
 * that map. The parameter lists of the service and of each role share one helper that requires
 * each name and reports duplicates.
 */
package com.wellerix.csd.validation;

import com.wellerix.csd.descriptors.RoleCommandDescriptor;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.ServiceCommandDescriptor;
import com.wellerix.csd.descriptors.ServiceDependency;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.parameters.BasicParameter;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.MessageInterpolator;

/**
 * The rules of the service descriptor language: a service has a name and version and is not one
 * of the server's own service types; its roles are not the server's own role types; role names
 * and parameter names are unique; each service command runs a command of one of its roles.
 */
public class SdlValidator extends AbstractDescriptorValidator<ServiceDescriptor> {

  private final Set<String> builtInServiceTypes;
  private final Set<String> builtInRoleTypes;

  public SdlValidator(MessageInterpolator interpolator, Set<String> builtInServiceTypes,
                      Set<String> builtInRoleTypes) {
    super(interpolator);
    // Copied into immutable sets; ImmutableSet.copyOf throws on a null set or a null element.
    this.builtInServiceTypes = ImmutableSet.copyOf(builtInServiceTypes);
    this.builtInRoleTypes = ImmutableSet.copyOf(builtInRoleTypes);
  }

  @Override
  void check(ServiceDescriptor sdl, Errors errors) {
    errors.required("name", sdl.getName());
    errors.required("version", sdl.getVersion());
    if (builtInServiceTypes.contains(sdl.getName())) {
      errors.add("name", "message.csd.validation.builtInServiceType", sdl.getName());
    }
    checkParameters("parameters", sdl.getParameters(), errors);

    if (sdl.getServiceDependencies() != null) {
      for (ServiceDependency dependency : sdl.getServiceDependencies()) {
        errors.required("serviceDependencies.name", dependency.getName());
      }
    }

    // Indexes the roles by name for checkServiceCommand; when two roles share a name the later one
    // wins, so commands are matched only against its commands.
    Map<String, RoleDescriptor> roles = Maps.newHashMap();
    List<String> roleNames = Lists.newArrayList();
    if (sdl.getRoles() != null) {
      for (RoleDescriptor role : sdl.getRoles()) {
        // The name goes into the path even when it is null or empty, giving "roles.null" for a
        // role with no name.
        String path = "roles." + role.getName();
        errors.required(path, role.getName());
        if (builtInRoleTypes.contains(role.getName())) {
          errors.add(path, "message.csd.validation.builtInRoleType", role.getName());
        }
        checkParameters(path + ".parameters", role.getParameters(), errors);
        roleNames.add(role.getName());
        roles.put(role.getName(), role);
      }
    }
    // Runs even when there are no roles; an empty list adds nothing.
    errors.unique("roles", roleNames);

    if (sdl.getCommands() != null) {
      for (ServiceCommandDescriptor command : sdl.getCommands()) {
        checkServiceCommand(command, roles, errors);
      }
    }
  }

  private void checkParameters(String path, List<BasicParameter<?>> parameters, Errors errors) {
    if (parameters == null) {
      return;
    }
    List<String> names = Lists.newArrayList();
    for (BasicParameter<?> parameter : parameters) {
      errors.required(path + ".name", parameter.getName());
      names.add(parameter.getName());
    }
    errors.unique(path, names);
  }

  private void checkServiceCommand(ServiceCommandDescriptor command,
                                   Map<String, RoleDescriptor> roles, Errors errors) {
    // A null entry in the command list throws NullPointerException here rather than being recorded
    // as an error.
    Preconditions.checkNotNull(command);
    String path = "commands." + command.getName();
    errors.required(path, command.getName());
    // A role name that names no role gives null, and control falls through to the error below.
    RoleDescriptor role = roles.get(command.getRoleName());
    if (role != null && command.getRoleCommand() != null && role.getCommands() != null) {
      for (RoleCommandDescriptor roleCommand : role.getCommands()) {
        // The first role command with a matching name ends the check with no error.
        if (command.getRoleCommand().equals(roleCommand.getName())) {
          return;
        }
      }
    }
    // Reached when the role, its command list, the role command name or a matching command is
    // missing; the role name fills {0} and the role command name fills {1}.
    errors.add(path, "message.csd.validation.unknownRoleCommand", command.getRoleName(),
        command.getRoleCommand());
  }
}
