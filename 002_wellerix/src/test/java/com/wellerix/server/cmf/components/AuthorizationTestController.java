package com.wellerix.server.cmf.components;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.when;

import com.wellerix.api.model.ApiHostNameList;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.api.model.ApiUser2List;
import com.wellerix.api.model.ApiUserList;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.FeatureManager;

import java.util.List;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Mimics a controller with a bunch of action-like methods to assist with
 * testing authorization policies.
 */
public class AuthorizationTestController {

  @Autowired
  ServiceDataProvider sdp;

  @Autowired
  ServiceHandlerRegistry shr;

  @Autowired
  FeatureManager fm;

  /**
   * This runs once the beans are wired. fm, sdp and shr must be Mockito mocks here, because when()
   * only stubs mocks.
   */
  @PostConstruct
  public void init() {
    // Every feature check reports enabled, so a feature gate can never be the reason a test call
    // is denied.
    when(fm.hasFeature(any(ProductState.Feature.class))).thenReturn(true);
    // The stub has to come before populate, so that code reaching the registry through sdp gets
    // this same shr instance.
    when(sdp.getServiceHandlerRegistry()).thenReturn(shr);
    shr.populate(sdp);
  }

  /**
   * Each expression passes the caller's authentication and the named method parameters, by name,
   * to the authorizer bean. Renaming a parameter without updating its #name breaks the check.
   */
  @PreAuthorize(value = "@authorizer.roleCmd(authentication, #commandName, #id)")
  public void roleCommand(String commandName, Long id) {

  }

  @PreAuthorize(value = "@authorizer.serviceCmd(authentication, #commandName, #id, #roles)")
  public void serviceCommand(String commandName, Long id, List<Long> roles) {
  }

  /**
   * With no role list supplied, this overload passes a new empty ApiRoleNameList, which checks the
   * command with no roles.
   */
  @PreAuthorize(value = "@authorizer.serviceCmdWithNames(authentication, #commandName, #serviceName, new com.wellerix.api.model.ApiRoleNameList())")
  public void serviceCommand(String commandName, String serviceName) {
  }

  @PreAuthorize(value = "@authorizer.serviceCmdWithNames(authentication, #commandName, #serviceName, #roles)")
  public void serviceCommand(String commandName, String serviceName,
      ApiRoleNameList roles) {
  }

  @PreAuthorize(value = "@authorizer.clusterCmd(authentication, #commandName, #id)")
  public void clusterCommand(String commandName, Long id) {
  }

  @PreAuthorize(value = "@authorizer.hostCmd(authentication, #commandName, #ids)")
  public void hostCommand(String commandName, List<Long> ids) {
  }

  /**
   * This overload has the same authorizer method as the List<Long> form, so the authorizer must
   * accept host names as well as ids.
   */
  @PreAuthorize(value = "@authorizer.hostCmd(authentication, #commandName, #names)")
  public void hostCommand(String commandName, ApiHostNameList names) {
  }

  @PreAuthorize(value = "@authorizer.buttonValue(authentication, #action)")
  public void buttonValue(String action) {
  }

  /** Used to test existing commands. */
  @PreAuthorize(value = "@authorizer.cmd(authentication, #id)")
  public void existingCommand(Long id) {
  }

  /** Used to test editing service config. */
  @PreAuthorize(value = "@authorizer.serviceTypeForConfigEdits(authentication, #id)")
  public void editService(Long id) {
  }

  /** Used to test editing service config. */
  @PreAuthorize(value = "@authorizer.serviceTypeForConfigEdits(authentication, #name)")
  public void editService(String name) {
  }

  /** Used to test editing role config. */
  @PreAuthorize(value = "@authorizer.roleTypeForConfigEdits(authentication, #id)")
  public void editRole(Long id) {
  }

  /** Used to test editing role config. */
  @PreAuthorize(value = "@authorizer.roleTypeForConfigEdits(authentication, #name)")
  public void editRole(String name) {
  }

