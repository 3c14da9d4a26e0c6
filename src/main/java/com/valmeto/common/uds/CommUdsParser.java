/*
 * SAX handler with three modes, chosen by which setter ran before parsing. With no map set, each
 * "list" or "row" element becomes a JSON object of its leaf texts, and getJsonDataMap returns them
 * in a list. A map holding "inType" selects re-serialization: tags become bare strings with CDATA
 * text, split at the root and list nodes into getBuffSave, getBuffData and getBuffDataList. Any
 * other map selects grouping: an element named in the map that carries the attrType attribute
 * opens a group, and each record under it becomes a map stored by getMapData under that
 * attribute's value.
 */
package com.valmeto.common.uds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommUdsParser extends DefaultHandler {
	
	private String attrType;
	
	/**
	 * In default mode, the name of the last list/row element closed, used as the key in
	 * getJsonDataMap; in grouping mode, the attribute value that names the current group.
	 */
	private String finalNode = "";
	private String mainNode = "";
	/**
	 * Name of the latest start tag; an end tag matching it closes a leaf, and any other closes a
	 * container.
	 */
	private String nodeSub = "";
	private String rootNode = "";
	private String listNode = "";
	private String dataValue = "";
	private String valueNode = "";
	
	private boolean valueFlag  = false;
	/**
	 * Once set, every callback returns at once, so the rest of the document is ignored.
	 */
	private boolean parserStop = false;
	/**
	 * In "inType" mode, true while tags go to parserBuff rather than buffSave; in default mode,
	 * true from the first list/row start tag.
	 */
	private boolean parserStart = false;
 	
	private Map<String,String> jsonMap;
	private Map<String,String> valueMap;
	
 	private List<Object> dataList = new ArrayList<Object>();
 	
 	private Map<String,Object> parserMap = new HashMap<String, Object>();

 	private StringBuffer buffSave = new StringBuffer();
 	private StringBuffer parserBuff = new StringBuffer();
 	private List<String> parserBuffList = new ArrayList<String>();
 	
 	private JSONObject mainObject = new  JSONObject();
 	private JSONObject dataObject = null;
 	
 	public void setWebsquare(Map<String,String> jsonMap , String attrType , String valueNode){
 		this.jsonMap   = jsonMap;
 		this.attrType  = attrType;
 		this.valueNode = valueNode;
 	}
 	
 	public void setCustomize(Map<String,String> jsonMap , String attrType ,
 							 String rootNode , String listNode){
 		this.jsonMap  = jsonMap;
 		this.attrType = attrType;
 		this.rootNode = rootNode;
 		this.listNode = listNode;
 	}
 	  
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
  		if(parserStop) return;
		// Text is gathered from the latest start tag, so text read before it never joins a leaf.
		dataValue = "";
		if(jsonMap==null){          //  Default JsonType Mapping
			if(qName.equals("list")||qName.equals("row")){
				parserStart = true;
				dataObject = new JSONObject();
			}
			nodeSub = qName;
		}else{
			if(jsonMap.get("inType")!=null){
 				// The root node's own start tag is not written, and capture begins after it. With
 				// neither root nor list node given, capture begins at the first element, so the
 				// whole document goes to parserBuff.
 				if(!rootNode.equals("")&&rootNode.equals(qName)&&!parserStart){
        			parserStart = true;
        			return;
        		}
        		if(rootNode.equals("")&&listNode.equals("")){
        			parserStart = true;
        		}
        		if(parserStart){
        			parserBuff.append("<").append(qName).append(">");
        		}else{
        			buffSave.append("<").append(qName).append(">");
        		}
        	}else{
        		if(valueNode.equals("value")){			// Dynamic Node Check
        		 	// Value mode: leaf values come from each element's "value" attribute rather
        		 	// than its text, and they are stored only once a group is open.
        		 	if(jsonMap.get(qName)!=null&&attributes.getValue(attrType)!=null){
        		 		mainNode  = qName;
                		finalNode = getB(attributes.getValue(attrType));
                		valueMap  = new HashMap<String,String>();
                	}else{
                		if(attributes.getValue(valueNode)!=null&&valueMap!=null)
                			valueMap.put(qName, getB(attributes.getValue(valueNode)));
                	}
                	valueFlag = true;
                	nodeSub   = qName; 
        		}else{
        			if(jsonMap.get(qName)!=null&&attributes.getValue(attrType)!=null){
                		mainNode = qName;
                		finalNode = getB(attributes.getValue(attrType));
                		valueMap  = new HashMap<String,String>();
                	}
                	nodeSub = qName; 
        		}
        	}
		}
  	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(parserStop) return;
		if(jsonMap==null){ 		//  Default JsonType Mapping
			// Example: <rows><row><a>1</a></row><row><a>2</a></row></rows> gives
			// {"row":[{"a":"1"},{"a":"2"}]}; the closing rows tag adds nothing because the last
			// start tag was a.
			if(qName.equals("list")||qName.equals("row")){
				finalNode = qName;
				// A copy is stored because dataObject is cleared and reused for the next record.
				dataList.add(new JSONObject(dataObject));
				dataObject.clear();
			}else{
				if(parserStart&&nodeSub.equals(qName)) dataObject.put(qName,dataValue.trim());
			}
			dataValue = "";
		}else{
			if(jsonMap.get("inType")!=null){
				if(parserStart){
				   	 if(!dataValue.trim().equals("")){
				   		 parserBuff.append("<![CDATA[")
					    					   .append(this.getDataFilter(dataValue.trim()))
					    					   .append("]]>");
				   	}
				   	 // The root node's end stops capture without writing its closing tag; a list
				   	 // node's end completes one string, which is stored in parserBuffList.
				   	 if(!rootNode.equals("")&&rootNode.equals(qName)||!listNode.equals("")&&listNode.equals(qName)){
				   		if(!rootNode.equals("")&&rootNode.equals(qName)){
				   			parserStart = false;
				   			return;
				   		}
				   		if(!listNode.equals("")&&listNode.equals(qName)){
				   			parserBuff.append("</").append(listNode).append(">");
				   		}
					    parserBuffList.add(parserBuff.toString());
				   		parserBuff.setLength(0); 
				   		return;
				   	}else{
				   		parserBuff.append("</").append(qName).append(">");
				   	}
				}else{
					if(!dataValue.trim().equals("")){
						buffSave.append("<![CDATA[")
				 		    	 .append(this.getDataFilter(dataValue.trim()))
				 		    	 .append("]]>");
					}
						buffSave.append("</").append(qName).append(">");
				}
			dataValue = "";
			}else{
				if(valueFlag){
					// An end tag other than the latest start tag closes a record, so its values
					// are saved as one map; for example, <row><name value="a"/></row> saves
					// {name=a} at </row>.
					if(!nodeSub.equals(qName) && valueMap!=null && valueMap.size()!=0){
						dataList.add(new HashMap<String,String>(valueMap));
						valueMap.clear();
					}
					// On the group element's end tag, the collected records are stored under the
					// group name and the list is emptied for the next group.
					if(jsonMap.get(qName)!=null&&qName.equals(mainNode)&&dataList.size()!=0){
						parserMap.put(finalNode, new ArrayList<Object>(dataList));
						dataList.clear();
					}
				}else{
					if(nodeSub.equals(qName)){
						// Leaves that close before any group has opened are skipped.
						if(jsonMap.size()>0&&mainNode.equals("")) return;
	         			if(valueMap!=null){
	         				valueMap.put(qName, this.getDataFilter(dataValue.trim()));
		        			dataValue = "";
	         			}else{ 
	         				// Reached only when the map is empty, so no group can ever open;
	         				// parsing then stops.
	         				parserStop = true; 
	         				return; 
	         			}
	        		}else{
							if(valueMap!=null&&valueMap.size()!=0){
								dataList.add(new HashMap<String,String>(valueMap));
								valueMap.clear();
							}
						}
					if(jsonMap.get(qName)!=null&&qName.equals(mainNode)&&dataList.size()!=0){
						parserMap.put(finalNode, new ArrayList<Object>(dataList));
						dataList.clear();
					}
				}
			}
		}
	}
 	 
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if(parserStop) return;
		// SAX splits text at entity references, so chunks are joined as they come and the text
		// is trimmed where it is used.
		dataValue += new String(ch, start, length);
	}
	
	private String getDataFilter(String data){
		
		data=data.replaceAll("&nbsp;"," ");
		// "&#35;" and "&#37;" are decoded before "&amp;", so "&amp;#35;" ends as "&#35;".
		data=data.replaceAll("&#35;","#");
		data=data.replaceAll("&#37;","%");
		data=data.replaceAll("&amp;","&");
		data=data.replaceAll("&quot;","\"");
		data=data.replaceAll("&lt;","<");
		data=data.replaceAll("&gt;", ">");
		data=data.replaceAll("<br>","\r\n");
		data=data.replaceAll("<BR>","\r\n");
		data=data.replaceAll("<br/>","\r\n");
		data=data.replaceAll("<BR/>","\r\n");
		
		return data;		
	}
	
	/**
	 * Parsing NullCheck Function
	 * @param  str
	 * @return String
	 */	
	private String getB(String str) {
		if(str == null ) return "";
		return str;
	}
	
	public Map<String,Object> getMapData(){
		return this.parserMap;
	}
	
	public String getBuffData(){
		return this.parserBuff.toString();
	}
	
	public String getBuffSave(){
		return this.buffSave.toString();
	}
	 
	/**
	 * 
	 * @return Object(JsonObject)
	 */
	public Object getJsonDataMap(){
		// The records go under the name of the last list/row element closed, as a copy, so later
		// changes to dataList do not reach the result.
		mainObject.put(finalNode, new ArrayList<Object>(dataList));
		return mainObject;
	}
	
	public List<String> getBuffDataList(){
		// When no list or root end flushed a string, the current capture buffer becomes the single
		// entry, for example the whole document when neither node was set.
		if(this.parserBuffList.size()==0){
			this.parserBuffList.add(parserBuff.toString());
		}
		return this.parserBuffList;
	}

}
