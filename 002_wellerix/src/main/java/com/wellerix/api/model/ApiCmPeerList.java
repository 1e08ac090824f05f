/*
 * Wraps a list of ApiCmPeer values held in ApiListBase and exposes it under cmPeerList. Items are
 * nested inside a wrapper element named by ApiListBase.ITEMS_ATTR.
 */
package com.wellerix.api.model;

import java.util.List;

import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cmPeerList")
public class ApiCmPeerList extends ApiListBase<ApiCmPeer> {
  public ApiCmPeerList() {
  }

  public ApiCmPeerList(List<ApiCmPeer> values) {
    super(values);
  }

  @XmlElementWrapper(name = ApiListBase.ITEMS_ATTR)
  public List<ApiCmPeer> getCmPeers() {
    // Returns the inherited values list itself, not a copy.
    return values;
  }

  public void setCmPeers(List<ApiCmPeer> cmPeers) {
    this.values = cmPeers;
  }
}
