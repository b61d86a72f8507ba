/*
 * Presents a servlet request body through the activation DataSource interface. The request's input
 * stream is fetched once in the constructor, and that same stream is returned on every call, so
 * all readers share one read position. The content type comes from the request; getOutputStream
 * returns null, so the source cannot be written to.
 */
package com.meltatra.xslui.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;
import javax.servlet.ServletRequest;

public class ServletRequestDataSource implements DataSource
{
    public ServletRequestDataSource (ServletRequest sr)
        throws IOException
    {
        if (sr == null)
            throw new IOException ("ServletRequestDataSource: null request");

        req = sr;
        is = req.getInputStream();
    }

    public String getContentType()
    {
        return req.getContentType();
    }

    public InputStream getInputStream()
    {
        return is;
    }

    public OutputStream getOutputStream()
    {
        return null;
    }

    public String getName()
    {
        return "ServletRequestDataSource";
    }

    private ServletRequest req   = null;
    private InputStream    is  = null;
}
