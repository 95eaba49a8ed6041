/*
 * Shows a user's page in a paging list by handing the list, the user, its handle and a flag for
 * whether that handle is the logged-in user's to UserPageContent.
 */
package com.galtavia.backstage.ui.pages;

import android.content.Context;
import android.widget.LinearLayout;

import com.galtavia.backstage.R;
import com.galtavia.backstage.UserPageContent;
import com.galtavia.backstage.app.Backstage;
import com.galtavia.backstage.data.UserItem;
import com.galtavia.backstage.ui.PagingListView;

public class UserDetailsPage extends LinearLayout {
   private UserPageContent pageContent;
   
   public UserDetailsPage(Context context, UserItem user) {
      super(context);
      inflate(context, R.layout.common_toolbar_with_paginglist_layout, this);
      // isMe compares the user's handle with the logged-in user's handle.
      boolean isMe = user.getHandle() == Backstage.loginManager.getLoggedInUserHandle();
      pageContent = new UserPageContent((PagingListView) findViewById(R.id.vw_list), user, user.getHandle(), isMe);
   }

   public UserDetailsPage(Context context, long userHandle) {
      super(context);
      inflate(context, R.layout.common_toolbar_with_paginglist_layout, this);
      boolean isMe = userHandle == Backstage.loginManager.getLoggedInUserHandle();
      // Only the handle is known here, so null is passed in place of the user.
      pageContent = new UserPageContent((PagingListView) findViewById(R.id.vw_list), null, userHandle, isMe);
   }
}
