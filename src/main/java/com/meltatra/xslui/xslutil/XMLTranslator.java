package com.meltatra.xslui.xslutil;

import com.meltatra.xslui.tools.Comparer;
import com.meltatra.xslui.tools.QuickSort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
   XML File based dictionary for XSL translation
   This class builds a hashtable 
   mapping key to values from an XML file in the form :
   <dictionary>
     <word key="name">value</word>
	 ... repeat as much as necessary ...
   </dictionary>
 */
public class 
XMLTranslator 
{
  // String Constants
  public static final String DICTIONARY_ELT = "dictionary";
  public static final String WORD_ELT       = "word";
  public static final String KEY_ATTR       = "key";
  public static final String TOTRANSLATE_ELT = "translate";
  public static final String TOTRANSLATE_PREFIX = "prefix";

  /**
     Create Dictionary from file
	 @param dicFile Dictionary File Object
	 @param errorHandler handler for parsing errors
	 @exception XMLProcessingException cannot read or parse file.
   */
  public
  XMLTranslator(File dicFile, XSLXMLLogHandler errorHandler)
       throws XMLProcessingException
  { 
	_dictionaryTable = new Hashtable();
	_translateTable = new Hashtable();
	_errorHandler = errorHandler;
	_domBuilder = new XMLDOMBuilder(_errorHandler);

	// Create loader for dictionary file
	DictionarySAXParser dicParser = new DictionarySAXParser(_dictionaryTable, _translateTable);
		
	// Load and parse dictionary file
	XMLSAXParser saxParser = new XMLSAXParser(dicParser, errorHandler);
	// Fills both tables through the handler. A missing or malformed dictionary fails construction.
	saxParser.parse(dicFile);

	// Keep the prefix read from the dictionary file
	_toTranslatePrefix = dicParser.getPrefix();
  }


  /**
     Translates a Document, replaces texts wherever they appear
	 @param originalDoc XML document to translate
	 @return Translated XML document
	 @exception XMLProcessingException error cloning document.
   */
  public
  Document 
  translate(Document originalDoc)
       throws XMLProcessingException
  {
	// Translate final document, using default translation algorithm
	Document copyDoc = null;
	XMLDOMContentHandler contentHandler;
	contentHandler = new TranslatorContentHandler(_dictionaryTable,
												  _translateTable);
	copyDoc = _domBuilder.newDocument(originalDoc, contentHandler);

	// Return result
	return copyDoc;
  }
  
  /**
     Extract texts to translate from an XML file into the dictionary
	 @param docFile XML File to load.
   */
  public synchronized void 
  load(File docFile)
	   throws XMLProcessingException

  {
	// Create XML Extraction SAX parser
	ExtractSAXParser docParser = new ExtractSAXParser(_dictionaryTable,
													  _translateTable,
													  _toTranslatePrefix);
	XMLSAXParser saxParser = new XMLSAXParser(docParser, _errorHandler);
	// Existing keys are never overwritten, so translations already in the dictionary survive a
	// reload. Only new texts are added, with the default value.
	saxParser.parse(docFile);
  }

  /**
     Save dictionary to file
	 @param dicFile file to write XML to.
  */
  public void
  dumpToFile(File dicFile)
       throws XMLProcessingException
  {
	FileOutputStream fout = null;
	OutputStreamWriter pout = null;
	ArrayList toSort = new ArrayList();

	// Sorting keys case-insensitively makes the output order independent of Hashtable iteration
	// order.
	class ignoreCaseComparer implements Comparer
	{
	  /**
		 Handle is ignored in this comparer
	   */
	  public int compare(Object handle, Object o1, Object o2){ return o1.toString().compareToIgnoreCase(o2.toString());}
	};
	
	ignoreCaseComparer myComparer = new ignoreCaseComparer();

	try
	{
	  fout = new FileOutputStream(dicFile);
	}
	catch (Exception ioe)
	{ throw new XMLProcessingException("dumpToFile: can't open file: " + dicFile.toString() +
									   "(" + ioe.getMessage() + ")"); }
	try
	{
	  // Open and write in files
	  pout = new OutputStreamWriter(fout, "UTF-8");
	  	  	  
	  // Write XML Headers
	  pout.write("<?xml version=\"1.0\"?>");
	  // The element names match those DictionarySAXParser accepts, so the written file can be read
	  // back by the constructor.
	  pout.write("<"+DICTIONARY_ELT+">\n");

	  // Write prefix
	  if (_toTranslatePrefix != null)
	  {
	  	pout.write("  <"+TOTRANSLATE_PREFIX+">");
	  	pout.write(XMLDOMBuilder.escape(_toTranslatePrefix));
	  	pout.write("</"+TOTRANSLATE_PREFIX+">\n");
	  }

	  // Write Translate List
	  Enumeration e = _translateTable.keys();
	  // Translate entries come out in Hashtable order. Only word keys are sorted.
	  while (e.hasMoreElements())
	  {
	  	pout.write("  <"+TOTRANSLATE_ELT+">");
	  	pout.write(XMLDOMBuilder.escape((String)e.nextElement()));
	  	pout.write("</"+TOTRANSLATE_ELT+">\n");
	  }	

	  // Add all keys to the list and sort them
	  e = _dictionaryTable.keys();
	  while (e.hasMoreElements())
	  {
		String key = (String)e.nextElement();

		toSort.add(key);
	  }

	  //Sort array
	  QuickSort.sort(toSort,myComparer, null);

	  // Now write all values
	  Iterator i = toSort.iterator();

	  while (i.hasNext())
	  {
		String key = (String)i.next();

		// Write values, escaped so that the file reads back the same. In the key attribute, tabs
		// and line breaks are escaped too, or the parser would read them back as spaces.
		pout.write("  <"+WORD_ELT);
		pout.write(" "+KEY_ATTR+"=\""+XMLDOMBuilder.escape(key).replace("\"", "&quot;")
				   .replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;"));
		pout.write("\">");
		pout.write(XMLDOMBuilder.escape((String)_dictionaryTable.get(key)));
		pout.write("</"+WORD_ELT+">\n");
	  }
	  
	  // Write XML Ending.
	  pout.write("</"+DICTIONARY_ELT+">\n");	  	
	  // Closing flushes the UTF-8 writer. Buffered text is lost without it.
	  pout.close();
	}
	// Deal with exceptions
	catch (Exception e) 
	{
	  throw new XMLProcessingException("Can't write in file : "+e.getMessage());
	}  
  }

  /**
	 Gets dictionary size
	 @return numbers of key/words
   */
  public int 
  size()
  {
	// Return Number of values in dictionary
    return _dictionaryTable.size();
  }

  /**
	 Populates a dictionary file from an XSL file
	 @param args command line parameters, here :
	 <XSL File> <XML Dictionary>
   */
  public static
  void main(String args[]) throws Exception
  {
    // Both files must already exist. The dictionary must be a parsable dictionary, at least its
    // root element.
    if (args.length < 2)
	  throw new Exception("No file provided, can do nothing !");
	
	// Open and test XSL File
	File xslFile = new File(args[0]);
	if (!xslFile.exists())
	  throw new Exception("XSL file not found !");

	// Open and test Dictionnary file
	File dicFile = new File(args[1]);
	if (!dicFile.exists())
	  throw new Exception("Dictionary file not found !");
	  
	// Try to build dictionary from all related XSL files
	try
	{
	  // The same file is read and then rewritten, so existing words are kept and newly extracted
	  // texts are added.
	  XMLTranslator translator = new XMLTranslator(dicFile, null);

	  translator.load(xslFile);
	  translator.dumpToFile(dicFile);
	}
	catch (Exception e)
	{	  
	  throw new Exception("Couldn't populate dictionary : "+e.getMessage());
	}
  }

  /**
	 Real Implementation of XML parsing for dictionary file
   */
  private static class 
  DictionarySAXParser 
	extends DefaultHandler
  {
	// Member variables
	Hashtable _dictionaryTable = null;
	Hashtable _translateTable = null;
	String _currentKey = null;	// Current Key to insert into Dictionary
	String _toTranslatePrefix = null;
	StringBuffer _currentValue = null;
	boolean _inText = false;
	boolean _ignorePrefix = true;

	/**
	   Constructor for SAX handler
	   @param dictionary Dictionary Hashtable to fill
	   @param trans List of elements that needs to be translated.
	 */   	
	public
	DictionarySAXParser(Hashtable dictionary, Hashtable trans)
	{
	  // Call to super-constructor
	  super();
	  
	  // Initialize some informations
	  _dictionaryTable = dictionary;
	  _translateTable = trans;
	  _currentKey = null;
	  _toTranslatePrefix = null;
	  _currentValue = null;
	  _ignorePrefix = true;
	}
	
	public void 
	startDocument() throws SAXException
	{
	  // Clear old dictionary values
	  _currentKey = null;
	  _currentValue = new StringBuffer();
	  _inText = false;
	}
	
	public void 
	startElement(String namespaceURI, 
				 String localName,
				 String qName, 
				 Attributes atts) 
      throws SAXException
    {
      // The root needs no action. Any element not listed here aborts the parse.
      if (qName.equals(DICTIONARY_ELT)) // if first root, do nothing
      {
	    // Do Nothing 	    
	  } // dictionary element
	  else if (qName.equals(TOTRANSLATE_PREFIX))
	  {
	  	// The one buffer is shared by all elements, so it is cleared at each start tag to drop
	  	// text left over from the previous element.
	  	_currentValue.delete(0, _currentValue.length());
	  	_inText = true;
	  }// Prefix
	  else if (qName.equals(TOTRANSLATE_ELT))
	  {
	  	_currentValue.delete(0, _currentValue.length());
	  	_inText = true;
	  }// Translate
	  else if (qName.equals(WORD_ELT)) // If key/value 
	  {
		// A word must carry exactly one attribute, and it must be named key.
		if (atts.getLength() != 1)
		  throw new SAXException("Wrong number of attributes for word element:"+atts.getLength());

		if (!atts.getQName(0).equals(KEY_ATTR))
		  throw new SAXException("Wrong attribute name for word element:"+atts.getLocalName(0));
		
		// Keep Track of the key attribute
		_currentKey = atts.getValue(0);
		_currentValue.delete(0, _currentValue.length());
		_inText = true;					
	  }
	  else // Unknown Element
	  {
	    throw new SAXException("Unknown element: "+qName);
	  }
    }// startElement


	public void 
	endElement(String namespaceURI, 
			   String localName, 
			   String qName) 
      throws SAXException
    {
	  if (qName.equals(TOTRANSLATE_PREFIX))
	  {
	  	_ignorePrefix = false;
	  	// The prefix is kept exactly as written, whitespace included, because extraction tests it
	  	// with indexOf(...) == 0.
	  	_toTranslatePrefix = _currentValue.toString();
	  } // prefix

	  if (qName.equals(TOTRANSLATE_ELT))
	  {
	  	// The translate table is used as a set. "OK" is only a marker, and lookups test for
	  	// non-null.
	  	_translateTable.put(_currentValue.toString(), "OK");
	  	_inText = false;
	  }// translate
	  
      if (qName.equals(WORD_ELT)) // If key/value 
      {
		if (_currentKey == null)
		  throw new SAXException("No current Key at end of element.");

	    // A duplicate key aborts the whole parse rather than keeping either value.
	    String value = (String)_dictionaryTable.get(_currentKey);
		if (value != null)
		  throw new SAXException("Duplicated key: "+_currentKey);

		// Insert into Dictionary
		_dictionaryTable.put(_currentKey, _currentValue.toString());
		
	    _currentKey = null;
		_inText = false;
      } // word
    }// EndElement

	public void 
	characters(char[] ch, int start, int length) throws SAXException
	{
	  // Whitespace between elements is skipped while no element is open for capture.
	  if (!_inText)
	    return;

	  // Concatenate Value to current
	  _currentValue.append(ch, start, length);
	}// character

	public String getPrefix()
	{ return _toTranslatePrefix; }
  }

  /**
	 Automatic extraction of attributes from XML file
   */
  private static class ExtractSAXParser
							   extends DefaultHandler
  {
	// Member variables
	Hashtable _dictionaryTable = null;
	Hashtable _translateTable = null;
	boolean _inText = false;		// Are we inside an elt that needs to be translated ?
	StringBuffer _currentValue = null;
	boolean _ignorePrefix = true;
	String _toTranslatePrefix = null;

	/**
	   Constructor for SAX handler
	   @param dictionary Dictionary Hashtable to fill
	   @param trans List of elements that needs to be translated.
	   @param prefix Prefix a text must have to be extracted, or null
	 */   	
	public
	ExtractSAXParser(Hashtable dictionary, Hashtable trans, String prefix)
	{
	  // Call to super-constructor
	  super();
	  
	  // Initialize some informations
	  _dictionaryTable = dictionary;
	  _translateTable = trans;
	  _toTranslatePrefix = prefix;
	  _ignorePrefix =(prefix==null)?true:false;
	}
	
	public void 
	startDocument() throws SAXException
	{
	  _inText = false;
	  _currentValue = new StringBuffer();
	}
	
	public void 
	startElement(String namespaceURI, 
				 String localName,
				 String qName, 
				 Attributes atts) 
      throws SAXException
    {
      // Only elements named in the translate table capture text. Any other start tag, including a
      // child of a captured element, turns capture off, so an element with child elements never
      // yields an entry.
      if (_translateTable.get(qName) != null)
      {
	  	_currentValue.delete(0, _currentValue.length());
      	_inText = true;
      } 
      else
      {
      	_inText = false;
      }     	
    }// startElement


	public void 
	endElement(String namespaceURI, 
			   String localName, 
			   String qName) 
      throws SAXException
    {
	  if (_inText)
	  {
	  	String key = _currentValue.toString();

	  	// A text becomes a new entry only when it is not already a key, is non-empty, and starts
	  	// with the prefix when one is set. With prefix "$", the text "$Save" is stored as key
	  	// "$Save" with value "Save".
	  	if ((_dictionaryTable.get(key) == null) && (key.length() > 0) && (_ignorePrefix?true:(key.indexOf(_toTranslatePrefix)==0)))
	  	{
			// Create default value, minus prefix
			
			// Use default key as value without the prefix. If prefix is null,
			// use inner content as value
			int offset = _toTranslatePrefix!=null?_toTranslatePrefix.length():0;
			// An empty prefix gives offset 0, so the whole text becomes the value. That is the
			// same as having no prefix, since indexOf("") is 0.
			String subStr = (offset==0)?key:key.substring(offset);
			
			// Add in dictionary
			_dictionaryTable.put(key, subStr);
	  	}// Check is existence in dictionary
	  	_inText = false;
	  }// IF inText
    }// EndElement

	public void 
	characters(char[] ch, int start, int length) throws SAXException
	{
	  if (_inText)
	  {	  	
		_currentValue.append(ch, start, length);
	  }// if in text
	}// character
  }

  /****************************************************************
    Content handler for External Dictionary: replaces the text of
	elements to translate with their dictionary value.
   ****************************************************************/
  private
  class TranslatorContentHandler extends XMLDOMContentHandler
  {
	public
	TranslatorContentHandler(Hashtable dic, Hashtable trans)
	{
	  _dictionaryTable = dic;
	  _translateTable = trans;
	}
	
	/**
	   @param element Element traversed
	   @param doc Target Document
	*/
	public void
	elementHandler(Element element, Document doc)
	{
	  // If the element has to be translated
	  if (_translateTable.get(element.getTagName()) == null)
		return;

	  // For each child, translate if needed
	  NodeList nl = element.getChildNodes();
	  // Each direct text node is looked up by its exact data, whitespace included. Text nodes with
	  // no entry are left unchanged.
	  for (int i = 0; i < nl.getLength(); i++)
	  {
		Node childNode = nl.item(i);
		if (childNode.getNodeType() == Node.TEXT_NODE)
		{
		  Text textNode = (Text)childNode;
		  String newContent;
		  String currentContent = textNode.getData();
		  
		  // Check if its in dictionary
		  newContent = (String)_dictionaryTable.get(currentContent);
		  if (newContent != null)
		  {
			// Replace Content
			textNode.setData(newContent);
		  }
		}
	  } 
	}// elementHandler

	Hashtable _dictionaryTable = null;
	Hashtable _translateTable = null;
  }// TranslatorContentHandler class

  // -------------------------------- MEMBER DATA ------------------------------

  private Hashtable _dictionaryTable = null;   // Hashtable to hold name / value for replacement
  private Hashtable _translateTable = null;    // Hashtable for list of element that must be translated
  private String _toTranslatePrefix = null; // Prefix that a value must have to be translated
  private XMLDOMBuilder _domBuilder = null;		// DOM Builder

  // Error Handler
  private XSLXMLLogHandler _errorHandler = null;
}
