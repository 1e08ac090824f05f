/*
 * Writes the path selector markup. It has a Knockout-bound breadcrumb list for the current path
 * with an edit button, and a form whose text input lets a path be typed by hand;
 * manuallyEnteredPath switches between the two. The constructor resolves inputId, applying its
 * default, and the render method writes that id into both the edit button's click handler and the
 * input's id attribute.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

import com.wellerix.server.web.common.I18n;

public class FilePathSelectorImpl
  extends org.jamon.AbstractTemplateImpl
  implements FilePathSelector.Intf
{

    /**
     * Runs before the superclass constructor and before the field is read. If setInputId was never
     * called, the id becomes hdfsPathSelectorInput; any value the caller set is left as it is.
     */
    protected static FilePathSelector.ImplData __jamon_setOptionalArguments(FilePathSelector.ImplData p_implData)
    {
      if(! p_implData.getInputId__IsNotDefault())
      {
        p_implData.setInputId("hdfsPathSelectorInput");
      }
      return p_implData;
    }

  
  
  public FilePathSelectorImpl(org.jamon.TemplateManager p_templateManager, FilePathSelector.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    inputId = p_implData.getInputId();
  }

  
  
  
  
  private final String inputId;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // When breadcrumbs is empty, only an active root link is shown. Otherwise the root link is
    // followed by one item per crumb: every crumb but the last is a link, and the last is plain
    // text. For example, with three crumbs, indices 0 and 1 are links and index 2 is a span.
    jamonWriter.write("<ul class=\"breadcrumb inlineBlock\" data-bind=\"visible: breadcrumbs() && !manuallyEnteredPath()\">\n    <!-- ko ifnot: breadcrumbs().length -->\n    <li class=\"active\"><a data-bind=\"attr: { href: '#path=' + encodeURIComponent('/') }\">/</a></li>\n    <!-- /ko -->\n\n    <!-- ko if: breadcrumbs().length -->\n      <li><a data-bind=\"attr: { href: '#path=' + encodeURIComponent('/') }\">/</a></li>\n      <!-- ko foreach: breadcrumbs -->\n      <li>\n        <a data-bind=\"text: $data.name,\n          visible: $index() !== ($parent.breadcrumbs().length - 1),\n          attr: { href: '#path=' + encodeURIComponent($data.path) }\"></a>\n        <span class=\"active\" data-bind=\"text: $data.name, visible: $index() === ($parent.breadcrumbs().length - 1)\"></span>\n      </li>\n      <!-- /ko -->\n    <!-- /ko -->\n    <li>\n      <a class=\"path-edit-btn clickable\" data-bind=\"click: function() { manuallyEnterPath('#");
    // inputId sits in a quoted string inside an attribute, so it uses STRICT_HTML, while the
    // labels are element text and use HTML. It must equal the input id written below so the edit
    // button targets that field.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(inputId), jamonWriter);
    jamonWriter.write("') }\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.edit")), jamonWriter);
    jamonWriter.write("</a>\n    </li>\n  </ul>\n  <form action=\"#\" method=\"get\" class=\"inlineBlock form-inline\" data-bind=\"visible: manuallyEnteredPath\">\n    <div class=\"input-append\">\n      <input id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(inputId), jamonWriter);
    jamonWriter.write("\" type=\"text\" class=\"form-control input-xxlarge\"\n        data-bind=\"value: manuallyEnteredPath, valueUpdate: 'afterkeydown', event: { keydown: manualPathKeydownHandler }\"/>\n      <button class=\"btn btn-default\" data-bind=\"click: onEnter\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</button>\n    </div>\n  </form>\n\n");
  }
  
}
