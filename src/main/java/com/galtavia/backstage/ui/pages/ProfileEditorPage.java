/*
 * Lets the user edit a profile on a clone of a UserItem, then saves the changes through a chain of
 * background requests. Inflating the layout builds the rows through onFinishInflate. create then
 * attaches the user, the clone and the listener, and fills the rows. Each row's click handler
 * writes into the clone and refreshes its own row. The toolbar's right button starts the save:
 * profile fields, then status, then avatar, then an optional Facebook post. Each step runs only
 * when the clone differs from the original or a photo path is set, and all steps share one
 * progress dialog.
 */
package com.galtavia.backstage.ui.pages;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galtavia.backstage.FacebookManager;
import com.galtavia.backstage.R;
import com.galtavia.backstage.api.APIRequest;
import com.galtavia.backstage.api.APIRequestManager;
import com.galtavia.backstage.api.BackgroundHttpRequest;
import com.galtavia.backstage.api.ChangeAvatarRequest;
import com.galtavia.backstage.api.UserEditProfileRequest;
import com.galtavia.backstage.api.UserUpdateStatusRequest;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.data.UserItem.Gender;
import com.galtavia.backstage.ui.BackstageToolbar;
import com.galtavia.backstage.ui.ProfileEditorItem;
import com.galtavia.backstage.util.ErrorHandler;
import com.galtavia.backstage.util.ProgressHelper;
import com.galtavia.backstage.util.SimpleAsyncOperation;

import java.util.Calendar;

public class ProfileEditorPage extends LinearLayout implements Backstage.ActivityResultHandler {
   private ProfileEditorItem vwGenderItem;
   private ProfileEditorItem vwAgeItem;
   private ProfileEditorItem vwAboutItem;
   private ProfileEditorItem vwHometownItem;
   private ProfileEditorItem vwPhotoItem;
   
   private EditText txtvwStatus;
   /**
    * userOriginal is only read after create, as the baseline the save chain compares against;
    * every edit goes to userCopy, which is what the requests are built from and what the listener
    * receives.
    */
   private UserItem userOriginal;
   private UserItem userCopy;
   private OnProfileUpdatedListener updateListener;
   
   public ProfileEditorPage(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public static ProfileEditorPage create(Context context, UserItem user, OnProfileUpdatedListener listener) {
      // The layout's root must be this class for the cast to hold; inflating it runs
      // onFinishInflate, so the rows already exist when update() fills them below.
      ProfileEditorPage pe = (ProfileEditorPage) View.inflate(context, R.layout.profile_editor, null);
      
      pe.userOriginal = user;
      pe.userCopy = pe.userOriginal.clone();
      pe.updateListener = listener;
      // Must come after the field assignments, since update() reads userCopy and the row fields.
      pe.update();
      
      return pe;
   }
   
   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      initEditItems();
      listenForToolbarClicks();
   }
   
