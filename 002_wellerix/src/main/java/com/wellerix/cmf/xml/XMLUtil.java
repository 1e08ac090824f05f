/*
 * Static helpers parse XML into DOM documents, serialize DOM nodes to XML, HTML or plain text,
 * clone elements, load schemas, and convert between JSON and XML. Through a ThreadLocal, each
 * thread lazily gets its own XMLSupport holder, which owns the JAXP factories, a single
 * DocumentBuilder and the StAX factories. Every public method fetches that holder and uses it only
 * on the calling thread. Parsing goes through a builder that rejects DOCTYPE declarations, and
 * event readers are created with DTD support off. The JSON conversions pipe StAX events between a
 * StAXON JSON reader or writer and the thread's XML reader or writer.
 */
package com.wellerix.cmf.xml;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import de.odysseus.staxon.json.JsonXMLConfig;
import de.odysseus.staxon.json.JsonXMLConfigBuilder;
import de.odysseus.staxon.json.JsonXMLInputFactory;
import de.odysseus.staxon.json.JsonXMLOutputFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * XML helper utilities.
 *
 * All of the functions in this class are thread-safe and optimized for
 * multi-threaded execution - for instance, only a single DocumentBuilderFactory
 * per thread is instantiated.
 *
 */
public final class XMLUtil {
  /**
   * Factory and builder instances are not shared between threads. initialValue creates the holder
   * the first time a thread calls get, and that holder stays with the thread for its lifetime.
   */
  private static final ThreadLocal<XMLSupport> XML_SUPPORT = new ThreadLocal<XMLSupport>() {
    @Override
    protected XMLSupport initialValue() {
      return new XMLSupport();
    }
  };


  private XMLUtil() {
    // Don't instantiate this class
  }

  /**
   * Parses an XML document
   *
   * @param xmlString String containing XML contents
   * @return Parsed document
   * @throws SAXException on parse error
   */
  public static Document parseDocument(String xmlString) throws SAXException {
    Preconditions.checkNotNull(xmlString);
    try {
      // Parses without a validator. The IOException that the general overload declares is
      // rewrapped as a SAXException, so callers of this overload handle a single exception type.
      return parseDocument(new InputSource(new StringReader(xmlString)), Optional.<Validator>absent());
    } catch (IOException e) {
      throw new SAXException("Saxon threw unexpected IOException while parsing XML string", e);
    }
  }

  /**
   * Parses an XML document.
   *
   * @param inputSource Input XML document
   * @param validator (optional) Validator to apply to the input document to ensure correctness
   * @return Parsed document
   * @throws IOException
   * @throws SAXException
   */
  public static Document parseDocument(InputSource inputSource, Optional<Validator> validator) throws IOException, SAXException {
    Preconditions.checkNotNull(inputSource);
    Preconditions.checkNotNull(validator);

    // Parsing comes first and validation runs on the resulting DOM. The input's system ID is
    // passed along so validation can refer to the original source.
    Document ret = XML_SUPPORT.get().parseDocument(inputSource);

    if (validator.isPresent()) {
      validator.get().validate(new DOMSource(ret, inputSource.getSystemId()));
    }

    return ret;
  }

  /**
   * Shared serializer: each call makes a fresh Transformer from the thread's factory. A null
   * version, indent or omit-declaration value leaves that output property at the Transformer's
   * default.
   */
  private static String transformToString(Node node, String method,
      String version, String indent, String omitXMLDeclaration) {
    Preconditions.checkNotNull(node);

    StringWriter ret = new StringWriter();

    try {
      Transformer t = XML_SUPPORT.get().newTransformer();

      t.setOutputProperty(OutputKeys.METHOD, method);
      if (version != null) {
        t.setOutputProperty(OutputKeys.VERSION, version);
      }
      if (indent != null) {
        t.setOutputProperty(OutputKeys.INDENT, indent);
      }
      if (omitXMLDeclaration != null) {
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXMLDeclaration);
      }
      // The checked TransformerException is turned into an unchecked RuntimeException, so callers
      // get either the whole string or an exception.
      t.transform(new DOMSource(node), new StreamResult(ret));
    } catch (TransformerException e) {
      throw new RuntimeException("Failed to convert XML to string", e);
    }

