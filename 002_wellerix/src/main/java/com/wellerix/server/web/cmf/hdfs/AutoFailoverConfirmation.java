/*
 * Renders a modal confirmation dialog for turning automatic failover on or off for one nameservice
 * of a service. The three required arguments are the service, the nameservice name and the
 * enableAutoFailover flag. They travel through render, makeRenderer or makeParentRenderer into
 * renderNoFlush, which writes them into the ImplData, has the template manager build an
 * implementation from it, renders it and then calls reset. Dialog options such as id,
 * defaultVisible and dialogClass are optional arguments held by the ModalDialogBase ImplData,
 * which this ImplData extends.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

/**
 * Besides the arguments, the annotation lists the dialog's overridable methods. closeButton takes
 * an optional clazz, and dismissButton requires both a label and a clazz.
 */
@org.jamon.annotations.Template(
  signature="FA182C8EE4F6854EB361A0FB3FB61BFB",
  inheritanceDepth=1,
  requiredArguments={
      @org.jamon.annotations.Argument(name = "service", type = "DbService"), 
      @org.jamon.annotations.Argument(name = "nameserviceName", type = "String"), 
      @org.jamon.annotations.Argument(name = "enableAutoFailover", type = "boolean")
  },
  optionalArguments={
      @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
      @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
      @org.jamon.annotations.Argument(name = "id", type = "String"),
      @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
      @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
      @org.jamon.annotations.Argument(name = "dialogClass", type = "String")
  },
  methods={
      @org.jamon.annotations.Method(name = "footer"),
      @org.jamon.annotations.Method(name = "title"),
      @org.jamon.annotations.Method(name = "cancelButton"),
      @org.jamon.annotations.Method(name = "closeButton", optionalArguments = {
          @org.jamon.annotations.Argument(name = "clazz", type = "String")
      }),
      @org.jamon.annotations.Method(name = "end"),
      @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = {
          @org.jamon.annotations.Argument(name = "label", type = "String"),
          @org.jamon.annotations.Argument(name = "clazz", type = "String")
      })
  }
)
public class AutoFailoverConfirmation
  extends ModalDialogBase
{
  
  
  public AutoFailoverConfirmation(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected AutoFailoverConfirmation(String p_path)
  {
    super(p_path);
  }
  
  public AutoFailoverConfirmation()
  {
    super("/com/wellerix/server/web/cmf/hdfs/AutoFailoverConfirmation");
  }
  
  // Carries the three required arguments from renderNoFlush to the implementation's constructor.
  // The boolean defaults to false, which selects the disable variant if it is never set.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
    
    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }
    
    public void setNameserviceName(String p_nameserviceName)
    {
      m_nameserviceName = p_nameserviceName;
    }
    private String m_nameserviceName;
    public String getNameserviceName()
    {
      return m_nameserviceName;
    }
    
    public void setEnableAutoFailover(boolean p_enableAutoFailover)
    {
      m_enableAutoFailover = p_enableAutoFailover;
    }
    private boolean m_enableAutoFailover;
    public boolean getEnableAutoFailover()
    {
      return m_enableAutoFailover;
    }
    
  }
  
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final Writer jamonWriter) throws IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new AutoFailoverConfirmation.ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Needs a public constructor taking exactly (TemplateManager,
      // AutoFailoverConfirmation.ImplData). Checked reflection failures, including exceptions
      // thrown inside that constructor, are wrapped in RuntimeException, and runtime exceptions
      // from the lookup propagate unchanged.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, AutoFailoverConfirmation.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AutoFailoverConfirmationImpl(getTemplateManager(), getImplData());
  }
  
  // The renderer keeps the three values and passes them to render on each use, so every use sets
  // the ImplData afresh and flushes.
  public org.jamon.Renderer makeRenderer(final DbService service, final String nameserviceName, final boolean enableAutoFailover)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        AutoFailoverConfirmation.this.render(jamonWriter, service, nameserviceName, enableAutoFailover);
      }
    };
  }

  
  public void render(final Writer jamonWriter, final DbService service, final String nameserviceName, final boolean enableAutoFailover) throws IOException
  {
    renderNoFlush(jamonWriter,service,nameserviceName,enableAutoFailover);
    jamonWriter.flush();
  }

  
  public void renderNoFlush(final Writer jamonWriter, final DbService service, final String nameserviceName, final boolean enableAutoFailover) throws IOException
  {
    // All three must be set before constructImpl because the implementation reads them once into
    // final fields; a value set after construction would not show in this dialog.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setNameserviceName(nameserviceName);
    implData.setEnableAutoFailover(enableAutoFailover);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped when rendering throws, since the exception leaves this method before this line.
    reset();
  }
  
  public ParentRenderer makeParentRenderer(final DbService service, final String nameserviceName, final boolean enableAutoFailover)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        // Renders without a flush so the enclosing template controls when output is flushed.
        AutoFailoverConfirmation.this.renderNoFlush(jamonWriter, service, nameserviceName, enableAutoFailover);
      }
    };
  }
  
}