   private void listenForToolbarClicks() {
      BackstageToolbar tb = (BackstageToolbar) findViewById(R.id.vw_toolbar);
      
      tb.setRightButtonClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The status text box is read only here, so it is copied into the clone before the
            // chain compares it with the original; the soft keyboard is then hidden before saving
            // starts.
            userCopy.setStatus(txtvwStatus.getText().toString());
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtvwStatus.getWindowToken(), 0);
            updateUserProfileAndFinish();
         }
      });
   }

   private void initEditItems() {
      LinearLayout vwItems = (LinearLayout) findViewById(R.id.vw_items);
      txtvwStatus = (EditText) findViewById(R.id.txtvw_status);
      
      // Rows are added in this order, and the first and last are the ones created with the top and
      // bottom button drawables.
      vwItems.addView(createAvatarItem());
      vwItems.addView(createGenderItem());
      vwItems.addView(createAgeItem());
      vwItems.addView(createHometownItem());
      vwItems.addView(createAboutmeItem());
   }
   
   /**
    * Age is truncated to int, and an age of zero or less leaves the age row unchanged.
    */
   private void update() {
      txtvwStatus.setText(userCopy.getStatus());
      updateGender(userCopy.getGender());
      updateAge((int) userCopy.getAge());
      updateHometown(userCopy.getLocation());
      updateAbout(userCopy.getLikes());
   }
   
   private View createAgeItem() {
      vwAgeItem = ProfileEditorItem.create(getContext(), R.string.Age_colon);
      vwAgeItem.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            editBirthday();
         }
      });
      return vwAgeItem.getView();
   }
   
   /**
    * Ages of zero or less are not shown, so the row keeps whatever value it already had.
    */
   protected void updateAge(int age) {
      if (age > 0) {
         vwAgeItem.setValue(String.valueOf(age));
      }
   }
   
   protected void editBirthday() {
      Calendar initial;
      
      // With no stored birthday the picker opens on today's date.
      if (userCopy.getBirthday() == null) {
         initial = Calendar.getInstance();
      } else {
         initial = userCopy.getBirthday();
      }
      
      DatePickerDialog dlg = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
         @Override
         public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar today = Calendar.getInstance();
            Calendar bday = Calendar.getInstance();
            
            // Only the date fields are set; the time of day stays that of the moment bday was
            // created, so the difference below is measured from the current time on the chosen
            // date.
            bday.set(year, monthOfYear, dayOfMonth);
            userCopy.setBirthday(bday);
            
            // Milliseconds become seconds, then years of 31,557,600 seconds (365.25 days), and the
            // cast truncates. A date 10,000 days ago gives 864,000,000 / 31,557,600 ≈ 27.38, so
            // 27. A date in the future gives zero or a negative age, which updateAge does not
            // display.
            int age = (int) (((today.getTimeInMillis() - bday.getTimeInMillis()) / 1000) / 31557600.0);
            userCopy.setAge(age);
            
            updateAge(age);
         }
         
      }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
      
      dlg.show();
   }

   private View createAvatarItem() {
      vwPhotoItem = ProfileEditorItem.create(getContext(), R.string.Photo_colon, getContext().getString(R.string.Take_a_photo_or_select_existing), R.drawable.profile_edit_button_top);
      vwPhotoItem.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            selectImage();
         }
      });
      return vwPhotoItem.getView();
   }

   /**
    * Asks for any image; the result comes back through onActivityResult below because this page
    * passes itself as the handler.
    */
   protected void selectImage() {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.setType("image/*");
      Backstage.requestResultFromActivity(getContext(), intent, this);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Only RESULT_OK is handled and requestCode is not checked, so any successful result routed
      // here is treated as an avatar pick.
      if (resultCode == Activity.RESULT_OK) {
         handleAvatarPick(intent);
      }
   }

   private void handleAvatarPick(Intent intent) {
      Uri selectedImageURL = intent.getData();
      String[] filePathColumn = {MediaStore.Images.Media.DATA};
      Cursor cursor = getContext().getContentResolver().query(selectedImageURL, filePathColumn, null, null, null);
      // A provider may answer with no cursor, no row or no file path: then there is no photo to use.
      if (cursor == null) {
         return;
      }
      String filePath = null;
      try {
         int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
         if (cursor.moveToFirst() && columnIndex >= 0) {
            filePath = cursor.getString(columnIndex);
         }
      } finally {
         cursor.close();
      }
      if (filePath == null) {
         return;
      }
      vwPhotoItem.setValue(getContext().getString(R.string.Ready_to_save_photo));
      // Only the local path is stored; the upload happens later in the save chain, which runs it
      // only when this path is non-null.
      userCopy.setAvatarLocalFilepath(filePath);
   }

   private View createGenderItem() {
      vwGenderItem = ProfileEditorItem.create(getContext(), R.string.Gender_colon);
      vwGenderItem.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            changeGender();
         }
      });
      return vwGenderItem.getView();
   }
   
   protected void changeGender() {
      // MALE becomes FEMALE, and any other value becomes MALE.
      userCopy.setGender(userCopy.getGender() == Gender.MALE ? Gender.FEMALE : Gender.MALE);
      updateGender(userCopy.getGender());
   }
   
   private void updateGender(Gender gender) {
      // Every value other than MALE is shown as Female.
      vwGenderItem.setValue(gender == Gender.MALE ? getContext().getString(R.string.Male) : getContext().getString(R.string.Female));
   }
   
   /**
    * Opens a full-screen text editor prefilled with value. The right button calls doneListener
    * with the dialog and 0 before dismissing, so the listener can still read the EditText through
    * the dialog. The left button, back or a cancel close it without calling the listener.
    */
   protected void editTextValue(String title, String value, final DialogInterface.OnClickListener doneListener) {
      final Dialog dlg = new Dialog(getContext(), android.R.style.Theme_NoTitleBar);
      
      dlg.setContentView(R.layout.profile_text_editor);
      dlg.getWindow().getAttributes().windowAnimations = R.style.dialog_from_right_and_back;
      dlg.setCancelable(true);
      
      BackstageToolbar tb = (BackstageToolbar) dlg.findViewById(R.id.vw_toolbar);
      tb.setTitle(title);
      tb.setLeftButtonClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dlg.dismiss();
         }
      });
      tb.setRightButtonClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            doneListener.onClick(dlg, 0);
            dlg.dismiss();
         }
      });
      
      ((EditText) dlg.findViewById(R.id.txtvw_editor)).setText(value);
      
      dlg.show();
   }

   private View createHometownItem() {
      vwHometownItem = ProfileEditorItem.create(getContext(), R.string.Hometown_colon);
      vwHometownItem.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            editTextValue("Hometown", userCopy.getLocation(), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  Dialog dlg = (Dialog) dialog;
                  // The text is read back through the dialog handed to the listener, stored in the
                  // clone, then shown in the row.
                  userCopy.setLocation(((EditText) dlg.findViewById(R.id.txtvw_editor)).getText().toString());
                  updateHometown(userCopy.getLocation());
               }
            });
         }
      });
      return vwHometownItem.getView();
   }

   protected void updateHometown(String hometown) {
      vwHometownItem.setValue(hometown);
   }

   private View createAboutmeItem() {
      vwAboutItem = ProfileEditorItem.create(getContext(), R.string.About_me_colon, "", R.drawable.profile_edit_button_bottom);
      vwAboutItem.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            editTextValue("About Me", userCopy.getLikes(), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  Dialog dlg = (Dialog) dialog;
                  userCopy.setLikes(((EditText) dlg.findViewById(R.id.txtvw_editor)).getText().toString());
                  updateAbout(userCopy.getLikes());
               }
            });
         }
      });
      return vwAboutItem.getView(); 
   }

   protected void updateAbout(String about) {
      vwAboutItem.setValue(about);
   }
   
   /**
    * The progress dialog is created once and passed down the chain. The profile request is sent
    * only when gender or birthday compare != to the original, or the location or likes text
    * differs. Otherwise the chain goes straight to the status step.
    */
   protected void updateUserProfileAndFinish() {
      // Created once and handed to every later step; every path that ends the chain, success or
      // failure, dismisses it.
      final ProgressDialog progressDialog = ProgressHelper.createProgressDialog(getContext(), R.string.updating_profile, true);
      
      // TextUtils.equals treats two nulls as equal, but null and empty text as different. Example:
      // with only the status edited, none of the four tests fires and control goes straight to
      // updateUserStatusAndFinish.
      if (userCopy.getGender() != userOriginal.getGender() || userCopy.getBirthday() != userOriginal.getBirthday() || !TextUtils.equals(userCopy.getLocation(), userOriginal.getLocation()) || !TextUtils.equals(userCopy.getLikes(), userOriginal.getLikes())) {
         BackgroundHttpRequest.ResponseHandler handler = new BackgroundHttpRequest.ResponseHandler() {
            @Override
            public void onSuccess(BackgroundHttpRequest apiRequest) {
               updateUserStatusAndFinish(progressDialog);
            }
            @Override
            public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
               // A failure dismisses the dialog, reports the error and ends the chain, so later
               // steps are never attempted and earlier ones are not undone.
               progressDialog.dismiss();
               ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
            }
            
         };
         
         // The request is built from the whole clone.
         APIRequestManager.perform(new UserEditProfileRequest(userCopy), handler);
      } else {
         updateUserStatusAndFinish(progressDialog);
      }
   }

   protected void updateUserStatusAndFinish(final ProgressDialog progressDialog) {
      // The status request is sent only when the status text differs from the original.
      if (!TextUtils.equals(userCopy.getStatus(), userOriginal.getStatus())) {
         BackgroundHttpRequest.ResponseHandler handler = new BackgroundHttpRequest.ResponseHandler() {
            @Override
            public void onSuccess(BackgroundHttpRequest apiRequest) {
               updateUserAvatarAndFinish(progressDialog);
            }
            @Override
            public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
               progressDialog.dismiss();
               ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
            }
            
         };
         
         // Only the handle and the new status text are passed.
         APIRequestManager.perform(new UserUpdateStatusRequest(userCopy.getHandle(), userCopy.getStatus()), handler);
      } else {
         updateUserAvatarAndFinish(progressDialog);
      }
   }
   
   private void updateUserAvatarAndFinish(final ProgressDialog progressDialog) {
      if (userCopy.getAvatarLocalFilepath() != null) {
         // Upload runs only when a local image path is set; the dialog message switches for this
         // step.
         progressDialog.setMessage(getContext().getString(R.string.uploading_avatar_dots));
         BackgroundHttpRequest.ResponseHandler handler = new BackgroundHttpRequest.ResponseHandler() {
            @Override
            public void onSuccess(BackgroundHttpRequest apiRequest) {
               // After a successful upload the clone's avatar id is cleared before it moves on and
               // reaches the listener.
               userCopy.setAvatarId(null);
               updateFacebookAndFinish(progressDialog);
            }
            @Override
            public void onFailure(BackgroundHttpRequest apiRequest, String reason) {
               progressDialog.dismiss();
               ErrorHandler.handleAPIError(getContext(), (APIRequest) apiRequest);
            }
            
         };
         
         APIRequestManager.perform(new ChangeAvatarRequest(userCopy.getAvatarLocalFilepath()), handler); 
      } else {
         updateFacebookAndFinish(progressDialog);
      }
   }

   private void updateFacebookAndFinish(final ProgressDialog progressDialog) {
      // The checkbox may be absent from the layout; a null lookup is treated like an unchecked
      // box.
      CheckBox cb = (CheckBox) findViewById(R.id.cb_post_to_facebook);
      
      if (cb != null && cb.isChecked()) {
         progressDialog.setMessage(getContext().getString(R.string.updating_Facebook_dots));
         // The context must be an Activity for this cast to hold. The post uses the clone's status
         // whether or not it changed.
         FacebookManager.updateStatus((Activity) getContext(), userCopy.getHandle(), userCopy.getStatus(), new SimpleAsyncOperation() {
            @Override
            public void onSuccess(Object obj) {
               progressDialog.dismiss();
               finishActivityWithOK();
            }
            
            @Override
            public void onFailure(Object obj) {
               progressDialog.dismiss();
               // Earlier saves stay in place, but finishActivityWithOK is not reached, so there is
               // no success toast and no listener call.
               ErrorHandler.displayError(getContext(), "Facebook update failed!");
            }
         });
      } else {
         progressDialog.dismiss();
         finishActivityWithOK();
      }
   }

   /**
    * Only shows a toast and passes the edited clone to the listener when one is set; nothing here
    * closes the activity.
    */
   private void finishActivityWithOK() {
      Toast toast = Toast.makeText(getContext(), R.string.Profile_updated, Toast.LENGTH_SHORT);
      toast.show();
      
      if (updateListener != null) {
         updateListener.onProfileUpdated(userCopy);
      }
   }
   
   /**
    * Called with the clone only after every step of the save chain has succeeded.
    */
   public interface OnProfileUpdatedListener {
      public void onProfileUpdated(UserItem user);
   }
}
