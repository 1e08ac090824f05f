package com.wellerix.cmf.event.query;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.HealthEvent;
import com.wellerix.cmf.event.HealthEventSerializer;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSearchTerms;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.Fieldable;
import org.apache.lucene.document.NumericField;
import org.apache.lucene.queryParser.QueryParser;

/**
 * Utility methods for converting to and from Lucene documents.
 */
public class LuceneUtil {

  private static final Logger LOG = Logger.getLogger(LuceneUtil.class.getName());

  /**
   * Maps from the official names of health tests (such as
   * "SCM_BAD_HEALTH") to other tokens that should also be indexed in the same
   * field.
   */
  public static final Map<String, List<String>> HEALTH_TEST_SYNONYMS;

  /**
   * Runs through all of the health tests and pulls out any synonyms for them.
   */
  static {
    ImmutableMap.Builder<String, List<String>> builder =
        new ImmutableMap.Builder<String, List<String>>();
    // Each test name maps to its lowercased name plus the terms of every search key it contains,
    // ignoring case. A name that contains two keys gets both lists.
    for (HealthTestDescriptor descriptor : AllTestDescriptors.getAll()) {
      ImmutableList.Builder<String> extraTokensBuilder =
          ImmutableList.builder();
      extraTokensBuilder.add(descriptor.getUniqueName().toLowerCase());
      for (Map.Entry<String, ImmutableList<String>> entry
          : HealthTestSearchTerms.SEARCH_TERMS.entrySet()) {
        if (StringUtils.containsIgnoreCase(descriptor.getUniqueName(),
            entry.getKey())) {
          extraTokensBuilder.addAll(entry.getValue());
        }
      }
      // ImmutableMap.Builder throws at build time if two descriptors share a unique name.
      builder.put(descriptor.getUniqueName(), extraTokensBuilder.build());
    }

    HEALTH_TEST_SYNONYMS = builder.build();
  }

  /**
   * Creates an event from a document.
   *
   * @param doc The document.
   * @return An event.
   */
  public static Event eventFromDocument(Document doc) {
    Map<String, List<String>> attrs = new HashMap<String, List<String>>();
    String content = "";
    // Falls back to the current time when the document has no timestamp or the timestamp cannot be
    // parsed.
    Date timestamp = new Date();

    for (Fieldable fieldable : doc.getFields()) {
      if (fieldable.name().equals(EventAttribute.CREATE_TIMESTAMP.name())) {
        String timestampStr = fieldable.stringValue();
        try {
          // Expects the stored value of a numeric field to come back as decimal epoch
          // milliseconds.
          timestamp = new Date(Long.parseLong(timestampStr));
        } catch (NumberFormatException ex) {
          LOG.debug("Improperly formatted timestamp: " + timestampStr, ex);
        }
      } else if (fieldable.name().equals(EventAttribute.CONTENT.name())) {
        content = fieldable.stringValue();
      } else {
        String key = fieldable.name();
        String value = fieldable.stringValue();
        List<String> vals = attrs.get(key);
        if (vals == null) {
          vals = new ArrayList<String>();
          attrs.put(key, vals);
        }
        // Repeated fields with the same name are collected into one list, in the order they appear
        // in the document.
        vals.add(value);
      }
    }

    return new SimpleEvent(content, timestamp, attrs);
  }

  /**
   * Creates a document from an event.
   *
   * @param event The event.
   * @return The document.
   */
  public static Document eventToDocument(Event event)
    throws DocumentGenerationException {
    try {
      return eventToDocumentInternal(event);
    } catch (Exception e) {
      throw new DocumentGenerationException(e);
    }
  }

