/*
 * Jamon template proxy for a dialog that extends the ModalDialogBase template one level deep. It
 * adds forValidation and forHealthTest to the base's optional arguments, alongside the title,
 * footer and button methods listed in the annotation. Callers chain setters, then render.
 * renderNoFlush has the TemplateManager build an implementation from the shared data and resets
 * afterwards. makeParentRenderer exposes the same rendering as a ModalDialogBase.ParentRenderer.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "E77DF82801F4B9D39503F3BEABFEA9F9",
inheritanceDepth = 1,
optionalArguments =
{
 @Argument(name = "primaryActionOnEnterKey", type = "boolean"),
 @Argument(name = "backdrop", type = "String"),
 @Argument(name = "bodyClass", type = "String"),
 @Argument(name = "defaultVisible", type = "boolean"),
 @Argument(name = "templateId", type = "String"),
 @Argument(name = "focusFooterButton", type = "boolean"),
 @Argument(name = "topLevelModal", type = "boolean"),
 @Argument(name = "dialogClass", type = "String"),
 @Argument(name = "showCloseButton", type = "boolean"),
 @Argument(name = "id", type = "String"),
 @Argument(name = "showModalObservable", type = "String"),
 @Argument(name = "destroyOnClose", type = "boolean"),
 @Argument(name = "addTabIndex", type = "boolean"),
 @Argument(name = "forValidation", type = "boolean"),
 @Argument(name = "forHealthTest", type = "boolean")
},
methods =
{
 @Method(name = "cancelButton"),
 @Method(name = "footer"),
 @Method(name = "dismissButton",
 requiredArguments =
 {
  @Argument(name = "label", type = "String"),
  @Argument(name = "clazz", type = "String")
 }),
 @Method(name = "closeButton",
 optionalArguments =
 {
  @Argument(name = "clazz", type = "String")
 }),
 @Method(name = "subtitle"),
 @Method(name = "end"),
 @Method(name = "title")
})
public class SuppressDialog
  extends ModalDialogBase
{

  // Extends the base data so the inherited dialog arguments and the two added flags share one
  // object. Each flag's __IsNotDefault companion turns true only through its setter, which is how
  // an explicit false is told apart from an unset value.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
    private boolean m_forValidation;
    private boolean m_forValidation__IsNotDefault;
    public void setForValidation(final boolean p_forValidation)
    {
      m_forValidation = p_forValidation;
      m_forValidation__IsNotDefault = true;
    }
    public boolean getForValidation()
    {
      return m_forValidation;
    }
    public boolean getForValidation__IsNotDefault()
    {
      return m_forValidation__IsNotDefault;
    }
    
    private boolean m_forHealthTest;
    private boolean m_forHealthTest__IsNotDefault;
    public void setForHealthTest(final boolean p_forHealthTest)
    {
      m_forHealthTest = p_forHealthTest;
      m_forHealthTest__IsNotDefault = true;
    }
    public boolean getForHealthTest()
    {
      return m_forHealthTest;
    }
    public boolean getForHealthTest__IsNotDefault()
    {
      return m_forHealthTest__IsNotDefault;
    }
    
  }
  public interface Intf
    extends ModalDialogBase.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws java.io.IOException
    ;

  }
  // Overriding the factory makes the base store this subclass, so the cast in getImplData holds
  // and the inherited setters write into the same object.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  protected boolean forValidation;
  // Writes into the shared data and returns this so calls chain, for example new
  // SuppressDialog(manager).setForValidation(true).render(w).
  public final SuppressDialog setForValidation(final boolean p_forValidation)
  {
    getImplData().setForValidation(p_forValidation);
    return this;
  }
  
  protected boolean forHealthTest;
  public final SuppressDialog setForHealthTest(final boolean p_forHealthTest)
  {
    getImplData().setForHealthTest(p_forHealthTest);
    return this;
  }
  
  // Reflective construction through a (TemplateManager, ImplData) constructor lets the
  // TemplateManager supply the implementation class. Unchecked exceptions pass through, and
  // checked ones are wrapped in RuntimeException.
  @Override public org.jamon.AbstractTemplateImpl constructImpl(final Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    
  }
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SuppressDialogImpl(getTemplateManager(), getImplData());
  }
  
  public SuppressDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Protected, so only subclasses can pass a template path other than this template's own.
  protected SuppressDialog(String p_path)
  {
    super(p_path);
  }
  
  public SuppressDialog()
  {
    super("/com/wellerix/server/web/cmf/include/SuppressDialog");
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws java.io.IOException
      {
        SuppressDialog.this.render(jamonWriter);
      }
    };
  }
  
  public void render(final Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter)
    throws java.io.IOException
  {
    // The cast to Intf relies on the TemplateManager returning an implementation of this
    // template's interface, such as the SuppressDialogImpl that constructImpl() creates.
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resetting after writing keeps flags set for this render, such as forValidation, from
    // carrying into a later one.
    reset();
  }
  
  // Returns a renderer whose renderChild writes this dialog without flushing, so the output lands
  // in whatever writer the caller of renderChild passes.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final Writer jamonWriter)
        throws java.io.IOException
      {
        SuppressDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
  
}
