/*
 * Wraps a statistics JSON object, returning PicPoint as an array of ShowValue name and value
 * points and PersonalDetail as an array of CountDetail models.
 */
package cn.alrino.ggs.work.model;

import cn.alrino.ggs.model.CountDetail;
import cn.alrino.ggs.model.JSONModel;

import org.json.JSONObject;

public class CountModel extends JSONModel {

    public CountModel(JSONObject json) {
        super(json);
    }

    public ShowValue[] getPicPoint(){
        return getModelArray("PicPoint", ShowValue.class);
    }

    public CountDetail[] getPersonalDetail(){
        return getModelArray("PersonalDetail", CountDetail.class);
    }

}
