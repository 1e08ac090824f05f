package com.wellerix.server.web.cmf.rman.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for QueuePlacementPolicyElement complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueuePlacementPolicyElement", propOrder = { "rule" })
public class QueuePlacementPolicyElement {
  // Rules are kept in the order they appear in the document, so callers that evaluate them in
  // sequence see that order.
  protected List<QueuePlacementRuleElement> rule;

  /**
   * Gets the value of the rule property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the rule property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getRule().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link QueuePlacementRuleElement }
   * 
   * 
   */
  public List<QueuePlacementRuleElement> getRule() {
    if (rule == null) {
      rule = new ArrayList<QueuePlacementRuleElement>();
    }
    return this.rule;
  }

}
