/*
 * Backs the redaction policy dialog with three endpoints: a fixed catalogue of rule presets, a
 * test that applies a JSON redaction policy to sample text, and a regex syntax check. The presets
 * are built once after construction, through a small builder, into groups of presets. The
 * JsonProperty fields on those classes are what the JSON response exposes. The other two endpoints
 * are stateless and report failures as error JsonResponse objects rather than HTTP errors.
 */
package com.wellerix.server.web.cmf.security;

import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JsonResponse;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.PostConstruct;

import org.cloudera.log4j.redactor.StringRedactor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * HTTP controller for redaction policy dialog
 */
@Controller
@RequestMapping("/*")
public class RedactionPolicySupportController extends WebController {

  private static final Logger LOG = LoggerFactory.getLogger(RedactionPolicySupportController.class);

  /**
   * Request body for the test endpoint: a redaction policy as a JSON string and the text to run it
   * against.
   */
  public static final class PerformTestRequest {

    @JsonProperty
    public String redactionPolicy;

    @JsonProperty
    public String inputText;

  }

  static final class RulePreset {

    @JsonProperty
    public final String presetName;

    @JsonProperty
    public final Map<String, ?> presetData;

    /**
     * presetData is an unmodifiable view of the builder's map, so clients cannot alter it through
     * this preset.
     */
    public RulePreset(String presetName, HashMap<String, Object> presetData) {
      this.presetName = presetName;
      this.presetData = Collections.unmodifiableMap(presetData);
    }

    public static Builder newPreset(String presetName) {
      return new Builder(presetName);
    }

    public static class Builder {

      private String presetName;
      private HashMap<String, Object> data = Maps.newHashMap();

      public Builder(String presetName) {
        this.presetName = presetName;
      }

      public Builder withDescription(String descr) {
        return addProperty("description", descr);
      }

      public Builder triggeredBy(String trigger) {
        return addProperty("trigger", trigger);
      }

      public Builder search(String regex) {
        return addProperty("search", regex);
      }

      public Builder replace(String expr) {
        return addProperty("replace", expr);
      }

      /**
       * Keys used are description, trigger, search and replace; setting the same key twice keeps
       * the last value.
       */
      private Builder addProperty(String name, Object value) {
        data.put(name, value);
        return this;
      }

      public RulePreset build() {
        return new RulePreset(presetName, data);
      }
    }
  }

  static final class PresetGroup {

    @JsonProperty
    public final List<RulePreset> presets = Lists.newLinkedList();

    public PresetGroup addPreset(RulePreset preset) {
      presets.add(preset);
      return this;
    }
  }

  static final class PresetCollection {

    @JsonProperty
    public final List<PresetGroup> groups = Lists.newLinkedList();

    public PresetCollection addGroup(PresetGroup group) {
      groups.add(group);
      return this;
    }
  }

  private static final String LKEY = "label.redactionPolicy.preset.";

  private PresetCollection redactionPresets;

  /**
   * Runs once after the bean is constructed; preset names and descriptions are resolved through
   * I18n.t with keys under LKEY at that moment.
   */
  @PostConstruct
  public void createPresets() {

    // Example: "1234 5678 9012 3456" matches the first search, since each separator is any single
    // non-word character, and is replaced by "XXXX-XXXX-XXXX-XXXX".
    PresetGroup g1 = new PresetGroup()
            .addPreset(RulePreset.newPreset(I18n.t(LKEY+"creditCardWithSep"))
                    .withDescription(I18n.t(LKEY+"creditCardWithSep"))
                    .search("\\d{4}[^\\w]\\d{4}[^\\w]\\d{4}[^\\w]\\d{4}")
                    .replace("XXXX-XXXX-XXXX-XXXX")
                    .build())
            .addPreset(RulePreset.newPreset(I18n.t(LKEY+"ssnWithSep"))
                    .withDescription(I18n.t(LKEY+"ssnWithSep"))
                    .search("\\d{3}[^\\w]\\d{2}[^\\w]\\d{4}")
                    .replace("XXX-XX-XXXX")
                    .build())
            .addPreset(RulePreset.newPreset(I18n.t(LKEY+"email"))
                    .withDescription(I18n.t(LKEY+"email"))
                    .search("\\b([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-\\._]*[A-Za-z0-9])@(([A-Za-z0-9]|[A-Za-z][A-Za-z0-9\\-]*[A-Za-z0-9])\\.)+([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])\\b")
                    .replace("email@redacted.host")
                    .build());

    // The custom preset has only a name, so its presetData is empty and the dialog gets no search
    // or replace to prefill.
    PresetGroup g2 = new PresetGroup()
            .addPreset(RulePreset.newPreset(I18n.t(LKEY+"custom"))
                    .build());

    redactionPresets = new PresetCollection()
            .addGroup(g1)
            .addGroup(g2);
  }

  @RequestMapping(value = "redactionPolicy/presets", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<PresetCollection> getRedactionPresets() {
    // Every request returns the same collection built in createPresets.
    return new JsonResponse<>(redactionPresets);
  }

  @RequestMapping(value = "redactionPolicy/redactionTest", method = RequestMethod.POST)
  @ResponseBody
  public JsonResponse<?> performTestRules(@RequestBody PerformTestRequest request) {
    try {
      LOG.debug("Creating StringRedactor from json string: " + request.redactionPolicy);
      // An IOException while parsing the policy becomes an error response; other exceptions
      // propagate.
      StringRedactor redactor = StringRedactor.createFromJsonString(request.redactionPolicy);
      return new JsonResponse<>("OK", redactor.redact(request.inputText));
    } catch (IOException e) {
      return new JsonResponse<>(e);
    }
  }

  @RequestMapping(value = "redactionPolicy/checkRegexSyntax", method = RequestMethod.GET)
  @ResponseBody
  public JsonResponse<?> checkRegexSyntax(@RequestParam String pattern) {
    try {
      // The pattern is compiled only to validate it; for example "a(b" raises
      // PatternSyntaxException and returns an error response.
      Pattern.compile(pattern);
      return new JsonResponse<>("OK");
    } catch (PatternSyntaxException e) {
      return new JsonResponse<>(e);
    }
  }
}
