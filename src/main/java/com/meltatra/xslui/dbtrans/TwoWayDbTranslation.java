package com.meltatra.xslui.dbtrans;

import com.meltatra.xslui.ui.Logging;
import com.meltatra.xslui.xslutil.XMLDOMBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class containing a registry of all known XML format types corresponding
 * to a given xlate file. Used to convert a given XML file into a
 * MCirrupus DB Entry
 */
public class TwoWayDbTranslation extends DbTranslation {

    /*-----------------------------------------------------------------
     * Public API.
     *-----------------------------------------------------------------
     */

   /**
    * Construct a DB translator by reading the contents of 
    * the translation dir.
    * @param xlateDirPath - Directory path for the translation file folder.
    */
    public TwoWayDbTranslation(File xlateDirPath) throws DbTransException {
        super(xlateDirPath);
    }

    /**
     * Recursive trace dump of a node. Attributes are printed at indent+2 and children at indent+1.
     * An attribute node logs only its name and value and does not recurse.
     */
    public static void
    dump(Node anode, int indent) {
	if (Node.ATTRIBUTE_NODE == anode.getNodeType()) {
	    String AttrVal = anode.getNodeValue();
            Logging.trace(32, "node:("+indent+")Attr> "+anode.getNodeName()+" ("+anode.getPrefix()+"|"+anode.getNamespaceURI() + "|"+anode.getLocalName() + ") ["+AttrVal+"]");
	} else {
            Logging.trace(32, "node:("+indent+")Name> "+anode.getNodeName()+" ("+anode.getPrefix()+"|"+anode.getNamespaceURI() + "|"+anode.getLocalName() + ")");
	    
            Logging.trace(32, "node:("+indent+")Class> "+anode.getClass().getName()+" Type > "+anode.getNodeType());
	    String aval=anode.getNodeValue();
            if (null != aval)
		 Logging.trace(32, "node:("+indent+")Value> "+aval);
	    if (anode.hasAttributes()) {
		NamedNodeMap nl = anode.getAttributes();
		for (int i=0;i<nl.getLength();i++) {
		    Node n = nl.item(i);
		    dump(n, indent+2);
		}
	    }
	    if (anode.hasChildNodes()) {
		NodeList nl = anode.getChildNodes();
		for (int i=0;i<nl.getLength();i++) {
		    Node n = nl.item(i);
		    dump(n, indent+1);
		}
	    }
	}

    }

    /**
     * Runs with orderCheck off, so unmatched attributes and elements are skipped instead of
     * failing.
     */
    public void reverseTranslate(org.w3c.dom.Element entryElement, XML2DbTranslatable dbEntry) 
      throws DbTransException { 
	reverseTranslate (entryElement, dbEntry, false);
    }

   /**
    * Return the result of a XML to DB Entry mapping.
    * @param entryElement - the XMl Object to translate to DB Format.
    * @param dbEntry - the Java objet. used to store the result of the
    * translated MCirrupus DB.
    * @param orderCheck - fail if the XML is not in the xlate order.
    */
    public void reverseTranslate(org.w3c.dom.Element entryElement, 
      XML2DbTranslatable dbEntry, boolean orderCheck) throws DbTransException {

        String entryType;

        if(entryElement == null) {
            throw new DbTransException(
              DbTransException.INVALID_PARAMETER, "null entryElement");
        }

        if(dbEntry == null) {
            throw new DbTransException(
              DbTransException.INVALID_PARAMETER, "null dbEntry");
        }

        // need to set the entry type information here.
        entryType = entryElement.getTagName();
	
	// set the DB Entry type
        String dbType = super.getDbTypeForXMLType(entryType);
        if(dbType == null) {
            throw new DbTransException(
              DbTransException.DB_TYPE_ERROR,
              "getDbTypeForXMLType: can't find xlate template for " +
              entryType);
        }
        dbEntry.setDbType(dbType);
	// The xlate tree is chosen by the tag name of the data element.
	Document xlateDoc = super.getXlateTreeForXMLType(entryType);
	Element xlateElt = xlateDoc.getDocumentElement();

        boolean success = convertWriteTree(xlateElt, entryElement, dbEntry, 
	  false, orderCheck);
	// A false result only happens with orderCheck set. By the time this is thrown, dbEntry may
	// already hold values written during the walk.
	if(! success) {
	    throw new DbTransException(
	      DbTransException.XML_NOT_IN_ORDER);
	}
    }

