/*
 * View contract for the main screen, with no methods beyond MvpView.
 */
package com.velvetra.demo.main;

import com.hannesdorfmann.mosby.mvp.MvpView;

public interface MainView extends MvpView {
}