  @VisibleForTesting
  static Document eventToDocumentInternal(Event event) {
    // The same settings decide the indexing type here as the analyzers use at query time.
    QueryAnalyzerSettings settings = new QueryAnalyzerSettings();
    Document doc = new Document();

    // Adds the timestamp at which this was created as a timestamp field
    doc.add(new NumericField(EventAttribute.CREATE_TIMESTAMP.name(), Field.Store.YES,
            true).setLongValue(event.getTimestamp().getTime()));

    List<String> catchAllField = Lists.newArrayList();

    if (event.getAttributes() != null) {
      for (Map.Entry<String, List<String>> entry : event.getAttributes().entrySet()) {
        String key = entry.getKey().toString();

        // Determine the type of the field, and store accordingly.

        EventAttribute.AttributeFieldType fieldType =
            EventAttribute.getDefaultFieldType();
        EventAttribute attr = EventAttribute.safeAttribute(key);
        if (attr != null) {
          fieldType = attr.getFieldType();
        }

        List<String> vals = entry.getValue();
        for (String val : vals) {
          if (fieldType == EventAttribute.AttributeFieldType.LONG) {
            // Throws NumberFormatException for a non-numeric value, which eventToDocument wraps.
            // LONG values are never added to the catch-all.
            doc.add(new NumericField(key, Field.Store.YES, true).setLongValue(Long.parseLong(val)));
          } else {
            // TODO: Create individual attribute catch-all fields so
            // we can index by attributes.
            // Factor out fields we know are stored since these don't need
            // to be in the catch-all.
            if (attr == null || !attr.isExcludedFromCatchAll()) {
              catchAllField.add(val);
            }
            doc.add(new Field(key, val, Field.Store.YES,
                    settings.getIndexingType(key)));
          }
        }
      }
    }

    // Add catch all field data for health check events
    if (EventUtil.isHealthCheckEvent(event)) {
      List<HealthEvent.HealthEventTestResult> testResults =
          HealthEventSerializer.extractHealthEventTestResults(event);
      // Reads getAttributes without a null check, so a health check event must have attributes.
      boolean hasHealthTestNamesAlready = event.getAttributes().containsKey(
          EventAttribute.HEALTH_TEST_NAME.name());
      boolean hasJsonHealthTestResults = event.getAttributes().containsKey(
          EventAttribute.HEALTH_TEST_RESULTS.name());

      for (HealthEvent.HealthEventTestResult testResult : testResults) {
        String testName = testResult.getTestName();
        if (testName == null) {
          continue;
        }

        // Legacy:  Add health test names to the event doc so that event fetches
        // maintain a list of tests that are older than the compressed test
        // result format.  This will eventually age out as older events fall out
        // of the event store.
        if (!hasHealthTestNamesAlready && hasJsonHealthTestResults) {
          doc.add(new Field(EventAttribute.HEALTH_TEST_NAME.name(), testName,
              Field.Store.YES, settings.getIndexingType(EventAttribute.HEALTH_TEST_NAME.name())));
        }

        // Add the entire test name.
        catchAllField.add(testName);

        // Add all the parts of the test name.
        String[] testNameParts = StringUtils.split(testName, "_");
        // Splitting on underscores lets a name such as "A_B" also be matched as "A" and as "B".
        catchAllField.addAll(Arrays.asList(testNameParts));

        // Add any test-name synonyms that we can.
        List<String> extraTokens = HEALTH_TEST_SYNONYMS.get(testName);
        if (extraTokens != null) {
          catchAllField.addAll(extraTokens);
        }

        // Add the test result content.
        catchAllField.add(testResult.getContent());
      }
    }

    // Add content field data
    if (event.getContent() != null) {
      // The content is stored but not indexed under its own name; it is searchable only through
      // the catch-all.
      doc.add(new Field(EventAttribute.CONTENT.name(), event.getContent()
          .toString(), Field.Store.YES, Field.Index.NO));
      catchAllField.add(event.getContent().toString());
    }

    // Add the catch-all field.
    doc.add(new Field(SystemTag.CATCH_ALL.getTagName(),
            QueryParser.escape(Joiner.on(" ").join(catchAllField)), Field.Store.NO,
            settings.getIndexingType(SystemTag.CATCH_ALL.getTagName())));

    return doc;
  }
}
