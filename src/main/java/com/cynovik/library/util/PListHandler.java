/*
 * Parses property-list XML from a stream or a file into a PList through one SAX parser, created
 * lazily and shared by all calls via a static field. Each parse uses a fresh PListXMLHandler, and
 * its collected PList is returned.
 */
package com.cynovik.library.util;

import android.util.Log;

import com.cynovik.plist.PListXMLHandler;
import com.cynovik.plist.util.PList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PListHandler {

    private static final String TAG = "PListHander";
    
    /**
     * Stays null until initParser succeeds; a creation failure is only logged, so the next call
     * tries again.
     */
    private static SAXParser mParser = null;

    private static void initParser() {
        if (mParser == null) {
            try {
                mParser = SAXParserFactory.newInstance().newSAXParser();
                disableExternalEntities(mParser);
            } catch (ParserConfigurationException e1) {
                Log.e(TAG, "ParserConfigurationException");
                e1.printStackTrace();
            } catch (SAXException e1) {
                Log.e(TAG, "SAXException");
                e1.printStackTrace();
            }
        }
    }

    // Keeps the parser from loading external entities; features the reader doesn't know are skipped
    private static void disableExternalEntities(SAXParser parser) {
        String[] features = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities"
        };
        // Each feature has its own try, so one unsupported feature does not stop the other from
        // being switched off.
        for (String feature : features) {
            try {
                XMLReader reader = parser.getXMLReader();
                reader.setFeature(feature, false);
            } catch (SAXException e) {
                Log.w(TAG, "Feature not supported: " + feature);
            }
        }
    }

    public static PList getPListFromInputStream(InputStream in) throws IllegalStateException, IOException, SAXException {
        // A null stream gives null before any parser is created.
        if (in == null) {
            return null;
        }
        
        initParser();
        PListXMLHandler handler = new PListXMLHandler();
        // The handler builds the PList from SAX events, so it is read only after parse returns.
        mParser.parse(in, handler);
        return handler.getPList();
    }

    public static String getStringFromInputStream(InputStream in) {
        if (in == null) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            // Scanner's next() drops whitespace, so a, b and c on separate lines come back as abc.
            Scanner scan = new Scanner(in);
            while (scan.hasNext()) {
                builder.append(scan.next());
            }
            
            return builder.toString();
        }
    }

    public static PList getPListFromFile(File file) throws IOException, SAXException {
        PList plist = null;
        // A null or missing file returns null without touching the parser.
        if (file != null && file.exists()) {
            initParser();
            PListXMLHandler handler = new PListXMLHandler();
            mParser.parse(file, handler);
            plist = handler.getPList();
        }
        return plist;
    }
}
