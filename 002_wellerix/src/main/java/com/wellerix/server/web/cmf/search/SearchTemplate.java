package com.wellerix.server.web.cmf.search;

import com.wellerix.server.web.common.I18n;
import com.github.mustachejava.Mustache;
import com.github.mustachejava.MustacheFactory;
import com.github.mustachejava.TemplateFunction;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Process search entities. This class contains mustache template compilation
 * logic and conversion from SearchEntity to SearchDocument.
 */
class SearchTemplate {

  /**
   * Called from the mustache template with a { i18n: 'key' }. Will return the
   * internationalized string for 'key'.
   */
  public static class I18nTemplateFunction implements TemplateFunction {

    @Override
    public String apply(String key) {
      return I18n.t(key);
    }
  }

  /**
   * Called from the mustache template.
   * For all digits in the input string, add a space before and after them.
   */
  public static class AddSpaceAroundNumbers implements Function<String, String> {
    private static Pattern DIGITS = Pattern.compile("\\d+");
    @Override
    public String apply(String input) {
      // Wraps every run of digits in spaces; "host12a" becomes "host 12 a". Adjacent digits stay
      // together because \d+ is greedy.
      return DIGITS.matcher(input).replaceAll(" $0 ");
    }
  }

  // maps output key -> compiled template
  @VisibleForTesting
  final Map<String, Mustache> templates = Maps.newHashMap();

  // Zero or more extra restrictions on when this template applies.
  private final Map<String, Object> restrictions;

  // The weight of this template. All documents processed with the template
  // will copy this weight.
  private final float weight;

  // The entity to apply this to.
  private final SearchEntityType type;

  // The TemplateFunction called from the mustache template
  private static final TemplateFunction I18N_FUNCTION =
      new I18nTemplateFunction();

  private static final Function<String, String> ADD_SPACE_AROUND_NUMBERS =
      new AddSpaceAroundNumbers();

  // User-code passed to the mustache engine.
  private static final ImmutableMap<String, Function<String, String>> MUSTACHE_SCOPE =
      ImmutableMap.<String, Function<String, String>>of(
          "i18n", I18N_FUNCTION,
          "space_numbers", ADD_SPACE_AROUND_NUMBERS);

  // Internal Attribute with the data used to create a new SearchDocument.
  public static final String ENTITY_DEBUG_ATTRIBUTE = "__entity_debug";

  // Attribute used to track the cluster ID of a document. This value is gotten
  // from the input entity if present.
  public static final String CLUSTER_ID = "__cluster_id";

  SearchTemplate(MustacheFactory mustacheFactory,
                 int id,
                 JsonSearchTemplate raw) {
    // Compile the templates and store them by output attribute.
    for (Map.Entry<String, Object> entry : raw.output.entrySet()) {
      // Each template needs a distinct name for the factory's cache; every entry of one JSON
      // template shares "template" + id, so ids must differ across templates.
      Mustache template = mustacheFactory.compile(
          new StringReader((String) entry.getValue()), "template" + id);
      this.templates.put(entry.getKey(), template);
    }

    // Copy the optional input restrictions.
    this.restrictions = Maps.newHashMap(raw.input);

    // Pull out the required input type and convert it to upper case enum.
    Preconditions.checkArgument(restrictions.containsKey("type"),
        "Type is required: %s %s", raw.input, raw.output);
    // Throws IllegalArgumentException if the type string names no enum constant; the English
    // locale keeps upper-casing stable (for example in a Turkish locale).
    this.type = SearchEntityType.valueOf(
        ((String) restrictions.get("type")).toUpperCase(Locale.ENGLISH));
    // Type is removed so isApplicable checks it once through 'type' and does not look for a "type"
    // attribute.
    restrictions.remove("type");

    // Copy over the weight.
    this.weight = raw.weight;
  }

  public SearchEntityType getApplicableType() {
    return type;
  }

  /**
   * @return if this template applies to 'entity'.
   */
  public boolean isApplicable(SearchEntity entity) {
    // Check type first.
    if (entity.type != type) {
      return false;
    }

    // That is in addition to any optional restrictions.
    for (Map.Entry<String, Object> entry : restrictions.entrySet()) {
      // Comparing from the restriction value means an entity missing the attribute simply does not
      // match, with no exception.
      if (!entry.getValue().equals(entity.attributes.get(entry.getKey()))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compile 'data' using all the mustache templates and produce a single
   * SearchDocument. This performs no error-checking on data and assumes you're
   * calling it with something that is isApplicable().
   */
  SearchDocument process(SearchEntityType type, Map<String, Object> data) {
    SearchDocument document = new SearchDocument();

    // Create an attribute in document for each mustache template.
    for (Map.Entry<String, Mustache> entry : templates.entrySet()) {
      StringWriter sw = new StringWriter();
      // Scopes are searched in order, so a key in 'data' named "i18n" or "space_numbers" hides the
      // helper function of that name.
      entry.getValue().execute(sw, new Object[] { data, MUSTACHE_SCOPE });
      sw.flush();
      document.attributes.put(entry.getKey(), sw.toString());
    }

    // Add some internal data that we want to use when processing
    // results, but is not used directly in the search index.
    if (data.containsKey(CLUSTER_ID)) {
      // The cluster ID is copied only when the entity carries one; a null value stored under the
      // key is copied as null.
      document.attributes.put(CLUSTER_ID, data.get(CLUSTER_ID));
    }
    // Stores the whole input map, not a copy, so later changes to 'data' show through in the
    // document.
    document.attributes.put(ENTITY_DEBUG_ATTRIBUTE, data);

    document.weight = weight;
    document.type = type;
    return document;
  }
}
