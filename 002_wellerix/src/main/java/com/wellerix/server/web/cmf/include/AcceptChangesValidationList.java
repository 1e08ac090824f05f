/*
 * A Jamon template proxy for a validation summary, taking two required arguments and no optional
 * ones, so it has no chained setters. render and makeRenderer both end in renderNoFlush. That
 * method stores the map and the set in ImplData, has the TemplateManager build the implementation
 * from that ImplData, and lets it write to the writer.
 */
package com.wellerix.server.web.cmf.include;

import java.util.Map;
import java.util.Set;

/**
 * Both arguments are required, so callers must pass them to every render call.
 */
@org.jamon.annotations.Template(
  signature="5C2BBFCEA0B424DCBCD413F26ACBF6F0",
  requiredArguments =
    {@org.jamon.annotations.Argument(name = "autoConfigNamesToErrors", type = "Map<String,String>"),
     @org.jamon.annotations.Argument(name = "globalErrors", type = "Set<String>")})
public class AcceptChangesValidationList
  extends org.jamon.AbstractTemplateProxy
{
  
  public AcceptChangesValidationList(org.jamon.TemplateManager p_manager)
  {
     super(p_manager);
  }
  
  protected AcceptChangesValidationList(String p_path)
  {
    super(p_path);
  }
  
  public AcceptChangesValidationList()
  {
     super("/com/wellerix/server/web/cmf/include/AcceptChangesValidationList");
  }
  
  // Holds only the two required values; with no optional arguments, there are no __IsNotDefault
  // flags.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {
    private Map<String,String> m_autoConfigNamesToErrors;
    public void setAutoConfigNamesToErrors(Map<String,String> p_autoConfigNamesToErrors)
    {
      m_autoConfigNamesToErrors = p_autoConfigNamesToErrors;
    }
    public Map<String,String> getAutoConfigNamesToErrors()
    {
      return m_autoConfigNamesToErrors;
    }
    
    private Set<String> m_globalErrors;
    public void setGlobalErrors(Set<String> p_globalErrors)
    {
      m_globalErrors = p_globalErrors;
    }
    public Set<String> getGlobalErrors()
    {
      return m_globalErrors;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    ;
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  
  // The class must have a public (TemplateManager, ImplData) constructor; unchecked errors are
  // rethrown as they are, and checked reflection errors are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class,
        com.wellerix.server.web.cmf.include.AcceptChangesValidationList.ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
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
    return new com.wellerix.server.web.cmf.include.AcceptChangesValidationListImpl(getTemplateManager(), getImplData());
  }
  // Defers rendering until renderTo, which calls render and so flushes the writer on every call.
  public org.jamon.Renderer makeRenderer(final Map<String,String> autoConfigNamesToErrors, final Set<String> globalErrors)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, autoConfigNamesToErrors, globalErrors);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final Map<String,String> autoConfigNamesToErrors, final Set<String> globalErrors)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, autoConfigNamesToErrors, globalErrors);
    // render differs from renderNoFlush only by this flush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final Map<String,String> autoConfigNamesToErrors, final Set<String> globalErrors)
    throws java.io.IOException
  {
    // The arguments go into ImplData before construction, because the implementation's constructor
    // copies them from there.
    final ImplData implData = getImplData();
    implData.setAutoConfigNamesToErrors(autoConfigNamesToErrors);
    implData.setGlobalErrors(globalErrors);
    
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if the writer throws while rendering.
    reset();
  }
}
