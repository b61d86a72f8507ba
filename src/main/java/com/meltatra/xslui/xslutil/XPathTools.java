package com.meltatra.xslui.xslutil;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
   XPathTools contains some helper methods to make XML navigation easier.
   It includes methods to find nodes matching a simple XPath query.
*/

public class
XPathTools
{
  // XPath Navigation

  /** 
	  Return first matching node from a root
	  @param root 
      @param XPath query on which criteria to scan for. 
	  @return NODE
  */
  public static 
  Node 
  getFirstNodeByXPath(Node root, String XPath)
	   throws XSLProcessingException
  {
	ArrayList m = getNodesByXPath(root, XPath);
	if (m.size() > 0)
	  return (Node)m.get(0);
	else 
	  return null;
  }

  /** 
	  Return values matching a query from a root
	  @param root 
	  @param XPath query on which criteria to scan for. 
	  @return String : Value matching
  */
  public static
  String
  getValueByXPath(Node root, String XPath)
	   throws XSLProcessingException
  {
	Node curNode = null;

	// To allow the user to be able to set return
	// simple text constant, if query is starting 
	// by simple quote, returns the string value
	if (XPath.startsWith("'"))
	{
	  // A quoted query is a literal, and the text between the quotes is returned as is.
	  if (XPath.endsWith("'"))
		return XPath.substring(1, XPath.length()-1);
	  else
		throw new XSLProcessingException("Missing simple quote in expression");
	}// if starting with simple quote
	
	try{
	  ArrayList nodelist = getNodesByXPath(root,XPath);

	  if (nodelist.size() <= 0)
		return null;
	  curNode = (Node)nodelist.get(0);
	  if (curNode == null)
		return null;
	  // For an element, the value is its first text child, or null when it has none. Attribute and
	  // text nodes give their own value.
	  if (curNode.getNodeType() == Node.ELEMENT_NODE)
		for (curNode = curNode.getFirstChild(); curNode != null && curNode.getNodeType() != Node.TEXT_NODE; curNode = curNode.getNextSibling());
	  if (curNode == null)
	  {
	    return null;
	  }
	  return curNode.getNodeValue();
	}
	catch (Exception e)
	{throw new XSLProcessingException("Error retrieving value of node : "+e.getMessage()); }
  }

  public static
  String[]
  getValuesByXPath(Node root, String XPath)
	   throws XSLProcessingException
  {
	ArrayList matchingNodes = getNodesByXPath(root,XPath);
	String[] matchingValues = new String[matchingNodes.size()];
	for (int i=0;i<matchingNodes.size();i++)
	{
	  // An entry is null for a matching element that has no text child.
	  matchingValues[i] = getValueByXPath((Node)matchingNodes.get(i),".");
	}
	return matchingValues;
  }

  /** 
	  Gets nodes matching the given XPath query.
	  @param root 
      @param XPath query on which criteria to scan for. 
	  @return ArrayList of nodes found.
  */
  public static 
  ArrayList 
  getNodesByXPath(Node root, String XPath)
	   throws XSLProcessingException
  {  
	ArrayList ret = new ArrayList();
	
	// go down the tree and add matching elements to ArrayList ret
	getNodesByXPath(root,XPath,ret);

	return ret;
  }

  /** 
	  Recursively get nodes matching a query
	  @param root root node to start the search.
	  @param XPath matching query
	  @param ret ArrayList passed that will contain result.
	  @exception XSLProcessingException processing exception
   */
  public static
  void 
  getNodesByXPath(Node root, String XPath, ArrayList ret)
	   throws XSLProcessingException
  {
	  Node curNode = null;
	  Node foundNode = null;
	  //testing for mini-xpath alone
  	  ArrayList PosAndChar = getFirstCharAndIndexOf(XPath,_charToSearch);
	  // The earliest '/' or '[' decides how the path is split. For "a[b='x']/c" the '[' at
	  // position 1 comes first, so the bracket branch handles it.
	  if (((Integer)PosAndChar.get(0)).intValue() != -1)
	  {
	  switch (((String)PosAndChar.get(1)).charAt(0))
	  {
	  //we found something like "dir/dir2[blah]"
	  case '/':	for (curNode = root.getFirstChild(); curNode != null; curNode = curNode.getNextSibling())
				{
		 			// Matching is case-insensitive and covers only direct children. Every matching
		 			// child is searched with the rest of the path, so results from all siblings
		 			// are collected.
		 			if (stringMatch(curNode.getNodeName(), XPath.substring(0,((Integer)PosAndChar.get(0)).intValue()), true))
		 			{
		 				//because it is a XPath query with a '/', we do not need to navigate in the siblings of the root
		 				getNodesByXPath(curNode, XPath.substring(((Integer)PosAndChar.get(0)).intValue()+1), ret);
		 			}
				}
				break;
	  
	  //we found an opening bracket 
	  case '[':	
		 			int sqBracketPos = ((Integer)PosAndChar.get(0)).intValue();
					// True when text follows the first ']'. For "a[b='1']/c", the part up to ']'
					// is 8 characters and the path is 10, so the search goes on.
					boolean continueAfterBracket = XPath.substring(0,XPath.indexOf("]")+1).length()<XPath.length();
					curNode = root.getFirstChild();
					//we have something like  dir2[blah]boo
		 			if (continueAfterBracket)
		 			{
		 				ArrayList matchesArrayList = new ArrayList();
		 				while(curNode!=null)
		 				{
			 				if (	stringMatch(curNode.getNodeName(),XPath.substring(0,sqBracketPos),true) && 
		 					 		bracketFormulaMatch(curNode, XPath.substring(sqBracketPos+1,XPath.indexOf("]")))
		 					 	)
		 					 	{
		 					 		matchesArrayList.add(curNode);
		 					 	}
		 					curNode = curNode.getNextSibling();
		 				}
		 				for (int i = 0; i < matchesArrayList.size();i++)
		 				{
		 					//the substring is done to search for XPath with "]" and then after "]"
		 					//for example dir[blah]/chieuvre[chiidree]
		 					getNodesByXPath((Node)matchesArrayList.get(i), XPath.substring(XPath.indexOf("]")+2), ret);
		 				}
		 			}
		 			else
		 		 	{
			 			while (curNode != null)
		 				{
			 				if (	stringMatch(curNode.getNodeName(),XPath.substring(0,sqBracketPos),true) && 
		 					 		bracketFormulaMatch(curNode, XPath.substring(sqBracketPos+1,XPath.indexOf("]")))
		 					 	   )
		 					 	{
		 					  		ret.add(curNode);
		 					 	}
		 					curNode = curNode.getNextSibling(); 
		 				}
		 			}
		 			
		 			break;
	  }//end of switch
	  }//end of If
	  //charToSearch Not found in XPath, then Look for . or @ or normal
	  else
	  {
		  // "." yields the node itself. "@name" yields the attribute node only when root is an
		  // element that has that attribute.
		  if (XPath.equals("."))
		  {
		  	ret.add(root);
		  }
		  else if (XPath.startsWith("@"))
		  {
		  	if (root.getNodeType()==Node.ELEMENT_NODE)
		  	{
		  		curNode = ((Element)root).getAttributeNode(XPath.substring(1));
		  		if (curNode!= null)
		  			ret.add(curNode);
		  	}
		  	
		  }
		  else
		  {
				// find all nodes that fit the criteria along the way
				for (curNode = root.getFirstChild(); curNode != null; curNode = curNode.getNextSibling())
				{
			 			if (stringMatch(curNode.getNodeName(), XPath, true))
			 			{
			 				ret.add(curNode);
			 			}
				}//End For
			}//End Else
	  }
  }//end of method
  
  private
  static 
  ArrayList
  getFirstCharAndIndexOf(String s,ArrayList _charToSearch)
       
  {
  	  //look now for a char between '/', "[", and ""
  	  ArrayList toReturn = new ArrayList(2);
  	  // Position -1 means none of the characters was found. The "#" is never read in that case.
  	  toReturn.add(0,new Integer(-1));
  	  toReturn.add(1, "#");
	  int tmpPos;
  	  for(int i = 0; i < _charToSearch.size(); i++)
  	  { 
  	      tmpPos = s.indexOf((String)_charToSearch.get(i));
		  // look whether we have a better candidate or not.
  	      if ( tmpPos >= 0 && ( ((Integer)toReturn.get(0)).intValue() > tmpPos || ((Integer)toReturn.get(0)).intValue()== -1))
	      {
	      	  toReturn.set(0,new Integer(tmpPos));
	      	  toReturn.set(1,_charToSearch.get(i));
	      }
  	  }
	  return toReturn;
  }

  // characters we're searching for.
  private static ArrayList _charToSearch = new ArrayList();
  static
  {
     	 _charToSearch.add("/");
     	 _charToSearch.add("[");
  }
  
  //	look whether we have something like dir[blah XXX blah]//dir
  //will only return true if we find a match using XPath _and_ only if we match if we 
  //consider that around XXX, characters are ' or empty
  public static 
  boolean 
  bracketFormulaMatch(Node root, String formula)
       throws XSLProcessingException
  {
  	// The formula is "left=right". The right side is either a quoted literal or a path relative to
  	// the same node.
  	int index = formula.indexOf("=");
  	boolean rightMemberIsXPath = false;
  	boolean toReturn = false;
  	String leftStr = formula.substring(0,index).trim();
  	String rightStr = formula.substring(index+1).trim();
  	//even if we put formula in the'' this arraylist will have only one extra size.
  	ArrayList  leftArrayList = getNodesByXPath(root,leftStr);
  	ArrayList rightArrayList;
  	if (rightStr.startsWith("'"))
  	{
  		if (rightStr.endsWith("'"))
		{
			rightArrayList = new ArrayList();
			rightArrayList.add(rightStr.substring(1,rightStr.length()-1));
		}
		else
		{
			throw new XSLProcessingException("Missing simple quote in expression : " + formula);
		}
  	}
  	else
	{
		rightArrayList = getNodesByXPath(root,rightStr);
		rightMemberIsXPath = true;
	}
  	for (int i = 0; i < leftArrayList.size(); i++)
	{
		for (int j=0; j<rightArrayList.size();j++)
		{

			String s1 = getValueByXPath((Node)leftArrayList.get(i),".");
			// The right value is used as the pattern, so a '*' in it acts as a wildcard. For
			// example, [@id='ab*'] matches id "ABC".
			String s2 = rightMemberIsXPath?getValueByXPath((Node)rightArrayList.get(j),"."):(String)rightArrayList.get(j);
			if (	s1!=null &&
					s2!=null &&
					stringMatch(
										s1,
										s2,
										true
									)
				)
				toReturn=true;
		}
	}
  	// True when any left value matches any right value.
  	return toReturn; 
  	
  }
  
  /** 
	  stringmatch.
	  @param text string to match
      @param Query query (XPath like) to match.
	  @return boolean match
  */
  private static 
  boolean 
  stringMatch(String text, String Query, boolean ignoreCase)
  {
	  String SearchString = Query;
	  
	  //if stringMatch(text,"*"); 
	  //then it's true
	  if (SearchString.compareTo("*")==0)
	  	return true;
		
	  //if No match so far, so look if there is a '*' inside...
	  if (SearchString.indexOf("*")!=-1)
	  {
		int textLen = text.length();
		int SSLen = SearchString.length();

		int offset=0;
		
		//if first char is a * and last char too...
		if (SearchString.startsWith("*") && SearchString.endsWith("*"))
		{
		  // A '*' at both ends means a substring test.
		  return ignoreCase?text.toLowerCase().indexOf(SearchString.toLowerCase().substring(1, SSLen -1)) !=-1:text.indexOf(SearchString.substring(1, SSLen -1)) !=-1;
		}

		//if first char is a * only, match the end of the string
		if (SearchString.startsWith("*"))
		{
		  // For "*ab" against "xxab", offset is 4-3+1 = 2, so "ab" is compared with "ab". A
		  // shorter string gives offset textLen, which leaves an empty string to compare.
		  offset = (textLen-SSLen+1<0)?textLen:textLen-SSLen+1;
		  return stringMatch(text.substring(offset), SearchString.substring(1), ignoreCase);
		}
		
		//if last char is a *, the same, but cut from left
		if (SearchString.endsWith("*"))
		{
		  // For "ab*" against "abcd", offset is 3-1 = 2, so "ab" is compared with "ab".
		  offset = (textLen-SSLen<0)?textLen:SSLen-1;		
		  return stringMatch(text.substring(0, offset),SearchString.substring(0, SearchString.length()-1), ignoreCase);
		}
		
		//if '*' occurs really inside, so it should looks like a*a*a for each query :)
		//which is what we can handle...
						
		String SearchStringLeft =SearchString.substring(0,SearchString.indexOf("*"));
		String SearchStringRight =SearchString.substring(SearchString.indexOf("*")+1);
		
		int SSLeftLen = SearchStringLeft.length();
		int SSRightLen = SearchStringRight.length();
		
		int min = Math.min(SSLeftLen, SSRightLen);
		
		// Rejects strings no longer than the shorter side. For example, "a*b" against "a" gives
		// min 1 and textLen 1, so the result is false.
		if (textLen <= min) 
		  return false; //no way/
		   
		String textLeft = text.substring(0, SSLeftLen);
		String textRight = text.substring(textLen - SSRightLen);
		
		//recurrence here should be 1 step you select only the best part of the string and not take into accout the left/right if they are *
		
		boolean MatchFirstLeg = stringMatch (textLeft, SearchStringLeft, ignoreCase);
		boolean MatchSecondLeg = stringMatch (textRight ,SearchStringRight, ignoreCase);
		
		return MatchFirstLeg && MatchSecondLeg;					
	  }
			
	  // Without any '*', the whole strings must be equal.
	  return ignoreCase?text.compareToIgnoreCase(Query)==0:text.compareTo(Query)==0;
  }
  private static boolean stringMatch (StringBuffer text, StringBuffer Query, boolean ignoreCase) { return stringMatch(text.toString(), Query.toString(), ignoreCase);}

  
  /**
     Main function for tests, here to be able to debug out of XSLT engine
   */
  public static void main(String[] args)
  {
	try
	{
	  XMLDOMBuilder builder = new XMLDOMBuilder();
	  Document doc = builder.newDocument();

	  // Check if parameters are all present
	  if (args.length > 1)
	  {
		doc = builder.parse(args[0]);		
		System.out.println("XML file parsed");
		ArrayList nodelist = getNodesByXPath(doc,args[1]);
		if(nodelist!=null){
			System.out.println(nodelist.size()+" matching results");
			System.out.println("Node name : "+((Node)nodelist.get(0)).getNodeName());
		}
	  }
	  else
	  {
		System.out.println("Syntaxe : SearchTest <file.xml> XPath");
	  }
	}
	catch (Exception e){e.printStackTrace();}
  }
}
