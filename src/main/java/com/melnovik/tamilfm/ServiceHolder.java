/*
 * Keeps a single Retrofit reference in a static field that starts out null.
 */
package com.melnovik.tamilfm;

import retrofit2.Retrofit;

final class ServiceHolder
{
    static Retrofit retrofit = null;
}
