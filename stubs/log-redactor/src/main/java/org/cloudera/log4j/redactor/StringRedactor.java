/*
 * Stand-in for the log-redaction library's string redactor. It reads a redaction policy, a JSON
 * object {"version": 1, "rules": [...]} whose rules each have a regular expression "search", its
 * "replace" text, an optional plain-text "trigger" and "caseSensitive" (default true), and applies
 * the rules to a string in their order. A rule with a trigger runs only on strings that contain the
 * trigger. A null or blank policy gives a redactor that changes nothing.
 */
package org.cloudera.log4j.redactor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StringRedactor {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private static final class Rule {
    private final String trigger;
    private final boolean caseSensitive;
    private final Pattern search;
    private final String replace;

    private Rule(String trigger, boolean caseSensitive, Pattern search, String replace) {
      this.trigger = caseSensitive || trigger == null ? trigger : trigger.toLowerCase(Locale.ROOT);
      this.caseSensitive = caseSensitive;
      this.search = search;
      this.replace = replace;
    }

    private boolean triggeredBy(String msg, String lowerMsg) {
      if (trigger == null || trigger.isEmpty()) {
        return true;
      }
      return caseSensitive ? msg.contains(trigger) : lowerMsg.contains(trigger);
    }
  }

  private final List<Rule> rules;

  private StringRedactor(List<Rule> rules) {
    this.rules = rules;
  }

  /**
   * Builds a redactor from a JSON policy.
   *
   * @throws RedactionPolicyParseException when the policy is not valid
   */
  public static StringRedactor createFromJsonString(String json) throws IOException {
    if (json == null || json.trim().isEmpty()) {
      return new StringRedactor(Collections.<Rule>emptyList());
    }
    JsonNode root;
    try {
      root = MAPPER.readTree(json);
    } catch (JsonProcessingException e) {
      throw new RedactionPolicyParseException("Malformed redaction policy: "
          + e.getOriginalMessage(), e);
    }
    if (root == null || !root.isObject()) {
      throw new RedactionPolicyParseException("Redaction policy must be a JSON object");
    }
    JsonNode version = root.get("version");
    if (version == null || version.asInt(-1) != 1) {
      throw new RedactionPolicyParseException("Unsupported redaction policy version: " + version);
    }
    List<Rule> rules = new ArrayList<>();
    JsonNode ruleNodes = root.get("rules");
    if (ruleNodes != null && !ruleNodes.isNull()) {
      if (!ruleNodes.isArray()) {
        throw new RedactionPolicyParseException("\"rules\" must be a JSON array");
      }
      int i = 0;
      for (JsonNode r : ruleNodes) {
        rules.add(parseRule(r, i++));
      }
    }
    return new StringRedactor(rules);
  }

  private static Rule parseRule(JsonNode r, int index) throws RedactionPolicyParseException {
    if (!r.isObject()) {
      throw new RedactionPolicyParseException("Rule " + index + " must be a JSON object");
    }
    String search = text(r, "search");
    String replace = text(r, "replace");
    if (search == null || search.isEmpty()) {
      throw new RedactionPolicyParseException("Rule " + index + " has no \"search\" expression");
    }
    if (replace == null) {
      throw new RedactionPolicyParseException("Rule " + index + " has no \"replace\" text");
    }
    JsonNode cs = r.get("caseSensitive");
    boolean caseSensitive = cs == null || cs.isNull() || cs.asBoolean(true);
    Pattern pattern;
    try {
      pattern = caseSensitive ? Pattern.compile(search)
          : Pattern.compile(search, Pattern.CASE_INSENSITIVE);
    } catch (PatternSyntaxException e) {
      throw new RedactionPolicyParseException("Rule " + index + " has an invalid \"search\""
          + " expression: " + e.getMessage(), e);
    }
    return new Rule(text(r, "trigger"), caseSensitive, pattern, replace);
  }

  private static String text(JsonNode r, String field) {
    JsonNode n = r.get(field);
    return n == null || n.isNull() ? null : n.asText();
  }

  /**
   * Applies every rule, in policy order, to the message and returns the result.
   */
  public String redact(String msg) {
    if (msg == null || rules.isEmpty()) {
      return msg;
    }
    for (Rule rule : rules) {
      if (rule.triggeredBy(msg, msg.toLowerCase(Locale.ROOT))) {
        msg = rule.search.matcher(msg).replaceAll(rule.replace);
      }
    }
    return msg;
  }
}
