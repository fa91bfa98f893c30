/*
 * Keeps the Application it is given; every other presenter behaviour comes from MvpBasePresenter.
 */
package com.velvetra.demo.main;

import android.app.Application;

import com.hannesdorfmann.mosby.mvp.MvpBasePresenter;

public class MainPresenter extends MvpBasePresenter<MainView> {

    private final Application application;

    public MainPresenter(Application application) {
        this.application = application;
    }
}
