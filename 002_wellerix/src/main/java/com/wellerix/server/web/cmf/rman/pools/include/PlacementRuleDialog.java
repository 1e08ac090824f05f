/*
 * Serves as the handle callers use to render the placement-rule dialog. A caller builds it with a
 * TemplateManager or with the fixed template path, may set dialog arguments on its ImplData, and
 * then calls render or renderNoFlush. Rendering asks the TemplateManager for an implementation
 * bound to this proxy's ImplData, casts it to Intf, has it write to the Writer, and then calls
 * reset. Every argument comes from ModalDialogBase, so ImplData and Intf only narrow the inherited
 * types.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.server.web.common.ModalDialogBase;

import org.jamon.annotations.Template;

@Template(optionalArguments = { @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"), @org.jamon.annotations.Argument(name = "backdrop", type = "String"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"), @org.jamon.annotations.Argument(name = "templateId", type = "String"), @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"), @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"), @org.jamon.annotations.Argument(name = "dialogClass", type = "String"), @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"), @org.jamon.annotations.Argument(name = "id", type = "String"), @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"), @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"), @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean") }, methods = { @org.jamon.annotations.Method(name = "cancelButton"), @org.jamon.annotations.Method(name = "footer"), @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = { @org.jamon.annotations.Argument(name = "label", type = "String"), @org.jamon.annotations.Argument(name = "clazz", type = "String") }), @org.jamon.annotations.Method(name = "closeButton", optionalArguments = { @org.jamon.annotations.Argument(name = "clazz", type = "String") }), @org.jamon.annotations.Method(name = "subtitle"), @org.jamon.annotations.Method(name = "end"), @org.jamon.annotations.Method(name = "title") }, signature = "ED3F1DEE91B58A7FE42FAF8E2C72F802", inheritanceDepth = 1)
public class PlacementRuleDialog
  extends ModalDialogBase
{
  
  // Adds no fields. Every argument it carries is inherited from ModalDialogBase.ImplData, and
  // PlacementRuleDialogImpl gives five of them dialog-specific defaults.
  static public class ImplData
    extends ModalDialogBase.ImplData
  { }
  
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
  // Supplies the ImplData subtype, which the cast in getImplData below relies on.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  
  @Override public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  
  public PlacementRuleDialog(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected PlacementRuleDialog(String p_path) { super(p_path); }
  
  
  // Binds the proxy to this template's fixed path, so no TemplateManager has to be passed in.
  public PlacementRuleDialog() {
    super("/com/wellerix/server/web/cmf/rman/pools/include/PlacementRuleDialog");
  }
  
  // Builds an implementation of the given class through its public (TemplateManager, ImplData)
  // constructor. Unchecked exceptions pass through unchanged, while checked reflection failures,
  // such as a class lacking that constructor, are wrapped in RuntimeException.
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
      new PlacementRuleDialogImpl(getTemplateManager(), getImplData());
  }
  
  // Each renderTo call on the returned renderer goes through render, so it both writes and
  // flushes.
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
  
  
  // The flush happens only after renderNoFlush returns normally; an IOException from rendering
  // skips it.
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The cast to Intf relies on the manager returning an implementation of this template, such as
    // the PlacementRuleDialogImpl that constructImpl() builds.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when the implementation finished writing, because there is no try/finally; an
    // IOException skips reset.
    reset();
  }
  
   public ParentRenderer makeParentRenderer() {
    return
      new ParentRenderer() {
        // Lets this dialog be rendered as the child of an enclosing template. The child output
        // goes through renderNoFlush, so nothing is flushed here.
        @Override protected void renderChild(final java.io.Writer jamonWriter)
          throws java.io.IOException {
          PlacementRuleDialog.this.renderNoFlush(jamonWriter);
        }
      };
  }
  
}
