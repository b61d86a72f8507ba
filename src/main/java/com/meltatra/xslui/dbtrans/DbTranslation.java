package com.meltatra.xslui.dbtrans;

import com.meltatra.xslui.xslutil.XMLDOMBuilder;
import com.meltatra.xslui.xslutil.XMLProcessingException;

import java.io.File;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Registry of the xlate templates of a translation dir. A template serves the XML type named by
 * its document element tag; its DB type is the file name between "xlate-" and the extension, so
 * xlate-inetOrgPerson.xml gives "inetOrgPerson".
 */
public class DbTranslation {

   /**
    * Construct a DB translator by reading the contents of 
    * the translation dir.
    * @param xlateDirPath - Directory path for the translation file folder.
    */
    public DbTranslation(File xlateDirPath) throws DbTransException {
        File[] xlateFiles = xlateDirPath.listFiles(new XlateFilenameFilter());
        if (xlateFiles == null) {
            throw new DbTransException(
              DbTransException.CANT_READ_XLATE_FILE, xlateDirPath.toString());
        }

        XMLDOMBuilder builder;
        try {
            builder = new XMLDOMBuilder();
        } catch (XMLProcessingException xpe) {
            throw new DbTransException(DbTransException.DOM_ERROR, xpe.getMessage());
        }

        for (int i = 0; i < xlateFiles.length; i++) {
            String fileName = xlateFiles[i].getName();
            Document xlateDoc;
            try {
                xlateDoc = builder.parse(xlateFiles[i].getPath());
            } catch (XMLProcessingException xpe) {
                throw new DbTransException(DbTransException.IMPROPER_FORMAT_IN_XLATE,
                  fileName + " : " + xpe.getMessage());
            }
            // The walker stops at whitespace-only text, so indentation is dropped.
            removeBlankText(xlateDoc.getDocumentElement());

            String xmlType = xlateDoc.getDocumentElement().getTagName();
            int dot = fileName.lastIndexOf('.');
            _xlateTable.put(xmlType, xlateDoc);
            _dbTypeTable.put(xmlType, fileName.substring("xlate-".length(),
              (dot < 0) ? fileName.length() : dot));
        }
    }

    /**
     * @return the xlate template serving this XML type, or null when none does.
     */
    public Document getXlateTreeForXMLType(String xmlType) {
        return (Document) _xlateTable.get(xmlType);
    }

    /**
     * @return the DB type of the template serving this XML type, or null when none does.
     */
    public String getDbTypeForXMLType(String xmlType) {
        return (String) _dbTypeTable.get(xmlType);
    }

    /**
     * @return the text of the element's first text child, or null when it has none.
     */
    public static String getElementContent(Element element) {
        for (Node child = element.getFirstChild(); child != null;
          child = child.getNextSibling()) {
            if (child instanceof Text) {
                return child.getNodeValue();
            }
        }
        return null;
    }

    private static void removeBlankText(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.TEXT_NODE
              && child.getNodeValue().trim().length() == 0) {
                node.removeChild(child);
            } else {
                removeBlankText(child);
            }
            child = next;
        }
    }

    private Hashtable _xlateTable = new Hashtable();
    private Hashtable _dbTypeTable = new Hashtable();
}
