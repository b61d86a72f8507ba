package com.meltatra.xslui.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
Class for receiving multipart http requests. It wraps an HttpServletRequest,
parses its mime-multipart body and exposes the simple parts as request
parameters and the file parts as input streams.
*/

public class MultipartHttpServletRequest extends HttpServletRequestWrapper       
{
    // ----------------------------------------
    // Private Data
    // ----------------------------------------

    // Tables with the parameters and the files that have been parsed
    private Hashtable _paramTable = null;
    private Hashtable _fileTable = null;

    // Misc constants used in the code
    private static final String CONTENT_DISPOSITION = "Content-Disposition";
    private static final String CONTENT_DISPOSITION_NAME = "name=\"";
    private static final String CONTENT_DISPOSITION_FILENAME = "filename=\"";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_MULTI = "multipart/form-data";


    // ----------------------------------------
    // Public Methods
    // ----------------------------------------
    public MultipartHttpServletRequest(HttpServletRequest servletRequest)
	throws IOException, IllegalArgumentException
    {
	// The super call must come first, so the null check follows it.
	super(servletRequest);
	// The request must be not null
	if (servletRequest == null) {
	    throw new IllegalArgumentException("null servletRequest");
	}

	// We delegate parsing to MimeMultipart
	MimeMultipart mmp = null;

	// Allocate the tables
	_paramTable = new Hashtable();
	_fileTable = new Hashtable();

	// MimeMultipart takes the boundary and body from this data source.
	ServletRequestDataSource dataSource =
	    new ServletRequestDataSource(servletRequest);

	try {
	    // Parse the stream
	    mmp = new MimeMultipart(dataSource);
	} catch (MessagingException me) {
	    throw new IOException("MimeMultipart failed: " + me.getMessage());
	} catch (ClassCastException cce) {
	    // Any parse failure reaches callers as an IOException, whatever its cause.
	    throw new IOException("MimeMultipart failed: not Mime content-type " +
				  cce.getMessage());
	}
	// A failure in any part aborts construction, so no partly filled tables are exposed.
	try {
	    // Parse the parts
	    parseMultiPart(mmp, _paramTable, _fileTable);
	} catch (IOException ex) {
	    throw new IOException("parseMultiPart has thrown IOException: " + ex.getMessage());
	} catch (MessagingException ex) {
	    throw new IOException("parseMultiPart has thrown MessagingException: " + ex.getMessage());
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
	    // Only the first value; values are kept in part order, so this is the first occurrence in
	    // the body.
	    return paramValues[0];
	} else {
	    return null;
	}

    }	

    /**
       Return an array with all values for that particular parameter
       name.
       Values from input fields of type "checkbox" and "multiple"
       select lists may return multiple values for the same parameter
       name.
       
       @param name the parameter name
       @return String[] an array of strings
    */
    public String[] getParameterValues(String name) {
        if (name == null) {
            return null;
        }
	String[] paramValues = (String[]) _paramTable.get(name);
	// Returns the stored array itself, so changes by the caller show up in later calls.
	return paramValues;
    }

    /**
       @return Enumeration the list of parameter names
    */
    public Enumeration getParameterNames() {
	return _paramTable.keys();
    }

    /**
       @return Enumeration the list of parameter names corresponding
       to file parameters
    */
    public Enumeration getFileParameterNames() {
	// A part goes into exactly one table, so file parts are not listed by getParameterNames.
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
	InputStream is = (InputStream) _fileTable.get(name);
	// The same stream object is returned on every call; once read, later callers get the remaining
	// data only.
	return is;
    }

    // ----------------------------------------
    // "Static" Methods
    // ----------------------------------------
    
    /**
       Reads an InputStream to its end and returns a String containing all the data.
    */
    protected static String inputStreamToString(InputStream in) throws IOException {
	// ByteArrayOutputStream.toString decodes with the platform default charset.
	ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read = 0;
        while (read != -1) {
          byte[] some = new byte[1];
          read = in.read(some);
          if (read != -1) {
            out.write(some);
          }
        }
        out.flush();
        out.close();
        return out.toString();
    }
    
    // Delegate the parsing to MimeMultipart
    protected static void parseMultiPart(MimeMultipart mmp,
						Hashtable paramTable,
						Hashtable fileTable)
      throws IOException, MessagingException
    {
	// Parts are handled in body order, which sets the order of repeated parameter values.
	int count = mmp.getCount();
	for (int i = 0; i < count; i++) {
	    BodyPart bp = mmp.getBodyPart(i);
	    // Only mime body parts are accepted
	    if (! (bp instanceof MimeBodyPart)) {
		// One non-Mime part rejects the whole request.
		throw new IOException ("Content is not Mime");
	    }
	    MimeBodyPart mbp = (MimeBodyPart) bp;
	    parseBody(mbp, paramTable, fileTable);
	}
    }

