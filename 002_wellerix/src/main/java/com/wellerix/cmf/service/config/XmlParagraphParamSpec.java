/*
 * Validates a paragraph that should hold XML, adding at most one warning on top of the parent's
 * results. validate runs the parent checks first and then checkXml. checkXml parses the value,
 * wrapped in a synthetic root when it is a snippet. With schema validation, checkHadoopConfig then
 * walks the root's children and passes each element to checkProperty. The first problem found
 * becomes the warning, and it takes the place of any plain CHECK result from the parent.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * A paragraph holding XML: either a whole document, or a snippet (a sequence of elements with no
 * root, such as the property stanzas of a Hadoop configuration safety valve). Malformed XML is
 * reported as a warning. With Hadoop config schema validation, a snippet must consist of
 * property stanzas, each with a name and a value.
 */
public class XmlParagraphParamSpec extends ParagraphParamSpec {

  /**
   * Message key; the problem text from checkHadoopConfig is passed as its argument.
   */
  public static final String INVALID_HADOOP_XML_MESSAGE =
      "message.xmlParagraphParamSpecValidator.invalidHadoopXml";

  /**
   * Synthetic root that makes a rootless snippet parseable as a document.
   */
  private static final String SNIPPET_ROOT = "snippet";
  private static final String PROPERTY = "property";
  private static final String NAME = "name";
  private static final String VALUE = "value";
  private static final String FINAL = "final";
  /**
   * The only tags allowed inside a property element; any other tag is reported.
   */
  private static final Set<String> PROPERTY_CHILDREN =
      ImmutableSet.of(NAME, VALUE, FINAL, "description", "source", "tag");

  private final boolean snippet;
  private final boolean hadoopConfigSchemaValidation;

  protected XmlParagraphParamSpec(Builder<?> builder) {
    super(builder);
    // Both flags default to false in the builder: a whole document, with no property-stanza check.
    this.snippet = builder.snippet;
    this.hadoopConfigSchemaValidation = builder.hadoopConfigSchemaValidation;
  }

  public static class Builder<S extends Builder<S>> extends ParagraphParamSpec.Builder<S> {
    private boolean snippet;
    private boolean hadoopConfigSchemaValidation;

    public Builder() {
    }

    /** The value is a sequence of elements without a root element. */
    public S setSnippet(boolean snippet) {
      this.snippet = snippet;
      // Returns the concrete builder type so that subclass builders can chain calls.
      return self();
    }

    /** The value must consist of Hadoop configuration property stanzas. */
    public S setHadoopConfigSchemaValidation(boolean validate) {
      this.hadoopConfigSchemaValidation = validate;
      return self();
    }

