/*
 * Restricts a string enum parameter to the names of stored external accounts whose type is in a
 * list fixed by the Builder. Valid values and display labels are looked up through the current
 * entity manager on each call, so they follow accounts as they are added or removed. validate
 * checks that a name exists and that its account has one of the allowed types.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountType;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A {@link ParamSpec} for fields that reference external accounts. Its valid values are the names of
 * the accounts of the supported account types. Version checking at construction is disabled for
 * this {@link ParamSpec}.
 */
public class ExternalAccountParamSpec extends StringEnumParamSpec {
  private static final String ACCOUNT_NOT_FOUND_KEY =
      "message.externalAccountParamSpecValidator.notFound";
  private static final String ACCOUNT_TYPE_INVALID_KEY =
      "message.externalAccountParamSpecValidator.invalidType";

  /**
   * Immutable copy of the Builder's list, used both to list valid values and for the type check in
   * validate.
   */
  private final List<DbExternalAccountType> accountTypes;

  public ExternalAccountParamSpec(Builder<?> builder) {
    super(builder);
    this.accountTypes = ImmutableList.copyOf(builder.accountTypes);
  }

  @Override
  public Set<String> getValidValues(Release serviceVersion) {
    return getAccountNames(accountTypes);
  }

  public List<DbExternalAccountType> getAccountTypes() {
    return accountTypes;
  }

  private static Set<String> getAccountNames(List<DbExternalAccountType> accountTypes) {
    // The linked set keeps query order, with accounts of the first listed type first; a name met
    // twice is kept once.
    Set<String> names = Sets.newLinkedHashSet();
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    for (DbExternalAccountType accountType : accountTypes) {
      for (DbExternalAccount account : em.findExternalAccountsByType(accountType)) {
        names.add(account.getName());
      }
    }
    return names;
  }

  @Override
  public String getLabelForValue(String value) {
    DbExternalAccount account = getAccount(value);
    // Falls back to the raw value when no account has that name.
    return (account != null) ? account.getDisplayName() : value;
  }

  private static DbExternalAccount getAccount(String accountName) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    return em.findExternalAccountByName(accountName);
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context, Object value) {
    // Null or empty values skip the account lookup and get the parent class's validation
    // unchanged.
    if (value == null || value.toString().isEmpty()) {
      return super.validate(shr, context, value);
    }
    // Non-empty values must be Strings here; any other type throws ClassCastException.
    DbExternalAccount account = getAccount((String)value);
    if (account == null) {
      MessageWithArgs msg = MessageWithArgs.of(ACCOUNT_NOT_FOUND_KEY);
      return Collections.singleton(Validation.error(context, msg));
    }

    // An existing account of a type outside accountTypes gets its own error key, distinct from an
    // unknown name; each case returns a single validation.
    if (!accountTypes.contains(account.getType())) {
      MessageWithArgs msg = MessageWithArgs.of(ACCOUNT_TYPE_INVALID_KEY);
      return Collections.singleton(Validation.error(context, msg));
    }
    return Collections.singleton(Validation.check(context));
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  public static class Builder<S extends Builder<S>> extends StringEnumParamSpec.Builder<S> {
    private List<DbExternalAccountType> accountTypes;

    protected Builder() {
      // Set in the protected constructor, so subclass builders inherit it as well.
      disableVersionsCheckingAtConstruction(true);
    }

    /**
     * Must be called before build: the spec's constructor copies this list with
     * ImmutableList.copyOf, which throws NullPointerException on a null list or a null element.
     */
    public S accountTypes(List<DbExternalAccountType> accountTypes) {
      this.accountTypes = accountTypes;
      return (S)this;
    }

    @Override
    public S validValues(Set<String> validValues) {
      // Valid values cannot be set by hand; they always come from the account lookup in
      // getValidValues.
      throw new UnsupportedOperationException();
    }

    @Override
    public ExternalAccountParamSpec build() {
      return new ExternalAccountParamSpec(this);
    }
  }

}
