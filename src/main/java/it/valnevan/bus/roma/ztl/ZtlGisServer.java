/*
 * Downloads zone outlines and area points from a remote feature-service query for each zone in the
 * static style table, producing one ZtlInfo per zone. The constructor fills the table. getZones
 * then calls fetchAreas, which queries the attributes layer for point features, and fetchPolygons,
 * which queries the geometry layer for outlines coloured by the zone style. Both rely on
 * fetchJson. A failure at any step returns null instead of throwing, so a ZtlInfo can carry null
 * lists. Requests use a blocking execute, so callers need a background thread.
 */
package it.valnevan.bus.roma.ztl;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import it.valnevan.bus.roma.model.BusUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZtlGisServer
{
	private static final String TAG = "ZtlGisServer";
	
	/**
	 * One client per server instance, reused for every request.
	 */
	private OkHttpClient client = new OkHttpClient();
	
	/**
	 * Per-zone settings: serviceName and the layer strings are the path segments of the query URL,
	 * and the colours may be null.
	 */
	private static class ZoneStyle
	{
		Integer id;
		String title;
		String serviceName;
		String geometryLayer;
		String attributesLayer;
		Integer strokeColor;
		Integer fillColor;
		
		ZoneStyle( Integer id, String serviceName, String title, String geometryLayer, String attributesLayer,
				Integer strokeColor, Integer fillColor )
		{
			this.id = id;
			this.title = title;
			this.serviceName = serviceName;
			this.geometryLayer = geometryLayer;
			this.attributesLayer = attributesLayer;
			this.strokeColor = strokeColor;
			this.fillColor = fillColor;
		}
	}
	
	/**
	 * Static, so all instances share it. Each constructor puts the same keys again, replacing
	 * entries rather than adding any.
	 */
	private static final SparseArray<ZoneStyle> styles = new SparseArray<ZoneStyle>();
	
	public ZtlGisServer()
	{
		initStyles();
	}
	
	private void initStyles()
	{
		
		// These zones read outlines from layer "1" and area points from layer "0", with their own
		// stroke and fill colours.
		styles.put( 4042, new ZoneStyle( 4042, "Centro_diurna", "Centro storico (diurna)", "1", "0", Color.parseColor( "#33B5E5" ), Color.parseColor( "#8833B5E5" ) ) );
		styles.put( 4044, new ZoneStyle( 4044, "Centro_notturna", "Centro storico (notturna)", "1", "0", Color.parseColor( "#99CC00" ), Color.parseColor( "#8899CC00" ) ) );
		styles.put( 4046, new ZoneStyle( 4046, "Monti", "Rione Monti", "1", "0", Color.parseColor( "#FFBB33" ), Color.parseColor( "#88FFBB33" ) ) );
		styles.put( 4048, new ZoneStyle( 4048, "San_Lorenzo", "San Lorenzo", "1", "0", Color.parseColor( "#AA66CC" ), Color.parseColor( "#88AA66CC" ) ) );
		styles.put( 4050, new ZoneStyle( 4050, "Testaccio", "Testaccio", "1", "0", Color.parseColor( "#FF4444" ), Color.parseColor( "#88FF4444" ) ) );
		styles.put( 4052, new ZoneStyle( 4052, "Trastevere_diurna", "Trastevere (diurna)", "1", "0", Color.parseColor( "#9933CC" ), Color.parseColor( "#889933CC" ) ) );
		styles.put( 4054, new ZoneStyle( 4054, "Trastevere_notturna", "Trastevere (notturna)", "1", "0", Color.parseColor( "#FF8800" ), Color.parseColor( "#88FF8800" ) ) );
		
		// These zones read outlines from layer "0" and set no attributes layer. Zone 1000 has no
		// colours and 1002 has a stroke only.
		styles.put( 1000, new ZoneStyle( 1000, "AnelloFerroviario", "Anello Ferroviario", "0", null, null, null ) );
		styles.put( 1002, new ZoneStyle( 1002, "FasciaVerde", "Fascia Verde", "0", null, Color.parseColor( "#669900" ), null ) );
	}
	
	/**
	 * Returns the parsed body, or null on any I/O or JSON failure. The finally block closes the
	 * response on every path once the body has been read.
	 */
	private JSONObject fetchJson( String url )
	{
		Response response = null;
		try
		{
			Request request = new Request.Builder().url( url ).build();
			response = client.newCall( request ).execute();
			return new JSONObject( response.body().string() );
		}
		catch( IOException | JSONException e )
		{
			Log.e( TAG, e.getMessage(), e );
		}
		finally
		{
			if( response != null )
			{
				response.close();
			}
		}
		return null;
	}
	
	/**
	 * Needs id to be a key of styles. It returns null on a missing service name, a failed fetch,
	 * or one malformed feature, which discards the whole list.
	 */
	private List<ZtlPolygon> fetchPolygons( int id )
	{
		ZoneStyle style = styles.get( id );
		
		if( styles.get( id ).serviceName == null )
		{
			return null;
		}
		
		String url = String.format(
				"http://services2.arcgis.com/NZMqCJwY3kMjFOqf/ArcGIS/rest/services/%s/FeatureServer/%s/query?outSR=4326&f=json",
				styles.get( id ).serviceName, styles.get( id ).geometryLayer );
		
		// Adds the filter fid>0 in URL-encoded form, asking for every feature with a positive fid.
		url += "&where=fid%3E0";
		JSONObject json = fetchJson( url );
		if( json == null )
		{
			return null;
		}
		
		List<ZtlPolygon> ret = new ArrayList<ZtlPolygon>();
		try
		{
			JSONArray features = json.getJSONArray( "features" );
			
			for( int i = 0; i < features.length(); i++ )
			{
				List<LatLng> points = new ArrayList<LatLng>();
				
				// Only the first ring of each feature becomes a polygon; any further rings are
				// ignored.
				JSONArray w = (JSONArray) ( ( (JSONObject) features.get( i ) ).getJSONObject( "geometry" )
						.getJSONArray( "rings" ).get( 0 ) );
				
				for( int pointNum = 0; pointNum < w.length(); pointNum++ )
				{
					
					JSONArray point = (JSONArray) w.get( pointNum );
					// outSR=4326 asks for longitude/latitude coordinates stored as [x, y], so
					// index 1 becomes the latitude.
					points.add( new LatLng( (double) point.get( 1 ), (double) point.get( 0 ) ) );
				}
				
				ret.add( new ZtlPolygon( points, style.strokeColor, style.fillColor ) );
			}
			
		}
		catch( JSONException e )
		{
			Log.d( "ZtlGisServer", "ZTL area: " + id + " " + BusUtils.orEmpty( e.getMessage() ) );
			return null;
		}
		
		return ret;
	}
	
	/**
	 * Layers name this field differently, so the upper-case key is tried first; the first
	 * non-empty value wins, otherwise the result is "".
	 */
	private String readLocation( JSONObject attributes ) throws JSONException
	{
		if( attributes.has( "LOCALIZZAZ" ) && !TextUtils.isEmpty( attributes.getString( "LOCALIZZAZ" ) ) )
		{
			return attributes.getString( "LOCALIZZAZ" );
		}
		
		if( attributes.has( "Localizz" ) && !TextUtils.isEmpty( attributes.getString( "Localizz" ) ) )
		{
			return attributes.getString( "Localizz" );
		}
		
		return "";
	}
	
	/**
	 * Same fallback as readLocation, with "RIFERIMENT" first and then "Presso".
	 */
	private String readReference( JSONObject attributes ) throws JSONException
	{
		if( attributes.has( "RIFERIMENT" ) && !TextUtils.isEmpty( attributes.getString( "RIFERIMENT" ) ) )
		{
			return attributes.getString( "RIFERIMENT" );
		}
		
		if( attributes.has( "Presso" ) && !TextUtils.isEmpty( attributes.getString( "Presso" ) ) )
		{
			return attributes.getString( "Presso" );
		}
		
		return "";
	}
	
	/**
	 * Requests only the id, location and reference fields. Each feature's point geometry gives the
	 * position, with y as latitude and x as longitude.
	 */
	private List<ZtlArea> fetchAreas( int id )
	{
		if( styles.get( id ).serviceName == null )
		{
			return null;
		}
		
		String url = String
				.format( "http://services2.arcgis.com/NZMqCJwY3kMjFOqf/ArcGIS/rest/services/%s/FeatureServer/%s/query?outSR=4326&f=json&outFields=id,localizzaz,riferiment,localizz,presso",
						styles.get( id ).serviceName, styles.get( id ).attributesLayer );
		
		url += "&where=fid%3E0";
		JSONObject json = fetchJson( url );
		if( json == null )
		{
			return null;
		}
		
		List<ZtlArea> areas = new ArrayList<ZtlArea>();
		try
		{
			JSONArray features = json.getJSONArray( "features" );
			
			for( int i = 0; i < features.length(); i++ )
			{
				JSONObject feature = (JSONObject) features.get( i );
				JSONObject point = feature.getJSONObject( "geometry" );
				JSONObject attributes = feature.getJSONObject( "attributes" );
				
				ZtlArea a = new ZtlArea();
				a.setPosition( new LatLng( point.getDouble( "y" ), point.getDouble( "x" ) ) );
				a.setName( readLocation( attributes ) );
				a.setLocation( readReference( attributes ) );
				a.setId( readId( attributes ) );
				areas.add( a );
			}
			
		}
		catch( JSONException e )
		{
			Log.d( "ZtlGisServer", "ZTL area: " + id + " " + BusUtils.orEmpty( e.getMessage() ) );
			return null;
		}
		
		return areas;
	}
	
	/**
	 * Tries "ID" and then "Id". It returns 0 when neither is present or the value can't be read as
	 * an int, since the exception is swallowed.
	 */
	private int readId( JSONObject attributes )
	{
		try
		{
			if( attributes.has( "ID" ) )
			{
				return attributes.getInt( "ID" );
			}
			if( attributes.has( "Id" ) )
			{
				return attributes.getInt( "Id" );
			}
		}
		catch( Exception e )
		{
		}
		
		return 0;
	}
	
	/**
	 * Runs two sequential requests per zone. SparseArray keys are in ascending order, so the zones
	 * come out as 1000, 1002, 4042 and so on.
	 */
	public List<ZtlInfo> getZones()
	{
		List<ZtlInfo> ret = new ArrayList<ZtlInfo>();
		
		for( int i = 0; i < styles.size(); i++ )
		{
			int key = styles.keyAt( i );
			
			List<ZtlArea> areas = fetchAreas( key );
			List<ZtlPolygon> polygons = fetchPolygons( key );
			
			// The title comes from the style table; polygons or areas may be null if their fetch
			// failed.
			ZtlInfo info = new ZtlInfo( key, styles.get( key ).title );
			info.setPolygons( polygons );
			info.setAreas( areas );
			ret.add( info );
		}
		
		return ret;
	}
	
}
