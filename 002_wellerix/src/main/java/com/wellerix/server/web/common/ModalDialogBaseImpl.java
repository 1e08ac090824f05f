/*
 * Renders the modal dialog markup from the options in ModalDialogBase.ImplData. The constructor
 * first fills every option left unset with its default, then copies all of them into final fields
 * that rendering reads. renderNoFlush writes the outer dialog element, a header with optional
 * close button and the title and subtitle units, a body filled by the subclass through
 * child_render_1, and the footer unit; it then either closes a text/html template wrapper or emits
 * a script that initializes the client-side ModalDialogBase module with the same options. The
 * protected inner units are hooks subclasses override.
 */
package com.wellerix.server.web.common;

public abstract class ModalDialogBaseImpl
  extends org.jamon.AbstractTemplateImpl
  implements ModalDialogBase.Intf
{
  /**
   * Copied once in the constructor; later setter calls on the ImplData do not reach an instance
   * already built.
   */
  private final String id;
  private final boolean addTabIndex;
  private final boolean showCloseButton;
  private final String backdrop;
  private final String showModalObservable;
  private final boolean defaultVisible;
  private final boolean focusFooterButton;
  private final boolean primaryActionOnEnterKey;
  private final String dialogClass;
  private final String templateId;
  private final String bodyClass;
  private final boolean destroyOnClose;
  private final boolean topLevelModal;
  /**
   * Only options whose flag is still false get a default, and the setters used here set those
   * flags, so a second pass changes nothing. If a caller set only id to "confirm", id stays
   * "confirm", backdrop becomes the string "true" and templateId stays null.
   */
  protected static ModalDialogBase.ImplData __jamon_setOptionalArguments(ModalDialogBase.ImplData p_implData)
  {
    if(!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("modalDialog");
    }
    if(!p_implData.getAddTabIndex__IsNotDefault())
    {
      p_implData.setAddTabIndex(true);
    }
    if(!p_implData.getShowCloseButton__IsNotDefault())
    {
      p_implData.setShowCloseButton(true);
    }
    if(!p_implData.getBackdrop__IsNotDefault())
    {
      p_implData.setBackdrop("true");
    }
    if(!p_implData.getShowModalObservable__IsNotDefault())
    {
      p_implData.setShowModalObservable(null);
    }
    if(!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(true);
    }
    if(!p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(true);
    }
    if(!p_implData.getPrimaryActionOnEnterKey__IsNotDefault())
    {
      p_implData.setPrimaryActionOnEnterKey(true);
    }
    if(!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("");
    }
    if(!p_implData.getTemplateId__IsNotDefault())
    {
      p_implData.setTemplateId(null);
    }
    if(!p_implData.getBodyClass__IsNotDefault())
    {
      p_implData.setBodyClass("");
    }
    if(!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(true);
    }
    if(!p_implData.getTopLevelModal__IsNotDefault())
    {
      p_implData.setTopLevelModal(false);
    }
    return p_implData;
  }
  public ModalDialogBaseImpl(org.jamon.TemplateManager p_templateManager, ModalDialogBase.ImplData p_implData)
  {
    // Defaults must be filled before the getters below run, or every unset option would read false
    // or null; the static call inside the super arguments makes this happen ahead of the field
    // copies.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    addTabIndex = p_implData.getAddTabIndex();
    showCloseButton = p_implData.getShowCloseButton();
    backdrop = p_implData.getBackdrop();
    showModalObservable = p_implData.getShowModalObservable();
    defaultVisible = p_implData.getDefaultVisible();
    focusFooterButton = p_implData.getFocusFooterButton();
    primaryActionOnEnterKey = p_implData.getPrimaryActionOnEnterKey();
    dialogClass = p_implData.getDialogClass();
    templateId = p_implData.getTemplateId();
    bodyClass = p_implData.getBodyClass();
    destroyOnClose = p_implData.getDestroyOnClose();
    topLevelModal = p_implData.getTopLevelModal();
  }
  
  /**
   * Writes the dialog body content, called inside the modal-body element between the header and
   * the footer.
   */
  protected abstract void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException;
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // With a template id the whole dialog goes inside a text/html script block, and the matching
    // branch at the end closes that block instead of emitting the initialization script.
    if(templateId != null)
    {
      jamonWriter.write("<script type=\"text/html\" id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( templateId ), jamonWriter);
      jamonWriter.write("\">");
    }
    jamonWriter.write("<div ");
    if( addTabIndex ) { jamonWriter.write("tabindex=\"-1\""); }
    jamonWriter.write("\n    role=\"dialog\"\n    aria-hidden=\"true\"\n    ");
    // Visible dialogs get the "in" class; hidden ones get "hide" plus display:none. With
    // dialogClass "wide" and defaultVisible false this writes class="modal wide hide"
    // style="display:none".
    if ( defaultVisible ) {
    jamonWriter.write("\n    class=\"modal in ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( dialogClass ), jamonWriter);
    jamonWriter.write("\"\n    ");
     } else {
    jamonWriter.write("\n    class=\"modal ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( dialogClass ), jamonWriter);
    jamonWriter.write(" hide\" style=\"display:none\"\n    ");
     } 
    jamonWriter.write("\n    ");
     if (topLevelModal) { 
    jamonWriter.write("\n    data-top-level-modal=\"true\"\n    ");
     } 
    jamonWriter.write("\n    ");
     if (showModalObservable != null) { 
    jamonWriter.write("\n    data-bind=\"showModal: ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( showModalObservable ), jamonWriter);
    jamonWriter.write("\"\n    ");
     } 
    jamonWriter.write("\n    id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\">\n <div class=\"modal-dialog\">\n  <div class=\"modal-content\">\n    <div class=\"modal-header\">\n        ");
     // The header close button appears only with showCloseButton and carries data-dismiss only
     // when destroyOnClose is true, the same rule dismissButton applies.
     if (showCloseButton) { 
    jamonWriter.write("\n        <button type=\"button\" class=\"close\" ");
     if(destroyOnClose) { 
    jamonWriter.write("data-dismiss=\"modal\"");
     } 
    jamonWriter.write(" aria-label=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.close") ), jamonWriter);
    jamonWriter.write("\"><span aria-hidden=\"true\">&times;</span></button>\n        ");
     } 
    jamonWriter.write("\n        <h2 class=\"modal-title\">");
    __jamon_innerUnit__title(jamonWriter);
    jamonWriter.write("</h2>\n        ");
    __jamon_innerUnit__subtitle(jamonWriter);
    jamonWriter.write("\n    </div>\n    <div class=\"modal-body ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( bodyClass ), jamonWriter);
    jamonWriter.write("\">\n        ");
    // Subclass content lands here, between the header units and the footer unit.
    child_render_1(jamonWriter);
    jamonWriter.write("\n    </div>\n    <div class=\"modal-footer\">\n        ");
    __jamon_innerUnit__footer(jamonWriter);
    jamonWriter.write("\n    </div>\n  </div>\n </div>\n</div>\n\n");
    if(templateId != null)
    {
      jamonWriter.write("\n</script>\n");
    }
    else {
      {
        jamonWriter.write("\n");
        // Without a template wrapper, the module include is written first so the require call
        // below can load ModalDialogBase and apply it to the element with this id once the DOM is
        // ready.
        final com.wellerix.server.web.common.include.ProdScript __jamon_req = new com.wellerix.server.web.common.include.ProdScript(getTemplateManager());
        __jamon_req.renderNoFlush(jamonWriter, "cloudera/common/ModalDialogBase");
      }
      jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/common/ModalDialogBase\" ], function(ModalDialogBase) {\n    jQuery(function($) {\n        var $modal = $(\"#");
      // The id is escaped for a JavaScript string here, unlike the HTML escaping used for the same
      // id in the attribute.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
      jamonWriter.write("\");\n        var options = {\n            topLevelModal: ");
      // Boolean options print as the literals true or false; only backdrop is quoted, so its
      // default arrives as the string 'true'.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( topLevelModal ), jamonWriter);
      jamonWriter.write(",\n            defaultVisible: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( defaultVisible ), jamonWriter);
      jamonWriter.write(",\n            destroyOnClose: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( destroyOnClose ), jamonWriter);
      jamonWriter.write(",\n            focusFooterButton: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( focusFooterButton ), jamonWriter);
      jamonWriter.write(",\n            backdrop: '");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( backdrop ), jamonWriter);
      jamonWriter.write("',\n            primaryActionOnEnterKey: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( primaryActionOnEnterKey ), jamonWriter);
      jamonWriter.write("\n        };\n        $modal.ModalDialogBase(options);\n    });\n});\n</script>\n");
    }
    jamonWriter.write("\n\n");
    // The end unit runs after the template wrapper is closed or the script is written, so its
    // output is never inside the template.
    __jamon_innerUnit__end(jamonWriter);
    jamonWriter.write("\n\n");
  }
  
  /**
   * A Cancel-labelled dismiss button styled as a link; no unit here calls it, so an overriding
   * footer must.
   */
  protected void __jamon_innerUnit__cancelButton(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__dismissButton(jamonWriter, I18n.t("label.cancel"), "btn-link");
    jamonWriter.write("\n");
  }
  
  /**
   * Default footer: a single close button using the default clazz "btn-primary".
   */
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    __jamon_innerUnit__closeButton(jamonWriter, __jamon__get_Method_Opt_clazz_default());
    jamonWriter.write("\n");
  }
  
  /**
   * With label "Close", clazz "btn-primary" and destroyOnClose true this writes <button class="btn
   * dismissButton btn-primary" data-dismiss="modal">Close</button>; with destroyOnClose false the
   * data-dismiss attribute is left out.
   */
  protected void __jamon_innerUnit__dismissButton(final java.io.Writer jamonWriter, final String label, final String clazz)
    throws java.io.IOException
  {
    jamonWriter.write("<button class=\"btn dismissButton ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( clazz ), jamonWriter);
    jamonWriter.write("\" ");
     if(destroyOnClose) { 
    jamonWriter.write("data-dismiss=\"modal\"");
     } 
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( label ), jamonWriter);
    jamonWriter.write("</button>\n");
  }
  
  protected void __jamon_innerUnit__closeButton(final java.io.Writer jamonWriter, final String clazz)
    throws java.io.IOException
  {
    __jamon_innerUnit__dismissButton(jamonWriter, I18n.t("label.close"), clazz);
    jamonWriter.write("\n");
  }
  
  /**
   * Default for closeButton's optional clazz; overriding it restyles the default footer's button.
   */
  protected String __jamon__get_Method_Opt_clazz_default()
  {
    return "btn-primary";
  }
  
  protected void __jamon_innerUnit__subtitle(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  
  /**
   * Empty by default, so the h2 heading stays empty unless a subclass writes a title.
   */
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  
}
