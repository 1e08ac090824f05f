/*
 * Jamon template proxy for the page shown after cloud instances are told to terminate. Callers
 * pass the terminator id, the postTerminate and postUrl values and a step count. renderNoFlush
 * stores these in an ImplData, has the template manager build the implementation for this proxy,
 * writes the page and then resets the proxy. makeRenderer defers that work until renderTo is
 * called, while makeParentRenderer lets a WizardBase parent render this page as its child.
 */
package com.wellerix.server.web.cmf.cloud;

import com.wellerix.server.web.cmf.WizardBase;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Describes the template to Jamon: four required arguments, two optional ones, and the methods it
 * takes part in through the WizardBase chain.
 */
@Template(
  signature="2A8ECED5E7A57694CBA361A358190DE2",
  inheritanceDepth=3,
  requiredArguments={
    @Argument(name="terminatorId", type="int"),
    @Argument(name="postTerminate", type="String"),
    @Argument(name="postUrl", type="String"),
    @Argument(name="stepsBack", type="int")
  },
  optionalArguments={
    @Argument(name="loggedIn", type="boolean"),
    @Argument(name="selectedAppTab", type="String")
  },
  methods={
    @Method(name="wizardHelpBoilerplate"),
    @Method(name="renderProgress"),
    @Method(name="renderBackButton"),
    @Method(name="title"),
    @Method(name="renderPagination", requiredArguments={@Argument(name="pageCount", type="int")}),
    @Method(name="renderSpinner"),
    @Method(name="renderFakePagination2", requiredArguments={@Argument(name="currentIndex", type="int"), @Argument(name="totalPageCount", type="int")}),
    @Method(name="renderWizardButtons", requiredArguments={@Argument(name="pageCount", type="int")}),
    @Method(name="bodyclass"),
    @Method(name="renderReview")
  }
)
public class TerminateCloudInstances
  extends WizardBase
{
  public TerminateCloudInstances(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected TerminateCloudInstances(String p_path)
  {
    super(p_path);
  }

  // Default path under which the template manager finds this template's implementation.
  public TerminateCloudInstances()
  {
    super("/com/wellerix/server/web/cmf/cloud/TerminateCloudInstances");
  }

  // Holds the arguments of one render; renderNoFlush fills all four fields before the
  // implementation is built.
  public static class ImplData
    extends WizardBase.ImplData
  {
    public void setTerminatorId(int p_terminatorId)
    {
      m_terminatorId = p_terminatorId;
    }
    private int m_terminatorId;
    public int getTerminatorId()
    {
      return m_terminatorId;
    }

    public void setPostTerminate(String p_postTerminate)
    {
      m_postTerminate = p_postTerminate;
    }
    private String m_postTerminate;
    public String getPostTerminate()
    {
      return m_postTerminate;
    }

    public void setPostUrl(String p_postUrl)
    {
      m_postUrl = p_postUrl;
    }
    private String m_postUrl;
    public String getPostUrl()
    {
      return m_postUrl;
    }

    public void setStepsBack(int p_stepsBack)
    {
      m_stepsBack = p_stepsBack;
    }
    private int m_stepsBack;
    public int getStepsBack()
    {
      return m_stepsBack;
    }

  }

  // Supplies this template's own ImplData type, so the downcast in getImplData holds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Builds an implementation class reflectively through its TemplateManager and ImplData
  // constructor; checked reflection errors are wrapped in RuntimeException, and runtime ones pass
  // through unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class []{ org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Constructs TerminateCloudInstancesImpl directly, with the same two arguments.
    return new TerminateCloudInstancesImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
    final int terminatorId,
    final String postTerminate,
    final String postUrl,
    final int stepsBack)
  {
    // Captures the arguments now and renders only when renderTo runs, flushing at the end.
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        TerminateCloudInstances.this.render(jamonWriter, terminatorId, postTerminate, postUrl, stepsBack);
      }
    };
  }

  public void render(
    java.io.Writer jamonWriter,
    int terminatorId,
    String postTerminate,
    String postUrl,
    int stepsBack)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, terminatorId, postTerminate, postUrl, stepsBack);
    // Flushes after rendering; renderNoFlush leaves flushing to its caller.
    jamonWriter.flush();
  }

  public void renderNoFlush(
    java.io.Writer jamonWriter,
    int terminatorId,
    String postTerminate,
    String postUrl,
    int stepsBack)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setTerminatorId(terminatorId);
    implData.setPostTerminate(postTerminate);
    implData.setPostUrl(postUrl);
    implData.setStepsBack(stepsBack);

    // The implementation reads its arguments from ImplData, so they must be set before this call.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy after each render that completes.
    reset();
  }

  public interface Intf
    extends WizardBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  public WizardBase.ParentRenderer makeParentRenderer(
    final int terminatorId,
    final String postTerminate,
    final String postUrl,
    final int stepsBack)
  {
    // Used when a parent layout renders this page: renderChild writes without flushing, leaving
    // flushing to the parent.
    return new WizardBase.ParentRenderer()
    {
      @Override protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        TerminateCloudInstances.this.renderNoFlush(jamonWriter, terminatorId, postTerminate, postUrl, stepsBack);
      }
    };
  }

}
