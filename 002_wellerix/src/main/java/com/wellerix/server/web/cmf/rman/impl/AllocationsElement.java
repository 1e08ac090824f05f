package com.wellerix.server.web.cmf.rman.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for AllocationsElement complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AllocationsElement", propOrder = { "user", "queue", "userMaxAppsDefault",
    "defaultFairSharePreemptionTimeout", "defaultMinSharePreemptionTimeout", "defaultFairSharePreemptionThreshold",
    "queueMaxAppsDefault", "defaultQueueSchedulingPolicy", "queueMaxAMShareDefault", "queuePlacementPolicy" })
public class AllocationsElement {
  // Every property is a list so a repeated child element is kept in document order rather than
  // overwritten. The field order follows propOrder, which fixes the element order when marshalled.
  protected List<UserElement> user;
  // Top-level queue elements. Nested queues sit in each QueueElement's own queue list, not here.
  protected List<QueueElement> queue;
  // Scalar defaults are held as lists of strings, so values are never parsed or range-checked
  // here. An absent element gives an empty list, and duplicates are all kept.
  protected List<String> userMaxAppsDefault;
  protected List<String> defaultFairSharePreemptionTimeout;
  protected List<String> defaultMinSharePreemptionTimeout;
  protected List<String> defaultFairSharePreemptionThreshold;
  protected List<String> queueMaxAppsDefault;
  protected List<String> defaultQueueSchedulingPolicy;
  protected List<String> queueMaxAMShareDefault;
  // This is written fully qualified although the class is in the same package. It resolves to the
  // same type that getQueuePlacementPolicy returns.
  protected List<com.wellerix.server.web.cmf.rman.impl.QueuePlacementPolicyElement> queuePlacementPolicy;

  /**
   * Gets the value of the user property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the user property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getUser().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link UserElement
   * }
   * 
   * 
   */
  public List<UserElement> getUser() {
    // The list is created lazily, so this getter never returns null. After unmarshalling, a field
    // whose element was absent stays null until it is first read.
    if (user == null) {
      user = new ArrayList<UserElement>();
    }
    return this.user;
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
    if (queue == null) {
      queue = new ArrayList<QueueElement>();
    }
    return this.queue;
  }

  /**
   * Gets the value of the userMaxAppsDefault property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the userMaxAppsDefault property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getUserMaxAppsDefault().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getUserMaxAppsDefault() {
    if (userMaxAppsDefault == null) {
      userMaxAppsDefault = new ArrayList<String>();
    }
    return this.userMaxAppsDefault;
  }

  /**
   * Gets the value of the defaultFairSharePreemptionTimeout property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the defaultFairSharePreemptionTimeout property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getDefaultFairSharePreemptionTimeout().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getDefaultFairSharePreemptionTimeout() {
    if (defaultFairSharePreemptionTimeout == null) {
      defaultFairSharePreemptionTimeout = new ArrayList<String>();
    }
    return this.defaultFairSharePreemptionTimeout;
  }

  /**
   * Gets the value of the defaultMinSharePreemptionTimeout property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the defaultMinSharePreemptionTimeout property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getDefaultMinSharePreemptionTimeout().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getDefaultMinSharePreemptionTimeout() {
    if (defaultMinSharePreemptionTimeout == null) {
      defaultMinSharePreemptionTimeout = new ArrayList<String>();
    }
    return this.defaultMinSharePreemptionTimeout;
  }

  /**
   * Gets the value of the defaultFairSharePreemptionThreshold property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the defaultFairSharePreemptionThreshold property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getDefaultFairSharePreemptionThreshold().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getDefaultFairSharePreemptionThreshold() {
    if (defaultFairSharePreemptionThreshold == null) {
      defaultFairSharePreemptionThreshold = new ArrayList<String>();
    }
    return this.defaultFairSharePreemptionThreshold;
  }

  /**
   * Gets the value of the queueMaxAppsDefault property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the queueMaxAppsDefault property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getQueueMaxAppsDefault().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getQueueMaxAppsDefault() {
    if (queueMaxAppsDefault == null) {
      queueMaxAppsDefault = new ArrayList<String>();
    }
    return this.queueMaxAppsDefault;
  }

  /**
   * Gets the value of the defaultQueueSchedulingPolicy property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the defaultQueueSchedulingPolicy property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getDefaultQueueSchedulingPolicy().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getDefaultQueueSchedulingPolicy() {
    if (defaultQueueSchedulingPolicy == null) {
      defaultQueueSchedulingPolicy = new ArrayList<String>();
    }
    return this.defaultQueueSchedulingPolicy;
  }

  /**
   * Gets the value of the queueMaxAMShareDefault property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the queueMaxAMShareDefault property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getQueueMaxAMShareDefault().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list {@link String }
   * 
   * 
   */
  public List<String> getQueueMaxAMShareDefault() {
    if (queueMaxAMShareDefault == null) {
      queueMaxAMShareDefault = new ArrayList<String>();
    }
    return this.queueMaxAMShareDefault;
  }

  /**
   * Gets the value of the queuePlacementPolicy property.
   * 
   * <p>
   * This accessor method returns a reference to the live list, not a snapshot.
   * Therefore any modification you make to the returned list will be present
   * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
   * for the queuePlacementPolicy property.
   * 
   * <p>
   * For example, to add a new item, do as follows:
   * 
   * <pre>
   * getQueuePlacementPolicy().add(newItem);
   * </pre>
   * 
   * 
   * <p>
   * Objects of the following type(s) are allowed in the list
   * {@link QueuePlacementPolicyElement }
   * 
   * 
   */
  public List<QueuePlacementPolicyElement> getQueuePlacementPolicy() {
    if (queuePlacementPolicy == null) {
      queuePlacementPolicy = new ArrayList<QueuePlacementPolicyElement>();
    }
    return this.queuePlacementPolicy;
  }

}
