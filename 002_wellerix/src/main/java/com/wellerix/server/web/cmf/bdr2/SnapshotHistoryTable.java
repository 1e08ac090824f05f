/*
 * Jamon proxy for the snapshot history table, a template that takes no arguments. renderNoFlush
 * asks the template manager for an implementation, writes with it, and resets the proxy; render
 * does the same and then flushes. SnapshotHistoryImpl creates one of these per page and calls
 * renderNoFlush, so the table lands inside the page's own output.
 */
package com.wellerix.server.web.cmf.bdr2;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(signature = "16641E4377F3F072614EBF98F7B441F9")
public class SnapshotHistoryTable
  extends org.jamon.AbstractTemplateProxy
{
  /**
   * Empty because the template has no arguments. It still exists so that constructImpl can pass
   * the (TemplateManager, ImplData) pair that the implementation constructor takes.
   */
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  { abstract void renderNoFlush(Writer $jamonWriter)
      throws IOException;
  }

  public SnapshotHistoryTable(
    org.jamon.TemplateManager p_templateManager
    )
  {
    super(p_templateManager);
  }
  
  protected SnapshotHistoryTable(String path)
  {
    super(path);
  }
  
  public SnapshotHistoryTable()
  {
    super("/com/cloudera/server/web/cmf/bdr2/SnapshotHistoryTable");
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
  
  /**
   * Reflectively calls the given class's (TemplateManager, ImplData) constructor. Checked failures
   * are wrapped in RuntimeException; runtime exceptions pass through unchanged.
   */
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(
          new Class [] { org.jamon.TemplateManager.class, ImplData.class})
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e_) { throw e_; }
    catch (Exception e_) { throw new RuntimeException(e_); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SnapshotHistoryTableImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(
    )
  {
    // There are no arguments to capture. renderTo goes through render, so it flushes at the end.
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        SnapshotHistoryTable.this.render(jamonWriter);
      }
    };
    
  }
  
  public void render(Writer jamonWriter
    )
    throws IOException
  { 
    renderNoFlush(jamonWriter
      );
    // Flushing only here lets a parent page use renderNoFlush without committing output early.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter
    )
    throws IOException
  { 
    Intf instance = ((Intf) getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter
      );
    // Resets the proxy after each write.
    reset();
  }
  
}
