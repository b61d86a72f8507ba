/*
 * Runs embedded Jetty on a loopback port chosen by the OS, with one servlet that wraps each POST
 * in MultipartHttpServletRequest and answers with a one-line summary of the parsed form, or with
 * the message of the IOException raised. The tests post a fixed multipart body, a url-encoded body
 * and a nested multipart body. They also parse the same body from a raw MIME stream with
 * MultipartRequest, and both paths must give the same summary.
 */
package com.meltatra.xslui.tools;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Posts forms to a servlet that wraps its request, in embedded Jetty on a loopback port.
 */
public class MultipartTest
{
  /**
   * The boundary XyZ has to match the delimiters that part writes.
   */
  private static final String FORM_TYPE = "multipart/form-data; boundary=XyZ";
  /**
   * Two color fields in order, a title, and a file part whose content holds a CRLF, ending with
   * the closing delimiter.
   */
  private static final String FORM =
    part("name=\"color\"", "red") + part("name=\"color\"", "blue") + part("name=\"title\"", "Hi") +
    part("name=\"upload\"; filename=\"a.txt\"\r\nContent-Type: text/plain", "file\r\nbody") + "--XyZ--\r\n";

  private static Server _server;

  private static String part(String disposition, String content)
  {
    // The CRLF after the content belongs to the next delimiter, so the content "file\r\nbody"
    // keeps only its inner CRLF.
    return "--XyZ\r\nContent-Disposition: form-data; " + disposition + "\r\n\r\n" + content + "\r\n";
  }

  /** Writes the tables of a parsed form, or the IOException of a refused one. */
  public static class FormServlet extends HttpServlet
  {
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
      String answer;
      try
      {
        // Parsing happens in this constructor, which is where refused requests raise IOException.
        MultipartHttpServletRequest form = new MultipartHttpServletRequest(request);
        answer = tables(form.getParameter("color"), form.getParameterValues("color"),
                        form.getParameterNames(), form.getFileParameterNames(),
                        form.getFileParameter("upload"));
      }
      catch (IOException e)
      {
        answer = "IOException: " + e.getMessage();
      }
      // A refusal is also sent with the default status 200, so post's status check holds for both
      // outcomes.
      response.getOutputStream().write(answer.getBytes("UTF-8"));
    }
  }

  static String tables(String first, String[] values, Enumeration names, Enumeration fileNames,
                       InputStream file) throws IOException
  {
    // The names go through a TreeSet because the Enumeration's order is not fixed. For FORM the
    // summary is "red red,blue [color, title] [upload] file\r\nbody".
    return first + " " + String.join(",", values) + " " + new TreeSet(Collections.list(names)) +
      " " + Collections.list(fileNames) + " " + MultipartRequest.inputStreamToString(file);
  }

  @BeforeClass
  public static void startServer() throws Exception
  {
    // Port 0 makes the OS choose the port, which post reads back from the connector.
    _server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(new ServletHolder(new FormServlet()), "/form");
    _server.setHandler(context);
    _server.start();
  }

  @AfterClass
  public static void stopServer() throws Exception
  {
    _server.stop();
  }

  private String post(String contentType, String body) throws Exception
  {
    int port = ((ServerConnector)_server.getConnectors()[0]).getLocalPort();
    HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/form").openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", contentType);
    OutputStream out = connection.getOutputStream();
    out.write(body.getBytes("UTF-8"));
    // Closing the output stream ends the request body before the response is read.
    out.close();
    assertEquals(200, connection.getResponseCode());
    return MultipartRequest.inputStreamToString(connection.getInputStream());
  }

  @Test
  public void postedFormIsParsed() throws Exception
  {
    // getParameter is expected to give the first of the repeated colors, and the file field to be
    // left out of the parameter names.
    assertEquals("red red,blue [color, title] [upload] file\r\nbody", post(FORM_TYPE, FORM));
  }

  @Test
  public void plainAndNestedMultipartRequestsAreRefused() throws Exception
  {
    // A content type that is not multipart is expected to be refused.
    assertTrue(post("application/x-www-form-urlencoded", "color=red").startsWith("IOException: "));
    // The inner part declares multipart/mixed with its own boundary AbC.
    String nested = part("name=\"inner\"\r\nContent-Type: multipart/mixed; boundary=AbC",
                         "--AbC\r\n\r\nx\r\n--AbC--") + "--XyZ--\r\n";
    assertEquals("IOException: parseMultiPart has thrown IOException: nested multipart not allowed",
                 post(FORM_TYPE, nested));
  }

  @Test
  public void mimeMessageStreamIsParsed() throws Exception
  {
    // The stream starts with a Content-Type header and a blank line, as a MIME message does, so
    // the boundary comes from that header.
    MultipartRequest form = new MultipartRequest(new ByteArrayInputStream(
      ("Content-Type: " + FORM_TYPE + "\r\n\r\n" + FORM).getBytes("UTF-8")));
    assertEquals("red red,blue [color, title] [upload] file\r\nbody",
                 tables(form.getParameter("color"), form.getParameterValues("color"),
                        form.getParameterNames(), form.getFileParameterNames(),
                        form.getFileParameter("upload")));
    try
    {
      // A null stream must raise IOException.
      new MultipartRequest(null);
      fail("null stream accepted");
    }
    catch (IOException expected)
    {
    }
  }
}
