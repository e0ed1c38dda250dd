/*
 * Declares the server's REST calls for Retrofit, which builds the implementation. Each method
 * returns a Call that must be executed or enqueued to send the request.
 */
package com.selvalix.family;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.Call;

import com.selvalix.family.model.Command;
import com.selvalix.family.model.CommandType;
import com.selvalix.family.model.Device;
import com.selvalix.family.model.GeoFence;
import com.selvalix.family.model.NewEvent;
import com.selvalix.family.model.User;

import java.util.ArrayList;
import java.util.List;

public interface WebService{

    /**
     * This annotation applies only to addSession, whose fields are sent as an
     * email=...&password=... form body.
     */
    @FormUrlEncoded

    @POST("/api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    @POST("/api/devices")
    Call<Device> addDevice(@Body Device device);

    @POST("/api/share")
    Call<Device> addShare(@Field("deviceId") String deviceId, @Field("phone") String phone);

    @GET("/api/devices")
    Call<List<Device>> getDevices();

    @GET("/api/geofences")
    Call<List<GeoFence>> getMyGeoFences();

    @GET("/api/commandtypes")
    Call<List<CommandType>> getCommandTypes(@Query("deviceId") long deviceId);

    @POST("/api/commands")
    Call<Command> sendCommand(@Body Command command);

    /**
     * Retrofit repeats a query key for each list element, so two device ids give
     * deviceId=1&deviceId=2.
     */
    @GET("/api/reports/events")
    Call<List<NewEvent>> getEvents(@Query("deviceId") ArrayList<String> deviceIds, @Query("type") ArrayList<String> types, @Query("from") String from, @Query("to") String to, @Query("to") long groupId, @Query("to") long featureId, @Query("to") long productId);

}
