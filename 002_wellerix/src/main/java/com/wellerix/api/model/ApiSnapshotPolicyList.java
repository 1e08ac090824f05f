/*
 * Wraps a list of ApiSnapshotPolicy items as the root element snapshotPolicyList. The items live
 * in the inherited values field, and the getter exposes them inside an ITEMS_ATTR wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "snapshotPolicyList")
public class ApiSnapshotPolicyList extends ApiListBase<ApiSnapshotPolicy> {
  public ApiSnapshotPolicyList() {
  }

  public ApiSnapshotPolicyList(List<ApiSnapshotPolicy> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiSnapshotPolicy> getPolicies() {
    return values;
  }

  public void setPolicies(List<ApiSnapshotPolicy> policies) {
    this.values = policies;
  }
}
