/*
 * Renders the body, title, footer and closing script of the HBase snapshot restore dialog inside
 * the layout of the base modal dialog. Construction fills defaults for unset optional arguments,
 * this dialog's first and then the base dialog's, and copies the needed values into final fields.
 * The base class decides when child_render_1 and the title, footer and end units run. Their markup
 * carries data-bind attributes that the script in the end unit activates by creating a client-side
 * RestoreHBaseSnapshotDialog view model and applying its bindings to the dialog container.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class RestoreHBaseSnapshotDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements com.wellerix.server.web.cmf.include.RestoreHBaseSnapshotDialog.Intf
{
  /**
   * Each default is applied only when the caller never set that argument. This dialog's defaults
   * run before the base dialog's step, so dialogClass "modal-lg", id
   * "restoreHBaseSnapshotAsDialog", hidden on load and kept after close are already in place when
   * the base step fills the rest.
   */
  static protected com.wellerix.server.web.cmf.include.RestoreHBaseSnapshotDialog.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.RestoreHBaseSnapshotDialog.ImplData p_implData)
  {
    if(!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-lg");
    }
    if(!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("restoreHBaseSnapshotAsDialog");
    }
    if(!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    if(!p_implData.getEnableS3Stores__IsNotDefault())
    {
      p_implData.setEnableS3Stores(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final String dialogClass;
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  private final String serviceUrl;
  private final boolean enableS3Stores;
  
  public RestoreHBaseSnapshotDialogImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.RestoreHBaseSnapshotDialog.ImplData p_implData)
  {
    // The defaulting step runs inside the super call, so every getter below reads a filled value.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
    serviceUrl = p_implData.getServiceUrl();
    enableS3Stores = p_implData.getEnableS3Stores();
  }
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The error alert starts with display none and is shown only through its binding. The
    // restore-as name row is rendered only when isRestoreAs is true.
    jamonWriter.write("<div data-bind=\"visible: error(), text: error\" class=\"alert alert-danger\" style=\"display: none\"></div>\n\n<span data-bind=\"safeHTML: message\"></span>\n<hr />\n\n<form class=\"restore-snapshot-as-form form-horizontal\">\n    <fieldset>\n        <div class=\"control-group\" data-bind=\"if: isRestoreAs\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restoreAs") ), jamonWriter);
    // The input pattern accepts an optional prefix of word characters ending in a colon, then a
    // name that starts with a word character and may continue with word characters, dots or
    // hyphens. So "ns:table.v-2" and "table" pass, while "-table" fails.
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input data-bind=\"value: destinationTableName, valueUpdate: 'afterkeydown'\" type=\"text\" class=\"form-control input-medium\" required pattern=\"([\\w\\d]+:)?[\\w\\d][\\w\\d\\.-]*\" />\n            </div>\n        </div>\n        ");
    // The source choice row is written only when enableS3Stores is true; otherwise no radio
    // buttons for "source" are rendered.
    if(enableS3Stores)
    {
      jamonWriter.write("\n        <div class=\"control-group\">\n            <label class=\"control-label\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restoreFrom") ), jamonWriter);
      jamonWriter.write("</label>\n            <div class=\"controls\">\n                ");
      LocalOrRemoteRadioButtons localOrRemoteRadioButtons = new LocalOrRemoteRadioButtons(getTemplateManager());
      localOrRemoteRadioButtons.renderNoFlush(jamonWriter, "source");
      jamonWriter.write("\n            </div>\n        </div>\n        ");
    }
    jamonWriter.write("\n        <div class=\"control-group\">\n            <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshot") ), jamonWriter);
    // The select sits in the context of selectedSnapshotSet(). It is disabled while that set is
    // loading, and it writes the chosen option to the root selectedSnapshot.
    jamonWriter.write("</label>\n            <div class=\"controls\" data-bind=\"with: selectedSnapshotSet()\">\n                <select class=\"form-control input-xlarge\" data-bind=\"\n                        enable: !loading(),\n                        options: sortedSnapshots,\n                        optionsText: 'formattedString',\n                        value: $root.selectedSnapshot\"></select>\n                <i data-bind=\"spinner: { spin: loading }\"></i>\n            </div>\n        </div>\n    </fieldset>\n</form>\n\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Both labels are written, and the binding shows one of them depending on isRestoreAs.
    jamonWriter.write("<span data-bind=\"visible: isRestoreAs\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restoreAs") ), jamonWriter);
    jamonWriter.write("</span>\n    <span data-bind=\"visible: !isRestoreAs()\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restore") ), jamonWriter);
    jamonWriter.write("</span>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The restore button is disabled in the HTML itself so it cannot be clicked before the
    // bindings run; after that, submitEnabled controls it.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n    <button class=\"btn btn-primary\" disabled data-bind=\"enable: submitEnabled, click: startRestore\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restore") ), jamonWriter);
    jamonWriter.write("</button>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\n        require([ \"cloudera/cmf/browse/RestoreHBaseSnapshotDialog\" ], function(RestoreHBaseSnapshotDialog) {\n            var options = {\n                container: \"#");
    // The container selector is "#" plus the dialog id, e.g. "#restoreHBaseSnapshotAsDialog" with
    // the default id.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\",\n                urlTemplate: \"");
    // serviceUrl is joined directly to the path, so "/api/svc" gives the template
    // "/api/svc/snapshots/hbase/{snapshotName}". A trailing slash on serviceUrl would produce a
    // double slash. The placeholder is left literal for the client to fill.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( serviceUrl ), jamonWriter);
    jamonWriter.write("/snapshots/hbase/{snapshotName}\"\n            };\n\n            var viewModel = new RestoreHBaseSnapshotDialog(options);\n            viewModel.applyBindings();\n        });\n    </script>\n");
  }
}
