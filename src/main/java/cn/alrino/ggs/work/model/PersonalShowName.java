/*
 * Wraps a JSON object that pairs a nested Personal model with its ShowName string;
 * Work.getPersonal returns this type.
 */
package cn.alrino.ggs.work.model;

import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.PersonalModel;

import org.json.JSONObject;

public class PersonalShowName extends JSONModel {

    public PersonalShowName(JSONObject json) {
        super(json);
    }

    public PersonalModel getPersonal(){
        return getModel("Personal", PersonalModel.class);
    }

    public String getShowName(){
        return getString("ShowName");
    }
    
}
