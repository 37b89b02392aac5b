/*
 * Holds one itinerary as built by TrafficService: its description, its travel time and its
 * segments. A travel time of -1 marks it unavailable, and getTravelMinutes keeps that sentinel.
 */
package it.valnevan.bus.roma.traffic;

import java.util.List;

public class TrafficItinerary
{
	private String id;
	
	private String description;
	
	private int travelTime;
	
	private List<TrafficSegment> segments;
	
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
	
	public int getTravelTime()
	{
		return travelTime;
	}
	
	public void setTravelTime( int travelTime )
	{
		this.travelTime = travelTime;
	}
	
	public List<TrafficSegment> getSegments()
	{
		return segments;
	}
	
	public void setSegments( List<TrafficSegment> segments )
	{
		this.segments = segments;
	}
	
	public boolean isUnavailable()
	{
		return -1 == travelTime;
	}
	
	public int getTravelMinutes()
	{
		if( travelTime == -1 )
		{
			return -1;
		}
		else
		{
			// Truncates toward zero, e.g. 150 gives 2.5 and returns 2.
			return (int) ( travelTime / 60.0 );
		}
	}
	
}
