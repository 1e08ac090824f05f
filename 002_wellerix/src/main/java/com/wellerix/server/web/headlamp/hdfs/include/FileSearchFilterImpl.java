/*
 * Writes the HTML form and inline script for the file search filter. The form holds a
 * rules-builder block, a basic search box, labels for the dirsWatched and dirsWithQuotas options,
 * and a search button with a drop-down of canned queries. The constructor copies the three
 * arguments from ImplData into final fields. renderNoFlush then emits markup in a fixed order and
 * calls private inner units for the sub-blocks. The closing script hands the serialized metadata,
 * query terms and canned queries to a client-side FileSearchFilter. The markup's data-bind
 * attributes refer to that object's members.
 */
package com.wellerix.server.web.headlamp.hdfs.include;

import com.wellerix.enterprise.JsonCollection;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.RulesBuilderTemplate;
import com.wellerix.server.web.headlamp.hdfs.CannedQuery;
import com.wellerix.server.web.headlamp.hdfs.FileSearchMetadata;

import java.io.IOException;

public class FileSearchFilterImpl
  extends org.jamon.AbstractTemplateImpl
  implements FileSearchFilter.Intf
{

  /**
   * No optional arguments are declared, so the data passes through unchanged before the superclass
   * constructor receives it.
   */
  protected static FileSearchFilter.ImplData __jamon_setOptionalArguments(FileSearchFilter.ImplData p_implData)
  {
    return p_implData;
  }

  public FileSearchFilterImpl(org.jamon.TemplateManager p_templateManager, FileSearchFilter.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The arguments are read once here. Rendering uses these copies, not ImplData.
    cannedQueries = p_implData.getCannedQueries();
    metadatas = p_implData.getMetadatas();
    queryTermsJson = p_implData.getQueryTermsJson();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws IOException
  {
    // The same id becomes the form's id attribute and the container selector
    // "#fileSearchFilterContainer" in the script. It is HTML-escaped in the attribute and
    // JavaScript-escaped inside the string literal.
    String id = "fileSearchFilterContainer";
    jamonWriter.write("<form class=\"form-inline well\" id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\">\n    <div class=\"inlineBlock\">\n        ");
    __jamon_innerUnit__renderCustomSearch(jamonWriter);
    // The client shows one of these spans according to selectedSearchOption(). The basic span
    // carries no display:none, so it is the one visible before bindings are applied. The two
    // canned-query labels start hidden.
    jamonWriter.write("\n\n        <span data-bind=\"visible: selectedSearchOption() === 'basic'\">\n            ");
    __jamon_innerUnit__renderBasicSearch(jamonWriter);
    jamonWriter.write("\n        </span>\n\n        <span data-bind=\"visible: selectedSearchOption() === 'dirsWatched'\" style=\"display: none\">\n            <label class=\"bold\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.fileSearch.cannedQueries.dirsWatched")), jamonWriter);
    jamonWriter.write("</label>\n        </span>\n\n        <span data-bind=\"visible: selectedSearchOption() === 'dirsWithQuotas'\" style=\"display: none\">\n            <label class=\"bold\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.fileSearch.cannedQueries.dirsWithQuotas")), jamonWriter);
    jamonWriter.write("</label>\n        </span>\n    </div>\n\n    ");
    __jamon_innerUnit__renderSearchAndFilterIcon(jamonWriter);
    jamonWriter.write("\n</form>\n\n<script type=\"text/javascript\">\nvar fileSearchFilter;\n\nrequire([\n    \"cloudera/headlamp/hdfs/include/FileSearchFilter\",\n    \"cloudera/form/RulesBuilder\"\n], function(FileSearchFilter, RulesBuilder) {\n    jQuery(function($) {\n        // metadatas is a JSON structure that\n        // follows the convention for RuleBuilder:\n        // [{\n        //     name: \"...\",\n        //     units: \"...\",\n        //     type: \"....\",\n        //     label: \"...\"\n        // }, {\n        //    ...\n        // }]\n        var metadatas = ");
    // The whole collection is serialized here. The script then reads its data property as the rule
    // builder's choices.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(JsonUtil.valueAsString(metadatas)), jamonWriter);
    jamonWriter.write(";\n        var ruleBuilderOptions = {\n            rules: [],\n            ruleChoices: metadatas.data\n        };\n        var options = {\n            container: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\",\n            rulesBuilder: new RulesBuilder(ruleBuilderOptions),\n            defaultQueryTerms: ");
    // queryTermsJson is inserted as a JavaScript expression, so a null or empty value yields
    // invalid script. It carries the request's search text, so "</" is written as "<\/" and no
    // text can close the script block.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(queryTermsJson)), jamonWriter);
    jamonWriter.write(",\n            cannedQueries: ");
    // Only the collection's data is serialized here, so the client option receives the list itself
    // rather than the wrapper object read through .data above.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil.valueAsString(cannedQueries.getData()))), jamonWriter);
    // The script assigns to the page-global fileSearchFilter. This is the same name the
    // custom-search block passes to RulesBuilderTemplate.
    jamonWriter.write("\n        };\n        fileSearchFilter = new FileSearchFilter(options);\n        fileSearchFilter.applyBindings();\n    });\n});\n</script>\n\n");
  }

  /**
   * The basic search box is enabled only while the rules builder holds no rules, so a typed name
   * and built rules cannot both be active.
   */
  private void __jamon_innerUnit__renderBasicSearch(final java.io.Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<input type=\"search\" class=\"fileSearchBasic\"\n        data-bind=\"enable: rulesBuilder.rules().length === 0\"\n        placeholder=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.searchByFileAndDirectoryName")), jamonWriter);
    jamonWriter.write("\" value=\"\"/>\n");
  }

  /**
   * The button triggers the client object's search. The spinner span starts with the hidden class.
   */
  private void __jamon_innerUnit__renderSearchAndFilterIcon(final java.io.Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"btn-group valignTop\">\n    <button class=\"btn btn-primary\" data-bind=\"click: search\"><i class=\"icon-white icon-search\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.search")), jamonWriter);
    jamonWriter.write("</button>\n    ");
    __jamon_innerUnit__renderFilterIcon(jamonWriter);
    jamonWriter.write("\n    <span class=\"fetchingData hidden\"><i class=\"IconSpinner24x24\"></i></span>\n</div>\n");
  }

  private void __jamon_innerUnit__renderCustomSearch(final java.io.Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"inlineBlock\">\n    ");
    // A new RulesBuilderTemplate shares this template's manager and writes into the same writer,
    // so its markup lands inside this form.
    RulesBuilderTemplate rulesBuilderTemplate = new RulesBuilderTemplate(this.getTemplateManager());
    rulesBuilderTemplate.renderNoFlush(jamonWriter, "fileSearchFilter");
    jamonWriter.write("\n</div>\n");
  }

  private void __jamon_innerUnit__renderFilterIcon(final java.io.Writer jamonWriter)
    throws IOException
  {
    // Lists every canned query from the client object as a link bound to its click and label. A
    // divider is inserted just before the entry whose id is "advanced".
    jamonWriter.write("<a class=\"btn btn-primary dropdown-toggle nowrap\" data-toggle=\"dropdown\" href=\"#\">\n    <span class=\"caret\"></span>\n</a>\n<ul class=\"dropdown-menu fileSearchAdvanced\">\n    <!-- ko foreach: cannedQueries() -->\n    <!-- ko if: \"advanced\" === id() -->\n    <li class=\"divider\"></li>\n    <!-- /ko -->\n    <li>\n        <a data-bind=\"click: click, text: label\" href=\"#\"></a>\n    </li>\n    <!-- /ko -->\n</ul>\n");
  }

  private final JsonCollection<CannedQuery> cannedQueries;
  private final JsonCollection<FileSearchMetadata> metadatas;
  private final String queryTermsJson;
}
