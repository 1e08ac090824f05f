/*
 * Proxy for the health-issues modal dialog. Callers set any optional dialog arguments inherited
 * from ModalDialogBase, then call render or renderNoFlush with the required health-issues JSON.
 * That call stores the JSON in ImplData and asks the TemplateManager to build the implementation,
 * which receives the same ImplData. The implementation writes the markup, and then the proxy is
 * reset. makeRenderer and makeParentRenderer capture the JSON so the same rendering can run later,
 * or as the child of an enclosing dialog renderer.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature="89999CA4561DDF8A85B966E5EA46C6B7",
  inheritanceDepth=1,
  requiredArguments=
  {
    @org.jamon.annotations.Argument(name="healthIssuesJSON", type="String")
  },
  optionalArguments=
  {
    @org.jamon.annotations.Argument(name="primaryActionOnEnterKey", type="boolean"),
    @org.jamon.annotations.Argument(name="backdrop", type="String"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"),
    @org.jamon.annotations.Argument(name="templateId", type="String"),
    @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"),
    @org.jamon.annotations.Argument(name="topLevelModal", type="boolean"),
    @org.jamon.annotations.Argument(name="dialogClass", type="String"),
    @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"),
    @org.jamon.annotations.Argument(name="id", type="String"),
    @org.jamon.annotations.Argument(name="showModalObservable", type="String"),
    @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"),
    @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")
  },
  methods=
  {
    @org.jamon.annotations.Method(
      name="cancelButton",
      requiredArguments=
      {
      }
    ),
    @org.jamon.annotations.Method(
      name="footer",
      requiredArguments=
      {
      }
    ),
    @org.jamon.annotations.Method(
      name="dismissButton",
      requiredArguments=
      {
        @org.jamon.annotations.Argument(name="label", type="String"),
        @org.jamon.annotations.Argument(name="clazz", type="String")
      }
    ),
    @org.jamon.annotations.Method(
      name="closeButton",
      optionalArguments=
      {
        @org.jamon.annotations.Argument(name="clazz", type="String")
      }
    ),
    @org.jamon.annotations.Method(
      name="subtitle",
      requiredArguments=
      {
      }
    ),
    @org.jamon.annotations.Method(
      name="end",
      requiredArguments=
      {
      }
    ),
    @org.jamon.annotations.Method(
      name="title",
      requiredArguments=
      {
      }
    )
  }
)
public class HealthIssuesPopup
  extends com.wellerix.server.web.common.ModalDialogBase
{
  
  public HealthIssuesPopup(final org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  // Lets a subclass supply a different template path.
  protected HealthIssuesPopup(final java.lang.String p_path)
  {
    super(p_path);
  }
  
  // Binds the proxy to this template's own path.
  public HealthIssuesPopup()
  {
    super("/com/wellerix/server/web/cmf/include/HealthIssuesPopup");
  }
  
  // Extends the base dialog's argument holder with the one required argument. The value is stored
  // as given, null included, and is read by the implementation's constructor.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    
    public void setHealthIssuesJSON(final String p_healthIssuesJSON)
    {
      m_healthIssuesJSON = p_healthIssuesJSON;
    }
    
    private String m_healthIssuesJSON;
    public String getHealthIssuesJSON()
    {
      return m_healthIssuesJSON;
    }
    
  }
  
  // Rendering takes only the writer, because all arguments travel in ImplData.
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // Makes the base create this subclass of ImplData, which the cast in getImplData below relies
  // on.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.include.HealthIssuesPopup.ImplData();
  }
  
  @Override
  public com.wellerix.server.web.cmf.include.HealthIssuesPopup.ImplData getImplData()
  {
    return (com.wellerix.server.web.cmf.include.HealthIssuesPopup.ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The class must declare a public constructor taking exactly a TemplateManager and this
      // ImplData, as HealthIssuesPopupImpl does.
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.include.HealthIssuesPopup.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged. Checked ones, such as NoSuchMethodException
      // or InvocationTargetException, are wrapped below, so the method needs no throws clause.
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.include.HealthIssuesPopupImpl(getTemplateManager(), getImplData());
  }
  
  // The JSON is captured now, but nothing is written until renderTo is called, and that path also
  // flushes the writer.
  public org.jamon.Renderer makeRenderer(final String healthIssuesJSON)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HealthIssuesPopup.this.render(jamonWriter, healthIssuesJSON);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final String healthIssuesJSON)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, healthIssuesJSON);
    // Flushing is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final String healthIssuesJSON)
    throws java.io.IOException
  {
    com.wellerix.server.web.cmf.include.HealthIssuesPopup.ImplData implData = getImplData();
    // The JSON must be stored before constructImpl, because the implementation reads it from
    // ImplData in its constructor.
    implData.setHealthIssuesJSON(healthIssuesJSON);
    
    com.wellerix.server.web.cmf.include.HealthIssuesPopup.Intf instance = (com.wellerix.server.web.cmf.include.HealthIssuesPopup.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reset runs only when rendering finishes normally; an IOException from the writer skips it.
    reset();
  }
  
  // Used for embedding in an enclosing dialog renderer. renderChild writes the popup without
  // flushing and leaves flushing to the caller.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final String healthIssuesJSON)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HealthIssuesPopup.this.renderNoFlush(jamonWriter, healthIssuesJSON);
      }
    };
  }
  
}
