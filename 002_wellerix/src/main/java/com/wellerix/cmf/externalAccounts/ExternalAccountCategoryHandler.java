package com.wellerix.cmf.externalAccounts;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.server.web.common.I18n;
import com.wellerix.enterprise.I18nKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

/**
 * One category (provider) of external accounts: its name and description as shown to users, the
 * feature it needs, and the handlers of the account types it holds, in the order they are listed.
 */
public abstract class ExternalAccountCategoryHandler {

  private final DbExternalAccountCategory category;
  private final ProductState.Feature feature;
  private final I18nKey displayNameKey;
  private final I18nKey descriptionKey;
  private final ImmutableMap<DbExternalAccountType, ExternalAccountTypeHandler> typeHandlers;

  protected ExternalAccountCategoryHandler(DbExternalAccountCategory category,
      ProductState.Feature feature, I18nKey displayNameKey, I18nKey descriptionKey,
      ExternalAccountTypeHandler... typeHandlers) {
    this.category = Preconditions.checkNotNull(category);
    this.feature = Preconditions.checkNotNull(feature);
    this.displayNameKey = displayNameKey;
    this.descriptionKey = descriptionKey;
    ImmutableMap.Builder<DbExternalAccountType, ExternalAccountTypeHandler> b =
        ImmutableMap.builder();
    for (ExternalAccountTypeHandler h : typeHandlers) {
      Preconditions.checkArgument(h.getType().getCategory() == category,
          "Type %s is not of category %s", h.getType(), category);
      b.put(h.getType(), h);
    }
    this.typeHandlers = b.build();
  }

  public DbExternalAccountCategory getCategory() {
    return category;
  }

  /** The feature the category needs; without it the category is not offered. */
  public ProductState.Feature getFeature() {
    return feature;
  }

  public String getDisplayName() {
    return I18n.t(displayNameKey);
  }

  public String getDescription() {
    return I18n.t(descriptionKey);
  }

  /** The handlers of the account types of this category, by type, in listing order. */
  public ImmutableMap<DbExternalAccountType, ExternalAccountTypeHandler> getTypeHandlers() {
    return typeHandlers;
  }
}
