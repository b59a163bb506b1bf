package com.weldeno.bikefinder.mobile.services;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Converts the station XML into the short-key JSON that StationFinder reads with the "json_short"
 * data type: a "stations" array of objects keyed s, da, ba, la and lo.
 */
public class StationXmlParser {
    /**
     * Take the station XML and convert it to the common JSON object
     * @param inputStream The station XML stream
     * @return The JSONObject containing the data in standard format
     * @throws IOException
     * @throws JSONException
     * @throws XmlPullParserException
     */
    public JSONObject parse(InputStream inputStream) throws IOException, JSONException, XmlPullParserException {
        JSONObject returnObject = new JSONObject();
        JSONArray stationList = new JSONArray();

        XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, getName() returns the tag exactly as written, which is what the
        // plain-name require() checks below compare against.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser work out the encoding from the stream itself.
        parser.setInput(inputStream, null);
        // Moves past the prolog and any whitespace so the cursor sits on the root start tag that
        // require() checks.
        parser.nextTag();


        //Find root
        parser.require(XmlPullParser.START_TAG, null, "stations");
        // Every child start tag is consumed through its own end tag by parseStation or
        // skipElement. So the first END_TAG this loop sees is </stations>. Text and whitespace
        // between children are ignored.
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                //Find all stations
                String name = parser.getName();
                if (name.equals("station")) {
                    stationList.put(parseStation(parser));
                } else {
                    // Unknown children are skipped whole, including anything nested inside them.
                    skipElement(parser);
                }
            }
        }
        returnObject.put("stations", stationList);
        return returnObject;
    }

    /**
     * Parse a station tag
     * @param parser The XmlPullParser currently holding the station tag
     * @return The station JSON object
     * @throws IOException
     * @throws JSONException
     * @throws XmlPullParserException
     */
    private JSONObject parseStation(XmlPullParser parser) throws IOException, JSONException, XmlPullParserException {
        JSONObject station = new JSONObject();
        parser.require(XmlPullParser.START_TAG, null, "station");
        // Each field parser leaves the cursor on its own end tag, so the next END_TAG seen here is
        // </station>. A field missing from the XML is simply absent from the object. A repeated
        // field overwrites the earlier value.
        while (parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() == XmlPullParser.START_TAG) {
                String element = parser.getName();
                switch(element) {
                    case "name":
                        station.put("s", parseName(parser));
                        break;
                    case "nbEmptyDocks":
                        station.put("da", parseNbEmptyDocks(parser));
                        break;
                    case "nbBikes":
                        station.put("ba", parseNbBikes(parser));
                        break;
                    case "lat":
                        station.put("la", parseLat(parser));
                        break;
                    case "long":
                        station.put("lo", parseLong(parser));
                        break;
                    default:
                        skipElement(parser);
                        break;
                }
            }
        }
        return station;
    }

    /**
     * Parse the name tag
     * @param parser The parser holding the name tag
     * @return The station's name
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String parseName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "name");
        String nameText = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "name");
        return nameText;
    }

    /**
     * Parse the lat tag
     * @param parser Parser holding the lat tag
     * @return The station's latitude
     * @throws IOException
     * @throws XmlPullParserException
     */
    private double parseLat(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "lat");
        double latitude = readDouble(parser);
        parser.require(XmlPullParser.END_TAG, null, "lat");
        return latitude;
    }

    /**
     * Parse the long tag
     * @param parser Parser holding the long tag
     * @return The station's longitude
     * @throws IOException
     * @throws XmlPullParserException
     */
    private double parseLong(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "long");
        double longitude = readDouble(parser);
        parser.require(XmlPullParser.END_TAG, null, "long");
        return longitude;
    }

    /**
     * Parse the nbBikes tag
     * @param parser Parser holding the nbBikes tag
     * @return The station's number of available bikes
     * @throws IOException
     * @throws XmlPullParserException
     */
    private int parseNbBikes(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "nbBikes");
        int numBikes = readInt(parser);
        parser.require(XmlPullParser.END_TAG, null, "nbBikes");
        return numBikes;
    }

    /**
     * Parse the nbEmptyDocks tag
     * @param parser The parser holding the nbEmptyDocks tag
     * @return The station's number of available docks
     * @throws IOException
     * @throws XmlPullParserException
     */
    private int parseNbEmptyDocks(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "nbEmptyDocks");
        int numDocks = readInt(parser);
        parser.require(XmlPullParser.END_TAG, null, "nbEmptyDocks");
        return numDocks;
    }

    /**
     * Read the text from a tag
     * @param parser The XmlPullParser holding the tag
     * @return The text from a tag
     * @throws IOException
     * @throws XmlPullParserException
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // If the element is empty, next() lands on its END_TAG and the default is returned.
        // Otherwise nextTag() moves past the text. Either way the caller's require(END_TAG) finds
        // the closing tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Read an integer from a tag
     * @param parser The XmlPullParser holding an integer in the tag
     * @return The integer the tag contains
     * @throws IOException
     * @throws XmlPullParserException
     */
    private int readInt(XmlPullParser parser) throws IOException, XmlPullParserException {
        int result = 0;
        if (parser.next() == XmlPullParser.TEXT) {
            // Integer.parseInt does not trim, so text such as " 5" throws NumberFormatException,
            // which is unchecked and propagates out of parse().
            result = Integer.parseInt(parser.getText());
            parser.nextTag();
        }
        return result;
    }

    /**
     * Read a double from a tag
     * @param parser The XmlPullParser holding a double in the tag
     * @return The double the tag contains
     * @throws IOException
     * @throws XmlPullParserException
     */
    private double readDouble(XmlPullParser parser) throws IOException, XmlPullParserException {
        double result = 0;
        if (parser.next() == XmlPullParser.TEXT) {
            // Double.parseDouble trims surrounding whitespace before parsing.
            result = Double.parseDouble(parser.getText());
            parser.nextTag();
        }
        return result;
    }

    /**
     * Skip a specified tag
     * @param parser The XmlPullParser holding an unused tag
     * @throws IOException
     * @throws XmlPullParserException
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The caller must be positioned on the start tag of the element to skip.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Counts nesting depth until the matching end tag. For <a><b/></a>: start at <a> with
        // depth 1, <b> raises it to 2, </b> lowers it to 1, </a> lowers it to 0. The cursor is
        // left on </a>, as the callers' loops expect.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
