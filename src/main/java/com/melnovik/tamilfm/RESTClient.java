package com.melnovik.tamilfm;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface RESTClient {

	// ======================== STATIONS =======================

	@GET("v1/stations.json")
	Call<StationsResponse> getStations();

	// ======================== REGISTRATION =======================

	/**
	 * Reports the first launch after the terms of service were accepted.
	 *
	 * @param uuid unique ID
	 * @param device_info device data
	 * @return response object
	 */
	@FormUrlEncoded
	@POST("v1/initial_launch")
	Call<StationsResponse> initialLaunch(@Field("UUID") String uuid, @Field("DEVICE_INFO") String device_info);

	// ======================== STATISTICS =======================

	/**
	 * Reports an app open.
	 *
	 * @param uuid unique ID
	 * @return response object
	 */
	@FormUrlEncoded
	@POST("v1/app_open")
	Call<StationsResponse> appOpen(@Field("UUID") String uuid);

	/**
	 * Reports that an FCM message was opened.
	 *
	 * @param uuid unique ID
	 * @param message_id FCM message ID
	 * @return response object
	 */
	@FormUrlEncoded
	@POST("v1/fcm_message_open")
	Call<StationsResponse> fcmMessageOpen(@Field("UUID") String uuid, @Field("MESSAGE_ID") int message_id);

	/**
	 * Reports that an FCM message was dismissed.
	 *
	 * @param uuid unique ID
	 * @param message_id FCM message ID
	 * @return response object
	 */
	@FormUrlEncoded
	@POST("v1/fcm_message_dismiss")
	Call<StationsResponse> fcmMessageDismiss(@Field("UUID") String uuid, @Field("MESSAGE_ID") int message_id);

	/**
	 * Reports the current status of the app.
	 *
	 * @param uuid unique ID
	 * @param message_id last received FCM message ID
	 * @param device_info device data
	 * @param foreground is app currently in foreground
	 * @param service is background service running
	 * @param streaming is service currently playing stream
	 * @param station_id last played station ID
	 * @param referrer_string install referrer string
	 * @param fcm_token current FCM token
	 * @param fcm_subscribed current FCM subscription status
	 * @param favorites favorite stations
	 * @param auto_scroll state of favorites auto scroll option
	 * @return response object
	 */
	@FormUrlEncoded
	@POST("v1/status_ping")
	Call<StationsResponse> statusPing(
			@Field("UUID") String uuid,
			@Field("MESSAGE_ID") int message_id,
			@Field("DEVICE_INFO") String device_info,
			@Field("FOREGROUND") boolean foreground,
			@Field("SERVICE") boolean service,
			@Field("STREAMING") boolean streaming,
			@Field("STATION_ID") int station_id,
			@Field("REFERRER_STRING") String referrer_string,
			@Field("FCM_TOKEN") String fcm_token,
			@Field("FCM_SUBSCRIBED") boolean fcm_subscribed,
			@Field("FAVORITES") String favorites,
			@Field("AUTO_SCROLL") boolean auto_scroll
	);

	/**
	 * Reports the selection of a station.
	 *
	 * @param uuid unique ID
	 * @param station_id selected station
	 * @return response object
	 */
	@FormUrlEncoded
	@POST("v1/station_hit")
	Call<StationsResponse> stationHit(@Field("UUID") String uuid, @Field("STATION_ID") int station_id);

	/**
	 * Reports the listen time of a station.
	 *
	 * @param station_id played station ID
	 * @param time listen time
	 * @return response object
	 */
	@FormUrlEncoded
	@POST("v1/listen_time")
	Call<StationsResponse> listenTime(@Field("STATION_ID") int station_id, @Field("TIME") long time);

	/**
	 * Sends the current FCM token.
	 *
	 * @param uuid unique ID
	 * @param fcm_token current FCM token
	 */
	@FormUrlEncoded
	@POST("v1/fcm_registration")
	Call<StationsResponse> sendFCMToken(@Field("UUID") String uuid, @Field("FCM_TOKEN") String fcm_token);

	/**
	 * Sends the install referrer string.
	 *
	 * @param uuid unique ID
	 * @param referrer_string install referrer string
	 */
	@FormUrlEncoded
	@POST("v1/install_referrer")
	Call<StationsResponse> sendInstallReferrer(@Field("UUID") String uuid, @Field("REFERRER_STRING") String referrer_string);

	// ======================== APP RATING & FEEDBACK =======================

	/**
	 * Sends a rating with feedback.
	 *
	 * @param uuid unique ID
	 * @param rating rating
	 * @param feedback feedback text
	 */
	@FormUrlEncoded
	@POST("v1/rating_feedback")
	Call<StationsResponse> ratingFeedback(@Field("UUID") String uuid, @Field("RATING") int rating, @Field("FEEDBACK") String feedback);

}
