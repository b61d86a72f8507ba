package com.meltatra.xslui.xslutil;

import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * XSL processor pool.
 */
public class XSLProcessorPool {
    
    /**
     * Constructor
     */
    public XSLProcessorPool() {
        _xslDoc = null;
        _xslCache = null;
        _errorHandler = null;
    }
    
    
    /**
     * Set the XSL DOM document of this object.
     *
     * @param xslDoc XSL Document
     */
    public synchronized void setXSLDoc(Document xslDoc) {
        _xslDoc = xslDoc;
        // Every configuration setter drops the cached processor, so the next process call rebuilds
        // it with the new settings.
        clear();
    }
    
    
    /**
     * Get the XSL DOM document of this object.
     *
     * @return XSL Document
     */
    public Document getXSLDoc() {
        return _xslDoc;
    }
    
    
    /**
     * Set the cache handler.
     *
     * @param xslCache new cache handler
     */
    public void setCacheHandler(XSLIncludeResolver xslCache) {
        _xslCache = xslCache;
        clear();
    }
    
    
    /**
     * Set the error handler.
     *
     * @param errorHandler new error handler; may be null
     */
    public void setErrorHandler(XSLXMLLogHandler errorHandler) {
        _errorHandler = errorHandler;
        clear();
    }
    
    
    /**
     * Set the id for this XSL.
     *
     * @param id ID of entry
     */
    public void setId(String id) {
        _id = id;
        clear();
    }
    
    
    /**
     * Process the XML document onto the supplied OutputStream but
     * ensuring thread safety.<br>
     *
     * @param xmlDoc xml document to process
     * @param outputStream stream to send results to
     * @param useTranslets whether to compile the stylesheet into XSLTC translets
     * @throws XSLProcessingException if problems occurred
     */
    public void process(Document xmlDoc, OutputStream outputStream,
        boolean useTranslets)
        throws XSLProcessingException {
        XSLProcessor xslProcessor;
        
        // The lock is the pool's own, as in setXSLDoc and clear, so a processor built from a
        // stylesheet that is being replaced cannot be cached after the replacement clears it. The
        // processor is built at most once per configuration while holding the lock, and the
        // transform itself runs outside it so calls can proceed concurrently.
        synchronized (this) {
            if (_xslProcessor == null) {
                // useTranslets only takes effect when the processor is built. Later calls with a
                // different flag reuse the cached processor until a setter or clear drops it.
                _xslProcessor = new XSLProcessor(_xslDoc, _xslCache,
                    _errorHandler, _id, useTranslets);
            }
            
            // A local reference lets the transform finish with this processor even if clear nulls
            // the field meanwhile.
            xslProcessor = _xslProcessor;
        }
        
        xslProcessor.process(xmlDoc, outputStream);
    }
    
    
    /**
     * Drop the cached processor so it is rebuilt on next use.
     */
    public void clear() {
        synchronized (this) {
            _xslProcessor = null;
        }
    }
    
    
    /**
     * Main test method for this class.   Transforms an XML file with an
     * XSL template and prints output to the console.
     *
     * @param args The first of which is the XML file and the second being the
     * XSL template.
     */
    public static void main(String args[]) {
        // Check for right arguments.
        Document xmldoc = null;
        Document xsldoc = null;
        
        if (args.length != 2) {
            System.err.println("Usage: XSLProcessorPool <XML file> <XSLT file>");
            System.exit(1);
        }
        
        String xmlfilename = args[0];
        String xslfilename = args[1];
        
        // Parse the XML document
        XMLDOMBuilder parser = null;
        
        try {
            parser = new XMLDOMBuilder();
            xmldoc = parser.parse(xmlfilename);
        } catch (XMLProcessingException xe) {
            System.err.println("Couldn't parse " + xmlfilename + " : " +
                xe.getMessage());
            System.exit(1);
        }
        
        // Parse the XSLT Document
        try {
            xsldoc = parser.parse(xslfilename);
        } catch (XMLProcessingException xe) {
            System.err.println("Couldn't parse " + xslfilename + " : " +
                xe.getMessage());
            System.exit(1);
        }
        
        // Process the XML document with the XSLT document onto the console
        XSLProcessorPool processorPool = null;
        try {
            processorPool = new XSLProcessorPool();
            processorPool.setXSLDoc(xsldoc);
            // false selects the standard factory rather than XSLTC translets.
            processorPool.process(xmldoc, System.out, false);
        } catch (XSLProcessingException xe) {
            System.err.println("Couldn't process " + xslfilename + " : " +
                xe.getMessage());
            System.exit(1);
        }
    }
    
    
    private Document _xslDoc = null;
    private XSLProcessor _xslProcessor = null;
    private XSLIncludeResolver _xslCache = null;
    private XSLXMLLogHandler _errorHandler = null;
    private String _id = null;
}
