/*
 * Shows a support message built from intent extras and the app version, then lets the user send it
 * by email or dismiss it. onCreate builds mMessageBody, and the submit button passes it to an
 * ACTION_SEND chooser. Both buttons set RESULT_OK and finish.
 */
package com.solletor.scriptures;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.solletor.scriptures.util.Util;

public class EmailSupportActivity extends Activity {

	private TextView mMessageView;
	private Button mIgnoreButton;
	private Button mSubmitButton;
	private String mMessageBody;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		        
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.email_support_layout);
        mMessageView = (TextView)findViewById(R.id.messageBody);
        mIgnoreButton = (Button)findViewById(R.id.ignoreButton);
        mSubmitButton = (Button)findViewById(R.id.submitButton);  
        
		Bundle extras = new Bundle();
		try{
			// If the intent has no extras, the getString calls throw. The exception is caught, so
			// the message view stays empty and mMessageBody stays null. A missing key produces the
			// text "null" in its line.
			extras = this.getIntent().getExtras();	                       		
			
			// The lines are joined with newlines in a fixed order: app version, device type,
			// carrier, release version, then the message.
			String appVersion = "App Version: " + Util.getVersionName(getApplicationContext()) + "\n";
			String deviceType = "Device Type: " + extras.getString("deviceType") + "\n";
			String carrier = "Carrier: " + extras.getString("carrier") + "\n";
			String version = "Version: " + extras.getString("releaseVersion") + "\n";
			String body = "Message: " + extras.getString("messageBody");
			
			mMessageBody = appVersion + deviceType + carrier + version + body;
			
			mMessageView.setText(mMessageBody);
					
		}
		catch(Exception e){
			e.printStackTrace();
		}        
        
        mIgnoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult(RESULT_OK);
				finish();
			}
		}); 
        
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	      		String[] recipient = {"support@app.example", ""};

				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipient );
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "lds scriptures support - debug log");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessageBody);
				
				// The chooser lets the user pick a mail app; this activity finishes right after
				// starting it and does not wait for the send.
				EmailSupportActivity.this.startActivity(Intent.createChooser(emailIntent, "Send Scriptures Log..."));
				
				setResult(RESULT_OK);
				finish();
			}
		}); 
				
     	
	}

}
