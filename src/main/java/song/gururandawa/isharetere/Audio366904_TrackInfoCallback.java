/*
 * Copies a metadata read for one item into an Audio366904 screen's track fields, then records
 * history and shows the info container and dialog 2.
 */
package song.gururandawa.isharetere;

final class Audio366904_TrackInfoCallback 
	implements TrackInfoListener{
	
	final Audio366904 outer;
	final AudioItem item;

	Audio366904_TrackInfoCallback(Audio366904 outer, AudioItem item){
		this.outer 	= outer;
		this.item 	= item;
	}			

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		
		outer.removeDialog(3);	
		outer.cancelTrackInfoErrorMonitor();
		
		outer.trackInfoTitle		= this.item.title;
		if(trackInfo != null){
			outer.trackInfoArtist		= trackInfo.artist;
			outer.trackInfoAlbum		= trackInfo.album;
			outer.trackInfoYear			= trackInfo.year;
		}else{
			// A null result gives empty strings here, not null.
			outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast	= "";
		outer.trackInfoDescription 	= item.description;
		
		// Comes after every track field is set.
		outer.addCurrentTrackToHistory();
		
		outer.showingTrackInfo = true;

		outer.showTrackInfoContainer();

		outer.showDialog(2);					
	}	
	
}
