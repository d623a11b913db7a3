/*
 * Records microphone audio into a temporary file for as long as the dialog's button is held down.
 * ACTION_DOWN starts a MediaRecorder writing AMR-NB audio. A runnable posted every 100 ms on the
 * duration label then updates the elapsed seconds and stops recording at 60 s. Lifting or
 * cancelling the touch stops the recorder, passes the duration and the file to the listener, and
 * dismisses the dialog. The mRecording flag, shared by the touch handler, the ticker and
 * onStopRecord, decides whether a stop is still pending.
 */
package cn.alrino.ggs.work.dialog;

import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.alrino.ggs.R;
import cn.alrino.ggs.dialog.BaseDialog;
import cn.alrino.ggs.util.DebugUtils;
import cn.alrino.ggs.util.UIUtils;

import java.io.File;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RecordDialog extends BaseDialog
{
  /**
   * Limit in seconds, shown in the duration label.
   */
  private final static int MAX_RECORD_DURATION = 60;
  
  public interface ResultListener
  {
    public void onResult(int duration, File recordFile);
  }
  
  /**
   * Set only after start() succeeds and cleared by onStopRecord. A touch-up after a failed start
   * therefore reports nothing.
   */
  private boolean mRecording = false;
  
  private MediaRecorder mRecorder;
  private Date mStartTime;
  private int mDuration;
  private File mTmpFile;
  private TextView mDurationText;
  private Button mRecordButton;
  private ResultListener mListener;
  
  /**
   * Leaves mListener null, so a finished recording is not reported to anyone.
   */
  public RecordDialog()
  {
  }
  
  public RecordDialog(ResultListener listener)
  {  
    mListener = listener;
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {  
    View view = inflater.inflate(R.layout.dialog_record, null);
    
    mDurationText = (TextView)view.findViewById(R.id.durationText);
    mRecordButton = (Button)view.findViewById(R.id.recordButton);
   
    
    mRecordButton.setOnTouchListener(new View.OnTouchListener() 
    {
      @Override
      public boolean onTouch(View v, MotionEvent event) 
      {
        int action = event.getAction();
        
        if(action == MotionEvent.ACTION_DOWN)
        {
          onStartRecord();
        }
        else if((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && mRecording)
        {
          onStopRecord();
        }
 
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        return false;
      }
    });
   
    return view;
  }
  
  private void onStartRecord()
  { 
    try
    {  
      // MediaRecorder needs this order: source, output format, encoder, output file, prepare, then
      // start.
      mRecorder = new MediaRecorder();
      mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);  
      mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);  
          // A null suffix makes createTempFile use ".tmp" in the default temporary directory.
          mTmpFile = File.createTempFile("wavfile", null);
      UIUtils.toast("录音开始");
      mRecorder.setOutputFile(mTmpFile.getAbsolutePath());
      mRecorder.prepare();
      mStartTime = new Date();
      mRecorder.start();
      mRecording = true;

      mDurationText.postDelayed(new Runnable()
      {
        @Override
        public void run() 
        {
          // SECONDS.convert truncates, so 1999 ms elapsed counts as 1 s.
          mDuration = (int)TimeUnit.SECONDS.convert((new Date().getTime() - mStartTime.getTime()), TimeUnit.MILLISECONDS);
          mDurationText.setText("时长（最多" + MAX_RECORD_DURATION + "秒）：" + mDuration + " 秒");
          
          // The ticker reposts itself only while recording. After an automatic stop at 60 s it
          // posts once more, then sees mRecording false and ends.
          if(mRecording)
          {
            // 大于60s自动释放
            if(mDuration >= 60)
            {
              onStopRecord();
            }
            
            mDurationText.postDelayed(this, 100);
          }
        }
      }, 100);
    }
    catch(Exception e)
    {
      // Any setup failure releases the recorder and deletes the temporary file. mRecording stays
      // false, so releasing the button does nothing.
      DebugUtils.e(e);
      
      if(mRecorder != null)
      {
        mRecorder.release();
        mRecorder = null;
      }
      if(mTmpFile != null)
      {
        mTmpFile.delete();
        mTmpFile = null;
      }
          
      UIUtils.toast("启动录音设备失败");
    }
  }
  
  private void onStopRecord()
  {
     if(mRecorder != null)
     {
       try
       {
         // stop() throws a RuntimeException when no valid audio was captured, for example after a
         // very short press. It is caught so release() still runs.
         mRecorder.stop();
       }
       catch(RuntimeException e)
       {
         DebugUtils.e(e);
       }
       mRecorder.release();
        
       UIUtils.toast("录音结束");
     }
     
     mRecording = false;
     
     if(mListener != null)
     {
       // mDuration is the last value computed by the ticker. If the button is released before the
       // first 100 ms tick, the value has not been updated for this recording.
       mListener.onResult(mDuration, mTmpFile);
     }
     
     dismiss();
  }
}
