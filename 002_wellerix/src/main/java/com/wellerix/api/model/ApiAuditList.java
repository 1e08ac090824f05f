/*
 * Wraps audit records for XML: getAudits exposes the inherited values list under the shared item
 * wrapper name, and setAudits replaces it with the caller's list without copying.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "auditList")
public class ApiAuditList extends ApiListBase<ApiAudit> {
  public ApiAuditList() {
  }

  public ApiAuditList(List<ApiAudit> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiAudit> getAudits() {
    return values;
  }

  public void setAudits(List<ApiAudit> audits) {
    this.values = audits;
  }
}
