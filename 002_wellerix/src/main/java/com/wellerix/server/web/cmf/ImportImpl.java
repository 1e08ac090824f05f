/*
 * Writes the import page inside the settings layout. The left column shows either the earlier
 * import's command responses or a multipart upload form posting to /cmf/importDB. The right column
 * always shows two translated tips, and the title bar shows the translated import label. The
 * constructor copies the arguments out of the ImplData once the layout's optional-argument
 * defaults have been applied.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.clientprotocol.CommandResponse;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TitleBar;

import java.io.Writer;

public class ImportImpl
  extends SettingsBaseImpl
  implements Import.Intf
{
  /**
   * This page declares no optional arguments of its own, so only the parent defaults are applied.
   * Returning the same object lets this call sit inline in the super(...) call.
   */
  protected static Import.ImplData __jamon_setOptionalArguments(Import.ImplData p_implData)
  {
    SettingsBaseImpl.__jamon_setOptionalArguments(p_implData);

    return p_implData;
  }

  public ImportImpl(org.jamon.TemplateManager p_manager, Import.ImplData p_implData)
  {
    // Defaults are filled in before the parent constructor reads the ImplData, and the fields
    // below are read only after it.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    usages = p_implData.getUsages();
    responses = p_implData.getResponses();
    forceDebug = p_implData.getForceDebug();
  }

  private final java.util.List<String> usages;
  private final java.util.List<CommandResponse> responses;
  private final boolean forceDebug;

  /**
   * Called by the layout chain to write this page's body between the layout's own markup.
   */
  @Override
  protected void child_render_3(final Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"row-fluid keep\">\n    <div class=\"col-xs-4 span4\">\n        ");
    // Show the results of a previous import if there are any, otherwise the upload form
    if (responses != null && !responses.isEmpty()) { 
      jamonWriter.write("\n        <h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.previousScriptResult") ), jamonWriter);
      jamonWriter.write("</h2>\n        <ul>\n            ");
      // Each response is written as its string form, HTML-escaped, one list item per response. For
      // example, two responses give two <li> elements in order.
      for (CommandResponse response : responses) {
        jamonWriter.write("\n            <li>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( response ), jamonWriter);
        jamonWriter.write("</li>\n            ");
      } 
      jamonWriter.write("\n        </ul>\n        ");
    } else { 
      jamonWriter.write("\n        <h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.uploadConfigScript")), jamonWriter);
      jamonWriter.write("</h2>\n        <p>");
      // This tip is written with no escaping, so any markup in the translated message reaches the
      // page as is. That text must therefore be well-formed HTML.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.import.form.tip") ), jamonWriter);
      jamonWriter.write("</p>\n\n        <form class=\"form-inline\" action=\"");
      // The constant action URL goes through strict HTML escaping because it lands inside an
      // attribute value.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/importDB"), jamonWriter);
      // The multipart enctype is what makes the browser send the chosen file's contents with the
      // POST.
      jamonWriter.write("\" enctype=\"multipart/form-data\" method=\"POST\">\n            <label for=\"file\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.chooseConfigFile")), jamonWriter);
      jamonWriter.write(": </label>\n            <input class=\"form-control input-medium\" id=\"file\" name=\"file\" type=\"file\"/>\n            <button class=\"btn btn-primary\" type=\"submit\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.import") ), jamonWriter);
      jamonWriter.write("</button>\n        </form>\n        ");
    } 
    jamonWriter.write("\n    </div>\n    <div class=\"col-xs-4 span4\">\n        <div class=\"well\">\n            <ul>\n                <li>");
    // Both tips are unescaped, like the form tip, so their translations may carry markup.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.import.backup.tip") ), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.import.restful.tip") ), jamonWriter);
    jamonWriter.write("</li>\n            </ul>\n        </div>\n    </div>\n</div><!-- row-fluid keep -->\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws java.io.IOException
  {
    {
      TitleBar c_titleBar = new TitleBar(getTemplateManager());
      c_titleBar.renderNoFlush(jamonWriter,  I18n.t("label.import") );
      jamonWriter.write("\n");
    }
  }

}
