/*
 * Plans a public-transport route through one XML-RPC client shared by a lazily created singleton.
 * planRoute sends the trip options, checks the response for per-endpoint errors, then converts it
 * into a RouteDetails. The conversion walks the ordered directions into steps and legs,
 * reverse-geocodes the first and last step, and copies the summary statistics. Finally it turns
 * the map section into marker and polyline options. getInstance must run before planRoute, since
 * it is what builds the shared client.
 */
package it.valnevan.bus.roma.f.route;

import android.content.Context;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCServerException;
import de.timroes.axmlrpc.XMLRPCException;

import it.valnevan.bus.roma.model.waypoint.PointWaypoint;
import it.valnevan.bus.roma.model.waypoint.Waypoint;
import it.valnevan.bus.roma.model.BusStop;
import it.valnevan.bus.roma.model.BusUtils;
import it.valnevan.bus.roma.model.RouteDetails;
import it.valnevan.bus.roma.model.TripPlan;
import it.valnevan.bus.roma.f.errors.AmbiguousAddressException;
import it.valnevan.bus.roma.f.errors.EndpointErrorException;
import it.valnevan.bus.roma.f.errors.RouteServiceException;
import it.valnevan.bus.roma.service.AuthRetryClient;
import it.valnevan.bus.roma.service.BaseWebService;
import it.valnevan.bus.roma.service.ResponseWrapper;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RoutePlanner extends BaseWebService {
	private final static String TAG = "RoutePlanner";
	private static RoutePlanner instance;
	/**
	 * Shared by every planRoute call; assigned once inside getInstance, before the instance itself
	 * is created.
	 */
	private static AuthRetryClient client;

    private RoutePlanner() {

    }

    /**
     * The first call builds the client, then the instance; later calls return that same object
     * without touching the client again.
     */
    public static RoutePlanner getInstance() {
        if (instance == null) {
        	initClient();
        	instance = new RoutePlanner();
        }

        return instance;
    }

	private static void initClient() {
		try {
			client = new AuthRetryClient(new URL("https://muovi.roma.it/ws/xml/percorso/1"), XMLRPCClient.FLAGS_IGNORE_STATUSCODE | XMLRPCClient.FLAGS_NIL);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

    /**
     * Static helper that needs no client; it only wraps the coordinates as a point waypoint.
     */
    public static Waypoint createWaypoint(double lat, double lng) {
		return new PointWaypoint(new LatLng(lat, lng));
	}

	@SuppressWarnings("unchecked")
	public RouteDetails planRoute(String authKey, TripPlan tripPlan, String locale,
			Context context) throws AmbiguousAddressException,
			EndpointErrorException, RouteServiceException {
		// The fixed pattern and Locale.US keep the date string in the same form regardless of
		// device locale settings.
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		Map<String, Object> result = null;
		String dateString;
		Map<String, Object> searchOptions = new HashMap<String, Object>();

		dateString = timeFormat.format(tripPlan.getDepartureTime());
		searchOptions.put("mezzo", 1);
		searchOptions.put("piedi", tripPlan.getWalkingOption());
		searchOptions.put("bus", tripPlan.includesBus());
		searchOptions.put("metro", tripPlan.includesMetro());
		searchOptions.put("ferro", tripPlan.includesTrain());
		searchOptions.put("max_distanza_bici", 0);
		// mezzo and max_distanza_bici are sent with the same values on every search; quando is 2
		// when the plan is a departure and 3 otherwise.
		searchOptions.put("quando", tripPlan.isDeparture() ? 2 : 3);

		try {
			// Origin and destination are sent as display names, not coordinates, through
			// callWithRetry on the shared client.
			result = (Map<String, Object>)client.callWithRetry("percorso.Cerca", authKey,
					tripPlan.getOrigin().getDisplayName(), tripPlan.getDestination().getDisplayName(),
					searchOptions, dateString, locale);
		} catch (XMLRPCServerException ex) {
			// Server faults go to handleError; if it returns without throwing, result stays null
			// and the method returns null below.
			handleError(ex);
		} catch (XMLRPCException ex) {
			// Other XML-RPC failures are only logged, which also leaves result null.
			Log.e(TAG, "Error retrieving route plan", ex);
		}

		// A missing response yields null rather than an exception, so callers must check for it.
		if (result == null) {
			return null;
		}

		ResponseWrapper routePlanWrapper = new ResponseWrapper(result);

		// Runs before buildRouteDetails so that endpoint errors surface as checked exceptions
		// before any directions are parsed.
		checkForErrors(routePlanWrapper);
		RouteDetails routeDetails = buildRouteDetails(routePlanWrapper, context);
		// A new Date built from the millisecond value, so later changes to the trip plan's Date
		// object do not alter the returned details.
		routeDetails.setDepartureTime(new Date(tripPlan.getDepartureTime().getTime()));

		return routeDetails;
	}

	// Endpoint codes: 0 = departure, 1 = arrival
	private void checkForErrors(ResponseWrapper routePlanWrapper)
			throws AmbiguousAddressException, EndpointErrorException {
		// Departure is checked first, so when both endpoints fail only code 0 is thrown; a stato
		// other than Error or Ambiguous lets the check pass silently.
		if (routePlanWrapper.hasKey("errore-partenza")) {
			ResponseWrapper errorPartenza = routePlanWrapper.getChild("errore-partenza");
			String stato = errorPartenza.getString("stato");

			if ("Error".equals(stato)) {
				throw new EndpointErrorException(0);
			} else if ("Ambiguous".equals(stato)) {
				List<String> addressesList = Arrays.asList(errorPartenza.getTypedArray("indirizzi", String[].class));
				// The end list is null here; only the start candidates apply.
				throw new AmbiguousAddressException(0, addressesList, null);
			}
		}

		if (routePlanWrapper.hasKey("errore-arrivo")) {
			ResponseWrapper errorArrivo = routePlanWrapper.getChild("errore-arrivo");
			String stato = errorArrivo.getString("stato");

			if ("Error".equals(stato)) {
				throw new EndpointErrorException(1);
			} else if ("Ambiguous".equals(stato)) {
				List<String> addressesList = Arrays.asList(errorArrivo.getTypedArray("indirizzi", String[].class));
				throw new AmbiguousAddressException(1, null, addressesList);
			}
		}
	}

    /**
     * Maps the single-letter mezzo code of each tratto entry to a transport kind.
     */
    private enum PathType {
        PATH_WALK("P"),
        PATH_WALK_EXCHANGE("I"),
        PATH_BUS("B"),
        PATH_METRO("M"),
        PATH_TRAIN("T");

        private final String code;

        PathType(String code) {
            this.code = code;
        }

        /**
         * Matching ignores case, so "b" and "B" both give PATH_BUS; a null or unknown code throws
         * IllegalArgumentException, which is unchecked and escapes planRoute.
         */
        public static PathType fromCode (String code) {
            if (code != null) {
                for (PathType pathType : PathType.values()) {
                    if (code.equalsIgnoreCase(pathType.code)) {
                        return pathType;
                    }
                }
            }

            throw new IllegalArgumentException("No constant with path type " + code + " found in " + PathType.class.getCanonicalName());
        }
    }

    /**
     * Builds the first result's first address line plus ", locality" when a locality exists.
     * Example: line L and locality C give "L, C"; no address lines and locality C give ", C".
     * Returns null when no Geocoder is present, nothing is found or the lookup throws IOException.
     */
    private String reverseGeocode(Context context, double lat, double lng) {
        if (!Geocoder.isPresent()) {
            return null;
        }

        Geocoder geoCoder = new Geocoder(context);
        List<Address> addresses = null;

        try {
            addresses = geoCoder.getFromLocation(lat, lng, 1);

            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);

                return String.format("%s%s", (address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : ""), (address.getLocality() != null ? (", " + address.getLocality()) : ""));
            }
        } catch (IOException ex) {
            Log.e(TAG, "Error retrieving addresses from location", ex);
        }

        return null;
    }

    /**
     * Every indicazioni entry becomes one step, and entries with a tratto key also become one leg,
     * so the legs are a subset of the steps in the same order.
     */
    private RouteDetails buildRouteDetails(ResponseWrapper routePlanWrapper, Context context) {
        Object[] indicazioniNodes = routePlanWrapper.getArray("indicazioni");
        ResponseWrapper statsWrapper = routePlanWrapper.getChild("stat");
        List<BusStop> lineStops = new ArrayList<>();
        List<BusStop> routeNodes = new ArrayList<>();
        RouteDetails routeDetails = new RouteDetails();

        for (int i = 0; i < indicazioniNodes.length; i++) {
            ResponseWrapper indicazioneWrapper = new ResponseWrapper((Map<String, Object> )indicazioniNodes[i]);
            BusStop busStop = new BusStop();

            String nodeKey = "nodo";  // default type of node, if not "tratto"

            if (indicazioneWrapper.hasKey("tratto")) {
                nodeKey = "tratto";
            }

            // Only nodo entries read coordinates from punto; tratto entries never set latitude or
            // longitude.
            ResponseWrapper nodoWrapper = ResponseWrapper.childOf(indicazioneWrapper, nodeKey);

            if ("nodo".equals(nodeKey)) {
                // Id 4 marks a node step; it is overwritten below when this is the first or last
                // entry.
                busStop.setId(4);

                if (!TextUtils.isEmpty(nodoWrapper.getString("url"))) {
                    busStop.setName(nodoWrapper.getString("id"));
                }

                busStop.setCode(nodoWrapper.getString("nome"));
                busStop.setStreetAddress(nodoWrapper.getString("t"));

                // A ClassCastException from numero or punto is logged, and the step keeps whatever
                // fields were set before it.
                try {
                    ResponseWrapper puntoWrapper = nodoWrapper.getChild("punto");

                    busStop.setSortOrder(nodoWrapper.getInteger("numero"));
                    // punto holds y as latitude and x as longitude, both as strings parsed to
                    // float.
                    busStop.setLatitude(Float.valueOf(puntoWrapper.getString("y")));
                    busStop.setLongitude(Float.valueOf(puntoWrapper.getString("x")));
                } catch (ClassCastException cce) {
                    Log.e(TAG, "Cannot extract route plan point", cce);
                }

            } else if ("tratto".equals(nodeKey)) {
                String mezzo = nodoWrapper.getString("mezzo");
                StringBuilder sb = new StringBuilder();
                busStop.setNeighborhood(nodoWrapper.getString("tempo_attesa"));
                BusStop lineStop = new BusStop();
                PathType pathType = PathType.fromCode(mezzo);
                // Id 128 is kept for buses; metro, train and walking segments replace it in the
                // switch.
                int busStopId = 128;

                // Builds the step's code text. Example: bus linea "h8" with dest "D" and
                // info_tratto "I" gives "H8 (D)\nI". A metro line keeps its original case, and a
                // walking segment gives just "I".
                switch (pathType) {
                    case PATH_BUS:
                        sb.append(nodoWrapper.getString("linea").toUpperCase())
                                .append(" (")
                                .append(nodoWrapper.getString("dest"))
                                .append(")\n");
                        break;
                    case PATH_METRO:
                        busStopId = 512;
                        sb.append(nodoWrapper.getString("linea"))
                                .append(" (")
                                .append(nodoWrapper.getString("dest"))
                                .append(")\n");
                        break;
                    case PATH_TRAIN:
                        busStopId = 256;
                        sb.append(nodoWrapper.getString("linea").toUpperCase())
                                .append(" (")
                                .append(nodoWrapper.getString("dest"))
                                .append(")\n");
                        break;
                    case PATH_WALK:
                    case PATH_WALK_EXCHANGE:
                        busStopId = 16;
                        break;
                }

                busStop.setId(busStopId);
                sb.append(nodoWrapper.getString("info_tratto"));
                busStop.setCode(sb.toString());

                // The leg shares the step's id but only gets the upper-cased linea, and no code at
                // all for walking segments.
                lineStop.setId(busStopId);

                if (pathType != PathType.PATH_WALK && pathType != PathType.PATH_WALK_EXCHANGE) {
                    lineStop.setCode(nodoWrapper.getString("linea").toUpperCase());
                }

                routeNodes.add(lineStop);
            }

            // The first entry becomes the origin and the last the destination, both with their ids
            // replaced. Example: with three entries, index 0 is the origin, 2 the destination, and
            // 1 keeps its type id. With a single entry only the origin is set, because of the
            // else-if.
            if (i == 0) {
                busStop.setId(1);
                // A reverse-geocoded address, when found, replaces the code text set above.
                String address = reverseGeocode(context, busStop.getLatitude(), busStop.getLongitude());

                if (!TextUtils.isEmpty(address)) {
                    busStop.setCode(address);
                }

                routeDetails.setOrigin(busStop);
            } else if (i == indicazioniNodes.length - 1) {
                busStop.setId(2);
                String address = reverseGeocode(context, busStop.getLatitude(), busStop.getLongitude());

                if (!TextUtils.isEmpty(address)) {
                    busStop.setCode(address);
                }

                routeDetails.setDestination(busStop);
            }

            // Origin and destination also stay in the step list.
            lineStops.add(busStop);
        }

        // Distance and duration are wrapped as BusStop objects with ids 64 and 32, holding the
        // server's preformatted text.
        BusStop distanceStop = new BusStop(64);
        distanceStop.setCode(statsWrapper.getString("distanza_totale_format"));
        routeDetails.setDistance(distanceStop);

        BusStop timeStop = new BusStop(32);
        timeStop.setCode(statsWrapper.getString("tempo_totale_format"));
        routeDetails.setDuration(timeStop);

        routeDetails.setWalkingDistance(statsWrapper.getString("distanza_piedi_format"));
        routeDetails.setSteps(lineStops);
        routeDetails.setLegs(routeNodes);
        // mappa supplies the marker and polyline data for the map.
        addMarkersAndPolylines(routeDetails, routePlanWrapper.getMap("mappa"));

        return routeDetails;
    }

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addMarkersAndPolylines(RouteDetails routeDetails, Map<String, Object> mapData) {
		List<Map> markersMap = getList(mapData, "markers");
		ArrayList<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
		ArrayList<Integer> stopIndexes = new ArrayList<Integer>();

		for (Map marker : markersMap) {
			List<Double> coords;
			String infobox;
			int iconResource;

			infobox = (String)marker.get("infobox");
			iconResource = BusUtils.getMarkerIconRes((String)marker.get("icon"));
			coords = getList(marker, "point");

			// point is stored longitude first, so index 1 is latitude and index 0 longitude; the
			// 0.5 anchor centres the icon on the point.
			markerOptions.add(new MarkerOptions().title(infobox).anchor(0.5f, 0.5f).position(new LatLng(coords.get(1), coords.get(0))));
			stopIndexes.add(iconResource);
		}

		routeDetails.setMarkers(markerOptions);
		routeDetails.setMarkerIcons(stopIndexes);

		List<Map> polylinesMap = getList(mapData, "polylines");
		ArrayList<PolylineOptions> polylineOptions = new ArrayList<PolylineOptions>();

		for (Map polyline : polylinesMap) {
			List<Object[]> coords;
			PolylineOptions options;

			coords = getList(polyline, "points");
			options = new PolylineOptions();
			// color must be a string that Color.parseColor accepts, and zIndex must arrive as an
			// Integer, or the call fails.
			options.color(Color.parseColor((String)polyline.get("color")));
			options.zIndex((Integer)polyline.get("zIndex"));
			options.width(parseThickness(polyline.get("thickness")));

			for (Object[] coord : coords) {
				// Same longitude-first order as the marker points.
				LatLng latLng = new LatLng(((Double)coord[1]), ((Double)coord[0]));
				options.add(latLng);
			}

			polylineOptions.add(options);
		}

		routeDetails.setPolylines(polylineOptions);
	}

	/**
	 * Accepts a Double or an Integer, trying Double first. Example: Integer 3 fails the Double
	 * cast, is read as 3.0 and returned as 6.0.
	 */
	private float parseThickness(Object value) {
		float thickness = 0;
		try {
			thickness = ((Double)value).floatValue();
		} catch (ClassCastException cce) {
			Log.e(TAG, "Cannot convert route thickness to double, trying integer", cce);
			// Any other type throws ClassCastException from here, out through planRoute.
			thickness = ((Integer)value).floatValue();
		}

		/*
		 * Multiply thickness by 2
		 */
		return thickness * 2;
	}
}
