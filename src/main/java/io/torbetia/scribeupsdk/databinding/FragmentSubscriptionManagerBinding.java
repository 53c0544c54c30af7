/*
 * Binds the subscription manager layout's views to typed fields. inflate creates the view tree
 * from its layout resource and passes it to bind. bind finds each required child by id and returns
 * a binding holding them all. The root must be a ConstraintLayout and doubles as the
 * fragmentSubscriptionManager field, and here closeButton is a plain Button rather than an
 * ImageButton.
 */
package io.torbetia.scribeupsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.torbetia.scribeupsdk.R;
import io.torbetia.scribeupsdk.ui.CircularLoaderView;

public final class FragmentSubscriptionManagerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final ConstraintLayout fragmentSubscriptionManager;

  @NonNull
  public final ConstraintLayout header;

  @NonNull
  public final CircularLoaderView loaderView;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final TextView titleTextView;

  @NonNull
  public final WebView webView;

  /**
   * Private; bind is the only way in, and it calls this only after all six child lookups succeed.
   */
  private FragmentSubscriptionManagerBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button closeButton, @NonNull ConstraintLayout fragmentSubscriptionManager,
      @NonNull ConstraintLayout header, @NonNull CircularLoaderView loaderView,
      @NonNull ImageButton refreshButton, @NonNull TextView titleTextView,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.fragmentSubscriptionManager = fragmentSubscriptionManager;
    this.header = header;
    this.loaderView = loaderView;
    this.refreshButton = refreshButton;
    this.titleTextView = titleTextView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSubscriptionManagerBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates the view detached from any parent, leaving the caller to place it in a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSubscriptionManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so inflate returns the layout root, not the parent. When attachToParent is
    // true, the root is added manually afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_subscription_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSubscriptionManagerBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out and reports its resource name.
    int id;
    missingId: {
      // The lookup order decides which view is reported: with both closeButton and webView
      // missing, the exception names closeButton.
      id = R.id.closeButton;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // No lookup for this field, since it is the root itself cast; a root of another type throws
      // ClassCastException here.
      ConstraintLayout fragmentSubscriptionManager = (ConstraintLayout) rootView;

      id = R.id.header;
      ConstraintLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.loaderView;
      CircularLoaderView loaderView = ViewBindings.findChildViewById(rootView, id);
      if (loaderView == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new FragmentSubscriptionManagerBinding((ConstraintLayout) rootView, closeButton,
          fragmentSubscriptionManager, header, loaderView, refreshButton, titleTextView, webView);
    }
    // Reached only by a break, so id is the id whose lookup returned null, for example
    // R.id.webView. getResourceName turns it into its full package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
