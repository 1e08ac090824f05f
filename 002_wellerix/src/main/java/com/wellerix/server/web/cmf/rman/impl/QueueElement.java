package com.wellerix.server.web.cmf.rman.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for QueueElement complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "QueueElement", propOrder = { "minResources", "maxResources", "maxChildResources", "maxRunningApps",
    "weight", "minSharePreemptionTimeout", "fairSharePreemptionTimeout", "fairSharePreemptionThreshold",
    "allowPreemptionFrom", "schedulingPolicy", "aclSubmitApps", "aclAdministerApps", "maxAMShare", "queue" })
public class QueueElement {
  // Each setting is a list of raw strings in schema order. Resource amounts, timeouts, weights and
  // ACLs stay as text and are neither parsed nor validated.
  protected List<String> minResources;
  protected List<String> maxResources;
  protected List<String> maxChildResources;
  protected List<String> maxRunningApps;
  protected List<String> weight;
  protected List<String> minSharePreemptionTimeout;
  protected List<String> fairSharePreemptionTimeout;
  protected List<String> fairSharePreemptionThreshold;
  protected List<String> allowPreemptionFrom;
  protected List<String> schedulingPolicy;
  protected List<String> aclSubmitApps;
  protected List<String> aclAdministerApps;
  protected List<String> maxAMShare;
  // This holds child queues. Since the type refers to itself, queues nest to any depth, and each
  // child is a full QueueElement with its own settings.
  protected List<QueueElement> queue;
  // name and type are XML attributes, not child elements, so they do not appear in propOrder. Both
  // stay null when absent, and no default is applied.
  @XmlAttribute(name = "name")
  protected String name;
  @XmlAttribute(name = "type")
  protected String type;

  /**
   * Gets the value of the minResources property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the minResources property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getMinResources().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getMinResources() {
    // The getter creates an empty list on first read, so callers can add to it directly. An
    // unread, absent element stays null in the field.
    if (minResources == null) {
      minResources = new ArrayList<String>();
    }
    return this.minResources;
  }

  /**
   * Gets the value of the maxResources property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the maxResources property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getMaxResources().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getMaxResources() {
    if (maxResources == null) {
      maxResources = new ArrayList<String>();
    }
    return this.maxResources;
  }

  /**
   * Gets the value of the maxChildResources property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the maxChildResources property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getMaxChildResources().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getMaxChildResources() {
    if (maxChildResources == null) {
      maxChildResources = new ArrayList<String>();
    }
    return this.maxChildResources;
  }

  /**
   * Gets the value of the maxRunningApps property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the maxRunningApps property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getMaxRunningApps().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getMaxRunningApps() {
    if (maxRunningApps == null) {
      maxRunningApps = new ArrayList<String>();
    }
    return this.maxRunningApps;
  }

  /**
   * Gets the value of the weight property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the weight property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getWeight().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getWeight() {
    if (weight == null) {
      weight = new ArrayList<String>();
    }
    return this.weight;
  }

  /**
   * Gets the value of the minSharePreemptionTimeout property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the minSharePreemptionTimeout property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getMinSharePreemptionTimeout().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getMinSharePreemptionTimeout() {
    if (minSharePreemptionTimeout == null) {
      minSharePreemptionTimeout = new ArrayList<String>();
    }
    return this.minSharePreemptionTimeout;
  }

  /**
   * Gets the value of the fairSharePreemptionTimeout property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the fairSharePreemptionTimeout property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getFairSharePreemptionTimeout().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getFairSharePreemptionTimeout() {
    if (fairSharePreemptionTimeout == null) {
      fairSharePreemptionTimeout = new ArrayList<String>();
    }
    return this.fairSharePreemptionTimeout;
  }

  /**
   * Gets the value of the fairSharePreemptionThreshold property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the fairSharePreemptionThreshold property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getFairSharePreemptionThreshold().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getFairSharePreemptionThreshold() {
    if (fairSharePreemptionThreshold == null) {
      fairSharePreemptionThreshold = new ArrayList<String>();
    }
    return this.fairSharePreemptionThreshold;
  }

  /**
   * Gets the value of the allowPreemptionFrom property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the allowPreemptionFrom property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getAllowPreemptionFrom().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getAllowPreemptionFrom() {
    if (allowPreemptionFrom == null) {
      allowPreemptionFrom = new ArrayList<String>();
    }
    return this.allowPreemptionFrom;
  }

  /**
   * Gets the value of the schedulingPolicy property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the schedulingPolicy property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getSchedulingPolicy().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getSchedulingPolicy() {
    if (schedulingPolicy == null) {
      schedulingPolicy = new ArrayList<String>();
    }
    return this.schedulingPolicy;
  }

  /**
   * Gets the value of the aclSubmitApps property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the aclSubmitApps property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getAclSubmitApps().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getAclSubmitApps() {
    if (aclSubmitApps == null) {
      aclSubmitApps = new ArrayList<String>();
    }
    return this.aclSubmitApps;
  }

  /**
   * Gets the value of the aclAdministerApps property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the aclAdministerApps property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getAclAdministerApps().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getAclAdministerApps() {
    if (aclAdministerApps == null) {
      aclAdministerApps = new ArrayList<String>();
    }
    return this.aclAdministerApps;
  }

  /**
   * Gets the value of the maxAMShare property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the maxAMShare property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getMaxAMShare().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getMaxAMShare() {
    if (maxAMShare == null) {
      maxAMShare = new ArrayList<String>();
    }
    return this.maxAMShare;
  }

  /**
   * Gets the value of the queue property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the queue property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getQueue().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link QueueElement
   * }
   * 
   * 
   */
  public List<QueueElement> getQueue() {
    // The recursive child list is also created lazily. A leaf queue returns an empty list, never
    // null.
    if (queue == null) {
      queue = new ArrayList<QueueElement>();
    }
    return this.queue;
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
   * Gets the value of the type property.
   * 
   * @return possible object is {@link String }
   * 
   */
  public String getType() {
    return type;
  }

  /**
   * Sets the value of the type property.
   * 
   * @param value
   *          allowed object is {@link String }
   * 
   */
  public void setType(String value) {
    this.type = value;
  }

}
