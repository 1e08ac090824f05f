/*
 * Holds the three arguments of the directory-browsing report page and drives its rendering through
 * the Jamon TemplateManager. Every render path stores the arguments in this instance's ImplData,
 * asks the manager to build the implementation object, has it write the page, then calls reset.
 * The implementation copies the arguments in its constructor, so they must be set before
 * construction. Because the arguments pass through one shared holder, two renders running at once
 * on the same instance would overwrite each other's values.
 */
package com.wellerix.server.web.reports;

import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.server.reports.BrowseDirsReportSpec;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Lists the required arguments in the order render takes them, plus the six named section methods
 * this page can supply.
 */
@Template(signature = "C0975DB030E40A171F0C5F4337D531FA", inheritanceDepth = 3, requiredArguments = { 
	@Argument(name = "spec", type = "BrowseDirsReportSpec"),
	@Argument(name = "hdfsName", type = "String"),
	@Argument(name = "fileSearchResults", type = "List<FileSearchResult>")
}, methods = {
	@Method(name = "title"),
	@Method(name = "extraheader"),
	@Method(name = "cmfJS"),
	@Method(name = "cmfCSS"),
	@Method(name = "extrafooter"),
	@Method(name = "bodyclass") })
public class BrowseDirs
  extends ReportsBase
{
  // Uses the given manager to build implementation objects.
  public BrowseDirs(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Names the template by its classpath-style path rather than by a manager.
  public BrowseDirs()
  {
    super("/com/wellerix/server/web/reports/BrowseDirs");
  }
  
  
  // Mutable carrier that hands the render arguments from renderNoFlush to the BrowseDirsImpl
  // constructor. Values persist here between that handoff and the next render.
  public static class ImplData
    extends ReportsBase.ImplData
  {
    
    private BrowseDirsReportSpec m_spec;
    private String m_hdfsName;
    private List<FileSearchResult> m_fileSearchResults;
    
    public void setSpec(BrowseDirsReportSpec p_spec)
    {
      m_spec = p_spec;
    }
    
    public BrowseDirsReportSpec getSpec()
    {
      return m_spec;
    }
    
    public void setHdfsName(String p_hdfsName) { m_hdfsName = p_hdfsName; }
    
    public String getHdfsName() {
      return m_hdfsName;
    }
    
    public void setFileSearchResults(List<FileSearchResult> p_fileSearchResults) { m_fileSearchResults = p_fileSearchResults; }
    
    public List<FileSearchResult> getFileSearchResults() {
      return m_fileSearchResults;
    }
  }
  
  protected static interface Intf
    extends ReportsBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Supplies the subclass holder, which is what makes the cast in getImplData succeed.
  protected BrowseDirs.ImplData makeImplData()
  {
    return new BrowseDirs.ImplData();
  }
  
  public BrowseDirs.ImplData getImplData()
  {
    return (BrowseDirs.ImplData)super.getImplData();
  }
  
  // Builds any implementation class with a public (TemplateManager, ImplData) constructor and
  // passes it this template's holder. Checked reflection failures, such as a missing constructor,
  // are wrapped in a RuntimeException; unchecked ones pass through unchanged.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> cons = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return (AbstractTemplateImpl)cons.newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  // Default implementation, used when no other class is requested.
  protected AbstractTemplateImpl constructImpl()
  {
    return new BrowseDirsImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments now and renders them, with a flush, each time renderTo runs.
  public Renderer makeRenderer(final BrowseDirsReportSpec spec, final String hdfsName, final List<FileSearchResult> fileSearchResults)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        BrowseDirs.this.render(jamonWriter, spec, hdfsName, fileSearchResults);
      }
    };
  }
  
  public void render(Writer p_jamonWriter, BrowseDirsReportSpec p_spec, String p_hdfsName, List<FileSearchResult> p_fileSearchResults)
    throws IOException
  {
    renderNoFlush(p_jamonWriter, p_spec, p_hdfsName, p_fileSearchResults);
    p_jamonWriter.flush();
  }
  
  // The setters must run before constructImpl because the implementation reads the holder only in
  // its constructor. reset is reached only when rendering finishes without throwing.
  public void renderNoFlush(Writer p_jamonWriter, BrowseDirsReportSpec p_spec, String p_hdfsName, List<FileSearchResult> p_fileSearchResults)
    throws IOException
  {
    BrowseDirs.ImplData implData = getImplData();
    implData.setSpec(p_spec);
    implData.setHdfsName(p_hdfsName);
    implData.setFileSearchResults(p_fileSearchResults);
    BrowseDirs.Intf instance = (BrowseDirs.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_jamonWriter);
    
    reset();
  }
  
  // For use inside an enclosing page. The parent supplies the cluster, which is stored in the
  // holder before the same render path runs. No flush happens here, so flushing is left to the
  // parent.
  public ReportsBase.ParentRenderer makeParentRenderer(final BrowseDirsReportSpec spec, final String hdfsName, final List<FileSearchResult> fileSearchResults)
  {
    return new ReportsBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, com.wellerix.cmf.model.DbCluster cluster)
        throws IOException
      {
        getImplData().setCluster(cluster);
        BrowseDirs.this.renderNoFlush(jamonWriter, spec, hdfsName, fileSearchResults);
      }
    };
  }
}
