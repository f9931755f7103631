/*
 * Gives typed access to the image and text views of the widget_4x1 layout. Either inflate overload
 * builds the view tree and hands its root to bind. bind looks up each child by id and calls the
 * private constructor only once both are found, so every instance holds non-null references. bind
 * can also be called on a root that was inflated elsewhere.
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

public final class Widget4x1Binding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView moonImage;

  @NonNull
  public final TextView textEvents;

  private Widget4x1Binding(@NonNull final LinearLayout rootView, @NonNull final ImageView moonImage,
      @NonNull final TextView textEvents) {
    this.rootView = rootView;
    this.moonImage = moonImage;
    this.textEvents = textEvents;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Widget4x1Binding inflate(@NonNull final LayoutInflater inflater) {
    // With no parent, the inflated root comes back detached, with nothing added to any view group.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Widget4x1Binding inflate(@NonNull final LayoutInflater inflater,
      @Nullable final ViewGroup parent, final boolean attachToParent) {
    // false is always passed here so that the call returns the layout's own root rather than
    // parent; parent still supplies layout params, and attaching happens below. A true
    // attachToParent with a null parent fails at addView.
    final View root = inflater.inflate(R.layout.widget_4x1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Widget4x1Binding bind(@NonNull final View rootView) {
    // Leaves the block at the first missing view; id then names that view.
    int id;
    missingId: {
      id = R.id.moon_image;
      ImageView moonImage = ViewBindings.findChildViewById(rootView, id);
      if (moonImage == null) {
        break missingId;
      }

      id = R.id.text_events;
      TextView textEvents = ViewBindings.findChildViewById(rootView, id);
      if (textEvents == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout; any other root type
      // throws ClassCastException here instead of returning a binding.
      return new Widget4x1Binding((LinearLayout) rootView, moonImage, textEvents);
    }
    final String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, such as
    // "ua.com.ixrevan.lunawidget:id/text_events".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
