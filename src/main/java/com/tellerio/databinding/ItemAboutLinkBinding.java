/*
 * Binds one link row, a LinearLayout holding a title and a subtitle TextView, and can inflate it
 * into a given parent.
 */
package com.tellerio.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.tellerio.R;

/** View binding of layout/item_about_link.xml, as the build's view binding would generate it. */
public final class ItemAboutLinkBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLinkSubtitle;

  @NonNull
  public final TextView tvLinkTitle;

  private ItemAboutLinkBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    this.tvLinkSubtitle = rootView.findViewById(R.id.tvLinkSubtitle);
    this.tvLinkTitle = rootView.findViewById(R.id.tvLinkTitle);
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAboutLinkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent while not attaching lets the row take layout params suited to that
    // parent. Attaching is done separately below, so the same path serves both cases.
    LinearLayout root = (LinearLayout) inflater.inflate(R.layout.item_about_link, parent, false);
    // When attachToParent is true, parent must not be null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return new ItemAboutLinkBinding(root);
  }
}
