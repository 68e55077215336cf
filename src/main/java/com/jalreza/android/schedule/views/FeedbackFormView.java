/*
 * A feedback form: four top buttons choose a subject code "0" to "3", a toggle sets the newsletter
 * flag "1" or "0", and two fields take email and message. Send checks the email against
 * EMAIL_ADDRESS_PATTERN and that the message is not empty, showing an alert for the first failure;
 * otherwise it passes all four values to FeedbackHelper.write and calls showPreviousView only when
 * write returns true. The constructor keeps the bundle it was opened with under "PREVIOUS_BUNDLE"
 * in savedState, and saveState adds view id and mode to that same map.
 */
package com.jalreza.android.schedule.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.jalreza.android.schedule.MainActivity;
import com.jalreza.android.schedule.helpers.FeedbackHelper;
import com.jalreza.android.schedulelib.R;

import java.util.HashMap;
import java.util.regex.Pattern;

public class FeedbackFormView extends MiddleViewTemplate
{
	private Button btnClose;
	private Button btnIdea;
	private Button btnProblem;
	private Button btnQuestion;
	private Button btnPraise;
	private Button btnSend;
	private EditText etEmail;
	private EditText etMessage;
	private ToggleButton tbNewsletter;
	
	/**
	 * Default "0" matches btnIdea being shown as selected by setupView.
	 */
	private String subject = "0";
	/**
	 * Default "1" matches the toggle being checked by setupView.
	 */
	private String newsletter = "1";
	
	private LayoutInflater inflater;
	
    private View.OnClickListener mBtnCloseListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	showPreviousView();
        }
    };
    
    /**
     * Each subject listener clears all four buttons before selecting its own, so only one shows as
     * selected.
     */
    private View.OnClickListener mBtnIdeaListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	resetTopBarSelection();
        	btnIdea.setSelected(true);
        	subject = "0";
        }
    };
    
    private View.OnClickListener mBtnProblemListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	resetTopBarSelection();
        	btnProblem.setSelected(true);
        	subject = "1";
        }
    };
    
    private View.OnClickListener mBtnQuestionListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	resetTopBarSelection();
        	btnQuestion.setSelected(true);
        	subject = "2";
        }
    };
    
    private View.OnClickListener mBtnPraiseListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	resetTopBarSelection();
        	btnPraise.setSelected(true);
        	subject = "3";
        }
    };
    
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
		      "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
		      "\\@" +
		      "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
		      "(" +
		      "\\." +
		      "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
		      ")+"
		  );
	
    private View.OnClickListener mBtnSendListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	// The email is checked first, so the message alert appears only once the email passes.
        	if (!checkEmail(etEmail.getText().toString()))
        	{
        		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setMessage(mActivity.getString(R.string.feedback_email_problem));
                alertDialog.setCancelable(true);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	dialog.cancel();
                    }
                });
                alertDialog.show();
        	}
        	else if (etMessage.getText().toString().matches(""))
        	{
        		AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
                alertDialog.setMessage(mActivity.getString(R.string.feedback_message_problem));
                alertDialog.setCancelable(true);
                alertDialog.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                    	dialog.cancel();
                    }
                });
                alertDialog.show();
        	}
        	else
        	{
        		// When write returns false the form stays open with its entries intact.
        		if 
        		(
        			FeedbackHelper.getInstance(mActivity).write
        			(
        					etMessage.getText().toString(),
        					etEmail.getText().toString(),
        					subject,
        					newsletter
        			)
        		)
        		{
        			showPreviousView();
        		}
        	}
        }
    };
    
    /**
     * The flag follows the toggle's state after each click.
     */
    private View.OnClickListener mTbNewsletterListener = new View.OnClickListener(){public void onClick(View v){
        if (tbNewsletter.isChecked())
			newsletter = "1";
		else
			newsletter = "0";
    }};
    
    public FeedbackFormView(MainActivity mActivity, HashMap<String, Object> bundle)
    {
        super(mActivity, 9);
        
		// the original bundle must be saved
		if (!bundle.containsKey("PREVIOUS_BUNDLE"))
		{
		    savedState = new HashMap<String, Object>();
			savedState.put("PREVIOUS_BUNDLE", bundle);
		}
		else
			savedState = bundle;
		
		inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
        mActivity.getLayoutMiddle().removeAllViews();
    	mActivity.getLayoutMiddle().addView(inflater.inflate(MainActivity.getLayoutID(R.layout.feedback_form, R.layout.tablet_feedback_form), null), 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        
    	setupView();
    }
    
    /**
     * Looks views up through the activity, so it must run after the layout is added to the middle
     * area.
     */
    private void setupView()
    {
    	btnClose = (Button)mActivity.findViewById(R.id.btnFeedbackClose);
    	
    	btnIdea = (Button)mActivity.findViewById(R.id.btnFeedbackIdea);
    	btnProblem = (Button)mActivity.findViewById(R.id.btnFeedbackProblem);
    	btnQuestion = (Button)mActivity.findViewById(R.id.btnFeedbackQuestion);
    	btnPraise = (Button)mActivity.findViewById(R.id.btnFeedbackPraise);
    	btnSend = (Button)mActivity.findViewById(R.id.btnFeedbackSend);

    	btnClose.setOnClickListener(mBtnCloseListener);
    	btnIdea.setOnClickListener(mBtnIdeaListener);
    	btnProblem.setOnClickListener(mBtnProblemListener);
    	btnQuestion.setOnClickListener(mBtnQuestionListener);	
    	btnPraise.setOnClickListener(mBtnPraiseListener);
    	btnSend.setOnClickListener(mBtnSendListener);
    	
    	btnIdea.setSelected(true);
    	
    	etEmail = (EditText)mActivity.findViewById(R.id.etFeedbackEmail);
    	etMessage = (EditText)mActivity.findViewById(R.id.etFeedbackMessage);
    	
    	tbNewsletter = (ToggleButton)mActivity.findViewById(R.id.tbFeedbackNewsletter);
    	tbNewsletter.setChecked(true);
    	tbNewsletter.setOnClickListener(mTbNewsletterListener);
    }
    
    /* Reset TopBar */
	private void resetTopBarSelection() {
		btnIdea.setSelected(false);
		btnProblem.setSelected(false);
		btnQuestion.setSelected(false);
		btnPraise.setSelected(false);
	}
	
	/**
	 * matches() needs the whole string to fit the pattern; a leading or trailing space fails.
	 */
	private boolean checkEmail(String email)
	{
	  return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	  
	public void handleBackBtn()
	{
		showPreviousView();	
	}
	
	@Override
	public void onGone() 
	{
		// Both fields can hold the keyboard, so each is asked to hide it.
		hideSoftKeyboard(etEmail);
		hideSoftKeyboard(etMessage);
	}
    
	public void saveState()
	{
		// Adds to the map that already holds "PREVIOUS_BUNDLE", or to the reused bundle.
		savedState.put("GLOBAL_KEY_VIEW_ID", screen);
		savedState.put("GLOBAL_KEY_MODE", mode);
	}
}
