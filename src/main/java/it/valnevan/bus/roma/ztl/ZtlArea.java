/*
 * Describes one point-like area of a zone: an id, a name, a location text, a map position and an
 * enabled flag. ZtlGisServer fills it from a feature's attributes, putting the location attribute
 * into name and the reference attribute into location. Equality and hash both cover all five
 * fields.
 */
package it.valnevan.bus.roma.ztl;

import com.google.android.gms.maps.model.LatLng;

public class ZtlArea
{
	private int id;
	private String name;
	private boolean enabled;
	private String location;
	private LatLng position;
	
	public ZtlArea()
	{
		super();
	}
	
	public void setId( int id )
	{
		this.id = id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName( String name )
	{
		this.name = name;
	}
	
	public String getLocation()
	{
		return location;
	}
	
	public void setLocation( String location )
	{
		this.location = location;
	}
	
	public LatLng getPosition()
	{
		return position;
	}
	
	public void setPosition( LatLng position )
	{
		this.position = position;
	}
	
	/**
	 * Compares location null-safely, but calls equals on name and position directly, so both must
	 * be set on this object.
	 */
	@Override
	public boolean equals( Object o )
	{
		if( this == o )
		{
			return true;
		}
		if( !( o instanceof ZtlArea ) )
		{
			return false;
		}
		
		ZtlArea ztlArea = (ZtlArea) o;
		
		if( enabled != ztlArea.enabled )
		{
			return false;
		}
		if( id != ztlArea.id )
		{
			return false;
		}
		if( location != null ? !location.equals( ztlArea.location ) : ztlArea.location != null )
		{
			return false;
		}
		if( !name.equals( ztlArea.name ) )
		{
			return false;
		}
		if( !position.equals( ztlArea.position ) )
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		// Combines the same fields as equals with multiplier 31, so equal areas hash equally; a
		// null location adds 0.
		int result = id;
		result = 31 * result + name.hashCode();
		result = 31 * result + ( location != null ? location.hashCode() : 0 );
		result = 31 * result + ( enabled ? 1 : 0 );
		result = 31 * result + position.hashCode();
		return result;
	}
	
}
