/*
 * Runs the news sync under Robolectric against a started backend host. It reloads the feed several
 * times and checks both the stored item titles and the "news" events the app publishes on each
 * reload. Items are matched by guid, so publishing a guid again updates its item, and the stored
 * list is read newest first.
 */
package com.elbetec.praxis_app;

import static org.junit.Assert.assertEquals;

import com.elbetec.praxis_app.core.services.AppMessageService;
import com.elbetec.praxis_app.news.model.NewsItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import backend.Backend;
import common.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class NewsSyncTest {

    /**
     * A thread-safe list, because the subscriber collects events while the test thread reads the
     * list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private void reload() throws Exception {
        NewsItem.reloadRemotely();
        // reload returns only once isUpdating is false again, so each call sees a finished sync.
        Ui.waitFor(() -> !NewsItem.isUpdating);
    }

    private static List<String> titles() {
        return NewsItem.loadLast20().stream().map(n -> n.title).collect(Collectors.toList());
    }

    @Test
    public void aReloadKeepsTheFeedsItemsTellsWhetherOneIsNewAndKeepsThemWhileTheFeedIsUnreachable() throws Exception {
        Backend backend = Host.start();
        // The subscription is made before the first reload, so that reload's event is collected
        // too.
        ServiceLocator.getInstance().get(AppMessageService.class).getSubject().subscribe(event -> {
            if (event.type.equals("news")) {
                events.add(event.message);
            }
        });
        reload();
        assertEquals(Arrays.asList("Grippeimpfung: Termine ab Oktober", "Sommerpause vom 22. Juli bis 2. August"), titles());
        reload();
        // an item changed in the feed is updated, not added
        backend.publishNews("<item><guid>praxis-news-1002</guid><title>Sommerpause vom 29. Juli bis 9. August</title><description></description>"
                + "<content:encoded>Die Praxis ist geschlossen.</content:encoded><link>https://praxis.example/neues/sommerpause</link>"
                + "<pubDate>Fri, 10 May 2024 12:30:00 +0000</pubDate></item>");
        reload();
        assertEquals(Arrays.asList("Grippeimpfung: Termine ab Oktober", "Sommerpause vom 29. Juli bis 9. August"), titles());
        backend.publishNews("<item><guid>praxis-news-1003</guid><title>Neue Sprechzeiten am Mittwoch</title><description></description>"
                + "<content:encoded>Mittwochs bis 19 Uhr.</content:encoded><link>https://praxis.example/neues/mittwoch</link>"
                + "<pubDate>Tue, 14 May 2024 07:00:00 +0000</pubDate></item>");
        Host.offline();
        reload();
        Host.online();
        reload();
        // Trace of the event list: the first reload stores new items (got_news). The unchanged
        // second reload and the reload with the changed item each emit got_updates. The offline
        // reload emits nothing, and the reload after going online stores the new item (got_news).
        assertEquals(Arrays.asList("got_news", "got_updates", "got_updates", "got_news"), events);
        assertEquals("Neue Sprechzeiten am Mittwoch", titles().get(0));

        // an item without a link is kept; one without text is left out, and the rest of the feed is read
        backend.publishNews("<item><guid>praxis-news-1005</guid><title>Impfsprechstunde am Samstag</title><description></description>"
                + "<content:encoded>Samstags von 9 bis 12 Uhr.</content:encoded><pubDate>Thu, 16 May 2024 07:00:00 +0000</pubDate></item>");
        backend.publishNews("<item><guid>praxis-news-1004</guid><title>Bald mehr</title><description></description>"
                + "<content:encoded></content:encoded><pubDate>Wed, 15 May 2024 07:00:00 +0000</pubDate></item>");
        reload();
        assertEquals(Arrays.asList("Impfsprechstunde am Samstag", "Neue Sprechzeiten am Mittwoch"), titles().subList(0, 2));
        // Four items are stored: the first two, the Wednesday item and the item without a link.
        // The item with empty content is not stored.
        assertEquals(4, titles().size());
    }
}
