package com.meltatra.xslui.xslutil;

import java.io.OutputStream;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/** 
 * Thread Safe XSL Processor.
 * 
 * <pre>
 * Example:
 *          XSLProcessor processor = new XSLProcessor(xslDocument);
 *          processor.process(document, outputStream);
 * </pre>
 */
public class XSLProcessor {
    
    /**
     * Constructor fully specified. 
     *
     * @param xslDoc XSL document
     * @param xslCache cache of include XSL documents; may be null
     * @param errorHandler error handler; may be null
     * @param id id to assign to translet
     * @param useTranslets whether to compile the stylesheet into XSLTC translets
     * @throws XSLProcessingException if problem occurred
     */
    public XSLProcessor(Document xslDoc, XSLIncludeResolver xslCache,
        XSLXMLLogHandler errorHandler,
        String id, boolean useTranslets)
        throws XSLProcessingException {
        try {
            init(xslDoc, xslCache, errorHandler, id, useTranslets);
        } catch (TransformerConfigurationException se) {
            // Only the message is kept, prefixed with the class name.
            throw new XSLProcessingException("XSLProcessor: " +
                se.getMessage());
        }
    }
    
    
    /**
     * Constructor for XSL Document only.
     *
     * @param xslDoc XSL document
     * @throws XSLProcessingException if problem occurred
     */
    public XSLProcessor(Document xslDoc)
        throws XSLProcessingException {
        try {
            // Plain JAXP: no include cache, no error handler, no translets.
            init(xslDoc, null, null, null, false);
        } catch (TransformerConfigurationException se) {
            throw new XSLProcessingException("XSLProcessor: " +
                se.getMessage());
        }
    }
    
    
    /**
     * Process the input document.
     *
     * @param xmlDoc xml document to apply the stylesheet to
     * @param outputStream OutputStream of the page to contain the
     * result of the transform
     * @throws XSLProcessingException if could not process document
     */
    public void process(Document xmlDoc,
        OutputStream outputStream) throws XSLProcessingException {
        Transformer transformer = null;
        
        // Null inputs are rejected before a transformer is created.
        if (xmlDoc == null) {
            throw new XSLProcessingException("XSLProcessor: xmlDoc null");
        }
        
        if (outputStream == null) {
            throw new XSLProcessingException("XSLProcessor: outputStream null");
        }
        
        /*
         * Each time a transformation is done, create a new transformer
         * from the shared templates.
         */
        try {
            // Templates is the shared, thread-safe compiled form, but a Transformer must not be
            // used by two threads at once. A fresh transformer per call is what lets one
            // XSLProcessor serve concurrent callers.
            transformer = _templates.newTransformer();
        } catch (TransformerConfigurationException tce) {
            throw new XSLProcessingException(
                "XSLProcessor: transformer could not be created : " +
                tce.getMessage());
        }
        
        if (transformer == null) {
            throw new XSLProcessingException("XSLProcessor: _transformer null");
        }
        
        try {
            // Output settings come from the stylesheet. This method never closes outputStream; the
            // caller owns it.
            transformer.transform(new DOMSource(xmlDoc), new StreamResult(
                outputStream));
        } catch (TransformerException te) {
            /*
             * Report the failure with the message of the original exception
             */
            throw new XSLProcessingException("XSLProcessor: transform failed (" +
                te.getMessage() + ")");
        }
    }
    
    
    /**
     * Main test method for this class.   Transforms an XML file with an
     * XSL template and prints output to the console.
     *
     * @param args Command-line arguments. The first of which is the
     * XML file and the second being the XSL template file.
     */
    public static void main(String args[]) {
        // Check for right arguments.
        Document xmldoc = null;
        Document xsldoc = null;
        
        // Exactly two arguments are required; otherwise it exits with status 1, as on every
        // failure below.
        if (args.length != 2) {
            System.err.println("Usage: XSLProcessor <XML file> <XSLT file>");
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
            System.err.println("Couldn't parse " + xmlfilename + ":" +
                xe.getMessage());
            System.exit(1);
        }
        
        // Parse the XSLT Document
        try {
            // The same builder parses the stylesheet as the XML input.
            xsldoc = parser.parse(xslfilename);
        } catch (XMLProcessingException xe) {
            System.err.println("Couldn't parse " + xslfilename + ":" +
                xe.getMessage());
            System.exit(1);
        }
        
        // Process the XML document with the XSLT document onto the console
        XSLProcessor processor = null;
        try {
            processor = new XSLProcessor(xsldoc);
            processor.process(xmldoc, System.out);
        } catch (XSLProcessingException xe) {
            System.err.println("Couldn't process " + xslfilename + " : " +
                xe.getMessage());
            System.exit(1);
        }
    }
    
    
    /**
     * Initialize the XSL Processor.
     *
     * @param xslDoc the XSL document
     * @param cacheHandler the include cache
     * @param errorHandler error handler to use; null if unknown
     * @param xslName name given to the translet
     * @param useTranslets whether to compile the stylesheet into XSLTC translets
     * @throws TransformerConfigurationException if problems occurred
     */
    private void init(Document xslDoc, XSLIncludeResolver cacheHandler,
        XSLXMLLogHandler errorHandler,
        String xslName, boolean useTranslets)
        throws TransformerConfigurationException {
        
        String destTransletsDir = null;
        
        if (useTranslets){
            // Set the property javax.xml.transform.TransformerFactory system
            // property
            String key = "javax.xml.transform.TransformerFactory";
            String value = "org.apache.xalan.xsltc.trax.TransformerFactoryImpl";
            Properties props = System.getProperties();
            // Setting this system property affects the whole JVM, so this and every later
            // TransformerFactory.newInstance() call that relies on the property get the XSLTC
            // factory, not only this processor. It has to happen before the newInstance() call
            // below.
            props.put(key, value);
            System.setProperties(props);
            
            // get the destTransletsDir
            destTransletsDir = props.getProperty(
                TRANSLETS_LIBPATH_PROPERTY);
            // When translets are requested, the libPath system property must be set, or
            // construction fails before any factory is created.
            if (destTransletsDir == null) {
                throw new TransformerConfigurationException("Unable to " +
                    "determine the destination dir for XSLTC Translets.");
            }
        }
        
        /*
         * Use the TransformerFactory to process the stylesheet into
         * Templates.
         */
        TransformerFactory transformerFactory =
            TransformerFactory.newInstance();
        
        if (useTranslets) {
            // These are XSLTC factory attributes. Per JAXP, a factory that does not recognise an
            // attribute throws IllegalArgumentException, which is not caught here and leaves the
            // constructor unchecked.
            transformerFactory.setAttribute("translet-name", xslName);
            transformerFactory.setAttribute("package-name", TRANSLETS_PACKAGE);
            // The compiled translet is also written to TRANSLETS_JAR in the libPath directory.
            transformerFactory.setAttribute("generate-translet", Boolean.TRUE);
            transformerFactory.setAttribute("destination-directory", destTransletsDir);
            transformerFactory.setAttribute("jar-name", TRANSLETS_JAR);
        }
        
        // Without a handler, the factory keeps its default error reporting.
        if (errorHandler != null) {
            transformerFactory.setErrorListener(new XSLErrorHandler(
                errorHandler));
        }
        
        // Resolve xsl:include through the cache, if one is given.
        if (cacheHandler != null) {
            // Without a cache, xsl:include and xsl:import hrefs are resolved the factory's default
            // way.
            transformerFactory.setURIResolver(new XSLURIResolver(cacheHandler));
        }
        
        // Create a Templates object from the new TransformerFactory
        try {
            // The stylesheet is compiled once here; every process call reuses the result. Only the
            // message of a failure is carried into the new exception, prefixed with the class
            // name.
            _templates = transformerFactory.newTemplates(new DOMSource(xslDoc));
            
        } catch (TransformerConfigurationException se) {
        // Append the type to the error message to make it more obvious what failed.
        
        throw new TransformerConfigurationException("XSLProcessor: " +
            se.getMessage());
        }
        
    }
    
    
    /**
     * Inner class for doing xsl:include processing.
     */
    private class XSLURIResolver implements URIResolver {
        
