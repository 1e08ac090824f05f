/*
 * Renders the snapshot-list dialog: it fills in default options, then writes a Knockout-bound
 * table and a title that comes either from the client-side model or from a server-side string.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class AllSnapshotsDialogImpl
  extends ModalDialogBaseImpl
  implements AllSnapshotsDialog.Intf
{
  
  // Fills in the defaults of optional arguments the caller did not set.
  protected static AllSnapshotsDialog.ImplData __jamon_setOptionalArguments(AllSnapshotsDialog.ImplData p_implData)
  {
    // Defaults: body class Browse, dialog class modal-lg, id allSnapshotsDialog, hidden at start,
    // not destroyed on close, useModel false, and the localized snapshots title. Example: a caller
    // that set only setId("x") keeps id x and gets all the others.
    if (!p_implData.getBodyClass__IsNotDefault())
    {
      p_implData.setBodyClass("Browse");
    }
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-lg");
    }
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("allSnapshotsDialog");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    if (!p_implData.getUseModel__IsNotDefault())
    {
      p_implData.setUseModel(false);
    }
    if (!p_implData.getTitle__IsNotDefault())
    {
      p_implData.setTitle( I18n.t("label.snapshots"));
    }
    // The base pass runs after these, once this template's flags are already raised.
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  

  private final String dialogClass;
  private final String bodyClass;
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  private final boolean useModel;
  private final String title;

  public AllSnapshotsDialogImpl(org.jamon.TemplateManager p_templateManager, AllSnapshotsDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    dialogClass = p_implData.getDialogClass();
    bodyClass = p_implData.getBodyClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
    useModel = p_implData.getUseModel();
    title = p_implData.getTitle();
  }
  
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Binds to the client model's snapshotSet; the table starts hidden by inline style, and the
    // visible binding shows it only when sortedSnapshots is non-empty, rendering one
    // snapshot-list-item-template row per snapshot.
    jamonWriter.write("<!-- ko with: snapshotSet -->\n<table class=\"table\" data-bind=\"visible: sortedSnapshots().length\" style=\"display: none\">\n  <tbody data-bind=\"template: { name: 'snapshot-list-item-template', foreach: sortedSnapshots }\"></tbody>\n</table>\n<!-- /ko -->\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // With useModel, the title text comes from a title property bound on the client; otherwise the
    // server-side title is HTML-escaped into the markup.
    if ( useModel )
    {
      jamonWriter.write("\n    <span data-bind=\"text: title\"></span>\n");
    }
    else
    {
      jamonWriter.write("\n    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( title ), jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
}
