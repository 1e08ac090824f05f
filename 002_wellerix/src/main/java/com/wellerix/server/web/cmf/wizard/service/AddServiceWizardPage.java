/*
 * Jamon template proxy for the add-service wizard page, built on WizardBase. Callers may set the
 * optional title, then render with a cluster, a return URL and the wizard options. renderNoFlush
 * stores those three arguments in ImplData, has the template manager build the implementation from
 * it, renders into the writer and then calls reset. render does the same and also flushes;
 * makeRenderer and makeParentRenderer capture the arguments and render later.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares the template's three required arguments, its optional arguments and the methods it
 * exposes.
 */
@Template(
    signature = "BB22E95F70F9E85689362FD2960DC8D6",
    inheritanceDepth = 3,
    requiredArguments = {
        @Argument(name="cluster", type="DbCluster"),
        @Argument(name="returnUrl", type="String"),
        @Argument(name="wizardOptions", type="AddServiceWizardOptions")
    },
    optionalArguments = {
        @Argument(name="pageId", type="String"),
        @Argument(name="pageClass", type="String"),
        @Argument(name="loggedIn", type="boolean"),
        @Argument(name="allowNoLicense", type="boolean"),
        @Argument(name="showSideBar", type="boolean"),
        @Argument(name="showFooter", type="boolean"),
        @Argument(name="bodyClass", type="String"),
        @Argument(name="selectedAppTab", type="String"),
        @Argument(name="title", type="String")
    },
    methods = {
        @Method(name="bodyclass"),
        @Method(name="renderWizardFooter"),
        @Method(name="renderTitleBar"),
        @Method(name="pageclass"),
        @Method(name="renderWizardTitleBar", requiredArguments = @Argument(name="title", type="String")),
        @Method(name="title"),
        @Method(name="wizardHelpBoilerplate"),
        @Method(name="renderKOStep", requiredArguments = {
            @Argument(name="id", type="String"),
            @Argument(name="componentName", type="String")
        })
    }
)
/**
 * Add service wizard.
 */
public class AddServiceWizardPage extends WizardBase {
  
  protected String title;
    // Stores the title in ImplData, which marks it as explicitly set, and returns this for
    // chaining.
    public final AddServiceWizardPage setTitle(String p_title)
    {
        getImplData().setTitle(p_title);
        return this;
    }
    

  // Uses the given manager; the no-argument constructor below instead names the template by its
  // path.
  public AddServiceWizardPage(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AddServiceWizardPage(String p_path)
  {
    super(p_path);
  }

  public AddServiceWizardPage()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/AddServiceWizardPage");
  }


  // Supplies this page's ImplData subclass, so the casts in getImplData succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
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
      // Builds the implementation reflectively through a (TemplateManager, ImplData) constructor;
      // runtime exceptions pass through, and checked ones are wrapped in RuntimeException.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class}).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddServiceWizardPageImpl(getTemplateManager(), getImplData());
  }

  // Captures the three arguments so the page can be rendered later through render, which flushes.
  public Renderer makeRenderer(final DbCluster cluster, final String returnUrl, final AddServiceWizardOptions wizardOptions)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        AddServiceWizardPage.this.render(jamonWriter, cluster, returnUrl, wizardOptions);
      }
    };
  }


  public void render(Writer jamonWriter, DbCluster cluster, String returnUrl, AddServiceWizardOptions wizardOptions) throws IOException
  {
    renderNoFlush(jamonWriter, cluster, returnUrl, wizardOptions);
    // Flushing happens only here; renderNoFlush leaves it to the caller.
    jamonWriter.flush();
  }


  public void renderNoFlush(Writer jamonWriter, DbCluster cluster, String returnUrl, AddServiceWizardOptions wizardOptions) throws IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setReturnUrl(returnUrl);
    implData.setWizardOptions(wizardOptions);
    // The implementation reads the arguments from ImplData in its constructor, so they must be set
    // before this call.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets a parent template render this page as its child without flushing.
  public ParentRenderer makeParentRenderer(final DbCluster cluster, final String returnUrl, final AddServiceWizardOptions wizardOptions)
  {
    return new ParentRenderer ()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        AddServiceWizardPage.this.renderNoFlush(jamonWriter, cluster, returnUrl, wizardOptions);
      }
    };
  }

  public interface Intf extends WizardBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter) throws IOException;

  }

  // Holds the arguments between the setters and the implementation's constructor.
  public static class ImplData extends WizardBase.ImplData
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

    private String m_returnUrl;
    public void setReturnUrl(String returnUrl)
    {
      m_returnUrl = returnUrl;
    }
    public String getReturnUrl()
    {
      return m_returnUrl;
    }

    private AddServiceWizardOptions m_wizardOptions;
    public void setWizardOptions(AddServiceWizardOptions wizardOptions)
    {
      m_wizardOptions = wizardOptions;
    }
    public AddServiceWizardOptions getWizardOptions()
    {
      return m_wizardOptions;
    }
    
    
    
    private String m_title;
    /**
     * Tells an explicitly set title, even a null one, apart from one never set.
     */
    private boolean m_title__IsNotDefault;
        
    public void setTitle(String p_title)
    {
        m_title = p_title;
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

}
