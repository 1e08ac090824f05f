/*
 * Writes the client-side row template that ListBuilderImpl's list refers to by name. It is a
 * text/html script block holding one input row with remove and add controls, and its labels are
 * looked up through I18n each time the template renders. Its id must stay ListBuilderTemplate to
 * match the name in ListBuilderImpl's data-bind.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ListBuilderTemplateImpl
  extends AbstractTemplateImpl
  implements ListBuilderTemplate.Intf
{


  /**
   * No arguments, so there is nothing to default.
   */
  protected static ListBuilderTemplate.ImplData __jamon_setOptionalArguments(ListBuilderTemplate.ImplData p_implData)
  {
    return p_implData;
  }

  public ListBuilderTemplateImpl(TemplateManager p_templateManager, ListBuilderTemplate.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }



  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // The text/html script type keeps the browser from running the block, so the row markup is
    // stored for the client to copy. Each label is looked up twice, once for aria-label and once
    // for title, and is STRICT_HTML-escaped because it sits inside a quoted attribute.
    jamonWriter.write("<script id=\"ListBuilderTemplate\" type=\"text/html\">\n<li class=\"input-row\">\n  <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"value: value\"/>\n  <div class=\"add-remove-controls inlineBlock\">\n    <a href=\"#\" aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.remove")), jamonWriter);
    jamonWriter.write("\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.remove")), jamonWriter);
    // The remove link is shown only while hasSiblings() is true, so the last remaining row cannot
    // be removed from the page. The add link is always visible.
    jamonWriter.write("\" data-bind=\"click: removeSelf, visible: hasSiblings()\"><i class=\"fa fa-minus-square-o\"></i></a>\n    <a href=\"#\" aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.add")), jamonWriter);
    jamonWriter.write("\"    title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.add")), jamonWriter);
    jamonWriter.write("\"    data-bind=\"click: insertBelow\"><i class=\"fa fa-plus-square-o\"></i></a>\n  </div>\n</li>\n</script>\n");
  }

}
