/*
 * Groups a list of news items under a numbered, named category. The name and the list may not be
 * null, and setItems can swap in a new list later but also refuses null.
 */
package it.valnevan.bus.roma.model;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RouteCategory {
    private final int categoryId;
    private final String categoryName;

    private List<NewsItem> items;

    public final int getCategoryId() {
        return categoryId;
    }

    public final void setItems(List<NewsItem> newsItems) {
        Intrinsics.checkParameterIsNotNull(newsItems, "<set-?>");
        items = newsItems;
    }

    public final String getCategoryName() {
        return categoryName;
    }

    public final List<NewsItem> getItems() {
        return items;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints the name and item count; a category with 3 items prints its name followed by "
        // (3)".
        return builder.append(categoryName).append(" (").append(items.size()).append(')').toString();
    }

    public RouteCategory(int categoryId, String categoryName, List<NewsItem> items) {
        Intrinsics.checkParameterIsNotNull(categoryName, "categoryName");
        Intrinsics.checkParameterIsNotNull(items, "items");
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.items = items;
    }

}
