/*
 * Collects one zone's result from ZtlGisServer.getZones. The id and title come from the style
 * table, while the polygons and areas are set afterwards and may be null. toString shows only the
 * id and the name.
 */
package it.valnevan.bus.roma.ztl;

import java.util.List;

public class ZtlInfo
{
	private int id;
	private String name;
	private List<ZtlPolygon> polygons;
	private List<ZtlArea> areas;
	
	public ZtlInfo( int id, String name )
	{
		this.id = id;
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setPolygons( List<ZtlPolygon> polygons )
	{
		this.polygons = polygons;
	}
	
	public int getId()
	{
		return id;
	}
	
	public void setAreas( List<ZtlArea> areas )
	{
		this.areas = areas;
	}
	
	public List<ZtlPolygon> getPolygons()
	{
		return polygons;
	}
	
	public List<ZtlArea> getAreas()
	{
		return areas;
	}
	
	@Override
	public String toString()
	{
		return "ZtlInfo [id=" + id + ", name=" + name + "]";
	}
	
}
