package com.wellerix.server.web.cmf.rman.impl;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface in the
 * com.wellerix.server.web.cmf.rman.impl package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

  /**
   * The empty namespace URI means the root element is an unqualified "allocations". A document
   * whose root sits in a namespace will not match this declaration.
   */
  private final static QName _Allocations_QNAME = new QName("", "allocations");

  /**
   * Create a new ObjectFactory that can be used to create new instances of
   * schema derived classes for package:
   * com.wellerix.server.web.cmf.rman.impl
   * 
   */
  public ObjectFactory() {
  }

  /**
   * Create an instance of {@link QueuePlacementPolicyElement }
   * 
   */
  public QueuePlacementPolicyElement createQueuePlacementPolicyElement() {
    return new QueuePlacementPolicyElement();
  }

  /**
   * Create an instance of {@link UserElement }
   * 
   */
  public UserElement createUserElement() {
    return new UserElement();
  }

  /**
   * Create an instance of {@link AllocationsElement }
   * 
   */
  public AllocationsElement createAllocationsElement() {
    return new AllocationsElement();
  }

  /**
   * Create an instance of {@link QueuePlacementRuleElement }
   * 
   */
  public QueuePlacementRuleElement createQueuePlacementRuleElement() {
    return new QueuePlacementRuleElement();
  }

  /**
   * Create an instance of {@link QueueElement }
   * 
   */
  public QueueElement createQueueElement() {
    return new QueueElement();
  }

  /**
   * Create an instance of {@link JAXBElement }{@code <}
   * {@link AllocationsElement }{@code >}
   * 
   */
  @XmlElementDecl(namespace = "", name = "allocations")
  public JAXBElement<AllocationsElement> createAllocations(AllocationsElement value) {
    // The declared type is AllocationsElement.class with a null scope, so this is a global root
    // element. A null value is passed through as is.
    return new JAXBElement<AllocationsElement>(_Allocations_QNAME, AllocationsElement.class, null, value);
  }

}
