package com.wellerix.server.web.cmf.rman.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for QueuePlacementRuleElement complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueuePlacementRuleElement", propOrder = { "rule" })
public class QueuePlacementRuleElement {
  // Rules can nest inside rules because this type refers to itself.
  protected List<QueuePlacementRuleElement> rule;
  @XmlAttribute(name = "name")
  protected String name;
  // The Boolean wrapper tells an absent attribute (null) apart from an explicit false. isCreate
  // turns null into true.
  @XmlAttribute(name = "create")
  protected Boolean create;
  @XmlAttribute(name = "queue")
  protected String queue;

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

  /**
   * Gets the value of the name property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the value of the name property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setName(String value) {
    this.name = value;
  }

  /**
   * Gets the value of the create property.
   * 
   * @return the create flag, true when it is not set
   * 
   */
  public boolean isCreate() {
    // An absent create attribute reads as true, and only an explicit false returns false.
    // setCreate(null) brings back the default.
    if (create == null) {
      return true;
    } else {
      return create;
    }
  }

  /**
   * Sets the value of the create property.
   * 
   * @param value
   *          allowed object is {@link Boolean }
   * 
   */
  public void setCreate(Boolean value) {
    this.create = value;
  }

  /**
   * Gets the value of the queue property.
   * 
   * @return the queue, "root.default" when it is not set
   * 
   */
  public String getQueue() {
    // An unset queue attribute reads as "root.default". This default applies only through this
    // getter, and the field itself stays null.
    if (queue == null) {
      return "root.default";
    } else {
      return queue;
    }
  }

  /**
   * Sets the value of the queue property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setQueue(String value) {
    this.queue = value;
  }

}
