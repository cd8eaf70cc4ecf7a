/*
 * Fills an Audio366904 screen's track fields from one item alone, with artist, album, year and
 * shoutcast empty, then records history and shows dialog 2, after pending dialog 3 and the error
 * monitor are cleared.
 */
package song.gururandawa.isharetere;

final class Audio366904_TrackInfoErrorRunnable 
	implements Runnable{

	final Audio366904 outer;
	final AudioItem item;
	
	Audio366904_TrackInfoErrorRunnable(Audio366904 outer, AudioItem item){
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