    return ret.toString();
  }

  /**
   * Converts an XML subtree into a textual string with (optional) indentation.
   */
  public static String getXMLString(Node node, boolean indent, boolean html) {
    // Example: indent=true and html=false set method xml, version 1.0 and indent yes; html=true
    // switches to method html with version 4.0. In every case the XML declaration is omitted.
    return transformToString(node, html ? "html" : "xml",
        html ? "4.0" : "1.0", indent ? "yes" : "no", "yes");
  }

  /**
   * Gets the text contents of the node and its descendants.
   */
  public static String getTextContent(Node node) {
    // Method text outputs only the character data of the node and its descendants, with the markup
    // dropped; the other properties stay at their defaults.
    return transformToString(node, "text", null, null, null);
  }

  /**
   * Clones an Element by serializing and re-parsing it.
   * @param element to clone
   * @return clone
   */
  public static Element cloneElement(Element element) {
    try {
      // Serializes without indentation, so no whitespace text nodes are added, then re-parses. The
      // clone belongs to a new Document, not to the element's owner document.
      return parseDocument(getXMLString(element, false, false)).getDocumentElement();
    } catch (SAXException e) {
      throw new RuntimeException("Unexpected error parsing freshly generated XML string", e);
    }
}

  /** Creates a new document **/
  public static Document newDocument() {
    return XML_SUPPORT.get().newDocument();
  }

  /** Creates a new schema **/
  public static Schema newSchema(URL url) throws SAXException {
    return XML_SUPPORT.get().newSchema(url);
  }

  /** Convert JSON into an XML document **/
  public static Document staxJSONtoXML(String json, String virtualRoot) throws XMLStreamException {
    // virtualRoot names the root element that the JSON itself has no key for; multiplePI turns on
    // StAXON's processing-instruction handling of JSON arrays.
    JsonXMLConfig config = new JsonXMLConfigBuilder()
        .multiplePI(true)
        .virtualRoot(virtualRoot)
        .build();
    // The target document comes from the thread's plain builder, and the thread's output factory
    // writes events straight into it through a DOMResult.
    Document ret = XMLUtil.newDocument();
    XMLEventReader reader =
        new JsonXMLInputFactory(config).createXMLEventReader(new StringReader(json));
    try {
      XMLEventWriter writer = XML_SUPPORT.get().createXMLEventWriter(new DOMResult(ret));
      try {
        try {
          // Copies every event from the JSON reader into the DOM writer; unchecked exceptions
          // raised during the copy are wrapped, so callers only ever see XMLStreamException.
          writer.add(reader);
        } catch (RuntimeException e) {
          throw new XMLStreamException(e);
        }
      } finally {
        // The nested finally blocks close the writer and then the reader, even when the copy
        // fails.
        writer.close();
      }
    } finally {
      reader.close();
    }
    // Nothing was written if there is no document element
    if (ret.getDocumentElement() == null) {
      // Reached when the events produced no element, so callers get an exception rather than a
      // Document without a root.
      throw new XMLStreamException("No content");
    }
    return ret;
  }

  /** Convert an XML document to json. **/
  public static String staxXMLtoJSON(String xml, String virtualRoot) throws XMLStreamException {
    // autoPrimitive(false) keeps element text as JSON strings instead of turning numbers and
    // booleans into JSON primitives; prettyPrint indents the output.
    JsonXMLConfig config = new JsonXMLConfigBuilder()
        .virtualRoot(virtualRoot)
        .multiplePI(true)
        .autoPrimitive(false)
        .prettyPrint(true)
        .build();
    StringWriter ret = new StringWriter();
    // The XML side is read with the thread's input factory, which has DTD support turned off.
    XMLEventReader reader = XML_SUPPORT.get().createXMLEventReader(new StringReader(xml));
    try {
      XMLEventWriter writer = new JsonXMLOutputFactory(config).createXMLEventWriter(ret);
      try {
      writer.add(reader);
      } finally  {
        writer.close();
      }
    } finally {
      reader.close();
    }
    return ret.toString();
  }

  /**
   * Wraps all the various pieces of state we need to create TransformerFactory, DocumentBuilder, etc.
   */
  private static final class XMLSupport {
    /**
     * Created once per holder, and so once per thread. The schema factory URI selects the W3C XML
     * Schema language.
     */
    private final TransformerFactory transformerFactory = TransformerFactory.newInstance();
    private final SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
    // Plain DocumentBuilder.
    private final DocumentBuilder plainDocumentBuilder;
    private final XMLInputFactory xmlInputFactory;
    private final XMLOutputFactory xmlOutputFactory;

    /**
     * Parser feature name; set to true, it makes the builder reject any document that contains a
     * DOCTYPE declaration.
     */
    private static String DISALLOW_DOCTYPE_DECL = "http://apache.org/xml/features/disallow-doctype-decl";

    /** Protects against XXE attacks, among others */
    public XMLSupport() {
      DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
      try{
        // If the factory implementation does not recognize this feature, setFeature throws
        // ParserConfigurationException. The catch below turns that into a RuntimeException, so
        // creating the holder fails instead of going on without the feature.
        documentBuilderFactory.setFeature(DISALLOW_DOCTYPE_DECL, true);
        documentBuilderFactory.setValidating(false);
        documentBuilderFactory.setNamespaceAware(true);
        documentBuilderFactory.setSchema(null);
        this.plainDocumentBuilder = documentBuilderFactory.newDocumentBuilder();
      } catch (ParserConfigurationException e) {
        throw new RuntimeException(
            "Unexpected ParserConfigurationException when creating plain DocumentBuilder", e);
      }
      // A null error handler leaves the builder's default error reporting in place; fatal parse
      // errors still come out of parse as SAXException.
      this.plainDocumentBuilder.setErrorHandler(null);
      xmlInputFactory = XMLInputFactory.newInstance();
      // Event readers made from this factory do not process DTDs, which matches the DOCTYPE
      // rejection in the DOM builder above.
      xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      xmlOutputFactory = XMLOutputFactory.newInstance();
    }

    /** Parse a schema file **/
    public Schema newSchema(URL schema) throws SAXException {
      return schemaFactory.newSchema(schema);
    }

    public Transformer newTransformer() throws TransformerConfigurationException {
      return transformerFactory.newTransformer();
    }

    /**
     * Documents created here and documents parsed below share the thread's single builder, so the
     * holder must stay with the thread that created it.
     */
    public Document newDocument() {
      return plainDocumentBuilder.newDocument();
    }

    public Document parseDocument(InputSource is) throws SAXException, IOException {
      return plainDocumentBuilder.parse(is);
    }

    public XMLEventReader createXMLEventReader(Reader reader) throws XMLStreamException {
      return xmlInputFactory.createXMLEventReader(reader);
    }

    public XMLEventWriter createXMLEventWriter(Result result) throws XMLStreamException {
      return xmlOutputFactory.createXMLEventWriter(result);
    }
  }
}
