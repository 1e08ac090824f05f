/*
 * Writes a pagination bar for one page of results as a list of previous, current and next entries.
 * In partial mode it also writes a script that reloads the bar's container through AJAX. The page
 * is described by items (the rows shown), offset (index of the first row) and limit (page size),
 * and every link target is derived from offset and limit. Without partial mode the links are plain
 * query links of the form ?offset=N&limit=M. With partial mode they point to "#", and the script
 * appends the same parameters to partialUrl.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

import java.util.Collection;

public class PaginationImpl
  extends org.jamon.AbstractTemplateImpl
  implements Pagination.Intf
{

  /**
   * Arguments fixed at construction. Only the size and emptiness of items are read.
   */
  private final Collection<?> items;
  private final int offset;
  private final int limit;
  private final String containerId;
  private final boolean partial;
  private final String partialUrl;

  /**
   * Fills partialUrl with the empty string only when setPartialUrl was never called. It runs
   * inside super(...), so the fields below read the filled value.
   */
  protected static Pagination.ImplData __jamon_setOptionalArguments(Pagination.ImplData p_implData)
  {
    if(!p_implData.getPartialUrl__IsNotDefault()) { p_implData.setPartialUrl(""); }
    return p_implData;
  }

  public PaginationImpl(org.jamon.TemplateManager p_templateManager, Pagination.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    items = p_implData.getItems();
    offset = p_implData.getOffset();
    limit = p_implData.getLimit();
    containerId = p_implData.getContainerId();
    partial = p_implData.getPartial();
    partialUrl = p_implData.getPartialUrl();
  }

  @Override
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"pagination\">\n    <ul>\n");
    // items must be non-null, since isEmpty is called on it directly.
    if (!items.isEmpty())
    {
      jamonWriter.write("\n    ");
      // A first page that is not full, or an unlimited page (limit -1), holds everything, so no
      // entries are written. Example: offset 0, limit 10 and 7 items gives an empty bar.
      if(offset == 0 && (items.size() < limit || limit == -1)) { 
      jamonWriter.write("\n        ");
      } else { 
      jamonWriter.write("\n        ");
      // Previous is a live link only when the page does not start at row 0; otherwise it is shown
      // disabled. The disabled entry carries a name instead of an id, so the script's
      // "#..._previous" selector does not bind to it.
      if(offset != 0) { 
      jamonWriter.write("\n            ");
      if(partial) { 
      jamonWriter.write("\n            <li><a id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
      jamonWriter.write("_previous\" href=\"#\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.previous") ), jamonWriter);
      jamonWriter.write("</a></li>\n            ");
      } else { 
      jamonWriter.write("\n            <li><a id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
      jamonWriter.write("_previous\" href=\"?offset=");
      // Math.max clamps the previous offset to 0 when the current offset is less than one full
      // page in. Example: offset 5 and limit 10 give offset=0 rather than -5, while offset 20
      // gives 10.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Math.max(0, offset - limit) ), jamonWriter);
      jamonWriter.write("&limit=");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( limit ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.previous") ), jamonWriter);
      jamonWriter.write("</a></li>\n            ");
      } 
      jamonWriter.write("\n        ");
      } else { 
      jamonWriter.write("\n            <li class=\"disabled\"><a name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
      jamonWriter.write("_previous\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.previous") ), jamonWriter);
      jamonWriter.write("</a></li>\n        ");
      } 
      jamonWriter.write("\n        <li class=\"active\"><a name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
      jamonWriter.write("_current\">");
      // Shows the 1-based range of rows on this page. Example: offset 20 and limit 10 with 10
      // items gives 21 to 30; with only 4 items it gives 21 to 24.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.itemsFromTo", offset + 1, offset + Math.min(items.size(), limit)) ), jamonWriter);
      jamonWriter.write("</a></li>\n        ");
      // A full page means more rows may follow, so Next is live; a short page is taken as the last
      // one and Next is disabled. Example: limit 10 with exactly 10 items still shows Next, even
      // when no further rows exist.
      if(items.size() >= limit) { 
      jamonWriter.write("\n            ");
      if(partial) { 
      jamonWriter.write("\n            <li><a id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
      jamonWriter.write("_next\" href=\"#\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.next") ), jamonWriter);
      jamonWriter.write("</a></li>\n            ");
      } else { 
      jamonWriter.write("\n            <li><a id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
      jamonWriter.write("_next\" href=\"?offset=");
      // The next page starts right after this one: offset 20 with limit 10 links to offset=30.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( offset + limit ), jamonWriter);
      jamonWriter.write("&limit=");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( limit ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.next") ), jamonWriter);
      jamonWriter.write("</a></li>\n            ");
      } 
      jamonWriter.write("\n        ");
      } else { 
      jamonWriter.write("\n            <li class=\"disabled\"><a name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
      jamonWriter.write("_next\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.next") ), jamonWriter);
      jamonWriter.write("</a></li>\n        ");
      } 
      jamonWriter.write("\n        </ul>\n    ");
      } 
      jamonWriter.write("\n");
    } else { 
    jamonWriter.write("\n    ");
    if(offset != 0) { 
    jamonWriter.write("\n        <ul>\n        ");
    if(partial) { 
    jamonWriter.write("\n        <li><a id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
    jamonWriter.write("_previous\" href=\"#\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.previous") ), jamonWriter);
    jamonWriter.write("</a></li>\n        ");
    } else { 
    jamonWriter.write("\n        <li><a id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
    jamonWriter.write("_previous\" href=\"?offset=");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Math.max(0, offset - limit) ), jamonWriter);
    jamonWriter.write("&limit=");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( limit ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.previous") ), jamonWriter);
    jamonWriter.write("</a></li>\n        ");
    } 
    jamonWriter.write("\n    ");
    } 
    jamonWriter.write("\n");
    } 
    jamonWriter.write("\n    </ul>\n</div>\n\n");
    // The script is written whenever partial is set, even if some links were left out or disabled.
    // jQuery binds nothing for a selector that matches no element.
    if (partial)
    {
      jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/Util\"\n], function(Util) {\n    jQuery(function($){\n       var containerId = \"");
      // containerId is escaped for a JavaScript string here, while the HTML above uses
      // STRICT_HTML, because the same value lands in different contexts.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
      // partialReplace fetches the URL and passes the response through Util.filterError before
      // putting it into the container. It returns false so the click handler cancels the link's
      // own "#" navigation.
      jamonWriter.write("\";\n\n       var partialReplace = function(containerId, url) {\n           $.get(url, function(response) {\n                $(\"#\" + containerId).html(Util.filterError(response));\n           });\n           return false;\n       };\n\n       $(\"#");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
      jamonWriter.write("_previous\").click(function(){\n           var url = \"");
      // offset and limit are appended with a leading '&', so they join whatever query partialUrl
      // already carries. With the default empty partialUrl, the URL starts with "&offset=".
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( partialUrl ), jamonWriter);
      jamonWriter.write("\" + \"&offset=");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Math.max(0, offset - limit) ), jamonWriter);
      jamonWriter.write("&limit=");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( limit ), jamonWriter);
      jamonWriter.write("\";\n           return partialReplace(containerId, url);\n       });\n       $(\"#");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( containerId ), jamonWriter);
      jamonWriter.write("_next\").click(function(){\n           var url = \"");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( partialUrl ), jamonWriter);
      jamonWriter.write("\" + \"&offset=");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( offset + limit ), jamonWriter);
      jamonWriter.write("&limit=");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( limit ), jamonWriter);
      jamonWriter.write("\";\n           return partialReplace(containerId, url);\n       });\n    });\n});\n</script>\n");
    } 
    jamonWriter.write("\n");
  }

}
