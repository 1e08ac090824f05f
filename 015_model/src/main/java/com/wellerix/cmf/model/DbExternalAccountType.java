package com.wellerix.cmf.model;

/**
 * The kinds of external accounts and the provider category each belongs to. The name is what the
 * API exposes as the type name.
 */
public enum DbExternalAccountType {
  AWS_ACCESS_KEY_AUTH(DbExternalAccountCategory.AWS),
  AWS_IAM_ROLES_AUTH(DbExternalAccountCategory.AWS),
  ADLS_AD_SVC_PRINC_AUTH(DbExternalAccountCategory.AZURE),
  ALTUS_ACCESS_KEY_AUTH(DbExternalAccountCategory.ALTUS);

  private final DbExternalAccountCategory category;

  private DbExternalAccountType(DbExternalAccountCategory category) {
    this.category = category;
  }

  public DbExternalAccountCategory getCategory() {
    return category;
  }
}
