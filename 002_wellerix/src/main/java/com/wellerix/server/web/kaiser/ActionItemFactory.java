/*
 * Builds lists of ActionItem links that health advice shows for services, roles and hosts, and
 * formats the config group key strings used for monitoring settings. Each list method walks its
 * param specs in order and turns each one into one or two links to config dialogs, with labels
 * built from a translation key and the param's display name. The role method also adds a link to
 * the role's logs at a given timestamp when one can be built. Command items come from the related
 * commands a HealthAdvice names. The methods are static and share no state.
 */
package com.wellerix.server.web.kaiser;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Utility class used to create action items for health advice.
 */
public class ActionItemFactory {

  /** 
   * Returns a list with an action item for each param spec in the service configParams
   */
  public static List<ActionItem> createItemsForService(DbService service,
      ImmutableList<ParamSpec<?>> configParams) {
    // The list keeps the order of configParams, so the links appear in the same order as the
    // specs; an empty configParams gives an empty list.
    List<ActionItem> actionItems = Lists.newArrayList();

    for (ParamSpec<?> configParam : configParams) {
      // The URL opens the service's config dialog on this one parameter, and the label key gets
      // the parameter's display name as its only argument.
      String configUrl = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(service, configParam);
      actionItems.add(ActionItem.ajaxOf(
          new HumanizeBase.PreTranslatedResult("actionItem.services.config",
              new String[]{configParam.getDisplayName()}), configUrl));
    }
    
    return actionItems;
  }      

  public static String configGroupKeyForMonitoring() {
    return "label.filter.monitoring";
  }

  public static String configGroupKeyForRoleConfigGroup(DbRoleConfigGroup group) {
    DbService service = group.getService();
    // The key joins the service's type and the group's id, so a service type whose string form is
    // HDFS and group id 12 give "config.HDFS.group_12".
    return String.format("config.%s.group_%s", service.getServiceType(), group.getId());
  }

  public static String configGroupParentForMonitoring(DbRole role) {
    // Same pattern as the group key but with a role segment, so a role with id 7 in an HDFS
    // service gives "config.HDFS.role_7".
    return String.format("config.%s.role_%s", role.getService().getServiceType(), role.getId());
  }
  
  public static String configGroupParentForMonitoring(DbService service) {
    // Service variant of the key, so service id 3 of type HDFS gives "config.HDFS.service_3".
    return String.format("config.%s.service_%s", service.getServiceType(), service.getId());
  }  

  /** 
   * Returns a list with an action item for each param spec in the role configParams
   */
  public static List<ActionItem> createItemsForRole(DbRole role, RoleHandler roleHandler,
      ImmutableList<ParamSpec<?>> configParams, Long finalTS) {
    // Group-level links collect in actionItems and role-level links in roleActionItems, so that
    // all group links come before all role links in the result; two specs on a non-singleton role
    // give [group p1, group p2, role p1, role p2], then the log link if there is one.
    List<ActionItem> actionItems = Lists.newLinkedList();
    List<ActionItem> roleActionItems = Lists.newLinkedList();

    for (ParamSpec<?> configParam : configParams) {
      final boolean isSingleton = roleHandler.isSingleton();
      String configUrl = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(role, configParam);
      // Every spec gets a role-level link, whether or not the role is a singleton.
      roleActionItems.add(ActionItem.ajaxOf(
          new HumanizeBase.PreTranslatedResult("actionItem.roles.config",
              new String[]{configParam.getDisplayName()}), configUrl));
      
      // if role is not a singleton, add the requisite link to configure that parameter at the 
      // role config group level
      if (!isSingleton) {
        String groupConfigUrl = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(
            role.getRoleConfigGroup(), configParam);
        // The label takes two arguments, the parameter's display name and the role config group's
        // display name.
        actionItems.add(ActionItem.ajaxOf(
            new HumanizeBase.PreTranslatedResult("actionItem.roles.allRolesConfig",
                new String[] {configParam.getDisplayName(), role.getRoleConfigGroup().getDisplayName()}), groupConfigUrl));          
      }
    }

    if (!roleActionItems.isEmpty()) {
      // Role-level links are appended only after the loop, which puts them behind every
      // group-level link.
      actionItems.addAll(roleActionItems);
    }

    // finalTS and the role handler are passed straight through; a null result means no log link
    // can be built for this role and timestamp.
    String logAtUrl = CmfPath.LogSearch.logAtTimestampUrl(role, roleHandler, finalTS);
    
    // if a log url is available for the timestamp, offer a link
    if (null != logAtUrl) {
      // This item is built with ActionItem.of, not ajaxOf as the config and command links are, and
      // its label has no arguments.
      actionItems.add(ActionItem.of(
          new HumanizeBase.PreTranslatedResult("actionItem.roles.viewLogAtTimestamp"), logAtUrl));
    }
    
    return actionItems;
  }

  public static List<ActionItem> createCommandItemsForRoleForAdvice(
      DbRole role, RoleHandler roleHandler, HealthAdvice healthAdvice) {
    
    // Each argument is checked up front, so a null fails at once with NullPointerException before
    // any item is built.
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(roleHandler);
    Preconditions.checkNotNull(healthAdvice);

    List<ActionItem> actionItems = Lists.newArrayList();
    
    // One item per related command, in the order the advice returns them; the label translates the
    // command's display name key, and the URL comes from the RoleCommand the handler finds for the
    // command's name.
    for (HealthAdvice.CommandInfo commandInfo : healthAdvice.getRelatedCommandsNames()) {
      actionItems.add(ActionItem.ajaxOf(
          new HumanizeBase.PreTranslatedResult("actionItem.roles.command_item",
              new String[]{I18n.t(commandInfo.commandDisplayNameKey)}),
          CmfPath.Role.getCommandUrl(role, roleHandler.getRoleCommand(commandInfo.commandName))));
    }
    
    return actionItems;
  }

  /** 
   * Returns a list with an action item for each param spec in the host config
   * for the specific host and for the all hosts dialog.
   */
  public static List<ActionItem> createItemsForHost(DbHost host, 
      ImmutableList<ParamSpec<?>> configParams) {
    // Each spec adds two items, the all-hosts link first and then the host-specific link, so n
    // specs give 2n items.
    List<ActionItem> actionItems = Lists.newArrayList();

    for (ParamSpec<?> configParam : configParams) {
      // The all-hosts URL depends only on the param spec, not on the host.
      String allHostsConfigUrl = 
          CmfPath.GenericConfig.buildUrlForAllHostsDialogWithParamSpec(configParam);
      String configUrl = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(host, configParam);
      actionItems.add(ActionItem.ajaxOf(
          new HumanizeBase.PreTranslatedResult("actionItem.hosts.allConfig",
              new String[]{configParam.getDisplayName()}), allHostsConfigUrl));
      actionItems.add(ActionItem.ajaxOf(
          new HumanizeBase.PreTranslatedResult("actionItem.hosts.config",
              new String[]{configParam.getDisplayName()}), configUrl));
    }
    
    return actionItems;
  }  
}
