package com.meltatra.xslui.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Parses a complete MIME message from a stream, headers first and then a multipart body. It fills
 * the same kind of parameter and file tables as MultipartHttpServletRequest, using its
 * parseMultiPart.
 */
public class MultipartRequest  {

    // ----------------------------------------
    // Private Data
    // ----------------------------------------

    // Tables with the parameters and the files that have been parsed
    private Hashtable _paramTable = null;
    private Hashtable _fileTable = null;

    // ----------------------------------------
    // Public Methods
    // ----------------------------------------
    public MultipartRequest(InputStream inputStream)
        throws IOException
    {
        // A null stream is reported as an IOException, the same type as every parse failure below.
        if (inputStream == null) {
            throw new IOException("null inputStream");
        }

        // We delegate parsing to MimeMessage first

        MimeMessage m = null;
        // We delegate parsing to MimeMultipart
        MimeMultipart mmp = null;

        // Allocate the tables
        _paramTable = new Hashtable();
        _fileTable = new Hashtable();

        try {
            // The stream must start with MIME headers. Session.getDefaultInstance returns the
            // JVM-wide default session, created by whichever call comes first.
            m = new MimeMessage(Session.getDefaultInstance(new Properties(),
                                                           null),
                                inputStream);
        } catch (MessagingException me) {
            throw new IOException("MimeMessage creation failed: " +
                                  me.getMessage());
        }

        try {
            // Parse the stream
            mmp = (MimeMultipart)m.getContent();
        } catch (MessagingException me) {
            throw new IOException("getContent failed: " + me.getMessage());
        } catch (ClassCastException cce) {
            throw new IOException("getContent failed: not Mime content-type " +
                                  cce.getMessage());
        }
        // The same part rules apply as for servlet requests: unnamed parts are skipped, nested
        // multipart is rejected, and file streams stay open.
        try {
            // Parse the parts
            MultipartHttpServletRequest.parseMultiPart(mmp,
                                                       _paramTable,
                                                       _fileTable);
        } catch (IOException ex) {
            throw new IOException("parseMultiPart has thrown IOException: " +
                                  ex.getMessage());
        } catch (MessagingException ex) {
            throw new IOException("parseMultiPart has thrown" +
                                  " MessagingException: " + ex.getMessage());
        }
    }

    /**
       Returns the first value of the given parameter.

       @param name the parameter name
       @return String a string with the parameter value, or null if absent
    */
    public String getParameter(String name) {
        if (name == null) return null;
        String[] paramValues = (String[]) _paramTable.get(name);
        if (paramValues != null) {
            // Only the first value; the others are available through getParameterValues.
            return paramValues[0];
        } else {
            return null;
        }
    }

    /**
          * Returns an array of String objects containing all of the values
          * the given request parameter has, or null if the parameter
          * does not exist.
          *
          * <p>If the parameter has a single value, the array has a length
          * of 1.
          *
          * @param name a String containing the name of
          * the parameter whose value is requested
          *
          * @return an array of String objects
    *  containing the parameter's values
          *
          * @see #getParameter
          */
    public String[] getParameterValues(String name) {
        if (name == null) {
            return null;
        }
        String[] paramValues = (String[]) _paramTable.get(name);
        // Returns the stored array itself, not a copy.
        return paramValues;
    }

    /**
          * Returns an Enumeration of String objects containing the names
          * of the parameters contained in this request.
          * If the request has
          * no parameters, the method returns an
          * empty Enumeration.
          *
          * @return an Enumeration of String objects, each String containing
          * the name of a request parameter; or an
          * empty Enumeration if the request has no parameters
          */
    public Enumeration getParameterNames() {
        return _paramTable.keys();
    }

    /**
       @return Enumeration the list of parameter names corresponding
       to file parameters
    */
    public Enumeration getFileParameterNames() {
        return _fileTable.keys();
    }

    /**
       @param name the name of a file parameter
       @return InputStream a stream of data representing the value
       of the file parameter, or null if absent.
    */
    public InputStream getFileParameter(String name)
    {
        if (name == null) return null;
        // The same stream is returned on every call, so data already read is not seen again.
        InputStream is = (InputStream) _fileTable.get(name);
        return is;
    }

    /**
       Reads an InputStream to its end and returns a String containing all the data.
    */
    public static String inputStreamToString(InputStream in)
        throws IOException {
        // Decodes with the platform default charset.
        return MultipartHttpServletRequest.inputStreamToString(in);
    }
}
