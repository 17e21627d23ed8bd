package com.valvoria.audiovideocreater.audio.recorder.mvpbase;

/**
 * A presenter bound to one view between onAttach and onDetach.
 */
public interface IMVPPresenter<V> {

    void onAttach(V mvpView);

    void onDetach();
}
