/*
 * Fetches news and categories from the news XML-RPC endpoint through one static AuthRetryClient,
 * created lazily by getInstance. Each public call sends a method name with the token and country
 * through callWithRetry and then parses the "risposta" list of maps into model objects. Server
 * faults go to handleError; any other exception is printed and the method returns null.
 * getNewsByCategory builds on getAllNews by grouping its result.
 */
package it.valnevan.bus.roma.service;

import android.util.SparseArray;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCServerException;

import it.valnevan.bus.roma.model.NewsItem;
import it.valnevan.bus.roma.model.RouteCategory;
import it.valnevan.bus.roma.f.errors.RouteServiceException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class NewsService extends BaseWebService {
	
	private static AuthRetryClient service;
	private static NewsService instance;
	
	private NewsService() {
	}
	
	public static NewsService getInstance() {
		if (instance == null) {
			initService();
			instance = new NewsService();
		}
		return instance;
	}
	
	private static void initService() {
		try {
			service = new AuthRetryClient(
					new URL("https://muovi.roma.it/ws/xml/news/2"),
					XMLRPCClient.FLAGS_IGNORE_STATUSCODE);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Groups by category id, keeping each category's items in the order the server returned them;
	 * for example, items with categories 3, 3 and 5 give key 3 with two items and key 5 with one.
	 */
	public SparseArray<List<NewsItem>> getNewsByCategory(String token, String country) throws RouteServiceException {
		List<NewsItem> result = getAllNews(token, country);
		SparseArray<List<NewsItem>> ncategorized = new SparseArray<>();
		for (NewsItem item : result) {
			List<NewsItem> catNews = ncategorized.get(item.getCategoryId());
			if (catNews == null) {
				catNews = new ArrayList<>();
			}
			catNews.add(item);
			// Needed for a newly created list; for a list that already exists it stores the same
			// reference again.
			ncategorized.put(item.getCategoryId(), catNews);
		}
		
		return ncategorized;
	}
	
	public List<NewsItem> getAllNews(String token, String country) throws RouteServiceException {
		Map<String, Object> result = null;
		try {
			result = (Map<String, Object>)service.callWithRetry("news.Tutte", token, country);
		} catch (XMLRPCServerException soapex) {
			handleError(soapex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// result is still null when the call threw something other than XMLRPCServerException, so
		// the caller gets null rather than an empty list.
		if (result == null)
			return null;
		
		return parseNews(result);
	}

	@SuppressWarnings("unchecked")
	private List<NewsItem> parseNews(Map<String, Object> result) {
		// Both parsers read the same "risposta" key, so news and category responses share one
		// envelope shape.
		List<Map<String, Object>> news = getList(result, "risposta");
		List<NewsItem> articles = new ArrayList<>();
		for (Map<String, Object> newsMap : news) {
			// Title and content are trimmed; the date and both ids are cast straight from the
			// XML-RPC values, so a missing title or content throws here.
			NewsItem art = new NewsItem(
					((String)newsMap.get("titolo")).trim()
				  , ((String)newsMap.get("contenuto")).trim()
				  , (Date)newsMap.get("data_pubblicazione")
				  , (Integer)newsMap.get("id_categoria")
				  , (Integer)newsMap.get("id_news")
			);				
			
			articles.add(art);
		}
		return articles;
	}
	
	public List<NewsItem> getFrontPageNews(String token, String country) throws RouteServiceException {
		Map<String, Object> result = null;
		try {
			result = (Map<String, Object>)service.callWithRetry("news.PrimaPagina", token, country);
		} catch (XMLRPCServerException soapex) {
			handleError(soapex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (result == null)
			return null;
		
		return parseNews(result);
	}
	
	public List<RouteCategory> getCategories(String token, String country) throws RouteServiceException {
		Map<String, Object> result = null;
		try {
			result = (Map<String, Object>)service.callWithRetry("news.Categorie", token, country);
		} catch (XMLRPCServerException soapex) {
			handleError(soapex);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		if (result == null)
			return null;
		
		return parseCategories(result);
	}
	
	@SuppressWarnings("unchecked")
	private List<RouteCategory> parseCategories(Map<String, Object> result) {
		List<Map<String, Object>> categories = getList(result, "risposta");
		List<RouteCategory> uiCats = new ArrayList<>();
		for (Map<String, Object> catMap : categories) {
			// Categories start with an empty, mutable route list for the caller to fill.
			RouteCategory cat = new RouteCategory(
					(Integer)catMap.get("id_categoria")
					, ((String)catMap.get("nome")).trim()
					, new ArrayList<>()
					);				
				
			uiCats.add(cat);
		}
		return uiCats;
	}	
}
