package com.wellerix.cmf.security.components;

import com.google.common.base.Preconditions;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tracks environment variables that will be used to redact from the child process a sensitive
 * value. Regular expressions are used instead for matching both environment
 * name and values.
 */
public class EnvironmentRedaction {

  /**
   * Rules are kept in insertion order and tried in that order per variable, so the first rule that
   * matches a name wins. Adding the same regex again replaces its replacement but keeps its
   * original position.
   */
  private Map<String, String> envRedactMap = new LinkedHashMap<String, String>();

  /**
   * A null replace means matching variables are removed; a non-null replace redacts their value.
   * The regex is compiled only in redact, so a bad pattern fails there and not here.
   */
  public void add(String regex, String replace) {
    Preconditions.checkNotNull(regex);
    envRedactMap.put(regex, replace);
  }

  /**
   * Returns a new environment map with sensitive data changed.
   *
   * Both the key and value are matched against the regular expressions.
   *
   * If the key or value matches the regular expression  and the replacement value is null (<code>replace</code>)
   * the environment variable will be removed.
   *
   * As a special case, if the value of the environment variable is changed due to a redaction, the key name
   * will be sane.
   *
   * @param env the environment to redact
   * @return a redacted copy of the environment
   */
  public Map<String, String> redact(Map<String, String> env) {
    // Environment sanity:  Due to non printable characters in operating systems
    // the key or value could have unknown values that violate redaction rules and
    // not get redacted.
    // The checks can be improved, but based on previous logic, if a redaction was performed
    // then we won't bother with environment names that contain redaction text.
    Map<String, String> newEnv = new LinkedHashMap<String, String>(env);
    // Each Matcher is reused across every variable via reset. That is fine within one call but not
    // across threads, which is why the list is rebuilt on each redact call.
    List<Entry<Matcher, String>> redactList = new ArrayList<Entry<Matcher, String>>();
    // pre compile
    for (Entry<String, String> ent : envRedactMap.entrySet()) {
      Pattern pattern = Pattern.compile(ent.getKey());
      Matcher matcher = pattern.matcher("");
      redactList.add(new SimpleImmutableEntry<Matcher, String>(matcher, ent.getValue()));
    }

    Iterator<Entry<String, String>> it = newEnv.entrySet().iterator();
    while (it.hasNext()) {
      Entry<String, String> envEntry = it.next();
      String attr = envEntry.getKey();
      String val = envEntry.getValue();
      boolean setValue = false;
      for (Entry<Matcher, String> sr : redactList) { // the redact rules
        Matcher matcher = sr.getKey();
        String replace = sr.getValue();
        //the matching starts from here.
        // For each redaction rule, try to finds a match of the equality
        // rule in the environment name and or value.

        // First - Attribute name
        matcher.reset(attr);
        // find() matches anywhere in the name, so the regex "PASS" also hits "DB_PASSWORD_FILE".
        // Anchor the pattern to match whole names only.
        if (matcher.find()) {
          if (replace == null) {
            // remove the whole attribute
            it.remove();
          } else {
            // if the name matches, leave the name untouched but
            // replace the value.
            val = replace;
            // When a name matches, the entire value is replaced by the literal replace text and
            // not by replaceAll. Later rules are skipped, so they cannot see the replacement text
            // in the name.
            setValue = true;
          }
          // This stops at the first rule that matches the name. A removed entry must not be
          // touched again by the iterator.
          break;
        }
        // The name of the environment variable does not contain secret information.
        // Second-Environment Value
        matcher.reset(val);
        // search for a match for a value that has something to redact
        if (matcher.find()) {
          // replace what was matched
          if (replace == null) {
            // remove the attribute
            it.remove();
            // After it.remove() no further rule may run, because a second remove on the same entry
            // would throw IllegalStateException.
            break;
          }
          // This only rewrites the matched parts, and later rules then see the rewritten value.
          // For example, rule "secret=\w+" with "secret=***" turns "a secret=xyz b" into "a
          // secret=*** b". Since replace is a Matcher replacement, '$' and '\' in it are special.
          val = matcher.replaceAll(replace);
          setValue = true;
        }
      }
      // The value is written back once through the entry so the map is not structurally changed
      // during iteration.
      if (setValue) {
        envEntry.setValue(val);
      }
    }
    // The caller's map is never modified; only this copy is changed.
    return newEnv;
  }
}
