/*
 * Writes a gallery page that shows the shared ProgressBar and InlineGraph includes under several
 * settings, followed by static Bootstrap-styled progress bars, so their looks can be compared side
 * by side. Each widget is a fresh include proxy that is configured with setters and then rendered
 * inline into the same writer, with line breaks between widgets. The title bar override names the
 * page.
 */
package com.wellerix.server.web.cmf.debug;

public class ProgressDemoImpl extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements com.wellerix.server.web.cmf.debug.ProgressDemo.Intf
{


  /**
   * Applies DebugBaseImpl's defaults and returns the same object for use inside super(...).
   */
  protected static ProgressDemo.ImplData __jamon_setOptionalArguments(ProgressDemo.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ProgressDemoImpl(org.jamon.TemplateManager p_templateManager, ProgressDemo.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>Progress Bar</h2>\n");
    // A new proxy per widget keeps a setter call such as setColor on one widget from reaching
    // another.
    com.wellerix.server.web.common.include.ProgressBar progressBar1 = new com.wellerix.server.web.common.include.ProgressBar(getTemplateManager());
    // The first bar relies on every ProgressBar default and passes only the value 10.0.
    progressBar1.renderNoFlush(jamonWriter, 10.0);
    jamonWriter.write("\n\n<br/>\n\n");
    com.wellerix.server.web.common.include.ProgressBar progressBar2 = new com.wellerix.server.web.common.include.ProgressBar(getTemplateManager());
    progressBar2.setColor("blue");
    progressBar2.setTotal(150.0);
    progressBar2.renderNoFlush(jamonWriter, 120.0);
    jamonWriter.write("\n\n<br/>\n\n");
    com.wellerix.server.web.common.include.ProgressBar progressBar3 = new com.wellerix.server.web.common.include.ProgressBar(getTemplateManager());
    // Bars three and four share a total of 8192, so they differ only in value (2048, a quarter,
    // against 6048), in color, and in setShowAsPercent false versus true, which puts absolute
    // units next to a percentage.
    progressBar3.setTotal(8192.0);
    progressBar3.setUnit("bytes");
    progressBar3.setShowAsPercent(false);
    progressBar3.renderNoFlush(jamonWriter, 2048.0);
    jamonWriter.write("\n\n<br/>\n\n");
    com.wellerix.server.web.common.include.ProgressBar progressBar4 = new com.wellerix.server.web.common.include.ProgressBar(getTemplateManager());
    progressBar4.setColor("blue");
    progressBar4.setTotal(8192.0);
    progressBar4.setShowAsPercent(true);
    progressBar4.renderNoFlush(jamonWriter, 6048.0);
    jamonWriter.write("\n\n<br/>\n\n<h2>Inline Graph</h2>\n");
    // The graphs vary one setting at a time. Graph one sets a label and an offset of 50, graph two
    // an offset of 20, and graph three uses defaults. Graphs four to six set the unit to bytes,
    // with the pairs 80/100, 4096/8192 and 8096/8192.
    com.wellerix.server.web.cmf.include.InlineGraph inlineGraph1 = new com.wellerix.server.web.cmf.include.InlineGraph(getTemplateManager());
    inlineGraph1.setLabel("Hello World");
    inlineGraph1.setOffset(50L);
    inlineGraph1.renderNoFlush(jamonWriter, 150L, 200L);
    jamonWriter.write("\n\n<br/>\n\n");
    com.wellerix.server.web.cmf.include.InlineGraph inlineGraph2 = new com.wellerix.server.web.cmf.include.InlineGraph(getTemplateManager());
    inlineGraph2.setOffset(20L);
    inlineGraph2.renderNoFlush(jamonWriter, 120L, 1000L);
    jamonWriter.write("\n\n<br/>\n\n");
    com.wellerix.server.web.cmf.include.InlineGraph inlineGraph3 = new com.wellerix.server.web.cmf.include.InlineGraph(getTemplateManager());
    inlineGraph3.renderNoFlush(jamonWriter, 10L, 100L);
    jamonWriter.write("\n\n<br/>\n\n");
    com.wellerix.server.web.cmf.include.InlineGraph inlineGraph4 = new com.wellerix.server.web.cmf.include.InlineGraph(getTemplateManager());
    inlineGraph4.setUnit("bytes");
    inlineGraph4.renderNoFlush(jamonWriter, 80L, 100L);
    jamonWriter.write("\n\n<br/>\n\n");
    com.wellerix.server.web.cmf.include.InlineGraph inlineGraph5 = new com.wellerix.server.web.cmf.include.InlineGraph(getTemplateManager());
    inlineGraph5.setUnit("bytes");
    inlineGraph5.renderNoFlush(jamonWriter, 4096L, 8192L);
    jamonWriter.write("\n\n<br/>\n\n");
    com.wellerix.server.web.cmf.include.InlineGraph inlineGraph6 = new com.wellerix.server.web.cmf.include.InlineGraph(getTemplateManager());
    inlineGraph6.setUnit("bytes");
    inlineGraph6.renderNoFlush(jamonWriter, 8096L, 8192L);
    // The static bars are plain markup with fixed widths of 10, 20, 40, 60 and 80 percent, one per
    // Bootstrap contextual class, and use no data.
    jamonWriter.write("\n\n<h2>Bootstrap Progress Bars</h2>\n<p>Progress bars use some of the same button and alert classes for consistent styles.</p>\n<div class=\"progress\" style=\"margin-bottom: 9px;\">\n    <div class=\"progress-bar bar\" style=\"width: 10%\"></div>\n</div>\n<div class=\"progress progress-info\" style=\"margin-bottom: 9px;\">\n    <div class=\"progress-bar bar\" style=\"width: 20%\"></div>\n</div>\n<div class=\"progress progress-success\" style=\"margin-bottom: 9px;\">\n    <div class=\"progress-bar bar\" style=\"width: 40%\"></div>\n</div>\n<div class=\"progress progress-warning\" style=\"margin-bottom: 9px;\">\n    <div class=\"progress-bar bar\" style=\"width: 60%\"></div>\n</div>\n<div class=\"progress progress-danger\" style=\"margin-bottom: 9px;\">\n    <div class=\"progress-bar bar\" style=\"width: 80%\"></div>\n</div>\n\n");
  }
  
  /**
   * Supplies the heading text for the title bar slot of the base page.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.TitleBar titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "Progress Bar Demo");
    jamonWriter.write("\n");
  }

}
