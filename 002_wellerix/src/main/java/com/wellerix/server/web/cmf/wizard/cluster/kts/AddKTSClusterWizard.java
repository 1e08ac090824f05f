/*
 * Serves as the typed entry point for rendering the add-KTS-cluster wizard page. Callers pass the
 * four required values to render, makeRenderer or makeParentRenderer: the options object, the
 * node-limit flag, the usage count and the node limit. renderNoFlush stores them in the nested
 * ImplData, asks the template manager to build the implementation for this proxy, renders through
 * the Intf interface and then calls reset. The setters must run before the implementation is
 * built, because AddKTSClusterWizardImpl copies the values in its constructor. The annotation
 * records the required, optional and method signatures declared for the template, including the
 * optional arguments taken from the wizard base.
 */
package com.wellerix.server.web.cmf.wizard.cluster.kts;

import com.wellerix.server.web.cmf.WizardBase;

@org.jamon.annotations.Template(inheritanceDepth = 3,
    signature = "9193946813A3E35C9DD8F6A943304DF9",
    requiredArguments = { 
    @org.jamon.annotations.Argument(name = "jsOptions", type = "AddKTSClusterWizardOptions"), 
    @org.jamon.annotations.Argument(name = "checkC6NodeLimit", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "allC6Usage", type = "int"), 
    @org.jamon.annotations.Argument(name = "c6NodeLimit", type = "int")},

    optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"), 
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"), 
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "showSideBar", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "showFooter", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), 
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String") 
  },

    methods = {
    @org.jamon.annotations.Method(name = "bodyclass"), 
    @org.jamon.annotations.Method(name = "renderWizardFooter"), 
    @org.jamon.annotations.Method(name = "renderTitleBar"), 
    @org.jamon.annotations.Method(name = "pageclass"), 
    @org.jamon.annotations.Method(name = "renderWizardTitleBar", requiredArguments = { 
      @org.jamon.annotations.Argument(name = "title", type = "String") 
      }), 
    @org.jamon.annotations.Method(name = "title"), 
    @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"), 
    @org.jamon.annotations.Method(name = "renderKOStep", requiredArguments = { 
      @org.jamon.annotations.Argument(name = "id", type = "String"), 
      @org.jamon.annotations.Argument(name = "componentName", type = "String") 
      })
  })
public class AddKTSClusterWizard extends com.wellerix.server.web.cmf.WizardBase
{
  // Holds the four required arguments between the proxy's renderNoFlush and the implementation
  // constructor. Until they are set, the int fields read as 0, the boolean as false and the
  // options as null.
  public static class ImplData extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    public void setJsOptions(final AddKTSClusterWizardOptions p_jsOptions)
    {
      m_jsOptions = p_jsOptions;
    }
    private AddKTSClusterWizardOptions m_jsOptions;
    public AddKTSClusterWizardOptions getJsOptions()
    {
      return m_jsOptions;
    }
    
    public void setCheckC6NodeLimit(final boolean p_checkC6NodeLimit)
    {
      m_checkC6NodeLimit = p_checkC6NodeLimit;
    }
    private boolean m_checkC6NodeLimit;
    public boolean getCheckC6NodeLimit()
    {
      return m_checkC6NodeLimit;
    }
    
    public void setAllC6Usage(final int p_allC6Usage)
    {
      m_allC6Usage = p_allC6Usage;
    }
    private int m_allC6Usage;
    public int getAllC6Usage()
    {
      return m_allC6Usage;
    }
    
    public void setC6NodeLimit(final int p_c6NodeLimit)
    {
      m_c6NodeLimit = p_c6NodeLimit;
    }
    private int m_c6NodeLimit;
    public int getC6NodeLimit()
    {
      return m_c6NodeLimit;
    }
    
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Overrides the factory the base proxy uses, so that its data object is this subclass; the cast
  // in getImplData depends on that.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new AddKTSClusterWizard.ImplData();
  }
  
  @Override
  public AddKTSClusterWizard.ImplData getImplData()
  {
    return (AddKTSClusterWizard.ImplData) super.getImplData();
  }
  
  
  public AddKTSClusterWizard(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected AddKTSClusterWizard(String p_path)
  {
    super(p_path);
  }
  
  // Uses the path-taking constructor with this template's own path.
  public AddKTSClusterWizard()
  {
    super("/com/wellerix/server/web/cmf/wizard/cluster/kts/AddKTSClusterWizard");
  }
  
  // Looks up a public constructor taking (TemplateManager, ImplData) on the given class and calls
  // it with this proxy's manager and data. Runtime exceptions pass through unchanged, while
  // checked reflection failures, such as a missing constructor, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, AddKTSClusterWizard.ImplData.class})
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the default implementation directly, with no reflective lookup.
    return new AddKTSClusterWizardImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments and defers rendering until renderTo is called, so the options object
  // must still be usable at that later point.
  public org.jamon.Renderer makeRenderer(final AddKTSClusterWizardOptions p_jsOptions, final boolean p_checkC6NodeLimit, final int p_allC6Usage, final int p_c6NodeLimit)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddKTSClusterWizard.this.render(jamonWriter, p_jsOptions, p_checkC6NodeLimit, p_allC6Usage, p_c6NodeLimit);
      }
    };
  }
  
  // Same as renderNoFlush, but the writer is flushed once rendering completes.
  public void render(final java.io.Writer jamonWriter, final AddKTSClusterWizardOptions p_jsOptions, final boolean p_checkC6NodeLimit, final int p_allC6Usage, final int p_c6NodeLimit)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_jsOptions, p_checkC6NodeLimit, p_allC6Usage, p_c6NodeLimit);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final AddKTSClusterWizardOptions p_jsOptions, final boolean p_checkC6NodeLimit, final int p_allC6Usage, final int p_c6NodeLimit)
    throws java.io.IOException
  {
    AddKTSClusterWizard.ImplData implData = getImplData();
    implData.setJsOptions(p_jsOptions);
    implData.setCheckC6NodeLimit(p_checkC6NodeLimit);
    implData.setAllC6Usage(p_allC6Usage);
    implData.setC6NodeLimit(p_c6NodeLimit);
    // The ImplData fields must be set before this call, since the implementation copies them in
    // its constructor; values set afterwards would not be seen.
    AddKTSClusterWizard.Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after rendering returns normally.
    reset();
  }
  
  // Unlike makeRenderer, renderChild uses renderNoFlush and leaves flushing to whoever drives the
  // parent renderer.
  public WizardBase.ParentRenderer makeParentRenderer(final AddKTSClusterWizardOptions p_jsOptions, final boolean p_checkC6NodeLimit, final int p_allC6Usage, final int p_c6NodeLimit)
  {
    return new WizardBase.ParentRenderer()
    {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddKTSClusterWizard.this.renderNoFlush(jamonWriter, p_jsOptions, p_checkC6NodeLimit, p_allC6Usage, p_c6NodeLimit);
      }
    };
  }
  
}