    // unified tree translator routine from xml to db, entry point
    // called recursively when possible !
    private boolean convertWriteTree(Element xlateElt, 
                              Element dataElt, 
                              XML2DbTranslatable dbEntry,
                              boolean cursing,
			      boolean orderCheck)
				throws DbTransException {
        // Walks the xlate siblings and the data siblings together. A name mismatch moves only the
        // xlate side forward. A match consumes the data element, and then either continues with
        // the next data sibling (cursing) or stops (the top-level call handles a single element).
        // Returns false only when orderCheck finds an unmatched attribute or element.
        Element currentXlateElt = xlateElt;
        Element currentDataElt = dataElt;
        String attrToWriteName = null;
        // Buffers a multi-valued field. Repeated data elements add values here, and the whole list
        // is written with one setDbValues when the name changes or the level ends. The list is
        // never empty while the name is set.
        ArrayList attrToWriteValues = null;
	// Only filled when orderCheck is set. It holds the xlate tag names already matched at this
	// level.
	ArrayList xlateEltsMatched = new ArrayList();

        // a registry of information regarding multiple nodes with same name
        // it serves to assist in clearing those fields in the db
        // which may have not had a value assigned by the xlate process
        // it is indexed by the db field name and holds the map of
        // attribute fields to be removed along with it
        HashMap removeDbFields = new HashMap(3);

        do {
            if (currentXlateElt == null) {
                // nothing left to match against, complete pending write
                if (attrToWriteName != null) {
                    dbEntry.setDbValues(attrToWriteName,
                      (String[]) attrToWriteValues.toArray(new String[1]));
                    attrToWriteName = null;
                }
                break;
            }

            String dataEltName = null;

            String xlateEltName = currentXlateElt.getNodeName();
            dataEltName = currentDataElt.getNodeName();

            if (xlateEltName.equals(dataEltName)) { // tag names match

                boolean found = false;

                Element matchingXlateElt = currentXlateElt;

                // tentative attr to write
                HashMap tempAttrs = new HashMap(3);
                HashMap tempRemoveAttrs = new HashMap(3);
                // set when the matching xlate element has
                // constant attributes
                boolean fixed_attr = false;
                String varDataVal = null;

                // find the first xlate element that matches with the
                // current data element's name and attributes
                while (!found && matchingXlateElt != null
                  && matchingXlateElt.getNodeName().equals(
                  currentDataElt.getNodeName())) {

                    boolean isVarExpr = false;
                    fixed_attr = false;
                    tempAttrs.clear();
                    tempRemoveAttrs.clear();

                    boolean match = true; // optimistic
                    int i = 0;

                    NamedNodeMap data_attr_list
                      = currentDataElt.getAttributes();
                    // Steps through the data attributes by index and stops at the first mismatch.
                    for (Attr dataattr = null;
                      match && data_attr_list != null
                      && (dataattr = (Attr) data_attr_list.item(i++))
                      != null;) {
                        String dataname = dataattr.getName();
                        Attr xlateattr = matchingXlateElt.
                          getAttributeNode(dataname);
                        // unmatched attribute names fail the match
                        // only when checking the order

                        if (xlateattr == null) {
			    if (orderCheck) {
				return (false);
			    }
                            // ignore for now !
                            continue;
                        }

                        String axlatename = xlateattr.getName();
                        String axlateval = xlateattr.getValue();
                        boolean is_db = false;
                        boolean is_oc = false;
                        if (axlateval.startsWith(DbTransConstants.VAR_EXPR)) {
                            isVarExpr = true;
                        }
                        if (axlateval.startsWith(DbTransConstants.DB)) {
                          is_db = true;
                        } else if (axlateval.startsWith(DbTransConstants.OC)) {
                          is_oc = true;
                        }

                        String adataval = null;

                        dataattr = currentDataElt.
                          getAttributeNode(axlatename);
                        if (dataattr != null)
                            adataval = dataattr.getValue();
                        boolean varExprContainVal = false;

                        if (isVarExpr && axlateval.indexOf("=") > -1) {
                            varExprContainVal = true;
                        }

                        // A constant attribute, or "db:var:name[i]=value", must equal the data
                        // value. A missing data value still counts as a match. Example:
                        // "db:var:mode[1]=on" matches "on" and puts "on" into slot 1 of field
                        // "mode".
                        if (!is_db && !is_oc|| varExprContainVal) {
                            fixed_attr = true;
                            String valToCompare = axlateval;
                            int x = axlateval.indexOf("=");

                            if (varExprContainVal) {
                                valToCompare = axlateval.substring(x+1);
                            }

                            if (adataval != null && !valToCompare.equals(adataval)) {
                                match = false;
                            } else {
                            // update tempAttrs w/ the db field name and value
                                if (varExprContainVal) {
                                    String field = axlateval.substring(
                                      DbTransConstants.VAR_EXPR.length(), x);
                                    int index = getVarExprIndex(field);
                                    field = field.substring(0, field.indexOf(
                                      DbTransConstants.BRACKET_OPEN));
                                    adataval = updateVarExprValue(
                                      (String) tempAttrs.get(field),
                                      adataval, index);
                                    tempAttrs.put(field, adataval);
                                }
                            }
                        } else if(axlateval.startsWith(DbTransConstants.XML_EXPR)
                          || axlateval.startsWith(DbTransConstants.EXPR_EXPR)
                          || axlateval.startsWith(DbTransConstants.COUNT_EXPR)) {
                            continue;
                        } else { 
                            // update tempAttrs w/ the db field name and value
                            String field = null;
                            int index = 0;
                            // For "db:var:mode[2]" the field is "mode" and the slot is 2. An index
                            // that does not parse throws IMPROPER_FORMAT_IN_XLATE.
                            if (isVarExpr) {
                                field = axlateval.substring(
                                  DbTransConstants.VAR_EXPR.length());
                                index = getVarExprIndex(field);
                                if (index < 0) {
                                    throw new DbTransException(
                                      DbTransException.IMPROPER_FORMAT_IN_XLATE,
                                      "Invalid expression for field");
                                }
                                field = field.substring(0, field.indexOf(
                                  DbTransConstants.BRACKET_OPEN));
                            } else {
                                field = axlateval.substring(
                                  DbTransConstants.DB.length());
                            }
                            // Every mapped attribute field is recorded for removal, even when the
                            // data lacks it. This way, clearing the element's field also clears
                            // its attribute fields.
                            tempRemoveAttrs.put(field, "");
                            if(null != adataval) {
                                if (isVarExpr) {
                                    adataval = updateVarExprValue(
                                      (String) tempAttrs.get(field),
                                      adataval, index);
                                }
                                tempAttrs.put(field, adataval);
                            }
                        }

                        if (is_oc) {
                            String fieldValue = axlateval.substring(
                              DbTransConstants.OC.length());
                            // "oc:" with nothing after it adds no objectclass value.
                            if (fieldValue.length() > 0) {
                                tempAttrs.put("objectclass", fieldValue);
                            }

                        }

                    }

                    // if match then found the xlate pattern (how beautiful !)
                    // break out of this loop and handle transfer of data as 
                    // appropriate
                    if (match) {
			// Recorded so that, when the xlate siblings run out, a data tag seen earlier is not
			// reported as out of order.
			if (orderCheck) {
			    if (!xlateEltsMatched.contains(xlateEltName)) {
				xlateEltsMatched.add(xlateEltName);
			    }
			}
                        found = true;
                        break;
                    }

                    // get the next possible match choice (same name)
                    // in the xlate definition
                    matchingXlateElt = getNextElementSibling( 
                      matchingXlateElt);
                }

                // found is set when we found a similar attribute configuration
                // for the data element. if Not found, then we continue
                // by processing the next data element
                if (!found) {
		    // Without orderCheck, a data element that matches no alternative is skipped.
		    if (orderCheck) {
			return (false);
		    }

                    currentDataElt = getNextElementSibling( 
                      currentDataElt);
                    if (currentDataElt == null) {
                        break;
                    }

                } else { // found the correct matching element of xlate tree
                    // see if we have to transfer some values
                    // transfer node level attributes to resultset if
                    // applicable

                    boolean hasTextualContent = true;

                    String xlateval = DbTranslation.getElementContent(
                      matchingXlateElt);

                    // When the xlate element has no text, only the attribute values gathered from
                    // its attributes are written.
                    if (xlateval == null) { // no text content
                        hasTextualContent = false;

                        // write the attributes found at the
                        // matching element level
                        if (tempAttrs.size() > 0) {
                            writeAttrFromMap(dbEntry, tempAttrs, true);
                        }
                    } else if (xlateval.startsWith(DbTransConstants.DB)) {
                        String dataval = DbTranslation.getElementContent(
                          currentDataElt);

                        // in case of db:expr, the dbFieldName is embedded
                        // in a string. Find the dbFieldName contained within
                        String dbFieldName =
                          xlateval.substring(xlateval.lastIndexOf(":")+1);
                        // The field name is the first "db:" reference inside the expression,
                        // ending before '+' or '|' or at the end of the string. For example,
                        // "db:expr:db:mail|x" gives "mail", and "db:expr:db:mail" also gives
                        // "mail".
                        if (xlateval.startsWith(DbTransConstants.EXPR_EXPR)) {
                            dbFieldName = xlateval;
                            int i = DbTransConstants.EXPR_EXPR.length();
                            i = dbFieldName.indexOf(DbTransConstants.DB, i);
                            int j = i + DbTransConstants.DB.length();
                            char ch = dbFieldName.charAt(j);
                            while (ch != '+' && ch != '|' && j < dbFieldName.length()) {
                                ch = dbFieldName.charAt(j++);
                            }
                            if (j < dbFieldName.length()) {
                                j--;
                            }
                            dbFieldName = dbFieldName.substring(
                              i + DbTransConstants.DB.length(), j);
                        }

                        // A var expression puts the element text into its slot of the field. It is
                        // written with the other temporary attributes, not as a separate field.
                        if (xlateval.startsWith(DbTransConstants.VAR_EXPR)) {
                            int index = getVarExprIndex(dbFieldName);
                            int x = dbFieldName.indexOf(DbTransConstants.BRACKET_OPEN);
                            if (x > -1) {
                                dbFieldName = dbFieldName.substring(0, x);
                            }
                            dataval = updateVarExprValue((String) tempAttrs.get(dbFieldName),
                              dataval, index);
                            tempAttrs.put(dbFieldName, dataval);
                        }

                        // if the node is a repetition of the previous,
                        // and not defined by an attr
                        // (which translates to fixed_attr)
                        // then this is a multi valued db name. Continue
                        // associating values to that name. Do not treat
                        // this as an attribute.
                        Node prev = currentDataElt.getPreviousSibling();
                        // A repeated tag without constant attributes adds one more value to the
                        // buffered multi-valued field.
                        if (prev != null 
                          && !fixed_attr
                          && currentDataElt.getNodeName().equals(prev.getNodeName())) { 

                            // Blank repetitions are skipped. They neither add a value nor schedule
                            // a removal.
                            if (dataval != null
                              && dataval.trim().length() > 0) {
                                if (attrToWriteName == null) {
                                    attrToWriteName = dbFieldName;
                                    attrToWriteValues = new ArrayList();
                                }
                                attrToWriteValues.add(dataval);

                                // just found a match !
                                removeDbFields.remove(dbFieldName);
                                // write accumulated attribute values (for
                                // 3way properties)
                                if (tempAttrs.size() > 0) {
                                    writeAttrFromMap(dbEntry, tempAttrs, true);
                                }
                            }
                        } else {
                            String write_val = null;

                           int x = dbFieldName.indexOf(DbTransConstants.BRACKET_OPEN);
                            if (x > -1) {
                                dbFieldName = dbFieldName.substring(0, x);
                            }

                            // Keeps the serialized element minus its first and last lines. The
                            // text runs from the first line break after position 2 to the last one
                            // before the final character. For example, "<a>\n<b/>\n</a>\n" gives
                            // "<b/>". If either break is missing, DOM_ERROR is thrown.
                            if(xlateval.startsWith(DbTransConstants.XML_EXPR)) {
				ByteArrayOutputStream ostream
				  = new ByteArrayOutputStream(64);
				try {
                                    XMLDOMBuilder.dumpNode(currentDataElt,
				      ostream, false);
				} catch (Exception xpe) {
				    throw new DbTransException(
				      DbTransException.DOM_ERROR, 
				      "Couldn't dump Elt "+
				      currentDataElt.getTagName()+ 
				      ":"+xpe.getMessage()
				      ); 
				}
				dataval = ostream.toString();
				int index1 = dataval.indexOf('\n', 2);
				int index2 = dataval.lastIndexOf(
				  '\n', dataval.length() - 2); 
				if (index1 < 0 || index2 < 0) {
				    throw new DbTransException(
				      DbTransException.DOM_ERROR, 
				      "Couldn't dump/analyze Elt "+
				      currentDataElt.getTagName()
				      ); 
				}
				dataval = dataval.substring(index1 + 1, index2);
                            }

                            // we might have a write in attrToWriteName/Values
                            if (attrToWriteName != null) {
                                dbEntry.setDbValues(attrToWriteName,
                                  (String[]) attrToWriteValues.toArray(new String[1]));
                                attrToWriteName = null;
                            }

                            //leaf node !
                            if (dataval != null
                              && dataval.trim().length() != 0) {
                                // write accumulated attribute values (for 3way
                                // properties)
                                if (tempAttrs.size() > 0) {
                                    writeAttrFromMap(dbEntry, tempAttrs, true);
                                }

                                // Var expression values already went into tempAttrs above, so
                                // nothing is buffered for them here.
                                if (!xlateval.startsWith(DbTransConstants.VAR_EXPR)) {
                                    attrToWriteName = dbFieldName;
                                    attrToWriteValues = new ArrayList();
                                    attrToWriteValues.add(dataval);
                                }
                            } else {
                                // A blank or missing value schedules the field, and its attribute
                                // fields, for removal. A later non-blank repetition cancels this.
                                removeDbFields.put(dbFieldName,
                                  tempRemoveAttrs);
                            }                        
                        }
                    }

                    // we have found the exact xlate pattern
                    // if it has no textual content and we have data nodes
                    // then we should recurse with CURSING set to true as
                    // all sub-elements should match
                    if (!hasTextualContent && matchingXlateElt.hasChildNodes()
                      && currentDataElt.hasChildNodes()) {
                        Node xlateFirstChild = matchingXlateElt.getFirstChild();

                        if (xlateFirstChild instanceof org.w3c.dom.Element) {
                            Node dataFirstChild = currentDataElt.getFirstChild();

                            if (dataFirstChild instanceof org.w3c.dom.Element) {
                                // recurse in new tree element on tree.
				boolean success = convertWriteTree(
                                  (Element) xlateFirstChild,
                                  (Element) dataFirstChild,
                                  dbEntry, true, orderCheck); 
				if (!success) {
				    return (false);
				}

                            } else {
                                throw new DbTransException(
                                  DbTransException.DB_XML_ERROR,
                                  "converWriteTree: Non Element child found in " +
                                  currentDataElt.getTagName());
                            }
                        } else {
                            throw new DbTransException(
                              DbTransException.IMPROPER_FORMAT_IN_XLATE, 
                              "converWriteTree: Non Element child found in " +
                              matchingXlateElt.getTagName());
                        }
                    }
                    // dig brother, dig !
                    if (!cursing) {
                        break; // get out of infinite loop or it is an error
                    } 

                    currentDataElt = getNextElementSibling( 
                      currentDataElt);

                }

            } else { 
                // tag names not match: complete any pending write
                // and look for the next xlate element
                if (attrToWriteName != null) {
                    dbEntry.setDbValues(attrToWriteName,
                      (String[]) attrToWriteValues.toArray(new String[1]));
                    attrToWriteName = null;
                }

                // Only the xlate side moves forward on a mismatch; the same data element is tried
                // against the next xlate sibling.
                currentXlateElt = getNextElementSibling( 
                  currentXlateElt);

                if (currentXlateElt == null) {
                    // we have gone through all the possibilities
                    // at this level
                    if (orderCheck && !xlateEltsMatched.contains(dataEltName)) {
                        return (false);
                    }
                    break;
                }
            }
        } while (currentDataElt != null);

        // remove db values
        if (!removeDbFields.isEmpty()) {
            Set keysSet = removeDbFields.keySet();
            String[] keys = (String[]) keysSet.toArray(new String[0]);
            for (int i = 0; i < keys.length; i++) {
                String dbFieldName = keys[i];
                dbEntry.removeDbValues(dbFieldName);
                HashMap removeAttrsMap = (HashMap) removeDbFields.get(dbFieldName);
                if (removeAttrsMap.size() > 0) {
                    writeAttrFromMap(dbEntry, removeAttrsMap, false);
                }
            }
        }

        // we may still have some write operations to complete at this stage
        if (attrToWriteName != null) {
            dbEntry.setDbValues(attrToWriteName,
              (String[]) attrToWriteValues.toArray(new String[1]));
        }
	return (true);
    }

