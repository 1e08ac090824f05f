/*
 * Renders the body of the command-line page. It lists the responses to the previous submission, if
 * there are any, and then shows a form for the next command. The response list and the proposed
 * command text are read from the template's ImplData once, at construction, and are then held in
 * final fields. The output goes, in a fixed order, to the writer that TraditionalBaseImpl passes
 * into child_render_3. All dynamic text is HTML-escaped before it is written.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TraditionalBaseImpl;
import com.wellerix.server.web.common.include.ReloadNavTree;

public class CliImpl extends TraditionalBaseImpl implements Cli.Intf {

  protected static Cli.ImplData __jamon_setOptionalArguments(Cli.ImplData p_implData)
  {
    TraditionalBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public CliImpl(org.jamon.TemplateManager p_templateManager, Cli.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Both values must already be set on the ImplData before this constructor runs, because they
    // are copied only here.
    responses = p_implData.getResponses();
    proposal = p_implData.getProposal();
  }

  private final java.util.List<ClientProtocol.CommandResponse> responses;
  private final java.lang.String proposal;
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // On a first visit with no responses, the outputs section and the navigation-tree reload are
    // both skipped, and only the form is shown.
    if (!responses.isEmpty()) {
      jamonWriter.write("\n");
      // ReloadNavTree is rendered only after commands have produced responses, so the tree
      // refreshes just when something may have changed.
      ReloadNavTree c_reloadNavTree = new ReloadNavTree(getTemplateManager());
      c_reloadNavTree.renderNoFlush(jamonWriter);
      jamonWriter.write("\n\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.outputs") ), jamonWriter);
      jamonWriter.write("</h2>\n<ul>\n");
      for (ClientProtocol.CommandResponse resp : responses) {
        jamonWriter.write("\n<li>");
        // Each response is written through its string form, escaped, as a single list item.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( resp ), jamonWriter);
        jamonWriter.write("</li>\n");
      }
      jamonWriter.write("\n</ul>\n");
    }
    jamonWriter.write("\n<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.nextCommand") ), jamonWriter);
    jamonWriter.write("</h2>\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.enterCliCommand") ), jamonWriter);
    // The form posts back to /cmf/cli, and the command text travels in the field named cmd.
    jamonWriter.write("\n    <form method=\"POST\" maxlength=\"1000000\" action=\"/cmf/cli\">\n    <textarea rows=30 cols=70 name=\"cmd\">");
    // The proposed command fills the textarea, escaped so that markup in it shows as text.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( proposal ), jamonWriter);
    // The remainder is fixed markup: a submit button and read-only example command scripts. The
    // page's closing body and html tags are written here.
    jamonWriter.write("</textarea>\n    <input type=\"submit\">\n    </form>\n    \n    DEVELOPMENT CHEAT SHEETS:\n    <br>\n    <textarea readonly rows=7 cols=70>\ncreateservice x GREET\ncreaterole x-1 x host1.example FRENCH\ncreateconfig username sampleuser x FRENCH\ncreateconfig groupname sampleuser x FRENCH\nexecute_service_cmd x BringUp    \n    </textarea>\n    \n    <textarea readonly rows=20 cols=70>\ncreateservice hdfs1 HDFS\n# run 'hostname -f' on the host to get fqdn\ncreaterole hdfs1-nn1 hdfs1 host1.example NAMENODE\ncreaterole hdfs1-dn1 hdfs1 host1.example DATANODE\ncreaterole hdfs1-snn1 hdfs1 host1.example SECONDARYNAMENODE\ncreateconfig namenode_port 8089 hdfs1 hdfs1-nn1\ncreateconfig dfs_name_dir_list /tmp/hadoopNN hdfs1 hdfs1-nn1\ncreateconfig dfs_data_dir_list /tmp/hadoopDN hdfs1 hdfs1-dn1\ncreateconfig dfs_datanode_port 1235 hdfs1 hdfs1-dn1\ncreateconfig dfs_datanode_ipc_port 1236 hdfs1 hdfs1-dn1\ncreateconfig dfs_datanode_http_port 1237 hdfs1 hdfs1-dn1\ncreateconfig dfs_http_port 1234 hdfs1 hdfs1-nn1\ncreateconfig java_heapsize 50000000 hdfs1 hdfs1-dn1\n# run the first time\nexecute_role_cmd hdfs1-nn1 Format\n# pause until format completes\nexecute_service_cmd hdfs1 BringUp\n    </textarea>\n  </body>\n</html>\n");
  }

}
