/*
 * Gives typed access to the widget_small layout: one image and three text views under a
 * LinearLayout root. The inflate overloads build the tree and pass the root to bind. bind looks up
 * the four children in order and calls the private constructor only when all are found, so every
 * field is non-null. bind alone serves a root inflated elsewhere, for example one that was already
 * attached to a parent.
 */
package ua.com.ixrevan.lunawidget.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ua.com.ixrevan.lunawidget.R;

public final class WidgetSmallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView moonImage;

  @NonNull
  public final TextView textDate;

  @NonNull
  public final TextView textDayName;

  @NonNull
  public final TextView textDayNumber;

  private WidgetSmallBinding(@NonNull final LinearLayout rootView,
      @NonNull final ImageView moonImage, @NonNull final TextView textDate,
      @NonNull final TextView textDayName, @NonNull final TextView textDayNumber) {
    this.rootView = rootView;
    this.moonImage = moonImage;
    this.textDate = textDate;
    this.textDayName = textDayName;
    this.textDayNumber = textDayNumber;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetSmallBinding inflate(@NonNull final LayoutInflater inflater) {
    // With a null parent the inflated root is returned detached, with no layout params from a
    // parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetSmallBinding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // false keeps the returned view as the layout root; parent only supplies layout params until
    // the addView below. A true attachToParent with a null parent throws at addView.
    final View root = inflater.inflate(R.layout.widget_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups cover the views under rootView but not rootView itself, and return null for a
   * non-ViewGroup root, so such a root fails on moon_image. A child found with the wrong class
   * throws ClassCastException instead.
   */
  @NonNull
  public static WidgetSmallBinding bind(@NonNull final View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.moon_image;
      ImageView moonImage = ViewBindings.findChildViewById(rootView, id);
      if (moonImage == null) {
        break missingId;
      }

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

      // Only a LinearLayout root passes this cast; any other root type throws ClassCastException.
      return new WidgetSmallBinding((LinearLayout) rootView, moonImage, textDate, textDayName,
          textDayNumber);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, such as
    // "ua.com.ixrevan.lunawidget:id/text_day_name".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
