/*
 * Gives typed access to the main screen's views. inflate builds the tree from its layout with no
 * parent. The private constructor resolves the about button, progress bar, remove zone,
 * swipe-refresh layout and WebView by id, and getRoot returns the FrameLayout at the top.
 */
package com.tellerio.databinding;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.webkit.WebView;
import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.tellerio.R;

/** View binding of layout/activity_main.xml, as the build's view binding would generate it. */
public final class ActivityMainBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnAbout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView removeZone;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final WebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
    this.btnAbout = rootView.findViewById(R.id.btnAbout);
    this.progressBar = rootView.findViewById(R.id.progressBar);
    this.removeZone = rootView.findViewById(R.id.removeZone);
    this.swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
    this.webView = rootView.findViewById(R.id.webView);
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The cast needs the layout's top element to be a FrameLayout, and the tree comes back
    // unattached for the caller to place.
    return new ActivityMainBinding((FrameLayout) inflater.inflate(R.layout.activity_main, null, false));
  }
}
