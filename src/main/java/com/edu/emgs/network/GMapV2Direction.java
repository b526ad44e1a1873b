package com.edu.emgs.network;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Fetches a route between two points from the directions service and reads its points.
 *
 * The service answers GET https://api.example/maps/directions/xml?origin=LAT,LNG
 * &destination=LAT,LNG&mode=MODE with an XML document of this form, steps in route order:
 * <pre>
 * &lt;DirectionsResponse&gt;
 *   &lt;route&gt;&lt;leg&gt;
 *     &lt;step&gt;
 *       &lt;start_location&gt;&lt;lat&gt;3.1390&lt;/lat&gt;&lt;lng&gt;101.6869&lt;/lng&gt;&lt;/start_location&gt;
 *       &lt;end_location&gt;&lt;lat&gt;3.1412&lt;/lat&gt;&lt;lng&gt;101.6900&lt;/lng&gt;&lt;/end_location&gt;
 *     &lt;/step&gt;
 *     ...
 *   &lt;/leg&gt;&lt;/route&gt;
 * &lt;/DirectionsResponse&gt;
 * </pre>
 */
public class GMapV2Direction {

    private static final String URL =
            "https://api.example/maps/directions/xml?origin=%f,%f&destination=%f,%f&mode=%s";

    private volatile Document doc;

    /**
     * Starts loading the route document on a background thread and returns the document held
     * now: null until the load has finished (or when it failed).
     */
    public Document getDocument(LatLng from, LatLng to, String mode) {
        String url = String.format(Locale.US, URL, from.latitude, from.longitude,
                to.latitude, to.longitude, mode);
        new Thread(() -> {
            try {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url);
            } catch (IOException | SAXException | ParserConfigurationException e) {
                e.printStackTrace();
            }
        }).start();
        return doc;
    }

    public Document getDoc() {
        return doc;
    }

    public void setDoc(Document doc) {
        this.doc = doc;
    }

    /** The route's points in order: the first step's start, then every step's end. */
    public ArrayList<LatLng> getDirection(Document doc) {
        ArrayList<LatLng> points = new ArrayList<>();
        NodeList steps = doc.getElementsByTagName("step");
        for (int i = 0; i < steps.getLength(); i++) {
            Element step = (Element) steps.item(i);
            if (i == 0) points.add(point(step, "start_location"));
            points.add(point(step, "end_location"));
        }
        return points;
    }

    private static LatLng point(Element step, String name) {
        Element location = (Element) step.getElementsByTagName(name).item(0);
        return new LatLng(
                Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent().trim()),
                Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent().trim()));
    }
}
