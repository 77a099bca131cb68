package com.raldanor.doe;

import android.util.Log;

import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the text that a web service wrapped in one XML element, such as the JSON inside
 * <string>...</string>.
 */
public class XMLparser {

    /**
     * Returns the text of the root element, or "" when xml does not parse.
     */
    public String parse(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement().getTextContent();
        } catch (Exception e) {
            Log.d("XMLparser", String.valueOf(e.getMessage()));
            return "";
        }
    }
}