    private static void parseBody(MimeBodyPart mbp,
				  Hashtable paramTable,
				  Hashtable fileTable)
     throws IOException, MessagingException, ParseException
    {

	String contentType = null;
	String value = null;
	String fileName = null;
	String paramName = null;
	
	// Go fetch the names, the InputStream and the headers
	String [] retArray = getNames(mbp);
	paramName = retArray[0];

	// Parts without a name attribute are skipped
	if (paramName == null) {
	    return;
	}

	fileName = retArray[1];

	InputStream is = null;
	is = mbp.getInputStream();
	String [] conts = mbp.getHeader(CONTENT_TYPE);

	// A part is a plain parameter only with neither a Content-Type nor a filename. A filename=""
	// attribute gives "" rather than null, so that part is treated as a file.
	if ((conts == null) && (fileName == null)) {
	    // The part is a simple atom
	    value = inputStreamToString(is);
	    // Plain values are read fully and closed here. File streams stay open and belong to
	    // whoever gets them from getFileParameter.
	    is.close();
	    putParameter(paramTable, paramName, value);
	} else {
	    // The part is a file.
	    // We save the stream of data
	    // under the correspondent name

	    if (conts != null) {
		contentType = conts[0];
		// A nested multipart part is rejected before its stream is stored.
		if (contentType.startsWith("multipart"))
		    throw new IOException ("nested multipart not allowed");
	    }
	    // A repeated file name replaces the earlier stream, while repeated plain names accumulate
	    // values.
	    fileTable.put(paramName, is);
	}
    }

    /**
     * Returns {name, filename}, each null if absent. Only the first Content-Disposition header is
     * examined.
     */
    static private String [] getNames(MimeBodyPart mbp) throws MessagingException,  ParseException 
    {
	String [] retArray = new String[2];

	// Check that the Content-Disposition is present
	// and then look for the parameter name
	String [] dis = mbp.getHeader(CONTENT_DISPOSITION);

	if (dis !=null) {
	    // Load the paramName
	    int s_index = dis[0].indexOf(CONTENT_DISPOSITION_NAME);
	    if (s_index != -1){
		// The value ends at the next ". If there is none, it runs to the header end minus the
		// closing quote. For form-data; name="a"; filename="f.txt" this gives "a" here and "f.txt"
		// below.
		int e_index = dis[0].indexOf("\";",s_index + CONTENT_DISPOSITION_NAME.length());
		if (e_index == -1) {
		    retArray[0] = dis[0].substring(s_index + CONTENT_DISPOSITION_NAME.length(), 
						   dis[0].length()-1);
		} else {
		    retArray[0] = dis[0].substring(s_index + CONTENT_DISPOSITION_NAME.length(),
						   e_index);
		}
	    }

	    // Load the fileName
	    s_index = dis[0].indexOf(CONTENT_DISPOSITION_FILENAME);
	    if (s_index != -1){
		int e_index = dis[0].indexOf("\";",s_index + CONTENT_DISPOSITION_FILENAME.length());
		if (e_index == -1) {
		    retArray[1] = dis[0].substring(s_index + CONTENT_DISPOSITION_FILENAME.length(),
						   dis[0].length()-1);
		} else {
		    retArray[1] = dis[0].substring(s_index + CONTENT_DISPOSITION_FILENAME.length(),
						   e_index);
		}
	    }
	    
	}

	return retArray;
    }


    private static void putParameter(Hashtable paramTable, String key,
				     String value) {
	// Store string value into the hash
	String[] values = null;
	if (paramTable.containsKey(key)) {
	    // Adding a value to an existing parameter
	    String[] oldValues = (String[]) paramTable.get(key);
	    // Appends by copying into an array one longer: {"x"} plus "y" gives {"x", "y"}.
	    values = new String[oldValues.length + 1];
	    for (int i = 0; i < oldValues.length; i++) {
		values[i] = oldValues[i];
	    }
	    values[oldValues.length] = value;
	} else {
	    // Creating a first value for the parameter
	    values = new String[1];
	    values[0] = value;
	}
	paramTable.put(key, values);
    }

}
