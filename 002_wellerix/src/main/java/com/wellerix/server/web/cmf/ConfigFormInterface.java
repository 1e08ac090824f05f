/*
 * Fluent filter setters that return T so calls can chain.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.config.ParamSpec;

public interface ConfigFormInterface<T> {
  T setSearchQuery(String s);
  T setGroupParent(String p);
  T setGroupKey(String k);
  T setFilterParamContext(ParamSpec.ParamContext context);
}
