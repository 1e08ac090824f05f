/*
 * Renders the body, title, footer and closing script of a modal dialog for restoring an HDFS
 * snapshot, on top of the shared modal dialog base. The constructor first fills defaults for
 * optional arguments that were never set, then copies the arguments into final fields for the
 * render methods. The body and footer emit Knockout bindings such as error, snapshots,
 * restoreMethod, okEnabled and restoreSnapshot. These do nothing until the script written by the
 * end unit builds the client view model from the dialog id and URLs and applies its bindings.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

public class RestoreHdfsSnapshotDialogImpl extends
        com.wellerix.server.web.common.ModalDialogBaseImpl implements
        RestoreHdfsSnapshotDialog.Intf {
  /**
   * A default is written only when its __IsNotDefault flag is false, so a value the caller set,
   * even false, is kept. The dialog's own defaults are applied first, then the base class fills
   * whatever optional arguments it owns.
   */
  protected static RestoreHdfsSnapshotDialog.ImplData __jamon_setOptionalArguments(
      final RestoreHdfsSnapshotDialog.ImplData p_implData) {
    if (! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-lg");
    }
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("restoreHdfsSnapshotDialog");
    }
    if (! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  
  public RestoreHdfsSnapshotDialogImpl(
      final org.jamon.TemplateManager p_templateManager,
      final RestoreHdfsSnapshotDialog.ImplData p_implData)
  {
    // Defaults are filled inside the super call, so they are in place before both the base class
    // and the field reads below see the data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
    serviceUrl = p_implData.getServiceUrl();
    allServicesUrl = p_implData.getAllServicesUrl();
  }
  
  private final String dialogClass;
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  private final String serviceUrl;
  private final String allServicesUrl;
  @Override protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The shared HDFS arguments form is written ahead of the dialog markup, into the same writer
    // and without flushing.
    final com.wellerix.server.web.cmf.bdr2.HdfsArgumentsFormTemplate argumentsForm = new com.wellerix.server.web.cmf.bdr2.HdfsArgumentsFormTemplate(getTemplateManager());
    argumentsForm.renderNoFlush(jamonWriter);
    // The error alert starts hidden with display: none and is shown by the visible binding once
    // error() is truthy. The message paragraph uses safeHTML rather than text, so it can carry
    // markup.
    jamonWriter.write("\n\n<div data-bind=\"visible: error(), text: error\" class=\"alert alert-danger\" style=\"display: none\"></div>\n\n<p data-bind=\"safeHTML: message\"></p>\n\n<form class=\"form-horizontal\">\n    <div class=\"control-group\" data-bind=\"visible: isRestoreAs\">\n        <label class=\"control-label\">\n            ");
    // Every translated label goes through HTML escaping, so characters such as < or & in a
    // translation show as text instead of becoming markup.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restoreAs") ), jamonWriter);
    jamonWriter.write("\n        </label>\n        <div class=\"controls\">\n            <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"textInput: destinationPath,\n                    validator: {name:'destinationPath', value:destinationPath}\" />\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshot") ), jamonWriter);
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <select class=\"form-control input-xlarge\" data-bind=\"\n                options: snapshots,\n                optionsText: snapshotString,\n                optionsValue: 'snapshotName',\n                value: snapshotName\n            \"></select>\n        </div>\n    </div>\n    <div class=\"control-group\">\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restore.method") ), jamonWriter);
    // Both radio inputs bind to the same restoreMethod observable, and the checked one sets it to
    // its value, HDFS_COPY or DISTCP.
    jamonWriter.write("\n        </label>\n        <div class=\"controls\">\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" data-bind=\"checked: restoreMethod\" value=\"HDFS_COPY\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restore.method.HDFS_COPY") ), jamonWriter);
    jamonWriter.write("\n                <p class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.restore.method.help.HDFS_COPY") ), jamonWriter);
    jamonWriter.write("</p>\n              </label>\n            </div>\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" data-bind=\"checked: restoreMethod\" value=\"DISTCP\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restore.method.DISTCP") ), jamonWriter);
    jamonWriter.write("\n                <p class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.restore.method.help.DISTCP") ), jamonWriter);
    // The Knockout if block keeps the more-options heading and replicationMoreOptionsTemplate out
    // of the page unless restoreMethod() is exactly 'DISTCP', so choosing HDFS_COPY removes those
    // fields.
    jamonWriter.write("</p>\n              </label>\n            </div>\n        </div>\n        </label>\n    </div>\n    <!-- ko if: restoreMethod() === 'DISTCP' -->\n        <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.moreOptions") ), jamonWriter);
    jamonWriter.write("</h4>\n        <!-- ko template: 'replicationMoreOptionsTemplate' --><!-- /ko -->\n    <!-- /ko -->\n</form>\n\n");
  }
  @Override protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restoreSnapshot") ), jamonWriter);
    jamonWriter.write("\n");
  }
  @Override protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The footer reuses the base cancel button, then adds a Restore button that stays disabled
    // until okEnabled is true and calls restoreSnapshot when clicked.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n    <button class=\"btn btn-primary btn-primary\" data-bind=\"enable: okEnabled, click: restoreSnapshot\">\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.restore") ), jamonWriter);
    jamonWriter.write("\n    </button>\n");
  }
  @Override protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Values inside the script are JavaScript-escaped, not HTML-escaped, because they land inside
    // double-quoted string literals. With the default id, the container selector becomes
    // #restoreHdfsSnapshotDialog.
    jamonWriter.write("<script type=\"text/javascript\">\n        require([ \"cloudera/cmf/browse/RestoreHdfsSnapshotDialog\" ], function(RestoreHdfsSnapshotDialog) {\n            var options = {\n                container: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\",\n                url: \"");
    // The restore endpoint is the service URL plus a fixed path, so a serviceUrl of /api/svc
    // yields /api/svc/snapshots/hdfs/restore.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( serviceUrl ), jamonWriter);
    jamonWriter.write("/snapshots/hdfs/restore\",\n                allServicesUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( allServicesUrl ), jamonWriter);
    // The view model is created and bound only after the module loader has supplied the module.
    jamonWriter.write("\"\n            };\n\n            var viewModel = new RestoreHdfsSnapshotDialog(options);\n            viewModel.applyBindings();\n        });\n    </script>\n");
  }
}
