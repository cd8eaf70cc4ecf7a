/*
 * Shows dialog 2 for one AudioItem with only its title and description, leaving the other details
 * blank. It repeats the success callback's steps: clearing dialog 3 and the error monitor, then
 * adding the track to history.
 */
package song.gururandawa.isharetere;

final class Audio366900_TrackInfoErrorRunnable 
	implements Runnable{

	final Audio366900 outer;
	final AudioItem item;
	
	Audio366900_TrackInfoErrorRunnable(Audio366900 outer, AudioItem item){
		this.outer 	= outer;
		this.item 	= item;
	}
	
	@Override
	public void run() {
		
		outer.removeDialog(3);	
		outer.cancelTrackInfoErrorMonitor();
		outer.showTrackInfoContainer();									

		outer.trackInfoTitle		= this.item.title;
		outer.trackInfoArtist 		= outer.trackInfoAlbum = outer.trackInfoYear = "";
		outer.trackInfoShoutcast	= "";
		outer.trackInfoDescription 	= this.item.description;
		
		outer.addCurrentTrackToHistory();
		
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);					

	}

}
