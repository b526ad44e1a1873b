/*
 * Retrofit service with a single GET call that fetches the notification inbox as a list of models.
 */
package com.edu.emgs.network;

import com.edu.emgs.model.NotificationModel;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface NotificationApiInterface {

    @GET("fetchNewNotificationTest.php")
    Call<List<NotificationModel>> getInbox();

}
