package com.wellerix.api.v16.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiCommandMetadataList;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.v14.impl.ExternalAccountsResourceV14Impl;
import com.wellerix.api.v16.ExternalAccountsResourceV16;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.security.RolesAllowed;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * Concrete V16 implementation of ExternalAccountsResource.
 */
public class ExternalAccountsResourceV16Impl extends ExternalAccountsResourceV14Impl
    implements ExternalAccountsResourceV16 {

  // The list of whitelisted external account commands.
  public static final ImmutableSet<String> EXTERNAL_ACCOUNTS_WHITELISTED_COMMANDS = ImmutableSet.of(
      "S3GuardPrune");

  public ExternalAccountsResourceV16Impl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * Delegates to the public constructor with a null factory, leaving daoFactory null.
   */
  protected ExternalAccountsResourceV16Impl() {
    this(null);
  }

  @Override
  public ApiConfigList readConfig(String name, DataView view) {
    // Reads the whole account and returns only its config part, so unknown names fail as
    // readAccount does.
    return readAccount(name, view).getAccountConfigs();
  }

  @Override
  @PreAuthorize("@authorizer.externalAccountTypeForConfigEdits(authentication, #name)")
  public ApiConfigList updateConfig(String name, ApiConfigList config, String message) {
    // The SUMMARY view is fixed for the returned configs regardless of caller input.
    return daoFactory.newExternalAccountsDao().updateConfigs(name, config,
        DataView.SUMMARY, message);
  }

  /**
   * Issues a command for an external account.
   * Only whitelisted commands are supported.
   * @param name name of the external account
   * @param commandName name of the command
   * @return command object to track progress.
   */
  @Override
  @RolesAllowed("AUTH_EXTERNAL_ACCOUNT_CONFIG")
  public ApiCommand externalAccountCommandByName(String name, String commandName) {
    // Only names in the allowlist pass; anything else, including null, throws
    // IllegalArgumentException. The message is built even when the check passes.
    Preconditions.checkArgument(EXTERNAL_ACCOUNTS_WHITELISTED_COMMANDS.contains(commandName),
        String.format("Invalid command: %s", commandName));
    // The account name becomes the sole command argument; the command itself runs globally.
    return daoFactory.newCommandManager().issueGlobalCommand(
        commandName, BasicCmdArgs.of(name));
  }

  /**
   * Command metadata for a particular account type
   * @param typeName type name of the external account
   * @return list of commands that can be issued on this account type
   */
  @Override
  public ApiCommandMetadataList listExternalAccountCommands(String typeName) {
    // Lookup is by account type name, not by account name.
    return daoFactory.newCommandManager().listExternalAccountCommandsByName(typeName);
  }
}
