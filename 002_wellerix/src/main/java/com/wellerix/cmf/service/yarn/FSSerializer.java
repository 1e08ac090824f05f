/*
 * Converts fair-scheduler allocation XML to and from an Allocations object model, and derives
 * scheduling and validation views from that model. Reading goes from text to a DOM parse that
 * renames older tag names, then to a JAXB AllocationsElement, then to Allocations, where repeated
 * settings, queues and users collapse and the last definition wins. Writing reverses this through
 * AllocationsElement and a formatted JAXB marshal. Separate DOM helpers rewrite older documents
 * (MR1 imports, pool placement policies, a missing root queue) and serialize nodes back to text.
 * Allocations can also be turned into SchedulableAllocations with named per-queue property sets,
 * projected back for one schedule, listed as dotted queue paths, mapped to the leaf queues each
 * user or group may submit to, and checked for range and naming errors; the legacy flag is the
 * only instance state and picks the resource output format.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.cmf.rman.impl.AllocationsElement;
import com.wellerix.server.web.cmf.rman.impl.ObjectFactory;
import com.wellerix.server.web.cmf.rman.impl.QueueElement;
import com.wellerix.server.web.cmf.rman.impl.QueuePlacementPolicyElement;
import com.wellerix.server.web.cmf.rman.impl.QueuePlacementRuleElement;
import com.wellerix.server.web.cmf.rman.impl.UserElement;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Apart from the constructor's legacy flag it keeps no per-instance state; each parse, marshal or
 * serialize call creates its own factory, document builder or JAXB context.
 */
public class FSSerializer {

  private static final Logger LOG = LoggerFactory.getLogger(FSSerializer.class);

  /**
   * Tolerance for recognising -1.0 as the accepted special value in the max AM share checks: a
   * value v passes that test when |v + 1.0| < 0.000001, so -1.0000001 passes but -0.99 does not
   * (and -0.99 is also outside 0..1, so it is reported).
   */
  private static final double EPSILON = 0.000001;

  /**
   * Required tag of the document element; every DOM entry point rejects any other root with
   * InvalidXMLDocumentException.
   */
  @VisibleForTesting
  static final String ALLOCATIONS = "allocations";

  /**
   * Parser feature that makes any DOCTYPE declaration a fatal parse error, so such input is
   * rejected instead of processed.
   */
  private static final String DISALLOW_DOCTYPE_DECL
          = "http://apache.org/xml/features/disallow-doctype-decl";

  /**
   * Read only by formatResource: true writes Resource.toString(), false writes toNewStyleString();
   * parsing ignores it.
   */
  private final boolean legacy;

  /**
   * Queue and user names must be one or more ASCII letters, digits, underscores or hyphens; a dot
   * is excluded, which keeps the dotted paths built by populateQueueNames unambiguous.
   */
  private static final Pattern STRICT_NAME_PATTERN =
          Pattern.compile("[a-zA-Z0-9_-]+");

  /**
   * Wraps parser configuration, SAX and I/O failures raised while normalizeElements parses and
   * renames.
   */
  public static class XMLNormalizationException extends Exception {

    public XMLNormalizationException(Exception e) {
      super(e);
    }

  }

  /**
   * Signals input that parses but is not accepted: wrong root element, unparsable numbers, invalid
   * queue resources, or a root queue that has siblings; the String form carries an already
   * translated message.
   */
  public static class InvalidXMLDocumentException extends Exception {

    public InvalidXMLDocumentException(String message) {
      super(message);
    }

    public InvalidXMLDocumentException(Exception e) {
      super(e);
    }

  }

  /**
   * Thrown while writing when a queue's name is null, empty or only whitespace.
   */
  public static class InvalidQueueException extends Exception {

    public InvalidQueueException() {
      super("Found queue with no name");
    }

  }

  /**
   * Exactly one of resource and resourceStr is set, depending on the constructor used; the other
   * stays null, so handlers must check which one is present.
   */
  public static class InvalidQueueResourcesException extends Exception {

    public final String queueName;
    public final Queue.Resource resource;
    public final String resourceStr;

    public InvalidQueueResourcesException(String queue,
                                          Queue.Resource resource) {
      super("Invalid configuration for queue " + queue + ": " + resource);
      this.resource = resource;
      this.queueName = queue;
      this.resourceStr = null;
    }

    public InvalidQueueResourcesException(String queue,
                                          String resource) {
      super("Invalid configuration for queue " + queue + ": " + resource);
      this.resourceStr = resource;
      this.resource = null;
      this.queueName = queue;
    }

  }

  /**
   * The flag is fixed for the instance's lifetime and only changes how resources are written.
   */
  public FSSerializer(boolean legacy) {
    this.legacy = legacy;
  }

  /**
   * Full read path: parse and rename old tags, unmarshal through JAXB, then fold repeated entries
   * into the model; a null input fails at once with NullPointerException.
   */
  public Allocations toAllocations(String input)
          throws XMLNormalizationException, JAXBException, InvalidXMLDocumentException {
    Preconditions.checkNotNull(input);
    return toAllocations(fromXml(normalizeElements(input)));
  }

  /**
   * Full write path; with useImpalaMaxMemory each queue's maxResources is replaced by one built
   * from its impalaMaxMemory (see createMaxResources).
   */
  public String toXml(Allocations allocations, boolean useImpalaMaxMemory)
          throws JAXBException, InvalidQueueResourcesException,
          InvalidQueueException, UnsupportedEncodingException {
    Preconditions.checkNotNull(allocations);
    return toXml(toAllocationsElement(allocations, useImpalaMaxMemory));
  }

  /**
   * Round-trips the text through the model and back, so the result uses the new tag names, keeps
   * only the last value of each repeated setting, merges same-named queues and users, and is
   * re-indented by the marshaller; any read or write failure propagates unchanged.
   */
  public String normalizeAndValidateXML(String input)
          throws JAXBException, XMLNormalizationException,
          InvalidXMLDocumentException, InvalidQueueResourcesException,
          InvalidQueueException, UnsupportedEncodingException {
    return toXml(toAllocations(input), false);
  }

  /**
   * Parses the XML and normalizes it so that the resulting DOM can be
   * manipulated before it gets converted into an object form. Normalization
   * means that elements in the XML document are made to adhere to newer
   * conventions. This includes renaming 'pool' items to 'queue'.
   *
   * @param input The input XML as a string.
   * @return The Document equivalent of the input XML.
   * @throws com.wellerix.cmf.service.yarn.FSSerializer.XMLNormalizationException
   * @throws com.wellerix.cmf.service.yarn.FSSerializer.InvalidXMLDocumentException
   */
  public Document normalizeElements(String input)
          throws XMLNormalizationException, InvalidXMLDocumentException {
    Preconditions.checkNotNull(input);
    try {
      // Comments are dropped (true) because the resulting DOM only feeds JAXB and is never written
      // back as text.
      DocumentBuilder builder = createDocumentBuilder(true);
      Document document = builder.parse(
              new ByteArrayInputStream(input.getBytes("UTF-8")));

      String rootTagName = document.getDocumentElement().getTagName();
      if (!ALLOCATIONS.equals(rootTagName)) {
        throw new InvalidXMLDocumentException(new RuntimeException(
                "The root element is " + rootTagName + ", expected '"
                + ALLOCATIONS + "'"));
      }

      // Each old tag is renamed in place, keeping namespace, attributes and children, e.g. <pool
      // name="a"><schedulingMode>fair</schedulingMode></pool> becomes <queue
      // name="a"><schedulingPolicy>fair</schedulingPolicy></queue>; no target name is also a
      // source name, so one pass per entry suffices.
      for (Map.Entry<String, String> entry
              : STANDARD_RENAMING_OPERATIONS.entrySet()) {

        // getElementsByTagName returns a live list; renaming an element removes it from that list,
        // so the list is walked from the end to keep the remaining indexes valid.
        NodeList nodesToRename = document.getElementsByTagName(entry.getKey());
        for (int i = nodesToRename.getLength() - 1; i >= 0; i--) {
          if (nodesToRename.item(i) instanceof Element) {
            Element elem = (Element) nodesToRename.item(i);
            document.renameNode(elem, elem.getNamespaceURI(), entry.getValue());
          }
        }

      }

      // The DOM is not checked against a schema here; elements that are not renamed are passed on
      // to the unmarshaller as they are.
      return document;
    } catch (ParserConfigurationException e) {
      throw new XMLNormalizationException(e);
    } catch (SAXException e) {
      throw new XMLNormalizationException(e);
    } catch (IOException e) {
      throw new XMLNormalizationException(e);
    }

  }

