/*
 * Serves external accounts by passing every call to a new external-accounts DAO taken from the
 * stored factory. It covers reads of categories, types and accounts by name or display name, and
 * role-limited create, update and delete. Reads pass the caller's view through, while the three
 * writes ask for the full view of the returned account. No state is kept beyond the factory.
 */
package com.wellerix.api.v14.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiExternalAccount;
import com.wellerix.api.model.ApiExternalAccountCategoryList;
import com.wellerix.api.model.ApiExternalAccountList;
import com.wellerix.api.model.ApiExternalAccountTypeList;
import com.wellerix.api.v14.ExternalAccountsResourceV14;

import javax.annotation.security.RolesAllowed;

public class ExternalAccountsResourceV14Impl implements ExternalAccountsResourceV14 {

  protected final DAOFactory daoFactory;

  public ExternalAccountsResourceV14Impl(DAOFactory fact) {
    daoFactory = fact;
  }

  /**
   * Leaves the factory null, so any method here would then throw NullPointerException when it
   * dereferences it.
   */
  protected ExternalAccountsResourceV14Impl() {
    daoFactory = null;
  }

  @Override
  public ApiExternalAccountCategoryList getSupportedCategories() {
    return daoFactory.newExternalAccountsDao().getSupportedCategories();
  }

  @Override
  public ApiExternalAccountTypeList getSupportedTypes(String category) {
    return daoFactory.newExternalAccountsDao().getSupportedExternalAccountTypes(category);
  }

  @Override
  public ApiExternalAccountList readAccounts(String type, DataView view) {
    return daoFactory.newExternalAccountsDao().readAccounts(type, view);
  }

  @Override
  public ApiExternalAccount readAccount(String name, DataView view) {
    return daoFactory.newExternalAccountsDao().readAccount(name, view);
  }

  @Override
  public ApiExternalAccount readAccountByDisplayName(String displayName, DataView view) {
    return daoFactory.newExternalAccountsDao().readAccountByDisplayName(displayName, view);
  }

  /**
   * Create, update and delete require the external-account config role; each returns the account
   * as the DAO reports it, in the full view.
   */
  @RolesAllowed("AUTH_EXTERNAL_ACCOUNT_CONFIG")
  @Override
  public ApiExternalAccount createAccount(ApiExternalAccount account) {
    return daoFactory.newExternalAccountsDao().createAccount(account, DataView.FULL);
  }

  @RolesAllowed("AUTH_EXTERNAL_ACCOUNT_CONFIG")
  @Override
  public ApiExternalAccount updateAccount(ApiExternalAccount account) {
    return daoFactory.newExternalAccountsDao().updateAccount(account, DataView.FULL);
  }

  @RolesAllowed("AUTH_EXTERNAL_ACCOUNT_CONFIG")
  @Override
  public ApiExternalAccount deleteAccount(String name) {
    return daoFactory.newExternalAccountsDao().deleteAccount(name, DataView.FULL);
  }
}