    // go through all the given attributes and either set the
    // db values to their value (isWrite) or remove the db values
    private void writeAttrFromMap(XML2DbTranslatable dbEntry, 
      HashMap tempAttrs, boolean isWrite) {

        // Each entry becomes a one-element value array. On removal, the value is ignored.
        Iterator attrIterator = tempAttrs.entrySet().iterator();

        while (attrIterator.hasNext()) {
            Map.Entry mapEntry = (Map.Entry) attrIterator.next();
            String attrName = (String) mapEntry.getKey();
            String[] attrValues = new String[1];
            
            attrValues[0] = (String) mapEntry.getValue();

            if (isWrite) {
                dbEntry.setDbValues(attrName, attrValues);
            } else {
                dbEntry.removeDbValues(attrName);
            }
        }
    }

    /**
     * Returns the next following sibling that is an Element, passing over other nodes such as
     * comments. Returns null when there is none or whitespace-only text comes first.
     */
    private Element getNextElementSibling(Node node) {
        Node currNode = node.getNextSibling();
        
        while(currNode != null && (false == (currNode instanceof Element)))
        {
            String val = currNode.getNodeValue();
            if ((null != val) && val.trim().length()==0) {
		Logging.trace(2,"hitting edge case no more siblings returning null");
		currNode = null;
		break;
	    }
            currNode = currNode.getNextSibling();
        }

        return((Element)currNode);
    }

