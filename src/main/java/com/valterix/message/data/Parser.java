/*
 * Parses an XML payload into a list of TabElement, each holding the Message objects of one tab.
 * The constructor builds a DOM with external entity resolution turned off where the factory allows
 * it, then walks every tab element and the message elements inside it; getTabs returns the
 * finished list. Each message's date is reformatted for display, and its expiry becomes epoch
 * milliseconds for the expired column that MessageDataSetter compares with the current time.
 */
package com.valterix.message.data;

import android.content.Context;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Parser {


    protected Document dom;
    protected Context context;
    /**
     * Filled once during construction; getTabs returns this same list.
     */
    protected ArrayList<TabElement> listTabElement = new ArrayList<TabElement>();

    public Parser(InputStream is) throws Exception{
        parceXMLStream(is);
    }

    private void parceXMLStream(InputStream is) throws Exception {
        // using DOM
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not resolve external entities from the received XML
        try {
            // A factory that does not support a feature throws, which is ignored so parsing still
            // proceeds.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e) {}
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        dom = db.parse(is);
        parseDocument();
    }

    public ArrayList<TabElement> getTabs() {
        return listTabElement;
    }


    private void parseDocument() {
        // getElementsByTagName matches descendants at any depth, not only direct children of the
        // root.
        NodeList nodeListTabs = dom.getDocumentElement().getElementsByTagName("tab");
        if (nodeListTabs != null && nodeListTabs.getLength() > 0) {
            for(int i = 0 ; i < nodeListTabs.getLength();i++) {
                ArrayList<Message> listMess = new ArrayList<Message>();
                Element tabElement = (Element)nodeListTabs.item(i);
                NodeList nodeListMess = tabElement.getElementsByTagName("message");
                if (nodeListMess != null && nodeListMess.getLength() > 0) {
                    for(int j = 0; j < nodeListMess.getLength();j++) {
                        Element messElement = (Element)nodeListMess.item(j);
                        // Every message takes the type attribute of its enclosing tab rather than
                        // any value of its own.
                        listMess.add(getMessElement(messElement,tabElement.getAttribute("type")));
                    }
                }
                listTabElement.add(new TabElement(tabElement.getAttribute("type"),listMess));
            }
        }
    }

    private Message getMessElement(Element messElement,String type) {
        // A missing or non-numeric messid becomes 0 through getLongValue.
        long id = getLongValue(messElement,"messid");
        String dateString = getTextValue(messElement,"date");
        // Two-digit year, month and day separated by dashes.
        DateFormat formFrom = new SimpleDateFormat("yy-MM-dd");
        // If the date is missing or cannot be parsed, the current time is shown instead.
        Date dt = new Date();
        try {
            dt = formFrom.parse(dateString);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Display form with abbreviated weekday, day, abbreviated month and four-digit year, using
        // the default locale.
        DateFormat formTo = new SimpleDateFormat("EEE, dd-MMM-yyyy");
        String date = formTo.format(dt);

        // If the expiry is missing or cannot be parsed, dt still holds the value from the date
        // step. The expiry then falls back to the message date, or to the current time.
        dateString = getTextValue(messElement,"expired");
        try {
            dt = formFrom.parse(dateString);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Milliseconds since the epoch, at midnight of the parsed day in the default time zone.
        long expired = dt.getTime();

        String sender = getTextValue(messElement,"sender");
        String topic = getTextValue(messElement,"body");

        // html -> multiChoice -> dropDown
        String htmlText = getTextValue(messElement,"html");
        String multiChoice = getTextValue(messElement,"multichoice");
        String dropDown = getTextValue(messElement, "dropdown");

        return new Message(id,type,date,expired,sender,topic,htmlText,multiChoice,dropDown);
    }

    private String getTextValue(Element ele, String tagName) {
        // Returns the text of the first matching descendant's first child, or null when the tag is
        // absent or empty.
        String textVal = null;
        NodeList nl = ele.getElementsByTagName(tagName);
        if(nl != null && nl.getLength() > 0) {
            Element el = (Element)nl.item(0);
            if (el!=null && el.getFirstChild()!=null)
                textVal = el.getFirstChild().getNodeValue();
        }

        return textVal;
    }

    private long getLongValue(Element ele,String tagName) {
        long l=0;
        try {
            // A null or non-numeric text makes parseLong throw, which is caught, so 0 is returned.
            l = Long.parseLong(getTextValue(ele, tagName));
        }
        catch (Exception e) {}
        return l;
    }
}
