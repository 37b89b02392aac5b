/*
 * Reads stops and a path from a route response map that has already been decoded. getStops walks
 * the "markers" list and turns each marker into a GeoStop through parseStop, skipping markers that
 * fail. findStop searches that list by id. getRoutePoints reads only the first polyline. Both
 * public readers throw RouteServiceException when the map is null.
 */
package it.valnevan.bus.roma.route;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import it.valnevan.bus.roma.model.GeoStop;
import it.valnevan.bus.roma.service.BaseWebService;
import it.valnevan.bus.roma.f.errors.RouteServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class RouteProvider
{
	/**
	 * Decoded response shared by every reader; null makes getStops and getRoutePoints throw.
	 */
	private Map<String, Object> data;
	
	public RouteProvider( Map<String, Object> data )
	{
		this.data = data;
	}
	
	private RouteProvider()
	{
	}
	
	/**
	 * Re-parses every marker through getStops on each call and returns the first stop whose item
	 * id equals stopId, so stopId must not be null.
	 */
	public GeoStop findStop( String stopId ) throws RouteServiceException
	{
		try
		{
			// Never taken; keeps the checked exceptions of the catch below declared.
			if( false )
			{
				throw (IOException) null;
			}
			if( false )
			{
				throw (JSONException) null;
			}
			for( GeoStop stop : getStops() )
			{
				if( stopId.equals( stop.getItemId() ) )
				{
					return stop;
				}
			}
		}
		catch( IOException | JSONException e )
		{
			Log.e( "BusRouteProvider", "Cannot get stop points from bus route", e );
		}
		// Reached when no stop matches and also after a logged failure, so callers get the same
		// exception for both.
		throw new RouteServiceException();
	}
	
	public List<GeoStop> getStops() throws RouteServiceException
	{
		final List<GeoStop> ret = new ArrayList<GeoStop>();
		
		if( data == null )
		{
			throw new RouteServiceException();
		}
		
		final List<Map> markers = BaseWebService.getList( data, "markers" );
		
		for( int i = 0; i < markers.size(); i++ )
		{
			// A malformed marker yields null and is dropped, so the result can be shorter than the
			// markers list.
			GeoStop stop = parseStop( markers.get( i ) );
			if( stop != null )
			{
				ret.add( stop );
			}
		}
		
		return ret;
	}
	
	private GeoStop parseStop( Map<String, Object> rawStop )
	{
		try
		{
			final List<Double> point = BaseWebService.getList( rawStop, "point" );
			Double lat = point.get( 0 );
			Double lng = point.get( 1 );
			// Marker points are ordered [lat, lng], while GeoStop takes lng before lat, hence the
			// swapped arguments.
			return new GeoStop( (String) rawStop.get( "id_palina" ), (String) rawStop.get( "label" ), lng, lat );
		}
		catch( Exception e )
		{
			Log.e( "BusRouteProvider", "Cannot build stop point", e );
		}
		return null;
	}
	
	public List<LatLng> getRoutePoints() throws RouteServiceException
	{
		final List<LatLng> ret = new ArrayList<LatLng>();
		
		if( data == null )
		{
			throw new RouteServiceException();
		}
		
		// Polyline points come as [lng, lat], the reverse of marker points.
		final List<Object[]> rawPoints = BaseWebService.getList( (Map) BaseWebService.getList( data, "polylines" ).get( 0 ),
				"points" );
		
		for( int i = 0; i < rawPoints.size(); i++ )
		{
			Object[] point = rawPoints.get( i );
			
			double lng = (Double) point[0];
			double lat = (Double) point[1];
			
			ret.add( new LatLng( lat, lng ) );
		}
		
		// Returns null rather than an empty list when there are no points.
		return ret.isEmpty() ? null : ret;
	}
}
