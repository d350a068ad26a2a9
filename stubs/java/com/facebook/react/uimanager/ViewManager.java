// Stand-in for React Native's ViewManager: a native view type a package adds (none here draws anything).
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {
}
