/*
 * Base class for UI tests that drive the app's tab host on Robolectric's paused main looper. tab
 * and top find the page on top of a tab's ViewAnimator. row and toTop scroll ListViews so rows are
 * laid out before they are touched, and tapRow, segment, post and the drag helpers then act on
 * those rows. Nearly every action ends in frame(), which advances the main looper 100 ms and then
 * calls settle(), so the next lookup sees the new layout. Touch mode is switched on before each
 * test, and settle() runs again after it.
 */
package com.galtavia.backstage;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowInstrumentation;

/** Helpers for the tabs and the pages they open: lists, rows, segments. */
public abstract class PageTest extends AppTest {

	/** As on a phone that the user touches: lists keep no selected row. */
	@Before
	public void touchMode() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	/** Lets the last requests finish, so none is left half done for the next test. */
	@After
	public void finish() {
		settle();
	}

	/** Lets the screen lay itself out after a change, then waits for the app's work. */
	protected static void frame() {
		// Idling for a span of simulated time, rather than just idle(), also runs messages posted
		// with a delay, such as layout passes and list scroll steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		settle();
	}

	/** Shows tab i and returns the page on top of its stack. */
	protected View tab(int i) {
		app.getTabHost().setCurrentTab(i);
		// settle() runs before frame() so the newly shown tab's own loads are answered before it
		// is laid out.
		settle();
		frame();
		return top();
	}

	/** The page on top of the current tab's stack. */
	protected View top() {
		// Each tab's content is a ViewAnimator, and its current child is the page on top of that
		// tab's stack.
		return ((ViewAnimator) app.getTabHost().getCurrentView()).getCurrentView();
	}

	/** Taps segment i of the segmented control with this id inside the view. */
	protected static void segment(View in, int id, int i) {
		// Scrolling the lists to their first row lays out controls that sit in list headers, so
		// the lookup below reaches a shown view.
		toTop(in);
		click(((ViewGroup) in.findViewById(id)).getChildAt(i));
		frame();
	}

	/** Writes a comment into the box on this page and sends it. */
	protected static void post(View page, String text) {
		toTop(page);
		((EditText) page.findViewById(R.id.txtvw_post_comment)).setText(text);
		click(page.findViewById(R.id.btn_send));
		frame();
	}

	/** Scrolls the lists shown in this view back to their first row, where their headers are. */
	protected static void toTop(View view) {
		// Only a shown ListView is scrolled, and its rows are not searched. Any other ViewGroup,
		// including a hidden ListView, is walked child by child.
		if (view instanceof ListView && view.isShown())
			row((ListView) view, 0);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				toTop(((ViewGroup) view).getChildAt(i));
	}

	/** The list row at this adapter position, laid out on screen (scrolled to if needed). */
	protected static View row(ListView list, int position) {
		frame();
		// A row outside the visible range has no child view yet, so the list selects that position
		// and is laid out again.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
			list.setSelection(position);
			frame();
		}
		// Children are indexed from the first visible row: with rows 3 to 9 visible, position 5 is
		// child 2.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertTrue("row " + position + " on screen", row != null && row.isShown());
		return row;
	}

	/** Taps the list row at this position: a row with its own click listener takes the tap, else the list. */
	protected static void tapRow(ListView list, int position) {
		View row = row(list, position);
		// performClick returns false when the row has no click listener of its own, and only then
		// is the tap passed to the list's item click with the adapter's id.
		if (!row.performClick())
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
		frame();
	}

	/** Drags the list up with a finger until its last row shows, so a paging list asks for its next page. */
	protected static void scrollToEnd(ListView list) {
		// The cap of 20 drags ends the loop even for a list that never shows its last row. The
		// extra drag after the loop moves a list that already shows its last row once more.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++)
			dragUp(list);
		dragUp(list);
	}

	private static void dragUp(ListView list) {
		long t = SystemClock.uptimeMillis();
		// Example: a 500 px tall list starts at y 495 and moves ten steps of 49 px to y 5, staying
		// 5 px inside both edges.
		int x = list.getWidth() / 2, y = list.getHeight() - 5, steps = 10, step = (list.getHeight() - 10) / steps;
		// All events share the down time t; the moves come 200 ms apart, and the up comes 500 ms
		// after the last move.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int k = 1; k <= steps; k++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 200, MotionEvent.ACTION_MOVE, x, y - k * step, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 200 + 500, MotionEvent.ACTION_UP, x, y - steps * step, 0));
		frame();
	}

	/** The texts shown in a view, one per line. */
	protected static String texts(View view) {
		StringBuilder b = new StringBuilder();
		collect(view, b);
		return b.toString();
	}

	private static void collect(View view, StringBuilder b) {
		// A hidden view skips its whole subtree, so text inside gone or invisible containers never
		// appears.
		if (!view.isShown())
			return;
		// Buttons and edit fields are TextViews too, so their labels and contents are listed,
		// while empty texts add no line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			b.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), b);
	}

	/** The texts of every row of a list from position on, scrolling through it. */
	protected static String rowTexts(ListView list, int from, int to) {
		StringBuilder b = new StringBuilder();
		// Rows from `from` up to but not including `to` are read, and each row's texts end with a
		// "--" line so the rows can be told apart.
		for (int i = from; i < to; i++)
			b.append(texts(row(list, i))).append("--\n");
		return b.toString();
	}
}
