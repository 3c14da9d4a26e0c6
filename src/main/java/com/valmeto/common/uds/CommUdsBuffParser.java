/*
 * Re-serializes a parsed XML document into strings, writing each element as a bare tag without
 * attributes and each non-blank text as a CDATA section after entity decoding. setWebbuffer must
 * run before parsing, because the SAX callbacks compare every tag against the root node it sets.
 * With root node "none", the whole document goes into one buffer, which udsBuffStr returns. With
 * "JSONDATA", nothing is written. Otherwise, tags outside the root node form a shared header, and
 * each list-node element inside it becomes its own string, which udsBuffArray turns into one
 * document per item.
 */
package com.valmeto.common.uds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommUdsBuffParser extends DefaultHandler {
	
	private String	 buffRootNode;
	private String   buffListNode;
	/**
	 * Two Y/N flags joined by "|" and read by udsBuffArray: the first adds the header around each
	 * item, and the second wraps each item in the root node's tags.
	 */
	private String   buffTopNode = "";
	/**
	 * Name of the last end tag seen; for a well-formed document this is the document element, and
	 * udsBuffArray moves its closing tag to after each item.
	 */
	private String   buffEndNode = "";
	private String   buffDataValue = "";
	
  	/**
  	 * True between the root node's start and end tags; those two tags are written nowhere, and
  	 * everything between them goes to subDataSet.
  	 */
  	private boolean  mainflag = false;
  	
	Map<String,String> buffNodeInfo;
	
	private StringBuffer  mainDataSet = new StringBuffer();
	private StringBuffer  subDataSet = new StringBuffer();
	
	private List<Object> dataSetList  = new ArrayList<Object>();
	
	private Map<String, String> specialCode;
	
	public void setWebbuffer(Map<String,String> nodeInfo){
		this.buffRootNode = nodeInfo.get("rootNode");
		this.buffListNode = nodeInfo.get("listNode");
		this.buffTopNode = nodeInfo.get("topNode");
		this.setSpecialCode();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
  		
		if(buffRootNode.equals("JSONDATA")){
		}else{
			if(buffRootNode.equals("none")){
				mainDataSet.append("<").append(qName).append(">");
			}else{
				if(!mainflag){
					if(qName.equals(buffRootNode)){
						mainflag = true;
					}else{
						mainDataSet.append("<").append(qName).append(">");
					}
				}else{
					subDataSet.append("<").append(qName).append(">");
				}
			}
		}
		
  	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(buffRootNode.equals("JSONDATA")){
		}else{
			if(buffRootNode.equals("none")){
				if(!buffDataValue.trim().equals("")){
					mainDataSet.append("<![CDATA[")
						   .append(this.getDataFilter(buffDataValue.trim()))
						   .append("]]>");
					
				}
				buffDataValue="";
				mainDataSet.append("</").append(qName).append(">");
			}else{
				if(mainflag){
					// Closing a list-node element completes one item, so its string is stored and
					// the item buffer is emptied for the next one.
					if(qName.equals(buffListNode)){
						subDataSet.append("</").append(qName).append(">");
						dataSetList.add(subDataSet.toString());
						subDataSet.setLength(0);
					}else{
						if(qName.equals(buffRootNode)){
							mainflag = false;
						}else{
							if(!buffDataValue.trim().equals("")){
								subDataSet.append("<![CDATA[")
								   		  .append(this.getDataFilter(buffDataValue.trim()))
								   		  .append("]]>");
							}
							subDataSet.append("</").append(qName).append(">");
							buffDataValue="";
						}
					}
				}else{
					if(!buffDataValue.trim().equals("")){
						mainDataSet.append("<![CDATA[")
							   .append(this.getDataFilter(buffDataValue.trim()))
							   .append("]]>");
					}
					
					mainDataSet.append("</").append(qName).append(">");
					
					buffDataValue="";
				}
			}
		}
		this.buffEndNode  = qName;
	}
 	 
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX splits text at entity references, so chunks are joined as they come and the text
		// is trimmed where it is written.
		buffDataValue += new String(ch, start, length);
	}
	
	/**
	 * Each parser builds its own table in setWebbuffer, so parsers on other threads never share it.
	 */
	private void setSpecialCode(){
		
		specialCode = new HashMap<String, String>();
		
		String[] special_no1 = new String[]{"!","\"","#","\\$","%","&","'","(",")","*","+",",","-",".","/"};
	    String[] special_no2 = new String[]{":",";","<","=",">","?","@"};
	    String[] special_no3 = new String[]{"[","\\\\","]","^","_","`"};
	    String[] special_no4 = new String[]{"{","\\|","}","~"};
	    
	    this.setDataAppend(special_no1, 33);
	    this.setDataAppend(special_no2, 58);
	    this.setDataAppend(special_no3, 91);
	    this.setDataAppend(special_no4, 123);
			
	}
	
	/**
	 * Maps consecutive numeric references to the listed characters. For example, code 58 maps
	 * "&#58;" to ":" and "&#59;" to ";".
	 */
	private void setDataAppend(String[] specialData,int code){
		int codeNumber = code;
		for (String codeData : specialData) {
			this.specialCode.put("&#"+codeNumber+";", codeData);
			codeNumber++;
		}
		
	}
	
	private String getDataFilter(String data){
		// Numeric references are decoded before "&amp;", so "&amp;#33;" ends as "&#33;" rather
		// than "!".
		for (String key : this.specialCode.keySet()) {
			if (data.indexOf(key)==-1) continue;
			// Keys and values go through replaceAll as a regular expression and a replacement
			// string, which is why the table escapes "$", "\" and "|"; each escaped value still
			// yields the plain character.
			data=data.replaceAll(key,this.specialCode.get(key));
		}
		data=data.replaceAll("&nbsp;"," ");
		data=data.replaceAll("&amp;","&");
		data=data.replaceAll("&quot;","\"");
		data=data.replaceAll("&lt;","<").replaceAll("&gt;", ">");
		data=data.replaceAll("<br>","\r\n").replaceAll("<BR>","\r\n")
				 .replaceAll("<br/>","\r\n").replaceAll("<BR/>","\r\n")
				 .replaceAll("<br />","\r\n");
		return data;		
	}

	public String udsBuffStr(){
		return mainDataSet.toString();
	}
	
	public List<String> udsBuffArray(){
		List<String> dataSetArray = null;
		// The flags are upper-cased first, so "y|n" works like "Y|N".
		String[] nodeOption = buffTopNode.toUpperCase().split("\\|");
		// Example: for <doc><head>h</head><root><item><v>x</v></item></root></doc>, the header is
		// "<doc><head><![CDATA[h]]></head></doc>", and this removes "</doc>" so items can be
		// inserted before it.
		String mainTree = mainDataSet.toString().replaceAll("</"+buffEndNode+">", "");
		StringBuffer finalTree = null; 
		// Returns null when no list-node element was closed during the parse.
		if(dataSetList.size()>0){
			dataSetArray = new ArrayList<String>();
			for(Object treedata : dataSetList){
			  finalTree = new StringBuffer();
			  // With flags "Y|Y", the example gives
			  // "<doc><head><![CDATA[h]]></head><root><item><v><![CDATA[x]]></v></item></root></doc>"
			  // for each item.
			  if(nodeOption[1].equals("Y")) treedata = "<"+buffRootNode+">"+treedata.toString()+"</"+buffRootNode+">" ;
			  if(nodeOption[0].equals("Y")){
				  finalTree.append(mainTree)
				  		   .append(treedata.toString())
				  		   .append("</").append(buffEndNode).append(">");
				  
			  }else{
				  finalTree.append(treedata.toString());
			  }
			  dataSetArray.add(finalTree.toString());
			 }
			if(finalTree!=null)finalTree.setLength(0);
			if(buffNodeInfo!=null)buffNodeInfo.clear();
		}
		return dataSetArray;
	}

}