  /**
   * Rewrites an MR1-era allocations file into text in the newer format: tags are renamed, MR1-only
   * settings and users without maxRunningApps become XML comments, and the whole document is
   * returned with an XML declaration. Existing comments are kept (false) because the result is
   * text meant to be stored. Every failure, including a parse error or the wrong root, surfaces as
   * InvalidXMLDocumentException.
   */
  String importMr1Xml(String input) throws InvalidXMLDocumentException {
    Preconditions.checkNotNull(input);
    try {
      DocumentBuilder builder = createDocumentBuilder(false);
      Document document = builder.parse(
              new ByteArrayInputStream(input.getBytes("UTF-8")));

      String rootTagName = document.getDocumentElement().getTagName();
      if (!ALLOCATIONS.equals(rootTagName)) {
        throw new InvalidXMLDocumentException(new RuntimeException(
                "The root element is " + rootTagName + ", expected '"
                + ALLOCATIONS + "'"));
      }

      // Standard renames plus job-based MR1 names mapped to app-based ones; ImmutableMap.Builder
      // rejects duplicate keys at build(), so adding a key already in STANDARD_RENAMING_OPERATIONS
      // would throw IllegalArgumentException here.
      Map<String, String> renamingOperationsForMr1 = ImmutableMap.<String, String>builder()
              .putAll(STANDARD_RENAMING_OPERATIONS)
              .put("maxRunningJobs", "maxRunningApps")
              .put("poolMaxJobsDefault", "queueMaxAppsDefault")
              .put("userMaxJobsDefault", "userMaxAppsDefault")
              .put("defaultPoolSchedulingMode", "defaultQueueSchedulingPolicy")
              .build();

      for (Map.Entry<String, String> entry
              : renamingOperationsForMr1.entrySet()) {

        NodeList nodesToRename = document.getElementsByTagName(entry.getKey());
        for (int i = nodesToRename.getLength() - 1; i >= 0; i--) {
          if (nodesToRename.item(i) instanceof Element) {
            Element elem = (Element) nodesToRename.item(i);
            document.renameNode(elem, elem.getNamespaceURI(), entry.getValue());
          }
        }

      }

      // Elements are gathered first and replaced afterwards, because replacing them during the
      // forward walks below would shrink the live NodeLists and skip nodes.
      List<Element> elementsToCommentOut = Lists.newArrayList();

      // Runs after renaming, so it finds maxRunningApps even when the file said maxRunningJobs;
      // e.g. <user name="a"><maxRunningJobs>5</maxRunningJobs></user> is kept, now with
      // maxRunningApps, while <user name="b"/> is commented out. Only direct children of each user
      // are examined.
      NodeList userNodes = document.getElementsByTagName("user");
      for (int i = 0; i < userNodes.getLength(); i++) {
        if (userNodes.item(i) instanceof Element) {
          Element elem = (Element) userNodes.item(i);
          boolean commentOutNode = true;

          NodeList children = elem.getChildNodes();
          for (int j = 0; j < children.getLength(); j++) {
            if (children.item(j) instanceof Element) {
              Element child = (Element) children.item(j);
              if ("maxRunningApps".equals(child.getTagName())) {
                commentOutNode = false;
                break;
              }
            }
          }

          if (commentOutNode) {
            elementsToCommentOut.add(elem);
          }
        }
      }

      // These tags are commented out wherever they appear, at any depth, including inside queues.
      ImmutableSet<String> toRemove = ImmutableSet.of("minMaps", "minReduces",
              "maxMaps", "maxReduces",
              "minResources",
              "maxResources");

      for (String tagToRemove : toRemove) {
        NodeList nodesToRemove = document.getElementsByTagName(tagToRemove);
        for (int i = 0; i < nodesToRemove.getLength(); i++) {
          // The cast needs no type test because getElementsByTagName returns only Element nodes.
          Element elem = (Element) nodesToRemove.item(i);
          elementsToCommentOut.add(elem);
        }
      }

      // Each element is replaced at its own position by a comment holding its markup without XML
      // declaration, so <minMaps>10</minMaps> becomes <!--<minMaps>10</minMaps>--> and the old
      // content stays visible.
      for (Element elem : elementsToCommentOut) {
        elem.getParentNode().replaceChild(
                document.createComment(xmlToString(elem, false)), elem);
      }

      return xmlToString(document, true);
    } catch (ParserConfigurationException e) {
      throw new InvalidXMLDocumentException(e);
    } catch (SAXException e) {
      throw new InvalidXMLDocumentException(e);
    } catch (IOException e) {
      throw new InvalidXMLDocumentException(e);
    } catch (TransformerException e) {
      throw new InvalidXMLDocumentException(e);
    }
  }

  /**
   * Converts the last "poolPlacementPolicy" element into a single
   * "queuePlacementPolicy" element, where every child element becomes a
   * rule named after its tag. All pool placement policies are then
   * commented out.
   *
   * @param document
   * @throws com.wellerix.cmf.service.yarn.FSSerializer.InvalidXMLDocumentException
   * @throws DOMException
   */
  @VisibleForTesting
  void convertPoolPlacementPoliciesToQueuePlacementPolicies(Document document)
          throws InvalidXMLDocumentException, DOMException, TransformerException {
    // Same root check as the other DOM entry points; the document is changed in place and nothing
    // is returned.
    String rootTagName = document.getDocumentElement().getTagName();
    if (!ALLOCATIONS.equals(rootTagName)) {
      throw new InvalidXMLDocumentException(new RuntimeException(
              "The root element is " + rootTagName + ", expected '"
              + ALLOCATIONS + "'"));
    }

    // Gathered into a list before any replacement, because replaceChild below would otherwise
    // remove nodes from this live NodeList while it is walked forward.
    List<Element> toCommentOut = Lists.newArrayList();

    NodeList potentialPlacmentPolicies
            = document.getElementsByTagName("poolPlacementPolicy");
    for (int i = 0; i < potentialPlacmentPolicies.getLength(); i++) {
      Node potentialPolicy = potentialPlacmentPolicies.item(i);
      if (potentialPolicy instanceof Element) {
        toCommentOut.add((Element) potentialPolicy);
      }
    }

    // Get the last element of the pool placement policies to be reused
    // for the queue placement policy
    Element ppElemToConvert
            = Iterables.getLast(toCommentOut, (Element) null);

    // With several policies only the last one's rules survive; with none, no queuePlacementPolicy
    // is added and nothing fails. Example: <poolPlacementPolicy><specified
    // create="false"/><default/></poolPlacementPolicy> yields a queuePlacementPolicy with a rule
    // named "specified" with create="false" and a rule named "default".
    if (ppElemToConvert != null) {
      Element qpElem = document.createElement("queuePlacementPolicy");
      NodeList children = ppElemToConvert.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
        Node oldStyleRule = children.item(i);
        if (oldStyleRule instanceof Element) {
          Element oldRuleElem = (Element) oldStyleRule;

          Element newRuleElem = document.createElement("rule");

          // Only the create attribute is carried over; other attributes and any nested content of
          // the old rule element are not copied.
          if (oldRuleElem.hasAttribute("create")) {
            newRuleElem
                    .setAttribute("create", oldRuleElem.getAttribute("create"));
          }
          newRuleElem.setAttribute("name", oldRuleElem.getTagName());

          qpElem.appendChild(newRuleElem);
        }
      }
      // The new policy goes in as the last child of allocations, not at the old policy's position.
      document.getDocumentElement().appendChild(qpElem);
    }

