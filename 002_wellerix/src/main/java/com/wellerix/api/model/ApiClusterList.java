/*
 * Wraps a list of clusters for the XML element clusterList, kept in the values list inherited from
 * ApiListBase and exposed through getClusters and setClusters under the ITEMS_ATTR wrapper
 * element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusterList")
public class ApiClusterList extends ApiListBase<ApiCluster> {
  public ApiClusterList() {
  }

  public ApiClusterList(List<ApiCluster> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiCluster> getClusters() {
    return values;
  }

  public void setClusters(List<ApiCluster> clusters) {
    this.values = clusters;
  }
}
