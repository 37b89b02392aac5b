/*
 * Holds one stretch of an itinerary: a congestion status, a time and a travel time. It uses the
 * same -1 unavailable sentinel and minute conversion as TrafficItinerary.
 */
package it.valnevan.bus.roma.traffic;

import java.util.Date;

public class TrafficSegment
{
	private String id;
	
	public enum Status {
		UNKNOWN, LIGHT, MEDIUM, HIGH
	}
	
	private String description;
	
	private Status status;
	
	private Date time;
	
	private int travelTime;
	
	public boolean isUnavailable()
	{
		return -1 == getTravelTime();
	}
	
	public void setId( String value )
	{
		id = value;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription( String description )
	{
		this.description = description;
	}
	
	public Status getStatus()
	{
		return status;
	}
	
	/**
	 * Maps the service labels to LIGHT, MEDIUM or HIGH. Any other text, null included, becomes
	 * UNKNOWN, since equals is called on the literal.
	 */
	public void setStatus( String string )
	{
		if( "scorrevole".equals( string ) )
		{
			status = Status.LIGHT;
		}
		else if( "intenso".equals( string ) )
		{
			status = Status.MEDIUM;
		}
		else if( "congestionato".equals( string ) )
		{
			status = Status.HIGH;
		}
		else
		{
			status = Status.UNKNOWN;
		}
	}
	
	public void setTime( Date time )
	{
		this.time = time;
	}
	
	public int getTravelTime()
	{
		return travelTime;
	}
	
	public void setTravelTime( int travelTime )
	{
		this.travelTime = travelTime;
	}
	
	public int getTravelMinutes()
	{
		if( getTravelTime() == -1 )
		{
			return -1;
		}
		else
		{
			// Truncates, e.g. 59 gives 0 and 120 gives 2.
			return (int) ( getTravelTime() / 60.0 );
		}
	}
	
}
