/*
 * Renders the body, title, footer and closing script of a modal dialog for taking a snapshot of a
 * table, on top of the shared modal dialog implementation. The constructor first fills defaults
 * for any optional argument the caller left unset, then copies the values it needs into final
 * fields. The markup carries data-bind attributes naming observables such as tableName,
 * snapshotName, submitted and error, which take effect only once the script written by the end
 * unit builds its view model for the element whose id matches the id field.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class TakeHBaseSnapshotDialogImpl extends
        ModalDialogBaseImpl implements
        com.wellerix.server.web.cmf.include.TakeHBaseSnapshotDialog.Intf
{
  /**
   * Dialog id, which ends up in the script's container selector, for example
   * "#takeHBaseSnapshotDialog" when the caller sets none.
   */
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  /**
   * When true, the body gets an extra destination row; it is false unless the caller sets it.
   */
  private final boolean enableS3Stores;
  /**
   * For each optional argument the caller left unset, stores a default: hidden at first, id
   * "takeHBaseSnapshotDialog", not destroyed on close, no destination row. It then hands the same
   * object to the base class for its own defaults, and returns it so the constructor can call it
   * inside super(...).
   */
  protected static com.wellerix.server.web.cmf.include.TakeHBaseSnapshotDialog.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.TakeHBaseSnapshotDialog.ImplData p_implData)
  {
    if (! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("takeHBaseSnapshotDialog");
    }
    if (! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    if (! p_implData.getEnableS3Stores__IsNotDefault())
    {
      p_implData.setEnableS3Stores(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public TakeHBaseSnapshotDialogImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.TakeHBaseSnapshotDialog.ImplData p_implData)
  {
    // Defaults have to be applied inside the super call, since Java allows no statement before it,
    // and the field reads below depend on them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
    enableS3Stores = p_implData.getEnableS3Stores();
  }
  
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div data-bind=\"visible: error(), text: error\" class=\"alert alert-danger\" style=\"display: none\"></div>\n<form class=\"take-snapshot-form form-horizontal\">\n    <fieldset>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.table")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <strong data-bind=\"text: tableName\" style=\"line-height: 30px\"></strong>\n            </div>\n        </div>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.snapshotName")), jamonWriter);
    // The pattern asks for a letter, digit or underscore first, then any of those plus dots and
    // hyphens: "snap-1.v2" matches, ".snap" and "snap 1" do not. valueUpdate afterkeydown
    // refreshes snapshotName on each key, so the footer button can enable as soon as a character
    // is typed.
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input data-bind=\"value: snapshotName, valueUpdate: 'afterkeydown'\" type=\"text\" class=\"form-control input-xlarge\" required pattern=\"[\\w\\d][\\w\\d\\.-]*\" />\n            </div>\n        </div>\n        ");
    if (enableS3Stores)
    {
      jamonWriter.write("\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.destination")), jamonWriter);
      jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                ");
      // The nested template shares this dialog's template manager and renders without flushing, so
      // its output lands in this writer in order.
      com.wellerix.server.web.cmf.include.LocalOrRemoteRadioButtons  localOrRemoteRadioButtons = new com.wellerix.server.web.cmf.include.LocalOrRemoteRadioButtons (getTemplateManager());
      localOrRemoteRadioButtons.renderNoFlush(jamonWriter, "destination");
      jamonWriter.write("\n            </div>\n        </div>\n        ");
    }
    jamonWriter.write("\n    </fieldset>\n</form>\n\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.takeSnapshot")), jamonWriter);
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    // The button starts disabled in plain markup and is enabled by the binding only while
    // snapshotName is non-empty and submitted is false, so a second click cannot start a second
    // snapshot.
    jamonWriter.write("\n    <button class=\"btn btn-primary\" disabled data-bind=\"enable: snapshotName() && !submitted(), click: takeSnapshot\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.takeSnapshot")), jamonWriter);
    jamonWriter.write("</button>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__end(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\n        require([ \"cloudera/cmf/browse/TakeHBaseSnapshotDialog\" ], function(TakeHBaseSnapshotDialog) {\n            var options = {\n                container: \"#");
    // The id goes through the JavaScript escaper because it lands inside a quoted string in the
    // script.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
    jamonWriter.write("\"\n            };\n\n            var viewModel = new TakeHBaseSnapshotDialog(options);\n            viewModel.applyBindings();\n        });\n    </script>\n");
  }
  
}