        /**
         * Constructor.
         *
         * @param xslCache caching class use to resolve XSLs
         */
        XSLURIResolver(XSLIncludeResolver xslCache) {
            _xslCache = xslCache;
        }
        
        
        /**
         * Resolve an included stylesheet through the cache.
         *
         * @param href href part of uri
         * @param base base part of uri
         * @return DOMSource of included document
         * @throws TransformerException if problems occurred
         */
        public Source resolve(String href, String base)
            throws TransformerException {
            
            // init installs this resolver only with a non-null cache, so this applies only to a
            // resolver built some other way.
            if (_xslCache == null) {
                throw new TransformerException(
                    "XSLURIResolver: called without a cache " + href);
            }
            
            Document includeDoc = null;
            
            // get the doc
            try {
                // Only href is used and base is ignored, so an include resolves to the same cached
                // document whichever stylesheet includes it.
                includeDoc = _xslCache.getXSLInclude(href);
            } catch (XSLProcessingException xe) {
                throw new TransformerException("XSLURIResolver: Couldn't get " +
                    href + " : " + xe.getMessage());
            }
            
            // Return the cached include document as a DOM source.
            return new DOMSource(includeDoc);
            
        }
        
        private XSLIncludeResolver _xslCache = null;
    }
    
    
    /**
     * Inner class to handle errors of the XSLT processor; warnings
     * are logged, errors are thrown.
     */
    private class XSLErrorHandler implements ErrorListener {
        
