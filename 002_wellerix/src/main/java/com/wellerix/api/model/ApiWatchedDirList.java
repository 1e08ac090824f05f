/*
 * A JAXB list wrapper for watched directories. getWatchedDirs and setWatchedDirs expose the
 * inherited values list inside the ITEMS_ATTR wrapper element.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "watchedDirList")
public class ApiWatchedDirList extends ApiListBase<ApiWatchedDir> {
  public ApiWatchedDirList() {
  }

  public ApiWatchedDirList(List<ApiWatchedDir> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiWatchedDir> getWatchedDirs() {
    return values;
  }

  public void setWatchedDirs(List<ApiWatchedDir> watchedDirs) {
    this.values = watchedDirs;
  }
}
