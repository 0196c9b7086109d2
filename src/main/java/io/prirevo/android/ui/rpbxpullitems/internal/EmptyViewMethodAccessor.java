package io.prirevo.android.ui.rpbxpullitems.internal;

import android.view.View;

/**
 * Accessor methods for setting the empty view.
 */
public interface EmptyViewMethodAccessor {
  /**
   * Sets the view to show when the adapter is empty
   * 
   * @param emptyView The view to show when the adapter is empty.
   */
  public void setEmptyView(View emptyView);

  /**
   * Sets the empty view directly on the underlying view.
   * 
   * @param emptyView The view to show when the adapter is empty.
   */
  public void setEmptyViewInternal(final View emptyView);
}
