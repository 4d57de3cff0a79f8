/*
 * Asks the Google Directions XML service for a route between two points and turns the reply into
 * map polyline points. requestDirections builds the URL, adds the API key from the GeaSystem row
 * when present, and starts a DirectionsFetchTask; the parsed Document later reaches the listener
 * on the main thread with its status text and this client. buildPolyline turns such a Document
 * into line options through parseSteps and decodePolyline, sizing the width with dpToPx from the
 * construction context.
 */
package app.core;

import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import it.fenletec.gea5.db.CommonsDAO;
import it.fenletec.gea5.db.entities.GeaSystem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DirectionsClient {
	
	public interface DirectionsListener {
		public void onDirectionsReady(String statusText, Document doc, DirectionsClient client);
	}
	
	private Context context;
	/**
	 * Read when a response arrives, not when the request starts, so it must be set before the
	 * download finishes; while it is null, results are dropped.
	 */
	private DirectionsListener listener = null;
	
	private class DirectionsFetchTask extends AsyncTask<String, Void, Document> {

		private String getStatusText(Document doc) {
			// Takes the text of the first status element anywhere in the reply; the reply is
			// expected to contain one.
			return doc.getElementsByTagName("status").item(0).getTextContent();
		}
		
		@Override
		protected Document doInBackground(String... params) {
			
			String url = params[0];
			Document result = null;
			
			try {
				HttpURLConnection urlConnection = (HttpURLConnection)FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
				urlConnection.connect();
				// A non-200 status, or any IO or parse failure caught below, leaves result null,
				// and onPostExecute then does not call the listener at all.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = urlConnection.getInputStream();
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// refuse DOCTYPE declarations so no external entities are resolved
					try {
						dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch(ParserConfigurationException unsupportedEx) {
						// the platform parser does not support this feature
					}
					DocumentBuilder db = dbf.newDocumentBuilder();
					result =  db.parse(is);					
				}
			} catch(IOException ex) {
				
			} catch(ParserConfigurationException pEx) {
				
			} catch(SAXException saxEx) {
				
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Document result) {
			super.onPostExecute(result);
			if (listener != null && result != null) {
				listener.onDirectionsReady(getStatusText(result), result, DirectionsClient.this);
			}
		}
		
	}
	
	public DirectionsClient(Context context) {
		this.context = context;
	}
	
	
	/**
	 * Decodes the encoded polyline format: each coordinate is a delta from the previous point,
	 * stored as 5-bit groups in characters offset by 63, with 0x20 marking that another group
	 * follows; the lowest bit of the assembled value gives the sign, and the running sums are
	 * divided by 1E5 to give degrees. Example: "A@" gives 'A'-63 = 2, even, so dlat = 1, then
	 * '@'-63 = 1, odd, so dlng = ~0 = -1, yielding the point (0.00001, -0.00001). The string must
	 * end after a complete latitude and longitude pair.
	 */
	private ArrayList<LatLng> decodePolyline(String encodedPoints) {		
        int index = 0, len = encodedPoints.length();
        int lat = 0, lng = 0;
        
        ArrayList<LatLng> result = new ArrayList<LatLng>();
        
        while (index < len) {
            int b, shift = 0, result1 = 0;
            do {
                b = encodedPoints.charAt(index++) - 63;
                result1 |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = ((result1 & 1) != 0 ? ~(result1 >> 1) : (result1 >> 1));
            lat += dlat;

            shift = 0;
            result1 = 0;
            do {
                b = encodedPoints.charAt(index++) - 63;
                result1 |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result1 & 1) != 0 ? ~(result1 >> 1) : (result1 >> 1));
            lng += dlng;

            LatLng p = new LatLng((double) (lat / 1E5), (double) (lng / 1E5));
            result.add(p);
        }
		
        return result;
	}
	
	private int dpToPx(int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// DENSITY_DEFAULT is 160, so on a screen with xdpi 320 a dp of 4 becomes round(4 * 2.0) =
		// 8 pixels.
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
		return px;
	}
	
	/**
	 * Returns the position of the first direct child with that name, or -1 when none matches; DOM
	 * child lists also hold whitespace text nodes, which is why children are found by name rather
	 * than by position.
	 */
	private int indexOfNode(NodeList nodes, String nodeName) {
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeName().equals(nodeName)) {
				return i;
			}
		}
		return -1;
	}
	
	public ArrayList<LatLng> parseSteps(Document directionsDoc) {
		
		// Collects step elements at any depth in document order, so the points of successive legs
		// follow one another.
		NodeList nodes = directionsDoc.getElementsByTagName("step");
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		
		if (nodes.getLength() > 0) {
			for (int i = 0; i < nodes.getLength(); i++) {
				
				// Each step must hold start_location and end_location children with lat and lng,
				// and a polyline child with points; per step the output is the start point, then
				// the decoded points, then the end point.
				NodeList stepNode = nodes.item(i).getChildNodes();
				
				int startLocationIndex = indexOfNode(stepNode, "start_location");
				NodeList startLocationNodes = stepNode.item(startLocationIndex).getChildNodes();
				
				int indexLat = indexOfNode(startLocationNodes, "lat");
				double lat = Double.parseDouble(startLocationNodes.item(indexLat).getTextContent());
				
				int indexLng = indexOfNode(startLocationNodes, "lng");
				double lng = Double.parseDouble(startLocationNodes.item(indexLng).getTextContent());
				
				LatLng startLocationPoint = new LatLng(lat, lng);
				points.add(startLocationPoint);
				
				int polylineIndex = indexOfNode(stepNode, "polyline");
				NodeList polylineNodes = stepNode.item(polylineIndex).getChildNodes();
				
				int pointsIndex = indexOfNode(polylineNodes, "points");
				String encodedPolyline = polylineNodes.item(pointsIndex).getTextContent();
				
				ArrayList<LatLng> points2 = decodePolyline(encodedPolyline);
				for (int j = 0; j < points2.size(); j++) {
					points.add(new LatLng(points2.get(j).latitude, points2.get(j).longitude));
				}
				
				int endLocationIndex = indexOfNode(stepNode, "end_location");
				NodeList endLocationNodes = stepNode.item(endLocationIndex).getChildNodes();
				
				int endLatIndex = indexOfNode(endLocationNodes, "lat");
				double endLat =Double.parseDouble(endLocationNodes.item(endLatIndex).getTextContent());
				
				int endLngIndex = indexOfNode(endLocationNodes, "lng");
				double endLng = Double.parseDouble(endLocationNodes.item(endLngIndex).getTextContent());
				
				LatLng endLocationPoint = new LatLng(endLat, endLng);
				points.add(endLocationPoint);
			}
		}
		return points;
	}
	
	public PolylineOptions buildPolyline(Document document, int dpSize, int color) {
		ArrayList<LatLng> points = parseSteps(document);
		PolylineOptions polylineOptions = new PolylineOptions()
		        .width(dpToPx(dpSize))
		        .color(color);
		 for (int j = 0; j < points.size(); j++) {
		        polylineOptions.add(points.get(j));
		  }
		return polylineOptions;		
	}
	
	public String requestDirections(LatLng p1, LatLng p2, String modality) {
		// Coordinates use Double's default text form; modality is appended as given. The system
		// property "gea.directions_server" points the request at another server.
		StringBuilder sUrl = new StringBuilder(System.getProperty("gea.directions_server", "https://maps.googleapis.com/"))
								.append("maps/api/directions/xml?origin=")
								.append(p1.latitude).append(",").append(p1.longitude).append("&destination=")
								.append(p2.latitude).append(",").append(p2.longitude).append("&sensor=false&units=metric&mode=")
								.append(modality);
		
		// The key is appended only when a GeaSystem row exists with a non-null key; otherwise the
		// request goes out without one.
		GeaSystem sys = CommonsDAO.getGeaSystem();
		if (sys != null && sys.google_maps_key != null) {
			sUrl.append("&key=").append(sys.google_maps_key);
		}
		
		// The fetch runs asynchronously, so the URL is returned before any result exists; each
		// call starts a new task.
		new DirectionsFetchTask().execute(sUrl.toString());
		return sUrl.toString();
	}
	
	public void setListener(DirectionsListener listener) {
		this.listener = listener;
	}
	
}
