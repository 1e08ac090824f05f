/*
 * Proxy for the HDFS encryption wizard page template, which extends WizardBase. Callers pass three
 * required arguments: the cluster, the dependent KMS service and the JavaScript options.
 * renderNoFlush stores them in ImplData, has the template manager build HdfsEncryptionWizardImpl
 * over that same data, renders it and then calls reset(). makeRenderer and makeParentRenderer
 * capture the three arguments in closures, so rendering can run later against whatever writer is
 * supplied. The annotation describes the template to the Jamon runtime, including optional
 * arguments and overridable methods.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs.encryption;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;

/**
 * The three requiredArguments match the three fields of ImplData below; the optional arguments and
 * methods listed here have no setters or bodies in this class.
 */
@org.jamon.annotations.Template(
 signature="B6646F4D1833DF80FC8DB654DD9F272A",
 requiredArguments = {
  @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
  @org.jamon.annotations.Argument(name="dependentKMS", type="DbService"),
  @org.jamon.annotations.Argument(name="jsOptions", type="HdfsEncryptionWizardOptions")
},
  optionalArguments = {
  @org.jamon.annotations.Argument(name="pageId", type="String"),
  @org.jamon.annotations.Argument(name="pageClass", type="String"),
  @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
  @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
  @org.jamon.annotations.Argument(name="showSideBar", type="boolean"),
  @org.jamon.annotations.Argument(name="showFooter", type="boolean"),
  @org.jamon.annotations.Argument(name="bodyClass", type="String"),
  @org.jamon.annotations.Argument(name="selectedAppTab", type="String")
},
methods = {
  @org.jamon.annotations.Method( name="bodyclass"),
  @org.jamon.annotations.Method( name="renderWizardFooter"),
  @org.jamon.annotations.Method( name="renderTitleBar"),
  @org.jamon.annotations.Method( name="pageclass"),
  @org.jamon.annotations.Method( name="renderWizardTitleBar", requiredArguments={
   @org.jamon.annotations.Argument(name="title", type="String")
  }),
  @org.jamon.annotations.Method( name="title"),
  @org.jamon.annotations.Method( name="wizardHelpBoilerplate"),
  @org.jamon.annotations.Method( name="renderKOStep", requiredArguments={
   @org.jamon.annotations.Argument(name="id", type="String"),
   @org.jamon.annotations.Argument(name="componentName", type="String")
  })
},
 inheritanceDepth=3)
public class HdfsEncryptionWizard
  extends com.wellerix.server.web.cmf.WizardBase
{
    public HdfsEncryptionWizard(org.jamon.TemplateManager p_manager) {
      super(p_manager);
    }
    
    protected HdfsEncryptionWizard(String p_path)
    {
      super(p_path);
    }
    
    public HdfsEncryptionWizard()
    {
      super("/com/wellerix/server/web/cmf/wizard/service/hdfs/encryption/HdfsEncryptionWizard");
    }
    
    // Holds the required arguments from the moment renderNoFlush sets them until the
    // implementation reads them; the setters do no checks, so a null passes straight through to
    // the template.
    public static class ImplData
      extends com.wellerix.server.web.cmf.WizardBase.ImplData
    {
      private DbCluster m_cluster;
      public void setCluster(DbCluster cluster)
      {
        m_cluster = cluster;
      }
      public DbCluster getCluster()
      {
        return m_cluster;
      }
      private DbService m_dependentKMS;
      public void setDependentKMS(DbService dependentKMS)
      {
        m_dependentKMS = dependentKMS;
      }
      public DbService getDependentKMS()
      {
        return m_dependentKMS;
      }
      private HdfsEncryptionWizardOptions m_jsOptions;
      public void setJsOptions(HdfsEncryptionWizardOptions jsOptions)
      {
        m_jsOptions = jsOptions;
      }
      public HdfsEncryptionWizardOptions getJsOptions()
      {
        return m_jsOptions;
      }
    }
    
    public interface Intf
      extends com.wellerix.server.web.cmf.WizardBase.Intf
    {
      public void renderNoFlush(final java.io.Writer jamonWriter)
            throws java.io.IOException;
    }
    
    // Returning this subclass's ImplData lets the cast in getImplData succeed and gives the three
    // setters a place to store values.
    @Override
    protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
    {
      return new ImplData();
    }
    
    @Override
    public ImplData getImplData()
    {
      return (ImplData) super.getImplData();
    }
    
    // Checked exceptions from reflection are wrapped in RuntimeException, and runtime exceptions
    // are rethrown as they are.
    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
    {
      try
      {
        return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
      }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new RuntimeException(e); }
    }
    
    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl()
    {
      return new HdfsEncryptionWizardImpl(getTemplateManager(), getImplData());
    }
    
    // The returned renderer calls render with the captured values, so the writer is flushed when
    // it finishes.
    public org.jamon.Renderer makeRenderer(final DbCluster cluster, final DbService dependentKMS, final HdfsEncryptionWizardOptions jsOptions)
    {
      return new org.jamon.AbstractRenderer() {
        public void renderTo(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          HdfsEncryptionWizard.this.render(jamonWriter, cluster, dependentKMS, jsOptions);
        }
      };
    }
    
    public void render(final java.io.Writer jamonWriter, final DbCluster cluster, final DbService dependentKMS, final HdfsEncryptionWizardOptions jsOptions)
      throws java.io.IOException
    {
      
      renderNoFlush(jamonWriter, cluster, dependentKMS, jsOptions);
      jamonWriter.flush();
    }
    
    public void renderNoFlush(final java.io.Writer jamonWriter, final DbCluster cluster, final DbService dependentKMS, final HdfsEncryptionWizardOptions jsOptions)
      throws java.io.IOException
    {
      // All three arguments must be set before constructImpl(this), because the implementation is
      // built from this same ImplData object.
      ImplData implData = getImplData();
      implData.setCluster( cluster);
      implData.setDependentKMS( dependentKMS);
      implData.setJsOptions( jsOptions);
      // The cast holds only if the class the manager builds implements this Intf.
      Intf instance = (Intf) getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter);
      
      // reset() runs after rendering, so the implementation has already read the arguments.
      reset();
    }
    
    // The child is rendered with renderNoFlush, so the enclosing template controls flushing.
    public ParentRenderer makeParentRenderer(final DbCluster cluster, final DbService dependentKMS, final HdfsEncryptionWizardOptions jsOptions)
    {
      return new ParentRenderer() {
        protected void renderChild(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          HdfsEncryptionWizard.this.renderNoFlush(jamonWriter, cluster, dependentKMS, jsOptions);
        }
      };
    }
    
}
