package com.melnovik.tamilfm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Ignores the outcome. The result is only formatted into a local, and failures are dropped.
 */
final class UApp$9 implements Callback<StationsResponse> {
    final UApp app;
    UApp$9(final UApp app) {
        this.app = app;
    }

    @Override
    public final void onResponse(final Call<StationsResponse> call, final Response<StationsResponse> response) {
        String test = response.isSuccessful() + " "  + response.code();
    }

    @Override
    public final void onFailure(final Call<StationsResponse> call, final Throwable t) {
    }
}
