package com.wellerix.api.dao;

import com.wellerix.api.model.ApiAudit;
import com.wellerix.api.model.ApiAuditList;
import com.wellerix.cmf.security.components.SslHelper;

import java.util.Iterator;

/**
 * Interface for APIs accessing audit records.
 */
public interface AuditsDao {
  /**
   * Read a list of audit records.
   *
   * @return the list of audits
   */
  public ApiAuditList readAudits(Integer offset, Integer limit,
      long startTimeMillis,
      long endTimeMillis, String query, SslHelper sslHelper);

  public Iterator<ApiAudit> iterator(Integer offset, Integer limit,
      long startTimeMillis,
      long endTimeMillis, String query, SslHelper sslHelper);
}
