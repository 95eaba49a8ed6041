/*
 * Checks what the Wall tab shows. The gallery's posts appear in a fixed order with author, age,
 * description, view count, comment count, preview picture and stars. Segment 1 opens the custom
 * list, whose navigation cycles through Top Rated, My Material, two further orderings and All
 * Material with its search box. Positions are chosen with select so their loads finish before
 * views are read.
 */
package com.galtavia.backstage;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class WallTabTest extends PostTabsTest {

	@Test
	public void theWallShowsEachPublicPostWithItsTypeAuthorDateViewsRatingAndComments() {
		startLoggedIn("ann", "secret");
		Gallery gallery = gallery(page(2));
		// Gallery position 0 is post 425 and position 5 is post 420, the order the later selects
		// rely on.
		assertEquals(asList(425L, 424L, 423L, 422L, 421L, 420L), items(gallery.getAdapter()));

		View poster = gallery.getSelectedView();
		assertEquals("ann", text(poster, R.id.txtvw_username));
		assertEquals("20 hrs ago", text(poster, R.id.txtvw_date));
		assertEquals("Poster from the winter show", text(poster, R.id.txtvw_description));
		assertEquals("4", text(poster, R.id.txtvw_view_count));
		assertEquals("1 comment", text(poster, R.id.btn_comments));
		// An image post shows its preview bitmap, 180 px wide here, while text and audio posts
		// show fixed drawables instead.
		assertEquals(180, preview(poster).getBitmap().getWidth());

		View hello = select(gallery, 1);
		assertEquals("eve", text(hello, R.id.txtvw_username));
		assertEquals("0 comments", text(hello, R.id.btn_comments));
		assertEquals(R.drawable.coverflow_textpreview, shadowOf(preview(hello)).getCreatedFromResId());
		// With no ratings, the lit stars are hidden.
		assertEquals(View.INVISIBLE, hello.findViewById(R.id.imgvw_stars_on).getVisibility());

		View frontRow = select(gallery, 2);
		assertEquals("Little Rock, USA", text(frontRow, R.id.txtvw_location));
		assertEquals(64, preview(frontRow).getBitmap().getWidth());
		assertEquals(R.drawable.coverflow_audiopreview, shadowOf(preview(select(gallery, 3))).getCreatedFromResId());

		View berlin = select(gallery, 5);
		assertEquals("3 comments", text(berlin, R.id.btn_comments));
		assertEquals("14", text(berlin, R.id.txtvw_view_count));
		assertEquals(View.VISIBLE, berlin.findViewById(R.id.imgvw_stars_on).getVisibility());
	}

	@Test
	public void customListsMyMaterialAndSearchHoldTheirPosts() {
		startLoggedIn("ann", "secret");
		View wall = page(2);
		click(((ViewGroup) wall.findViewById(R.id.sgmvw_control)).getChildAt(1));
		ListView list = (ListView) wall.findViewById(R.id.vw_custom_content);
		View search = wall.findViewById(R.id.vw_search_wrapper);
		assertEquals("Top Rated", text(wall, R.id.txtvw_navheader));
		// Top Rated puts 420 first, while the gallery shows it last.
		assertEquals(asList(420L, 421L, 425L, 424L, 423L, 422L), items(list.getAdapter()));

		click(wall.findViewById(R.id.btn_navright));
		assertEquals("My Material", text(wall, R.id.txtvw_navheader));
		// My Material holds 450, which the public wall does not list.
		assertEquals(asList(450L, 425L, 420L), items(list.getAdapter()));
		click(wall.findViewById(R.id.btn_navright));
		assertEquals(asList(420L, 425L, 424L, 423L, 422L, 421L), items(list.getAdapter()));
		click(wall.findViewById(R.id.btn_navright));
		assertEquals(asList(420L, 423L, 421L, 422L, 425L, 424L), items(list.getAdapter()));
		// The search box is shown only on All Material.
		assertEquals(View.GONE, search.getVisibility());

		click(wall.findViewById(R.id.btn_navright));
		assertEquals("All Material", text(wall, R.id.txtvw_navheader));
		assertEquals(View.VISIBLE, search.getVisibility());
		assertEquals(asList(425L, 424L, 423L, 422L, 421L, 420L), items(list.getAdapter()));
		((TextView) wall.findViewById(R.id.txtvw_search)).setText("Winter");
		click(wall.findViewById(R.id.btn_search));
		// Searching for Winter narrows All Material to two posts.
		assertEquals(asList(425L, 423L), items(list.getAdapter()));
	}

	private static BitmapDrawable preview(View item) {
		// The content type image holds either a loaded preview or a resource drawable, and
		// shadowOf tells which resource it came from.
		return (BitmapDrawable) ((ImageView) item.findViewById(R.id.imgvw_content_type)).getDrawable();
	}
}
