/*
 * Tests the profile editor reached from the avatar on the members tab's own page. Each row's edit
 * button toggles a value or opens a date picker or a text dialog. A photo comes back from a
 * gallery intent whose content Uri is resolved through a registered content provider, and the
 * right button saves everything to BackstageServer's store. The openEditor, edit, enter and
 * pickPhoto helpers must run in that order within a test, because the page field and the latest
 * dialog they use are set by the step before.
 */
package com.galtavia.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.galtavia.backstage.ui.pages.ProfileEditorPage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackstageServer;
import standin.Store;

public class ProfileEditorTest extends PageTest {

	/** The host's media store as the gallery's answer reaches the app: one image row with its file path. */
	public static class MediaStoreRows extends ContentProvider {
		/**
		 * Set before the provider is registered and read by every query. One row is returned
		 * whatever the Uri, columns or selection.
		 */
		static String path;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			rows.addRow(new Object[] {path});
			return rows;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Only queries are answered; insert, delete and update change nothing.
		 */
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	/** Taps the edit button of row i of the editor (photo, gender, age, hometown, about me). */
	private static void edit(View editor, int i) {
		click(((ViewGroup) editor.findViewById(R.id.vw_items)).getChildAt(i).findViewById(R.id.btn_edit_item));
	}

	/** Types into the full-screen text editor and saves it. */
	private static void enter(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txtvw_editor)).setText(text);
		click(dialog.findViewById(R.id.btn_right_button));
	}

	private View page;

	private View openEditor() {
		startLoggedIn("ann", "secret");
		page = tab(3);
		// Scrolling the lists to their top lays out the header that holds the avatar button.
		toTop(page);
		click(page.findViewById(R.id.btn_avatar));
		frame();
		assertTrue(top() instanceof ProfileEditorPage);
		return top();
	}

	/** Taps the photo row and answers the gallery as the host does, with a content Uri of this file. */
	private void pickPhoto(View editor, File photo) {
		edit(editor, 0);
		ShadowActivity.IntentForResult gallery = shadowOf((Activity) app).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		MediaStoreRows.path = photo.getPath();
		Robolectric.setupContentProvider(MediaStoreRows.class, "media");
		shadowOf((Activity) app).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		// The photo row showing the ready-to-save text proves the Uri was turned into a file path.
		assertTrue(texts(editor).contains("Photo:\n" + app.getString(R.string.Ready_to_save_photo)));
	}

	@Test
	public void editingTheProfileAndPhotoUpdatesTheServerAndTheOwnPage() throws Exception {
		View editor = openEditor();
		// These are the starting values from the store: Female, 27, Berlin.
		assertTrue(texts(editor).contains("Gender:\nFemale\nAge:\n27\nHometown:\nBerlin\n"));

		// A single tap on the gender row switches Female to Male without a dialog.
		edit(editor, 1);
		edit(editor, 2);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar birthday = Calendar.getInstance();
		// Going back 35 * 12 + 6 = 426 months puts the birthday half a year past the 35th, so the
		// age is 35 whatever today's date.
		birthday.add(Calendar.MONTH, -35 * 12 - 6);
		picker.updateDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
		edit(editor, 3);
		enter("Hamburg");
		edit(editor, 4);
		enter("Harbour walks");
		((EditText) editor.findViewById(R.id.txtvw_status)).setText("Packing for Berlin");
		assertTrue(texts(editor).contains("Gender:\nMale\nAge:\n35\nHometown:\nHamburg\nAbout me:\nHarbour walks\n"));

		File photo = new File(app.getCacheDir(), "IMG_0001.jpg");
		// A real 40 x 40 JPEG is written, so the saved avatar can be checked by its bitmap width.
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		pickPhoto(editor, photo);

		click(editor.findViewById(R.id.btn_right_button));
		frame();
		assertEquals("Profile updated", ShadowToast.getTextOfLatestToast());
		// Saving closes the editor and leaves the members page on top.
		assertEquals(page, top());
		assertTrue(texts(row((ListView) page.findViewById(R.id.lstvw_me), 0))
				.contains("ann\n35 years, from Hamburg\nLast seen at: \nBerlin, Germany\n0\n\"Packing for Berlin\"\nAbout me\nHarbour walks\n"));
		ImageView avatar = (ImageView) page.findViewById(R.id.imgvw_avatar_internal);
		assertEquals(40, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

		Store.User ann = BackstageServer.store().users.get(4L);
		assertEquals("Male", ann.gender);
		assertEquals(35, ann.age);
		// The birthday is stored in the %tF form, year-month-day.
		assertEquals(String.format("%tF", birthday), ann.birthday);
		assertEquals("Hamburg", ann.location);
		assertEquals("Harbour walks", ann.likes);
		assertEquals("Packing for Berlin", ann.status);
		// The earlier avatar id is replaced, and the uploaded image is kept under the new id.
		assertNotEquals("1003", ann.avatarId);
		assertTrue(BackstageServer.store().avatars.containsKey(ann.avatarId));
	}

	@Test
	public void aPhotoTheServerCannotReadShowsTheErrorAndKeepsTheEditor() throws Exception {
		View editor = openEditor();
		File notAPhoto = new File(app.getCacheDir(), "notes.jpg");
		// Bytes that are not an image still reach the upload, and the server's error is shown as
		// an alert.
		java.nio.file.Files.write(notAPhoto.toPath(), "not an image".getBytes());
		pickPhoto(editor, notAPhoto);

		click(editor.findViewById(R.id.btn_right_button));
		assertEquals("The avatar is not an image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The editor stays open, and the stored avatar id keeps its earlier value.
		assertEquals(editor, top());
		assertEquals("1003", BackstageServer.store().users.get(4L).avatarId);
	}

	@Test
	public void aPickedImageWithNoFileLeavesThePhotoUnchanged() {
		View editor = openEditor();
		edit(editor, 0);
		ShadowActivity.IntentForResult gallery = shadowOf((Activity) app).getNextStartedActivityForResult();
		shadowOf((Activity) app).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://nowhere/images/1")));
		assertTrue(texts(editor).contains("Photo:\n" + app.getString(R.string.Take_a_photo_or_select_existing)));
		assertEquals(editor, top());
	}
}
