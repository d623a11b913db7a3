/*
 * Wraps one named numeric point, with ShowName as text and Value as a double, used for
 * CountModel's PicPoint entries.
 */
package cn.alrino.ggs.work.model;

import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class ShowValue extends JSONModel {

    public ShowValue(JSONObject json) {
        super(json);
    }

    public String getShowName(){
        return getString("ShowName");
    }

    public double getValue(){
        return getDouble("Value");
    }

}
