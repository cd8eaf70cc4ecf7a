/*
 * Removes dialog 3 of an Audio366904 screen and shows a long toast, changing no track field.
 */
package song.gururandawa.isharetere;

import android.widget.Toast;

final class Audio366904_TrackInfoMissingRunnable 
	implements Runnable{

	final Audio366904 outer;

	Audio366904_TrackInfoMissingRunnable(Audio366904 outer){
		this.outer 	= outer;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);	
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
