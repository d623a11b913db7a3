/*
 * Lets the user pick a finish time in minutes from a spinner and type a comment. Pressing OK reads
 * both values, hands them to the listener if one was given, and then closes the dialog.
 */
package cn.alrino.ggs.work.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cn.alrino.ggs.R;
import cn.alrino.ggs.dialog.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public class SignDialog extends BaseDialog
{
  public interface ResultListener
  {
    public void onResult(int finishTime, String signContent);
  }
  
  /**
   * Keeps the minute value as an int while toString supplies the label the spinner displays.
   */
  static class TimeEntry
  {
    int mMinutes;
    
    TimeEntry(int minutes)
    {
      mMinutes = minutes;
    }
    @Override
    public String toString() 
    {
      return mMinutes + " 分钟";
    }
  }
  private Spinner mFinishTimeSpinner;
  private EditText mCommentTextEdit;
  private Button mOKButton;
  
  private ResultListener mListener;
    
  public SignDialog()
  {
    // With no listener, pressing OK only dismisses the dialog.
    this(null);
  }
  
  public SignDialog(ResultListener listener)
  {
    mListener = listener;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    View contentView = inflater.inflate(R.layout.dialog_sign, null);
    
    mFinishTimeSpinner = (Spinner)contentView.findViewById(R.id.finishTimeSpinner);
    
    List<TimeEntry> entries = new ArrayList<TimeEntry>();
    
    // Inclusive bounds with a step of 10 give 18 choices: 10, 20, up to 180.
    for(int i = 10; i <= 180; i += 10)
    {
      entries.add(new TimeEntry(i));
    }
    
    // ArrayAdapter displays each entry through its toString.
    mFinishTimeSpinner.setAdapter(
        new ArrayAdapter<TimeEntry>(
            getActivity(), 
            R.layout.item_simple_spinner,
            entries));
    
    mCommentTextEdit = (EditText)contentView.findViewById(R.id.commentTextEdit);
    mOKButton = (Button)contentView.findViewById(R.id.okButton);
    
    mOKButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v) 
      {
        if(mListener != null)
        {
          // The cast holds because every entry added is a TimeEntry. Without a user choice, the
          // first entry, 10, is selected.
          int finishTime = ((TimeEntry)mFinishTimeSpinner.getSelectedItem()).mMinutes;
          // An empty comment is passed on as an empty string.
          String signContent = mCommentTextEdit.getText().toString();
          
          mListener.onResult(finishTime, signContent);
        }
        
        // The dialog is dismissed whether or not a listener received the result.
        dismiss();
      }
    });
    
    return contentView;
  }
}
