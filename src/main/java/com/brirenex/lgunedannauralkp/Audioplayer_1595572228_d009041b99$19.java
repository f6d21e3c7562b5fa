package com.brirenex.lgunedannauralkp;

import android.widget.Toast;

final class Audioplayer_1595572228_d009041b99$19 implements Runnable {
	
	final AudioplayerActivity outer;
	
	Audioplayer_1595572228_d009041b99$19( final AudioplayerActivity outer ) {
		this.outer = outer;
	}

     @Override
     public final void run() {
         // Closes dialog 3 but leaves the track fields and infoReady untouched.
         outer.removeDialog( 3 );
         Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
     }

}
