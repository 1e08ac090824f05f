/*
 * A Jamon template proxy for the KeyTrustee post-first-run page. It takes an HDFS service, the KMS
 * service, the first KMS role, a flag for other roles and a list of description texts. Callers
 * either call render directly or get a Renderer from makeRenderer that renders later. Rendering
 * copies the arguments into the proxy's ImplData, has the template manager build the
 * implementation around that ImplData, writes the output and then resets the proxy. Because
 * arguments travel through that shared ImplData, one proxy instance holds the arguments of only
 * one render at a time.
 */
package com.wellerix.server.web.cmf.wizard.service.keytrustee;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "7775B6B8287413B87C995BEB9BC932EA",
          requiredArguments = { @Argument(name = "hdfsService", type = "DbService"),
                                @Argument(name = "kmsService", type = "DbService"),
                                @Argument(name = "firstKmsRole", type = "DbRole"),
                                @Argument(name = "hasOtherRoles", type = "boolean"),
                                @Argument(name = "descs", type = "List<String>")
                               }
         )
public class PostFirstRunStep extends org.jamon.AbstractTemplateProxy
{
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Holds the five template arguments from the moment renderNoFlush sets them until the
  // implementation reads them; each setter overwrites the value from the previous render.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setHdfsService(final DbService p_hdfsService)
    {
      m_hdfsService = p_hdfsService;
    }
    public DbService getHdfsService()
    {
      return m_hdfsService;
    }
    private DbService m_hdfsService;
    public void setKmsService(final DbService p_kmsService)
    {
      m_kmsService = p_kmsService;
    }
    public DbService getKmsService()
    {
      return m_kmsService;
    }
    private DbService m_kmsService;
    public void setFirstKmsRole(final DbRole p_firstKmsRole)
    {
      m_firstKmsRole = p_firstKmsRole;
    }
    public DbRole getFirstKmsRole()
    {
      return m_firstKmsRole;
    }
    private DbRole m_firstKmsRole;
    public void setHasOtherRoles(final boolean p_hasOtherRoles)
    {
      m_hasOtherRoles = p_hasOtherRoles;
    }
    public boolean getHasOtherRoles()
    {
      return m_hasOtherRoles;
    }
    private boolean m_hasOtherRoles;
    public void setDescs(final List<String> p_descs)
    {
      m_descs = p_descs;
    }
    public List<String> getDescs()
    {
      return m_descs;
    }
    private List<String> m_descs;
  }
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

  // Builds an implementation class by reflection through its (TemplateManager, ImplData)
  // constructor; runtime exceptions pass through unchanged, and checked ones, such as a missing
  // constructor, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // The default implementation is PostFirstRunStepImpl, which is given the same ImplData that
    // the render methods fill.
    return new PostFirstRunStepImpl(getTemplateManager(), getImplData());
  }

  public PostFirstRunStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected PostFirstRunStep(String p_path)
  {
    super(p_path);
  }
  public PostFirstRunStep()
  {
    // Uses this template's fixed path; the controller builds a new instance this way for each
    // request.
    super("/com/wellerix/server/web/cmf/wizard/service/keytrustee/PostFirstRunStep");
  }
  // Captures the arguments and waits until renderTo, which calls render and so also flushes the
  // writer.
  public org.jamon.Renderer makeRenderer(final DbService hdfsService, final DbService kmsService, final DbRole firstKmsRole, final boolean hasOtherRoles, final List<String> descs)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        PostFirstRunStep.this.render(jamonWriter, hdfsService, kmsService, firstKmsRole, hasOtherRoles, descs);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final DbService hdfsService, final DbService kmsService, final DbRole firstKmsRole, final boolean hasOtherRoles, final List<String> descs)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, hdfsService, kmsService, firstKmsRole, hasOtherRoles, descs);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService hdfsService, final DbService kmsService, final DbRole firstKmsRole, final boolean hasOtherRoles, final List<String> descs)
    throws java.io.IOException
  {
    // The arguments must be set before constructImpl below, because the implementation is built
    // around this same ImplData object.
    ImplData implData = getImplData();
    implData.setHdfsService(hdfsService);
    implData.setKmsService(kmsService);
    implData.setFirstKmsRole(firstKmsRole);
    implData.setHasOtherRoles(hasOtherRoles);
    implData.setDescs(descs);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after rendering succeeds; if the template or writer throws, reset is skipped.
    reset();
  }

}
