/*
 * Serves as the handle callers use to render the dialog that reorders placement rules. A caller
 * builds it from a TemplateManager or from the fixed template path, may set dialog arguments on
 * its ImplData, and then renders. Rendering gets an implementation from the TemplateManager for
 * this proxy, casts it to Intf, lets it write to the Writer, and finally calls reset. All
 * arguments are inherited from ModalDialogBase, so the nested ImplData and Intf only narrow the
 * inherited types.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.server.web.common.ModalDialogBase;

import org.jamon.annotations.Template;

@Template(optionalArguments = { @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"), @org.jamon.annotations.Argument(name = "backdrop", type = "String"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"), @org.jamon.annotations.Argument(name = "templateId", type = "String"), @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"), @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"), @org.jamon.annotations.Argument(name = "dialogClass", type = "String"), @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"), @org.jamon.annotations.Argument(name = "id", type = "String"), @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"), @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"), @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean") }, methods = { @org.jamon.annotations.Method(name = "cancelButton"), @org.jamon.annotations.Method(name = "footer"), @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = { @org.jamon.annotations.Argument(name = "label", type = "String"), @org.jamon.annotations.Argument(name = "clazz", type = "String") }), @org.jamon.annotations.Method(name = "closeButton", optionalArguments = { @org.jamon.annotations.Argument(name = "clazz", type = "String") }), @org.jamon.annotations.Method(name = "subtitle"), @org.jamon.annotations.Method(name = "end"), @org.jamon.annotations.Method(name = "title") }, signature = "ED3F1DEE91B58A7FE42FAF8E2C72F802", inheritanceDepth = 1)
public class PlacementRuleReorderDialog
  extends ModalDialogBase
{
  
  // Declares nothing of its own. The arguments are those of ModalDialogBase.ImplData, and
  // PlacementRuleReorderDialogImpl gives five of them reorder-specific defaults.
  static public class ImplData
    extends ModalDialogBase.ImplData
  { }
  
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
  // Returning this subtype is what keeps the cast in getImplData from failing.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  
  @Override public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  
  public PlacementRuleReorderDialog(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected PlacementRuleReorderDialog(String p_path) { super(p_path); }
  
  
  // Uses this template's fixed path in place of a TemplateManager.
  public PlacementRuleReorderDialog() {
    super("/com/wellerix/server/web/cmf/rman/pools/include/PlacementRuleReorderDialog");
  }
  
  // Reflectively calls the public constructor taking (TemplateManager, ImplData).
  // RuntimeExceptions are rethrown unchanged; checked failures, for instance a missing constructor
  // or one that throws, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return
        p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) { 
      throw e;
    } catch (Exception e) {
      throw new RuntimeException( e);
    }
  }
  
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return
      new PlacementRuleReorderDialogImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer calls render on every renderTo, so each use writes and flushes.
  public org.jamon.Renderer makeRenderer() {
    return
      new org.jamon.AbstractRenderer() {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          render(jamonWriter);
        }
      };
  }
  
  
  // The writer is flushed only when renderNoFlush returns without throwing.
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The cast to Intf assumes the manager yields an implementation of this template, like the
    // PlacementRuleReorderDialogImpl from constructImpl().
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // With no try/finally, reset runs only after a successful write; an IOException skips it.
    reset();
  }
  
   public ParentRenderer makeParentRenderer() {
    return
      new ParentRenderer() {
        // Renders this dialog as a child of an enclosing template by way of renderNoFlush, so this
        // path does no flushing.
        @Override protected void renderChild(final java.io.Writer jamonWriter)
          throws java.io.IOException {
          PlacementRuleReorderDialog.this.renderNoFlush(jamonWriter);
        }
      };
  }
  
}
