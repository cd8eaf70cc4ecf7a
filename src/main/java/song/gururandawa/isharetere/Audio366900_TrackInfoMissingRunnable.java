/*
 * Closes dialog 3 and shows the unable_to_get_track_info text in a long toast on the outer screen.
 */
package song.gururandawa.isharetere;

import android.widget.Toast;

final class Audio366900_TrackInfoMissingRunnable 
	implements Runnable{

	final Audio366900 outer;

	Audio366900_TrackInfoMissingRunnable(Audio366900 outer){
		this.outer 	= outer;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);	
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