    // Update db entry by replacing/adding a vaue at appropriate index
    private String updateVarExprValue(String existingADataval,
      String adataval, int index) {

        // The value is a '|'-separated list of slots. With no existing value, the new value is
        // returned as is, whatever the index. For example, "a|b" with "x" at index 3 gives
        // "a|b||x", and at index 0 it gives "x|b". String.split drops trailing empty slots, so
        // "a||" counts as one slot.
        if (existingADataval != null && existingADataval.length() > 0) {
            String[] adatavalTokens = existingADataval.split(
              DbTransConstants.DBVAL_SEPARATOR);

            StringBuffer newadatavalBuf = new StringBuffer();

            int loopCount = 0;

            if (index >= adatavalTokens.length) {
                loopCount = index;
            } else {
                loopCount = adatavalTokens.length - 1;
            }

            for (int k = 0; k <= loopCount; k++) {
                if (k == index) {
                    newadatavalBuf.append(adataval);
                } else {
                    if (k < adatavalTokens.length && adatavalTokens[k] != null) {
                        newadatavalBuf.append(adatavalTokens[k]);
                    }
                }

                if (k < loopCount) {
                    newadatavalBuf.append("|");
                }
            }  
            adataval = newadatavalBuf.toString();
        }

        return (adataval);
    }

    /**
     * "mode[2]" gives 2, and a name without brackets gives 0. A non-numeric index is logged and
     * gives -1.
     */
    private int getVarExprIndex(String field) {
        int x = field.indexOf("[");
        int y = field.indexOf("]");

        if (x > -1 && y > -1) {
            try {
                return (Integer.parseInt(field.substring(x+1, y)));
            } catch(Exception e) {
                Logging.error(2,
                  "Error in var parsing -- " + e.getMessage()); 
                return -1;
            }
        }
        return 0;
    }
}
