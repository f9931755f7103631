/*
 * Gives typed access to the eight child views of the widget_large layout, a refresh button, an
 * image and six text views. Both inflate overloads build the tree and pass the root to bind. bind
 * resolves every child by id in a fixed order and calls the private constructor only after all
 * eight are found, so no field is ever null. Callers read the public final fields and reach the
 * container through getRoot.
 */
package ua.com.ixrevan.lunawidget.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.ixrevan.lunawidget.R;

public final class WidgetLargeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnRefresh;

  @NonNull
  public final ImageView moonImage;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView textDayName;

  @NonNull
  public final TextView textDayNumber;

  @NonNull
  public final TextView textDescription;

  @NonNull
  public final TextView textEvent;

  @NonNull
  public final TextView textPhaseName;

  private WidgetLargeBinding(@NonNull final LinearLayout rootView,
      @NonNull final ImageButton btnRefresh, @NonNull final ImageView moonImage,
      @NonNull final TextView textDate, @NonNull final TextView textDayName,
      @NonNull final TextView textDayNumber, @NonNull final TextView textDescription,
      @NonNull final TextView textEvent, @NonNull final TextView textPhaseName) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.moonImage = moonImage;
    this.textDate = textDate;
    this.textDayName = textDayName;
    this.textDayNumber = textDayNumber;
    this.textDescription = textDescription;
    this.textEvent = textEvent;
    this.textPhaseName = textPhaseName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetLargeBinding inflate(@NonNull final LayoutInflater inflater) {
    // Delegates with a null parent, so the returned root is not attached to any view group.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetLargeBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // Always inflates without attaching so the result is the layout root itself; parent only
    // supplies layout params here. When attachToParent is true, parent must be non-null or addView
    // throws.
    final View root = inflater.inflate(R.layout.widget_large, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findChildViewById searches the views below rootView, not rootView itself, and yields null when
   * rootView is not a ViewGroup; in that case the first lookup fails and the thrown message names
   * btn_refresh.
   */
  @NonNull
  public static WidgetLargeBinding bind(@NonNull final View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.btn_refresh;
      // If a view with this id exists but is of another class, the assignment throws
      // ClassCastException rather than taking the missing-view path.
      ImageButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.moon_image;
      ImageView moonImage = ViewBindings.findChildViewById(rootView, id);
      if (moonImage == null) {
        break missingId;
      }

      // If text_date is absent, btn_refresh and moon_image pass, id stays at R.id.text_date, and
      // the message names that view; the five later views are never looked up.
      id = R.id.text_date;
      TextView textDate = ViewBindings.findChildViewById(rootView, id);
      if (textDate == null) {
        break missingId;
      }

      id = R.id.text_day_name;
      TextView textDayName = ViewBindings.findChildViewById(rootView, id);
      if (textDayName == null) {
        break missingId;
      }

      id = R.id.text_day_number;
      TextView textDayNumber = ViewBindings.findChildViewById(rootView, id);
      if (textDayNumber == null) {
        break missingId;
      }

      id = R.id.text_description;
      TextView textDescription = ViewBindings.findChildViewById(rootView, id);
      if (textDescription == null) {
        break missingId;
      }

      id = R.id.text_event;
      TextView textEvent = ViewBindings.findChildViewById(rootView, id);
      if (textEvent == null) {
        break missingId;
      }

      id = R.id.text_phase_name;
      TextView textPhaseName = ViewBindings.findChildViewById(rootView, id);
      if (textPhaseName == null) {
        break missingId;
      }

      // The root must be a LinearLayout; another root type throws ClassCastException even when all
      // eight children were found.
      return new WidgetLargeBinding((LinearLayout) rootView, btnRefresh, moonImage, textDate,
          textDayName, textDayNumber, textDescription, textEvent, textPhaseName);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, such as
    // "ua.com.ixrevan.lunawidget:id/text_phase_name".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
