/*
 * Declares lookup of the supported account categories and of the account types in a category, plus
 * listing, reading, creating, updating and deleting external accounts. Each account read or write
 * takes a DataView for the returned object. Config updates are keyed by account name.
 */
package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiExternalAccount;
import com.wellerix.api.model.ApiExternalAccountCategoryList;
import com.wellerix.api.model.ApiExternalAccountList;
import com.wellerix.api.model.ApiExternalAccountTypeList;

import javax.annotation.Nullable;

/**
 * Interface for managing external accounts.
 */
public interface ExternalAccountsManagerDao {
  ApiExternalAccountCategoryList getSupportedCategories();

  ApiExternalAccountTypeList getSupportedExternalAccountTypes(String category);

  ApiExternalAccountList readAccounts(String category, DataView view);

  ApiExternalAccount readAccount(String accountName, DataView view);

  ApiExternalAccount readAccountByDisplayName(String category, DataView view);

  ApiExternalAccount createAccount(ApiExternalAccount account, DataView view);

  ApiExternalAccount updateAccount(ApiExternalAccount account, DataView view);

  ApiExternalAccount deleteAccount(String accountName, DataView view);

  /**
   * remoteCommandAuthToken is marked Nullable, so callers may pass null when they have no token.
   */
  ApiConfigList updateConfigs(String accountName, ApiConfigList configList, DataView view, @Nullable String remoteCommandAuthToken);
}
