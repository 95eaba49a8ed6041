/*
 * Shared helpers for tests on the post tabs. They switch tabs, select gallery positions and find
 * the page on top of a tab's stack. They read adapters as lists of media ids or comment texts, and
 * drive list taps and end-of-list paging through the list's own listeners. stored and commentMany
 * read and change BackstageServer's store directly, so a test can set up or check server state
 * without going through the UI.
 */
package com.galtavia.backstage;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.galtavia.backstage.data.Spark;

import java.util.ArrayList;
import java.util.List;

import standin.BackstageServer;
import standin.Store;

/** Helpers for the News and Wall tabs (pages 0 and 2) and the pages they open. */
public abstract class PostTabsTest extends AppTest {

	protected View page(int tab) {
		app.getTabHost().setCurrentTab(tab);
		settle();
		// The tab content view holds one child per tab in tab order, so index tab is that tab's
		// root page.
		return app.getTabHost().getTabContentView().getChildAt(tab);
	}

	protected static Gallery gallery(View page) {
		return (Gallery) page.findViewById(R.id.glrvw_newstab_contentview);
	}

	/** Selects a gallery position as a swipe would and lets its loads finish. */
	protected static View select(Gallery gallery, int position) {
		gallery.setSelection(position);
		settle();
		return gallery.getSelectedView();
	}

	/** The page now on top of a tab: its root page or the last page it opened. */
	protected static View top(View page) {
		ViewGroup stack = (ViewGroup) page;
		// Pages a tab opens are added as later children, so the last child is the one shown. With
		// none opened, it is the root page itself.
		return stack.getChildAt(stack.getChildCount() - 1);
	}

	/** The media ids of the posts, or the texts of the comments, an adapter holds. */
	protected static List<Object> items(Adapter adapter) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Items of any other type are skipped and leave no entry.
			if (item instanceof Spark)
				items.add(((Spark) item).getMediaId());
			else if (item instanceof com.galtavia.backstage.data.Comment)
				items.add(((com.galtavia.backstage.data.Comment) item).getText());
		}
		return items;
	}

	/** The comments a News gallery page lists. */
	protected static List<Object> comments(View galleryPage) {
		return items(((ListView) galleryPage.findViewById(R.id.lstvw_content)).getAdapter());
	}

	/** Taps a list's row at this position (headers count). */
	protected static void tap(ListView list, int position) {
		// A fresh row from getView with no recycled view serves as the clicked view, so rows that
		// are off screen can still be tapped.
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		settle();
	}

	/** Scrolls a list to its end and lets it rest there, which pages more in. */
	protected static void scrollToEnd(AbsListView list) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		int count = list.getAdapter().getCount();
		// Calling the listener directly, with every row counted as visible, tells it the last row
		// is shown without any layout pass.
		listener.onScroll(list, 0, count, count);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	protected static Store.Spark stored(long id) {
		return BackstageServer.store().sparks.get(id);
	}

	/** Gives a post more comments than one page holds, as other fans would have written. */
	protected static void commentMany(long id, int count) {
		Store store = BackstageServer.store();
		for (int i = 1; i <= count; i++) {
			Store.Comment comment = new Store.Comment();
			// Example: a count of 8 adds ids 5001 to 5008, with Comment 1 written a minute ago and
			// Comment 8 eight minutes ago, all from user 5.
			comment.id = 5000 + i;
			comment.created = java.time.Clock.systemUTC().millis() - i * 60000L;
			comment.text = "Comment " + i;
			comment.from = store.users.get(5L);
			stored(id).comments.add(comment);
		}
	}
}
