/*
 * Holds one nearby Wikipedia page as filled in by WikipediaGeoSearch: title, page id, coordinates
 * and distance. It builds a page link and a distance label from those values.
 */
package it.valnevan.bus.roma.wikipedia;

public class WikipediaArticle {
	private String language;
	private String title;
	private long pageId;
	private double latitude;
	private double longitude;
	private double distance;
	private String extract;
	
	public WikipediaArticle(String language) {
		this.language = language;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setPageId(long pageId) {
		this.pageId = pageId;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public void setDistance(double distance) {
		this.distance = distance;
	}
	
	public String getUrl() {
		// Links by numeric page id through curid, so the title needs no escaping.
		return "http://" + language + ".wikipedia.org/wiki/?curid=" + pageId;
	}
	
	public String getExtract() {
		return extract;
	}
	
	@Override
	public String toString() {
		return "WikipediaArticle [title=" + title + ", pageId=" + pageId + ", latitude=" + latitude + ", longitude=" + longitude + ", distance=" + distance + "] " + getUrl();
	}
	
	public String getDistanceText() {
		// Distance is in metres; 850.0 gives "850.0 m", while 1234.5 gives "1.23 km" (or "1,23 km"
		// in a locale with a decimal comma, since format uses the default locale).
		if (distance < 1000) {
			return distance + " m";
		}
		return String.format("%.2f", (distance / 1000)) + " km";
	}
}