  /** Used to test editing role config. */
  @PreAuthorize(value = "@authorizer.roleTypeForConfigEdits(authentication, #id, #roleType)")
  public void editRoleType(Long id, String roleType) {
  }

  /** Used to test editing role config. */
  @PreAuthorize(value = "@authorizer.roleTypeForConfigEdits(authentication, #roles)")
  public void editRoleType(ApiRoleNameList roles) {
  }

  /** Used to test editing role config. */
  @PreAuthorize(value = "@authorizer.roleTypeForConfigEdits(authentication, #serviceName, #groups)")
  public void editRoleType(String serviceName, ApiRoleConfigGroupList groups) {
  }

  /** Used to test deleting service. */
  @PreAuthorize(value = "@authorizer.deleteService(authentication, #id)")
  public void deleteService(Long id) {
  }

  /** Used to test deleting service. */
  @PreAuthorize(value = "@authorizer.deleteService(authentication, #name)")
  public void deleteService(String name) {
  }

  /** Used to test deleting a role. */
  @PreAuthorize(value = "@authorizer.deleteRole(authentication, #id)")
  public void deleteRole(Long id) {
  }

  /** Used to test deleting a role. */
  @PreAuthorize(value = "@authorizer.deleteRole(authentication, #name)")
  public void deleteRole(String name) {
  }

  /** Used to test deleting roles. */
  @PreAuthorize(value = "@authorizer.deleteRoles(authentication, #ids)")
  public void deleteRoles(List<Long> ids) {
  }

  /** Used to test deleting roles. */
  @PreAuthorize(value = "@authorizer.deleteRolesByName(authentication, #roleNames)")
  public void deleteRolesByName(List<String> roleNames) {
  }

  /** Used to test deleting hosts. */
  @PreAuthorize(value = "@authorizer.deleteHosts(authentication, #ids)")
  public void deleteHosts(List<Long> ids) {
  }

  /** Used to test adding any service. */
  @PreAuthorize(value = "@authorizer.addAnyService(authentication, #id)")
  public void addAnyService(Long id) {
  }

  /** Used to test renaming a service. */
  @PreAuthorize(value = "@authorizer.renameService(authentication, #id)")
  public void renameService(Long id) {
  }

  /** Used to test adding roles to a service. */
  @PreAuthorize(value = "@authorizer.addAnyRolesToService(authentication, #id)")
  public void addRolesToService(Long id) {
  }

  /** Used to test adding roles to a service. */
  @PreAuthorize(value = "@authorizer.addRolesToService(authentication, #serviceName, #roles)")
  public void addRolesToService(String serviceName, ApiRoleList roles) {
  }

  /** Used to test processes. */
  @PreAuthorize(value = "@authorizer.process(authentication, #id)")
  public void process(Long id) {
  }

  /** Used to test role config group. */
  @PreAuthorize(value = "@authorizer.configGroup(authentication, #name)")
  public void rcg(String name) {
  }

  /** Used to test change users. */
  @PreAuthorize(value = "@authorizer.modifyUsers(authentication, #users)")
  public void users(List<String> users) {
  }

  /** Used to test change user roles. */
  @PreAuthorize(value = "@authorizer.createUsers(authentication, #roles)")
  public void userRoles(List<String> roles) {
  }

  /** Used to test change user roles. */
  @PreAuthorize(value = "@authorizer.createUsers(authentication, #users)")
  public void userRoles(ApiUserList users) {
  }

  /** Used to test change user roles. */
  @PreAuthorize(value = "@authorizer.createUsers2(authentication, #users)")
  public void userRoles(ApiUser2List users) {
  }

  /** Used to test change user roles. */
  @PreAuthorize(value = "@authorizer.applyRolesToUsers(authentication, #users, #roles)")
  public void usersAndRoles(List<String> users, List<String> roles) {
  }

  /**
   * This check takes no arguments, so it depends only on the caller's authentication.
   */
  @PreAuthorize(value = "@authorizer.serverSettings(authentication)")
  public void serverSettings() {
  }

  @PreAuthorize(value = "@authorizer.clientConfig(authentication)")
  public void clientConfig() {
  }
}
