/*
 * Wraps one sign record as JSON and reads each field by its key. It ties a person, given by
 * PersonalID and PersonalName, to a WorkID, and carries its own WorkSignID, a FinishTime integer
 * and a CreateTime date.
 */
package cn.alrino.ggs.work.model;

import cn.alrino.ggs.model.JSONModel;

import java.util.Date;

import org.json.JSONObject;

public class WorkSign extends JSONModel {
    public WorkSign(JSONObject json) {
        super(json);
    }

    public String getPersonalName(){
        return getString("PersonalName");
    }

    public int getWorkSignID(){
        return getInt("WorkSignID");
    }

    public int getWorkID(){
        return getInt("WorkID");
    }

    public String getPersonalID(){
        return getString("PersonalID");
    }

    public int getFinishTime(){
        return getInt("FinishTime");
    }

    public Date getCreateTime(){
        return getDate("CreateTime");
    }
}
