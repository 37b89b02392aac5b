/*
 * Posts notifications for front-page news the user has not seen, and opens a news item when its
 * notification is tapped. The repeating alarm from AutobusRomaApplication delivers the check
 * action. That fetches the news with an API token on a new thread and notifies each item whose
 * rank is not yet marked read. The rank serves as both the notification id and the read-state key.
 * A tap sends the view action back to this service, which marks the item read, opens
 * NewsItemActivity and cancels the notification.
 */
package it.valnevan.bus.roma;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import it.valnevan.bus.roma.model.NewsItem;
import it.valnevan.bus.roma.news.NewsItemActivity;
import it.valnevan.bus.roma.service.ApiSession;
import it.valnevan.bus.roma.service.NewsService;

import java.util.List;

public class CheckTopNewsService extends IntentService {

    private static final String LOG_TAG = "CheckTopNewsService";

    /**
     * Reassigned on every intent; the helper methods build their intents and strings from it.
     */
    private Context context;
    private NotificationManagerCompat notificationManager;

    public CheckTopNewsService() {
        super("CheckTopNewsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        this.context = getApplicationContext();

        // Created on the first intent and then reused for the life of the service instance.
        if (this.notificationManager == null) {
            notificationManager = NotificationManagerCompat.from(this.context);
        }

        // These action strings must equal the ones used by the app's alarm and by
        // showNewsNotification; any other action is ignored.
        if ("it.example.bus.roma.action.CHECK_TOP_NEWS".equals(intent.getAction())) {
            checkTopNews();
        } else if ("it.example.bus.roma.action.VIEW_NOTIFICATION".equals(intent.getAction())) {
            final NewsItem item = (NewsItem) intent.getParcelableExtra("it.example.bus.roma.extra.NEWS_ITEM");
            openNewsItem(item);
        }
    }

    private void openNewsItem(NewsItem newsItem) {
        // An intent without a news item does nothing.
        if (newsItem == null) {
            return;
        }

        AutobusRomaApplication.markNewsAsRead(newsItem.getRank());

        Intent intent = new Intent();
        intent.setClass(context, NewsItemActivity.class);
        intent.putExtra("it.valnevan.bus.roma.extra.NEWS_ITEM", newsItem);
        // NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // The rank was used as the notification id, so this removes exactly that item's
        // notification.
        this.notificationManager.cancel(newsItem.getRank());
    }

    private void checkTopNews() {
        final NewsService service = NewsService.getInstance();

        Log.d(LOG_TAG, "Checking top news");

        // onHandleIntent returns at once while the fetch continues on this thread; any failure,
        // including a missing token, is only logged.
        new Thread(() -> {
            try {
                String token = ApiSession.getToken();
                List<NewsItem> newsItems = service.getFrontPageNews(token, ApiSession.getCountry());
                notifyUnseenNews(newsItems);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }).start();

    }

    private void notifyUnseenNews(List<NewsItem> newsItems) {
        // A null list produces no notifications.
        if (newsItems == null) {
            return;
        }

        for (NewsItem newsItem : newsItems) {
            // Ranks already stored as read are skipped, so a news item is announced at most once
            // per stored read state.
            if (!AutobusRomaApplication.isNewsRead(newsItem.getRank())) {
                this.showNewsNotification(newsItem);
            }
        }
    }

    private void showNewsNotification(NewsItem newsItem) {
        Intent viewIntent = new Intent("it.example.bus.roma.action.VIEW_NOTIFICATION");
        viewIntent.setClass(this.context, this.getClass());
        viewIntent.putExtra("it.example.bus.roma.extra.NEWS_ITEM", newsItem);
        // Needed to avoid pending intent duplication
        viewIntent.setData(Uri.parse("fake://" + newsItem.getRank()));
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same rank, so the tap
        // carries the freshest item.
        PendingIntent viewPendingIntent = PendingIntent.getService(
                this.context,
                0,
                viewIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(newsItem.getTitle());
        bigTextStyle.bigText(newsItem.getDescription());
        mBuilder.setStyle(bigTextStyle);

        final Notification notification = mBuilder
                .setSmallIcon(R.drawable.ic_stat_top_news)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(this.context.getString(R.string.app_name))
                .setContentText(newsItem.getTitle())
                .setContentIntent(viewPendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setColor(ContextCompat.getColor(this.context, R.color.colorPrimary))
                .addAction(this.buildShareAction(newsItem))
                .build();

        // Because the ID remains unchanged, the existing notification is
        // updated.
        this.notificationManager.notify(newsItem.getRank(), notification);

        // Marking right after posting makes the next alarm run skip this item, even if it is never
        // tapped.
        AutobusRomaApplication.markNewsAsRead(newsItem.getRank());
    }

    private NotificationCompat.Action buildShareAction(NewsItem newsItem) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, newsItem.getTitle());
        // The shared text is a web address built from the news rank.
        intent.putExtra(Intent.EXTRA_TEXT, "http://muovi.roma.it/news/dettaglio/1/" + newsItem.getRank());

        // The request code keeps the share intents of different news apart
        PendingIntent pendingIntent = PendingIntent.getActivity(context, newsItem.getRank(), intent, PendingIntent.FLAG_ONE_SHOT);
        // FLAG_ONE_SHOT lets the share action fire only once.
        return new NotificationCompat.Action(R.drawable.ic_menu_share, context.getString(R.string.share), pendingIntent);
    }
}
