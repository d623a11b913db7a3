/*
 * Declares the getters shared by ExamView and ExamSinglePoint_View so that list code can treat
 * both row kinds alike.
 */
package cn.alrino.ggs.exam.model;

import cn.alrino.ggs.model.JSONModel;
import cn.alrino.ggs.model.Subject;

import java.util.Date;

import org.json.JSONObject;

public abstract class ExamListResultItem extends JSONModel {
    public ExamListResultItem(JSONObject obj) {
        super(obj);
    }
    
    public abstract boolean hasInput();
    public abstract String getExamClassName();
    
    public abstract int getExamID();
    public abstract String getExamName();
    public abstract Subject getSubject();
    public abstract Date getCreateTime();
    public abstract int getFullScore();

    public abstract int getChildScore();
    /**
     * ExamFragment reads this from the last loaded row as the paging cursor for the next page.
     */
    public abstract int getExamSingleID(); 
}
