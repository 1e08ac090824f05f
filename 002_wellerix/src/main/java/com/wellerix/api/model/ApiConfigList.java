/*
 * Wraps a list of ApiConfig for XML, exposing the inherited values list as the configs property,
 * nested under the ApiListBase.ITEMS_ATTR wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "configList")
public class ApiConfigList extends ApiListBase<ApiConfig> {
  public ApiConfigList() {
  }

  public ApiConfigList(List<ApiConfig> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiConfig> getConfigs() {
    return values;
  }

  public void setConfigs(List<ApiConfig> configs) {
    this.values = configs;
  }
}
