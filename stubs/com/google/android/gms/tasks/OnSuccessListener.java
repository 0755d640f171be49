package com.google.android.gms.tasks;

/** Stand-in for Play services' listener (see Task). */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
