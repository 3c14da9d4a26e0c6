/*
 * SAX handler that rewrites a parsed XML document as plain tag text. It drops attributes and wraps
 * each element's trimmed text in CDATA after turning HTML entities and numeric character
 * references back into characters. setWebbuffer must run before parsing, since it sets the node
 * names and builds the reference table the callbacks use. With rootNode "none", the whole document
 * goes to one buffer read by udsBuffStr. Otherwise the content inside rootNode is cut into one
 * string per listNode, and udsBuffArray joins each record with the surrounding tree.
 */
package com.alnolio.common.uds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** <!-- meta tag 변환 부분(html, xml 처리
 * <br/> 줄바꿈
 * <![CDATA[데이터]]>
 *
 */
public class CommUdsBuffParser extends DefaultHandler
{
    /**
     * rootNode marks the element whose children are split into records and listNode the record
     * element; topNode holds two bar-separated Y/N flags read by udsBuffArray.
     */
    private String rootNode;
    private String listNode;
    private String topNode = "";
    /**
     * Name of the most recently closed element; after a full parse it is the document element.
     */
    private String endNode = "";

    /**
     * Text gathered since the last write; it is cleared only where it is written out.
     */
    private String dataValue = "";

    /**
     * True between the start and end of rootNode, while elements go to subDataSet instead of
     * mainDataSet.
     */
    private boolean mainflag = false;

    Map<String, String> nodeInfo;

    private StringBuffer mainDataSet = new StringBuffer();
    /**
     * Tags of the record being built, emptied after each listNode end.
     */
    private StringBuffer subDataSet = new StringBuffer();

    /**
     * One string per completed listNode record, in document order.
     */
    private List<Object> dataSetList = new ArrayList<Object>();

    /**
     * Each parser builds its own table when setWebbuffer runs, so parsers on other threads never
     * share it.
     */
    private Map<String, String> specialCode;

    public void setWebbuffer(Map<String, String> nodeInfo)
    {
        // nodeInfo must hold rootNode and listNode, because the callbacks call equals on rootNode;
        // topNode is needed only by udsBuffArray.
        this.rootNode = nodeInfo.get("rootNode");
        this.listNode = nodeInfo.get("listNode");
        this.topNode = nodeInfo.get("topNode");

        setSpecialCode();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // The rootNode start tag itself is not written; its descendants, including each listNode
        // start tag, go to subDataSet.
        if (this.rootNode.equals("none"))
            this.mainDataSet.append("<").append(qName).append(">");
        else
        {
            if (!this.mainflag)
            {
                if (qName.equals(this.rootNode))
                    this.mainflag = true;
                else
                    this.mainDataSet.append("<").append(qName).append(">");
            }
            else
            {
                this.subDataSet.append("<").append(qName).append(">");
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // In "none" mode every element close writes its trimmed text and closing tag straight to
        // mainDataSet.
        if (this.rootNode.equals("none"))
        {
            if (!this.dataValue.trim().equals(""))
                this.mainDataSet.append("<![CDATA[").append(this.getDataFilter(this.dataValue.trim())).append("]]>");

            this.dataValue = "";
            this.mainDataSet.append("</").append(qName).append(">");
        }
        else
        {
            if (this.mainflag)
            {
                // A listNode close ends one record; the rootNode close writes nothing and sends
                // later elements back to mainDataSet.
                if (qName.equals(this.listNode))
                {
                    this.subDataSet.append("</").append(qName).append(">");
                    this.dataSetList.add(this.subDataSet.toString());
                    this.subDataSet.setLength(0);
                }
                else if (qName.equals(this.rootNode))
                {
                    this.mainflag = false;
                }
                else
                {
                    if (!this.dataValue.trim().equals(""))
                        this.subDataSet.append("<![CDATA[").append(this.getDataFilter(this.dataValue.trim())).append("]]>");

                    this.subDataSet.append("</").append(qName).append(">");
                    this.dataValue = "";
                }
            }
            else
            {
                if (!this.dataValue.trim().equals(""))
                    this.mainDataSet.append("<![CDATA[").append(this.getDataFilter(this.dataValue.trim())).append("]]>");

                this.mainDataSet.append("</").append(qName).append(">");
                this.dataValue = "";
            }
        }

        // Kept so udsBuffArray can strip and later re-add the outermost closing tag.
        this.endNode = qName;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        String value = new String(ch, start, length);

        // SAX may split text across calls, at entity references among others. Chunks are joined
        // as they come, and the text is trimmed where it is written.
        this.dataValue = this.dataValue + value;
    }

    private void setSpecialCode()
    {
        specialCode = new HashMap<String, String>();

        // getDataFilter passes these values as replaceAll replacements, where dollar and backslash
        // are special, so dollar, backslash and bar are written in escaped form to come out as
        // plain characters.
        String[] special_no1 = {"!", "\"", "#", "\\$", "%", "&", "'", "(", ")", "*", "+", ",", "-", ".", "/"};
        String[] special_no2 = {":", ";", "<", "=", ">", "?", "@"};
        String[] special_no3 = {"[", "\\\\", "]", "^", "_", "`"};
        String[] special_no4 = {"{", "\\|", "}", "~"};

        // The four runs cover ASCII punctuation 33 to 47, 58 to 64, 91 to 96 and 123 to 126,
        // matching array lengths 15, 7, 6 and 4.
        setDataAppend(special_no1, 33);
        setDataAppend(special_no2, 58);
        setDataAppend(special_no3, 91);
        setDataAppend(special_no4, 123);
    }

    private void setDataAppend(String[] specialData, int code)
    {
        for (String codeData : specialData)
        {
            // code rises by one per entry, so setDataAppend(special_no2, 58) maps "&#58;" to ":"
            // up to "&#64;" to "@".
            specialCode.put("&#" + code + ";", codeData);
            code++;
        }
    }

    private String getDataFilter(String data)
    {
        // Numeric references are resolved before "&amp;", so "&amp;#33;" becomes "&#33;" rather
        // than "!".
        for (String key : specialCode.keySet())
        {
            // The keys hold only ampersand, hash, digits and semicolon, none of which are regex
            // metacharacters, so replaceAll matches them literally.
            if (data.indexOf(key) == -1)
                continue;
            else
                data = data.replaceAll(key, specialCode.get(key));
        }

        // html 엔티티와 줄바꿈 태그를 일반 문자로 변환
        data = data.replaceAll("&nbsp;", " ");
        data = data.replaceAll("&amp;", "&");
        data = data.replaceAll("&quot;", "\"");
        data = data.replaceAll("&lt;", "<").replaceAll("&gt;", ">");
        // Line-break tags are replaced after the angle-bracket entities, so escaped text such as
        // "a&lt;br&gt;b" also becomes a, CRLF, b.
        data = data.replaceAll("<br>", "\r\n").replaceAll("<BR>", "\r\n").replaceAll("<br/>", "\r\n").replaceAll("<BR/>", "\r\n").replaceAll("<br />", "\r\n");

        return data;
    }

    public String udsBuffStr()
    {
        return this.mainDataSet.toString();
    }

    public List<String> udsBuffArray()
    {
        List<String> dataSetArray = null;
        // topNode must have two bar-separated parts, e.g. "y|n" becomes Y and N; part 0 wraps each
        // record in the outer tree and part 1 wraps it in rootNode tags.
        String[] nodeOption = this.topNode.toUpperCase().split("\\|");

        // Removing the last element's closing tag leaves the outer tree open for each record. For
        // res containing hdr and rows/row/x=2, with rootNode rows, listNode row and "Y|Y",
        // mainTree is the res and hdr content without the closing res tag. Each result then has
        // the record wrapped in rows tags, inserted and closed with the res closing tag.
        String mainTree = this.mainDataSet.toString().replaceAll("</" + this.endNode + ">", "");
        StringBuffer finalTree = null;

        // With no records the result is null rather than an empty list.
        if (this.dataSetList.size() > 0)
        {
            dataSetArray = new ArrayList<String>();
            for (Object treedata : this.dataSetList)
            {
                finalTree = new StringBuffer();

                if (nodeOption[1].equals("Y"))
                    treedata = "<" + this.rootNode + ">" + treedata.toString() + "</" + this.rootNode + ">";

                if (nodeOption[0].equals("Y"))
                    finalTree.append(mainTree).append(treedata.toString()).append("</").append(this.endNode).append(">");
                else
                    finalTree.append(treedata.toString());

                dataSetArray.add(finalTree.toString());
            }

            if (finalTree != null)
                finalTree.setLength(0);
            if (this.nodeInfo != null)
                this.nodeInfo.clear();
        }

        return dataSetArray;
    }
}
