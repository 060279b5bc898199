/*
 * Binds the views of the dashboard_pool_scoring_exp layout to typed fields, so callers can reach
 * them without doing their own lookups. Either inflate overload builds the view tree and hands its
 * root to bind. bind looks up eleven child views by ID in a fixed order and stops at the first one
 * that is absent; otherwise it passes all of them, with the root, to the private constructor. An
 * instance holds only final references and does no work after construction.
 */
package com.ralrorix.an.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.legacy.widget.Space;
import androidx.viewbinding.ViewBinding;

import com.ralrorix.an.app.R;

public final class DashboardPoolScoringExpBinding implements ViewBinding {
  /**
   * The layout's top-level view; bind casts it to LinearLayout, so a layout whose root element is
   * another type fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout rootCurrentBlockDifficulty;

  @NonNull
  public final LinearLayout rootCurrentBlockNumber;

  @NonNull
  public final LinearLayout rootLuckLastXBlocks;

  @NonNull
  public final Space spaceLastB10;

  @NonNull
  public final Space spaceLastB250;

  @NonNull
  public final Space spaceLastB50;

  @NonNull
  public final TextView txtCurrentBlockNumber;

  @NonNull
  public final TextView txtCurrentDifficulty;

  @NonNull
  public final TextView txtLastB10;

  @NonNull
  public final TextView txtLastB250;

  @NonNull
  public final TextView txtLastB50;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found and is non-null.
   */
  private DashboardPoolScoringExpBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout rootCurrentBlockDifficulty,
      @NonNull LinearLayout rootCurrentBlockNumber, @NonNull LinearLayout rootLuckLastXBlocks,
      @NonNull Space spaceLastB10, @NonNull Space spaceLastB250, @NonNull Space spaceLastB50,
      @NonNull TextView txtCurrentBlockNumber, @NonNull TextView txtCurrentDifficulty,
      @NonNull TextView txtLastB10, @NonNull TextView txtLastB250, @NonNull TextView txtLastB50) {
    this.rootView = rootView;
    this.rootCurrentBlockDifficulty = rootCurrentBlockDifficulty;
    this.rootCurrentBlockNumber = rootCurrentBlockNumber;
    this.rootLuckLastXBlocks = rootLuckLastXBlocks;
    this.spaceLastB10 = spaceLastB10;
    this.spaceLastB250 = spaceLastB250;
    this.spaceLastB50 = spaceLastB50;
    this.txtCurrentBlockNumber = txtCurrentBlockNumber;
    this.txtCurrentDifficulty = txtCurrentDifficulty;
    this.txtLastB10 = txtLastB10;
    this.txtLastB250 = txtLastB250;
    this.txtLastB50 = txtLastB50;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DashboardPoolScoringExpBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so layout parameters declared on the root element are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DashboardPoolScoringExpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater even when attaching. The parent is still used to build the
    // root's layout parameters, and addView below does the attaching, so the returned root is the
    // layout's root rather than the parent that an attaching inflate would return.
    View root = inflater.inflate(R.layout.dashboard_pool_scoring_exp, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DashboardPoolScoringExpBinding bind(@NonNull View rootView) {
    // Holds the ID of the most recent lookup, so a failed lookup can name exactly the view that
    // was missing.
    int id;
    // Any break out of this labeled block skips the return and lands on the throw below; the block
    // can only end normally by returning.
    missingId: {
      id = R.id.root_current_block_difficulty;
      LinearLayout rootCurrentBlockDifficulty = rootView.findViewById(id);
      if (rootCurrentBlockDifficulty == null) {
        break missingId;
      }

      id = R.id.root_current_block_number;
      LinearLayout rootCurrentBlockNumber = rootView.findViewById(id);
      if (rootCurrentBlockNumber == null) {
        break missingId;
      }

      id = R.id.root_luck_last_x_blocks;
      LinearLayout rootLuckLastXBlocks = rootView.findViewById(id);
      if (rootLuckLastXBlocks == null) {
        break missingId;
      }

      id = R.id.space_last_b10;
      Space spaceLastB10 = rootView.findViewById(id);
      if (spaceLastB10 == null) {
        break missingId;
      }

      id = R.id.space_last_b250;
      Space spaceLastB250 = rootView.findViewById(id);
      if (spaceLastB250 == null) {
        break missingId;
      }

      id = R.id.space_last_b50;
      Space spaceLastB50 = rootView.findViewById(id);
      if (spaceLastB50 == null) {
        break missingId;
      }

      id = R.id.txt_current_block_number;
      TextView txtCurrentBlockNumber = rootView.findViewById(id);
      if (txtCurrentBlockNumber == null) {
        break missingId;
      }

      id = R.id.txt_current_difficulty;
      TextView txtCurrentDifficulty = rootView.findViewById(id);
      if (txtCurrentDifficulty == null) {
        break missingId;
      }

      id = R.id.txt_last_b10;
      TextView txtLastB10 = rootView.findViewById(id);
      if (txtLastB10 == null) {
        break missingId;
      }

      id = R.id.txt_last_b250;
      TextView txtLastB250 = rootView.findViewById(id);
      if (txtLastB250 == null) {
        break missingId;
      }

      id = R.id.txt_last_b50;
      TextView txtLastB50 = rootView.findViewById(id);
      if (txtLastB50 == null) {
        break missingId;
      }

      // Reached only when all eleven lookups found a view; casting rootView here throws
      // ClassCastException if the inflated root is not a LinearLayout.
      return new DashboardPoolScoringExpBinding((LinearLayout) rootView,
          rootCurrentBlockDifficulty, rootCurrentBlockNumber, rootLuckLastXBlocks, spaceLastB10,
          spaceLastB250, spaceLastB50, txtCurrentBlockNumber, txtCurrentDifficulty, txtLastB10,
          txtLastB250, txtLastB50);
    }
    // getResourceName turns the numeric ID into a full name of the form package:id/entry for the
    // message; if the ID has no resource name, that call itself throws.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
