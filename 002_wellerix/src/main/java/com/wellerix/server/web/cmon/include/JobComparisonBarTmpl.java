/*
 * Renders one HTML table cell showing a comparison bar, given a table model and a column. A caller
 * passes both values to render or renderNoFlush, which store them in ImplData. The template
 * manager then builds a JobComparisonBarTmplImpl from that data, the implementation writes the
 * markup, and reset() runs afterwards. makeRenderer captures the same two values for a later
 * render. The arguments sit in one shared ImplData object, so two renders running at once on the
 * same proxy would overwrite each other's values.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.display.Column;
import com.wellerix.server.web.cmon.JobComparisonTableModel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
    signature = "CF57F0231D6CC8106D779EA55A425EB5"
    ,requiredArguments = { @Argument(name="tableModel", type="JobComparisonTableModel"), @Argument(name="column", type="Column") }
  )
public class JobComparisonBarTmpl
  extends AbstractTemplateProxy
{
  public JobComparisonBarTmpl(TemplateManager p_manager) 
  {
    super(p_manager);
  }
  
  protected JobComparisonBarTmpl(String p_path) { super(p_path); }
  
  public JobComparisonBarTmpl() 
  {
    // This path identifies the template to the template manager and mirrors the package and class
    // name.
    super("/com/wellerix/server/web/cmon/include/JobComparisonBarTmpl");
  }
  
  // Carries the two required arguments from the renderNoFlush setters to the implementation
  // constructor, which copies them into final fields.
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    private JobComparisonTableModel m_tableModel;
    public void setTableModel(JobComparisonTableModel p_tableModel) { m_tableModel = p_tableModel; }
    public JobComparisonTableModel getTableModel() { return m_tableModel; }
    private Column m_column;
    public void setColumn(Column p_column) { m_column = p_column; }
    public Column getColumn() { return m_column; }
  }
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override public ImplData getImplData() { return (ImplData) super.getImplData(); }
  

  // Builds the implementation reflectively, so the given class must have a public constructor
  // taking (TemplateManager, ImplData). Runtime exceptions pass through unchanged. Checked
  // reflection failures, such as a missing constructor, are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl() {
    return new JobComparisonBarTmplImpl(getTemplateManager(), getImplData());
  }
  

  // The returned renderer keeps both arguments and calls render on every renderTo, so each use
  // flushes the writer.
  public Renderer makeRenderer(final JobComparisonTableModel tableModel, final Column column)
  {
    return new AbstractRenderer() {
      public void renderTo(Writer jamonWriter) throws IOException {
        JobComparisonBarTmpl.this.render(jamonWriter, tableModel, column);
      }
    };
  }
  

  public void render(Writer jamonWriter, JobComparisonTableModel tableModel, Column column)
    throws IOException
  {
    renderNoFlush(jamonWriter, tableModel, column);
    // Flushes only once the whole cell is written. renderNoFlush leaves flushing to the caller, so
    // enclosing templates can share one writer.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, JobComparisonTableModel tableModel, Column column) throws IOException {
    ImplData implData = getImplData();
    
    implData.setTableModel(tableModel);
    
    implData.setColumn(column);
    

    // Both setters must run before this call, because the manager hands this same ImplData to the
    // implementation constructor.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() returns the proxy to a fresh state, so the arguments of this render are not carried
    // into the next one.
    reset();
  }
}
