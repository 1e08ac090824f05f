/*
 * Sets the history path type as the default before the host frame sees its arguments. When the
 * frame asks for its innermost section, this class writes a host-history div holding a history
 * search for host entities and the caller's static filters.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.filter.Filter;
import com.wellerix.server.web.cmf.include.HistorySearch;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;

/**
 * The audit history of one host: the history search, scoped to host entities and the given static
 * filters, inside the host frame.
 */
public class HostInstanceHistoryImpl extends HostBaseImpl implements HostInstanceHistory.Intf
{

  /**
   * The selected path type is filled in only when the caller left it at its default.
   * HostBaseImpl's defaults are applied afterwards.
   */
  protected static HostInstanceHistory.ImplData __jamon_setOptionalArguments(HostInstanceHistory.ImplData p_implData)
  {
    if (!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.HISTORY);
    }
    HostBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final List<Filter> staticFilters;

  public HostInstanceHistoryImpl(TemplateManager p_templateManager, HostInstanceHistory.ImplData p_implData)
  {
    // The defaults are applied inside the super call, because no instance code can run before the
    // superclass constructor.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    staticFilters = p_implData.getStaticFilters();
  }

  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"host-history\">\n");
    HistorySearch historySearch = new HistorySearch(getTemplateManager());
    historySearch.setEntityType("HOST");
    // The writer is not flushed here, so the enclosing page's output stays buffered together.
    historySearch.renderNoFlush(jamonWriter, staticFilters);
    jamonWriter.write("\n</div>\n");
  }

}
