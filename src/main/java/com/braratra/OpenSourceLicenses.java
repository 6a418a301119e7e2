/*
 * Shows the open-source licenses screen in a window without a title bar, with all content coming
 * from the licenses layout resource.
 */
package com.braratra;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class OpenSourceLicenses extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){  
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_licenses);
        setTitle(getText(R.string.open_source_licenses));  
	}
}
