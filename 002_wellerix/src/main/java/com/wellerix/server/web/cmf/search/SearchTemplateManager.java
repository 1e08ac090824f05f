package com.wellerix.server.web.cmf.search;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheFactory;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.io.Resources;

import java.io.IOException;
import java.util.List;

/**
 * search.json contains a JSON description of a set of search templates.
 * The actual templates are Mustache templates.
 * This class reads all templates in search.json and uses them to process
 * SearchEntity objects.
 */
public class SearchTemplateManager {
  // used to build the templates
  MustacheFactory mustacheFactory = new DefaultMustacheFactory();

  // a counter, used for the template-name in mustache's cache.
  private int templateId = 0;

  // A map of SearchEntityType -> all templates that apply to it
  Multimap<SearchEntityType, SearchTemplate> templates = HashMultimap.create();

  /**
   * Initialize this class. Loads and compiles the search templates.
   */
  public void initialize() throws IOException {
    for (JsonSearchTemplate jsonTemplate : readSearchItems()) {
      // Ids increase across all templates read, so no two share a cache name.
      SearchTemplate template =
          new SearchTemplate(mustacheFactory, templateId++, jsonTemplate);
      templates.put(template.getApplicableType(), template);
    }
  }

  /**
   * Read all applicable json templates as specified by search.json.
   */
  @VisibleForTesting
  List<JsonSearchTemplate> readSearchItems() throws IOException {
    String searchJson = Resources
        .toString(Resources.getResource(getClass(), "search.json"),
            Charsets.UTF_8);

    ObjectMapper mapper = new ObjectMapper();
    // search.json may contain comments, which strict JSON parsing would reject.
    mapper.configure(JsonParser.Feature.ALLOW_COMMENTS,
        true);
    return mapper.readValue(searchJson,
        new TypeReference<List<JsonSearchTemplate>>() {});
  }

  /**
  * Create a SearchDocument by processing all template against all applicable input
  * entities. This method may produce zero or more documents for each input
  * entity.
  * @param entities are the input entities. This class is not responsible for
  * the generation of entities.
  */
  public List<SearchDocument> createDocuments(List<SearchEntity> entities) {
    List<SearchDocument> ret = Lists.newArrayList();

    for (SearchEntity entity : entities) {
      // This is inefficient, given that SearchTemplate.isApplicable checks entity.type,
      // but that's okay.
      for (SearchTemplate template : templates.get(entity.type)) {
        // One entity can match several templates of its type, producing one document for each
        // match.
        if (template.isApplicable(entity)) {
          SearchDocument document = template.process(entity.type, entity.attributes);
          ret.add(document);
        }
      }
    }
    return ret;
  }
}
