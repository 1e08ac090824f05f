/*
 * Runs AgentAvroServlet.doPost against mocked request and response objects whose streams are
 * backed by in-memory byte arrays, then reads back what the servlet wrote. Each test supplies a
 * Functions implementation that reads the body as text, answers "hello" from invoke, writes that
 * answer as bytes and reports its byte length. testBasic expects the answer in the output.
 * testTimeout makes invoke sleep ten seconds and expects the servlet to have written nothing.
 */
package com.wellerix.server.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class AgentAvroServletTest {
  @Mock private HttpServletRequest request;
  @Mock private HttpServletResponse response;
  @Mock private HttpSession session;

  /**
   * Adapts a plain InputStream to the ServletInputStream type that getInputStream must return:
   * each read is forwarded to the wrapped stream, the non-blocking hooks report false and any
   * listener is ignored.
   */
  static class ServletInputStreamExt extends ServletInputStream {
    private final InputStream input;
    public ServletInputStreamExt(InputStream input) {
      this.input = input;
    }
    @Override
    public int read() throws IOException {
      return input.read();
    }

    @Override
    public boolean isFinished() {
      return false;
    }

    @Override
    public boolean isReady() {
      return false;
    }

    @Override
    public void setReadListener(ReadListener readListener) {

    }
  }

  /**
   * Same adapter for output: every byte written goes straight to the wrapped stream, which
   * callServlet later turns back into text.
   */
  static class ServletOutputStreamExt extends ServletOutputStream {
    private final OutputStream out;
    public ServletOutputStreamExt(OutputStream out) {
      this.out = out;
    }

    @Override
    public void write(int b) throws IOException {
      out.write(b);
    }

    @Override
    public boolean isReady() {
      return false;

    }

    @Override
    public void setWriteListener(WriteListener writeListener) {

    }
  }

  @Test
  public void testBasic() throws Exception {
    AgentAvroServlet.Functions<String, String> functions =
            new AgentAvroServlet.Functions<String, String>() {

      @Override
      public String read(InputStream in) throws IOException {
        return IOUtils.toString(in);
      }

      @Override
      public void write(String out, OutputStream outStream) throws IOException {
        IOUtils.write(out.getBytes(), outStream);
      }

      @Override
      public String invoke(String input) throws IOException {
        return "hello";
      }

      @Override
      public int getLength(String output) throws IOException {
        // Counts bytes in the platform default charset, the same encoding write uses, so the
        // length matches what is actually sent.
        return output.getBytes().length;
      }
    };
    String result = callServlet(functions);
    Assert.assertEquals("hello", result);
  }

  @Test
  public void testTimeout() throws Exception {
    AgentAvroServlet.Functions<String, String> functions =
            new AgentAvroServlet.Functions<String, String>() {

      @Override
      public String read(InputStream in) throws IOException {
        return IOUtils.toString(in);
      }

      @Override
      public void write(String out, OutputStream outStream) throws IOException {
        IOUtils.write(out.getBytes(), outStream);
      }

      @Override
      public String invoke(String input) throws IOException {
        // An interrupt ends the sleep early and is ignored, after which invoke still returns
        // hello.
        try {
          Thread.sleep(10000);
        } catch (InterruptedException e) {
        }
        return "hello";
      }

      @Override
      public int getLength(String output) throws IOException {
        return output.getBytes().length;
      }
    };
    String result = callServlet(functions);
    Assert.assertEquals("", result);
  }

  private String callServlet(AgentAvroServlet.Functions<String, String> functions) throws IOException, ServletException {
    // The request body is the bytes of "hi", which invoke ignores.
    Mockito.when(request.getInputStream()).
            thenReturn(new ServletInputStreamExt(new ByteArrayInputStream("hi".getBytes())));
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    Mockito.when(response.getOutputStream()).
        thenReturn(new ServletOutputStreamExt(result));
    // The servlet writes through the stubbed response stream into result, so the returned text is
    // exactly what it sent, or empty if it sent nothing.
    new AgentAvroServlet<String, String>(functions, 1, 2L).doPost(request, response);
    return result.toString();
  }
}
