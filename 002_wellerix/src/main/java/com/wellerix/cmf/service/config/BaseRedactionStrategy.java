package com.wellerix.cmf.service.config;

import com.google.common.base.Splitter;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The redaction of safety valves shared by the {@link RedactionStrategy} implementations: only
 * the entries that mention a sensitive keyword ({@link #SAFETY_VALVE_SENSITIVE_KEYWORDS}) lose
 * their value. Matching is by lower-cased substring.
 */
abstract class BaseRedactionStrategy implements RedactionStrategy {

  private static final Pattern XML_PROPERTY =
      Pattern.compile("<property>(.*?)</property>", Pattern.DOTALL);
  private static final Pattern XML_NAME = Pattern.compile("<name>(.*?)</name>", Pattern.DOTALL);
  private static final Pattern XML_VALUE =
      Pattern.compile("<value>(.*?)</value>", Pattern.DOTALL);
  /** A text line: the part up to and including the first separator and the spaces after it. */
  private static final Pattern LINE_KEY = Pattern.compile("^([^=:]*[=:]\\s*)");

  /**
   * @return whether the text mentions any sensitive keyword, in any case.
   */
  protected boolean containsSensitive(String value) {
    if (value == null) {
      return false;
    }
    String lower = value.toLowerCase(Locale.ROOT);
    for (String keyword : SAFETY_VALVE_SENSITIVE_KEYWORDS) {
      if (lower.contains(keyword)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Redacts the sensitive entries of a safety valve. For a Hadoop XML safety valve, the value of
   * each property whose name or value mentions a keyword becomes the placeholder. For text, each
   * line that mentions a keyword keeps what precedes its first '=' or ':' (and the spaces after
   * it) and the rest becomes the placeholder; a line without separator is replaced whole.
   */
  protected String getRedactedSafetyValve(ParamSpec<?> ps, String value) {
    if (ps instanceof XmlParagraphParamSpec
        || ps.getValueFormat() == ParamSpec.ValueFormat.HADOOP_XML) {
      return redactXml(value);
    }
    return redactText(value);
  }

  private String redactXml(String value) {
    StringBuffer result = new StringBuffer();
    Matcher property = XML_PROPERTY.matcher(value);
    while (property.find()) {
      String body = property.group(1);
      Matcher name = XML_NAME.matcher(body);
      Matcher val = XML_VALUE.matcher(body);
      String replacement = property.group();
      if (val.find()) {
        String nameText = name.find() ? name.group(1) : "";
        if (containsSensitive(nameText) || containsSensitive(val.group(1))) {
          replacement = "<property>" + body.substring(0, val.start(1)) + getPlaceholder()
              + body.substring(val.end(1)) + "</property>";
        }
      }
      property.appendReplacement(result, Matcher.quoteReplacement(replacement));
    }
    property.appendTail(result);
    return result.toString();
  }

  private String redactText(String value) {
    List<String> lines = Splitter.on('\n').splitToList(value);
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      if (containsSensitive(line)) {
        Matcher key = LINE_KEY.matcher(line);
        line = key.find() ? key.group(1) + getPlaceholder() : getPlaceholder();
      }
      if (i > 0) {
        result.append('\n');
      }
      result.append(line);
    }
    return result.toString();
  }
}
