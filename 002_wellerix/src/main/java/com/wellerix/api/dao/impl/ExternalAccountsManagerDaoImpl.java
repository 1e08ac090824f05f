/*
 * Exposes external account categories, types and accounts through the API by translating between
 * the registered handlers, the stored DbExternalAccount records and the Api* model objects.
 * Category and type listings walk the handlers held by operationsManager, while account reads go
 * through cmfEM lookups and convertToApiAccount. The create, update and config-update paths first
 * open config work with an audit message via beginConfigWork, then check their input and pass
 * converted configs to operationsManager. Config names are checked against the type handler's
 * ConfigSpec, so a request can only set parameters that its account type declares.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.ExternalAccountsManagerDao;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiExternalAccount;
import com.wellerix.api.model.ApiExternalAccountCategory;
import com.wellerix.api.model.ApiExternalAccountCategoryList;
import com.wellerix.api.model.ApiExternalAccountList;
import com.wellerix.api.model.ApiExternalAccountType;
import com.wellerix.api.model.ApiExternalAccountTypeList;
import com.wellerix.cmf.externalAccounts.ExternalAccountCategoryHandler;
import com.wellerix.cmf.externalAccounts.ExternalAccountTypeHandler;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class ExternalAccountsManagerDaoImpl extends ManagerDaoBase implements
    ExternalAccountsManagerDao {

  /**
   * Audit message template used when a caller gives no message; the single %s receives the account
   * name, e.g. an account named "s3a" gives "Modifying external account: s3a".
   */
  private static final String DEFAULT_AUDIT_UPDATE_MESSAGE = "Modifying external account: %s";

  public ExternalAccountsManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  @Override
  public ApiExternalAccountCategoryList getSupportedCategories() {
    ApiExternalAccountCategoryList categoryList = new ApiExternalAccountCategoryList();
    for (ExternalAccountCategoryHandler handler : operationsManager.getExternalAccountCategories()) {
      categoryList.add(generateApiCategory(handler));
    }
    return categoryList;
  }

  @Override
  public ApiExternalAccountTypeList getSupportedExternalAccountTypes(
      String categoryName) {
    ApiExternalAccountTypeList typeList= new ApiExternalAccountTypeList();

    for (ExternalAccountCategoryHandler handler : operationsManager.getExternalAccountCategories()) {

      // A null categoryName matches every category, so the types of all handlers are listed;
      // otherwise only a handler whose category enum name equals it exactly, case included,
      // contributes types.
      if (categoryName != null && !categoryName.equals(handler.getCategory().name())) {
        continue;
      }

      for(ExternalAccountTypeHandler typeHandler : handler.getTypeHandlers().values()) {
        typeList.add(generateApiType(typeHandler));
      }
    }
    return typeList;
  }

  @Override
  @TxReadOnly
  public ApiExternalAccountList readAccounts(final String typeName, DataView view) {
    ApiExternalAccountList externalAccountList = new ApiExternalAccountList();

    // An unknown or null type name yields null here, which the next check turns into an
    // IllegalArgumentException.
    DbExternalAccountType type = getDbExternalAccountType(typeName);
    Preconditions.checkArgument(type != null, "Type invalid: " + typeName);
    List<DbExternalAccount> dbAccounts = cmfEM.findExternalAccountsByType(type);
    for (DbExternalAccount dbAccount : dbAccounts) {
      externalAccountList.add(convertToApiAccount(dbAccount, view, true));
    }
    return externalAccountList;
  }

  @Override
  @TxReadOnly
  public ApiExternalAccount readAccount(String name, DataView view) {
    Preconditions.checkArgument(name != null, "Account name not specified");
    DbExternalAccount dbAccount = cmfEM.findExternalAccountByName(name);

    if (dbAccount == null) {
      throw new IllegalArgumentException("Account with name: " + name + " not found");
    }
    return convertToApiAccount(dbAccount, view, true);
  }

  @Override
  @TxReadOnly
  public ApiExternalAccount readAccountByDisplayName(String displayName, DataView view) {
    Preconditions.checkArgument(displayName != null, "account display name not specified");
    DbExternalAccount dbAccount = cmfEM.findExternalAccountByDisplayName(displayName);

    if (dbAccount == null) {
      throw new IllegalArgumentException("Account with display name: " + displayName + " not found");
    }
    return convertToApiAccount(dbAccount, view, true);
  }

  @Override
  @TxCommit
  public ApiExternalAccount createAccount(ApiExternalAccount account, DataView view) {
    Preconditions.checkArgument(account != null, "Account not specified");
    Preconditions.checkArgument(account.getName() != null, "Account name not specified");

    // Config work is begun with the default audit message before the type is validated, so it is
    // opened even for a request that then fails on an invalid type name.
    beginConfigWork(account.getName());
    DbExternalAccountType type = getDbExternalAccountType(account.getTypeName());
    Preconditions.checkArgument(type != null, "Account type invalid: " + account.getTypeName());

    // Configs are validated and keyed by ParamSpec before creation; an absent or empty config list
    // reaches operationsManager as null rather than as an empty map.
    DbExternalAccount dbAccount = operationsManager.createExternalAccount(cmfEM,
        account.getName(), account.getDisplayName(), type, convertApiConfigsToDb(type, account.getAccountConfigs()));

    return convertToApiAccount(dbAccount, view, true);
  }

  @Override
  @TxCommit
  public ApiExternalAccount updateAccount(ApiExternalAccount account,
                                          DataView view) {
    Preconditions.checkArgument(account != null, "account not specified");
    Preconditions.checkArgument(account.getName() != null, "account name not specified");

    DbExternalAccount dbAccount = findExternalAccount(account.getName());
    // A null type name on the request means the stored type is kept; any other value must equal
    // the stored type's enum name or the update is rejected.
    if (account.getTypeName() != null && !account.getTypeName().equals(dbAccount.getType().name())) {
      throw new IllegalArgumentException("Account type cannot be updated");
    }

    // Passing a null message makes internalUpdateAccount fall back to the default audit text.
    return internalUpdateAccount(account.getName(), account.getDisplayName(), account.getAccountConfigs(),
            dbAccount, view, null);
  }

  @Override
  @TxCommit
  public ApiExternalAccount deleteAccount(String name, DataView view) {
    // The name goes straight to operationsManager with no local lookup, and the returned record is
    // converted with configs left out, so the response carries only name, times, display name and
    // type.
    DbExternalAccount deletedAccount = operationsManager.deleteExternalAccount(cmfEM, name);

    return convertToApiAccount(deletedAccount, view, false);
  }

  @Override
  @TxCommit
  public ApiConfigList updateConfigs(String name,
                                     ApiConfigList config,
                                     DataView view,
                                     String message) {
    DbExternalAccount account = findExternalAccount(name);
    // The account is looked up before config work begins, so a missing account fails first; a null
    // message falls back to the default template, while a non-null one is used as given.
    beginConfigWork(message, name);

    // The ConfigSpec of the account's own type handler decides which supplied configs the
    // inherited updateConfigs accepts.
    ConfigSpec cspec = serviceHandlerRegistry.getExternalAccountTypeHandler(account.getType()).getConfigSpec();
    updateConfigs(new OperationsManager.ConfigDetails().setExternalAccount(account), cspec, config);

    // Configs are rebuilt from the account after the update and only they are returned, not the
    // whole account.
    return convertToApiAccount(account, view, true).getAccountConfigs();
  }

  /**
   * Finds the DbExternalAccountType instance for the given type name.
   */
  private DbExternalAccountType getDbExternalAccountType(String typeName) {
    DbExternalAccountType type = null;
    // A linear search over the enum constants, so an unknown or null name gives null instead of
    // the exception that valueOf would throw.
    for (DbExternalAccountType candidateType: DbExternalAccountType.values()) {
      if (candidateType.name().equals(typeName)) {
        type = candidateType;
        break;
      }
    }
    return type;
  }

  private ApiExternalAccountType generateApiType(ExternalAccountTypeHandler accountType) {
    Preconditions.checkNotNull(accountType);

    ApiExternalAccountType type = new ApiExternalAccountType();
    // Name and type are both the handler type's enum name, and the category name is taken from
    // that type, not from the category handler being iterated.
    type.setName(accountType.getType().name());
    type.setCategoryName(accountType.getType().getCategory().name());
    type.setType(accountType.getType().name());
    type.setDescription(accountType.getDescription());
    type.setDisplayName(accountType.getDisplayName());
    // Allowed configs are built with the FULL view regardless of any view a caller of the listing
    // asked for.
    type.setAllowedAccountConfigs(
            modelFactory.newExternalAccountAllowedConfig(accountType.getType(), DataView.FULL));

    return type;
  }

  private ApiExternalAccountCategory generateApiCategory(ExternalAccountCategoryHandler handler) {
    Preconditions.checkNotNull(handler);

    ApiExternalAccountCategory accountCategory = new ApiExternalAccountCategory();
    accountCategory.setDisplayName(handler.getDisplayName());
    accountCategory.setDescription(handler.getDescription());
    accountCategory.setName(handler.getCategory().name());

    return accountCategory;
  }

  private ApiExternalAccount convertToApiAccount(DbExternalAccount dbAccount,
                                                 DataView view, boolean setAccountConfigs) {
    ApiExternalAccount account = new ApiExternalAccount();
    account.setName(dbAccount.getName());
    // Both instants are converted to java.util.Date for the API model, so both must be non-null on
    // the stored record.
    account.setCreatedTime(dbAccount.getCreatedInstant().toDate());
    account.setLastModifiedTime(dbAccount
        .getLastModifiedInstant().toDate());
    account.setDisplayName(dbAccount.getDisplayName());
    account.setTypeName(dbAccount.getType().name());

    // deleteAccount is the only caller passing false, so deleted accounts are returned without
    // configs.
    if (setAccountConfigs) {
      account.setAccountConfigs(modelFactory.newExternalAccountConfig(dbAccount, view));
    }

    return account;
  }

  /**
   * Given a list of supplied api configurations, return the corresponding config keys to be used in
   * a DbExternalAccount object.
   */
  private Map<ParamSpec<?>, String> convertApiConfigsToDb(DbExternalAccountType type, ApiConfigList accountConfigs) {
    ExternalAccountTypeHandler handler = serviceHandlerRegistry.getExternalAccountTypeHandler(type);
    Map<ParamSpec<?>, String> newConfigs = Maps.newHashMap();

    // A null or empty list returns null rather than an empty map; the handler lookup above still
    // runs first.
    if(accountConfigs == null || accountConfigs.size() == 0) {
      return null;
    }

    // Validate names and values against their corresponding properties of ExternalAccountType.
    for(ApiConfig config : accountConfigs) {

      // Each name must be a parameter of the type's ConfigSpec; e.g. a config named "foo" that the
      // spec does not declare fails the whole request with "Invalid config name: foo".
      ParamSpec<?> ps = handler.getConfigSpec().getParam(config.getName());
      if (ps == null) {
        throw new IllegalArgumentException("Invalid config name: " + config.getName());
      }

      if (config.getValue() == null) {
        throw new IllegalArgumentException("Config value not specified: " + config.getName());
      }

      // The value is stored as given.
      newConfigs.put(ps, config.getValue());
    }

    return newConfigs;
  }

  private void beginConfigWork(String accountName) {
    beginConfigWork(null, accountName);
  }

  /**
   * A null message is replaced by the default template filled with the account name, then config
   * work is opened on cmfEM before any change is made.
   */
  private void beginConfigWork(String message, String accountName) {
    if (message == null) {
      message = String.format(DEFAULT_AUDIT_UPDATE_MESSAGE, accountName);
    }
    operationsManager.beginConfigWork(cmfEM, message, false);
  }

  private ApiExternalAccount internalUpdateAccount(String name,
                                                   String displayName,
                                                   ApiConfigList configs,
                                                   DbExternalAccount dbAccount,
                                                   DataView view,
                                                   String message) {
    // Config work starts before the configs are converted, so a config name or value error
    // surfaces after it has been opened.
    beginConfigWork(message, name);
    operationsManager.updateExternalAccount(cmfEM, name, displayName,
            convertApiConfigsToDb(dbAccount.getType(), configs));

    return convertToApiAccount(dbAccount, view, true);
  }

  private DbExternalAccount findExternalAccount(String name) {
    // Used by updateAccount and updateConfigs, which both turn a missing account into an
    // IllegalArgumentException before any config work begins.
    DbExternalAccount dbAccount = cmfEM.findExternalAccountByName(name);

    if (dbAccount == null) {
      throw new IllegalArgumentException("Account with name " + name + " not found");
    }
    return dbAccount;
  }
}
