/*
 * Holds typed references to the About screen's views so callers read them as fields instead of
 * looking each one up by id. inflate builds the view tree from the layout, and the private
 * constructor then finds each child once by its id. getRoot returns the ScrollView at the top of
 * that tree, which is the view to put on screen.
 */
package com.tellerio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import com.tellerio.R;

/** View binding of layout/activity_about.xml, as the build's view binding would generate it. */
public final class ActivityAboutBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnDownloadLatest;

  @NonNull
  public final View dividerDownloads;

  @NonNull
  public final LinearLayout downloadsContainer;

  @NonNull
  public final LinearLayout linksContainer;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvDownloadInstructions;

  @NonNull
  public final TextView tvUpdateStatus;

  @NonNull
  public final TextView tvVersion;

  /**
   * Each lookup searches the whole tree under the root, so every id must exist in the layout for
   * its field to hold a view.
   */
  private ActivityAboutBinding(@NonNull ScrollView rootView) {
    this.rootView = rootView;
    this.btnBack = rootView.findViewById(R.id.btnBack);
    this.btnDownloadLatest = rootView.findViewById(R.id.btnDownloadLatest);
    this.dividerDownloads = rootView.findViewById(R.id.dividerDownloads);
    this.downloadsContainer = rootView.findViewById(R.id.downloadsContainer);
    this.linksContainer = rootView.findViewById(R.id.linksContainer);
    this.tvAppName = rootView.findViewById(R.id.tvAppName);
    this.tvDownloadInstructions = rootView.findViewById(R.id.tvDownloadInstructions);
    this.tvUpdateStatus = rootView.findViewById(R.id.tvUpdateStatus);
    this.tvVersion = rootView.findViewById(R.id.tvVersion);
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent and without attaching leaves the root free to be placed by the
    // caller. The cast needs the layout's top element to be a ScrollView.
    return new ActivityAboutBinding((ScrollView) inflater.inflate(R.layout.activity_about, null, false));
  }
}
