/*
 * Drives rendering of a modal dialog listing snapshots, built on ModalDialogBase. It takes no
 * required arguments: the optional useModel and title, along with the base dialog options, are set
 * fluently on ImplData before render, renderNoFlush or a renderer factory is called. renderNoFlush
 * has the TemplateManager build an AllSnapshotsDialogImpl, which fills in defaults for anything
 * left unset and reads the values. It then writes through that instance and calls reset().
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.ModalDialogBase;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;

/**
 * No required arguments; useModel and title are this template's own optional arguments, the rest
 * are inherited from the dialog base.
 */
@org.jamon.annotations.Template(signature="7BFF48AC732441DF97089DD96E094019", requiredArguments = {}, optionalArguments = {@org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"), @org.jamon.annotations.Argument(name = "backdrop", type = "String"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"), @org.jamon.annotations.Argument(name = "templateId", type = "String"), @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"), @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"), @org.jamon.annotations.Argument(name = "dialogClass", type = "String"), @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"), @org.jamon.annotations.Argument(name = "id", type = "String"), @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"), @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"), @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean"), @org.jamon.annotations.Argument(name = "useModel", type = "boolean"), @org.jamon.annotations.Argument(name = "title", type = "String")}, methods={@org.jamon.annotations.Method(name="cancelButton", requiredArguments={}), @org.jamon.annotations.Method(name="footer", requiredArguments={}), @org.jamon.annotations.Method(name="dismissButton", requiredArguments={@org.jamon.annotations.Argument(name="label", type="String"), @org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="closeButton", requiredArguments={}, optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="subtitle", requiredArguments={}), @org.jamon.annotations.Method(name="end", requiredArguments={}), @org.jamon.annotations.Method(name="title", requiredArguments={})}, inheritanceDepth=1)
public class AllSnapshotsDialog
  extends ModalDialogBase
{
  
  public AllSnapshotsDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Takes a template path so a subclass can point the proxy at its own template.
  protected AllSnapshotsDialog(String p_path)
  {
    super(p_path);
  }
  
  public AllSnapshotsDialog()
  {
    super("/com/wellerix/server/web/cmf/include/AllSnapshotsDialog");
  }
  
  protected boolean useModel;
  
  protected String title;

  // Each optional value is paired with an __IsNotDefault flag that its setter raises, so the Impl
  // can tell an explicit false or null from an unset value and apply a default only in the latter
  // case.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
    
    private boolean m_useModel;
    private boolean m_useModel__IsNotDefault;
    public void setUseModel(boolean useModel)
    {
      m_useModel = useModel;
      m_useModel__IsNotDefault = true;
    }
    public boolean getUseModel()
    {
      return m_useModel;
    }
    public boolean getUseModel__IsNotDefault()
    {
      return m_useModel__IsNotDefault;
    }
    
    private String m_title;
    private boolean m_title__IsNotDefault;
    /**
     * Example: setTitle(null) still raises the flag, so the localized default is skipped and the
     * null is kept.
     */
    public void setTitle(String title)
    {
      m_title = title;
      m_title__IsNotDefault = true;
    }
    public String getTitle()
    {
      return m_title;
    }
    public boolean getTitle__IsNotDefault()
    {
      return m_title__IsNotDefault;
    }
    
  }
  
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns this for chaining, e.g. new
  // AllSnapshotsDialog(manager).setUseModel(true).render(writer); settings must come before the
  // render call that consumes them.
  public final AllSnapshotsDialog setUseModel(boolean p_useModel)
  {
    getImplData().setUseModel(p_useModel);
    return this;
  }
  
  public final AllSnapshotsDialog setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }
  
  @SuppressWarnings("unchecked")
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up a public constructor taking (TemplateManager, AllSnapshotsDialog.ImplData), so
      // any Impl class passed in must declare exactly that signature.
      return p_class
        .getConstructor(org.jamon.TemplateManager.class,
                        ImplData.class)
        .newInstance(getTemplateManager(),
                     getImplData());
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged; checked reflection failures, such as a missing
      // constructor or one that throws, are wrapped below.
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    // Builds the Impl directly, without reflection.
    return new AllSnapshotsDialogImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    // Each renderTo call goes through render, so the writer is flushed afterwards.
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AllSnapshotsDialog.this.render(jamonWriter);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Optional values must already be in ImplData here, since the Impl applies defaults and copies
    // them while being constructed.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public ParentRenderer makeParentRenderer()
  {
    // For nesting in another template: renderChild writes without flushing, leaving the flush to
    // the outer render.
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AllSnapshotsDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
  
}
