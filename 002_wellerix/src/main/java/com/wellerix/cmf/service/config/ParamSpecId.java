/*
 * Identifies a ParamSpec by its template name alone; equality and hashing use only that name, so
 * ids with different type arguments but the same name are equal.
 */
package com.wellerix.cmf.service.config;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Map;

public class ParamSpecId<T extends ParamSpec<?>> {
  private final String templateName;

  private ParamSpecId(String templateName) {
    this.templateName = Preconditions.checkNotNull(templateName);
  }

  public String getTemplateName() {
    return templateName;
  }

  /**
   * The value of this param in prepared configuration data (template name to value), or null
   * when the data holds none.
   */
  @SuppressWarnings("unchecked")
  public <V> V extract(Map<String, Object> configData) {
    // The unchecked cast fails only where the caller uses the value as the wrong type.
    return (V) configData.get(templateName);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ParamSpecId)) {
      return false;
    }
    ParamSpecId<?> other = (ParamSpecId<?>) obj;
    return Objects.equal(this.templateName, other.templateName);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(templateName);
  }

  /**
   * Returns null for a null name instead of failing the constructor's null check.
   */
  public static <T extends ParamSpec<?>> ParamSpecId<T> of(String templateName) {
    return templateName == null ? null : new ParamSpecId<T>(templateName);
  }
}
