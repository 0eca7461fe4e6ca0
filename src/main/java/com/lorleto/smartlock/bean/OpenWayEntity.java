/*
 * Describes one password or fingerprint stored on the lock. It is built by hand from the org.json
 * array of the lock's list reply, not by Gson, and type and role stay raw ints until read.
 */
package com.lorleto.smartlock.bean;

import com.lorleto.smartlock.core.OpenWay;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One of the lock's own passwords or fingerprints. role is its use (OpenWayUseType value).
 */
public class OpenWayEntity implements Serializable {
    private int id;
    private int role;
    private int type;
    private String name;
    private String relationPhone;

    public int getId() {
        return id;
    }

    public int getRole() {
        return role;
    }

    public OpenWay getType() {
        return OpenWay.getType(type);
    }

    public String getName() {
        return name;
    }

    public String getRelationPhone() {
        return relationPhone;
    }

    /** The entries of the lock's list reply. */
    public static List<OpenWayEntity> fromList(JSONArray array) {
        List<OpenWayEntity> list = new ArrayList<OpenWayEntity>();
        // A null array gives an empty list; the null check sits in the loop condition, so it is
        // tested on each pass.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            OpenWayEntity e = new OpenWayEntity();
            e.id = o.optInt("id");
            e.role = o.optInt("role");
            e.type = o.optInt("type");
            e.name = o.optString("name");
            // The JSON key here is snake_case. Absent numeric keys read as 0, so an entry with no
            // type maps to PASSWORD in OpenWay.getType.
            e.relationPhone = o.optString("relation_phone");
            list.add(e);
        }
        return list;
    }
}