    // Every old policy, the converted one included, stays in place as a comment holding its
    // markup.
    for (Element elem : toCommentOut) {
      elem.getParentNode()
              .replaceChild(document.createComment(xmlToString(elem, false)), elem);
    }
  }

  /**
   * Moves every queue defined directly under the allocations element into
   * a new "root" queue.
   *
   * @param document The document representing the fair-scheduler.xml contents.
   * @throws com.wellerix.cmf.service.yarn.FSSerializer.InvalidXMLDocumentException
   */
  public void wrapQueuesWithRootQueue(Document document)
          throws InvalidXMLDocumentException {
    // Same root check as the other DOM entry points; the document is changed in place.
    String rootTagName = document.getDocumentElement().getTagName();
    if (!ALLOCATIONS.equals(rootTagName)) {
      throw new InvalidXMLDocumentException(new RuntimeException(
              "The root element is " + rootTagName + ", expected '"
              + ALLOCATIONS + "'"));
    }

    List<Element> toMove = Lists.newArrayList();

    // Only direct children of allocations named queue are moved, carrying their nested queues with
    // them; they are gathered first because childNodes is a live list that removeChild would
    // shrink.
    NodeList potentialQueues = document.getDocumentElement().getChildNodes();
    for (int i = 0; i < potentialQueues.getLength(); i++) {
      Node potentialQueue = potentialQueues.item(i);
      if (potentialQueue instanceof Element) {
        Element elem = (Element) potentialQueue;
        if ("queue".equals(elem.getTagName())) {
          toMove.add(elem);
        }
      }
    }

    // The wrapper is created even when there is no top-level queue, so an empty <queue
    // name="root"/> is still appended.
    Element rootQueue = document.createElement("queue");
    rootQueue.setAttribute("name", "root");

    // Moved one by one in document order, so the queues keep their relative order inside root.
    for (Element elem : toMove) {
      elem.getParentNode().removeChild(elem);
      rootQueue.appendChild(elem);
    }

    // root is appended after any remaining children such as users and placement policies.
    document.getDocumentElement().appendChild(rootQueue);

  }

  /**
   * ignoreComments decides whether comment nodes reach the DOM: true for normalizeElements, whose
   * DOM only feeds JAXB, false for importMr1Xml, which writes the document back as text.
   */
  DocumentBuilder createDocumentBuilder(boolean ignoreComments)
          throws ParserConfigurationException {

    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Combined with the fatalError handler below, any DOCTYPE ends the parse with a
    // SAXParseException thrown from parse().
    dbf.setFeature(DISALLOW_DOCTYPE_DECL, true);
    dbf.setIgnoringComments(ignoreComments);
    DocumentBuilder builder = dbf.newDocumentBuilder();

    // Log parse problems; only fatal errors abort parsing.
    builder.setErrorHandler(new ErrorHandler() {
      @Override
      public void warning(SAXParseException e) throws SAXException {
        LOG.warn("Warning in XML parsing: ", e);
        // Ignore the problem and try to keep going.
      }

      @Override
      public void error(SAXParseException e) throws SAXException {
        LOG.error("Error in XML parsing: ", e);
        // Ignore the problem and try to keep going.
      }

      @Override
      public void fatalError(SAXParseException e) throws SAXException {
        LOG.error("Fatal error in XML parsing: ", e);
        // Rethrowing stops the parse and makes builder.parse throw this exception to the caller.
        throw e;
      }
    });

    return builder;
  }

  @VisibleForTesting
  AllocationsElement fromXml(Document xmlDocument) throws JAXBException {
    Preconditions.checkNotNull(xmlDocument);
    JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
    Unmarshaller unmarshaller = context.createUnmarshaller();
    JAXBElement<AllocationsElement> document
            = unmarshaller.unmarshal(xmlDocument, AllocationsElement.class);
    return document.getValue();
  }

  @VisibleForTesting
  String toXml(AllocationsElement allocations)
          throws JAXBException, UnsupportedEncodingException {
    Preconditions.checkNotNull(allocations);
    ObjectFactory factory = new ObjectFactory();
    JAXBElement<AllocationsElement> element
            = factory.createAllocations(allocations);
    JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
    Marshaller marshaller = context.createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    marshaller.marshal(element, outputStream);
    return outputStream.toString("UTF-8");
  }

  @VisibleForTesting
  Allocations toAllocations(AllocationsElement element)
          throws InvalidXMLDocumentException {
    Preconditions.checkNotNull(element);
    Allocations result = new Allocations();
    try {
      result.defaultFairSharePreemptionTimeout
              = getLastLong(element.getDefaultFairSharePreemptionTimeout());
      result.defaultMinSharePreemptionTimeout
              = getLastLong(element.getDefaultMinSharePreemptionTimeout());
      result.defaultFairSharePreemptionThreshold
              = getLastDouble(element.getDefaultFairSharePreemptionThreshold());
      result.defaultQueueSchedulingPolicy
              = getLast(element.getDefaultQueueSchedulingPolicy());
      result.userMaxAppsDefault = getLastInt(element.getUserMaxAppsDefault());
      result.queueMaxAppsDefault
              = getLastInt(element.getQueueMaxAppsDefault());
      result.queueMaxAMShareDefault =
              getLastDouble(element.getQueueMaxAMShareDefault());
      result.queuePlacementRules = toQueuePlacementPolicies(
              element.getQueuePlacementPolicy());
      result.users = toUsers(element.getUser());

      // Root handling: a root queue must be the only top-level queue, so [root, extra] fails with
      // the i18n message, while [a, b] without a root gets a new root element holding a and b, and
      // element's top-level list is replaced by that root.
      List<QueueElement> queueElements = element.getQueue();
      if (queueElements != null) {
        boolean rootQueueFound = false;
        for (QueueElement elem : queueElements) {
          if ("root".equals(elem.getName())) {
            rootQueueFound = true;

            if (queueElements.size() > 1) {
              throw new InvalidXMLDocumentException(
                      I18n.t("yarn.error.root_must_include_all_queues"));
            }

          }
        }

        if (!rootQueueFound) {
          QueueElement rootElem = new QueueElement();
          rootElem.setName("root");
          rootElem.getQueue().addAll(queueElements);
          element.getQueue().clear();
          element.getQueue().add(rootElem);
        }
      }

      result.queues = toQueues(queueElements);

      return result;
    } catch (NumberFormatException e) {
      throw new InvalidXMLDocumentException(e);
    } catch (InvalidQueueResourcesException e) {
      throw new InvalidXMLDocumentException(e);
    }
  }

  /**
   * Only the last policy counts; returns null rather than an empty list when there is no policy or
   * the last one has no rules, which toQueuePlacementPolicyElements treats as empty on output.
   */
  private List<QueuePlacementRule> toQueuePlacementPolicies(
          List<QueuePlacementPolicyElement> queuePlacementPolicyElems) {

    if (queuePlacementPolicyElems == null
            || queuePlacementPolicyElems.isEmpty()) {
      return null;
    }

    QueuePlacementPolicyElement elem =
            Iterables.getLast(queuePlacementPolicyElems);

    List<QueuePlacementRule> result = Lists.newArrayList();

    for (QueuePlacementRuleElement ruleElem : elem.getRule()) {
      result.add(toQueuePlacementRule(ruleElem));
    }

    return result.size() > 0 ? result : null;
  }

  /**
   * Copies create, name and queue as given and recurses into nested rules; rules stays null for a
   * leaf rule, which toQueuePlacementRuleElements treats as having no nested rules.
   */
  private QueuePlacementRule toQueuePlacementRule(
          QueuePlacementRuleElement ruleElem) {
    QueuePlacementRule policy = new QueuePlacementRule();
    policy.create = ruleElem.isCreate();
    policy.name = ruleElem.getName();
    policy.queue = ruleElem.getQueue();
    if (!ruleElem.getRule().isEmpty()) {
      policy.rules = Lists.newArrayList();
      for (QueuePlacementRuleElement child : ruleElem.getRule()) {
        policy.rules.add(toQueuePlacementRule(child));
      }
    }
    return policy;
  }

  /**
   * Like the other getLast* parsers, returns null for an empty list and otherwise parses only the
   * last entry, so earlier repetitions are ignored even when malformed: ["abc", " 7 "] gives 7. A
   * bad last value throws NumberFormatException, and a null list throws NullPointerException.
   */
  private Integer getLastInt(List<String> integersAsStrings) {
    Preconditions.checkNotNull(integersAsStrings);
    if (integersAsStrings.isEmpty()) {
      return null;
    } else {
      return Integer.parseInt(getLast(integersAsStrings).trim());
    }
  }

  private Long getLastLong(List<String> longsAsStrings) {
    Preconditions.checkNotNull(longsAsStrings);
    if (longsAsStrings.isEmpty()) {
      return null;
    } else {
      return Long.parseLong(getLast(longsAsStrings).trim());
    }
  }

  /**
   * No trim is needed because Double.parseDouble itself ignores leading and trailing whitespace.
   */
  private Double getLastDouble(List<String> doublesAsStrings) {
    Preconditions.checkNotNull(doublesAsStrings);
    if (doublesAsStrings.isEmpty()) {
      return null;
    } else {
      return Double.parseDouble(getLast(doublesAsStrings));
    }
  }

  /**
   * Boolean.parseBoolean never throws: only "true" in any letter case gives true, while "yes" or "
   * true" gives false.
   */
  private Boolean getLastBoolean(List<String> booleanAsStrings) {
    Preconditions.checkNotNull(booleanAsStrings);
    if (booleanAsStrings.isEmpty()) {
      return null;
    } else {
      return Boolean.parseBoolean(getLast(booleanAsStrings));
    }
  }

  /**
   * Merges queues of one level by name in first-seen order; name and type come from the first
   * element with that name. Example: [foo(weight 1, child a), bar, foo(weight 2, child b)] becomes
   * [foo(weight 2, children a and b), bar]. Resource parsing errors propagate as
   * InvalidQueueResourcesException.
   */
  private List<Queue> toQueues(List<QueueElement> queueElems)
          throws InvalidQueueResourcesException {
    if (queueElems == null || queueElems.isEmpty()) {
      return Collections.emptyList();
    }

    // Handling subtleties of implementation, properties for the same
    // queue are defined last-defined-wins. This means we need to
    // keep track of properties for a specific queue (since Queue elements
    // might be repeated). Additionally, make sure to handle the case where
    // we have the following:
    //
    // / (Root)
    // | -> default
    // | -> foo
    // | -> foo
    //
    // In this case, if any attributes are defined for "foo", it will use
    // the "last" defined queue for "foo".
    Map<String, Queue> queueMap = Maps.newLinkedHashMap();
    Map<String, List<QueueElement>> childrenMap = Maps.newLinkedHashMap();

    for (QueueElement elem : queueElems) {
      String queueName = elem.getName();

      Queue queueInfo = queueMap.get(queueName);
      if (queueInfo == null) {
        queueInfo = new Queue();
        queueInfo.name = queueName;
        queueInfo.type = elem.getType();
        queueMap.put(queueName, queueInfo);
      }

      populateQueue(queueInfo, elem);

      List<QueueElement> childrenToConvert = childrenMap.get(queueName);
      if (childrenToConvert == null) {
        childrenToConvert = Lists.newArrayList();
        childrenMap.put(queueName, childrenToConvert);
      }
      
      // Children of all same-named elements are pooled, so the sub-pass also merges same-named
      // children across the duplicates.
      if (elem.getQueue() != null) {
        childrenToConvert.addAll(elem.getQueue());
      }

    }

    // sub-pass for converting children
    for (Map.Entry<String, List<QueueElement>> entry
            : childrenMap.entrySet()) {
      // Each name has an entry, possibly empty, so every queue gets a queues list, empty via the
      // base case when it has no children; getSubmittableQueuesHelper depends on that list being
      // non-null.
      queueMap.get(entry.getKey()).queues
              = toQueues(entry.getValue());
    }

    return Lists.newArrayList(queueMap.values());
  }

  /**
   * Overwrites a field only when this element carries a value, so with duplicates a property
   * missing from a later element keeps the earlier value. Blank resource strings are ignored;
   * others go through parseResources and may throw for this queue.
   */
  private void populateQueue(Queue queueInfo, QueueElement queueElem)
          throws InvalidQueueResourcesException {
    String aclAdministerApps = getLast(queueElem.getAclAdministerApps());
    if (aclAdministerApps != null) {
      queueInfo.aclAdministerApps = aclAdministerApps;
    }

    String aclSubmitApps = getLast(queueElem.getAclSubmitApps());
    if (aclSubmitApps != null) {
      queueInfo.aclSubmitApps = aclSubmitApps;
    }

    String resources = getLast(queueElem.getMaxResources());
    if (StringUtils.isNotBlank(resources)) {
      queueInfo.maxResources = parseResources(queueInfo.name, resources);
    }

    resources = getLast(queueElem.getMaxChildResources());
    if (StringUtils.isNotBlank(resources)) {
      queueInfo.maxChildResources = parseResources(queueInfo.name, resources);
    }

    Integer maxRunningApps = getLastInt(queueElem.getMaxRunningApps());
    if (maxRunningApps != null) {
      queueInfo.maxRunningApps = maxRunningApps;
    }

    Double maxAMShare = getLastDouble(queueElem.getMaxAMShare());
    if (maxAMShare != null) {
      queueInfo.maxAMShare = maxAMShare;
    }

    resources = getLast(queueElem.getMinResources());
    if (StringUtils.isNotBlank(resources)) {
      queueInfo.minResources = parseResources(queueInfo.name, resources);
    }

    Long minSharePreemptionTimeout
            = getLastLong(queueElem.getMinSharePreemptionTimeout());
    if (minSharePreemptionTimeout != null) {
      queueInfo.minSharePreemptionTimeout = minSharePreemptionTimeout;
    }

    Long fairSharePreemptionTimeout
            = getLastLong(queueElem.getFairSharePreemptionTimeout());
    if (fairSharePreemptionTimeout != null) {
      queueInfo.fairSharePreemptionTimeout = fairSharePreemptionTimeout;
    }

    Double fairSharePreemptionThreshold
            = getLastDouble(queueElem.getFairSharePreemptionThreshold());
    if (fairSharePreemptionThreshold != null) {
      queueInfo.fairSharePreemptionThreshold = fairSharePreemptionThreshold;
    }

    Boolean allowPreemptionFrom =
            getLastBoolean(queueElem.getAllowPreemptionFrom());
    if (allowPreemptionFrom != null) {
      queueInfo.allowPreemptionFrom = allowPreemptionFrom;
    }

    String schedulingPolicy = getLast(queueElem.getSchedulingPolicy());
    if (schedulingPolicy != null) {
      queueInfo.schedulingPolicy = schedulingPolicy;
    }

    Double weight = getLastDouble(queueElem.getWeight());
    if (weight != null) {
      queueInfo.weight = weight;
    }

  }

  /**
   * Trims and lowercases first. An all-digit string means memory only, e.g. "1024" gives memory
   * 1024 and vcores 0; an empty string also counts as numeric here and yields a Resource with
   * neither field assigned. Any other text is handed to FSResourceConfigParser. Digits beyond int
   * range throw NumberFormatException.
   */
  @VisibleForTesting
  Queue.Resource parseResources(String queue, String resource)
          throws InvalidQueueResourcesException {
    Preconditions.checkNotNull(resource);
    resource = resource.trim().toLowerCase();
    
    if (StringUtils.isNumeric(resource)) {
      Queue.Resource result = new Queue.Resource();

      // The old format allows for empty strings in addition to 
      // numerics. Support it.
      if (!resource.isEmpty()) {
        result.memory = Integer.parseInt(resource);
        result.vcores = 0;
      }

      return result;
    }

    FSResourceConfigParser parser
            = new FSResourceConfigParser(queue, resource);
    return parser.parse();
  }

  /**
   * Merges users by name: the last maxRunningApps wins while the user keeps the position of its
   * first appearance, e.g. [alice 3, bob 1, alice 5] gives [alice 5, bob 1]. A user with no
   * maxRunningApps entry is kept with null.
   */
  private List<User> toUsers(List<UserElement> userElems) {
    if (userElems == null || userElems.isEmpty()) {
      return Collections.emptyList();
    }

    Map<String, Integer> userToMaxRunningApps = Maps.newLinkedHashMap();

    // Handling duplicates of a user, similar to handling duplicates
    // of a queue.
    for (UserElement user : userElems) {
      Integer maxRunningApps = getLastInt(user.getMaxRunningApps());
      userToMaxRunningApps.put(user.getName(), maxRunningApps);
    }

    List<User> result =
            Lists.newArrayListWithCapacity(userToMaxRunningApps.size());
    for (Map.Entry<String, Integer> entry :
            userToMaxRunningApps.entrySet()) {
      User user = new User();
      user.name = entry.getKey();
      user.maxRunningApps = entry.getValue();
      result.add(user);
    }

    return result;
  }

  /**
   * Shared by all last-wins lookups; a null or empty list gives null.
   */
  private <T> T getLast(List<T> list) {
    if (list == null || list.isEmpty()) {
      return null;
    } else {
      return Iterables.getLast(list);
    }
  }
  
  @VisibleForTesting
  AllocationsElement toAllocationsElement(Allocations allocs,
                                          boolean useImpalaMaxMemory)
          throws InvalidQueueResourcesException, InvalidQueueException {
    Preconditions.checkNotNull(allocs);

    AllocationsElement result = new AllocationsElement();

    if (allocs.defaultMinSharePreemptionTimeout != null) {
      result.getDefaultMinSharePreemptionTimeout()
              .add(Long.toString(allocs.defaultMinSharePreemptionTimeout));
    }
    if (allocs.defaultFairSharePreemptionTimeout != null) {
      result.getDefaultFairSharePreemptionTimeout()
              .add(Long.toString(allocs.defaultFairSharePreemptionTimeout));
    }
    if (allocs.defaultFairSharePreemptionThreshold != null) {
      result.getDefaultFairSharePreemptionThreshold()
              .add(Double.toString(allocs.defaultFairSharePreemptionThreshold));
    }
    if (StringUtils.isNotBlank(allocs.defaultQueueSchedulingPolicy)) {
      result.getDefaultQueueSchedulingPolicy()
              .add(allocs.defaultQueueSchedulingPolicy);
    }
    if (allocs.queueMaxAppsDefault != null) {
      result.getQueueMaxAppsDefault()
              .add(Integer.toString(allocs.queueMaxAppsDefault));
    }
    if (allocs.userMaxAppsDefault != null) {
      result.getUserMaxAppsDefault()
              .add(Integer.toString(allocs.userMaxAppsDefault));
    }
    if (allocs.queueMaxAMShareDefault != null) {
      result.getQueueMaxAMShareDefault()
              .add(Double.toString(allocs.queueMaxAMShareDefault));
    }

    result.getQueuePlacementPolicy().addAll(
            toQueuePlacementPolicyElements(allocs.queuePlacementRules));
    result.getUser().addAll(toUserElements(allocs.users));
    result.getQueue().addAll(
            toQueueElements(allocs.queues, useImpalaMaxMemory));
    return result;
  }

  /**
   * Writes at most one policy holding every rule; a null or empty rule list writes none, matching
   * toQueuePlacementPolicies returning null on read.
   */
  private List<QueuePlacementPolicyElement> toQueuePlacementPolicyElements(
          List<QueuePlacementRule> queuePlacementRules) {
    if (CollectionUtils.isEmpty(queuePlacementRules)) {
      return Collections.emptyList();
    }

    QueuePlacementPolicyElement result
            = new QueuePlacementPolicyElement();
    result.getRule().addAll(toQueuePlacementRuleElements(queuePlacementRules));
    return Arrays.asList(result);
  }

  /**
   * Recursive mirror of toQueuePlacementRule; create, name and queue are copied as they are, nulls
   * included, and null nested rules give an empty rule list.
   */
  private List<QueuePlacementRuleElement> toQueuePlacementRuleElements(
          List<QueuePlacementRule> queuePlacementRules) {
    if (CollectionUtils.isEmpty(queuePlacementRules)) {
      return Collections.emptyList();
    }

    List<QueuePlacementRuleElement> result = Lists.newArrayList();

    for (QueuePlacementRule rule : queuePlacementRules) {
      QueuePlacementRuleElement element = new QueuePlacementRuleElement();

      element.setCreate(rule.create);
      element.setName(rule.name);
      element.setQueue(rule.queue);
      element.getRule().addAll(toQueuePlacementRuleElements(rule.rules));

      result.add(element);
    }

    return result;
  }

  /**
   * Mirror of toQueues for output: same-named queues become one element in first-seen order, with
   * their children pooled and merged recursively. A blank name anywhere in the tree aborts with
   * InvalidQueueException.
   */
  private List<QueueElement> toQueueElements(List<Queue> queues,
                                             boolean useImpalaMaxMemory)
          throws InvalidQueueResourcesException, InvalidQueueException {
    if (queues == null || queues.isEmpty()) {
      return Collections.emptyList();
    }

    // See comments on toQueues for details of the algorithm
    Map<String, QueueElement> queueMap = Maps.newLinkedHashMap();
    Map<String, List<Queue>> childrenMap = Maps.newLinkedHashMap();

    for (Queue queue : queues) {

      String queueName = queue.name;
      if (StringUtils.isBlank(queueName)) {
        throw new InvalidQueueException();
      }

      QueueElement element = queueMap.get(queueName);
      if (element == null) {
        element = new QueueElement();
        element.setName(queueName);
        element.setType(queue.type);
        queueMap.put(queueName, element);
      }

      // For a repeated name this appends a second value to each list instead of replacing it, so
      // an element can hold weight ["1.0", "2.0"]; reading it back keeps the last, consistent with
      // the last-wins rule in toQueues.
      populateQueueElement(element, queue, useImpalaMaxMemory);

      List<Queue> childrenToConvert = childrenMap.get(queueName);
      if (childrenToConvert == null) {
        childrenToConvert = Lists.newArrayList();
        childrenMap.put(queueName, childrenToConvert);
      }

      if (queue.queues != null) {
        childrenToConvert.addAll(queue.queues);
      }
    }

    // sub-pass to convert child queues
    for (Map.Entry<String, List<Queue>> entry
            : childrenMap.entrySet()) {
      queueMap.get(entry.getKey()).getQueue().addAll(
              toQueueElements(entry.getValue(), useImpalaMaxMemory));
    }

    return Lists.newArrayList(queueMap.values());
  }

  /**
   * Adds a value only when it is set: ACLs are skipped only when null or empty, while
   * schedulingPolicy is also skipped when only whitespace. A resource whose isNull() is true
   * aborts with InvalidQueueResourcesException carrying the queue name and that resource.
   */
  private void populateQueueElement(QueueElement element, Queue queue,
                                    boolean useImpalaMaxMemory)

          throws InvalidQueueResourcesException {
    if (StringUtils.isNotEmpty(queue.aclAdministerApps)) {
      element.getAclAdministerApps().add(queue.aclAdministerApps);
    }
    if (StringUtils.isNotEmpty(queue.aclSubmitApps)) {
      element.getAclSubmitApps().add(queue.aclSubmitApps);
    }
    Queue.Resource maxResources = createMaxResources(queue, useImpalaMaxMemory);
    if (maxResources != null) {

      if (maxResources.isNull()) {
        throw new InvalidQueueResourcesException(queue.name, maxResources);
      }
      element.getMaxResources()
              .add(formatResource(maxResources));
    }
    if (queue.maxRunningApps != null) {
      element.getMaxRunningApps()
              .add(Integer.toString(queue.maxRunningApps));
    }
    if (queue.minResources != null) {
      if (queue.minResources.isNull()) {
        throw new InvalidQueueResourcesException(queue.name, queue.minResources);
      }
      element.getMinResources()
              .add(formatResource(queue.minResources));
    }
    if (queue.maxChildResources != null) {
      if (queue.maxChildResources.isNull()) {
        throw new InvalidQueueResourcesException(queue.name,
                queue.maxChildResources);
      }
      element.getMaxChildResources()
              .add(formatResource(queue.maxChildResources));
    }
    if (queue.minSharePreemptionTimeout != null) {
      element.getMinSharePreemptionTimeout()
              .add(Long.toString(queue.minSharePreemptionTimeout));
    }
    if (queue.fairSharePreemptionTimeout != null) {
      element.getFairSharePreemptionTimeout()
              .add(Long.toString(queue.fairSharePreemptionTimeout));
    }
    if (queue.fairSharePreemptionThreshold != null) {
      element.getFairSharePreemptionThreshold()
              .add(Double.toString(queue.fairSharePreemptionThreshold));
    }
    if (queue.allowPreemptionFrom != null) {
      element.getAllowPreemptionFrom()
              .add(Boolean.toString(queue.allowPreemptionFrom));
    }
    if (StringUtils.isNotBlank(queue.schedulingPolicy)) {
      element.getSchedulingPolicy()
              .add(queue.schedulingPolicy);
    }
    if (queue.weight != null) {
      element.getWeight()
              .add(Double.toString(queue.weight));
    }
    if (queue.maxAMShare != null) {
      element.getMaxAMShare()
              .add(Double.toString(queue.maxAMShare));
    }
  }

  /**
   * The only use of the legacy flag.
   */
  private String formatResource(Queue.Resource resource) {
    if (legacy) {
      return resource.toString();
    } else {
      return resource.toNewStyleString();
    }
  }

  /**
   * Without the flag the queue's maxResources is used unchanged; with it, maxResources is ignored
   * and impalaMaxMemory alone decides: null gives no max resources, while 4096 gives memory 4096
   * with vcores 0.
   */
  @VisibleForTesting
  Queue.Resource createMaxResources(Queue queue,
                                    boolean useImpalaMaxMemory) {

    if (!useImpalaMaxMemory) {
      return queue.maxResources;
    }

    if (queue.impalaMaxMemory == null) {
      return null;
    }

    Queue.Resource result = new Queue.Resource();
    result.vcores = 0;
    result.memory = queue.impalaMaxMemory;
    return result;
  }

  /**
   * Users with a blank name or a null maxRunningApps are dropped; duplicates keep their first
   * position with the last value, as in toUsers.
   */
  private List<UserElement> toUserElements(List<User> users) {
    if (users == null || users.isEmpty()) {
      return Collections.emptyList();
    }

    Map<String, Integer> userToMaxRunningApps
            = Maps.newLinkedHashMap();

    for (User user : users) {
      if (StringUtils.isNotBlank(user.name)
              && user.maxRunningApps != null) {
        userToMaxRunningApps.put(user.name, user.maxRunningApps);
      }
    }

    List<UserElement> result =
            Lists.newArrayListWithCapacity(userToMaxRunningApps.size());
    for (Map.Entry<String, Integer> entry :
            userToMaxRunningApps.entrySet()) {
      UserElement userElem = new UserElement();
      userElem.setName(entry.getKey());
      userElem.getMaxRunningApps().add(Integer.toString(entry.getValue()));
      result.add(userElem);
    }

    return result;
  }

  /**
   * Convert an XML document to a string.
   *
   * @param node       The node to serialize as a string.
   * @param emitHeader If set, emit '<?xml ...' header
   * @return The XML document as a string
   * @throws TransformerException
   */
  public static String xmlToString(Node node, boolean emitHeader)
          throws TransformerException {
    // Serializes any node, a single element or a whole document, with an identity transform
    // created from a new factory on each call.
    Source source = new DOMSource(node);

    StringWriter stringWriter = new StringWriter();
    Result result = new StreamResult(stringWriter);

    TransformerFactory factory = TransformerFactory.newInstance();

    // Enable secure processing.
    factory.setFeature(
            "http://javax.xml.XMLConstants/feature/secure-processing", true);

    Transformer transformer = factory.newTransformer();
    // The declaration is left out when the text is embedded, as in the comments written by
    // importMr1Xml and convertPoolPlacementPoliciesToQueuePlacementPolicies.
    if (!emitHeader) {
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    }
    transformer.transform(source, result);
    return stringWriter.getBuffer().toString();
  }

  /**
   * Old-to-new tag renames shared by normalizeElements and importMr1Xml; no target is also a
   * source, so the order of the entries does not change the result.
   */
  private static final Map<String, String> STANDARD_RENAMING_OPERATIONS =
          ImmutableMap.<String, String>of(
                  "pool", "queue",
                  "defaultQueueSchedulingMode", "defaultQueueSchedulingPolicy",
                  "schedulingMode", "schedulingPolicy");

  /**
   * Maps each user or group name to the leaf queue paths it may submit to; LinkedHashMultimap
   * keeps insertion order and stores a given name-path pair only once.
   */
  public static class SubmittableQueuesByUserAndGroup {
    public Multimap<String, String> queuesByUser = LinkedHashMultimap.create();
    public Multimap<String, String> queuesByGroup = LinkedHashMultimap.create();
  }

  /**
   * Parses the XML and walks each top-level queue with empty inherited ACLs and an empty prefix,
   * so paths come out like "root.a.b".
   */
  public FSSerializer.SubmittableQueuesByUserAndGroup
  getSubmittableQueuesByUserAndGroup(String value)
          throws XMLNormalizationException, JAXBException,
          InvalidXMLDocumentException {
    Allocations allocs = toAllocations(value);
    SubmittableQueuesByUserAndGroup ret = new SubmittableQueuesByUserAndGroup();
    for (Queue q : allocs.queues) {
      getSubmittableQueuesHelper("", q, ret.queuesByUser, ret.queuesByGroup,
              ImmutableList.<String>of(), ImmutableList.<String>of());
    }
    return ret;
  }

  /**
   * ACL entries are accumulated down the tree but recorded only at leaves, under the full dotted
   * path. Example: root without ACL, then A with "alice g1", then leaf B gives alice mapped to
   * "root.A.B" and g1 mapped to "root.A.B"; an ACL of "*" records "*" as a user.
   */
  private static void getSubmittableQueuesHelper(
          String currentPrefix,
          Queue queue,
          Multimap<String, String> queuesByUser,
          Multimap<String, String> queuesByGroup,
          Iterable<String> users,
          Iterable<String> groups) {

    // The submit acl of a parent queue is applied to every child, e.g.
    //
    // root (no acl set, but implicitly permits everything)
    // |
    // |--A (has acl)
    // |  |
    // |  |--B (no acl set, but acl is inherited from A)
    // |  |  |
    // |  |  |--C (no acl set, but acl is inherited from B/A)
    Iterable<String> users2 = Iterables.concat(users, userAcls(queue.aclSubmitApps));
    Iterable<String> groups2 = Iterables.concat(groups, groupAcls(queue.aclSubmitApps));

    if (queue.queues.isEmpty()) {
      for (String u : users2) {
        queuesByUser.put(u, currentPrefix + queue.name);
      }
      for (String g: groups2) {
        queuesByGroup.put(g, currentPrefix + queue.name);
      }
    } else {
      for (Queue child : queue.queues) {
        getSubmittableQueuesHelper(currentPrefix + queue.name + ".", child,
                queuesByUser, queuesByGroup, users2, groups2);
      }
    }
  }

  /**
   * ACL text is split on single spaces into users and groups, and the first field is a comma list
   * of users: "alice,bob admins" gives [alice, bob], " admins" gives [] because the first field is
   * empty, "*" gives ["*"], and null gives [].
   */
  private static List<String> userAcls(String aclSubmitApps) {
    if (aclSubmitApps == null) {
      return ImmutableList.of();
    }

    if (aclSubmitApps.equals("*")) {
      // Special is-open wildcard case
      return ImmutableList.of("*");
    }

    String[] usersAndGroups = aclSubmitApps.split(" ");
    if (usersAndGroups.length == 0 || usersAndGroups[0].isEmpty()) {
      return ImmutableList.of();
    }

    String users = usersAndGroups[0];
    return ImmutableList.copyOf(users.split(","));
  }

  /**
   * Reads the second space-separated field as a comma list of groups: "alice,bob admins,ops" gives
   * [admins, ops], "alice" gives [] for lack of a second field, and "*" gives [] because the
   * wildcard counts as users only; text after a second space is not read.
   */
  private static List<String> groupAcls(String aclSubmitApps) {
    if (aclSubmitApps == null || aclSubmitApps.equals("*")) {
      return ImmutableList.of();
    }

    String[] usersAndGroups = aclSubmitApps.split(" ");
    if (usersAndGroups.length <= 1 || usersAndGroups[1].isEmpty()) {
      return ImmutableList.of();
    }

    String groups = usersAndGroups[1];
    return ImmutableList.copyOf(groups.split(","));
  }

  /**
   * Copies the top-level settings; the users and queuePlacementRules lists are the same objects as
   * in allocs, while the queue tree is rebuilt.
   */
  public SchedulableAllocations toScheduledAllocations(Allocations allocs) {
    Preconditions.checkNotNull(allocs);
    SchedulableAllocations sAllocs = new SchedulableAllocations();

    sAllocs.defaultMinSharePreemptionTimeout =
            allocs.defaultMinSharePreemptionTimeout;
    sAllocs.defaultFairSharePreemptionTimeout =
            allocs.defaultFairSharePreemptionTimeout;
    sAllocs.defaultFairSharePreemptionThreshold
            = allocs.defaultFairSharePreemptionThreshold;
    sAllocs.defaultQueueSchedulingPolicy =
            allocs.defaultQueueSchedulingPolicy;
    sAllocs.queueMaxAppsDefault = allocs.queueMaxAppsDefault;
    sAllocs.userMaxAppsDefault = allocs.userMaxAppsDefault;
    sAllocs.queueMaxAMShareDefault = allocs.queueMaxAMShareDefault;
    sAllocs.users = allocs.users;
    sAllocs.queuePlacementRules = allocs.queuePlacementRules;

    sAllocs.queues = convertToScheduleDependentQueues(allocs.queues);

    return sAllocs;
  }

  /**
   * Each queue keeps its name, type, ACL, preemption and policy fields directly, while every size
   * and limit field moves into one SchedulableProperties named "default"; children are converted
   * the same way.
   */
  private List<SchedulableQueue> convertToScheduleDependentQueues(
          List<Queue> queues) {
    if (queues == null || queues.isEmpty()) {
      return Collections.emptyList();
    }

    List<SchedulableQueue> sQueues =
            Lists.newArrayListWithCapacity(queues.size());

    for (Queue queue : queues) {
      SchedulableQueue sQueue = new SchedulableQueue();
      sQueue.name = queue.name;
      sQueue.type = queue.type;
      sQueue.aclAdministerApps = queue.aclAdministerApps;
      sQueue.aclSubmitApps = queue.aclSubmitApps;
      sQueue.minSharePreemptionTimeout = queue.minSharePreemptionTimeout;
      sQueue.fairSharePreemptionTimeout = queue.fairSharePreemptionTimeout;
      sQueue.fairSharePreemptionThreshold = queue.fairSharePreemptionThreshold;
      sQueue.allowPreemptionFrom = queue.allowPreemptionFrom;
      sQueue.schedulingPolicy = queue.schedulingPolicy;

      SchedulableProperties props = new SchedulableProperties();
      props.scheduleName = "default";
      props.maxResources = queue.maxResources;
      props.maxChildResources = queue.maxChildResources;
      props.maxRunningApps = queue.maxRunningApps;
      props.minResources = queue.minResources;
      props.weight = queue.weight;
      props.maxAMShare = queue.maxAMShare;
      props.impalaMaxQueuedQueries = queue.impalaMaxQueuedQueries;
      props.impalaMaxRunningQueries = queue.impalaMaxRunningQueries;
      props.impalaMaxMemory = queue.impalaMaxMemory;
      props.impalaDefaultQueryMemLimit = queue.impalaDefaultQueryMemLimit;
      props.impalaMinQueryMemLimit = queue.impalaMinQueryMemLimit;
      props.impalaMaxQueryMemLimit = queue.impalaMaxQueryMemLimit;
      props.impalaClampMemLimitQueryOption = queue.impalaClampMemLimitQueryOption;
      props.impalaDefaultQueryOptions = queue.impalaDefaultQueryOptions;
      props.impalaQueueTimeout = queue.impalaQueueTimeout;

      // A one-entry list, so each converted queue passes the "default" schedule check in
      // getScheduleValidationErrors.
      sQueue.schedulablePropertiesList
              = Lists.newArrayList(props);

      sQueue.queues = convertToScheduleDependentQueues(queue.queues);


      sQueues.add(sQueue);
    }

    return sQueues;
  }

  /**
   * Lists every queue as a dotted path in pre-order, e.g. root, root.a, root.a.b, root.c.
   */
  public List<String> getQueueNames(SchedulableAllocations scheduledAllocs) {
    Preconditions.checkNotNull(scheduledAllocs);
    List<String> result = Lists.newArrayList();
    populateQueueNames(result, scheduledAllocs.queues, null);
    return result;
  }

  /**
   * A null prefix marks the top level, where names get no leading dot.
   */
  private void populateQueueNames(List<String> result,
                                  List<SchedulableQueue> queues, String prefix) {
    if (queues == null || queues.isEmpty()) {
      return;
    }

    String queueName;
    for (SchedulableQueue child : queues) {
      if (prefix != null) {
        queueName = prefix + "." + child.name;
      } else {
        queueName = child.name;
      }

      result.add(queueName);
      populateQueueNames(result, child.queues, queueName);
    }
  }

  /**
   * Reverse of toScheduledAllocations for one schedule: shared settings are copied by reference
   * and the queues are rebuilt with that schedule's property set.
   */
  public Allocations getAllocationsForSchedule(
          SchedulableAllocations sAllocs, String scheduleName) {
    Preconditions.checkNotNull(sAllocs);

    Allocations allocs = new Allocations();
    allocs.defaultMinSharePreemptionTimeout =
            sAllocs.defaultMinSharePreemptionTimeout;
    allocs.defaultFairSharePreemptionTimeout =
            sAllocs.defaultFairSharePreemptionTimeout;
    allocs.defaultFairSharePreemptionThreshold
            = sAllocs.defaultFairSharePreemptionThreshold;
    allocs.defaultQueueSchedulingPolicy =
            sAllocs.defaultQueueSchedulingPolicy;
    allocs.queueMaxAppsDefault = sAllocs.queueMaxAppsDefault;
    allocs.userMaxAppsDefault = sAllocs.userMaxAppsDefault;
    allocs.queueMaxAMShareDefault = sAllocs.queueMaxAMShareDefault;
    allocs.users = sAllocs.users;
    allocs.queuePlacementRules = sAllocs.queuePlacementRules;
    allocs.queues
            = convertToQueuesWithSchedule(sAllocs.queues, scheduleName);

    return allocs;
  }

  private List<Queue> convertToQueuesWithSchedule(List<SchedulableQueue> sQueues,
                                                  String scheduleName) {
    if (sQueues == null || sQueues.isEmpty()) {
      return Collections.emptyList();
    }

    List<Queue> result = Lists.newArrayList();
    for (SchedulableQueue sQueue : sQueues) {
      Queue queue = new Queue();

      queue.aclAdministerApps = sQueue.aclAdministerApps;
      queue.aclSubmitApps = sQueue.aclSubmitApps;
      queue.name = sQueue.name;
      queue.type = sQueue.type;
      // Children get the same schedule name, so one schedule applies to the whole tree.
      queue.queues = convertToQueuesWithSchedule(sQueue.queues, scheduleName);
      queue.minSharePreemptionTimeout = sQueue.minSharePreemptionTimeout;
      queue.fairSharePreemptionTimeout = sQueue.fairSharePreemptionTimeout;
      queue.fairSharePreemptionThreshold = sQueue.fairSharePreemptionThreshold;
      queue.allowPreemptionFrom = sQueue.allowPreemptionFrom;
      queue.schedulingPolicy = sQueue.schedulingPolicy;

      result.add(queue);

      SchedulableProperties properties =
              getSchedulablePropertiesForSchedule(sQueue.schedulablePropertiesList,
                      scheduleName);

      // The queue is already in result, so skipping here keeps it, with its tree and non-schedule
      // fields, but leaves every resource and limit field null; this happens for a null
      // scheduleName too.
      if (properties == null) {
        continue;
      }

      queue.maxResources = properties.maxResources;
      queue.minResources = properties.minResources;
      queue.maxChildResources = properties.maxChildResources;
      queue.maxRunningApps = properties.maxRunningApps;
      queue.weight = properties.weight;
      queue.maxAMShare = properties.maxAMShare;
      queue.impalaMaxQueuedQueries = properties.impalaMaxQueuedQueries;
      queue.impalaMaxRunningQueries = properties.impalaMaxRunningQueries;
      queue.impalaMaxMemory = properties.impalaMaxMemory;
      queue.impalaQueueTimeout = properties.impalaQueueTimeout;
      queue.impalaDefaultQueryMemLimit = properties.impalaDefaultQueryMemLimit;
      queue.impalaMinQueryMemLimit = properties.impalaMinQueryMemLimit;
      queue.impalaMaxQueryMemLimit = properties.impalaMaxQueryMemLimit;
      queue.impalaClampMemLimitQueryOption = properties.impalaClampMemLimitQueryOption;
      queue.impalaDefaultQueryOptions = properties.impalaDefaultQueryOptions;

    }
    return result;
  }

  /**
   * The first entry whose scheduleName equals the requested name wins and later ones are ignored;
   * a null list, a null name or no match gives null.
   */
  private SchedulableProperties getSchedulablePropertiesForSchedule(
          List<SchedulableProperties> schedulableProperties,
          String scheduleName) {
    if (schedulableProperties == null || scheduleName == null) {
      return null;
    }

    for (SchedulableProperties properties : schedulableProperties) {
      if (scheduleName.equals(properties.scheduleName)) {
        return properties;
      }
    }

    return null;
  }

  /**
   * A policy value plus the i18n keys for its display name and description; all three must be
   * non-null.
   */
  public static class SchedulingPolicyInfo {

    public final String value;
    public final String displayValueKey;
    public final String descriptionKey;

    public SchedulingPolicyInfo(String value, String displayValueKey,
                                String descriptionKey) {
      Preconditions.checkNotNull(value);
      Preconditions.checkNotNull(displayValueKey);
      Preconditions.checkNotNull(descriptionKey);
      this.value = value;
      this.displayValueKey = displayValueKey;
      this.descriptionKey = descriptionKey;
    }

  }

  /**
   * Allowed policy values for validation, keyed by their lowercase value; ImmutableMap iterates
   * them in the order fair, fifo, drf.
   */
  public static final ImmutableMap<String, SchedulingPolicyInfo> SCHEDULING_POLICIES
          = ImmutableMap.<String, SchedulingPolicyInfo>of(
                  "fair",
                  new SchedulingPolicyInfo("fair",
                          "yarn.schedulingPolicy.fair.displayName",
                          "yarn.schedulingPolicy.fair.description"),
                  "fifo",
                  new SchedulingPolicyInfo("fifo",
                          "yarn.schedulingPolicy.fifo.displayName",
                          "yarn.schedulingPolicy.fifo.description"),
                  "drf",
                  new SchedulingPolicyInfo("drf",
                          "yarn.schedulingPolicy.drf.displayName",
                          "yarn.schedulingPolicy.drf.description"));

  /**
   * Serialized to JSON with fields in alphabetical order; unknown properties are ignored when
   * reading.
   */
  @JsonPropertyOrder(alphabetic = true)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ValidationError {

    @JsonProperty
    public final String userName;
    @JsonProperty
    public final String queueName;
    @JsonProperty
    public final String scheduleName;
    @JsonProperty
    public final MessageWithArgs messageWithArgs;

    public ValidationError(String i18nKey) {
      this(i18nKey, null, null, null);
    }

    public ValidationError(String i18nKey, String userName) {
      this(i18nKey, userName, null, null);
    }

    public ValidationError(String i18nKey, String queueName,
                           String scheduleName) {
      this(i18nKey, null, queueName, scheduleName);
    }

    /**
     * Message arguments depend on which names are present: queue and schedule give (queue,
     * schedule); queue alone gives (queue); otherwise a user gives (user); otherwise none. So new
     * ValidationError("k", "q1", null) carries only q1.
     */
    private ValidationError(String i18nKey, String userName, String queueName,
                            String scheduleName) {

      Preconditions.checkNotNull(i18nKey);
      this.userName = userName;
      this.queueName = queueName;
      this.scheduleName = scheduleName;

      if (queueName != null && scheduleName != null) {
        messageWithArgs = MessageWithArgs.of(i18nKey, queueName, scheduleName);
      } else if (queueName != null) {
        messageWithArgs = MessageWithArgs.of(i18nKey, queueName);
      } else if (userName != null) {
        messageWithArgs = MessageWithArgs.of(i18nKey, userName);
      } else {
        messageWithArgs = MessageWithArgs.of(i18nKey);
      }
    }

  }

  /**
   * Collects every problem rather than stopping at the first: top-level defaults, then users, then
   * the queue tree. Timeouts and app counts must be at least 0, the threshold within [0, 1], the
   * max AM share within [0, 1] or -1, and the default policy must match a key exactly, so "FAIR"
   * is rejected here though accepted on a queue.
   */
  public List<ValidationError> getValidationErrors(SchedulableAllocations allocs) {
    Preconditions.checkNotNull(allocs);
    List<ValidationError> errors = Lists.newArrayList();

    if (allocs.defaultMinSharePreemptionTimeout != null
            && allocs.defaultMinSharePreemptionTimeout < 0L) {
      errors.add(new ValidationError(
              "error.allocs.defaultMinSharePreemptionTimeout"));
    }
    if (allocs.defaultFairSharePreemptionTimeout != null
            && allocs.defaultFairSharePreemptionTimeout < 0L) {
      errors.add(new ValidationError(
              "error.allocs.defaultFairSharePreemptionTimeout"));
    }
    if (allocs.defaultFairSharePreemptionThreshold != null
            && (allocs.defaultFairSharePreemptionThreshold < 0.0
            || allocs.defaultFairSharePreemptionThreshold > 1.0)) {
      errors.add(new ValidationError(
              "error.allocs.defaultFairSharePreemptionThreshold"));
    }
    if (allocs.defaultQueueSchedulingPolicy != null
            && !SCHEDULING_POLICIES.containsKey(
                    allocs.defaultQueueSchedulingPolicy)) {
      errors.add(new ValidationError(
              "error.allocs.defaultQueueSchedulingPolicy"));
    }
    if (allocs.queueMaxAppsDefault != null
            && allocs.queueMaxAppsDefault < 0) {
      errors.add(new ValidationError(
              "error.allocs.queueMaxAppsDefault"));
    }
    // For example 0.5 and -1.0 pass, while -0.5 and 1.5 add an error.
    if (allocs.queueMaxAMShareDefault != null
            && !(Math.abs(allocs.queueMaxAMShareDefault + 1.0) < EPSILON)
            && !(allocs.queueMaxAMShareDefault >= 0.0
            && allocs.queueMaxAMShareDefault <= 1.0)) {
      errors.add(new ValidationError(
              "error.allocs.queueMaxAMShareDefault"));
    }
    if (allocs.userMaxAppsDefault != null
            && allocs.userMaxAppsDefault < 0) {
      errors.add(new ValidationError(
              "error.allocs.userMaxAppsDefault"));
    }

    errors.addAll(getUserValidationErrors(allocs.users));
    errors.addAll(getQueueValidationErrors(allocs.queues));

    return errors;
  }

  /**
   * Walks the tree recursively; a null queue gets one error and its subtree is skipped, while an
   * invalid name is reported without arguments and checking continues for that queue.
   */
  private List<ValidationError> getQueueValidationErrors(
          List<SchedulableQueue> queues) {
    if (queues == null) {
      return Collections.emptyList();
    }

    List<ValidationError> errors = Lists.newArrayList();
    for (SchedulableQueue queue : queues) {
      if (queue == null) {
        errors.add(new ValidationError("error.allocs.queue.null"));
        continue;
      }

      if (StringUtils.isBlank(queue.name)
              || !STRICT_NAME_PATTERN.matcher(queue.name).matches()) {
        errors.add(new ValidationError(
                "error.allocs.queue.invalidName"));
      }
      if (queue.minSharePreemptionTimeout != null
              && queue.minSharePreemptionTimeout < 0L) {
        errors.add(new ValidationError(
                "error.allocs.queue.minSharePreemptionTimeout",
                queue.name));
      }
      if (queue.fairSharePreemptionTimeout != null
              && queue.fairSharePreemptionTimeout < 0L) {
        errors.add(new ValidationError(
                "error.allocs.queue.fairSharePreemptionTimeout",
                queue.name));
      }
      if (queue.fairSharePreemptionThreshold != null
              && (queue.fairSharePreemptionThreshold < 0.0
              || queue.fairSharePreemptionThreshold > 1.0)) {
        errors.add(new ValidationError(
                "error.allocs.queue.fairSharePreemptionThreshold",
                queue.name));
      }
      // Compared after lowercasing, so "FIFO" is accepted for a queue.
      if (queue.schedulingPolicy != null
              && !SCHEDULING_POLICIES.containsKey(
                      queue.schedulingPolicy.toLowerCase())) {
        errors.add(new ValidationError(
                "error.allocs.queue.schedulingPolicy",
                queue.name));
      }

      errors.addAll(getScheduleValidationErrors(
              queue.schedulablePropertiesList, queue.name));

      errors.addAll(getQueueValidationErrors(queue.queues));
    }

    return errors;
  }

  /**
   * A null list gives a single error. Null entries and entries with blank or invalid names are
   * reported once and skipped, so they do not count as "default"; a list with no valid "default"
   * entry, e.g. only "peak", also reports error.allocs.queue.schedule.default.
   */
  private Collection<? extends ValidationError> getScheduleValidationErrors(
          List<SchedulableProperties> schedulablePropertiesList,
          String queueName) {
    if (schedulablePropertiesList == null) {
      return Arrays.<ValidationError>asList(
              new ValidationError("error.allocs.queue.noSchedulableProps",
                      queueName, null));
    }

    Set<String> scheduleNames =
            Sets.newHashSetWithExpectedSize(schedulablePropertiesList.size());
    List<ValidationError> errors = Lists.newArrayList();
    for (SchedulableProperties entry : schedulablePropertiesList) {
      if (entry == null) {
        errors.add(new ValidationError(
                "error.allocs.queue.schedule.null",
                queueName, null));
        continue;
      }
      if (StringUtils.isBlank(entry.scheduleName)
              || !Util.isNameValid(entry.scheduleName)) {
        errors.add(new ValidationError(
                "error.allocs.queue.schedule.invalidName",
                queueName, null));
        continue;
      }
      if (entry.maxResources != null
              && entry.maxResources.isNull()) {
        errors.add(new ValidationError(
                "error.allocs.queue.schedule.maxResources",
                queueName, entry.scheduleName));
      }
      if (entry.minResources != null
              && entry.minResources.isNull()) {
        errors.add(new ValidationError(
                "error.allocs.queue.schedule.minResources",
                queueName, entry.scheduleName));
      }
      if (entry.maxChildResources != null
              && entry.maxChildResources.isNull()) {
        errors.add(new ValidationError(
                "error.allocs.queue.schedule.maxChildResources",
                queueName, entry.scheduleName));
      }
      if (entry.maxRunningApps != null
              && entry.maxRunningApps < 0) {
        errors.add(new ValidationError(
                "error.allocs.queue.schedule.maxRunningApps",
                queueName, entry.scheduleName));
      }
      if (entry.weight != null
              && entry.weight < 0.0) {
        errors.add(new ValidationError(
                "error.allocs.queue.schedule.weight", queueName,
                entry.scheduleName));
      }
      // Same range rule as queueMaxAMShareDefault: within [0, 1] or within EPSILON of -1.
      if (entry.maxAMShare != null
              && !(Math.abs(entry.maxAMShare + 1.0) < EPSILON)
              && !(entry.maxAMShare >= 0.0
              && entry.maxAMShare <= 1.0)) {
        errors.add(new ValidationError(
                "error.allocs.queue.schedule.maxAMShare", queueName,
                entry.scheduleName));
      }
      scheduleNames.add(entry.scheduleName);
    }

    if (!scheduleNames.contains("default")) {
      errors.add(new ValidationError("error.allocs.queue.schedule.default",
              queueName));
    }

    return errors;
  }

  /**
   * A null user is reported and skipped; a blank or non-matching name is reported and skips the
   * remaining checks; maxRunningApps must be present and non-negative, which is stricter than
   * toUsers, which accepts null on read.
   */
  private List<ValidationError> getUserValidationErrors(List<User> users) {
    if (users == null) {
      return Collections.emptyList();
    }

    List<ValidationError> errors = Lists.newArrayList();
    for (User user : users) {
      if (user == null) {
        errors.add(new ValidationError("error.allocs.user.null"));
        continue;
      }
      if (StringUtils.isBlank(user.name)
              || !STRICT_NAME_PATTERN.matcher(user.name).matches()) {
        errors.add(new ValidationError("error.allocs.user.invalidName"));
        continue;
      }
      if (user.maxRunningApps == null
              || user.maxRunningApps < 0) {
        errors.add(new ValidationError("error.allocs.user.maxRunningApps",
                user.name));
      }
    }

    return errors;
  }

}
