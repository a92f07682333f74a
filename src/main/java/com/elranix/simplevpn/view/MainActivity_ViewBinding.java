/*
 * Connects MainActivity's fields to its layout. It finds the status image, the status text and the
 * toggle button in the given root view, casts them to their field types, stores them on the
 * activity, and sends button clicks to onVpnToggled through a debouncing listener. unbind clears
 * those fields and the listener, and a second call throws.
 */
package com.elranix.simplevpn.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.elranix.simplevpn.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View toggleVpnButtonView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the search root, so it must be called after the layout is
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.connectionStatusImageView = Utils.findRequiredViewAsType(source, R.id.connection_status_image_view, "field 'connectionStatusImageView'", ImageView.class);
    target.connectionStatusTextView = Utils.findRequiredViewAsType(source, R.id.connection_status_text_view, "field 'connectionStatusTextView'", TextView.class);
    // Throws if the view is missing. The description, which names both the field and the click
    // method, is used in that error message.
    view = Utils.findRequiredView(source, R.id.toggle_vpn_button, "field 'connectionToggleButton' and method 'onVpnToggled'");
    target.connectionToggleButton = Utils.castView(view, R.id.toggle_vpn_button, "field 'connectionToggleButton'", Button.class);
    toggleVpnButtonView = view;
    // The debouncing listener filters out rapid repeat taps, so a double tap does not toggle
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVpnToggled();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A null target means unbind already ran, so a repeat call fails here instead of clearing
    // things twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.connectionStatusImageView = null;
    target.connectionStatusTextView = null;
    target.connectionToggleButton = null;

    // Removing the listener drops the button's reference to the activity through the click
    // handler.
    toggleVpnButtonView.setOnClickListener(null);
    toggleVpnButtonView = null;
  }
}
