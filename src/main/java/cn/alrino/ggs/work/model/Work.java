/*
 * Wraps one homework item's JSON object and reads each field by its key through the JSONModel
 * getters. Nested objects such as the class, subject, person and replies come back as their own
 * model types. WorkFragment reads WorkID and CreateTime from these items for paging and new-work
 * checks.
 */
package cn.alrino.ggs.work.model;

import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.PersonalClass;
import cn.alrino.ggs.model.PersonalComment;
import cn.alrino.ggs.model.Subject;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class Work extends JSONModel {
    public Work(JSONObject json) {
        super(json);
    }

    public int getSignCount(){
        return getInt("SignCount");
    }

    public int getPersonalCount(){
        return getInt("PersonalCount");
    }
    
    /**
     * Replies are returned oldest first because the array is sorted by ascending CreateTime.
     * Example: a reply created at 9:05 is placed after one created at 9:00, whatever their order
     * in the JSON.
     */
    public PersonalComment[] getReplyList(){
		PersonalComment[] result = getModelArray("ReplyList", PersonalComment.class);
		Arrays.sort(result, new Comparator<PersonalComment>() {
			@Override
			public int compare(PersonalComment lhs, PersonalComment rhs) {
				return lhs.getCreateTime().compareTo(rhs.getCreateTime());
			}
		});
    	return result;
    }
    
    public PersonalClass getWorkClass(){
    	return getModel("WorkClass", PersonalClass.class);
    }
    
    public PersonalShowName getPersonal(){
    	return getModel("Personal", PersonalShowName.class);
    }
    
    public Subject getWorkSubject(){
    	return getModel("WorkSubject", Subject.class);
    }
    
	public int getMaxTime() {
		return getInt("MaxTime");
	}
	
	public int getMinTime() {
		return getInt("MinTime");
	}
	
	public String getPersonalID(){
		return getString("PersonalID");
	}

    /**
     * WorkFragment uses the last listed item's WorkID as the cursor when it requests the next
     * page.
     */
    public int getWorkID(){
        return getInt("WorkID");
    }

	public int getSubjectID(){
		return getInt("SubjectID");
	}
    
    public String getWorkText(){
    	return getString("WorkText");
    }
    
    public String getWorkPics(){
    	return getString("WorkPics");
    }
    
    public String getWorkVoices(){
    	return getString("WorkVoices");
    }
    
    /**
     * WorkFragment compares this time on the first item of a fetched page with its cached WORK_NEW
     * timestamp to detect new work.
     */
    public Date getCreateTime(){
    	return getDate("CreateTime");
    }
    
    public String getClassID(){
    	return getString("ClassID");
    }
    
    public double getAverageTime(){
    	return getDouble("AverageTime");
    }
    
    public int getGradeID(){
    	return getInt("GradeID");
    }
    
    public String getSchoolCode(){
    	return getString("SchoolCode");
    }
    
    public int getStuFinTime(){
    	return getInt("StuFinTime");
    }
}
