package com.miraro.newclient2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class MainActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		Intent intentProfile = new Intent(this, dashBoard.class);
		Intent intentReg = new Intent(this, register.class);
		
		SharedPreferences sPref = getSharedPreferences("userdetails", MODE_PRIVATE);	
		String sp = sPref.getString("password", "");
		String su = sPref.getString("email", "");
		
		// check if details have been set to a person then log it in
		if(sp.equals("") && su.equals("") ){
			finish();
			startActivity(intentReg);
		}else {
			finish();
			startActivity(intentProfile);
		}
	}
}
