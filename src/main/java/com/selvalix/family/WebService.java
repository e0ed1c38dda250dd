package com.selvalix.family;

import b.b.a_2;
import b.b.c_2;
import b.b.e;
import b.b.f;
import b.b.o;
import b.b.t;
import b.b_2;

import com.selvalix.family.model.Command;
import com.selvalix.family.model.CommandType;
import com.selvalix.family.model.Device;
import com.selvalix.family.model.GeoFence;
import com.selvalix.family.model.NewEvent;
import com.selvalix.family.model.User;

import java.util.ArrayList;
import java.util.List;

public interface WebService{

    @e

    @o(a = "/api/session")
    b_2<User> addSession(@c_2(a = "email") String email, @c_2(a = "password") String password);

    @o(a = "/api/devices")
    b_2<Device> addDevice(@a_2 Device device);

    @o(a = "/api/share")
    b_2<Device> addDevice(@c_2(a = "deviceId") String deviceId, @c_2(a = "phone") String phone);

    @f(a = "/api/devices")
    b_2<List<Device>> getDevices();

    @f(a = "/api/geofences")
    b_2<List<GeoFence>> getMyGeoFences();

    @f(a = "/api/commandtypes")
    b_2<List<CommandType>> getCommandTypes(@t(a = "deviceId") long deviceId);

    @o(a = "/api/commands")
    b_2<Command> sendCommand(@a_2 Command command);

    @f(a = "/api/reports/events")
    b_2<List<NewEvent>> getEvents(@t(a = "deviceId") ArrayList<String> devicess, @t(a = "type") ArrayList<String> typess, @t(a = "from") String frm, @t(a = "to") String too, @t(a = "to") long groupId, @t(a = "to") long featureId, @t(a = "to") long productId);

}
