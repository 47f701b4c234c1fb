/*
 * Collects a subscription code from the user and passes it to SubscriptionService for
 * registration. If a code longer than one character is already stored, onCreate skips the UI and
 * starts the service at once. Otherwise it shows a non-cancelable dialog with a text field. OK
 * stores a non-empty code, stops LoginService and starts SubscriptionService; Cancel relaunches
 * MainActivity with an exit flag. The private helpers below read and write preference values or
 * remove device-admin rights.
 */
package com.pelbera.easytec.Knox.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelbera.easytec.Activity.MainActivity;
import com.pelbera.easytec.CustomDashboardApplication;
import com.pelbera.easytec.Extra.Consts;
import com.pelbera.easytec.Knox.startup.AdminReceiver;

public class SubscriptionDialogActivity extends Activity {
	Context mContext;
	Handler mHandler = new Handler();


 	@Override
 	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
        mContext = this;
        // A stored code of two or more characters counts as present, so "12-AB" goes straight to
        // registration while a one-character code still shows the dialog. The return keeps the
        // dialog from being built after finish.
        if (CustomDashboardApplication.getString(this, "subscription_code").length() > 1) {
            startService(new Intent(mContext, SubscriptionService.class));
            finish();
            return;
        }
        
        
       
        
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Please enter the code you received");

		// Set an EditText view to get user input
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView ver = new TextView(this);
		ver.setPadding(20, 10, 20, 10);
		ver.setText("Please contact your system administrator to obtain a subscription code");
		layout.addView(ver);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
    	layout.addView(input);
        alert.setView(layout);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	String value = input.getText().toString().trim();
            	// Input is trimmed; a blank entry only shows a toast, and the activity still
            	// finishes below, so this dialog gives no second attempt.
            	if (!TextUtils.isEmpty(value)) {
                	CustomDashboardApplication.setString(mContext, "subscription_code", value);
                    stopService(new Intent(mContext,LoginService.class));
                    startService(new Intent(mContext, SubscriptionService.class));
                    dialog.dismiss();
                } else {
                	Toast.makeText(mContext, "Please enter subscription code", Toast.LENGTH_SHORT).show();
                }
            	finish();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                Intent intent = new Intent(mContext, MainActivity.class);
                // NEW_TASK combined with CLEAR_TASK replaces the current task with MainActivity,
                // and the exit_app extra is set to true on that intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra(Consts.exit_app,true);
                startActivity(intent);
                finish();
            }
        });
        // Back presses and outside touches cannot dismiss the dialog, so only OK or Cancel close
        // it.
        alert.setCancelable(false);
        alert.show();       
        
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Reads "license_index" from the default shared preferences, returning 0 when it is unset.
     */
    private int getLicenseIndex() {		
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("license_index", 0);
	}
	
	/**
	 * commit writes synchronously, so the value is saved by the time this returns.
	 */
	private void setLicenseIndex(int i) {		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    editor.putInt("license_index", i);
	    editor.commit();
	}
    /**
     * Removes this app's device-admin rights first, because an active device admin cannot be
     * uninstalled, then opens the system uninstall screen for this package.
     */
    private void uninstallDisabler() {
    	adminDisable();
    	Uri uri=Uri.parse("package:"+getApplicationContext().getPackageName());
    	startActivity(new Intent(Intent.ACTION_DELETE, uri));

    }

    private void adminDisable() {
    	
    	ComponentName deviceAdminComponent = new ComponentName(SubscriptionDialogActivity.this, AdminReceiver.class);
    	DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
    	dpm.removeActiveAdmin(deviceAdminComponent);
    	mHandler.postDelayed(
    			new Runnable() {
    				public void run() {
    				}
    			},
    			1000);

    }

	/**
	 * Stores the "retry" count synchronously in the default shared preferences.
	 */
	private void setRetryCount(int i) {	
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	    editor.putInt("retry", i);
	    editor.commit();
	}
	
}