    @Override
    public XmlParagraphParamSpec build() {
      return new XmlParagraphParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  public boolean isSnippet() {
    return snippet;
  }

  public boolean isHadoopConfigSchemaValidation() {
    return hadoopConfigSchemaValidation;
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context, Object value) {
    // The parent runs first, so null or blank values still get its results without being parsed as
    // XML.
    Collection<Validation> base = super.validate(shr, context, value);
    if (value == null || ((String) value).trim().isEmpty()) {
      return base;
    }

    Validation xmlWarning = checkXml(context, (String) value);
    if (xmlWarning == null) {
      return base;
    }
    // The XML warning replaces a plain check.
    List<Validation> result = Lists.newArrayList();
    // Errors and warnings from the parent are kept; only CHECK entries are dropped. For example, a
    // parent result of [CHECK] becomes [XML warning].
    for (Validation v : base) {
      if (v.getState() != Validation.ValidationState.CHECK) {
        result.add(v);
      }
    }
    result.add(xmlWarning);
    return result;
  }

  /**
   * @return a warning if the value is not well formed or, with schema validation, not made of
   * property stanzas; else null.
   */
  private Validation checkXml(ValidationContext context, String value) {
    Document doc;
    try {
      // For example, "<property>…</property><property>…</property>" becomes
      // "<snippet><property>…</property>…</snippet>", a document with a single root.
      doc = parseXml(snippet ? "<" + SNIPPET_ROOT + ">" + value + "</" + SNIPPET_ROOT + ">" : value);
    } catch (SAXException e) {
      // The raw parser message is used as the text, not a message key.
      return Validation.warning(context, MessageWithArgs.of("Invalid XML: " + e.getMessage()));
    }
    if (hadoopConfigSchemaValidation) {
      // In snippet mode this is the synthetic root; otherwise it is the document's own root, whose
      // tag is not checked, only its children.
      String problem = checkHadoopConfig(doc.getDocumentElement());
      if (problem != null) {
        return Validation.warning(context,
            MessageWithArgs.of(INVALID_HADOOP_XML_MESSAGE, problem));
      }
    }
    return null;
  }

  private static Document parseXml(String xml) throws SAXException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // External entities and DTDs resolve to empty input, so the parser reads no file or URL
      // named in the value.
      builder.setEntityResolver(new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
          return new InputSource(new StringReader(""));
        }
      });
      // Parser warnings are ignored; errors and fatal errors propagate as SAXException, which
      // checkXml turns into a warning.
      builder.setErrorHandler(new ErrorHandler() {
        @Override
        public void warning(SAXParseException exception) {
        }

        @Override
        public void error(SAXParseException exception) throws SAXException {
          throw exception;
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
          throw exception;
        }
      });
      return builder.parse(new InputSource(new StringReader(xml)));
    } catch (ParserConfigurationException | IOException e) {
      // A parser setup or read failure is a program fault, not a validation result, so it is
      // thrown as IllegalStateException.
      throw new IllegalStateException(e);
    }
  }

  /**
   * @return what is wrong with the property stanzas below the root, or null.
   */
  private static String checkHadoopConfig(Element root) {
    // Only the root's direct children are checked, in document order; the first problem found is
    // returned.
    NodeList children = root.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      switch (child.getNodeType()) {
        case Node.COMMENT_NODE:
          break;
        // Whitespace between stanzas is allowed; any other text, such as "x" before a property, is
        // reported.
        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
          if (!child.getTextContent().trim().isEmpty()) {
            return "text outside of a property: " + child.getTextContent().trim();
          }
          break;
        case Node.ELEMENT_NODE:
          String problem = checkProperty((Element) child);
          if (problem != null) {
            return problem;
          }
          break;
        // Any other node type, such as a processing instruction, is reported.
        default:
          return "unexpected content: " + child.getNodeName();
      }
    }
    return null;
  }

  private static String checkProperty(Element property) {
    if (!PROPERTY.equals(property.getTagName())) {
      return "unexpected element: " + property.getTagName();
    }
    boolean hasName = false;
    boolean hasValue = false;
    NodeList children = property.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Only text and element children are examined; comments, CDATA and other node types directly
      // inside a property are skipped.
      if (child.getNodeType() == Node.TEXT_NODE) {
        if (!child.getTextContent().trim().isEmpty()) {
          return "text in a property: " + child.getTextContent().trim();
        }
        continue;
      }
      if (child.getNodeType() != Node.ELEMENT_NODE) {
        continue;
      }
      Element e = (Element) child;
      String tag = e.getTagName();
      if (!PROPERTY_CHILDREN.contains(tag)) {
        return "unexpected element in a property: " + tag;
      }
      // The fields hold text only.
      NodeList grandChildren = e.getChildNodes();
      for (int j = 0; j < grandChildren.getLength(); j++) {
        if (grandChildren.item(j).getNodeType() == Node.ELEMENT_NODE) {
          return "element inside " + tag;
        }
      }
      if (NAME.equals(tag)) {
        // A repeated name and a blank name produce the same message.
        if (hasName || e.getTextContent().trim().isEmpty()) {
          return "a property needs exactly one name";
        }
        hasName = true;
      } else if (VALUE.equals(tag)) {
        // An empty value such as <value/> is accepted; only a second value element is refused.
        if (hasValue) {
          return "a property has more than one value";
        }
        hasValue = true;
      } else if (FINAL.equals(tag)) {
        // The comparison trims and ignores case, so " TRUE " passes but "yes" fails.
        String f = e.getTextContent().trim();
        if (!"true".equalsIgnoreCase(f) && !"false".equalsIgnoreCase(f)) {
          return "final must be true or false: " + f;
        }
      }
    }
    // Checked after the loop, so the order of children within a property does not matter.
    if (!hasName) {
      return "a property has no name";
    }
    if (!hasValue) {
      return "a property has no value";
    }
    return null;
  }
}
