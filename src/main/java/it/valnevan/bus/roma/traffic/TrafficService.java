/*
 * Fetches traffic itineraries over XML-RPC through one lazily created singleton. getInstance
 * builds the shared AuthRetryClient and then the instance. fetchItineraries calls
 * "tempi.ListaItinerari" with a token, takes the "risposta" list and turns each entry into a
 * TrafficItinerary with its TrafficSegment children, using the BaseWebService helpers.
 */
package it.valnevan.bus.roma.traffic;

import android.util.Log;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;
import de.timroes.axmlrpc.XMLRPCServerException;

import it.valnevan.bus.roma.service.AuthRetryClient;
import it.valnevan.bus.roma.service.BaseWebService;
import it.valnevan.bus.roma.f.errors.RouteServiceException;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrafficService extends BaseWebService
{
	/**
	 * Static client shared by all calls. It stays null if its construction throws, because
	 * initProxy only logs the exception.
	 */
	private static AuthRetryClient proxy;
	
	private static TrafficService instance;
	
	private final static String TAG = "TrafficService";
	
	private static void initProxy()
	{
		try
		{
			// The flags tell the client to ignore the HTTP status code and to accept nil values.
			proxy = new AuthRetryClient( new URL( "https://muovi.roma.it/ws/xml/tempi/1" ), XMLRPCClient.FLAGS_IGNORE_STATUSCODE | XMLRPCClient.FLAGS_NIL );
		}
		catch( Exception e )
		{
			Log.e( TAG, "Cannot init TrafficServerProxy", e );
		}
	}
	
	public static TrafficService getInstance()
	{
		if( instance == null )
		{
			// The proxy must exist before fetchItineraries runs, so it is built before the
			// instance.
			initProxy();
			instance = new TrafficService();
		}
		return instance;
	}
	
	/**
	 * Parses each segment's "orario" text, e.g. "2015-03-01 08:30:00".
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
	
	private TrafficService()
	{
	}
	
	/**
	 * An XMLRPCServerException goes to handleError, any other XMLRPCException is only logged. In
	 * both cases a null response yields an empty list, never null.
	 */
	public List<TrafficItinerary> fetchItineraries( String token ) throws RouteServiceException
	{
		Map<String, Object> ret = null;
		try
		{
			// The response is expected to be a map whose "risposta" entry lists the itineraries.
			ret = (Map<String, Object>) proxy.callWithRetry( "tempi.ListaItinerari", token );
		}
		catch( XMLRPCServerException e )
		{
			handleError( e );
		}
		catch (XMLRPCException e1 )
		{
			Log.e( TAG, "Cannot get traffic itineraries", e1 );
		}
		
		if( ret == null )
		{
			return Collections.emptyList();
		}
		
		final List<Map> itinerariesRaw = getList( ret, "risposta" );
		final List<TrafficItinerary> itineraries = new ArrayList<TrafficItinerary>();
		
		// Keeps the response order; each raw entry gives exactly one itinerary.
		for( Map itineraryRaw : itinerariesRaw )
		{
			TrafficItinerary i = parseItinerary( itineraryRaw );
			itineraries.add( i );
		}
		
		return itineraries;
	}
	
	/**
	 * Copies "id_itinerario", "descrizione" and "tempo_percorrenza". Each entry of "tratte"
	 * becomes a segment: "stato" goes through setStatus and "orario" through dateFormat.
	 */
	private TrafficItinerary parseItinerary( Map<String, Object> rawItinerary )
	{
		TrafficItinerary i = new TrafficItinerary();
		i.setId( getString( rawItinerary, "id_itinerario" ) );
		i.setDescription( getString( rawItinerary, "descrizione" ) );
		i.setTravelTime( getInt( rawItinerary, "tempo_percorrenza" ) );
		
		List<TrafficSegment> segments = new ArrayList<TrafficSegment>();
		
		List<Map> rawSegments = getList( rawItinerary, "tratte" );
		for( Map rawSegment : rawSegments )
		{
			TrafficSegment s = new TrafficSegment();
			s.setId( getString( rawSegment, "id_tratta" ) );
			s.setDescription( getString( rawSegment, "descrizione" ) );
			s.setStatus( getString( rawSegment, "stato" ) );
			s.setTime( parseDate( rawSegment, "orario", dateFormat ) );
			s.setTravelTime( getInt( rawSegment, "tempo_percorrenza" ) );
			
			segments.add( s );
		}
		
		i.setSegments( segments );
		
		return i;
	}
}
