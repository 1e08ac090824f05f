package com.wellerix.cmf.persist;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Helper for persistence configuration values, added on top of ModelConfiguration's.
 */
public class PersistConfiguration {

  /**
   * Envers keeps the state of deleted entities in the audit tables, so the history of an entity
   * can still be read after it is gone.
   */
  static final String ENVERS_STORE_DATA_AT_DELETE = "org.hibernate.envers.store_data_at_delete";

  /**
   * Every session gets its own DatabaseInterceptor, which keeps per-transaction state.
   */
  static final String SESSION_INTERCEPTOR = "hibernate.ejb.interceptor.session_scoped";

  public static Map<String, String> getJPAProperties() {
    ImmutableMap.Builder<String, String> properties = ImmutableMap.builder();
    properties.put(ENVERS_STORE_DATA_AT_DELETE, "true");
    properties.put(SESSION_INTERCEPTOR, DatabaseInterceptor.class.getName());
    return properties.build();
  }
}
