/*
 * Holds one zone outline as map points plus its stroke and fill colours, taken from the zone
 * style. A colour is null when that style defines none.
 */
package it.valnevan.bus.roma.ztl;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class ZtlPolygon
{
	private List<LatLng> points;
	private Integer strokeColor;
	private Integer fillColor;
	
	public ZtlPolygon(List<LatLng> points, Integer strokeColor, Integer fillColor) {
		this.points = points;
		this.strokeColor = strokeColor;
		this.fillColor = fillColor;
	}
	
	public List<LatLng> getPoints()
	{
		return points;
	}
	
	public Integer getStrokeColor()
	{
		return strokeColor;
	}
	
	public Integer getFillColor()
	{
		return fillColor;
	}
	
}