        /**
         * Constructor for class
         */
        XSLErrorHandler(XSLXMLLogHandler logHandler) {
            _logHandler = logHandler;
        }
        
        
        /**
         * Get an exception message string that includes
         * the actual exception message as well as the line number
         * information (if available).
         *
         * @param te the exception descriptor
         * @return formatted message string
         */
        private String getParseExceptionInfo(TransformerException te) {
            
            String info = te.getMessageAndLocation();
            
            SourceLocator locator = te.getLocator();
            
            // If it exists, print out the line number information, too
            if (locator != null) {
                int lnum = locator.getLineNumber();
                
                if (lnum != 0) {
                    // The line is appended directly, without a space, for example "...(line =
                    // 12)".
                    info = info + "(line = " + lnum + ")";
                }
            }
            
            return info;
        }
        
        
        /**
         * Handle the warning.
         */
        public void warning(TransformerException te)
            throws TransformerException {
            
            // A warning only logs, through the error channel, and processing continues.
            // _logHandler is non-null because init creates this listener only for a non-null
            // handler.
            _logHandler.error("Warning: " + getParseExceptionInfo(te));
        }
        
        
        /**
         * Handle the error.
         */
        public void error(TransformerException te)
            throws TransformerException {
            
            String message = "Error: " + getParseExceptionInfo(te);
            // Recoverable errors are rethrown too, so any stylesheet error aborts the compile or
            // transform. Only the formatted text survives, not the original exception.
            throw new TransformerException(message);
        }
        
        
        /**
         * Handle the fatal error.
         */
        public void fatalError(TransformerException te)
            throws TransformerException {
            
            String message = "Fatal Error: " + getParseExceptionInfo(te);
            
            throw new TransformerException(message);
        }
        
        private XSLXMLLogHandler _logHandler = null;
    }
    
    
    /**
     * Parsed XSL.
     */
    private Templates _templates = null;
    private static final String TRANSLETS_JAR = "iabs-translets.jar";
    private static final String TRANSLETS_PACKAGE = "com.sun.iabs.translets";
    private static final String TRANSLETS_LIBPATH_PROPERTY =
        "com.sun.iabs.translets.libPath";
    
}
