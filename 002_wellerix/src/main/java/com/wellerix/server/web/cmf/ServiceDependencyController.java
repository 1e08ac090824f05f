/*
 * Serves a PNG picture of how services depend on each other. For each service, its handler lists
 * the satisfied and unsatisfied dependencies, and each one becomes a directed edge in a JUNG
 * graph. drawGraph then lays the graph out, paints it off-screen into a 600 by 600 image and
 * streams that image as the response body. The entity manager is closed in a finally block, so it
 * is released even when a lookup or the drawing fails.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandler;
import com.google.common.collect.Maps;

import edu.uci.ics.jung.algorithms.layout.KKLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.DirectedGraph;
import edu.uci.ics.jung.graph.DirectedSparseGraph;
import edu.uci.ics.jung.graph.util.EdgeType;
import edu.uci.ics.jung.visualization.BasicVisualizationServer;
import edu.uci.ics.jung.visualization.renderers.Renderer;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletResponse;

import org.apache.commons.collections15.Transformer;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/*")
public class ServiceDependencyController extends WebController {

  /**
   * Diameter, in pixels, of the circle drawn for every vertex.
   */
  protected static final double ELLIPSE_SIZE = 50.0;
  protected static final int WIDTH = 600;
  protected static final int HEIGHT = 600;

  @RequestMapping("serviceDependencies")
  public void serviceDependencies(ServletResponse response)
      throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      DirectedGraph<DbService, String> g =
          DirectedSparseGraph.<DbService, String>getFactory().create();

      Map<String, DbService> servicesByName = Maps.newHashMap();
      for (DbService service : cmfEM.findAllServices()) {
        servicesByName.put(service.getName(), service);
      }

      // Create the graph
      for (DbService service : cmfEM.findAllServices()) {
        ServiceHandler sh = getServiceHandler(service);
        ServiceHandler.DependencyList depList = sh.getDependencies(cmfEM, service, false);
        for (DbService depService : depList.getSatisfied()) {
          // Edge ids join the source and target names with a dash, so a service "a" that depends
          // on "b" gives the edge "a-b".
          g.addEdge(service.getName() + "-" + depService.getName(), service, depService, EdgeType.DIRECTED);
        }

        for (String unsatisfied : depList.getUnsatisfied()) {
          // This is a big hack to show which deps are unsatisfied
          DbService depService = new DbService("Unfulfilled_" + unsatisfied, unsatisfied);
          g.addEdge(service.getName() + "-" + depService.getName(), service, depService);
        }
      }
      // The content type is set before the output stream is used, while the response headers can
      // still change.
      response.setContentType("image/png");
      drawGraph(g, response.getOutputStream());
    } finally {
      cmfEM.close();
    }
  }

  private void drawGraph(DirectedGraph<DbService, String> g, OutputStream outputStream) throws IOException {
    // KKLayout computes vertex positions inside the 600 by 600 area set just below.
    Layout<DbService, String> layout = new KKLayout(g);
    final int width = WIDTH;
    final int height = HEIGHT;
    Dimension preferredSize = new Dimension(width, height);
    layout.setSize(preferredSize);

    BasicVisualizationServer<DbService, String> vv =
        new BasicVisualizationServer<DbService, String>(layout);
    vv.getRenderContext().setVertexLabelTransformer(
        new Transformer<DbService, String>() {
          @Override
          public String transform(DbService input) {
            return input.getName();
          }
        });
    vv.getRenderContext().setVertexShapeTransformer(new Transformer<DbService, Shape>() {
      @Override
      public Shape transform(DbService input) {
        // The ellipse spans -25 to 25 on both axes, so each 50-pixel circle is centred on its
        // layout point.
        return new Ellipse2D.Double(-ELLIPSE_SIZE/2, -ELLIPSE_SIZE/2, ELLIPSE_SIZE, ELLIPSE_SIZE);
      }
    });
    vv.getRenderer().getVertexLabelRenderer().setPosition(Renderer.VertexLabel.Position.CNTR);
    vv.setDoubleBuffered(false);
    vv.setSize(preferredSize);
    vv.setVisible(true);

    // Graphics boilerplate to draw the layout to an image.
    vv.setBackground(Color.white);
    // The viewer is never shown in a window. It is placed in a container made displayable with
    // addNotify, so that paintComponents can draw it into the image.
    Container content = new Container();
    content.addNotify();
    content.add(vv);
    content.setVisible(true);

    // TYPE_INT_RGB has no alpha channel, so the white background set above fills the whole
    // picture.
    BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = bi.createGraphics();
    content.paintComponents(graphics);
    // Write the image to the output stream
    ImageIO.write(bi, "png", outputStream);
  }

}
